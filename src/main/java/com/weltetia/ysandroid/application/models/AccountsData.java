/*
 * Immutable pair of a bill id and its sum; both fields are set once in the constructor and only
 * read afterwards.
 */
package com.weltetia.ysandroid.application.models;

/**
 * One bill (account) of a table and its sum, from a table's "AccountsSum".
 */
public class AccountsData {
    private final int id;
    private final double sum;

    public AccountsData(int id, double sum) {
        this.id = id;
        this.sum = sum;
    }

    public int getId() { return id; }

    public double getSum() { return sum; }
}
