/*
 * Holds an id and a tip for a stock availability check; init sets both to zero.
 */
package com.weltetia.ysandroid.application.models;

public class CheckGStockAvailabilityData {
    private int id;
    private int tip;

    public void init() {
        id = 0;
        tip = 0;
    }

    public int getId() {
        return id;
    }

    public int getTip() {
        return tip;
    }
}
