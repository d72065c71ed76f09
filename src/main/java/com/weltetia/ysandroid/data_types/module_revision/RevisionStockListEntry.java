/*
 * Parses one revision row of a stock into read-only fields: the ids, the name, the quantities
 * before and during the revision, the difference, the unit price and the total price.
 */
package com.weltetia.ysandroid.data_types.module_revision;

import org.json.JSONException;
import org.json.JSONObject;

public class RevisionStockListEntry
{
    private final int id, stockId;
    private final String stockName;
    private final double quantityBeforeRevision, quantityAvailable, quantityDifference, price, sumPrice;

    /**
     * Every key is required, and a missing one throws JSONException. The difference and the total
     * price are read as sent and are not computed or checked against the quantities or the unit
     * price, so this class cannot tell if they disagree.
     */
    public RevisionStockListEntry(JSONObject jsonStockEntry) throws JSONException
    {
        id = jsonStockEntry.getInt("id");
        stockId = jsonStockEntry.getInt("stock_id");
        stockName = jsonStockEntry.getString("stk_name");
        quantityBeforeRevision = jsonStockEntry.getDouble("quantity_before");
        quantityAvailable = jsonStockEntry.getDouble("quantity");
        quantityDifference = jsonStockEntry.getDouble("quantity_difference");
        price = jsonStockEntry.getDouble("price_wdds");
        sumPrice = jsonStockEntry.getDouble("sum_price_wdds");
    }

    public int getId()
    {
        return id;
    }

    public int getStockId()
    {
        return stockId;
    }

    public String getStockName()
    {
        return stockName;
    }

    public double getQuantityBeforeRevision()
    {
        return quantityBeforeRevision;
    }

    public double getQuantityAvailable()
    {
        return quantityAvailable;
    }

    public double getQuantityDifference()
    {
        return quantityDifference;
    }

    public double getPrice()
    {
        return price;
    }

    public double getSumPrice()
    {
        return sumPrice;
    }
}
