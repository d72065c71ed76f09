/*
 * Describes one stock line of a document. The identifiers, name, price, location, address,
 * katNumber, main barcode and in-store quantity are fixed at construction. The document quantity
 * and the checked quantity can be changed through setters. DocumentCheckerThread creates one from
 * each stock_list entry and passes that entry's barcode_list array as is. Parceling writes ten
 * values, so the barcode array, the checked quantity and the two public flags are not carried
 * across.
 */
package com.weltetia.ysandroid.modules.document_checker.classes;

import android.os.Parcel;
import android.os.Parcelable;

import org.json.JSONArray;

public class stocks_item implements Parcelable {
    private final long stock_id;
    private final long stk_idnumb;
    private final String stock_name;
    private double stock_quantity;
    /**
     * Not set by the constructor, so it stays 0.0 until setStock_checked_quantity is called.
     */
    private double stock_checked_quantity;
    private final double stock_price;
    private final String stock_location;
    private final String stock_katNumber;
    private final String stock_address;
    private final String main_barcode;
    private final double stock_quantity_in_store;
    /**
     * Public and never assigned in this class, so it reads 0 unless a caller sets it; the same
     * holds for with_vhodyashtkontrol.
     */
    public int with_partida; // Дали артикула е по партида или няма
    public int with_vhodyashtkontrol; // Дали артикула трябва да се сканира
    /**
     * Stored by reference, and getBarcodes_list returns that same array, so edits through either
     * one affect this item.
     */
    private JSONArray barcodes_list;

    /**
     * The parameter order differs from the field order: quantity comes before price, and katNumber
     * and main barcode come last. DocumentCheckerThread passes stock_kat_number and mainBarcode in
     * those last two positions.
     */
    public stocks_item(long stock_id, long stk_idnumb, String stock_name, double stock_quantity, double stock_price, String stock_location, JSONArray barcodes_list, String stock_address, double stock_quantity_in_store, String stock_katNumber, String main_barcode) {
        this.stock_id = stock_id;
        this.stk_idnumb = stk_idnumb;
        this.stock_name = stock_name;
        this.stock_price = stock_price;
        this.stock_quantity = stock_quantity;
        this.stock_location = stock_location;
        this.barcodes_list = barcodes_list;
        this.stock_katNumber = stock_katNumber;
        this.stock_address = stock_address;
        this.stock_quantity_in_store = stock_quantity_in_store;
        this.main_barcode = main_barcode;
    }


    /**
     * Must read in the same order that writeToParcel writes. barcodes_list comes back null and
     * stock_checked_quantity 0.0, because neither is in the parcel.
     */
    protected stocks_item(Parcel in) {
        stock_id = in.readLong();
        stk_idnumb = in.readLong();
        stock_name = in.readString();
        stock_quantity = in.readDouble();
        stock_price = in.readDouble();
        stock_location = in.readString();
        stock_katNumber = in.readString();
        stock_address = in.readString();
        stock_quantity_in_store = in.readDouble();
        main_barcode = in.readString();
    }

    public static final Creator<stocks_item> CREATOR = new Creator<stocks_item>() {
        @Override
        public stocks_item createFromParcel(Parcel in) {
            return new stocks_item(in);
        }

        @Override
        public stocks_item[] newArray(int size) {
            return new stocks_item[size];
        }
    };

    public String getMain_barcode() {
        return main_barcode;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel parcel, int i) {
        parcel.writeLong(stock_id);
        parcel.writeLong(stk_idnumb);
        parcel.writeString(stock_name);
        parcel.writeDouble(stock_quantity);
        parcel.writeDouble(stock_price);
        parcel.writeString(stock_location);
        parcel.writeString(stock_katNumber);
        parcel.writeString(stock_address);
        parcel.writeDouble(stock_quantity_in_store);
        parcel.writeString(main_barcode);
    }

    public long getStock_id() {
        return stock_id;
    }

    public long getStk_idnumb() {
        return stk_idnumb;
    }

    public String getStock_name() {
        return stock_name;
    }

    public double getStock_quantity() {
        return stock_quantity;
    }

    public double getStock_checked_quantity() {
        return stock_checked_quantity;
    }

    public double getStock_quantity_in_store() {
        return stock_quantity_in_store;
    }

    public double getStock_price() {
        return stock_price;
    }

    public String getStock_location() {
        return stock_location;
    }

    public String getStock_address() {
        return stock_address;
    }

    public String getStock_katNumber() {
        return stock_katNumber;
    }

    public JSONArray getBarcodes_list() {
        return barcodes_list;
    }

    /**
     * The Double is unboxed into a primitive, so passing null throws NullPointerException.
     */
    public void setStock_quantity(Double stock_quantity) {
        this.stock_quantity = stock_quantity;
    }

    /**
     * Unboxed the same way, so a null argument throws NullPointerException.
     */
    public void setStock_checked_quantity(Double stock_checked_quantity) {
        this.stock_checked_quantity = stock_checked_quantity;
    }
}
