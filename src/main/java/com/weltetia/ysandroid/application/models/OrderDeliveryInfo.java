/*
 * Builds a delivery order from a JSON object that holds an order_info object and a stocks_info
 * array, producing header fields and a list of stock lines. All parsing happens in the constructor
 * and there are no setters, so an instance reflects one server response. Header values are read as
 * strings and converted with Integer.parseInt, while stock lines use the typed getters of
 * org.json. The nested OrderDeliveryStockInfo holds one line's ordered and delivered quantities.
 */
package com.weltetia.ysandroid.application.models;

import com.weltetia.ysandroid.MethodProxy;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class OrderDeliveryInfo
{
    private int id=0;

    private int protocol_number=0;

    private String note="";

    /**
     * The server status number indexes values(), so 0 is None, 1 is Confirm, 2 is Made and 3 is
     * Finished; reordering the constants changes how stored codes are read.
     */
    public enum OrderStatus {
        None, Confirm, Made, Finished
    };
    /**
     * Remains None when the constructor receives null and returns early.
     */
    private OrderStatus status = OrderStatus.None;

    private String company_name="";

    private String company_bulstat="";

    /**
     * Null until the constructor reaches stocks_info, so for a null input getItems() returns null
     * rather than an empty list.
     */
    private ArrayList<OrderDeliveryStockInfo> items;

    /**
     * Nothing is caught here. A missing key throws JSONException and non-numeric header text
     * throws NumberFormatException, so a half-filled object never reaches the caller.
     */
    public OrderDeliveryInfo(JSONObject object) throws JSONException
    {
        if(object == null)return;
        JSONObject orderObject = object.getJSONObject("order_info");
        id            = Integer.parseInt(MethodProxy.checkStringGlobal(orderObject.getString("id")));
        protocol_number = Integer.parseInt(MethodProxy.checkStringGlobal(orderObject.getString("protocol_number")));
        note          = MethodProxy.checkStringGlobal(orderObject.getString("note"));
        // A status of "2" yields Made, while 4 or a negative number throws
        // ArrayIndexOutOfBoundsException.
        status        = OrderStatus.values()[Integer.parseInt(MethodProxy.checkStringGlobal(orderObject.getString("status")))];
        company_name  = MethodProxy.checkStringGlobal(orderObject.getString("company_name"));
        company_bulstat = MethodProxy.checkStringGlobal(orderObject.getString("company_bulstat"));

        items = new ArrayList<OrderDeliveryStockInfo>();
        JSONArray stocksObjectList = object.getJSONArray("stocks_info");
        for(int i=0; i < stocksObjectList.length(); i++)
        {
            // An array element that is not an object fails this cast with ClassCastException.
            JSONObject stockObject = (JSONObject)stocksObjectList.get(i);
            // The arguments must follow the constructor's parameter order exactly, since id,
            // stk_id and sub_id are all ints and the two quantities are both doubles, so a swap
            // would still compile.
            OrderDeliveryStockInfo stockInfo = new OrderDeliveryStockInfo(
                                            stockObject.getInt("id"),
                                            stockObject.getInt("stk_id"),
                                            stockObject.getString("barcode"),
                                            stockObject.getString("stk_name"),
                                            stockObject.getDouble("quantity"),
                                            stockObject.getInt("sub_id"),
                                            stockObject.getString("note"),
                                            stockObject.getDouble("delivered_quantity"));
            items.add(stockInfo);
        }

    }

    public int getId() {
        return id;
    }

    public int getProtocol_number() {
        return protocol_number;
    }

    public String getNote() {
        return note;
    }

    public OrderStatus getStatus() {
        return status;
    }

    public String getCompany_name() {
        return company_name;
    }

    public String getCompany_bulstat() {
        return company_bulstat;
    }

    public ArrayList<OrderDeliveryStockInfo> getItems() {
        return items;
    }

    /**
     * One stock line of the order; its fields are package-private but are set only through this
     * constructor in the code shown.
     */
    static class OrderDeliveryStockInfo
    {
        int id = 0;
        int stk_id = 0;
        String barcode = "";
        String stk_name = "";
        double quantity = 0.0;
        int sub_id = 0;
        String note = "";
        /**
         * Separate from quantity, so a line can show how much of the ordered amount has been
         * delivered.
         */
        double delivered_quantity = 0.0;

        OrderDeliveryStockInfo(int id,
                               int stk_id,
                               String barcode,
                               String stk_name,
                               double quantity,
                               int sub_id,
                               String note,
                               double delivered_quantity)
        {
            this.id = id;
            this.stk_id = stk_id;
            this.barcode = barcode;
            this.stk_name = stk_name;
            this.quantity = quantity;
            this.sub_id = sub_id;
            this.note = note;
            this.delivered_quantity = delivered_quantity;
        }

        public int getId() {
            return id;
        }

        public int getStk_id() {
            return stk_id;
        }

        public String getBarcode() {
            return barcode;
        }

        public String getStk_name() {
            return stk_name;
        }

        public double getQuantity() {
            return quantity;
        }

        public int getSub_id() {
            return sub_id;
        }

        public String getNote() {
            return note;
        }

        public double getDelivered_quantity() {
            return delivered_quantity;
        }
    }
}
