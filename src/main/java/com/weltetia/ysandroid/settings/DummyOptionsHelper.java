/*
 * Holds one PageData in a static slot that any code can set and read. OptionsSelectGroupsAdapter
 * sets it just before it creates each page fragment.
 */
package com.weltetia.ysandroid.settings;

import com.weltetia.ysandroid.global_threads.PageData;

public class DummyOptionsHelper
{
	//-----------------------------------------------------------------------------------------------------------------------------
	
	public static PageData getPage_data()
	{
		return page_data;
	}
	
	//-----------------------------------------------------------------------------------------------------------------------------
	
	public static void setPage_data(PageData page_data)
	{
		// Overwrites the slot, so a reader always sees whichever page was set last.
		DummyOptionsHelper.page_data = page_data;
	}
	
	//-----------------------------------------------------------------------------------------------------------------------------
	
	private static PageData page_data;
	
	//-----------------------------------------------------------------------------------------------------------------------------
}
