/*
 * Stores scanned items in the local BARCODE_ACCUMULATOR table and reads them back as CollectedItem
 * objects. Each row is identified by its barcode together with its consignment: adding skips a
 * pair that already exists, and update and delete target rows by that same pair. Reading queries
 * all rows into a cursor positioned on the first row, and parseCollectedItems walks it to the end.
 * Booleans go in through ContentValues as 1 or 0 and come back through a comparison with 1.
 */
package com.weltetia.ysandroid.application.local_database;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.weltetia.ysandroid.data_types.data_collector.CollectedItem;

import java.util.ArrayList;
import java.util.List;

public class DbDataCollector {
    /**
     * Retrieves a database object before using any functions.
     * @throws Exception When the database object cannot be retrieved
     */
    public DbDataCollector() throws Exception {
        // The database comes from the shared LocalDatabase; if it cannot be obtained, the
        // constructor throws and no instance exists.
        database = LocalDatabase.getDatabaseObject();
    }

    private final SQLiteDatabase database;
    private final String TABLE_NAME = "BARCODE_ACCUMULATOR";

    private Cursor getCollectedItemsCursor(){
        Cursor cursor = database.query(TABLE_NAME,
                new String[] {"BARCODE", "NATIVE_BARCODE", "QUANTITY, NAME, MASK, COUNTABLE, UNKNOWN, CONSIGNMENT , NATIVE_BARCODE"},
                null,
                null,
                "", "", "");
        // Positions the cursor on the first row so the parse loop can start at once; on an empty
        // table isAfterLast is already true and the result is an empty list.
        cursor.moveToFirst();
        return cursor;
    }

    //checks whether an item with this barcode and consignment is already stored
    private boolean itemExists(String barcode, String consignment){
        // The @BARCODE and @CONSIGNMENT parameters are bound by position, so barcode must come
        // first and consignment second in the argument array; try-with-resources closes the
        // cursor.
        try(Cursor cursor = database.query(TABLE_NAME,
                new String[] {"BARCODE"},
                "BARCODE = @BARCODE AND CONSIGNMENT = @CONSIGNMENT",
                new String[] {barcode, consignment},
                "", "", "")) {
            cursor.moveToFirst();
            return cursor.getCount() > 0;
        }
    }

    public List<CollectedItem> getCollectedItems() throws Exception {
        ArrayList<CollectedItem> collectedItems = new ArrayList<>();

        try(Cursor cursor = getCollectedItemsCursor()) {
            // The cursor is closed by try-with-resources even if parsing throws.
            return this.parseCollectedItems(cursor);
        }
    }

    //add one collected element
    public void addItem(CollectedItem item) throws Exception{
        // A null item is ignored, and an item whose barcode and consignment pair is already stored
        // is not inserted a second time, so repeated scans of the same pair add no rows.
        if(item==null) return;

        if(itemExists(item.getBarcode(), item.getConsignment())) return;

        ContentValues values = new ContentValues();

        values.put("BARCODE", item.getBarcode());

        values.put("NATIVE_BARCODE", item.getNativeBarcode());

        values.put("QUANTITY", item.getQuantity());

        values.put("NAME", item.getName());

        values.put("MASK", item.getBarcodeMask());

        // Booleans are stored as 1 or 0, which parseCollectedItems maps back with getInt == 1.
        values.put("COUNTABLE", item.isCountable());

        values.put("UNKNOWN", item.isUnknownStock());

        values.put("CONSIGNMENT",item.getConsignment());

        values.put("NATIVE_BARCODE", item.getNativeBarcode());

        database.insert(TABLE_NAME,"BARCODE, NATIVE_BARCODE, QUANTITY, NAME, MASK, COUNTABLE, UNKNOWN, CONSIGNMENT ,NATIVE_BARCODE", values);
    }

    //after scan we change quantity, name and unknown flag
    public void updateItemQuantity(CollectedItem item){
        if(item==null) return;

        ContentValues values = new ContentValues();

        values.put("QUANTITY", item.getQuantity());

        values.put("NAME", item.getName());

        values.put("UNKNOWN", item.isUnknownStock());

        // Matches on barcode and consignment, so only this item's row gets the new quantity, name
        // and unknown flag.
        database.update(TABLE_NAME,values, "BARCODE = @BARCODE AND CONSIGNMENT = @CONSIGNMENT", new String[]{String.valueOf(item.getBarcode()), String.valueOf(item.getConsignment())});
    }

    //delete all items
    public void clearCollectedItems(){
        // A null where clause removes every row in the table.
        database.delete(TABLE_NAME, null, null);
    }

    public void deleteCollectedItem(CollectedItem item){
        if(item==null) return;

        // Removes only the row with this barcode and consignment.
        database.delete(TABLE_NAME, "BARCODE = @BARCODE AND CONSIGNMENT = @CONSIGNMENT", new String[]{String.valueOf(item.getBarcode()), String.valueOf(item.getConsignment())});
    }

    private ArrayList<CollectedItem> parseCollectedItems(Cursor cursor){

        final ArrayList<CollectedItem> collectedItems = new ArrayList<>();
        //resolve column indexes once
        final int barcodeIndex = cursor.getColumnIndex("BARCODE");
        final int nativeBarcodeIndex = cursor.getColumnIndex("NATIVE_BARCODE");
        final int quantityIndex = cursor.getColumnIndex("QUANTITY");
        final int nameIndex = cursor.getColumnIndex("NAME");
        final int maskIndex = cursor.getColumnIndex("MASK");
        final int countableIndex = cursor.getColumnIndex("COUNTABLE");
        final int unknownIndex = cursor.getColumnIndex("UNKNOWN");
        final int consignmentIndex = cursor.getColumnIndex("CONSIGNMENT");

        CollectedItem item;

        // Reads rows until the cursor passes the last one; for example, a table with three rows
        // yields a list of three items in cursor order.
        while(!cursor.isAfterLast()){

            item = new CollectedItem(cursor.getString(barcodeIndex),
                    cursor.getString(nativeBarcodeIndex),
                    cursor.getString(nameIndex),
                    cursor.getDouble(quantityIndex),
                    cursor.getString(maskIndex),
                    cursor.getInt(countableIndex) == 1,
                    cursor.getInt(unknownIndex) == 1,
                    cursor.getString(consignmentIndex)
            );

            collectedItems.add(item);

            cursor.moveToNext();
        }

        return collectedItems;
    }
}
