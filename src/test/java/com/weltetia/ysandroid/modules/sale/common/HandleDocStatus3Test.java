/*
 * Seeds the server with closed document 4999 on table 12: fiscal, total 7.5, no lines. It then
 * opens the tables screen and checks that tapping that table asks about a fiscal receipt. setUp
 * selects the WINDOWS printer connection, logs in, syncs groups and waits until the table grid
 * shows four tables, where position 1 carries close_document 3. Each test answers the question a
 * different way and then reads the receipt the server stored for document 4999. Every access to
 * server.data in this class holds the server's lock.
 */
package com.weltetia.ysandroid.modules.sale.common;

import android.app.Dialog;
import android.content.DialogInterface;
import android.widget.GridView;

import androidx.viewpager.widget.ViewPager;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.weltetia.notificationicon.Settings.PrinterSettings;
import com.weltetia.ysandroid.R;
import com.weltetia.ysandroid.application.models.TablesData;
import com.weltetia.ysandroid.modules.sale.SaleTestBase;
import com.weltetia.ysandroid.modules.sale.sell_activity_src;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

/** Job: a table whose closed document has no fiscal receipt yet: print it now, or close the document without one. */
public class HandleDocStatus3Test extends SaleTestBase {
    private GridView grid;

    @Before
    public void setUp() {
        PrinterSettings.setConnectionType(PrinterSettings.ConnectionType.WINDOWS);
        loginAs("admin", "1234");
        syncGroups();
        synchronized (server) {
            server.data.getAsJsonArray("sale_documents").add(JsonParser.parseString(
                    "{\"id\": 4999, \"table_id\": 12, \"account_id\": 1, \"total\": 7.5, \"pay_type\": 0, \"pay_sum\": 7.5,"
                    + " \"bank_id\": 0, \"card_type\": 0, \"client_id\": 0, \"doc_type\": 20, \"fiscal\": true, \"user_id\": 1, \"lines\": []}"));
        }
        sell_activity_src screen = start(sell_activity_src.class);
        ViewPager pager = screen.findViewById(R.id.saloon_pager);
        // The grid is fetched again on each poll because the pager may build its page after the
        // screen starts. Four tables mean the whole saloon has loaded.
        waitFor("the tables", () -> {
            grid = screen.findViewById(R.id.sell_tables_listView);
            return pager.getAdapter() != null && grid != null && grid.getAdapter() != null && grid.getAdapter().getCount() == 4;
        });
        assertEquals(3, ((TablesData) grid.getAdapter().getItem(1)).getClose_document());
    }

    /**
     * Finds the receipt for document 4999 under the server's lock and returns a deep copy, so
     * assertions work on a fixed snapshot. It returns null until such a receipt exists.
     */
    private JsonObject receipt() {
        synchronized (server) {
            for (JsonElement e : server.data.getAsJsonArray("fiscal_receipts"))
                if (e.getAsJsonObject().get("doc_id").getAsLong() == 4999) return e.getAsJsonObject().deepCopy();
            return null;
        }
    }

    private Dialog question() {
        // A fresh view for position 1 is passed to performItemClick, the way a real tap on the
        // second table would be.
        grid.performItemClick(grid.getAdapter().getView(1, null, grid), 1, 0);
        Dialog d = dialog();
        // The dialog's full message is used as the assertion text, so a wrong question shows up in
        // the failure.
        assertTrue(message(d), message(d).contains("фискален бон"));
        return d;
    }

    @Test
    public void printNowNumbersTheReceiptAndTheTableIsDone() {
        press(question(), DialogInterface.BUTTON_POSITIVE);

        // Each call to receipt() takes a new snapshot, so the status is read from the latest
        // server state.
        waitFor("the receipt", () -> receipt() != null && receipt().get("status").getAsInt() == 0);
        // Printing takes receipt number "1", and the fiscal sum equals the document's total of
        // 7.5.
        assertEquals("1", receipt().get("fiscal_bon_number").getAsString());
        assertEquals("7.5", receipt().get("fiscal_sum").getAsString());
        // the till (table) and the bill reach the server in their own places
        assertEquals(12, receipt().get("kasadescr_id").getAsInt());
        assertEquals(1, receipt().get("account_id").getAsInt());
        // When the receipt is done, table 12 goes back to close_document 0 in the grid.
        waitFor("the table without the open document", () -> grid.getAdapter().getCount() == 4
                && ((TablesData) grid.getAdapter().getItem(1)).getClose_document() == 0);
    }

    @Test
    public void theDocumentCanBeClosedWithoutAReceipt() {
        Dialog first = question();
        // The neutral button opens a second dialog, so the test waits until the latest dialog is
        // no longer the first one before pressing its positive button.
        press(first, DialogInterface.BUTTON_NEUTRAL);
        waitFor("the extra operations", () -> ShadowDialog.getLatestDialog() != first);
        press(dialog(), DialogInterface.BUTTON_POSITIVE);

        waitFor("the document's status 0", () -> receipt() != null && receipt().get("status").getAsInt() == 0);
        // Closing without a receipt stores an empty number and a "0.00" sum. The server's last
        // fiscal receipt counter stays at 0, so no number was used up.
        assertEquals("", receipt().get("fiscal_bon_number").getAsString());
        assertEquals("0.00", receipt().get("fiscal_sum").getAsString());
        synchronized (server) {
            assertEquals(0, server.data.get("last_fiscal_receipt_number").getAsInt());
        }
    }
}
