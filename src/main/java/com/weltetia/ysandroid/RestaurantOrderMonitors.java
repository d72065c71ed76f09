package com.weltetia.ysandroid;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.res.AssetFileDescriptor;
import android.media.MediaPlayer;
import android.os.Build;
import android.os.IBinder;
import android.os.PowerManager;

import androidx.core.app.NotificationCompat;

import com.weltetia.ysandroid.application.GlobalSettings;
import com.weltetia.ysandroid.modules.order_monitor.classes.requestData;
import com.weltetia.ysandroid.modules.order_monitor.order_monitor_main;

import java.util.ArrayList;
import java.util.Date;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.atomic.AtomicBoolean;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Foreground service that watches the logged-in user's ready (status 2) orders in the kitchen
 * order monitor. Each poll tells listeners the count under "ORDER_KITCHEN_MONITOR", which makes
 * the ready-orders button blink, and every newly ready order is posted as a type 2 notification
 * through NotificationService.
 */
public class RestaurantOrderMonitors extends Service {
    /**
     * Gate for the poll. While false, timer ticks fetch nothing. Screens that pause the notifier
     * replace it with a false one; refreshCounters switches polling back on.
     */
    public static AtomicBoolean getData = new AtomicBoolean(true);
    /**
     * Change and generation ids from the last successful poll, sent with each request so the
     * server can answer has_changes false.
     */
    private static long genId = 0;
    private static long changeId = 0;
    private static int buff_size = 0;
    /**
     * Ready orders from the last poll that had changes. With no changes the same count is reported
     * again.
     */
    private static int readyOrdersCount = 0;
    /**
     * Ready order ids already announced, so each order is notified and sounded once.
     */
    private static final ArrayList<Long> notifiedOrderIds = new ArrayList<>();
    /**
     * Polling period in milliseconds.
     */
    private final long timeout = 1000;
    private Timer timer;
    private TimerTask timerTask;
    /**
     * Cleared in onDestroy so ticks still queued start no more fetches.
     */
    public AtomicBoolean working = new AtomicBoolean(true);
    private PowerManager.WakeLock wakeLock;

    /**
     * Zeroes the ids and the stored count, so the next response counts as a change, and switches
     * polling back on.
     */
    public static void refreshCounters() {
        genId = 0;
        changeId = 0;
        buff_size = 0;
        readyOrdersCount = 0;
        notifiedOrderIds.clear();
        getData = new AtomicBoolean(true);
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Started with startForegroundService from O on, so it must always go foreground, also in
        // power saver mode.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O)
            startMyOwnForeground();
        else
            startMyOwnForeground2();
        if (!GlobalSettings.RestaurantGeneralSettings.isYsPowerSaver())
            wakelockGet();
        timer = new Timer();
        timerTask = new TimerTask() {
            @Override
            public void run() {
                if (working.get() && getData.get()) {
                    // Polling is switched off for the length of the fetch, so ticks that arrive
                    // meanwhile are skipped.
                    AtomicBoolean fetchGate = new AtomicBoolean(false);
                    getData = fetchGate;
                    getOrders();
                    if (getData == fetchGate)
                        getData = new AtomicBoolean(true);
                }
            }
        };
        timer.schedule(timerTask, 500, timeout);
    }

    /**
     * One poll of the ready orders, done only while the order monitor is active in the sale
     * settings. A failure is only printed; the next tick tries again.
     */
    private void getOrders() {
        if (!GlobalSettings.RestaurantGeneralSettings.isActiveOrderMonitor())
            return;
        try {
            requestData request = new requestData(true, 2, genId, changeId, 0, buff_size,
                    new Date(new Date().getTime() - 43200000000L), new Date(new Date().getTime() - 43200000000L), 0, "[]");
            ArrayList<requestData> requests = new ArrayList<>();
            requests.add(request);

            JSONObject answer = new JSONObject(MethodProxy.GetProxy().checkOrderMonitorDataStatus3(requests));
            String errorMessage = answer.getString("error_information");
            if (errorMessage.length() > 0) throw new Exception(errorMessage);

            if (answer.getBoolean("has_changes")) {
                JSONObject status = answer.getJSONArray("statuses").getJSONObject(0);
                genId = status.getLong("genId");
                changeId = status.getLong("changeId");
                buff_size = status.getInt("buff_size");

                JSONArray readyOrders = answer.getJSONArray("data").getJSONObject(0).getJSONArray("orders");
                ArrayList<Long> readyIds = new ArrayList<>();
                boolean hasNewOrder = false;
                for (int i = 0; i < readyOrders.length(); i++) {
                    JSONObject order = readyOrders.getJSONObject(i);
                    long orderId = order.getLong("order_id");
                    readyIds.add(orderId);
                    if (!notifiedOrderIds.contains(orderId)) {
                        hasNewOrder = true;
                        showOrderReadyNotification(order.getLong("kasa_id"), orderId, order.getString("kasa_name"));
                    }
                }
                // Orders no longer ready are forgotten, so one that becomes ready again is new.
                notifiedOrderIds.clear();
                notifiedOrderIds.addAll(readyIds);
                readyOrdersCount = readyIds.size();

                if (hasNewOrder)
                    playSound();
                if (readyOrdersCount == 0)
                    removeNotifications();
            }
            salesNotificationsChangeObservable.notifyListeners(readyOrdersCount, readyOrdersCount > 0, "ORDER_KITCHEN_MONITOR", null);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Posts a type 2 notification; a tap opens the order in the order monitor.
     */
    private void showOrderReadyNotification(long tableId, long orderId, String tableName) {
        Intent myI = new Intent(getApplicationContext(), NotificationService.class);
        myI.putExtra(NotificationService.PARAM_IN_MSG, "Поръчката за " + tableName + " е готова");
        myI.putExtra(NotificationService.PARAM_OUT_MSG, "Готова поръчка");
        myI.putExtra(NotificationService.PARAM_TABLE_ID, tableId);
        myI.putExtra(NotificationService.ORDER_ID, orderId);
        myI.putExtra(NotificationService.TYPE_OF_NOTIFICATION, 2);
        startService(myI);
    }

    /**
     * Asks NotificationService to remove the ready-order notifications.
     */
    private void removeNotifications() {
        Intent myI = new Intent(getApplicationContext(), NotificationService.class);
        myI.putExtra(NotificationService.PARAM_IN_MSG, "REMOVE_NOTIFICATION");
        myI.putExtra(NotificationService.PARAM_OUT_MSG, "REMOVE_NOTIFICATION");
        myI.putExtra(NotificationService.TYPE_OF_NOTIFICATION, 2);
        myI.putExtra(NotificationService.PARAM_REMOVE_NOTIFICATIONS, 1);
        startService(myI);
    }

    private void startMyOwnForeground2() {
        final String CHANNEL_ID = "example.permanence_3";
        try {
            Intent localIntent = new Intent(this, order_monitor_main.class);
            localIntent.putExtra("isFromSells", true);
            PendingIntent pi = PendingIntent.getActivity(this, 0,
                    localIntent, PendingIntent.FLAG_IMMUTABLE);
            Notification notification = new NotificationCompat.Builder(this, CHANNEL_ID).setOngoing(true)
                    .setSmallIcon(R.drawable.app_icon)
                    .setContentTitle("Сървър за следене на нотификации")
                    .setContentText("Следене за готови поръчки")
                    .setContentIntent(pi)
                    .setCategory(Notification.CATEGORY_SERVICE)
                    .build();

            startForeground(5, notification);
        } catch (Exception e) {
            startForeground(5, new Notification());
        }
    }

    private void startMyOwnForeground() {
        final String CHANNEL_ID = "example.permanence_3";
        NotificationChannel channel = new NotificationChannel(CHANNEL_ID, "Background Service 3", NotificationManager.IMPORTANCE_MIN);
        ((NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE)).createNotificationChannel(channel);
        NotificationCompat.Builder notificationBuilder = new NotificationCompat.Builder(this, CHANNEL_ID);
        Notification notification = notificationBuilder.setOngoing(true)
                .setContentTitle("Сървър за следене на нотификации")
                .setContentText("Следене за готови поръчки")
                .setSmallIcon(R.drawable.account_occupied)
                .setPriority(NotificationManager.IMPORTANCE_MIN)
                .setCategory(Notification.CATEGORY_SERVICE)
                .build();
        startForeground(5, notification);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        if (wakeLock != null && wakeLock.isHeld())
            wakeLock.release();
        working = new AtomicBoolean(false);
        timerTask.cancel();
        timer.cancel();
        timer.purge();
        stopForeground(true);
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    /**
     * Plays the ready-order sound on its own thread. A failure is printed and nothing plays.
     */
    private void playSound() {
        Thread th = new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    AssetFileDescriptor afd = getAssets().openFd("status3.mp3");
                    final MediaPlayer player = new MediaPlayer();
                    player.setDataSource(afd.getFileDescriptor(), afd.getStartOffset(), afd.getLength());
                    player.prepare();
                    player.start();
                    player.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
                        @Override
                        public void onCompletion(MediaPlayer mp) {
                            player.stop();
                            player.release();
                        }
                    });
                } catch (Exception un) {
                    un.printStackTrace();
                }
            }
        });
        th.start();
    }

    /**
     * A partial wake lock keeps polling while the screen is off. It is not reference-counted and
     * has no timeout, so it stays held until onDestroy.
     */
    private void wakelockGet() {
        PowerManager powerManager = (PowerManager) getApplicationContext().getSystemService(Context.POWER_SERVICE);
        if (wakeLock == null) {
            wakeLock = powerManager.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "ysAndroid::ysWakeLock_order_monitors");
            wakeLock.setReferenceCounted(false);
        }
        if (!wakeLock.isHeld())
            wakeLock.acquire();
    }

    /**
     * START_STICKY lets the system recreate the service after it is killed.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        return START_STICKY;
    }
}
