/*
 * Immutable record of a work database's code, name and path; all three are set in the constructor
 * and only read through getters.
 */
package com.weltetia.ysandroid.data_types.global;

/**
 * A work database listed by the login database (GetWorkDatabases).
 */
public class WorkDatabase {

    private final int code;
    private final String name;
    private final String path;

    public WorkDatabase(int code, String name, String path) {
        this.code = code;
        this.name = name;
        this.path = path;
    }

    public int getCode() {
        return code;
    }

    public String getName() {
        return name;
    }

    public String getPath() {
        return path;
    }
}
