/*
 * Immutable result holding either an open SQLiteDatabase or an error message; the database
 * constructor sets the error to an empty string, and the error constructor sets the database to
 * null.
 */
package com.weltetia.ysandroid.application.local_database;

import android.database.sqlite.SQLiteDatabase;

/**
 * A holder for a database object or an error message.
 */
public class DatabaseHelperResult {
    private final SQLiteDatabase database;
    private final String error;

    public DatabaseHelperResult(final SQLiteDatabase database){
        this.database = database;
        this.error = "";
    }

    public DatabaseHelperResult(final String error){
        this.database = null;
        this.error = error;
    }

    public SQLiteDatabase getDatabase() {
        return database;
    }
    public String getError() {
        return error;
    }
}
