/*
 * Parses a response that holds a stock count and a list of stock objects. Each list element
 * becomes an inner StockInfo in the same order.
 */
package com.weltetia.ysandroid.data_types.global;

import java.io.Serializable;
import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class StockInfoPagedResult implements Serializable
{
	private final ArrayList<StockInfo> stockInfos = new ArrayList<>();
	private final int cntStocks;
	
	public StockInfoPagedResult(JSONObject response) throws JSONException
	{
		// The count is read from its own key and not taken from the list's length, so the two
		// values can differ.
		cntStocks = response.getInt("stocks_count");
		JSONArray listStocks = response.getJSONArray("list_stocks");
		// Any element without a required key makes the whole constructor throw JSONException, so
		// no partial result is returned.
		for (int i = 0; i < listStocks.length(); i++)
		{
			JSONObject stockInfoJson = listStocks.getJSONObject(i);
			StockInfo stockInfo = new StockInfo(stockInfoJson);
			stockInfos.add(stockInfo);
		}
	}

	public int getCntStocks()
	{
		return cntStocks;
	}

	/**
	 * Returns the internal list itself, so changes made by the caller also change this result.
	 */
	public ArrayList<StockInfo> getStockInfos()
	{
		return stockInfos;
	}

	/**
	 * As a non-static inner class, each StockInfo keeps a reference to its enclosing result, and
	 * serializing one also serializes that result and its whole list.
	 */
	public class StockInfo implements Serializable
	{
		private final  String stockName;
		private final int stockId;
		private final String barcode;
		private final double quantity, price;

		public StockInfo(JSONObject stockInfoJson) throws JSONException
		{
			stockName = stockInfoJson.getString("stk_name");
			stockId = stockInfoJson.getInt("stk_idnumb");
			barcode = stockInfoJson.getString("barcode");
			quantity = stockInfoJson.getDouble("quant");
			price = stockInfoJson.getDouble("sellprice");
		}

		public String getStockName()
		{
			return stockName;
		}

		public int getStockId()
		{
			return stockId;
		}

		public String getBarcode()
		{
			return barcode;
		}

		public double getQuantity()
		{
			return quantity;
		}

		public double getPrice()
		{
			return price;
		}
	}
}
