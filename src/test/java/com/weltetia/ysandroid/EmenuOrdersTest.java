/*
 * Tests the EmenuOrders service under Robolectric. Each test builds the service with a
 * ServiceController and drives it with startCommand, then reads either its foreground state or the
 * sale screen's views. setUp turns the e-menu module on with an empty table list, stores the
 * settings and calls refreshCounters before logging in, so every test starts from the same
 * settings. stopService destroys the service and restores the power-saver flag and the static
 * getData switch, because that static state is shared across tests. The calls helper reads the
 * stub server's notifications under its lock.
 */
package com.weltetia.ysandroid;

import android.content.Intent;
import android.view.View;
import android.widget.ListView;

import com.google.gson.JsonArray;
import com.weltetia.ysandroid.application.GlobalSettings;
import com.weltetia.ysandroid.modules.sale.SaleTestBase;
import com.weltetia.ysandroid.modules.sale.sell_activity_src;
import com.weltetia.ysandroid.modules.sale.sell_buff_src;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowDialog;

import java.time.Duration;
import java.util.concurrent.atomic.AtomicBoolean;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Job: the e-menu service polls the guests' calls and orders; the sale's buttons blink and open them. */
public class EmenuOrdersTest extends SaleTestBase {
    /**
     * Set only by tests that build the service and null otherwise, which is why the teardown
     * checks it before destroying.
     */
    private ServiceController<EmenuOrders> service;

    @Before
    public void setUp() {
        GlobalSettings.RestaurantGeneralSettings.setEmenuActiveModule(true);
        GlobalSettings.RestaurantGeneralSettings.setActiveEmenuTables("[]");
        keepSettings();
        EmenuOrders.refreshCounters();
        loginAs("admin", "1234");
    }

    @After
    public void stopService() {
        if (service != null) service.destroy();
        GlobalSettings.RestaurantGeneralSettings.setYsPowerSaver(false);
        // getData is static, so a fresh flag set to true keeps a test that ends mid-fetch from
        // leaving polling switched off for the next test.
        EmenuOrders.getData = new AtomicBoolean(true);
    }

    private JsonArray calls() {
        synchronized (server) {
            // A deep copy taken under the server's lock lets the caller test its size while the
            // server's own threads keep changing the original.
            return server.data.getAsJsonArray("emenu_notifications").deepCopy();
        }
    }

    @Test
    public void everyForegroundStartGoesForegroundEvenInPowerSaverMode() {
        GlobalSettings.RestaurantGeneralSettings.setYsPowerSaver(true);
        // this job needs no polling: with the e-menu off the service fetches nothing
        GlobalSettings.RestaurantGeneralSettings.setEmenuActiveModule(false);
        keepSettings();
        service = Robolectric.buildService(EmenuOrders.class).create().startCommand(0, 1);
        assertNotNull(shadowOf(service.get()).getLastForegroundNotification());
        service.get().stopForeground(true);
        assertTrue(shadowOf(service.get()).isForegroundStopped());
        // A second start with id 2 after stopForeground must put the service back in the
        // foreground, even with power saving on.
        service.startCommand(0, 2);
        assertFalse(shadowOf(service.get()).isForegroundStopped());
        assertNotNull(shadowOf(service.get()).getLastForegroundNotification());
    }

    @Test
    public void aGuestsCallBlinksInTheSaleAndIsClearedFromTheList() {
        sell_activity_src sale = start(sell_activity_src.class);
        service = Robolectric.buildService(EmenuOrders.class).create().startCommand(0, 1);
        View calls = sale.findViewById(R.id.emenu_notifications_from_client);
        View orders = sale.findViewById(R.id.emenu_notifications);
        waitFor("the blinking buttons", () -> {
            // Each check advances the main looper by 500 ms so that main-thread work queued by the
            // service and the blink timers runs; without it the buttons would never change.
            shadowOf(android.os.Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
            return calls.getVisibility() == View.VISIBLE && orders.getVisibility() == View.VISIBLE;
        });

        click(calls);
        waitFor("the calls list", () -> ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().isShowing()
                && ShadowDialog.getLatestDialog().findViewById(R.id.listView_Diagnostic) != null);
        ListView list = ShadowDialog.getLatestDialog().findViewById(R.id.listView_Diagnostic);
        // One guest call in the server's data gives exactly one row.
        assertEquals(1, list.getAdapter().getCount());
        shadowOf(list).performItemClick(0);
        // 1600 ms of main-looper time lets the click's delayed work reach the server before the
        // server is polled for the cleared call.
        shadowOf(android.os.Looper.getMainLooper()).idleFor(Duration.ofMillis(1600));
        waitFor("the call to be cleared", () -> calls().size() == 0);

        click(orders);
        waitFor("the e-menu order's bill", () -> {
            Intent next = shadowOf(sale).peekNextStartedActivity();
            return next != null && sell_buff_src.class.getName().equals(next.getComponent().getClassName());
        });
        Intent bill = shadowOf(sale).getNextStartedActivity();
        // The bill screen is opened with requestCode 1 and the order's table id in the geTableId
        // extra, which must be 21 for the order held by the stub server.
        assertEquals(1, bill.getIntExtra("requestCode", 0));
        assertEquals(21, bill.getIntExtra("geTableId", 0));
        // the dialog's fetch is over, so the background polling goes on
        waitFor("the polling", () -> EmenuOrders.getData.get());
    }
}
