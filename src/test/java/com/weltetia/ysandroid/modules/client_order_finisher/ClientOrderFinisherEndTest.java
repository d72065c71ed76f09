/*
 * Runs the client-order finish flow end to end. The stock checker is fed scans until it starts the
 * finish screen, that screen's confirm dialog is answered, and the test server's data is then read
 * for the finished order, the till bill and the sell buffer. Robolectric records started
 * activities without launching them, so each result is handed back by hand: from the finish screen
 * to the checker, then from the checker to the order list. A second test sets the till id to -1
 * and shows that the order stays unfinished and a refusal message appears.
 */
package com.weltetia.ysandroid.modules.client_order_finisher;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.widget.EditText;
import android.widget.TextView;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.weltetia.ysandroid.R;
import com.weltetia.ysandroid.application.GlobalSettings;
import com.weltetia.ysandroid.modules.sale.sell_finish_src;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Finishing a fully checked client order into the till's working document, and on to its payment. */
public class ClientOrderFinisherEndTest extends ClientOrderFinisherTestBase {

    /** Checks every line of order 501 and answers the finish screen the checker opens. */
    private Intent checkWholeOrder(ActivityController<client_order_finisher_stock_checker> c) {
        // Waits for both lines of order 501 to load, then scans the first barcode with a 2* prefix
        // and the second barcode once. The first scan completes one line (checked count 1), and
        // the second completes the other, after which the checker itself starts
        // client_order_finisher_end. The one-element array lets the waiting lambda keep the intent
        // it pulls, because getNextStartedActivity removes it from the queue and a second call
        // would return null.
        client_order_finisher_stock_checker checker = c.get();
        waitFor("the order's lines", () -> ((TextView) checker.findViewById(R.id.number_of_items_in_doc)).getText().toString().equals("2"));
        EditText barcode = checker.findViewById(R.id.doc_check_barcode);
        scan(barcode, "2*3800100000017");
        waitFor("the first line", () -> ((TextView) checker.findViewById(R.id.number_of_items_checked)).getText().toString().equals("1"));
        scan(barcode, "3800100000024");
        Intent[] finish = new Intent[1];
        waitFor("the finish screen", () -> (finish[0] = shadowOf(checker).getNextStartedActivity()) != null);
        assertEquals(client_order_finisher_end.class.getName(), finish[0].getComponent().getClassName());
        return finish[0];
    }

    private Intent checkerIntent() {
        return new Intent(app(), client_order_finisher_stock_checker.class)
                .putExtra("SELBUY_NAME", "Фирма Алфа ООД").putExtra("DOC_STK_ID", 501L)
                .putExtra("DOC_NUMBER", 1001d).putExtra("DOC_DATE", "10.05.2024");
    }

    @Test
    public void finishedOrderBecomesTheTillsDocumentWithItsPayType() {
        loginAs("admin", "1234");
        GlobalSettings.ClientOrderFinisherSettings.setKasaId(101);
        // The finisher's till id must be set before the checker is built. The bill asserted below
        // carries this id, 101, as kasa_id, and the sell buffer is found by the same number as its
        // table_id.
        ActivityController<client_order_finisher_stock_checker> c = Robolectric.buildActivity(client_order_finisher_stock_checker.class, checkerIntent()).setup();
        Intent finish = checkWholeOrder(c);
        ActivityController<client_order_finisher_end> e = Robolectric.buildActivity(client_order_finisher_end.class, finish).setup();
        // The order list is built up front so it can receive the checker's result later. Every
        // controller built here is torn down in the finally block, even when an assertion fails.
        ActivityController<client_order_finisher_main> m = Robolectric.buildActivity(client_order_finisher_main.class).setup();
        try {
            client_order_finisher_end end = e.get();
            click(end.findViewById(R.id.show_checked_items));
            ((androidx.appcompat.app.AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();

            // The pay-type dialog showing the card text marks the point where the finish has
            // reached the server, so the server data is read only after it appears.
            waitFor("the pay type", () -> ShadowAlertDialog.getLatestAlertDialog() != null
                    && String.valueOf(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage()).contains("С КАРТА"));
            assertTrue(order(501).get("finished").getAsBoolean());
            JsonObject bill = server.data.getAsJsonArray("till_bills").get(0).getAsJsonObject();
            assertEquals(101, bill.get("kasa_id").getAsInt());
            JsonObject tillBuffer = null;
            for (JsonElement b : server.data.getAsJsonArray("sell_buffers"))
                if (b.getAsJsonObject().get("table_id").getAsInt() == 101) tillBuffer = b.getAsJsonObject();
            assertEquals("the till's bill holds the checked lines", 2, tillBuffer.getAsJsonArray("lines").size());

            AlertDialog payType = ShadowAlertDialog.getLatestAlertDialog();
            payType.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
            idle();
            assertTrue(end.isFinishing());
            assertEquals(Activity.RESULT_OK, shadowOf(end).getResultCode());
            // The finish screen returns the till bill's working_doc_id and pay_type 2, the value
            // that goes with the card choice confirmed in the dialog above.
            assertEquals(bill.get("working_doc_id").getAsLong(), shadowOf(end).getResultIntent().getLongExtra("working_doc_id", 0));
            assertEquals(2, shadowOf(end).getResultIntent().getIntExtra("pay_type", 0));

            // The checker hands the order to the list, which opens the till's bill for payment.
            shadowOf(c.get()).receiveResult(finish, Activity.RESULT_OK, shadowOf(end).getResultIntent());
            // Feeds the checker's own result into the list under request code 124. The list
            // answers by starting sell_finish_src for the till's bill.
            m.get().onActivityResult(124, shadowOf(c.get()).getResultCode(), shadowOf(c.get()).getResultIntent());
            waitFor("the payment screen", () -> shadowOf(m.get()).peekNextStartedActivity() != null);
            Intent pay = shadowOf(m.get()).getNextStartedActivity();
            assertEquals(sell_finish_src.class.getName(), pay.getComponent().getClassName());
            ActivityController<sell_finish_src> p = Robolectric.buildActivity(sell_finish_src.class, pay).setup();
            assertEquals("6.20лв.", ((TextView) p.get().findViewById(R.id.sell_finish_total)).getText().toString());
            p.pause().stop().destroy();
        } finally {
            m.pause().stop().destroy();
            e.pause().stop().destroy();
            c.pause().stop().destroy();
        }
    }

    @Test
    public void withoutATillTheOrderIsNotFinished() {
        loginAs("admin", "1234");
        // With a till id of -1 the finish is refused with the message checked below, and order 501
        // keeps finished as false.
        GlobalSettings.ClientOrderFinisherSettings.setKasaId(-1);
        ActivityController<client_order_finisher_stock_checker> c = Robolectric.buildActivity(client_order_finisher_stock_checker.class, checkerIntent()).setup();
        ActivityController<client_order_finisher_end> e = Robolectric.buildActivity(client_order_finisher_end.class, checkWholeOrder(c)).setup();
        try {
            click(e.get().findViewById(R.id.show_checked_items));
            ((androidx.appcompat.app.AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
            waitFor("the refusal", () -> ShadowAlertDialog.getLatestAlertDialog() != null
                    && String.valueOf(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage()).contains("Нямате настроена каса"));
            assertEquals(false, order(501).get("finished").getAsBoolean());
        } finally {
            e.pause().stop().destroy();
            c.pause().stop().destroy();
        }
    }
}
