/*
 * Checks that the home screen starts RestaurantOrderMonitors when the order monitor is on and the
 * e-menu is off, and that the running service makes the ready-orders button blink. startedService
 * scans the started-service intents and drops those of other classes. The test then builds the
 * service itself from the captured intent, because Robolectric only records a start. It also
 * checks the notification intent and the monitor screen the button opens. The finally block
 * destroys the service and the home screen so their work stops before the next test.
 */
package com.weltetia.ysandroid;

import android.content.Intent;
import android.view.View;

import com.weltetia.ysandroid.application.GlobalSettings;
import com.weltetia.ysandroid.modules.order_monitor.order_monitor_main;
import com.weltetia.ysandroid.testing.AppTestBase;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The ready-orders notifier started from home: it makes the ready-orders button blink. */
public class RestaurantOrderMonitorsTest extends AppTestBase {

    /** The next started service of the given class, skipping others. */
    private Intent startedService(Class<?> cls) {
        Intent i;
        while ((i = shadowOf(app()).getNextStartedService()) != null)
            if (i.getComponent() != null && i.getComponent().getClassName().equals(cls.getName())) return i;
        return null;
    }

    @Test
    public void readyOrderOfTheWaiterMakesTheButtonBlink() {
        loginAs("waiter", "1111");
        chooseStore(1, "Основен склад", 2);
        GlobalSettings.RestaurantGeneralSettings.setOrderMonitorActiveModule(true);
        GlobalSettings.RestaurantGeneralSettings.setEmenuActiveModule(false);
        // The user filter is off and the table list is empty, so neither can hide the ready order
        // from the notifier.
        GlobalSettings.RestaurantGeneralSettings.setIsUserFilterOrderMonitor(false);
        GlobalSettings.RestaurantGeneralSettings.setActiveOrderMonitorTables("");
        GlobalSettings.SaveSettings(app());

        ActivityController<MainActivity> home = Robolectric.buildActivity(MainActivity.class).setup();
        idle();
        Intent started = startedService(RestaurantOrderMonitors.class);
        assertNotNull("home starts the notifier", started);
        ServiceController<RestaurantOrderMonitors> notifier =
                Robolectric.buildService(RestaurantOrderMonitors.class, started).create().startCommand(0, 1);
        try {
            assertNotNull("always in the foreground", shadowOf(notifier.get()).getLastForegroundNotification());
            View ready = home.get().findViewById(R.id.orders_ready);
            waitFor("the ready-orders button", () -> ready.getVisibility() == View.VISIBLE);
            // A blink is shown by an animation set on the button, not only by its visibility.
            assertNotNull(ready.getAnimation());

            Intent notification = startedService(NotificationService.class);
            assertNotNull("a ready order is notified", notification);
            // Type 2 and order id 3 must match the ready order held by the stub server.
            assertEquals(2, notification.getIntExtra(NotificationService.TYPE_OF_NOTIFICATION, 0));
            assertEquals(3L, notification.getLongExtra(NotificationService.ORDER_ID, 0));

            click(ready);
            Intent monitor = shadowOf(home.get()).getNextStartedActivity();
            assertEquals(order_monitor_main.class.getName(), monitor.getComponent().getClassName());
            assertTrue(monitor.getBooleanExtra("isFromSells", false));
        } finally {
            notifier.destroy();
            home.pause().stop().destroy();
        }
    }
}
