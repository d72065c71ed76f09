/*
 * Keeps delivery order lines in the local ORDER_PROTOCOL table, where one PROTOCOL_ITEM flag
 * splits the rows into order items (0) and protocol items (1). The two add methods share addItem,
 * which writes that flag, and the two read methods share one cursor query filtered by it. Update
 * and delete act only on order rows, matched by STK_ID, whereas clearProtocolItems removes
 * protocol rows and clearAllItems removes both kinds. The expiration date is stored as text and
 * parsed back with GlobalSettings.DATE_FORMAT when rows are read.
 */
package com.weltetia.ysandroid.application.local_database;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.weltetia.ysandroid.application.GlobalSettings;
import com.weltetia.ysandroid.data_types.orders_delivery.protocol_stock_data;

import java.text.ParseException;
import java.util.ArrayList;
import java.util.List;

public class DbOrderProtocols {
    /**
     * Retrieves a database object before using any functions.
     * @throws Exception When the database object cannot be retrieved
     */
    public DbOrderProtocols() throws Exception {
        database = LocalDatabase.getDatabaseObject();
    }

    private final SQLiteDatabase database;
    private final String TABLE_NAME = "ORDER_PROTOCOL";

    private Cursor getOrderItemsCursor(boolean isProtocolItem){
        // PROTOCOL_ITEM is written as a boolean, which SQLite stores as 1 or 0, so these two
        // literal filters separate the row kinds exactly.
        String protocolFilter =  isProtocolItem? "PROTOCOL_ITEM = 1" : "PROTOCOL_ITEM = 0";

        Cursor cursor = database.query(TABLE_NAME,
                new String[] {"STK_ID", "BARCODE", "STK_NAME", "ORDERED_QUANTITY", "SUB_ID", "NOTE", "DELIVERED_QUANTITY", "QUANTITY", "BARCODE_MASK", "COUNTABLE" , "CONSIGNMENT" , "BEST_BEFORE" , "ADRESS", "LOCATION" , "STK_LASTBUYPRICE"},
                protocolFilter,
                null,
                "", "", "");
        // The cursor starts on the first row, as parseOrderItems expects; with no matching rows
        // the loop there ends at once and yields an empty list.
        cursor.moveToFirst();
        return cursor;
    }

    public List<protocol_stock_data> getOrderItems() throws Exception {
        ArrayList<protocol_stock_data> orderItems = new ArrayList<>();

        // Passing false selects order rows; the cursor is closed by try-with-resources after
        // parsing.
        try(Cursor cursor = getOrderItemsCursor(false)) {
            return this.parseOrderItems(cursor);
        }
    }

    public ArrayList<protocol_stock_data> getProtocolItems() throws Exception {
        ArrayList<protocol_stock_data> orderItems = new ArrayList<>();

        try(Cursor cursor = getOrderItemsCursor(true)) {
            return this.parseOrderItems(cursor);
        }
    }

    public void clearProtocolItems(){
        // Order rows (PROTOCOL_ITEM = 0) are left in place.
        database.delete(TABLE_NAME, "PROTOCOL_ITEM = 1", null);
    }

    public void clearAllItems(){
        // An empty where clause deletes every row, including both order items and protocol items.
        database.delete(TABLE_NAME, "", null);
    }

    public void deleteOrderItem(protocol_stock_data item){
        if(item==null) return;

        // Matches on STK_ID only among order rows, so every order row with that stock id is
        // removed, while protocol rows for the same stock are kept.
        database.delete(TABLE_NAME, "STK_ID = @STK_ID AND PROTOCOL_ITEM = 0", new String[]{String.valueOf(item.getStkId())});
    }

    public void updateOrderItemQuantity(protocol_stock_data item){
        if(item==null) return;

        ContentValues values = new ContentValues();

        // Only quantity, consignment and best-before date change; all other columns keep their
        // inserted values.
        values.put("QUANTITY", item.getQuantity());
        values.put("CONSIGNMENT", item.getConsignment());
        // The date is stored as String.valueOf's text, so reading it back depends on that text
        // parsing with GlobalSettings.DATE_FORMAT.
        String convertedBestBefogreDate = String.valueOf(item.getExpirationDate());
        values.put("BEST_BEFORE", convertedBestBefogreDate);

        // As with delete, this updates every order row sharing the STK_ID and never touches
        // protocol rows.
        database.update(TABLE_NAME,values, "STK_ID = @STK_ID AND PROTOCOL_ITEM = 0", new String[]{String.valueOf(item.getStkId())});
    }

    public void addProtocolItem(protocol_stock_data item) throws Exception {
        addItem(item, true);
    }

    public void addOrderItem(protocol_stock_data item) throws Exception {
        addItem(item, false);
    }

    /**
     * Takes no existence check, so adding the same item twice stores two rows.
     */
    private void addItem(protocol_stock_data item, boolean isProtocol) {
        if(item==null) return;

        ContentValues values = new ContentValues();

        values.put("STK_ID", item.getStkId());

        values.put("BARCODE", item.getMainBarcode());

        values.put("STK_NAME", item.getStkName());

        values.put("ORDERED_QUANTITY", item.getOrderedQuantity());

        values.put("SUB_ID", item.getSubId());

        values.put("NOTE", item.getNote());

        values.put("DELIVERED_QUANTITY", item.getDeliveredQuantity());

        values.put("QUANTITY", item.getQuantity());

        values.put("BARCODE_MASK", item.getBarcodeMask());

        values.put("COUNTABLE", item.isCountable());

        values.put("CONSIGNMENT",item.getConsignment());

        String convertedBestBefogreDate = String.valueOf(item.getExpirationDate());
        values.put("BEST_BEFORE", convertedBestBefogreDate);

        // This flag decides which of the two lists the row later appears in.
        values.put("PROTOCOL_ITEM", isProtocol);

        values.put("ADRESS", item.getAdress());

        values.put("LOCATION", item.getLocation());

        values.put("STK_LASTBUYPRICE",item.getLastDeliveryPrice());

        String names = "STK_ID, BARCODE, STK_NAME, ORDERED_QUANTITY, SUB_ID, NOTE, DELIVERED_QUANTITY," +
                "QUANTITY, BARCODE_MASK, COUNTABLE, PROTOCOL_ITEM, CONSIGNMENT, BEST_BEFORE , ADRESS, LOCATION " +
                ", STK_LASTBUYPRICE";

        database.insert(TABLE_NAME,names, values);
    }

    private ArrayList<protocol_stock_data> parseOrderItems(Cursor cursor){

        final ArrayList<protocol_stock_data> orderItems = new ArrayList<>();
        //resolve column indexes once
        final int stkIdIndex = cursor.getColumnIndex("STK_ID");
        final int barcodeIndex = cursor.getColumnIndex("BARCODE");
        final int stkNameIndex = cursor.getColumnIndex("STK_NAME");
        final int orderedQuantityIndex = cursor.getColumnIndex("ORDERED_QUANTITY");
        final int subIdIndex = cursor.getColumnIndex("SUB_ID");
        final int noteIndex = cursor.getColumnIndex("NOTE");
        final int deliveredQuantityIndex = cursor.getColumnIndex("DELIVERED_QUANTITY");
        final int quantityIndex = cursor.getColumnIndex("QUANTITY");
        final int maskIndex = cursor.getColumnIndex("BARCODE_MASK");
        final int countableIndex = cursor.getColumnIndex("COUNTABLE");
        final int consignmentIndex = cursor.getColumnIndex("CONSIGNMENT");
        final int bestBefofreIndex = cursor.getColumnIndex("BEST_BEFORE");
        final int adressIndex = cursor.getColumnIndex("ADRESS");
        final int locationIndex = cursor.getColumnIndex("LOCATION");
        final int lastDeliveryPriceIndex = cursor.getColumnIndex("STK_LASTBUYPRICE");

        protocol_stock_data item;
        // Walks the cursor from its first row until it passes the last, building one
        // protocol_stock_data per row through the no-argument constructor and its setters.
        while(!cursor.isAfterLast()) {

            item = new protocol_stock_data();

            item.setStk_id(cursor.getInt(stkIdIndex));

            item.setMainBarcode(cursor.getString(barcodeIndex));

            item.setStk_name(cursor.getString(stkNameIndex));

            item.setOrdered_quantity(cursor.getDouble(orderedQuantityIndex));

            item.setSub_id(cursor.getInt(subIdIndex));

            item.setNote(cursor.getString(noteIndex));

            item.setDelivered_quantity(cursor.getDouble(deliveredQuantityIndex));

            item.setQuantity(cursor.getDouble(quantityIndex));

            item.setBarcode_mask(cursor.getString(maskIndex));

            // Only a stored 1 reads back as countable.
            item.setCountable(cursor.getInt(countableIndex) == 1);

            item.setConsignment(cursor.getString(consignmentIndex));

            item.setAdress(cursor.getString(adressIndex));

            item.setLocation(cursor.getString(locationIndex));

            item.setLastDeliveryPrice(cursor.getDouble(lastDeliveryPriceIndex));

            // If the stored date text does not parse, the error is only logged and the item keeps
            // whatever expiration date its constructor gave it; the row is still added.
            try {
                item.setExpirationDate(GlobalSettings.DATE_FORMAT.parse(cursor.getString(bestBefofreIndex)));
            }catch (ParseException e){
                e.printStackTrace();
            }

            orderItems.add(item);

            cursor.moveToNext();
        }

        return orderItems;
    }
}
