/*
 * Drives the order checker for order 501 with IZPYLNAVASE false. Scans count units against each
 * line, and the first scan marks the order on the server as taken by the logged-in user. Progress
 * is saved to shared preferences keyed by the order id, and a barcode that is in no line of the
 * order is refused with a dialog.
 */
package com.weltetia.ysandroid.modules.client_order_finisher;

import android.app.AlertDialog;
import android.content.Intent;
import android.widget.EditText;
import android.widget.TextView;

import com.weltetia.ysandroid.R;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

/** Checking the lines of a client order with the barcode scanner. */
public class ClientOrderFinisherStockCheckerTest extends ClientOrderFinisherTestBase {

    @Test
    public void scannedLinesAreCheckedAndForeignCodeIsRefused() {
        loginAs("admin", "1234");
        Intent intent = new Intent(app(), client_order_finisher_stock_checker.class)
                .putExtra("SELBUY_NAME", "Фирма Алфа ООД").putExtra("IZPYLNAVASE", false)
                .putExtra("DOC_STK_ID", 501L).putExtra("DOC_NUMBER", 1001d).putExtra("DOC_DATE", "10.05.2024");
        ActivityController<client_order_finisher_stock_checker> c = Robolectric.buildActivity(client_order_finisher_stock_checker.class, intent).setup();
        try {
            client_order_finisher_stock_checker screen = c.get();
            TextView lines = screen.findViewById(R.id.number_of_items_in_doc);
            waitFor("the order's lines", () -> lines.getText().toString().equals("2"));
            EditText barcode = screen.findViewById(R.id.doc_check_barcode);

            scan(barcode, "3800100000017");
            // workingStocks is static on the checker, so the test reads the first line's checked
            // quantity directly. One unit does not complete that line, which is why the
            // checked-lines counter still shows 0.
            waitFor("the first unit", () -> client_order_finisher_stock_checker.workingStocks.get(0).getStock_checked_quantity() == 1d);
            assertEquals("checking started by this user", 1, order(501).get("izpylniavase_ot_user_id").getAsInt());
            assertEquals("0", ((TextView) screen.findViewById(R.id.number_of_items_checked)).getText().toString());

            scan(barcode, "3800100000024");
            waitFor("the second line", () -> ((TextView) screen.findViewById(R.id.number_of_items_checked)).getText().toString().equals("1"));
            // Progress is kept in a preferences file named
            // CLIENT_ORDER_FINISHER_STOCKS_CHECKED_IDS_ plus the order id, as a JSON string under
            // the key stocks.
            String saved = screen.getSharedPreferences("CLIENT_ORDER_FINISHER_STOCKS_CHECKED_IDS_501", 0).getString("stocks", "");
            assertEquals(true, saved.contains("\"stock_checked_quantity\":1.0"));

            // This barcode matches no line of order 501, so the test waits for the refusal
            // dialog's text.
            scan(barcode, "3800300000015");
            waitFor("the refusal", () -> ShadowAlertDialog.getLatestAlertDialog() != null
                    && String.valueOf(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage()).contains("не присъства в документа"));
        } finally {
            c.pause().stop().destroy();
        }
    }
}
