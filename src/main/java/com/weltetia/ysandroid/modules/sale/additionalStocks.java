/*
 * Serializable line item for an additional stock: name, id, unit price and a changeable quantity.
 * equals and hashCode use only the name, so two entries with the same name but different ids or
 * prices count as equal and merge in a HashSet. toString shows the name, then the price with two
 * decimals, then the app's currency sign, e.g. "Cola - 2.50" followed by the sign.
 */
package com.weltetia.ysandroid.modules.sale;

import androidx.annotation.NonNull;

import com.weltetia.ysandroid.application.GlobalSettings;

import java.io.Serializable;
import java.text.DecimalFormat;

public class additionalStocks implements Serializable {

    private final String stock_name;
    private final double stock_price;
    private int quantity;
    private final Long stk_idnumb;
    DecimalFormat formatterPrice = new DecimalFormat("0.00");

    public boolean equals(Object obj) {
        if (!(obj instanceof additionalStocks))
            return false;
        return (this.stock_name.equals(((additionalStocks) obj).stock_name));
    }

    public int hashCode() {
        return this.stock_name.hashCode();
    }

    public additionalStocks(String stock_name, Long stk_idnumb, double stock_price, int quantity) {
        this.stock_name = stock_name;
        this.stk_idnumb = stk_idnumb;
        this.stock_price = stock_price;
        this.quantity = quantity;
    }

    public String getStock_name() {
        return stock_name;
    }

    public double getStock_price() {
        return stock_price;
    }

    public Long getStock_id() {
        return stk_idnumb;
    }

    @NonNull
    @Override
    public String toString() {
        return stock_name + " - " + formatterPrice.format(stock_price) + GlobalSettings.ysApp.getValutaInfo().Sign;
    }

    public int getQuantity() {
        return quantity;
    }

    public void setQuantity(int quantity) {
        this.quantity = quantity;
    }
}
