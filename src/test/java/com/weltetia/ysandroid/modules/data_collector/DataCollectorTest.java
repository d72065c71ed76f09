/*
 * Exercises the data collector screen. Scanned barcodes become list items merged by barcode, and
 * an unknown barcode is kept as an unknown item. OK asks for a note, sends the items as one
 * barcode protocol to the server and empties the list. The second test turns terminal mode off so
 * that a scan opens the item screen, deletes the item through the long-press menu, and shows that
 * a scan is still kept as an unknown item with the server stopped.
 */
package com.weltetia.ysandroid.modules.data_collector;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.view.KeyEvent;
import android.widget.EditText;
import android.widget.ListView;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.weltetia.ysandroid.R;
import com.weltetia.ysandroid.application.local_database.LocalDatabase;
import com.weltetia.ysandroid.data_types.data_collector.CollectedItem;
import com.weltetia.ysandroid.testing.AppTestBase;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Data collector: scans are collected by barcode, kept locally, and sent as a barcode protocol. */
public class DataCollectorTest extends AppTestBase {
    /**
     * The screen and its list, opened fresh before each test by openScreen.
     */
    private DataCollectorActivity screen;
    private ListView list;

    @Before
    public void openScreen() {
        loginAs("admin", "1234");
        // the local database of an earlier test is closed: open this test's one, as the login does
        LocalDatabase.CreateDatabase(app(), true);
        idle();
        screen = start(DataCollectorActivity.class);
        list = screen.findViewById(R.id.data_collector_list);
    }

    /**
     * Adapter items are CollectedItem objects, and row indexes follow the order in which items
     * were added.
     */
    private CollectedItem item(int row) {
        return (CollectedItem) list.getAdapter().getItem(row);
    }

    private EditText barcode() {
        return screen.findViewById(R.id.data_collector_barcode);
    }

    @Test
    public void scansAreMergedAndSentAsAProtocol() {
        // Each scan of this barcode counts 6 units. The 2* prefix gives 12, and the plain scan
        // below adds 6 more for 18, in the same row rather than a new one.
        scan(barcode(), "2*3800100000062"); // two packs of 6
        waitFor("the first item", () -> list.getAdapter().getCount() == 1);
        scan(barcode(), "3800100000062");
        waitFor("the merged item", () -> item(0).getQuantity() == 18);
        assertEquals("Кафе мляно 250 г", item(0).getName());
        scan(barcode(), "2000000000001");
        waitFor("the unknown item", () -> list.getAdapter().getCount() == 2);
        assertTrue(item(1).isUnknownStock());

        click(screen.findViewById(R.id.data_collector_ok_layout));
        // The note dialog's view is the text field itself, and its text becomes the protocol's
        // note.
        AlertDialog note = ShadowAlertDialog.getLatestAlertDialog();
        ((EditText) shadowOf(note).getView()).setText("рафт 3");
        note.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        waitFor("the sent protocol", () -> list.getAdapter().getCount() == 0);

        JsonObject protocol = server.data.getAsJsonArray("barcode_protocols").get(0).getAsJsonObject();
        assertEquals("рафт 3", protocol.get("note").getAsString());
        JsonArray items = protocol.getAsJsonArray("items");
        assertEquals(2, items.size());
        assertEquals("3800100000062", items.get(0).getAsJsonObject().get("barcode").getAsString());
        assertEquals(18, items.get(0).getAsJsonObject().get("quantity").getAsDouble(), 0);
        // located is 1 for the item found by barcode and 0 for the unknown one, in list order.
        assertEquals(1, items.get(0).getAsJsonObject().get("located").getAsInt());
        assertEquals(0, items.get(1).getAsJsonObject().get("located").getAsInt());
    }

    @Test
    public void editScreenSetsTheQuantityAndTheListLivesOnWithoutTheServer() {
        click(screen.findViewById(R.id.data_collector_terminal_mode)); // terminal mode off

        scan(barcode(), "3800100000017");
        waitFor("the item screen", () -> shadowOf(screen).peekNextStartedActivity() != null);
        Intent request = shadowOf(screen).getNextStartedActivity();
        // The item screen is started by hand from the queued intent, and its result is fed back
        // with receiveResult, because Robolectric does not run that round trip.
        DataCollectorItem edit = start(DataCollectorItem.class, request);
        EditText newQuantity = edit.findViewById(R.id.data_collector_item_quantity_new);
        newQuantity.setText("7");
        // Enter on the new-quantity field confirms and finishes the screen at once, with no OK
        // click.
        newQuantity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_ENTER));
        assertTrue(edit.isFinishing());
        shadowOf(screen).receiveResult(request, shadowOf(edit).getResultCode(), shadowOf(edit).getResultIntent());
        waitFor("the set quantity", () -> list.getAdapter().getCount() == 1 && item(0).getQuantity() == 7);

        // long press, Delete
        list.getAdapter().getView(0, null, list).performLongClick();
        idle();
        ((androidx.appcompat.app.AlertDialog) ShadowDialog.getLatestDialog()).getListView().performItemClick(null, 1, 1);
        idle();
        assertEquals(0, list.getAdapter().getCount());

        // with the server away a scan is still collected, as an unknown item
        click(screen.findViewById(R.id.data_collector_terminal_mode)); // terminal mode on
        // Stops the test server, so the lookup for the next scan fails. The item is still added
        // with its barcode, and the barcode field is emptied for the next scan.
        server.stop();
        scan(barcode(), "3800100000017");
        waitFor("the offline item", () -> list.getAdapter().getCount() == 1);
        assertTrue(item(0).isUnknownStock());
        assertEquals("3800100000017", item(0).getBarcode());
        assertFalse(barcode().getText().length() > 0);
    }
}
