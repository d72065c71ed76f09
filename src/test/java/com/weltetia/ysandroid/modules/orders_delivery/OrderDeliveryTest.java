/*
 * Tests delivering goods against an order protocol. Protocol 7003 is chosen through
 * OrderProtocolSelect, and scanned goods go into OrderDelivery's list. The delivery is then sent
 * with a note. A line whose quantity, batch and best-before date are entered on
 * OrderProtocolsQuantity must be kept in the local database and read back by a fresh
 * OrderDelivery. Child screens are built from the intents OrderDelivery starts, and their results
 * are passed back by hand with receiveResult. Every controller is destroyed in a finally block or
 * right after use.
 */
package com.weltetia.ysandroid.modules.orders_delivery;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.SystemClock;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.google.gson.JsonObject;
import com.weltetia.ysandroid.R;
import com.weltetia.ysandroid.application.GlobalSettings;
import com.weltetia.ysandroid.application.local_database.LocalDatabase;
import com.weltetia.ysandroid.testing.AppTestBase;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

/** Delivery of goods against an order protocol (OrderDelivery with its fragment). */
public class OrderDeliveryTest extends AppTestBase {

    @Before
    public void setUp() {
        chooseStore(1, "Основен склад", 2);
        // the order lines live in the local database, which the app opens on start
        LocalDatabase.CreateDatabase(app(), true);
        // Lets work queued by database creation run before any screen opens.
        idle();
    }

    /**
     * Clicks a side-menu entry using a real row view from the adapter. Position 1 opens protocol
     * selection and position 3 the preview.
     */
    static void chooseFromMenu(OrderDelivery screen, int position) {
        ListView menu = screen.findViewById(R.id.order_delivery_menu_drawer);
        menu.performItemClick(menu.getAdapter().getView(position, null, menu), position, position);
    }

    /**
     * Sends only an ACTION_DOWN at (1, 1), with no ACTION_UP, because these views are driven by
     * touch here rather than by click.
     */
    static void touch(View v) {
        long t = SystemClock.uptimeMillis();
        v.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 1, 1, 0));
    }

    /** Picks protocol 7003 by its number through OrderProtocolSelect, as the side menu does. */
    void selectProtocol7003(OrderDelivery screen) {
        chooseFromMenu(screen, 1);
        // Selection is started for a result, so its intent is taken from the shadow, checked for
        // the target class and built into a real activity.
        ShadowActivity.IntentForResult pick = shadowOf(screen).getNextStartedActivityForResult();
        assertEquals(OrderProtocolSelect.class.getName(), pick.intent.getComponent().getClassName());
        ActivityController<OrderProtocolSelect> select = Robolectric.buildActivity(OrderProtocolSelect.class, pick.intent).setup();
        EditText number = select.get().findViewById(R.id.order_protocol_select_edit);
        number.setText("7003");
        // Enter confirms the typed number, and the screen must then finish with RESULT_OK.
        number.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_ENTER));
        waitFor("the chosen protocol", () -> select.get().isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(select.get()).getResultCode());
        // The result is handed back under the same request intent. idle() lets OrderDelivery apply
        // the protocol before the selection screen is destroyed.
        shadowOf(screen).receiveResult(pick.intent, Activity.RESULT_OK, shadowOf(select.get()).getResultIntent());
        idle();
        select.destroy();
    }

    @Test
    public void scannedGoodsOfTheProtocolAreDelivered() {
        loginAs("admin", "1234");
        // Only-with-protocol mode is on, so a stock that is not in the protocol must be refused
        // with a message and leave the list empty.
        GlobalSettings.ysApp.setDeliveryOnlyWithProtocol(true);
        ActivityController<OrderDelivery> c = Robolectric.buildActivity(OrderDelivery.class).setup();
        OrderDelivery screen = c.get();
        try {
            TextView number = screen.findViewById(R.id.order_delivery_client_info_id);
            EditText barcode = screen.findViewById(R.id.order_delivery_barcode);
            ListView lines = screen.findViewById(R.id.order_delivery_list);

            selectProtocol7003(screen);
            waitFor("the protocol", () -> number.getText().toString().equals("№ 7003"));
            assertEquals("Бета Трейд ЕООД", ((TextView) screen.findViewById(R.id.order_delivery_client_info_client)).getText().toString());

            // in "only with protocol" mode a stock outside the protocol is refused
            scan(barcode, "3800100000017");
            waitFor("the refusal", () -> ShadowAlertDialog.getLatestAlertDialog() != null
                    && String.valueOf(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage()).contains("не е част от избрания протокол"));
            assertEquals(0, lines.getAdapter().getCount());

            // terminal mode adds each scan at once
            scan(barcode, "3800200000016");
            waitFor("the first unit", () -> lines.getAdapter().getCount() == 1);
            scan(barcode, "3800200000016");
            // A second scan of the same barcode must raise the existing line to quantity 2 rather
            // than add a row.
            waitFor("the second unit", () -> ((com.weltetia.ysandroid.data_types.orders_delivery.protocol_stock_data) lines.getAdapter().getItem(0)).getQuantity() == 2d);

            chooseFromMenu(screen, 3);
            // Menu position 3 starts the preview without a result, and the preview must show the
            // same protocol number.
            Intent preview = shadowOf(screen).getNextStartedActivity();
            ActivityController<OrderProtocolPreview> p = Robolectric.buildActivity(OrderProtocolPreview.class, preview).setup();
            assertEquals("№ 7003", ((TextView) p.get().findViewById(R.id.order_preview_protocol_number)).getText().toString());
            p.destroy();

            // Touching the ok layout asks for a note in an input dialog, and its positive button
            // sends the delivery. The list empties once the delivery is stored.
            touch(screen.findViewById(R.id.order_delivery_ok_layout));
            AlertDialog note = ShadowAlertDialog.getLatestAlertDialog();
            ((EditText) shadowOf(note).getView()).setText("Без забележки");
            note.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
            waitFor("the delivery", () -> server.data.getAsJsonArray("deliveries").size() == 1);
            waitFor("the cleared list", () -> lines.getAdapter().getCount() == 0);

            JsonObject delivery = server.data.getAsJsonArray("deliveries").get(0).getAsJsonObject();
            // Protocol 7003 is expected as protocol_id 3. Its record, the third entry of
            // order_protocols, must show the 2 scanned units as delivered_quantity.
            assertEquals(3, delivery.get("protocol_id").getAsInt());
            assertEquals("Без забележки", delivery.get("note").getAsString());
            JsonObject item = server.data.getAsJsonArray("order_protocols").get(2).getAsJsonObject().getAsJsonArray("items").get(0).getAsJsonObject();
            assertEquals(2d, item.get("delivered_quantity").getAsDouble(), 0);
        } finally {
            c.pause().stop().destroy();
        }
    }

    @Test
    public void quantityScreenKeepsBatchAndBestBeforeOfTheLine() throws Exception {
        loginAs("admin", "1234");
        // Protocol-only mode is off for this test.
        GlobalSettings.ysApp.setDeliveryOnlyWithProtocol(false);
        ActivityController<OrderDelivery> c = Robolectric.buildActivity(OrderDelivery.class).setup();
        OrderDelivery screen = c.get();
        ListView lines = screen.findViewById(R.id.order_delivery_list);
        try {
            selectProtocol7003(screen);
            // Scans are added at once by default. After this click, a scan opens the quantity
            // screen instead.
            click(screen.findViewById(R.id.order_delivery_terminal_mode));

            scan(screen.findViewById(R.id.order_delivery_barcode), "3800200000016");
            ShadowActivity.IntentForResult[] ask = new ShadowActivity.IntentForResult[1];
            // The quantity screen may start only after the scan is looked up, so the wait stores
            // its request in the array once it appears.
            waitFor("the quantity screen", () -> (ask[0] = shadowOf(screen).getNextStartedActivityForResult()) != null);
            assertEquals(OrderProtocolsQuantity.class.getName(), ask[0].intent.getComponent().getClassName());

            ActivityController<OrderProtocolsQuantity> q = Robolectric.buildActivity(OrderProtocolsQuantity.class, ask[0].intent).setup();
            OrderProtocolsQuantity quantity = q.get();
            // The batch and best-before fields must be shown for this line.
            assertEquals(View.VISIBLE, quantity.findViewById(R.id.incomingContorlParams).getVisibility());
            ((EditText) quantity.findViewById(R.id.order_protocol_simple_scanned_item_quantity)).setText("5");
            ((EditText) quantity.findViewById(R.id.order_protocol_simple_scanned_item_consignment)).setText("M2406");
            ((EditText) quantity.findViewById(R.id.order_protocol_simple_scanned_item_best_before)).setText("15/07/2025");
            touch(quantity.findViewById(R.id.order_protocol_stock_info_ok));
            assertEquals(Activity.RESULT_OK, shadowOf(quantity).getResultCode());
            shadowOf(screen).receiveResult(ask[0].intent, Activity.RESULT_OK, shadowOf(quantity).getResultIntent());
            idle();
            q.destroy();
            // After the result is received and the quantity screen is destroyed, the list holds
            // the one line.
            assertEquals(1, lines.getAdapter().getCount());
        } finally {
            c.pause().stop().destroy();
        }

        // the line is kept in the local table and comes back with its batch and date
        ActivityController<OrderDelivery> again = Robolectric.buildActivity(OrderDelivery.class).setup();
        try {
            ListView restored = again.get().findViewById(R.id.order_delivery_list);
            waitFor("the kept line", () -> restored.getAdapter().getCount() == 1);
            com.weltetia.ysandroid.data_types.orders_delivery.protocol_stock_data line =
                    (com.weltetia.ysandroid.data_types.orders_delivery.protocol_stock_data) restored.getAdapter().getItem(0);
            assertEquals(5d, line.getQuantity(), 0);
            assertEquals("M2406", line.getConsignment());
            assertNotNull("best-before read back from the local table", line.getExpirationDate());
            // The date is formatted with the same dd/MM/yyyy pattern it was typed in, so
            // 15/07/2025 must survive storing and reloading.
            assertEquals("15/07/2025", new java.text.SimpleDateFormat("dd/MM/yyyy").format(line.getExpirationDate()));
        } finally {
            again.pause().stop().destroy();
        }
    }
}
