/*
 * Stores one collected item (barcode, name, quantity, consignment and flags) and turns part of it
 * into a JSONObject through asJson.
 */
package com.weltetia.ysandroid.data_types.data_collector;

import com.weltetia.ysandroid.R;
import com.weltetia.ysandroid.YsMobileApp;
import com.weltetia.ysandroid.application.GlobalFuncs;

import java.io.Serializable;

import org.json.JSONException;
import org.json.JSONObject;

public class CollectedItem implements Serializable
{
	private String 
		 barcode = "",
		 nativeBarcode = "",
		 name = YsMobileApp.getResString(R.string.stock_na),
		 barcodeMask = "",
		 consignment = "";
	
	private double 
		quantity = 0;
	
	private boolean 
		countable = true,
		unknownStock = true;
	
	public CollectedItem()
	{
		
	}
	
	/**
	 * Only the barcode and quantity are set here, so the name keeps the resource placeholder and
	 * countable stays true.
	 */
	public CollectedItem(String barcode, double quantity)
	{
		this();
		this.barcode = barcode;
		this.quantity = quantity;
		unknownStock = true;
	}
	
	public CollectedItem(String barcode, String nativeBarcode, String name, 
									double quantity, String barcodeMask, boolean countable, 
									boolean unknownStock, String consignment)
	{
		this();
		
		this.barcode = barcode;
		this.nativeBarcode = nativeBarcode;
		this.name = name;
		this.quantity = quantity;
		this.barcodeMask = barcodeMask;
		this.countable = countable;
		this.unknownStock = unknownStock;
		this.consignment = consignment;
	}
	
	/**
	 * Only barcode, native barcode, quantity, consignment and a located flag are written, and
	 * located is the inverse of unknownStock: true becomes 0 and false becomes 1. Name, mask and
	 * countable are not included. If put throws, for example for a NaN quantity, the exception is
	 * printed and the object filled so far is returned.
	 */
	public JSONObject asJson()
	{
		JSONObject json = new JSONObject();
		try 
		{
			json.put("barcode", barcode);
			json.put("Native_barcode", nativeBarcode);
			json.put("quantity", quantity);
			json.put("located", unknownStock ? 0 : 1);
			json.put("consignment", consignment);			
			
		} 
		catch (JSONException e) 
		{
			e.printStackTrace();
		}				
		
		return json;
	}
	
	public void setBarcode(String barcode)
	{
		this.barcode = barcode;
	}
	
	public void setQuantity(double quantity)
	{
		 // Unlike the constructors, which keep the quantity as given, this setter first passes the
		 // value through GlobalFuncs.round with 3.
		 this.quantity = GlobalFuncs.round(quantity, 3);
	}
	
	public String getBarcode()
	{
		return barcode;
	}
	
	public String getNativeBarcode()
	{
		return nativeBarcode;
	}
	
	public double getQuantity()
	{
		return quantity;
	}
	
	public String getName() {
		return name;
	}
	
	public void setName(String name) {
		this.name = name;
	}
	
	public String getBarcodeMask() {
		return barcodeMask;
	}
	
	public boolean isCountable() {
		return countable;
	}
	
	public boolean isUnknownStock() {
		return unknownStock;
	}
	
	public String getConsignment() {
		return consignment;
	}
}
