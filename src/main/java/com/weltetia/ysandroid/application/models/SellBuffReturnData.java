/*
 * Result of loading sold items: either a list with an empty error, or a null list with an error
 * message, so check the error before reading data.
 */
package com.weltetia.ysandroid.application.models;

import java.util.ArrayList;

public class SellBuffReturnData {
    private final ArrayList<SellBuffData> data;
    private final String error;

    public SellBuffReturnData(ArrayList<SellBuffData> data) {
        this.data = data;
        this.error = "";
    }

    public SellBuffReturnData(String error) {
        this.data = null;
        this.error = error;
    }

    public ArrayList<SellBuffData> getData() {
        return data;
    }

    public String getError() {
        return error;
    }
}
