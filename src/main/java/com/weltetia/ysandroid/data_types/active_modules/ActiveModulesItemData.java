/*
 * Maps one module row, given as strings, onto a module kind, a display name, a description and a
 * drawable resource id, plus a checked flag that starts true and can be toggled later. The
 * constructor reads the array by position, and getModule turns the numeric code into a MODULE
 * constant.
 */
package com.weltetia.ysandroid.data_types.active_modules;

import android.content.Context;
import android.util.Log;

public class ActiveModulesItemData {
	
	public enum MODULE
	{
		NONE,
		SALES,
		ORDER_DELIVERY,
		DATA_COLLECTOR,
		PRICE_CHECK,
		TRANSFER_STOCK,
		REVISION,
		ORDER_MONITOR,
		DOCUMENT_CHECKER,
		ACCEPT_TRANSFER_STOCKS,
		EDIT_DOCS_INFO,
		EDIT_STOCK_LOCATION,
		ORDER_FINISHER,
		BRAK,  // 13		
		;

		/**
		 * Codes 1 to 13 map to the constants in declaration order, so each code equals that
		 * constant's ordinal; for example 4 gives PRICE_CHECK. Any other value, such as 0, 14 or a
		 * negative number, falls back to NONE.
		 */
		static MODULE getModule(int type)
		{
			switch (type) 
			{
			case 1:
				return SALES;
			case 2:
				return ORDER_DELIVERY;
			case 3:
				return DATA_COLLECTOR;
			case 4:
				return PRICE_CHECK;
			case 5:
				return TRANSFER_STOCK;
			case 6:
				return REVISION;
			case 7:
				return ORDER_MONITOR;
			case 8:
				return DOCUMENT_CHECKER;
			case 9:
				return ACCEPT_TRANSFER_STOCKS;
			case 10:
				return EDIT_DOCS_INFO;
			case 11:
				return EDIT_STOCK_LOCATION;
			case 12:
				return ORDER_FINISHER;
			case 13:
				return BRAK;														
				
			default:
				return NONE;
			}
		}
	};
	
	private MODULE moduleID = MODULE.NONE;
	private String moduleName = "";
	private String moduleDesc = "";
	private int image = 0;
	private boolean checked = true;
	
	/**
	 * The fields are taken by position: index 0 is the numeric module code, 1 the name, 2 the
	 * description and 3 a drawable resource name; any later entries are ignored. With fewer than
	 * four entries the rest keep their defaults.
	 */
	public ActiveModulesItemData(Context cntx, String[] params)
	{
		try 
		{
			this.checked = true;
			for (int index = 0; index < params.length; index++) 
			{
				switch (index) 
				{
					case 0:
						// Index 0 is handled first, so an unparsable code such as "abc" throws
						// before the name, description and image are set, and all of them keep
						// their empty defaults.
						moduleID = MODULE.getModule(Integer.parseInt(params[index]));
						break;
					
					case 1:
						moduleName = params[index];
						break;
						
					case 2:
						moduleDesc = params[index];
						break;
						
					case 3:
						// getIdentifier looks up the name among the app's drawable resources and
						// returns 0 when none matches, which is the same as the field's default.
						image = cntx.getResources().getIdentifier(params[index], 
					                					 	"drawable", cntx.getPackageName());		
						break;						
					default:
						break;
				}
				
				
			}//for
			
		} 
		catch (Exception e) 
		{
			// Any failure is only logged, so the object is still created with whatever fields were
			// filled before the error.
			Log.d("ActiveModulesItemdata", e.getMessage(), e);
		}		
	}	
	
	public int getImage()
	{
		return image;
	}
	
	public String getModuleDesc()
	{
		return moduleDesc;
	}
	
	public void setChecked(boolean checked)
	{
		this.checked = checked;
	}
	
	public boolean isChecked()
	{
		return checked;
	}
	
	public String getModuleName()
	{
		return moduleName;
	}
	
	public MODULE getModuleID()
	{
		return moduleID;
	}	
}
