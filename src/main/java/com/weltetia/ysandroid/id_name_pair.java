/*
 * Immutable holder of an id, a name and optional table data, which is null when the two-argument
 * constructor is used.
 */
package com.weltetia.ysandroid;

import com.weltetia.ysandroid.application.models.TablesReturnData;

public class id_name_pair {

    private final int id;
    private final String name;
    private final TablesReturnData tabelsData;

    public int getId() {
        return id;
    }
    public String getName() {
        return name;
    }
    /**
     * Returns null for objects built with the two-argument constructor.
     */
    public TablesReturnData getTablesData() {
        return this.tabelsData;
    }

    public id_name_pair(int id, String name) {
        this.id = id;
        this.name = name;
        this.tabelsData = null;
    }
    public id_name_pair(int id, String name, TablesReturnData tabelsData) {
        this.id = id;
        this.name = name;
        this.tabelsData = tabelsData;
    }
}
