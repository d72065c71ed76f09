/*
 * Holds one document fetched for checking. Its header values are fixed in the constructor, while
 * the stock line list, note, delivery date, started flag, user id and sum can be changed later
 * through setters. DocumentCheckerThread builds it in one of two ways: from a doc_info entry with
 * an empty error, or as a placeholder with zero or empty header values, a null stock list and the
 * server's error text. Parceling carries only the header values and the error, so the changeable
 * state is not copied across a parcel.
 */
package com.weltetia.ysandroid.modules.document_checker.classes;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.ArrayList;

public class documents implements Parcelable {
    private final long doc_stk_id;
    private final double doc_numb;
    private final long razpiska_numb;
    private final String doc_selbuy_name;
    private final String doc_date;
    private final String doc_type;
    private final int doc_type_int;
    private final int doc_check;
    private final int doc_discloser;
    /**
     * Kept by reference and not copied. It is null in the error placeholder that
     * DocumentCheckerThread builds.
     */
    private ArrayList<stocks_item> stock_list;
    /**
     * Empty for a document built from doc_info and non-empty only in the placeholder, which makes
     * it the way to tell the two apart.
     */
    private final String error;
    private String note;
    private String delivery_date;
    private boolean startedCheck = false;
    /**
     * Boxed, so the setter may store null, and the getter then returns null rather than 0.
     */
    private Integer IZPYLNIAVASE_OT_USER_ID = 0;
    private double doc_sum;

    public documents(long doc_stk_id, double doc_numb, long razpiska_numb, String doc_selbuy_name, String doc_date, double doc_sum, String doc_type, int doc_type_int, int doc_check, int doc_discloser, ArrayList<stocks_item> stock_list, String error) {
        this.doc_stk_id = doc_stk_id;
        this.doc_numb = doc_numb;
        this.razpiska_numb = razpiska_numb;
        this.doc_selbuy_name = doc_selbuy_name;
        this.doc_date = doc_date;
        this.doc_sum = doc_sum;
        this.doc_type = doc_type;
        this.doc_type_int = doc_type_int;
        this.doc_check = doc_check;
        this.doc_discloser = doc_discloser;
        this.stock_list = stock_list;
        this.error = error;
        // Note and delivery date start as empty strings rather than null, but only on this
        // constructor path.
        this.note = "";
        this.delivery_date = "";
    }


    /**
     * Reads the same eleven values in exactly the order writeToParcel writes them, so a change to
     * one order must be made in both. Fields not read here keep their defaults: stock_list, note
     * and delivery_date are null, startedCheck is false, and IZPYLNIAVASE_OT_USER_ID is 0 from its
     * initializer.
     */
    protected documents(Parcel in) {
        doc_stk_id = in.readLong();
        doc_numb = in.readDouble();
        razpiska_numb = in.readLong();
        doc_selbuy_name = in.readString();
        doc_date = in.readString();
        doc_sum = in.readDouble();
        doc_type = in.readString();
        doc_type_int = in.readInt();
        doc_check = in.readInt();
        doc_discloser = in.readInt();
        error = in.readString();
    }

    public static final Creator<documents> CREATOR = new Creator<documents>() {
        @Override
        public documents createFromParcel(Parcel in) {
            return new documents(in);
        }

        @Override
        public documents[] newArray(int size) {
            return new documents[size];
        }
    };

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel parcel, int i) {
        parcel.writeLong(doc_stk_id);
        parcel.writeDouble(doc_numb);
        parcel.writeLong(razpiska_numb);
        parcel.writeString(doc_selbuy_name);
        parcel.writeString(doc_date);
        parcel.writeDouble(doc_sum);
        parcel.writeString(doc_type);
        parcel.writeInt(doc_type_int);
        parcel.writeInt(doc_check);
        parcel.writeInt(doc_discloser);
        parcel.writeString(error);
    }

    public long getDoc_stk_id() {
        return doc_stk_id;
    }

    public double getDoc_numb() {
        return doc_numb;
    }

    public long getRazpiska_numb() {
        return razpiska_numb;
    }

    public String getDoc_selbuy_name() {
        return doc_selbuy_name;
    }

    public String getDoc_date() {
        return doc_date;
    }

    public double getDoc_sum() {
        return doc_sum;
    }

    public String getDoc_type() {
        return doc_type;
    }

    public int getDoc_type_int() {
        return doc_type_int;
    }

    public int getDoc_check() {
        return doc_check;
    }

    public int getDoc_discloser() {
        return doc_discloser;
    }

    /**
     * Returns the live list, so changes the caller makes to it are seen through this document.
     */
    public ArrayList<stocks_item> getStock_list() {
        return stock_list;
    }

    public String getError() {
        return error;
    }


    public String getNote() {
        return note;
    }

    public boolean isStartedCheck() {
        return startedCheck;
    }

    public Integer getIZPYLNIAVASE_OT_USER_ID() {
        return IZPYLNIAVASE_OT_USER_ID;
    }

    public void setNote(String note) {
        this.note = note;
    }

    public String getDelivery_date() {
        return delivery_date;
    }

    public void setDelivery_date(String delivery_date) {
        this.delivery_date = delivery_date;
    }

    public void setStock_list(ArrayList<stocks_item> stock_list) {
        this.stock_list = stock_list;
    }

    public void setStartedCheck(boolean startedCheck) {
        this.startedCheck = startedCheck;
    }

    public void setIZPYLNIAVASE_OT_USER_ID(Integer IZPYLNIAVASE_OT_USER_ID) {
        this.IZPYLNIAVASE_OT_USER_ID = IZPYLNIAVASE_OT_USER_ID;
    }

    /**
     * The Double is unboxed into a primitive field, so passing null throws NullPointerException.
     */
    public void setDocSum(Double doc_sum) {
        this.doc_sum = doc_sum;
    }
}
