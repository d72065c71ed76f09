/*
 * Represents one stock line of a transfer document: identity, batch and expiry data, prices,
 * currency, four quantity counters and storage location. It is built from a server JSON object or
 * a Parcel. Unlike the document header, most JSON keys are optional: a missing or null key yields
 * -1 for ids, 0 for prices and quantities, and an empty string for text. quantity_found is the
 * only field that can change after construction. manageBuffThread passes the whole instance to the
 * buffer-insert proxy call and only its sellbuy id to the delete call.
 */
package com.weltetia.ysandroid.modules.accept_transfer_stocks.classes;

import android.os.Parcel;
import android.os.Parcelable;

import org.json.JSONObject;

public class stocks_in_doc_accept_transfer_stocks implements Parcelable {

    /**
     * Fields have no initializers, so if the JSON constructor fails part way, the fields not yet
     * reached stay null or 0. They do not get the -1 and empty-string defaults used for null keys.
     */
    private long stock_id;
    private String name;
    private long sellbuy_id;
    private String barcode;
    private String partida;
    private String best_before;
    private double price_no_dds;
    private double price_sum;
    private String valuta_sign;
    private double quantity_found;
    private double quantity_in_buffer;
    private double quantity_in_document;
    private double quantity_left;
    private String error;
    private long doc_id;
    private String location;
    private String address;
    private String kat_number;

    /**
     * isNull is true both for an absent key and for an explicit JSON null, so each guarded field
     * falls back to its default instead of throwing. name has no such guard, so its absence aborts
     * parsing. Example: {"name":"Bolt","q_found":3} gives stock_id -1, barcode "", price_sum 0.0,
     * quantity_found 3.0 and doc_id -1.
     */
    public stocks_in_doc_accept_transfer_stocks(JSONObject obj, String err) {

        try {

            // Read with getInt and widened to long, unlike the getLong used for sellbuy_id and
            // doc_id.
            stock_id = !obj.isNull("stock_id") ? obj.getInt("stock_id") : -1;
            name = obj.getString("name");
            sellbuy_id = !obj.isNull("sellbuy_id") ? obj.getLong("sellbuy_id") : -1;

            barcode = !obj.isNull("barcode") ? obj.getString("barcode") : "";
            partida = !obj.isNull("partida") ? obj.getString("partida") : "";
            best_before = !obj.isNull("bestbefore") ? obj.getString("bestbefore") : "";

            price_no_dds = !obj.isNull("price_no_dds") ? obj.getDouble("price_no_dds") : 0.0;
            price_sum = !obj.isNull("price_sum") ? obj.getDouble("price_sum") : 0.0;

            valuta_sign = !obj.isNull("valuta_sign") ? obj.getString("valuta_sign") : "";

            quantity_found = !obj.isNull("q_found") ? obj.getDouble("q_found") : 0;
            quantity_in_buffer = !obj.isNull("q_in_buffer") ? obj.getDouble("q_in_buffer") : 0;
            quantity_in_document = !obj.isNull("q_in_document") ? obj.getDouble("q_in_document") : 0;
            quantity_left = !obj.isNull("q_left") ? obj.getDouble("q_left") : 0;

            doc_id = !obj.isNull("doc_id") ? obj.getLong("doc_id") : -1;

            // err is stored only if every key before this line parsed. An earlier failure jumps to
            // the catch, and the exception message is stored instead.
            error = err;

            location = !obj.isNull("location") ? obj.getString("location") : "";
            address = !obj.isNull("address") ? obj.getString("address") : "";
            kat_number = !obj.isNull("kat_number") ? obj.getString("kat_number") : "";

        } catch (Exception ex) {
            error = ex.getMessage();
        }
    }

    public double getPrice_no_dds() {
        return price_no_dds;
    }

    public double getPrice_sum() {
        return price_sum;
    }

    public double getQuantity_found() {
        return quantity_found;
    }

    public double getQuantity_in_buffer() {
        return quantity_in_buffer;
    }

    public double getQuantity_in_document() {
        return quantity_in_document;
    }

    public double getQuantity_left() {
        return quantity_left;
    }

    public long getSellbuy_id() {
        return sellbuy_id;
    }

    public long getStock_id() {
        return stock_id;
    }

    public String getBarcode() {
        return barcode;
    }

    public String getBest_before() {
        return best_before;
    }

    public String getName() {
        return name;
    }

    public String getPartida() {
        return partida;
    }

    public String getValuta_sign() {
        return valuta_sign;
    }

    public String getError() {
        return error;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeLong(stock_id);
        dest.writeString(name);
        dest.writeLong(sellbuy_id);
        dest.writeString(barcode);
        dest.writeString(partida);
        dest.writeString(best_before);
        dest.writeDouble(price_no_dds);
        dest.writeDouble(price_sum);
        dest.writeString(valuta_sign);
        dest.writeDouble(quantity_found);
        dest.writeDouble(quantity_in_buffer);
        dest.writeDouble(quantity_in_document);
        dest.writeDouble(quantity_left);
        dest.writeString(error);
        dest.writeLong(doc_id);
        dest.writeString(location);
        dest.writeString(address);
        dest.writeString(kat_number);
    }

    protected stocks_in_doc_accept_transfer_stocks(Parcel in) {
        stock_id = in.readLong();
        name = in.readString();
        sellbuy_id = in.readLong();
        barcode = in.readString();
        partida = in.readString();
        best_before = in.readString();
        price_no_dds = in.readDouble();
        price_sum = in.readDouble();
        valuta_sign = in.readString();
        quantity_found = in.readDouble();
        quantity_in_buffer = in.readDouble();
        quantity_in_document = in.readDouble();
        quantity_left = in.readDouble();
        error = in.readString();
        doc_id = in.readLong();
        location = in.readString();
        address = in.readString();
        kat_number = in.readString();
    }

    public static final Creator<stocks_in_doc_accept_transfer_stocks> CREATOR = new Creator<stocks_in_doc_accept_transfer_stocks>() {
        @Override
        public stocks_in_doc_accept_transfer_stocks createFromParcel(Parcel in) {
            return new stocks_in_doc_accept_transfer_stocks(in);
        }

        @Override
        public stocks_in_doc_accept_transfer_stocks[] newArray(int size) {
            return new stocks_in_doc_accept_transfer_stocks[size];
        }
    };

    public long getDoc_id() {
        return doc_id;
    }

    public String getAddress() {
        return address;
    }

    public String getLocation() {
        return location;
    }

    public String getKat_number() {
        return kat_number;
    }

    /**
     * The only setter; it changes the found count, which writeToParcel then carries, without
     * touching the other quantity counters.
     */
    public void setQuantity_found(double quantity_found) {
        this.quantity_found = quantity_found;
    }
}
