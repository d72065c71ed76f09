/*
 * Node of a product catalogue tree: a group or a stock item with name, price, parent id (pid),
 * kind code, a modifier-required flag, a view height, image bytes, stock quantity with location
 * and address, and comments. The three public constructors fill different subsets of fields, and
 * fields they skip keep Java defaults. Two private helpers read the same core fields from JSON
 * with different key spellings and fall back to init on a missing key.
 */
package com.weltetia.ysandroid.application.models;

import com.weltetia.ysandroid.MethodProxy;

import java.io.Serializable;

import org.json.JSONException;
import org.json.JSONObject;

public class GroupsDataServer implements Serializable {
    private int id;
    private String name;
    private ItemType tip;
    private double price;
    private int viewHeight;
    private byte[] pic;
    private int pid;
    /**
     * Final and set only by the constructors; init and the JSON helpers leave it as it is.
     */
    private final int kindType;
    private boolean reqModifier;

    private double quantity;
    private String location;
    private String address;

    private String comments;

    // това е enum с възможните типове на стоки
    public enum StockType {
        STANDARD(1),
        RECEIPT(3),
        PACKAGE(2),
        PRODUCTION(4),
        SERVICE(7),
        SHOES_GROUPING(11),
        CLOTHES_GROUPING(12),
        TIME_MEASUREMENT(13),
        SELECTION_PACKAGE(14),
        DYNAMIC_MENU_FIXED_PRICE(15);

        private final int value;

        StockType(int val) { value = val; }

        public int getValue() { return value; }
    }

    public enum ItemType {
        GROUP,
        STOCK
    }

    public int getId() {
        return id;
    }

    public String getName() {
        return name;
    }

    public ItemType getTip() {
        return tip;
    }

    public double getPrice() {
        return price;
    }

    public int getKindType() {
        return kindType;
    }

    public boolean getReqModifier() { return reqModifier; }

    public int getViewHeight() {
        return viewHeight;
    }

    public double getQuantity() {
        return quantity;
    }

    public String getLocation() {
        return location;
    }

    public String getAddress() {
        return address;
    }

    public String getComments() { return comments; }

    /**
     * Full form; reqModifier is true only for exactly 1, so a value of 2 gives false.
     */
    public GroupsDataServer(int id, String name, int tip, double price, int pid, int kindType,
                            int reqModifier, int viewHeight, double quantity, String location, String address, String comments) {
        this.id = id;
        this.name = name;
        this.tip = GetTip(tip);
        this.price = price;
        this.viewHeight = viewHeight;
        this.pic = new byte[0];
        this.pid = pid;
        this.kindType = kindType;
        this.reqModifier = (reqModifier == 1);
        this.quantity = quantity;
        this.location = location;
        this.address = address;
        this.comments = comments;
    }

    /**
     * Short form; pic stays null, viewHeight and quantity are 0, and location and address are
     * null.
     */
    public GroupsDataServer(int id, String name, int tip, double price, int pid, int kindType, int reqModifier, String comments) {
        this.id = id;
        this.name = name;
        this.tip = GetTip(tip);
        this.price = price;
        this.pid = pid;
        this.kindType = kindType;
        this.reqModifier = (reqModifier == 1);
        this.comments = comments;
    }

    /**
     * Stock-location form: kindType is fixed to STANDARD (1), price is 0, reqModifier is false and
     * comments is null.
     */
    public GroupsDataServer(ItemType tip, int id, String name, int pid, double quantity, String location, String address) {
        this.id = id;
        this.name = name;
        this.tip = tip;
        this.pic = new byte[0];
        this.pid = pid;
        this.kindType = StockType.STANDARD.getValue();
        this.quantity = quantity;
        this.location = location;
        this.address = address;
    }

    private ItemType GetTip(int value) {
        // Only 0 maps to GROUP; any other code, such as 1 or 5, maps to STOCK.
        return value == 0 ? ItemType.GROUP : ItemType.STOCK;
    }

    private void LudmilFunc(JSONObject oObjectData, int PID) {
        try {
            // Reads lowercase keys (id, name, itemType, sellPrice, image). pid comes from the
            // argument, not the JSON.
            id = Integer.parseInt(MethodProxy.checkStringGlobal(oObjectData.getString("id")));
            name = MethodProxy.checkStringGlobal(oObjectData.getString("name"));
            tip = GetTip(Integer.parseInt(MethodProxy.checkStringGlobal(oObjectData.getString("itemType"))));
            price = Double.parseDouble(MethodProxy.checkStringGlobal(oObjectData.getString("sellPrice")));
            // The image text is stored as its bytes in the platform default charset and does not
            // pass through checkStringGlobal.
            pic = oObjectData.getString("image").getBytes();
            pid = PID;
        } catch (JSONException e) {
            init();
            e.printStackTrace();
        }
    }

    private void JulyFuncs(JSONObject obj) {
        try {
            // Reads capitalised keys, including PID, from the JSON itself.
            id = Integer.parseInt(MethodProxy.checkStringGlobal(obj.getString("Id")));
            name = MethodProxy.checkStringGlobal(obj.getString("Name"));
            tip = GetTip(Integer.parseInt(MethodProxy.checkStringGlobal(obj.getString("Tip"))));
            price = Double.parseDouble(MethodProxy.checkStringGlobal(obj.getString("Price")));
            pic = MethodProxy.checkStringGlobal(obj.getString("Image")).getBytes();
            pid = Integer.parseInt(MethodProxy.checkStringGlobal(obj.getString("PID")));
        } catch (JSONException e) {
            init();
            e.printStackTrace();
        }
    }

    /**
     * Resets id, name, tip, price, pic and pid to defaults, where tip becomes GROUP because
     * GetTip(0) maps 0 to GROUP; the remaining fields are kept.
     */
    private void init() {
        id = 0;
        name = "";
        tip = GetTip(0);
        price = 0;
        pic = new byte[0];
        pid = 0;
    }
}
