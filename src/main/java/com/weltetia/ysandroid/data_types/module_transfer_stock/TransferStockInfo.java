/*
 * Parses one stock's transfer details from a response: its ids, barcode and mask, its name, the
 * quantities in the source and target stores, the address and location, a best-before value,
 * several flags and a list of batches. After construction only the quantity can change.
 */
package com.weltetia.ysandroid.data_types.module_transfer_stock;

import com.weltetia.ysandroid.data_types.global.BatchInfo;

import java.io.Serializable;
import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class TransferStockInfo implements Serializable
{
    private final int stockId, stock_type;
    private final String barcode, barcode_mask, stockName, address, location, bestBefore;
    private double quantity;
    private final double price, fromStoreQuantity, toStoreQuantity;
    private final boolean worksWithBatches, is_allowed_negative, is_complex_barcode, countable;
    private final ArrayList<BatchInfo> batchInfos = new ArrayList<>();

    /**
     * All keys are required, and any missing one throws JSONException before the object exists.
     * The top-level fields are read first, then the batch array.
     */
    public TransferStockInfo(JSONObject jsonTransferStockFromResponse) throws JSONException
    {
        stockId = jsonTransferStockFromResponse.getInt("stock_id");
        barcode = jsonTransferStockFromResponse.getString("barcode");
        barcode_mask = jsonTransferStockFromResponse.getString("barcode_mask");
        is_complex_barcode = jsonTransferStockFromResponse.getBoolean("is_complex_barcode");
        stockName = jsonTransferStockFromResponse.getString("stk_name");
        quantity = jsonTransferStockFromResponse.getDouble("quantity");
        price = jsonTransferStockFromResponse.getDouble("price");
        address = jsonTransferStockFromResponse.getString("address");
        location = jsonTransferStockFromResponse.getString("location");
        fromStoreQuantity = jsonTransferStockFromResponse.getDouble("FromStoreQuantity");
        toStoreQuantity = jsonTransferStockFromResponse.getDouble("ToStoreQuantity");
        bestBefore = jsonTransferStockFromResponse.getString("bestbefore");
        // The stock counts as working with batches only when stk_partida is exactly 1; 0, 2 or any
        // other number gives false.
        worksWithBatches = jsonTransferStockFromResponse.getInt("stk_partida") == 1;
        is_allowed_negative = jsonTransferStockFromResponse.getBoolean("is_allowed_negative");
        countable = jsonTransferStockFromResponse.getBoolean("countable");
        stock_type = jsonTransferStockFromResponse.getInt("stockType");

        // Each element becomes a BatchInfo built with its partida_id, so getId is safe on these
        // batches. An empty array leaves the list empty, whatever worksWithBatches says.
        JSONArray jsonBatches = jsonTransferStockFromResponse.getJSONArray("partida_info");
        for (int i = 0; i < jsonBatches.length(); i++)
        {
            JSONObject jsonBatch = jsonBatches.getJSONObject(i);
            BatchInfo batchInfo = new BatchInfo(jsonBatch.getString("partida"), jsonBatch.getDouble("quantity"), jsonBatch.getInt("partida_id"));
            batchInfos.add(batchInfo);
        }
    }

    public int getStock_type()
    {
        return stock_type;
    }

    public boolean isCountable()
    {
        return countable;
    }

    public int getStockId()
    {
        return stockId;
    }

    public String getBarcode()
    {
        return barcode;
    }

    public String getStockName()
    {
        return stockName;
    }

    public double getQuantity()
    {
        return quantity;
    }

    /**
     * Takes a boxed Double that is unboxed when stored, so passing null throws
     * NullPointerException.
     */
    public void setQuantity(Double quantity)
    {
        this.quantity = quantity;
    }

    public double getPrice()
    {
        return price;
    }

    public String getBarcode_mask()
    {
        return barcode_mask;
    }

    public boolean getIs_complex_barcode()
    {
        return is_complex_barcode;
    }

    public String getAddress()
    {
        return address;
    }

    public String getLocation()
    {
        return location;
    }

    public double getFromStoreQuantity()
    {
        return fromStoreQuantity;
    }

    public double getToStoreQuantity()
    {
        return toStoreQuantity;
    }

    public String getBestBefore()
    {
        return bestBefore;
    }

    public boolean getWorksWithBatches()
    {
        return worksWithBatches;
    }

    public boolean getIsAllowedNegative()
    {
        return is_allowed_negative;
    }

    /**
     * Returns the internal list itself, so the caller's changes also change this object.
     */
    public ArrayList<BatchInfo> getBatchInfos()
    {
        return batchInfos;
    }
}
