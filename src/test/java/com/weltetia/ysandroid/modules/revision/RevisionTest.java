/*
 * Exercises a store revision from the first scan to close or cancel, checked against the test
 * server's JSON. Each test logs in and chooses a store, then opens RevisionActivity and waits for
 * its two stores before scanning. A normal scan starts RevisionStockDetailsActivity.
 * countOnDetails builds that screen from the recorded intent, fills it in and hands its result
 * back to the revision screen by hand. cell renders a list row through the adapter, and
 * storeQuantity reads a stock's quantity per store from the server data, so the effect of a close
 * or cancel can be checked.
 */
package com.weltetia.ysandroid.modules.revision;

import android.content.DialogInterface;
import android.content.Intent;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import com.google.gson.JsonElement;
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

/** Revision (inventory count) of a store: count, see the differences, close or cancel. */
public class RevisionTest extends AppTestBase {
    private RevisionActivity screen;
    private ListView list;

    @Before
    public void login() {
        loginAs("admin", "1234");
        chooseStore(1, "Основен склад", 2);
    }

    /**
     * Sets screen and list, which every other helper reads, so each test must call it before
     * anything else.
     */
    private void open() {
        screen = start(RevisionActivity.class);
        list = screen.findViewById(R.id.stock_list);
    }

    private void waitForStores() {
        Spinner stores = screen.findViewById(R.id.spinnerStore);
        // Scanning starts only once both stores are loaded into the spinner, so the revision works
        // on a chosen store.
        waitFor("the stores", () -> stores.getCount() == 2);
    }

    private EditText barcode() {
        return screen.findViewById(R.id.txtBarcode);
    }

    private String cell(int row, int id) {
        // With no view to recycle, getView inflates a new row from the adapter's current data, so
        // it works even if the list was never laid out.
        View v = list.getAdapter().getView(row, null, list);
        return ((TextView) v.findViewById(id)).getText().toString();
    }

    private double storeQuantity(int stockId, int storeId) {
        // This is a linear search over the stocks array. quantities is keyed by the store id as a
        // string, so store 1 is "1".
        for (JsonElement e : server.data.getAsJsonArray("stocks"))
            if (e.getAsJsonObject().get("id").getAsInt() == stockId)
                return e.getAsJsonObject().getAsJsonObject("quantities").get(String.valueOf(storeId)).getAsDouble();
        // A missing stock fails the test instead of giving a default quantity.
        throw new AssertionError("no stock " + stockId);
    }

    /** The details screen opened by the scan: type the found quantity (and pick a batch row), OK. */
    private void countOnDetails(String found, int batchRow) {
        // peek leaves the start queued; getNextStartedActivity below takes it off, so a later peek
        // only sees newer starts (the assertNull in the terminal test depends on this).
        waitFor("the details screen", () -> shadowOf(screen).peekNextStartedActivity() != null);
        Intent request = shadowOf(screen).getNextStartedActivity();
        RevisionStockDetailsActivity details = start(RevisionStockDetailsActivity.class, request);
        // Pass -1 for stocks without batches, which skips choosing a batch row.
        if (batchRow >= 0) {
            ListView batches = details.findViewById(R.id.batchesList);
            batches.performItemClick(null, batchRow, batchRow);
        }
        ((EditText) details.findViewById(R.id.inputFoundQuantity)).setText(found);
        click(details.findViewById(R.id.btnOK));
        // OK must finish the details screen; only then are its result code and result intent
        // final.
        assertTrue(details.isFinishing());
        // The result is delivered as onActivityResult would get it, which is what adds or updates
        // the counted line.
        shadowOf(screen).receiveResult(request, shadowOf(details).getResultCode(), shadowOf(details).getResultIntent());
    }

    /**
     * Presses the positive button of the newest dialog, so the confirmation must have been opened
     * just before.
     */
    private void answerYes() {
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
    }

    private void longTapMenu(int row, int item) {
        // Calls the long-click listener directly, with a null view and the row position as its id,
        // then picks an item from the context menu dialog.
        list.getOnItemLongClickListener().onItemLongClick(list, null, row, row);
        idle();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getListView().performItemClick(null, item, item);
        idle();
    }

    @Test
    public void countedQuantityBecomesTheStoreQuantityOnClose() {
        open();
        waitForStores();

        scan(barcode(), "3800100000017");
        countOnDetails("38", -1);

        waitFor("the counted line", () -> list.getAdapter().getCount() == 1);
        assertEquals("Кафе мляно 250 г", cell(0, R.id.txtTitle));
        assertEquals("40", cell(0, R.id.txtQuantityBefore));
        assertEquals("38", cell(0, R.id.txtQuantityAvailable));
        // Difference is found minus before: 38 − 40 = −2.
        assertEquals("-2", cell(0, R.id.txtQuantityDifference));
        // the default price is the last delivery price: 38 × 4.80
        assertEquals("4.80 лв.", cell(0, R.id.txtPrice));
        // The sum is 38 × 4.80 = 182.40.
        assertEquals("182.40 лв.", cell(0, R.id.txtSumPrice));

        click(screen.findViewById(R.id.revision_ok_layout));
        answerYes();
        waitFor("the closed revision", () -> list.getAdapter().getCount() == 0);
        // Closing sets store 1 to the counted 38, while store 2 keeps its 12, so only the
        // revision's store changes.
        assertEquals(38, storeQuantity(101, 1), 0);
        assertEquals(12, storeQuantity(101, 2), 0);
    }

    @Test
    public void terminalModeBatchesDeleteAndCancel() {
        open();
        waitForStores();
        click(screen.findViewById(R.id.radioTerminalMode));

        // terminal mode adds a whole pack of 6 at each scan, with no details screen
        scan(barcode(), "3800100000062");
        waitFor("the first pack", () -> list.getAdapter().getCount() == 1);
        scan(barcode(), "3800100000062");
        // The second scan adds 6 more to the same line, 6 + 6 = 12, rather than adding a second
        // row.
        waitFor("the second pack", () -> cell(0, R.id.txtQuantityAvailable).equals("12"));
        // a quantity before the code counts that many packs
        scan(barcode(), "2*3800100000062");
        // "2*" counts two packs: 2 × 6 = 12 more, so 12 + 12 = 24.
        waitFor("two more packs", () -> cell(0, R.id.txtQuantityAvailable).equals("24"));
        // None of the terminal scans so far started a details screen.
        assertNull(shadowOf(screen).peekNextStartedActivity());

        // a stock with batches still asks for the batch
        scan(barcode(), "3800200000016");
        // Batch row 0 is chosen and 5 is counted.
        countOnDetails("5", 0);
        waitFor("the milk line", () -> list.getAdapter().getCount() == 2);
        // Row order is not assumed; the milk row is found by its title, and the other row is then
        // 1 − milk.
        int milk = cell(0, R.id.txtTitle).startsWith("Прясно") ? 0 : 1;
        longTapMenu(milk, 0);
        waitFor("the batches message", () -> ShadowAlertDialog.getLatestAlertDialog() != null);
        // Menu item 0 shows the counted batches, one "batch: quantity" line each.
        assertEquals("M2405: 5\n", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());

        // Menu item 1 on the other row deletes it after the confirmation.
        longTapMenu(1 - milk, 1);
        answerYes();
        waitFor("the deleted line", () -> list.getAdapter().getCount() == 1);

        // side menu 0: cancel the whole revision; nothing changes in the store
        ListView menu = screen.findViewById(R.id.revision_menu_drawer);
        menu.performItemClick(null, 0, 0);
        idle();
        answerYes();
        waitFor("the cancelled revision", () -> list.getAdapter().getCount() == 0);
        // A cancelled revision leaves no revision on the server, and the stock keeps its quantity
        // of 30 in store 1.
        assertEquals(0, server.data.getAsJsonArray("stock_revisions").size());
        assertEquals(30, storeQuantity(103, 1), 0);
    }
}
