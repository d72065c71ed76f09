/*
 * Follows a ready order from the notifier to its notification and on to the order monitor the
 * notification opens. RestaurantOrderMonitors is created until it asks NotificationService to run.
 * That intent is taken from the shadow application and handled by hand, and the notification's
 * content intent then starts order_monitor_src_activity. The monitor's poller service is also
 * built by hand from the intent the activity started. The poller and the activity are torn down in
 * finally, even when an assertion fails.
 */
package com.weltetia.ysandroid.modules.order_monitor;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.weltetia.ysandroid.NotificationService;
import com.weltetia.ysandroid.R;
import com.weltetia.ysandroid.RestaurantOrderMonitors;
import com.weltetia.ysandroid.application.GlobalSettings;
import com.weltetia.ysandroid.modules.order_monitor.services.order_monitor_module_service;
import com.weltetia.ysandroid.testing.AppTestBase;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

/** A tap on the ready-order notification opens the tabbed order monitor on that order. */
public class OrderMonitorFromNotificationTest extends AppTestBase {

    /**
     * Drains the shadow application's queue of started services until one targets cls. Every
     * intent passed over is consumed and will not be seen by a later call. null means no match has
     * been started yet.
     */
    private Intent startedService(Class<?> cls) {
        Intent i;
        while ((i = shadowOf(app()).getNextStartedService()) != null)
            if (i.getComponent() != null && i.getComponent().getClassName().equals(cls.getName())) return i;
        return null;
    }

    @Test
    public void notificationOfAReadyOrderOpensTheMonitorOnIt() {
        loginAs("waiter", "1111");
        chooseStore(1, "Основен склад", 2);
        GlobalSettings.RestaurantGeneralSettings.setOrderMonitorActiveModule(true);
        GlobalSettings.RestaurantGeneralSettings.setIsUserFilterOrderMonitor(false);
        GlobalSettings.RestaurantGeneralSettings.setActiveOrderMonitorTables("");
        GlobalSettings.SaveSettings(app());
        GlobalSettings.OrderMonitorSettings.setWorkPlaceStatus2Multichoice("[]");

        // the notifier sends the ready order to NotificationService, which posts it
        RestaurantOrderMonitors.refreshCounters();
        ServiceController<RestaurantOrderMonitors> notifier = Robolectric.buildService(RestaurantOrderMonitors.class).create();
        Intent[] posted = new Intent[1];
        // The one-element array carries the found intent out of the lambda, since a lambda can
        // only capture effectively final locals.
        waitFor("the ready-order notice", () -> (posted[0] = startedService(NotificationService.class)) != null);
        // The notifier is destroyed once its intent is caught, before NotificationService handles
        // that intent.
        notifier.destroy();
        Robolectric.buildIntentService(NotificationService.class, posted[0]).create().handleIntent();

        NotificationManager nm = (NotificationManager) app().getSystemService(Context.NOTIFICATION_SERVICE);
        // The notification is looked up under the order number plus 10000, 10003 for order 3.
        Notification notification = shadowOf(nm).getNotification(3 + 10000);
        assertNotNull("order 3 is notified", notification);
        // The saved intent shows which activity a tap would start, without a tap being simulated.
        Intent tap = shadowOf(notification.contentIntent).getSavedIntent();
        assertEquals(order_monitor_src_activity.class.getName(), tap.getComponent().getClassName());

        ActivityController<order_monitor_src_activity> monitor = Robolectric.buildActivity(order_monitor_src_activity.class, tap).setup();
        idle();
        Intent started = startedService(order_monitor_module_service.class);
        assertNotNull("the monitor starts its poller", started);
        ServiceController<order_monitor_module_service> poller =
                Robolectric.buildService(order_monitor_module_service.class, started).create().startCommand(0, 1);
        try {
            RecyclerView list = monitor.get().findViewById(R.id.customListView);
            waitFor("the ready order", () -> list.getChildCount() > 0);
            TextView table = list.getChildAt(0).findViewById(R.id.tableName);
            assertEquals("Маса 3", table.getText().toString());
            // Exactly one order is expected, so the list must hold only the Маса 3 card.
            assertEquals(1, list.getAdapter().getItemCount());
        } finally {
            poller.destroy();
            monitor.pause().stop().destroy();
        }
    }
}
