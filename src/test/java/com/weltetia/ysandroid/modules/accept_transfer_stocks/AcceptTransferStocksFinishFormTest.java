/*
 * Runs the transfer-acceptance flow end to end against the fake server. It logs in, picks a store
 * and seeds buffered quantities on the first transfer's lines. It then opens the document list,
 * the check form and the finish form in turn, each built from the intent the screen before it
 * recorded. On the finish form it edits one row's quantity and removes another through dialogs,
 * checking that each change lands in the server's JSON. It presses finish once offline and once
 * online. The helpers confirm the latest alert and read a stock's store-1 quantity from the same
 * server data.
 */
package com.weltetia.ysandroid.modules.accept_transfer_stocks;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.widget.EditText;
import android.widget.ListView;

import androidx.appcompat.app.AlertDialog;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.weltetia.ysandroid.R;
import com.weltetia.ysandroid.testing.AppTestBase;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowConnectivityManager;
import org.robolectric.shadows.ShadowDialog;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The checked quantities are changed or removed and the confirmed ones move into the warehouse. */
public class AcceptTransferStocksFinishFormTest extends AppTestBase {

    @Test
    public void changedAndRemovedRowsThenConfirmMovesStockAndClosesBothForms() {
        loginAs("admin", "1234");
        chooseStore(1, "Основен склад", 2);
        // Gson hands back the array held inside the server data, so later reads of lines see what
        // the app wrote to the server.
        JsonArray lines = server.data.getAsJsonArray("doc_transfers").get(0).getAsJsonObject().getAsJsonArray("lines");
        // Seeds buffered quantities of 5 and 20 on the first two lines; the 5 is what the edit
        // dialog must show later.
        lines.get(0).getAsJsonObject().addProperty("q_in_buffer", 5.0);
        lines.get(1).getAsJsonObject().addProperty("q_in_buffer", 20.0);

        accept_transfer_stocks_activity docs = start(accept_transfer_stocks_activity.class);
        ListView list = docs.findViewById(R.id.DocsList);
        waitFor("the transfers", () -> list.getAdapter() != null);
        list.performItemClick(list.getAdapter().getView(0, null, list), 0, 0);
        // Robolectric only records the started intent, so the check form is built by hand from the
        // intent the list recorded.
        accept_transfer_stocks_check_form check = Robolectric.buildActivity(accept_transfer_stocks_check_form.class,
                shadowOf(docs).getNextStartedActivity()).setup().get();
        idle();
        // The finish form is started for a result; the record is kept so that result can be fed
        // back to the check form at the end.
        ShadowActivity.IntentForResult toFinish = shadowOf(check).getNextStartedActivityForResult();
        accept_transfer_stocks_finish_form finish = Robolectric.buildActivity(accept_transfer_stocks_finish_form.class,
                toFinish.intent).setup().get();
        idle();

        ListView rows = finish.findViewById(R.id.stock_list);
        rows.performItemClick(rows.getAdapter().getView(0, null, rows), 0, 0);
        idle();
        // The dialog's input is prefilled with the buffered quantity written as a double, hence
        // "5.0" rather than "5".
        EditText quantity = ShadowDialog.getLatestDialog().findViewById(R.id.q_input);
        assertEquals("5.0", quantity.getText().toString());
        quantity.setText("3");
        positive();
        assertEquals(3.0, lines.get(0).getAsJsonObject().get("q_in_buffer").getAsDouble(), 0);

        ListView reloaded = finish.findViewById(R.id.stock_list);
        // Row views are taken again from the list's current adapter after the edit; index 1 is the
        // second seeded line.
        click(reloaded.getAdapter().getView(1, null, reloaded).findViewById(R.id.removeStock));
        positive();
        assertEquals(0.0, lines.get(1).getAsJsonObject().get("q_in_buffer").getAsDouble(), 0);
        // Removal zeroes the line's buffered quantity and drops its row, leaving one of the two
        // rows.
        assertEquals(1, ((ListView) finish.findViewById(R.id.stock_list)).getAdapter().getCount());

        // without a network nothing is finished on the server, so the form stays open
        ConnectivityManager connectivity = (ConnectivityManager) app().getSystemService(Context.CONNECTIVITY_SERVICE);
        ShadowConnectivityManager network = shadowOf(connectivity);
        // The active network is saved so it can be put back after the offline attempt.
        NetworkInfo online = connectivity.getActiveNetworkInfo();
        network.setActiveNetworkInfo(null);
        click(finish.findViewById(R.id.finish_transfer_stocks));
        positive();
        assertFalse(finish.isFinishing());
        network.setActiveNetworkInfo(online);

        click(finish.findViewById(R.id.finish_transfer_stocks));
        positive();
        assertTrue(finish.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(finish).getResultCode());
        // Expected store-1 quantities of stocks 101 and 105 once the transfer is finished, from
        // the seed data.
        assertEquals(43.0, storeQuantity(101), 0);
        assertEquals(500.0, storeQuantity(105), 0);
        // The finished line records the confirmed quantity of 3 as q_found.
        assertEquals(3.0, lines.get(0).getAsJsonObject().get("q_found").getAsDouble(), 0);

        // Delivering RESULT_OK to the check form, as the system would on return, makes it close as
        // well.
        shadowOf(check).receiveResult(toFinish.intent, Activity.RESULT_OK, null);
        assertTrue(check.isFinishing());
    }

    /**
     * Presses the positive button of the newest dialog, then idles before the caller's next check.
     */
    private void positive() {
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
    }

    /**
     * Scans the server's stocks for the id and returns its quantity under key "1", the store
     * chosen above; it returns -1 when the id is absent.
     */
    private double storeQuantity(int stockId) {
        for (JsonElement e : server.data.getAsJsonArray("stocks")) {
            JsonObject st = e.getAsJsonObject();
            if (st.get("id").getAsInt() == stockId) return st.getAsJsonObject("quantities").get("1").getAsDouble();
        }
        return -1;
    }
}
