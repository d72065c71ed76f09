/*
 * Exercises the kitchen/bar order monitor against the fake server. setUp picks store 1, enables
 * all three status tabs and clears the workplace, table and user filters. Each test may override
 * that, then logs in and opens order_monitor_main through a controller kept in a field. The tests
 * wait on counters and cards that the screen's polling draws. await advances the main looper's
 * clock while waiting, because polling, the tab blink and the countdowns run on time. kitchenItem
 * and saleLine find rows in the server JSON to check what the screen wrote. closeMonitor destroys
 * any screen a test leaves open.
 */
package com.weltetia.ysandroid.modules.order_monitor;

import android.app.AlertDialog;
import android.content.Intent;
import android.os.Looper;
import android.os.PowerManager;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.weltetia.ysandroid.R;
import com.weltetia.ysandroid.modules.order_monitor.services.timerTaskGetOrdersForMonitor;
import com.weltetia.ysandroid.application.GlobalSettings;
import com.weltetia.ysandroid.testing.AppTestBase;

import java.time.Duration;
import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.util.ReflectionHelpers;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

/** The kitchen/bar order monitor and the waiter's ready orders (order_monitor_main). */
public class OrderMonitorMainTest extends AppTestBase {
    private ActivityController<order_monitor_main> controller;

    @Before
    public void setUp() {
        chooseStore(1, "Основен склад", 2);
        // Status 0, 1 and 2 are the new, taken and ready tabs the tests count; the "[]" lists and
        // the empty table string replace any value left from earlier settings.
        GlobalSettings.OrderMonitorSettings.setStatus0(true);
        GlobalSettings.OrderMonitorSettings.setStatus1(true);
        GlobalSettings.OrderMonitorSettings.setStatus2(true);
        GlobalSettings.OrderMonitorSettings.setWorkPlaceStatus0Multichoice("[]");
        GlobalSettings.OrderMonitorSettings.setWorkPlaceStatus1Multichoice("[]");
        GlobalSettings.OrderMonitorSettings.setWorkPlaceStatus2Multichoice("[]");
        GlobalSettings.RestaurantGeneralSettings.setIsUserFilterOrderMonitor(false);
        GlobalSettings.RestaurantGeneralSettings.setActiveOrderMonitorTables("");
    }

    @After
    public void closeMonitor() {
        // Null when the test has already destroyed the screen itself.
        if (controller != null) controller.pause().stop().destroy();
    }

    private order_monitor_main open(boolean fromSells) {
        // With isFromSells true the screen shows the waiter's ready orders only and hides the new
        // tab; false gives the full monitor.
        Intent intent = new Intent(app(), order_monitor_main.class).putExtra("isFromSells", fromSells);
        controller = Robolectric.buildActivity(order_monitor_main.class, intent).setup();
        return controller.get();
    }

    private String text(order_monitor_main screen, int id) {
        return ((TextView) screen.findViewById(id)).getText().toString();
    }

    /**
     * Searches every kitchen order's items for the row id; it throws instead of returning null, so
     * a missing seed row fails with a clear message.
     */
    private JsonObject kitchenItem(long rowId) {
        for (JsonElement o : server.data.getAsJsonArray("kitchen_orders"))
            for (JsonElement i : o.getAsJsonObject().getAsJsonArray("items"))
                if (i.getAsJsonObject().get("row_id").getAsLong() == rowId) return i.getAsJsonObject();
        throw new AssertionError("no kitchen item " + rowId);
    }

    /**
     * Searches every sell buffer's lines by id, failing the same way when none matches.
     */
    private JsonObject saleLine(long id) {
        for (JsonElement b : server.data.getAsJsonArray("sell_buffers"))
            for (JsonElement l : b.getAsJsonObject().getAsJsonArray("lines"))
                if (l.getAsJsonObject().get("id").getAsLong() == id) return l.getAsJsonObject();
        throw new AssertionError("no sale line " + id);
    }

    /**
     * Waits as AppTestBase.waitFor does, but lets the main looper's clock run, so the screen's
     * frames, animations and countdowns go on as on a device.
     */
    private void await(String what, BooleanSupplier condition) {
        // The 60-second limit is wall-clock time and is separate from the looper's simulated
        // clock.
        long end = System.currentTimeMillis() + 60000;
        while (true) {
            // Each round moves the main looper's clock on by 50 ms and runs whatever falls due,
            // before the condition is checked.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
            if (condition.getAsBoolean()) return;
            if (System.currentTimeMillis() > end) fail("timed out waiting for " + what);
            try {
                // The real 20 ms sleep gives work on other threads time to progress between
                // rounds.
                Thread.sleep(20);
            } catch (InterruptedException e) {
                // The method declares no checked exception, so an interrupt is rethrown unchecked.
                throw new RuntimeException(e);
            }
        }
    }

    /** The first card's view, once the poll has drawn it. */
    private View firstCard(order_monitor_main screen) {
        RecyclerView list = screen.findViewById(R.id.ordersList);
        // Waits until the RecyclerView has attached at least one card; child 0 is the first on
        // screen.
        await("an order card", () -> list.getChildCount() > 0);
        return list.getChildAt(0);
    }

    @Test
    public void tapOnANewItemMovesItToTaken() {
        loginAs("admin", "1234");
        order_monitor_main screen = open(false);

        // two of the seed's sent sale lines join the kitchen on the first poll
        await("the first poll", () -> text(screen, R.id.status0odercount).equals("3"));
        assertEquals(View.VISIBLE, screen.findViewById(R.id.status0).getVisibility());
        assertEquals("1", text(screen, R.id.status1odercount));
        // The taken count starts at 1, so the tap below must raise it to 2.
        assertEquals("1", text(screen, R.id.status2odercount));

        View card = firstCard(screen);
        assertEquals("Тераса 4", ((TextView) card.findViewById(R.id.tableName)).getText().toString());
        assertEquals("admin", ((TextView) card.findViewById(R.id.userName)).getText().toString());
        ListView items = card.findViewById(R.id.order_stocks);
        View row = items.getAdapter().getView(0, null, items);
        assertEquals("Пилешка супа", ((TextView) row.findViewById(R.id.stockName)).getText().toString());
        // Tapping the item marks its kitchen row taken (status 1) on the server; the next poll
        // then moves it, and the taken count goes from 1 to 2.
        click(row.findViewById(R.id.stockClick));

        await("the item to be taken", () -> kitchenItem(1).get("status").getAsInt() == 1);
        await("the next poll", () -> text(screen, R.id.status1odercount).equals("2"));
    }

    @Test
    public void newOrderFromTheSaleBlinksTheNewTab() {
        loginAs("admin", "1234");
        order_monitor_main screen = open(false);
        await("the first poll", () -> text(screen, R.id.status0odercount).equals("3"));
        // No animation is running before the new order, so the later non-null check shows the
        // blink came from that order.
        assertNull(screen.findViewById(R.id.status0).getAnimation());

        // the sale sends the salad of Тераса 1 to the kitchen
        saleLine(1003).addProperty("sent", true);

        // A later poll picks up the newly sent line, and the new count goes from 3 to 4.
        await("the new order", () -> text(screen, R.id.status0odercount).equals("4"));
        assertNotNull("the new-orders tab blinks", screen.findViewById(R.id.status0).getAnimation());
    }

    @Test
    public void readyOrdersForTheWaiterCloseWhenServed() {
        loginAs("waiter", "1111");
        order_monitor_main screen = open(true);

        await("the waiter's ready orders", () -> text(screen, R.id.status2odercount).equals("1"));
        // The waiter's view hides the new-orders tab and shows one ready order.
        assertEquals(View.GONE, screen.findViewById(R.id.status0).getVisibility());
        View card = firstCard(screen);
        assertEquals("Маса 3", ((TextView) card.findViewById(R.id.tableName)).getText().toString());

        click(card.findViewById(R.id.remove_order));

        await("the order to be served", () -> kitchenItem(3).get("status").getAsInt() == 3);
        await("the screen to close", screen::isFinishing);
        assertEquals("the bill shows the line ready from the kitchen", 1, saleLine(1001).get("ready").getAsInt());
    }

    @Test
    public void leavingTheMonitorLetsTheDeviceSleep() {
        loginAs("admin", "1234");
        order_monitor_main screen = open(false);
        await("the first poll", () -> text(screen, R.id.status0odercount).equals("3"));
        // The poller sits in the private field "getData", read by reflection to reach its two wake
        // locks.
        timerTaskGetOrdersForMonitor polling = ReflectionHelpers.getField(screen, "getData");
        PowerManager.WakeLock screenLock = polling.mWakeLockScreen;
        PowerManager.WakeLock cpuLock = polling.mWakeLock;
        // While the monitor is open, both the screen lock and the CPU lock are held.
        assertTrue(screenLock.isHeld() && cpuLock.isHeld());

        controller.pause().stop().destroy();
        // Nulled so closeMonitor does not tear the screen down a second time.
        controller = null;
        assertFalse(screenLock.isHeld() || cpuLock.isHeld());
    }

    @Test
    public void noStatusEnabledOpensWithoutTabs() {
        // All three statuses are switched off before login and open, overriding setUp.
        GlobalSettings.OrderMonitorSettings.setStatus0(false);
        GlobalSettings.OrderMonitorSettings.setStatus1(false);
        GlobalSettings.OrderMonitorSettings.setStatus2(false);
        loginAs("admin", "1234");
        order_monitor_main screen = open(false);

        // With no status chosen, the screen stays open, shows a message dialog and hides all three
        // tabs.
        assertTrue(!screen.isFinishing());
        AlertDialog message = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("Нямате избран статус за поръчки.", shadowOf(message).getMessage().toString());
        assertEquals(View.GONE, screen.findViewById(R.id.status0).getVisibility());
        assertEquals(View.GONE, screen.findViewById(R.id.status1).getVisibility());
        assertEquals(View.GONE, screen.findViewById(R.id.status2).getVisibility());
    }
}
