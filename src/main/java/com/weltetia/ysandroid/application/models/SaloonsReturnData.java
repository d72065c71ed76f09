/*
 * Carries a list of id_name_pair entries with an error string and can be passed through an Android
 * Parcel. Only the error string is written and read back, so an instance rebuilt through CREATOR
 * has an empty data list whatever the original held.
 */
package com.weltetia.ysandroid.application.models;

import android.os.Parcel;
import android.os.Parcelable;

import com.weltetia.ysandroid.id_name_pair;

import java.util.ArrayList;

public class SaloonsReturnData implements Parcelable 
{
    private ArrayList<id_name_pair> data = new ArrayList<>();
    
    private final String error;

    /**
     * Reads exactly what writeToParcel writes, one string; data keeps its empty-list initializer.
     */
    protected SaloonsReturnData(Parcel in) {
        error = in.readString();
    }

    public static final Creator<SaloonsReturnData> CREATOR = new Creator<SaloonsReturnData>() {
        @Override
        public SaloonsReturnData createFromParcel(Parcel in) {
            return new SaloonsReturnData(in);
        }

        @Override
        public SaloonsReturnData[] newArray(int size) {
            return new SaloonsReturnData[size];
        }
    };

    public SaloonsReturnData(ArrayList<id_name_pair> data, String error){
        this.data = data;
        this.error = error;
    }
    public ArrayList<id_name_pair> getData() {
        return data;
    }
    public String getError() {
        return error;
    }

    @Override
    public int describeContents() 
    {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel parcel, int i) 
    {
        // Must stay in step with the Parcel constructor: each value written here has to be read
        // there in the same order.
        parcel.writeString(error);
    }

}
