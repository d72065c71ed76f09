/*
 * Holds one stock line of an order: quantity, name, ids, statuses, needed time, print date, a
 * count across all orders, and a list of modifiers as nested stock_item_comment objects. The JSON
 * constructor turns a modifiers array into those objects, and the Parcel constructor reads fields
 * back in exactly the order writeToParcel writes them.
 */
package com.weltetia.ysandroid.modules.order_monitor.classes;

import android.os.Build;
import android.os.Parcel;
import android.os.Parcelable;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

public class stock_item implements Parcelable {

    long sb_stk_idnumb;
    long id;
    long hasModificator;
    String name;
    int quantity;
    ArrayList<stock_item_comment> modificators;
    Integer necesserytime, status1, status2;
    String printDate;
    int stockQinAllOrders;

    /**
     * modificators must be non-null, since its length is read both for the loop and for
     * hasModificator.
     */
    public stock_item(int quantity, String name, JSONArray modificators, long id, long sb_stk_idnumb, int status1, int status2, int necesserytime, String printDate, int stockQinAllOrders) {
        this.quantity = quantity;
        this.name = name;
        ArrayList<stock_item_comment> tmpmodificators = new ArrayList<>();
        // Each row must be an object with a string "name" and a numeric "quantity"; a row that
        // fails either check is skipped without error.
        for (int ig = 0; ig < modificators.length(); ig++) {
            try{
            JSONObject row = modificators.getJSONObject(ig);
            tmpmodificators.add(new stock_item_comment(row.getString("name"), row.getDouble("quantity")));
            }
            catch(Exception e)
                    {

                    }

        }
        this.modificators = tmpmodificators;
        this.id = id;
        this.sb_stk_idnumb = sb_stk_idnumb;
        // Counts every row of the JSON array, skipped ones included. Three rows with one missing
        // "quantity" give a list of 2 but a hasModificator of 3.
        this.hasModificator = modificators.length();
        this.status1 = status1;
        this.status2 = status2;
        this.necesserytime = necesserytime;
        this.printDate = printDate;
        this.stockQinAllOrders = stockQinAllOrders;
    }


    /**
     * This is a static nested class, so a comment holds no reference to a stock_item and can be
     * created on its own.
     */
    public static class stock_item_comment implements Parcelable{
        String name;
        double quantity;

        public stock_item_comment(String name, double quantity) {
            this.name = name;
            this.quantity = quantity;
        }

        /**
         * Reads name then quantity, the order writeToParcel writes them.
         */
        protected stock_item_comment(Parcel in) {
            name = in.readString();
            quantity = in.readDouble();
        }

        public double getQuantity() {
            return quantity;
        }

        public String getName() {
            return name;
        }

        public static final Creator<stock_item_comment> CREATOR = new Creator<stock_item_comment>() {
            @Override
            public stock_item_comment createFromParcel(Parcel in) {
                return new stock_item_comment(in);
            }

            @Override
            public stock_item_comment[] newArray(int size) {
                return new stock_item_comment[size];
            }
        };

        @Override
        public int describeContents() {
            return 0;
        }

        @Override
        public void writeToParcel(Parcel dest, int flags) {
            dest.writeString(name);
            dest.writeDouble(quantity);
        }
    }

    public String getName() {
        return name;
    }

    public ArrayList<stock_item_comment> getModificator() {
        return modificators;
    }

    /**
     * The long is boxed on return, which lets orders.getStockById compare ids with equals.
     */
    public Long getId() {
        return id;
    }

    public Long getSbStkIdNumb() {
        return sb_stk_idnumb;
    }

    public Integer getQuantity() {
        return quantity;
    }

    public long getHasModificator() {
        return hasModificator;
    }

    public Integer getStatus1() {
        return status1;
    }

    public Integer getStatus2() {
        return status2;
    }

    public Integer getNecesserytime() {
        return necesserytime;
    }

    public String getPrintDate() {
        return printDate;
    }
    public Integer getStockQinAllOrders() {
        return stockQinAllOrders;
    }


    @Override
    public String toString() {
        // Shows at most one modifier. Quantity 2, name "Soup" and modifiers "Spicy" and "Large"
        // give "2 - Soup" with "\n * Spicy" added.
        String reslt = quantity + " - " + name;
        if(modificators.size() != 0)
            reslt += "\n * " + modificators.get(0).getName();
        return reslt;
    }

    public static final Creator<stock_item> CREATOR = new Creator<stock_item>() {
        @Override
        public stock_item createFromParcel(Parcel in) {
            return new stock_item(in);
        }

        @Override
        public stock_item[] newArray(int size) {
            return new stock_item[size];
        }
    };

    public stock_item createFromParcel(Parcel in) {
        return new stock_item(in);
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeInt(quantity);
        dest.writeString(name);
        // Modifiers are written on every API level, matching the reader.
        dest.writeList(modificators);
        dest.writeLong(id);
        dest.writeLong(sb_stk_idnumb);
        dest.writeLong(hasModificator);
        dest.writeInt(status1);
        dest.writeInt(status2);
        dest.writeInt(necesserytime);
        dest.writeString(printDate);
        dest.writeInt(stockQinAllOrders);
    }

    /**
     * Must read in the same order writeToParcel writes. The modifiers are read with
     * stock_item_comment's class loader so their CREATOR can be found.
     */
    protected stock_item(Parcel in) {
        quantity = in.readInt();
        name = in.readString();
        modificators = in.readArrayList(stock_item_comment.class.getClassLoader());
        id = in.readLong();
        sb_stk_idnumb = in.readLong();
        hasModificator = in.readLong();
        status1 = in.readInt();
        status2 = in.readInt();
        necesserytime = in.readInt();
        printDate = in.readString();
        stockQinAllOrders = in.readInt();
    }

    @Override
    public int describeContents() {
        return 0;
    }

}
