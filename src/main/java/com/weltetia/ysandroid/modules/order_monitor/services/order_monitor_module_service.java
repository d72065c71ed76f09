/*
 * Runs order polling as a foreground service. Each start shows an ongoing notification, builds a
 * getInfoTaskOrderMonitor, polls once at once and then every timer_deley milliseconds on a Timer.
 * The service also listens on the static salesNotificationsChangeObservable, so other components
 * can ask for an immediate poll. onDestroy cancels the timer and unregisters both the service and
 * the task.
 */
package com.weltetia.ysandroid.modules.order_monitor.services;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.os.IBinder;

import androidx.annotation.RequiresApi;
import androidx.core.app.NotificationCompat;

import com.weltetia.ysandroid.IntegerChangeListener;
import com.weltetia.ysandroid.R;
import com.weltetia.ysandroid.salesNotificationsChangeObservable;

import java.util.Timer;

public class order_monitor_module_service extends Service implements IntegerChangeListener {
    /**
     * Notification id and channel used only on the pre-Oreo path; the Oreo path uses its own
     * channel and id 85.
     */
    private final int NOTIF_ID = 999;
    private final String NOTIF_CHANNEL_ID = "example.permanence_2";

    private Timer timer;

    public getInfoTaskOrderMonitor getData;
    private salesNotificationsChangeObservable observable;

    /**
     * Both the first delay and the period between polls, in milliseconds: 3000 gives one poll
     * every 3 seconds after the immediate one.
     */
    long timer_deley = 3000;

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public void onIntegerChanged(int count, boolean workingBool, String listenerName, Intent intentData) {
        // A message for this service with getData true polls right away; notify is passed as the
        // tab-change flag and tab as the tab index.
        if(listenerName.equals("order_monitor_module_service")){
            Bundle bundle = intentData.getExtras();
            if(bundle.getBoolean("getData",false)) {
                getData.getData(bundle.getBoolean("notify", false),bundle.getInt("tab",0));
            }
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {

        salesNotificationsChangeObservable.addObserver(this);
        // Oreo and later require a notification channel, so the variant that creates one is used
        // there.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            startMyOwnForeground();
        } else {
            startMyOwnForeground2();
        }



        // a restarted sticky service gets a null intent
        Bundle getBundle = intent != null ? intent.getExtras() : null;


        // A TimerTask can be scheduled only once, so each start builds a new Timer and task;
        // isFromSells is false when the extras are missing.
        timer = new Timer();
        getData = new getInfoTaskOrderMonitor(getApplicationContext(),getBundle != null && getBundle.getBoolean("isFromSells", false));
        // Polls at once on the calling thread; later polls run on the timer's own thread.
        getData.getData(false,0);
        timer.schedule(getData, timer_deley,timer_deley);


        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    public void onCreate() {
        super.onCreate();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();

        // Cancels the task and timer first so no new tick starts, then unregisters the task and
        // the service from the observable.
        getData.cancel();
        timer.cancel();
        timer.purge();
        getData.removeListener();
        getData = null;
        salesNotificationsChangeObservable.removeObserver(this);
        stopForeground(true);
        stopSelf();

    }



    @RequiresApi(Build.VERSION_CODES.O)
    private void startMyOwnForeground(){

        String NOTIFICATION_CHANNEL_ID = "example.permanence_0";
        String channelName = "Background Service 1";
        // IMPORTANCE_MIN keeps the ongoing notification as quiet as the platform allows; creating
        // a channel that already exists does not duplicate it.
        NotificationChannel chan = new NotificationChannel(NOTIFICATION_CHANNEL_ID, channelName, NotificationManager.IMPORTANCE_MIN);

        NotificationManager manager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
        manager.createNotificationChannel(chan);

        NotificationCompat.Builder notificationBuilder = new NotificationCompat.Builder(this, NOTIFICATION_CHANNEL_ID);
        Notification notification = notificationBuilder.setOngoing(true)
                .setContentTitle("Модул 'Монитор за поръчки'")
                .setContentText("Следене за поръчки за/от кухнята.")
                .setSmallIcon(R.drawable.account_occupied)
                .setPriority(NotificationManager.IMPORTANCE_MIN)
                .setCategory(Notification.CATEGORY_SERVICE)
                .build();
        // Uses id 85, not NOTIF_ID.
        startForeground(85, notification);
    }

    private void startMyOwnForeground2() {
        try {
            Intent notificationIntent = new Intent(this, order_monitor_module_service.class);
            PendingIntent pendingIntent = PendingIntent.getActivity(this, 0, notificationIntent, PendingIntent.FLAG_IMMUTABLE);
            Notification notification = new NotificationCompat.Builder(this, NOTIF_CHANNEL_ID)
                    .setOngoing(true)
                    .setSmallIcon(R.drawable.app_icon)
                    .setContentTitle("Модул 'Монитор за поръчки'")
                    .setContentText("Следене за поръчки за/от кухнята.")
                    .setContentIntent(pendingIntent)
                    .setCategory(Notification.CATEGORY_SERVICE)
                    .build();
            startForeground(NOTIF_ID, notification);
        } catch (Exception e) {
                // If building the notification fails, a blank notification still moves the service
                // to the foreground.
                startForeground(1,new Notification());
        }
    }

}
