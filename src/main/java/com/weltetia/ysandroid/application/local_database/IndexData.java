/*
 * Immutable value holding a name with two integers, total and offset, all set once in the
 * constructor and exposed through getters.
 */
package com.weltetia.ysandroid.application.local_database;

public class IndexData {

    private final String name;
    private final int total;
    private final int offset;

    public IndexData(String name, int total, int offset) {
        this.name = name;
        this.total = total;
        this.offset = offset;
    }

    public String getName() {
        return name;
    }

    public int getTotal() {
        return total;
    }

    public int getOffset() {
        return offset;
    }
}
