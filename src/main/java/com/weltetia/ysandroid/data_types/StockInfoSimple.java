/*
 * Builds a snapshot of one stock item from a JSONObject plus a quantity given by the caller, and
 * exposes it through BasicStockInfo and a few extra getters. The public constructor first runs the
 * private one for defaults. It then reads required keys, whose absence throws JSONException and
 * aborts construction, and reads optional keys only when they are present. Date strings are
 * accepted with either a T or a space between date and time. A failed parse may fall back to a
 * six-digit yyMMdd text field or leave the date null. After construction only the main barcode and
 * quantityBarcode change, through their setters.
 */
package com.weltetia.ysandroid.data_types;

import com.weltetia.ysandroid.interfaces.BasicStockInfo;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;

import org.json.JSONException;
import org.json.JSONObject;

public class StockInfoSimple implements BasicStockInfo{
    private int stkId = 0;
    private String barcode = "", nativeBarcode = "", barcodeMask = "", stkName = "";
    private double quantity = 0d, price = 0d;
    private String currencySign = "";
    /**
     * Filled from the JSON "quantity" key, whereas quantity comes from the constructor argument,
     * so the two can differ.
     */
    private double quantityBarcode = 0d;
    private boolean activePriceList = false;
    private double sell_price1 = 0d;
    private String measureUnit = "";
    private double storeQuantity = 0d;
    private String consignment = "", expirationDateText = "";
    private Date expirationDate = null, expiration_date_from_file = null;
    private String manufactureDateText = "";
    private Date manufactureDate = null;
    private String location = "";
    private String address = "";
    private double quantity_in_small_pack = 0d;
    private int active_partida = 0;
    private int active_vhodiashtcontrol = 0;
    private int delivery_forbiden = 0;
    private double last_delivery_price = 0d;
    /**
     * Has no field initializer, so the private constructor sets it to true before the JSON value
     * overwrites it.
     */
    private boolean countable;

    private StockInfoSimple() {
        this.stkId = 0;
        this.barcode = "";
        this.barcodeMask = "";
        this.stkName = "";
        this.quantity = 0d;
        this.countable = true;
        this.price = 0d;
        this.currencySign = "";
        this.measureUnit = "";
        this.storeQuantity = 0d;
        this.quantity_in_small_pack = 0d;
        this.expiration_date_from_file = null;
        this.active_partida = 0;
        this.active_vhodiashtcontrol = 0;
        this.delivery_forbiden = 0;
        this.last_delivery_price = 0d;
    }

    /**
     * Every get call below throws JSONException when its key is missing or cannot be converted, so
     * these keys are mandatory.
     */
    public StockInfoSimple(JSONObject resultObject, double quantity) throws JSONException {
        this();
        this.stkId = resultObject.getInt("stock_id");
        this.barcode = resultObject.getString("barcode");
        this.barcodeMask = resultObject.getString("barcode_mask");
        this.stkName = resultObject.getString("stk_name");
        this.countable = resultObject.getBoolean("countable");
        this.quantity = quantity;
        this.price = resultObject.getDouble("price");
        this.currencySign = resultObject.getString("dbvaluti_sell_sign");
        this.quantityBarcode = resultObject.getDouble("quantity");
        this.activePriceList = resultObject.getBoolean("active_price_list");
        this.sell_price1 = resultObject.getDouble("sell_price1");
        this.measureUnit = resultObject.getString("measure_unit");
        this.storeQuantity = resultObject.getDouble("store_quantity");
        this.location = resultObject.getString("location");
        this.address = resultObject.getString("address");
        this.nativeBarcode = resultObject.getString("Native_barcode");
        this.quantity_in_small_pack = resultObject.getDouble("quantity_in_small_pack");
        this.active_partida = resultObject.getInt("active_partida");
        this.active_vhodiashtcontrol = resultObject.getInt("active_vhodiashtcontrol");
        this.delivery_forbiden = resultObject.getInt("delivery_forbiden");
        // Note the key name: the value comes from "last_buy_price".
        this.last_delivery_price = resultObject.getDouble("last_buy_price");

        // expiration date
        if(resultObject.has("expiration_date_from_file")) {
            // The T test picks the pattern. A date-only string with no time part matches neither
            // pattern, and its parse fails. SimpleDateFormat reads in the device's default time
            // zone and locale.
            SimpleDateFormat reader = null;
            if(resultObject.getString("expiration_date_from_file").contains("T"))
                reader = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss");
            else
                reader = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");

            try {
                // A failure is silently ignored and leaves the field null, with no text fallback,
                // unlike the two dates below.
                this.expiration_date_from_file = reader.parse(resultObject.getString("expiration_date_from_file"));
            } catch (ParseException e) {
            }
        }

        // Absent optional keys keep their empty-string defaults, never null.
        if(resultObject.has("consignment"))
            this.consignment = resultObject.getString("consignment");

        // Must be read before expiration_date, because its fallback parses this text.
        if(resultObject.has("expiration_date_text"))
            this.expirationDateText = resultObject.getString("expiration_date_text");

        if(resultObject.has("expiration_date")) {
            SimpleDateFormat reader = null;
            if(resultObject.getString("expiration_date").contains("T"))
                reader = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss");
            else
                reader = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");

            try {
                this.expirationDate = reader.parse(resultObject.getString("expiration_date"));
            } catch (ParseException e) {
                // The fallback runs only when the expiration_date key exists and fails to parse.
                // If that key is absent, this text is never parsed even when present. An empty
                // text leaves the date null.
                if (!this.expirationDateText.isEmpty()) {
                    // Expects two digits each for year, month and day, with no separators.
                    reader = new SimpleDateFormat("yyMMdd");

                    try{
                        this.expirationDate = reader.parse(this.expirationDateText);
                    } catch (ParseException e2){
                        this.expirationDate = null;
                    }
                }
            }
        }

        // Read before manufacture_date for the same fallback reason as the expiration text.
        if(resultObject.has("manufacture_date_text"))
            this.manufactureDateText = resultObject.getString("manufacture_date_text");

        if(resultObject.has("manufacture_date")) {
            SimpleDateFormat reader = null;
            if(resultObject.getString("manufacture_date").contains("T"))
                reader = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss");
            else
                reader = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");

            try {
                this.manufactureDate = reader.parse(resultObject.getString("manufacture_date"));
            } catch (ParseException e) {
                // Mirrors the expiration fallback: it applies only when manufacture_date exists
                // and fails to parse, and the text is not empty.
                if(!this.manufactureDateText.isEmpty()){
                    reader = new SimpleDateFormat("yyMMdd");

                    try {
                            this.manufactureDate = reader.parse(this.manufactureDateText);
                    } catch (ParseException e2){
                            this.manufactureDate = null;
                    }
                }
            }
        }
    }

    @Override
    public int getStkId() {
        return stkId;
    }

    /**
     * Returns the same stock id as getStkId.
     */
    @Override
    public int getId() {
        return this.stkId;
    }

    @Override
    public String getMainBarcode() {
        return barcode;
    }

    public String getNativeBarcode() {
        return nativeBarcode;
    }

    @Override
    public String getBarcodeMask() {
        return barcodeMask;
    }

    @Override
    public String getStkName() {
        return stkName;
    }

    @Override
    public double getQuantity() {
        return quantity;
    }

    public boolean isCountable(){
        return this.countable;
    }

    public String getMeasureUnit() {
        return measureUnit;
    }

    public double getStoreQuantity() {
        return storeQuantity;
    }

    @Override
    public String getConsignment() {
        return consignment;
    }

    public String getExpirationDateText() {
        return expirationDateText;
    }

    @Override
    public Date getExpirationDate() {
        return expirationDate;
    }

    public String getManufactureDateText() {
        return manufactureDateText;
    }

    @Override
    public String getLocation() {
        return location;
    }

    /**
     * Returns the same field as getAdress further down.
     */
    public String getAddress() { return address; }

    @Override
    public Date getManufactureDate() {
        return manufactureDate;
    }

    public boolean isActivePriceList() {
        return activePriceList;
    }

    public double getSell_price1() {
        return sell_price1;
    }

    /**
     * Overwrites the JSON-derived value only, and the constructor's quantity is unchanged.
     */
    public void setQuantityBarcode(double q) {
        this.quantityBarcode = q;
    }

    /**
     * Replaces the value returned by getMainBarcode, while the native barcode and mask stay as
     * read.
     */
    public void setBarcode(String s){
        this.barcode = s;
    }

    public String getCurrencySign() {
        return currencySign;
    }

    public double getPrice() {
        return price;
    }

    public double getQuantityBarcode() {
        return quantityBarcode;
    }

    /******
     * GETTERS
     */

    @Override
    public double getQuantity_in_small_pack() {
        return quantity_in_small_pack;
    }

    @Override
    public String getAdress() {
        return this.address;
    }

    @Override
    public int getDelivery_forbiden() {
        return this.delivery_forbiden;
    }

    @Override
    public Date getExpiration_date_from_file() {
        return this.expiration_date_from_file;
    }

    @Override
    public int getActive_partida() {
        return this.active_partida;
    }

    @Override
    public int getActive_vhodiashtcontrol() {
        return this.active_vhodiashtcontrol;
    }

    @Override
    public double getLastDeliveryPrice() {
        return this.last_delivery_price;
    }
}
