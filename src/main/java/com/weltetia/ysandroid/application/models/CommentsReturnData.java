/*
 * Result of a comments request: a list with an empty-string error, or an error text with null
 * data.
 */
package com.weltetia.ysandroid.application.models;

import java.util.ArrayList;

public class CommentsReturnData {
    private final ArrayList<CommentsData> data;
    private final String error;

    public CommentsReturnData(ArrayList<CommentsData> data) {
        this.data = data;
        this.error = "";
    }

    public CommentsReturnData (String error) {
        this.data = null;
        this.error = error;
    }

    public ArrayList<CommentsData> getData() {
        return data;
    }

    public String getError() {
        return error;
    }
}
