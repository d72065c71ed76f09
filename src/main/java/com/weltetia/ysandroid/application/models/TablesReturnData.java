/*
 * Pairs a loaded list of tables with an error string; both are stored as given and never changed
 * afterwards.
 */
package com.weltetia.ysandroid.application.models;

import java.util.ArrayList;

public class TablesReturnData {
    private final ArrayList<TablesData> data;
    private final String error;

    public TablesReturnData(ArrayList<TablesData> data, String error) {
        this.data = data;
        this.error = error;
    }

    public  ArrayList<TablesData> getData() {
        return data;
    }

    public String getError() {
        return error;
    }
}
