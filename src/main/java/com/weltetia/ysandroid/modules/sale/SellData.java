/*
 * Holds static sale-screen state: a stack of group entries, the active table, a pool of tables
 * keyed by table id, and the active saloon. The active table is read and written under both the
 * class monitor and tableLockObject. SetTableData makes a pooled table active. On a miss it
 * creates the table first and then calls the five-argument overload, so that lookup finds the new
 * entry.
 */
package com.weltetia.ysandroid.modules.sale;

import android.content.Context;

import java.util.ArrayList;

public class SellData {
	public static enum SellItemType {
	      GROUP,       STOCK
	}
	
	/**
	 * Used as a stack: the last element is the current group, and RemoveInvalidEntries pops from
	 * that end.
	 */
	public static final ArrayList<SellDataInfo> groupsStack = new ArrayList<SellDataInfo>(); //dobavia6t grupi 
	
	private static TableData TableInfo;  //dobavia6t stokite v bufera
	private static final Object tableLockObject = new Object();
	public static boolean tableIsUpdating = false;
    public static int ActiveSallonId = 0;
    public static String activeSaloonName = "";
	
	/**
	 * Needs an active table set first through setTableInfo or SetTableData; while TableInfo is
	 * still null this throws NullPointerException.
	 */
	public static  synchronized void setTableItemCount(int count){
		synchronized(SellData.tableLockObject){
			SellData.TableInfo.setTableItemCount(count);
		}
	}
	
	public static  synchronized TableData getTableInfo(){
		synchronized(SellData.tableLockObject){
			return TableInfo;
		}
	}
	
	public static  synchronized TableData getStockQInBuff(){
		synchronized(SellData.tableLockObject){
			return TableInfo;
		}
	}
	
	public static  synchronized void setTableInfo(TableData data ){
		synchronized(SellData.tableLockObject){
			TableInfo = data;
		}
	}
	
	/**
	 * Any value other than 0, negative ones included, maps to STOCK. The overload below maps back,
	 * so 0 gives GROUP and then 0, while 5 gives STOCK and then 1.
	 */
	public static SellItemType getSellType(int type){
		if(type == 0){
			return SellItemType.GROUP;
		}else{
			return SellItemType.STOCK;
		}
	}
	
	public static int getSellType(SellItemType type){
		if(type == SellItemType.GROUP){
			return 0;
		}else{
			return 1;
		}
	}
	
	/**
	 * Pops from the top until the top entry's id equals new_grp_id. With ids [3, 7, 9] and 7, it
	 * removes 9 and keeps [3, 7]; with an id that is not in the stack, it empties the stack.
	 */
	public static void RemoveInvalidEntries(int new_grp_id){
		if(groupsStack == null) return;	
		if(new_grp_id == 0){
			//анулираме целият стек
			groupsStack.clear(); 
		}else{			
			while(groupsStack.size()>0){
				if(groupsStack.get(groupsStack.size()-1).getId() == new_grp_id){
					//вече сме в групата, която търсим
					break;
				}
				//не, не сме -> маха последният елемент от стека
				groupsStack.remove(groupsStack.size()-1);
			}
		}		
	}
	
	private static ArrayList<TableData> TablesPool;

	/**
	 * When the id is already pooled, the name, quantity and saloon arguments are ignored and the
	 * stored table becomes active unchanged.
	 */
	public static void SetTableData(Context context, int table_id,String table_name, int table_stock_quantity, double saloonid) {
		if(TablesPool == null){
			TablesPool = new ArrayList<TableData>();
		}
		boolean isin = false;
		for(int i=0; i < TablesPool.size();i++){
			if(TablesPool.get(i).getTableId() == table_id){
				SellData.setTableInfo(TablesPool.get(i));
				isin = true;
				break;
			}
		}
		if(isin == false) {
			TablesPool.add(new TableData(context, table_id, table_name, table_stock_quantity, saloonid));
			SetTableData( context,  table_id, table_name,  table_stock_quantity,   saloonid);
		}
	}

	public static void SetTableData(Context context, int table_id,String table_name, int table_stock_quantity, double saloonid, int ispreorder, String deliveryTime) {
		if(TablesPool == null){
			TablesPool = new ArrayList<TableData>();
		}
		boolean isin = false;
		for(int i=0; i < TablesPool.size();i++){
			if(TablesPool.get(i).getTableId() == table_id){
				SellData.setTableInfo(TablesPool.get(i));
				isin = true;
				break;
			}
		}
		if(isin == false) {
			TablesPool.add(new TableData(context, table_id, table_name, table_stock_quantity, saloonid, ispreorder, deliveryTime));
			SetTableData( context,  table_id, table_name,  table_stock_quantity,   saloonid);
		}
	}
}
