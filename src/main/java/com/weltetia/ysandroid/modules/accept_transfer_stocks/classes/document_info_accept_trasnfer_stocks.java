/*
 * Holds one transfer document's header: number, date, source and target warehouse names, sums,
 * currency sign, user, note and transfer-started flag. It is built either from a server JSON
 * object or from a Parcel. The JSON constructor never throws; a parse failure is recorded in the
 * error string, which callers read through getError. writeToParcel and the Parcel constructor must
 * keep the same field order and types, so that an instance passed between Android components comes
 * back with the same values.
 */
package com.weltetia.ysandroid.modules.accept_transfer_stocks.classes;

import android.os.Parcel;
import android.os.Parcelable;

import org.json.JSONObject;

public class document_info_accept_trasnfer_stocks implements Parcelable {

    /**
     * These defaults remain whenever the JSON constructor fails before reaching a field. For
     * example, a missing "doc_date" leaves date, and every field read after it, at these values.
     */
    private long id = -1;
    private double number = 0;
    private String date = "";
    private String warehouse_name_out = "";
    private String warehouse_name_int = "";
    private double sum_nodds = 0;
    private double sum = 0;
    private String money_sign = "";
    private String user = "";
    private int warehouse_id_in = -1;
    private String note = "";
    private long is_started_transfer = -1;

    /**
     * Empty only when parsing succeeded and the caller passed an empty err; otherwise it holds the
     * caller's err or the parse exception's message.
     */
    private String error = "";

    /**
     * Reads fields in exactly the order writeToParcel writes them. A new field must be added at
     * the same position in both methods, or every later field is read from the wrong bytes.
     */
    protected document_info_accept_trasnfer_stocks(Parcel in) {
        id = in.readLong();
        number = in.readDouble();
        date = in.readString();
        warehouse_name_out = in.readString();
        warehouse_name_int = in.readString();
        sum_nodds = in.readDouble();
        sum = in.readDouble();
        money_sign = in.readString();
        user = in.readString();
        warehouse_id_in = in.readInt();
        note = in.readString();
        is_started_transfer = in.readLong();
        error = in.readString();
    }

    public double getNumber() {
        return number;
    }

    /**
     * Each get call throws when its key is missing or cannot be converted, so fields are filled in
     * order until the first bad key. err is stored only if every key parsed; otherwise the
     * exception message replaces it.
     */
    public document_info_accept_trasnfer_stocks(JSONObject obj, String err) {

        try {

            id = obj.getLong("doc_id");
            number = obj.getDouble("doc_number");
            date = obj.getString("doc_date");
            warehouse_name_out = obj.getString("warehouse_name_out");
            warehouse_name_int = obj.getString("warehouse_name_int");
            sum_nodds = obj.getDouble("doc_sum_nodds");
            sum = obj.getDouble("doc_sum");
            money_sign = obj.getString("money_sign");
            user = obj.getString("user");
            warehouse_id_in = obj.getInt("warehouse_id_in");
            note = obj.getString("doc_note");
            // Read with getInt and widened to the long field.
            is_started_transfer = obj.getInt("is_started_transfer");

            error = err;

        } catch (Exception ex) {
            error = ex.getMessage();
        }
    }

    public double getSum() {
        return sum;
    }

    public double getSum_nodds() {
        return sum_nodds;
    }

    public long getIs_started_transfer() {
        return is_started_transfer;
    }

    public int getWarehouse_id_in() {
        return warehouse_id_in;
    }

    public long getId() {
        return id;
    }

    public String getDate() {
        return date;
    }

    public String getMoney_sign() {
        return money_sign;
    }

    public String getNote() {
        return note;
    }

    public String getUser() {
        return user;
    }

    public String getWarehouse_name_int() {
        return warehouse_name_int;
    }

    public String getWarehouse_name_out() {
        return warehouse_name_out;
    }

    public static final Creator<document_info_accept_trasnfer_stocks> CREATOR = new Creator<document_info_accept_trasnfer_stocks>() {
        @Override
        public document_info_accept_trasnfer_stocks createFromParcel(Parcel in) {
            return new document_info_accept_trasnfer_stocks(in);
        }

        @Override
        public document_info_accept_trasnfer_stocks[] newArray(int size) {
            return new document_info_accept_trasnfer_stocks[size];
        }
    };

    public String getError() {
        return error;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeLong(id);
        dest.writeDouble(number);
        dest.writeString(date);
        dest.writeString(warehouse_name_out);
        dest.writeString(warehouse_name_int);
        dest.writeDouble(sum_nodds);
        dest.writeDouble(sum);
        dest.writeString(money_sign);
        dest.writeString(user);
        dest.writeInt(warehouse_id_in);
        dest.writeString(note);
        dest.writeLong(is_started_transfer);
        dest.writeString(error);
    }
}
