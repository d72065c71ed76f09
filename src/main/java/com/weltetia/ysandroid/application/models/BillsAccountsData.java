/*
 * Immutable pair of a bill id and its total; AccountsAdapter shows both on a bill button and uses
 * the id as the list row id.
 */
package com.weltetia.ysandroid.application.models;

/**
 * One bill of a table and its total, from "BillAccountsData".
 */
public class BillsAccountsData {
    private final int id;
    private final double total;

    public BillsAccountsData(int id, double total) {
        this.id = id;
        this.total = total;
    }

    public int getId() { return id; }

    public double getTotal() { return total; }
}
