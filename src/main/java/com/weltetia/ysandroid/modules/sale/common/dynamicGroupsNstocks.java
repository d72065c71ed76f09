/*
 * Holds one menu group parsed from JSON together with the user's choice in it. The adapters read
 * getStocks and getSelectedStock and write the choice with setSelectedStock.
 */
package com.weltetia.ysandroid.modules.sale.common;

import com.weltetia.ysandroid.application.models.CommentsData;

import org.json.JSONArray;
import org.json.JSONException;

import java.util.ArrayList;

/**
 * One group of a fixed-price dynamic menu with the stocks to choose from; one of them may be
 * chosen. Each stock is read as a comment ({id, name, comment_type, ...}), the form in which the
 * choice is sent with the menu stock.
 */
public class dynamicGroupsNstocks {
    private final int id;
    private final String name;
    private final ArrayList<CommentsData> stocks = new ArrayList<>();
    /**
     * Stays null until the user picks a stock.
     */
    private CommentsData selectedStock = null;

    /**
     * Parses every element of stocks in order; a non-object element throws JSONException and no
     * group is built.
     */
    public dynamicGroupsNstocks(int id, String name, JSONArray stocks) throws JSONException {
        this.id = id;
        this.name = name;
        for (int i = 0; i < stocks.length(); i++)
            this.stocks.add(new CommentsData(stocks.getJSONObject(i)));
    }

    public int getId() {
        return id;
    }

    public String getName() {
        return name;
    }

    /**
     * Returns the list itself rather than a copy; the adapter matches the choice against these
     * same objects by reference.
     */
    public ArrayList<CommentsData> getStocks() {
        return stocks;
    }

    public boolean isStockSelected() {
        return selectedStock != null;
    }

    public CommentsData getSelectedStock() {
        return selectedStock;
    }

    public void setSelectedStock(CommentsData stock) {
        this.selectedStock = stock;
    }
}
