/*
 * Holds the result of a stock lookup: the item list, an error text that stays empty on success,
 * and a price total that callers build up through setPrice_sum. getStocksFromDoc fills it in the
 * background and hands it to its callback.
 */
package com.weltetia.ysandroid.modules.client_order_finisher.classes;

import com.weltetia.ysandroid.modules.document_checker.classes.stocks_item;

import java.util.ArrayList;

public class stocks_response {
    private ArrayList<stocks_item> data = new ArrayList<>();
    private String error = "";
    /**
     * Starts at 0.0, and the constructor does not derive it from Data.
     */
    private double price_sum = 0.0;
    public stocks_response(ArrayList<stocks_item> Data , String Error){
        data = Data;
        error = Error;
        price_sum = 0.0;
    }

    public String getError() {
        return error;
    }

    public ArrayList<stocks_item> getData() {
        return data;
    }

    public void setError(String error) {
        this.error = error;
    }

    public void setPrice_sum(double price_sum) {
        this.price_sum = price_sum;
    }

    public void setData(ArrayList<stocks_item> data) {
        this.data = data;
    }

    public double getPrice_sum() {
        return price_sum;
    }

}
