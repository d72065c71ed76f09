/*
 * Holds one order shown on the order monitor: its table, user, statuses, print time, work place
 * and the list of stock items in it. The Parcel constructor reads fields in exactly the order
 * writeToParcel writes them, so any change to one must be mirrored in the other. Items can be
 * looked up by id or removed by position, and both act on the list passed in rather than a copy
 * made here.
 */
package com.weltetia.ysandroid.modules.order_monitor.classes;

import android.os.Build;
import android.os.Parcel;
import android.os.Parcelable;

import java.util.ArrayList;
import java.util.List;

public class orders implements Parcelable {
    private String tableName;
    private Integer itemsInOrder;
    private Integer order_status;
    /**
     * Final, so it is set once by a constructor and never changes; the no-argument constructor
     * fixes it at 0 and leaves every other field null.
     */
    private final Integer orderId;
    private String user_name;
    /**
     * May be null, so getStockById and removeFromStock need a list to have been set before they
     * are called.
     */
    private List<stock_item> stocks;
    Integer status1, status2;
    private String printedDateTime;
    private String work_place_name;
    private int work_place_id;

    public orders()
    {
        orderId = 0;
    }

    public orders(String tableName, Integer itemsInOrder, Integer orderId, ArrayList<stock_item>  stocks,int status1 ,int status2, String user_name, int order_status, String printedDateTime, int work_place_id , String work_place_name) {
        this.tableName = tableName;
        this.itemsInOrder = itemsInOrder;
        this.orderId = orderId;
        this.stocks = stocks;
        this.status1 = status1;
        this.status2 = status2;
        this.user_name = user_name;
        this.order_status = order_status;
        this.printedDateTime = printedDateTime;
        this.work_place_name = work_place_name;
        this.work_place_id = work_place_id;
    }

    public String getTableName() {
        return tableName;
    }

    public Integer getItemsInOrder() {
        return itemsInOrder;
    }

    public Integer getOrderId() {
        return orderId;
    }

    public List<stock_item> getStocks() {
        return stocks;
    }

    public Integer getOrder_status() {return order_status;}

    public Integer getStatus1() {
        return status1;
    }

    public Integer getStatus2() {
        return status2;
    }

    public String getUser_name() {
        return user_name;
    }

    public String getPrintedDateTime() { return printedDateTime; }

    public String getWork_place_name() { return work_place_name; }

    public int getWork_place_id() { return work_place_id; }

    /**
     * Removes by index through List.remove(int), not by item; an index outside the list throws.
     */
    public void removeFromStock(int pos)
    {
        stocks.remove(pos);
    }

    /**
     * Scans in list order and returns the first item whose id matches, or null if none does. The
     * long argument is boxed to Long, so equals compares values.
     */
    public stock_item getStockById(long id)
    {
        for (int i=0 ;i<stocks.size();i++) {
            if(stocks.get(i).getId().equals( id)) {
                return stocks.get(i);
            }
        }
        return null;
    }
    public static final Creator<orders> CREATOR = new Creator<orders>() {
        @Override
        public orders createFromParcel(Parcel in) {
            return new orders(in);
        }

        @Override
        public orders[] newArray(int size) {
            return new orders[size];
        }
    };

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(tableName);
        // writeInt unboxes each Integer field, so itemsInOrder, orderId, order_status, status1 and
        // status2 must be non-null when the order is written.
        dest.writeInt(itemsInOrder);
        dest.writeInt(orderId);
        dest.writeInt(order_status);
        // writeParcelableList only exists from API 29; the reader uses the same check, so the
        // fields after it stay aligned on every API level.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q)
            dest.writeParcelableList(stocks, flags);
        dest.writeString(user_name);
        dest.writeInt(status1);
        dest.writeInt(status2);
        dest.writeString(printedDateTime);
    }

    /**
     * A copy built from a parcel has work_place_name null and work_place_id 0, and stocks null
     * before API 29.
     */
    protected orders(Parcel in) {
        tableName = in.readString();
        itemsInOrder = in.readInt();
        orderId = in.readInt();
        order_status = in.readInt();
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q)
            stocks = in.readParcelableList(new ArrayList<stock_item>(), stock_item.class.getClassLoader());
        user_name = in.readString();
        status1 = in.readInt();
        status2 = in.readInt();
        printedDateTime = in.readString();
    }

    @Override
    public int describeContents() {
        return 0;
    }
}
