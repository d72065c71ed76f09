/*
 * Drives the store transfer screen: scan a barcode, fill in the details screen, then close the
 * transfer through the finalize screen. Child screens are started for real, and their results are
 * handed back to the main screen by hand through next and returnResult, so every step that opens a
 * screen must be followed by returnResult before the main list changes. setUp logs in, chooses
 * store 1 and sets the destination spinner to position 1, so the source and destination differ.
 * The tests cover a direct close, a close as a request with an unnamed new batch, row edit and
 * delete, and the two refusals.
 */
package com.weltetia.ysandroid.modules.transfer_stock;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.weltetia.ysandroid.R;
import com.weltetia.ysandroid.testing.AppTestBase;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Transfer between stores: scan, set the quantity (and batch), close directly or as a request. */
public class TransferStockTest extends AppTestBase {
    private TransferStockActivity screen;
    private ListView list;

    @Before
    public void openScreen() {
        loginAs("admin", "1234");
        chooseStore(1, "Основен склад", 2);
        screen = start(TransferStockActivity.class);
        list = screen.findViewById(R.id.stock_list);
        Spinner from = screen.findViewById(R.id.spinner_from_store), to = screen.findViewById(R.id.spinner_to_store);
        waitFor("the stores", () -> from.getCount() == 2 && to.getCount() == 2);
        to.setSelection(1); // Основен склад → Склад Бар
        idle();
    }

    /**
     * Builds the row's view afresh with getView and reads the text of the given child id, so the
     * row does not have to be on screen.
     */
    private String cell(int row, int id) {
        View v = list.getAdapter().getView(row, null, list);
        return ((TextView) v.findViewById(id)).getText().toString();
    }

    /**
     * Looks up a stock on the server by id and throws an AssertionError when it is absent. It
     * returns the live object, not a copy.
     */
    private JsonObject stock(int id) {
        for (JsonElement e : server.data.getAsJsonArray("stocks"))
            if (e.getAsJsonObject().get("id").getAsInt() == id) return e.getAsJsonObject();
        throw new AssertionError("no stock " + id);
    }

    /**
     * Quantities are stored per store, keyed by the store id as a string, for example "1" and "2".
     */
    private double quantity(int stockId, int storeId) {
        return stock(stockId).getAsJsonObject("quantities").get(String.valueOf(storeId)).getAsDouble();
    }

    /**
     * Waits for the main screen to start an activity, then takes it, which removes it from the
     * queue. It checks the class, stores the intent in request[0] for the later returnResult call,
     * and starts the activity from that same intent so the extras match.
     */
    private <T extends Activity> T next(Class<T> cls, Intent[] request) {
        waitFor(cls.getSimpleName(), () -> shadowOf(screen).peekNextStartedActivity() != null);
        request[0] = shadowOf(screen).getNextStartedActivity();
        assertEquals(cls.getName(), request[0].getComponent().getClassName());
        return start(cls, request[0]);
    }

    /**
     * The child must already be finishing. Its result code and result intent are then delivered to
     * the main screen's onActivityResult, and idle lets the main screen handle them before the
     * test goes on.
     */
    private void returnResult(Intent request, Activity from) {
        assertTrue(from.isFinishing());
        shadowOf(screen).receiveResult(request, shadowOf(from).getResultCode(), shadowOf(from).getResultIntent());
        idle();
    }

    /** The details screen: quantity, optionally a batch spinner position, OK. */
    private void details(String qty, int batchPosition) {
        Intent[] request = new Intent[1];
        TransferStockStockDetailsActivity d = next(TransferStockStockDetailsActivity.class, request);
        // A negative position leaves the batch spinner at its default. Only batch-tracked stocks
        // need a position here.
        if (batchPosition >= 0) ((Spinner) d.findViewById(R.id.spinnerBatches)).setSelection(batchPosition);
        ((EditText) d.findViewById(R.id.inputTransferQty)).setText(qty);
        click(d.findViewById(R.id.btnOK));
        returnResult(request[0], d);
    }

    private void finalizeWithNote(String note) {
        click(screen.findViewById(R.id.transfer_stock_ok_layout));
        Intent[] request = new Intent[1];
        TransferStockFinalizeActivity f = next(TransferStockFinalizeActivity.class, request);
        ((EditText) f.findViewById(R.id.inputNotes)).setText(note);
        click(f.findViewById(R.id.btnConfirm));
        returnResult(request[0], f);
    }

    private void longTapMenu(int row, int item) {
        // The long-click listener is called directly with a null view, and the row is passed as
        // both position and id. The menu item is then chosen by its position in the dialog's list.
        list.getOnItemLongClickListener().onItemLongClick(list, null, row, row);
        idle();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getListView().performItemClick(null, item, item);
        idle();
    }

    @Test
    public void directTransferMovesTheQuantity() {
        // Scanning opens the details screen, which details handles; the row appears only after the
        // result has been delivered.
        scan(screen.findViewById(R.id.txtBarcode), "3800100000017");
        details("5", -1);
        waitFor("the line", () -> list.getAdapter().getCount() == 1);
        assertEquals("Кафе мляно 250 г", cell(0, R.id.text1));
        assertEquals("5", cell(0, R.id.text2));

        finalizeWithNote("за бара");
        waitFor("the closed transfer", () -> list.getAdapter().getCount() == 0);
        // The totals for stock 101 in stores 1 and 2 are read from the server after the close,
        // which shows the five units have moved.
        assertEquals(35, quantity(101, 1), 0);
        assertEquals(17, quantity(101, 2), 0);
        JsonObject done = server.data.getAsJsonArray("stock_transfers_done").get(0).getAsJsonObject();
        assertEquals("за бара", done.get("note").getAsString());
    }

    @Test
    public void requestWithTheNewBatchLeftWithoutAName() {
        // Request mode is chosen before scanning, so the whole transfer closes as a request.
        click(screen.findViewById(R.id.radioCloseMethodRequest));

        // milk works with batches; the spinner's last entry is "New batch", here left without a name
        scan(screen.findViewById(R.id.txtBarcode), "3800200000016");
        details("3", 2);
        waitFor("the line", () -> list.getAdapter().getCount() == 1);
        assertEquals("Прясно мляко 3% 1 л", cell(0, R.id.text1));
        assertEquals("3", cell(0, R.id.text2));

        finalizeWithNote("");
        waitFor("the recorded request", () -> list.getAdapter().getCount() == 0);
        // The request is stored with its lines under stock_transfer_requests, and the unnamed
        // batch arrives as an empty partida.
        JsonArray requests = server.data.getAsJsonArray("stock_transfer_requests");
        assertEquals(1, requests.size());
        JsonObject line = requests.get(0).getAsJsonObject().getAsJsonArray("lines").get(0).getAsJsonObject();
        assertEquals(103, line.get("stock_id").getAsInt());
        assertEquals("", line.get("partida").getAsString());
        assertEquals(30, quantity(103, 1), 0); // a request moves nothing yet
    }

    @Test
    public void rowEditAndDeleteAndTheRefusals() {
        EditText barcode = screen.findViewById(R.id.txtBarcode);
        scan(barcode, "3800100000017");
        details("5", -1);
        waitFor("the line", () -> list.getAdapter().getCount() == 1);

        longTapMenu(0, 1); // edit
        // Editing reopens the details screen for the same row. The new quantity replaces the old
        // one, so the list still has one row, now showing 4.
        details("4", -1);
        waitFor("the edited line", () -> cell(0, R.id.text2).equals("4"));

        longTapMenu(0, 0); // delete
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        waitFor("the deleted line", () -> list.getAdapter().getCount() == 0);

        // sugar has nothing in the from store, which allows no negative stock
        scan(barcode, "3800300000015");
        // The refusal comes as an alert that names the stock, and no details screen is started for
        // it.
        waitFor("the refusal", () -> ShadowAlertDialog.getLatestAlertDialog() != null);
        assertTrue(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString().contains("Захар кристална 1 кг"));
        assertNull(shadowOf(screen).peekNextStartedActivity());

        // from = to can't be closed
        ((Spinner) screen.findViewById(R.id.spinner_to_store)).setSelection(0);
        scan(barcode, "3800100000017");
        details("1", -1);
        waitFor("the line", () -> list.getAdapter().getCount() == 1);
        click(screen.findViewById(R.id.transfer_stock_ok_layout));
        // Closing is refused with the to_from_store_equal message before the finalize screen would
        // open.
        assertEquals(screen.getString(R.string.to_from_store_equal),
                shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
        assertNull(shadowOf(screen).peekNextStartedActivity());
    }
}
