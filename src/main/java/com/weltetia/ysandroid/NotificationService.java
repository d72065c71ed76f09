/*
 * Posts or withdraws table and order notifications for intents handled on the IntentService worker
 * thread. onHandleIntent reads the extras, asks one of two builder methods for a notification
 * according to TypeOfNotification, and then either deletes that type's channel or adds a tap
 * target and posts the notification. Type 1 leads to sell_buff_src with the table data and type 2
 * to order_monitor_src_activity with the order id; other types post nothing. Each type has its own
 * channel, ys_notification_channel_1 or ys_notification_channel_2, which the builder methods
 * create and onHandleIntent deletes.
 */
package com.weltetia.ysandroid;

import android.app.IntentService;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.os.Build;
import android.widget.Toast;

import com.weltetia.notificationicon.Activities.SettingsActivity;
import com.weltetia.ysandroid.modules.order_monitor.order_monitor_src_activity;
import com.weltetia.ysandroid.modules.sale.sell_buff_src;

import java.util.Random;

public class NotificationService extends IntentService {

    private Toast mToastToShow;
    /**
     * Extra keys read by onHandleIntent. Senders must store values under these names with matching
     * types, since a missing or differently typed extra yields the default 0 or null.
     */
    public static final String PARAM_IN_MSG = "imsg";
    public static final String PARAM_OUT_MSG = "omsg";
    public static final String PARAM_REMOVE_NOTIFICATIONS = "removeTableNotifications";
    public static final String PARAM_TABLE_ID = "tableID";
    public static final String TABLE_NAME = "tableName";
    public static final String USER_NAME = "userName";
    public static final String HANDLER_ID = "handlerId";
    public static final String TYPE_OF_NOTIFICATION = "TypeOfNotification";
    public static final String MAKE_TOAST = "makeToast";
    public static final String ORDER_ID = "orderID";
    public static final String ITEMS_IN_ORDER_MONITOR = "itemsInOrderMonitor";

    public NotificationService() {
        super("NotificationService");
    }

    @Override
    protected void onHandleIntent(Intent intent) {

        String msg = intent.getStringExtra(PARAM_IN_MSG);
        String sMsg = intent.getStringExtra(PARAM_OUT_MSG);
        String tableName = intent.getStringExtra(TABLE_NAME);
        intent.getStringExtra(USER_NAME);
        Integer handlerId = intent.getIntExtra(HANDLER_ID, 0);
        // Defaults to 0 when absent, and none of the branches below handle 0, so such an intent
        // posts nothing.
        Integer typeOfNotification = intent.getIntExtra(TYPE_OF_NOTIFICATION, 0);

        Long tableId = 0L;
        Integer geTableId = 0;

        // The table id is read as a long for type 2 and as an int for type 1, so senders must put
        // it with the matching type; the unused variable stays 0.
        if (typeOfNotification == 2) {
            tableId = intent.getLongExtra(PARAM_TABLE_ID, 0);
        }
        if (typeOfNotification == 1) {
            geTableId = intent.getIntExtra(PARAM_TABLE_ID, 0);
        }

        Integer removeTableNotifications = intent.getIntExtra(PARAM_REMOVE_NOTIFICATIONS, 0);
        Integer makeToast = intent.getIntExtra(MAKE_TOAST, 0);
        Long orderId = intent.getLongExtra(ORDER_ID, 0);
        intent.getStringExtra(ITEMS_IN_ORDER_MONITOR);
        NotificationManager notificationManager = (NotificationManager) getApplicationContext().getSystemService(Context.NOTIFICATION_SERVICE);
        Intent settingsIntent = new Intent(this, SettingsActivity.class);
        PendingIntent pendingSettingsIntent = PendingIntent.getActivity(getApplicationContext(), 1, settingsIntent, PendingIntent.FLAG_IMMUTABLE);
        // A single builder is handed to whichever builder method runs, and that method fills and
        // builds it.
        Notification.Builder builder = new Notification.Builder(this);
        Notification notification = null;

        // When removeTableNotifications is 1, both builder methods return null, and the branches
        // below then only delete the channel and never use notification.
        if (typeOfNotification == 1) {
            notification = getNotificationForOrderMonitor(builder, makeToast, msg, sMsg, pendingSettingsIntent, removeTableNotifications, typeOfNotification);
        }

        if (typeOfNotification == 2) {
            notification = getNotificationForRestaurantTableOrderIsDone(builder, makeToast, msg, sMsg, pendingSettingsIntent, removeTableNotifications, typeOfNotification, tableId, orderId);
        }

        // this is for sell_buff the table place
        if (typeOfNotification == 1) {
            if (removeTableNotifications == 1) {
                // delete the notification channel
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                    // Below API 26 there is no channel, and this path does nothing.
                    String NOTIFICATION_CHANNEL_ID = "ys_notification_channel_" + typeOfNotification;
                    notificationManager.deleteNotificationChannel(NOTIFICATION_CHANNEL_ID);
                }
            } else {
                // FLAG_AUTO_CANCEL dismisses the notification when tapped, overriding the
                // setAutoCancel(false) in the builder.
                notification.flags |= Notification.FLAG_AUTO_CANCEL | Notification.FLAG_SHOW_LIGHTS;

                // go to sell_buff
                Intent okIntent = new Intent(getApplicationContext(), sell_buff_src.class);
                okIntent.putExtra("requestCode", 1);
                okIntent.putExtra("getTableName", tableName);
                okIntent.putExtra("geTableId", geTableId);
                okIntent.putExtra("getHandlerId", handlerId);

                // A random request code from 1 to 999999 makes a match with an earlier
                // PendingIntent unlikely; a match would have its extras overwritten under
                // FLAG_UPDATE_CURRENT.
                notification.contentIntent = PendingIntent.getActivity(NotificationService.this, new Random().nextInt(999999) + 1, okIntent, PendingIntent.FLAG_UPDATE_CURRENT);

                // Each table gets its own id, so a new type 1 notification replaces only the
                // previous one for the same table.
                notificationManager.notify(geTableId.intValue() + 20000, notification);
            }
        }

        // send the order_id
        if (typeOfNotification == 2) {
            if (removeTableNotifications == 1) {
                // delete the notification channel
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                    String NOTIFICATION_CHANNEL_ID = "ys_notification_channel_" + typeOfNotification;
                    notificationManager.deleteNotificationChannel(NOTIFICATION_CHANNEL_ID);
                }
            } else {
                notification.flags |= Notification.FLAG_AUTO_CANCEL | Notification.FLAG_SHOW_LIGHTS;

                // go to the order monitor
                Intent okIntent = new Intent(this, order_monitor_src_activity.class);
                okIntent.putExtra("isFromSells", true);
                okIntent.putExtra("order_id", orderId);
                // Same id that notify uses below: order 57 gives 10057.
                okIntent.putExtra("notification_id", (orderId.intValue() + 10000));

                int requestCode = new Random().nextInt(999999) + 1;
                notification.contentIntent = PendingIntent.getActivity(getApplicationContext(), requestCode, okIntent, PendingIntent.FLAG_IMMUTABLE);
                // A new type 2 post for the same order replaces the earlier one, since the id
                // depends only on the order id.
                notificationManager.notify((orderId.intValue() + 10000), notification);
            }
        }
    }

    // for order monitor
    private Notification getNotificationForOrderMonitor(Notification.Builder builder, Integer makeToast, String msg, String sMsg, PendingIntent pendingSettingsIntent, Integer removeTableNotifications, Integer typeOfNotification) {
        Notification notification = null;
        String NOTIFICATION_CHANNEL_ID = "ys_notification_channel_" + typeOfNotification;
        // if need to remove the channel
        if (removeTableNotifications == 1) {
            notification = null;
        } else {
            // The settings content intent set here is replaced in onHandleIntent before posting.
            builder.setAutoCancel(false).setContentTitle(sMsg).setContentText(msg).setSmallIcon(R.drawable.abc_ratingbar_material)
                    .setDefaults(Notification.DEFAULT_ALL).setPriority(Notification.PRIORITY_HIGH).setContentIntent(pendingSettingsIntent);
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                String channelName = "ys_notification_channel" + typeOfNotification;
                String description = "Yanak Soft notification" + typeOfNotification;
                int importance = NotificationManager.IMPORTANCE_DEFAULT;
                // From API 26 the channel, not the builder, sets lights and vibration; re-creating
                // an existing channel can update only its name and description. The pattern
                // alternates wait and vibrate times in milliseconds, starting with a wait.
                NotificationChannel notificationChannel = new NotificationChannel(NOTIFICATION_CHANNEL_ID, channelName, importance);
                notificationChannel.setDescription(description);
                notificationChannel.enableLights(true);
                notificationChannel.setLightColor(Color.RED);
                long[] ring = new long[]{100, 200, 300, 400, 500, 400, 300, 200, 400};
                notificationChannel.enableVibration(true);
                notificationChannel.setVibrationPattern(ring);
                notificationChannel.setShowBadge(false);
                NotificationManager notificationManager4 = (NotificationManager) getApplicationContext().getSystemService(Context.NOTIFICATION_SERVICE);
                notificationManager4.createNotificationChannel(notificationChannel);
                builder.setChannelId(NOTIFICATION_CHANNEL_ID);
            }
            // Priority ends as HIGH whatever was set above; from API 26 the channel importance
            // applies instead.
            builder.setPriority(Notification.PRIORITY_HIGH);
            notification = builder.build();
        }

        return notification;
    }

    // for restaurant table order ready status
    private Notification getNotificationForRestaurantTableOrderIsDone(Notification.Builder builder, Integer makeToast, String msg, String sMsg, PendingIntent pendingSettingsIntent, Integer removeTableNotifications, Integer typeOfNotification, Long tableId, Long orderId) {
        Notification notification = null;
        String NOTIFICATION_CHANNEL_ID = "ys_notification_channel_" + typeOfNotification;
        // if need to remove the channel
        if (removeTableNotifications == 1) {
            notification = null;
        } else {
            // Same steps as getNotificationForOrderMonitor, with its own icon, vibration pattern
            // and the type 2 channel.
            builder.setAutoCancel(false).setContentTitle(sMsg).setContentText(msg).setSmallIcon(R.drawable.ic_mtrl_checked_circle)
                    .setDefaults(Notification.DEFAULT_ALL).setPriority(Notification.PRIORITY_DEFAULT).setContentIntent(pendingSettingsIntent);
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                String channelName = "ys_notification_channel" + typeOfNotification;
                String description = "Yanak Soft notification" + typeOfNotification;
                int importance = NotificationManager.IMPORTANCE_DEFAULT;
                NotificationChannel notificationChannel = new NotificationChannel(NOTIFICATION_CHANNEL_ID, channelName, importance);
                notificationChannel.setDescription(description);
                notificationChannel.enableLights(true);
                notificationChannel.setLightColor(Color.RED);
                long[] ring = new long[]{100, 200, 300, 200, 400, 500, 200, 200, 400};
                notificationChannel.enableVibration(true);
                notificationChannel.setVibrationPattern(ring);
                notificationChannel.setShowBadge(false);
                NotificationManager notificationManager4 = (NotificationManager) getApplicationContext().getSystemService(Context.NOTIFICATION_SERVICE);
                notificationManager4.createNotificationChannel(notificationChannel);
                builder.setChannelId(NOTIFICATION_CHANNEL_ID);
            }
            // Overrides the PRIORITY_DEFAULT set above, so both types build with high priority.
            builder.setPriority(Notification.PRIORITY_HIGH);
            notification = builder.build();
        }
        return notification;
    }

}
