/*
 * Holds one catalog entry, either a group or a stock, with its price, quantity, location, comments
 * and add-on stocks. Each constructor fills a different subset of fields and leaves the rest at
 * Java defaults, so a caller should read only the fields its constructor set. The two-argument
 * constructor carries a failure message through getError. Two private JSON readers fill the same
 * core fields from differently cased keys and fall back to init() when a key is missing, and
 * GetTip turns the server's numeric type into ItemType.
 */
package com.weltetia.ysandroid.application.models;

import com.weltetia.ysandroid.MethodProxy;
import com.weltetia.ysandroid.modules.sale.additionalStocks;

import java.io.Serializable;
import java.util.ArrayList;

import org.json.JSONException;
import org.json.JSONObject;

public class GroupsDataServerB implements Serializable
{
    public int p_id;
    private int id;
    private String name;
    private ItemType tip;
    /**
     * Stays 0 for the error constructor and the ItemType constructor, since neither assigns it.
     */
    private double price=0;
    /**
     * Only the long constructor, the ItemType constructor, the JSON readers and init() set this,
     * to an empty array or decoded bytes; the other constructors leave it null.
     */
    private byte[] pic;
    private int pid,kindType;
    private boolean reqModifier;
    private int isStockReadyFromKitchen;

    /**
     * Set only by the constructor that takes viewHeight; every other path leaves it 0.
     */
    private int viewHeight;

    private double quantity;
    private String location,address;
    private ArrayList<CommentsData> comments;

    private ArrayList<CommentsData> personalComments;
    private ArrayList<additionalStocks> additionalStocks;

    /**
     * Final, so each constructor assigns it exactly once; only the two-argument constructor takes
     * a caller message, and all others store an empty string.
     */
    private final String error;

    /**
     * Sets only kindType and error, so id is 0, price is 0 and name, tip, pic and comments are
     * null.
     */
    public GroupsDataServerB(int kindType, String error){
        this.kindType = kindType;
        this.error = error;
    }

    /**
     * tipType 0 gives GROUP and any other value gives STOCK; reqModifier becomes true only for 1,
     * so 2 gives false. The comments list is kept as the same reference the caller passed.
     */
    public GroupsDataServerB(int id, String name, int tipType, double price, int pid, int kindType, int reqModifier, int viewHeight, double qunatity, String location, String address, ArrayList<CommentsData> comments) {
        this.id = id;
        this.name = name;
        this.tip = GetTip(tipType);
        this.price = price;
        this.viewHeight = viewHeight;
        this.pic = new byte[0];
        this.pid = pid;
        this.kindType=kindType;
        this.reqModifier=(reqModifier==1);
        this.quantity=qunatity;
        this.location=location;
        this.address=address;
        this.comments = comments;
        this.error = "";
    }

    /**
     * pic stays null here, quantity stays 0 and location and address stay null.
     */
    public GroupsDataServerB(int id, String name, int tipType, double price, int pid, int kindType, int reqModifier, ArrayList<CommentsData> comments) {
        this.id = id;
        this.name = name;
        this.tip = GetTip(tipType);
        this.price = price;
        this.pid = pid;
        this.kindType=kindType;
        this.reqModifier=(reqModifier==1);
        this.comments = comments;
        this.error = "";
    }

    /**
     * Also sets kat_number and location, but address stays null.
     */
    public GroupsDataServerB(int id, String name, int tipType, double price, int pid, int kindType, int reqModifier, ArrayList<CommentsData> comments, String kat_number, String location) {
        this.id = id;
        this.name = name;
        this.tip = GetTip(tipType);
        this.price = price;
        this.pid = pid;
        this.kindType=kindType;
        this.reqModifier=(reqModifier==1);
        this.comments = comments;
        this.kat_number = kat_number;
        this.location = location;
        this.error = "";
    }

    /**
     * The only constructor that sets with_partida and with_vhodyashtkontrol, which are kept as raw
     * ints.
     */
    public GroupsDataServerB(int id, String name, int tipType, double price, int pid, int kindType, int reqModifier, ArrayList<CommentsData> comments, String kat_number, String location, int with_partida, int with_vhodyashtkontrol) {
        this.id = id;
        this.name = name;
        this.tip = GetTip(tipType);
        this.price = price;
        this.pid = pid;
        this.kindType=kindType;
        this.reqModifier=(reqModifier==1);
        this.comments = comments;
        this.kat_number = kat_number;
        this.location = location;
        this.with_partida = with_partida;
        this.with_vhodyashtkontrol = with_vhodyashtkontrol;
        this.error = "";
    }

    /**
     * Takes the ItemType directly instead of a numeric code and forces kindType to 1, while price
     * stays 0 and comments stay null.
     */
    public GroupsDataServerB(ItemType tip, int id, String name, int pid, double quantity, String location, String address) {
        this.id = id;
        this.name = name;
        this.tip = tip;
        this.pic = new byte[0];
        this.pid = pid;
        this.kindType=1;
        this.quantity=quantity;
        this.location=location;
        this.address=address;
        this.error = "";
    }

    private ItemType GetTip(int tipType)
    {
        // Only 0 maps to GROUP; every other value, including negatives, maps to STOCK.
        return tipType == 0 ? ItemType.GROUP : ItemType.STOCK;
    }

    /**
     * Reads lowercase keys and takes pid from the g_id argument rather than from the JSON; the
     * image text becomes bytes through the platform default charset.
     */
    private void LudmilFunc(JSONObject tempData,int g_id)
    {
        try
        {
            this.id = Integer.parseInt(MethodProxy.checkStringGlobal(tempData.getString("id")));
            this.name = MethodProxy.checkStringGlobal(tempData.getString("name"));
            this.tip = GetTip( Integer.parseInt(MethodProxy.checkStringGlobal(tempData.getString("itemType"))));
            this.price = Double.parseDouble(MethodProxy.checkStringGlobal(tempData.getString("sellPrice")));
            this.pic = tempData.getString("image").getBytes();
            this.pid = g_id;
        }
        catch(JSONException e)
        {
            // Overwrites any fields already set from earlier keys, so a partial read never
            // survives. Only JSONException reaches this point: a non-numeric value makes parseInt
            // or parseDouble throw NumberFormatException out of the method.
            init();
            e.printStackTrace();
        }
    }

    /**
     * Same flow as LudmilFunc but with capitalised keys, and pid comes from the "PID" key.
     */
    private void JulyFuncs(JSONObject tempData)
    {
        try
        {
            this.id = Integer.parseInt(MethodProxy.checkStringGlobal(tempData.getString("Id")));
            this.name = MethodProxy.checkStringGlobal(tempData.getString("Name"));
            this.tip = GetTip( Integer.parseInt(MethodProxy.checkStringGlobal(tempData.getString("Tip"))));
            this.price = Double.parseDouble(MethodProxy.checkStringGlobal(tempData.getString("Price")));
            this.pic = MethodProxy.checkStringGlobal(tempData.getString("Image")).getBytes();
            this.pid = Integer.parseInt(MethodProxy.checkStringGlobal(tempData.getString("PID")));
        }
        catch(JSONException e)
        {
            init();
            e.printStackTrace();
        }
    }

    /**
     * Resets only the six fields the JSON readers fill; kindType, quantity, comments and the other
     * fields keep their values.
     */
    private void init()
    {
        id = 0;
        name = "";
        tip = GetTip(0);
        price = 0;
        pic = new byte[0];
        pid = 0;
    }
    public int getId() { return id; }
    public  String getName() { return name; }
    public  ItemType getTip() { return tip; }
    public  double getPrice() { return price; }
    public int getKindType() { return kindType; }
    public boolean getReqModifier(){return reqModifier;}
    public int getIsReadyFromKitech(){return isStockReadyFromKitchen;}

    public int getViewHeight(){ return viewHeight; }

    public double getQuantity() {return quantity; }
    /**
     * Takes a boxed Double, so passing null throws NullPointerException on unboxing.
     */
    public void setQuantity(Double newQuantity){quantity = newQuantity;}

    public String getLocation(){return location;}
    public String getAddress(){return address;}

    public ArrayList<CommentsData> getComments() {return comments;}
    public void setComments(ArrayList<CommentsData> comments){this.comments =comments;}

    public ArrayList<CommentsData> getPersonalComments() {return personalComments;}
    public void setPersonalComments(ArrayList<CommentsData> personalComments){this.personalComments =personalComments;}

    public ArrayList<additionalStocks> getadditionalStocks() {return additionalStocks;}
    public void setadditionalStocks(ArrayList<additionalStocks> additionalStocks){this.additionalStocks =additionalStocks;}
    public String getError() {
        return error;
    }

    public enum ItemType
    {
        GROUP, STOCK
    }

    private String kat_number;
    public String getKat_number() { return kat_number; }

    public int with_partida;

    public int with_vhodyashtkontrol;

    /**
     * The codes are not in declaration order: RECEIPT has ordinal 1 but value 3. Compare codes
     * through getValue(), not ordinal().
     */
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

        StockType(int value) {
            this.value = value;
        }

        public int getValue() {
            return value;
        }
    }
}
