/*
 * Lists the incoming transfers of the chosen warehouse. A transfer whose line already holds a
 * buffered quantity shows a cancel button, and other transfers do not. Cancelling sets that buffer
 * back to zero on the server and reloads the list. Scanning a document number then narrows the
 * list to that transfer.
 */
package com.weltetia.ysandroid.modules.accept_transfer_stocks;

import android.content.DialogInterface;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.google.gson.JsonObject;
import com.weltetia.ysandroid.R;
import com.weltetia.ysandroid.testing.AppTestBase;

import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;

import static org.junit.Assert.assertEquals;

/** The incoming transfers of the warehouse, a started one cancelled. */
public class AcceptTransferStocksActivityTest extends AppTestBase {

    @Test
    public void listsTheWarehousesTransfersAndCancelsAStartedOne() {
        loginAs("admin", "1234");
        chooseStore(1, "Основен склад", 2);
        // The line object belongs to the server's data, so the assertion after cancelling reads
        // the value the server holds.
        JsonObject coffee = server.data.getAsJsonArray("doc_transfers").get(0).getAsJsonObject()
                .getAsJsonArray("lines").get(0).getAsJsonObject();
        // A buffered quantity of 2.0 on the first line marks transfer 501 as started.
        coffee.addProperty("q_in_buffer", 2.0);

        accept_transfer_stocks_activity screen = start(accept_transfer_stocks_activity.class);
        ListView list = screen.findViewById(R.id.DocsList);
        waitFor("the transfers", () -> list.getAdapter() != null && list.getAdapter().getCount() == 2);
        View started = list.getAdapter().getView(0, null, list);
        assertEquals("№: 501", ((TextView) started.findViewById(R.id.doc_numb)).getText().toString());
        assertEquals(View.VISIBLE, started.findViewById(R.id.cancel_doc).getVisibility());
        assertEquals(View.GONE, list.getAdapter().getView(1, null, list).findViewById(R.id.cancel_doc).getVisibility());

        click(started.findViewById(R.id.cancel_doc));
        // Keeps the current adapter so the reload can be seen as a new adapter object.
        android.widget.ListAdapter before = list.getAdapter();
        ((androidx.appcompat.app.AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
        assertEquals(0.0, coffee.get("q_in_buffer").getAsDouble(), 0);
        waitFor("the reloaded transfers", () -> list.getAdapter() != before);
        ListView reloaded = screen.findViewById(R.id.DocsList);
        // The list is looked up again after the reload; transfer 501 no longer shows its cancel
        // button.
        assertEquals(View.GONE, reloaded.getAdapter().getView(0, null, reloaded).findViewById(R.id.cancel_doc).getVisibility());

        // Scanning number 502 filters the list down to a single transfer.
        scan(screen.findViewById(R.id.document_number_protocol_select_edit), "502");
        ListView found = screen.findViewById(R.id.DocsList);
        waitFor("the found transfer", () -> found.getAdapter().getCount() == 1);
    }
}
