/*
 * Opens the unfinished-orders list as admin. Only the order this user is executing has a row
 * background, and its delete button, once confirmed, releases the order on the server and
 * refreshes the list without the highlight.
 */
package com.weltetia.ysandroid.modules.client_order_finisher;

import android.app.Dialog;
import android.content.DialogInterface;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import com.weltetia.ysandroid.R;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;

/** The list of unfinished client orders. */
public class ClientOrderFinisherMainTest extends ClientOrderFinisherTestBase {

    @Test
    public void ownOrderIsHighlightedAndCanStopBeingExecuted() {
        loginAs("admin", "1234");
        ActivityController<client_order_finisher_main> c = Robolectric.buildActivity(client_order_finisher_main.class).setup();
        try {
            client_order_finisher_main screen = c.get();
            waitFor("the unfinished orders", () -> ((TextView) screen.findViewById(R.id.unfinished_orders)).getText().toString().equals("2"));

            ListView list = screen.findViewById(R.id.statedDocsList);
            // Rows are built straight from the adapter. Row 0 is the other order and row 1 is the
            // one executed by this user, number 1002.
            View other = list.getAdapter().getView(0, null, list);
            View own = list.getAdapter().getView(1, null, list);
            assertEquals(" №: 1002", ((TextView) own.findViewById(R.id.Basic4_txtTitle)).getText().toString());
            assertEquals("Бета Трейд ЕООД", ((TextView) own.findViewById(R.id.Basic5_txtClientName)).getText().toString());
            assertNotNull("the order executed by this user is highlighted", own.getBackground());
            assertNull(other.getBackground());

            click(own.findViewById(R.id.deleteDock));
            Dialog confirm = ShadowDialog.getLatestDialog();
            ((AlertDialog) confirm).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
            // Releasing sets izpylniavase_ot_user_id of order 502 to 0 in the server data. The
            // list is then reloaded, so the row is rebuilt from the adapter rather than read from
            // the old own view.
            waitFor("the released order", () -> order(502).get("izpylniavase_ot_user_id").getAsInt() == 0);
            waitFor("the refreshed list", () -> list.getAdapter().getView(1, null, list).getBackground() == null);
        } finally {
            c.pause().stop().destroy();
        }
    }
}
