/*
 * Checks two background parts of the app. HttpService, started directly through its controller,
 * must run in the foreground with notification id 4 and hold a wake lock. NotificationService,
 * handed one table intent and one order intent, must post notifications whose content intents open
 * the sale screen or the order monitor with the right extras, read back from the saved
 * PendingIntents.
 */
package com.weltetia.ysandroid;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.os.PowerManager;

import com.weltetia.ysandroid.modules.order_monitor.order_monitor_src_activity;
import com.weltetia.ysandroid.modules.sale.sell_buff_src;
import com.weltetia.ysandroid.testing.AppTestBase;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowPowerManager;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The keep-alive service the login starts, and the notifications that open a table or an order. */
public class BackgroundServicesTest extends AppTestBase {

    @Test
    public void httpServiceRunsInTheForegroundWithAWakeLock() {
        // Gives every media source an empty MediaInfo, because Robolectric's media player shadow
        // refuses a data source it has no info for.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo());
        // create then startCommand with flags 0 and start id 1, as a started service goes.
        HttpService service = Robolectric.buildService(HttpService.class).create().startCommand(0, 1).get();
        assertEquals(4, shadowOf(service).getLastForegroundNotificationId());
        // The latest wake lock made through the power manager must still be held once the start
        // returns.
        PowerManager.WakeLock lock = ShadowPowerManager.getLatestWakeLock();
        assertNotNull(lock);
        assertTrue(lock.isHeld());
    }

    @Test
    public void tableAndOrderNotificationsOpenTheirScreens() {
        // onHandleIntent is called directly on the test thread, so both notifications are posted
        // before the assertions.
        NotificationService service = Robolectric.buildIntentService(NotificationService.class).create().get();
        // Type 1 is the table case, with table id, name, handler id and the two messages.
        service.onHandleIntent(new Intent()
                .putExtra(NotificationService.TYPE_OF_NOTIFICATION, 1)
                .putExtra(NotificationService.PARAM_TABLE_ID, 7)
                .putExtra(NotificationService.TABLE_NAME, "Маса 7")
                .putExtra(NotificationService.HANDLER_ID, 3)
                .putExtra(NotificationService.PARAM_IN_MSG, "Нова поръчка")
                .putExtra(NotificationService.PARAM_OUT_MSG, "Маса 7"));
        // Type 2 is the order case; the order id is a long, so it is put as 57L.
        service.onHandleIntent(new Intent()
                .putExtra(NotificationService.TYPE_OF_NOTIFICATION, 2)
                .putExtra(NotificationService.ORDER_ID, 57L)
                .putExtra(NotificationService.PARAM_IN_MSG, "Поръчката е готова")
                .putExtra(NotificationService.PARAM_OUT_MSG, "Маса 2"));

        NotificationManager manager = (NotificationManager) app().getSystemService(Context.NOTIFICATION_SERVICE);
        // The table notification is looked up by 20007 and the order one by 10057, the ids the
        // test expects for table 7 and order 57.
        Notification table = shadowOf(manager).getNotification(20007);
        Intent openTable = shadowOf(table.contentIntent).getSavedIntent();
        assertEquals(sell_buff_src.class.getName(), openTable.getComponent().getClassName());
        // The extra keys are checked exactly as spelled, "geTableId" included.
        assertEquals(7, openTable.getIntExtra("geTableId", 0));
        assertEquals("Маса 7", openTable.getStringExtra("getTableName"));
        assertEquals(3, openTable.getIntExtra("getHandlerId", 0));

        Notification order = shadowOf(manager).getNotification(10057);
        Intent openOrder = shadowOf(order.contentIntent).getSavedIntent();
        assertEquals(order_monitor_src_activity.class.getName(), openOrder.getComponent().getClassName());
        assertEquals(57L, openOrder.getLongExtra("order_id", 0));
        assertTrue(openOrder.getBooleanExtra("isFromSells", false));
    }
}
