/*
 * Opens the first incoming transfer's check form and covers its lines in two ways: one by tapping
 * a row, the other by scanning its barcode. Each way goes through a quantity dialog that is
 * prefilled with the quantity left. An unknown barcode shows a message instead. When nothing is
 * left to check, the finish form starts for a result. Cancelling it and returning must not start
 * it again, and the server ends up holding the buffered quantities.
 */
package com.weltetia.ysandroid.modules.accept_transfer_stocks;

import android.app.Activity;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.widget.EditText;
import android.widget.ListView;

import androidx.appcompat.app.AlertDialog;

import com.google.gson.JsonArray;
import com.weltetia.ysandroid.R;
import com.weltetia.ysandroid.testing.AppTestBase;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Checking a transfer by tap and by scan; with nothing left the finish form opens, once. */
public class AcceptTransferStocksCheckFormTest extends AppTestBase {

    @Test
    public void tappedAndScannedLinesAreBufferedThenTheFinishFormOpens() {
        loginAs("admin", "1234");
        chooseStore(1, "Основен склад", 2);
        accept_transfer_stocks_activity docs = start(accept_transfer_stocks_activity.class);
        ListView list = docs.findViewById(R.id.DocsList);
        waitFor("the transfers", () -> list.getAdapter() != null);
        // A click on the first transfer row starts the check form; the form is then built from
        // that started intent.
        list.performItemClick(list.getAdapter().getView(0, null, list), 0, 0);
        ActivityController<accept_transfer_stocks_check_form> form = Robolectric.buildActivity(
                accept_transfer_stocks_check_form.class, shadowOf(docs).getNextStartedActivity()).setup();
        accept_transfer_stocks_check_form check = form.get();
        idle();

        ListView left = check.findViewById(R.id.stock_list);
        // Both lines are still unchecked at this point.
        assertEquals(2, left.getAdapter().getCount());
        left.performItemClick(left.getAdapter().getView(0, null, left), 0, 0);
        idle();
        // The tapped line has 5.0 left, which the dialog offers as its default.
        confirmQuantity("5.0");
        waitFor("one line left", () -> ((ListView) check.findViewById(R.id.stock_list)).getAdapter().getCount() == 1);

        // An unknown barcode shows a message that names the code and changes nothing.
        scan(check.findViewById(R.id.search_input), "1234567890123");
        waitFor("the unknown code's message", () -> ShadowAlertDialog.getLatestAlertDialog() != null
                && "Няма стока с код 1234567890123.".equals(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString()));
        ShadowAlertDialog.getLatestAlertDialog().dismiss();

        // This barcode belongs to the remaining line, whose dialog offers 20.0.
        scan(check.findViewById(R.id.search_input), "3800400000014");
        waitFor("the quantity dialog", () -> ShadowDialog.getLatestDialog() instanceof AlertDialog
                && ShadowDialog.getLatestDialog().isShowing());
        confirmQuantity("20.0");
        // With no lines left, the finish form is started for a result.
        waitFor("the finish form", () -> shadowOf(check).peekNextStartedActivityForResult() != null);
        Intent toFinish = shadowOf(check).getNextStartedActivityForResult().intent;
        assertEquals(accept_transfer_stocks_finish_form.class.getName(), toFinish.getComponent().getClassName());

        // backing out of the finish form returns to this form, which does not open it again
        form.pause();
        shadowOf(check).receiveResult(toFinish, Activity.RESULT_CANCELED, null);
        form.resume();
        idle();
        ShadowActivity.IntentForResult again = shadowOf(check).getNextStartedActivityForResult();
        // Passes when nothing was started, or when what was started is not the same finish-form
        // intent.
        assertTrue(again == null || !toFinish.filterEquals(again.intent));
        assertFalse(check.isFinishing());

        // The server's lines now hold the confirmed quantities: 5.0 on the first and 20.0 on the
        // second.
        JsonArray lines = server.data.getAsJsonArray("doc_transfers").get(0).getAsJsonObject().getAsJsonArray("lines");
        assertEquals(5.0, lines.get(0).getAsJsonObject().get("q_in_buffer").getAsDouble(), 0);
        assertEquals(20.0, lines.get(1).getAsJsonObject().get("q_in_buffer").getAsDouble(), 0);
    }

    /** The quantity dialog comes prefilled with what is left; OK puts it in the check buffer. */
    private void confirmQuantity(String prefilled) {
        // Assumes the most recent dialog is the quantity dialog; the prefilled text is checked
        // before OK is pressed, and idle() lets the click's work finish.
        Dialog d = ShadowDialog.getLatestDialog();
        assertEquals(prefilled, ((EditText) d.findViewById(R.id.q_input)).getText().toString());
        ((AlertDialog) d).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
    }
}
