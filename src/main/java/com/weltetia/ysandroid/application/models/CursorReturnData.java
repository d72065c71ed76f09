/*
 * Wraps a database cursor with an error text; the error-only form leaves the cursor null, and the
 * two-argument form may carry both.
 */
package com.weltetia.ysandroid.application.models;

import android.database.Cursor;

public class CursorReturnData {
    private final Cursor data;
    private final String error;

    public CursorReturnData(Cursor data, String error) {
        this.data = data;
        this.error = error;
    }

    public CursorReturnData(String error) {
        this.data = null;
        this.error = error;
    }

    public Cursor getData() {
        return data;
    }

    public String getError() {
        return error;
    }
}
