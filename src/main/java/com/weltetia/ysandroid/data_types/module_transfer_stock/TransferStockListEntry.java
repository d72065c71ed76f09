/*
 * Parses one row of a transfer list into read-only fields: the entry id, the stock id and name,
 * the quantity to transfer and the batch name.
 */
package com.weltetia.ysandroid.data_types.module_transfer_stock;

import java.io.Serializable;

import org.json.JSONException;
import org.json.JSONObject;

public class TransferStockListEntry implements Serializable
{
    private final int id, stockId;
    private final String stockName, batchName;
    private final double quantityToTransfer;

    /**
     * The batch name is read from partida like the other keys, so a row without that key throws
     * JSONException instead of getting an empty name.
     */
    public TransferStockListEntry(JSONObject jsonStockEntry) throws JSONException
    {
        id = jsonStockEntry.getInt("id");
        stockId = jsonStockEntry.getInt("stock_id");
        stockName = jsonStockEntry.getString("stk_name");
        quantityToTransfer = jsonStockEntry.getDouble("quantity");
        batchName = jsonStockEntry.getString("partida");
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

    public double getQuantityToTransfer()
    {
        return quantityToTransfer;
    }

    public String getBatchName()
    {
        return batchName;
    }
}
