/*
 * Runs as a foreground service that keeps a wake lock held and hands out one shared ApiService.
 * onStartCommand posts the foreground notification, creates the ApiService if needed, renews the
 * wake lock and starts silent looped playback. It returns START_STICKY, so the system restarts the
 * service after a kill. wakelockGet releases and recreates the static wake lock when called and
 * counts calls to switch the lock type periodically. onDestroy stops playback and releases the
 * lock, and onTaskRemoved sets an alarm that restarts the service a second later.
 */
package com.weltetia.ysandroid;

import android.annotation.SuppressLint;
import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.media.MediaPlayer;
import android.os.Build;
import android.os.IBinder;
import android.os.PowerManager;
import android.os.SystemClock;

import androidx.annotation.RequiresApi;
import androidx.core.app.NotificationCompat;

import com.weltetia.ysandroid.application.GlobalSettings;

import java.io.IOException;

import okhttp3.Request;
import okhttp3.Response;

public class HttpService extends Service {

    /**
     * Static, so the instance from the first Server call is shared by every HttpService instance
     * for the life of the process.
     */
    private static ApiService jsonServer;

    private static MediaPlayer mediaPlayer;

    private static PowerManager.WakeLock wakeLock;

    /**
     * Calls to wakelockGet since the last full lock; wakelockGet compares it with 80 to choose the
     * lock type.
     */
    private static int wLockCount;

    @Override public void onCreate() {
        super.onCreate();
        mediaPlayer = MediaPlayer.create(this, R.raw.lb_voice_success);
        // Volume zero gives playback without sound; looping keeps it running until onDestroy stops
        // it.
        mediaPlayer.setVolume(0, 0);
        mediaPlayer.setLooping(true);
        wakelockGet();
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @SuppressLint("UnspecifiedImmutableFlag")
    private void startMyOwnForeground2() {
        try {
            Intent notificationIntent = new Intent(this, HttpService.class);
            PendingIntent contentIntent = PendingIntent.getActivity(this, 0, notificationIntent, 0);
            Notification notification = new NotificationCompat.Builder(this, "example.permanence_4").setOngoing(true).setSmallIcon(R.drawable.app_icon).setContentTitle("Android YS").setContentText("Android YS").setContentIntent(contentIntent).setCategory(Notification.CATEGORY_SERVICE).build();
            startForeground(4, notification);
        } catch (Exception e) {
            // If building the notification throws, an empty Notification still lets the service
            // enter the foreground under id 4.
            startForeground(4, new Notification());
        }
    }

    @RequiresApi(api = Build.VERSION_CODES.O)
    private void startMyOwnForeground() {
        String NOTIFICATION_CHANNEL_ID = "example.permanence_4";
        String channelName = "Background Service 4";
        // Minimum importance for the ongoing service notification; both start paths use
        // notification id 4.
        NotificationChannel chan = new NotificationChannel(NOTIFICATION_CHANNEL_ID, channelName, NotificationManager.IMPORTANCE_MIN);
        NotificationManager manager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
        manager.createNotificationChannel(chan);

        NotificationCompat.Builder notificationBuilder = new NotificationCompat.Builder(this, NOTIFICATION_CHANNEL_ID);
        Notification notification = notificationBuilder.setOngoing(true).setContentTitle("Android YS").setContentText("Android YS").setSmallIcon(R.drawable.account_occupied).setPriority(Notification.PRIORITY_HIGH).setCategory(Notification.CATEGORY_SERVICE).build();
        startForeground(4, notification);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            startMyOwnForeground();
        } else {
            startMyOwnForeground2();
        }

        this.Server();
        wakelockGet();
        mediaPlayer.start();
        // START_STICKY asks the system to recreate the service after it is killed and to call
        // onStartCommand again, possibly with a null intent.
        return START_STICKY;
    }


    public ApiService Server() {


        if (jsonServer == null) {
            jsonServer = new ApiService();
        }

        return jsonServer;
    }

    public Response performBackgroundTask(Request request) throws IOException {
        wakelockGet();
        this.Server();
        // execute() is synchronous, so this blocks the calling thread until a response arrives or
        // an IOException is thrown; the caller must close the returned Response. The wake lock is
        // renewed first.
        return ApiService.httpClient.newCall(request).execute();
    }


    private void wakelockGet() {
        try {
            // Trace: calls 1 to 80 take the partial-lock branch; the 81st sees 81, takes a full
            // lock, reloads settings and resets to 0, so the next call counts 1 again.
            wLockCount += 1;
            PowerManager powerManager = (PowerManager) GlobalSettings.ysApp.getApplicationContext().getSystemService(Context.POWER_SERVICE);
            if (wakeLock == null) {
                wakeLock = powerManager.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK | PowerManager.ACQUIRE_CAUSES_WAKEUP, "ysAndroid::ysWakeLock_ys_http_service");
                // Not reference counted, so a single release frees the lock however often acquire
                // ran.
                wakeLock.setReferenceCounted(false);
            }
            // every 80 calls take a full wake lock and reload the settings
            if (wLockCount > 80) {
                if (wakeLock.isHeld())
                    wakeLock.release();
                wakeLock = powerManager.newWakeLock(PowerManager.FULL_WAKE_LOCK | PowerManager.ACQUIRE_CAUSES_WAKEUP, "ysAndroid::ysWakeLock_ys_http_service");
                wakeLock.setReferenceCounted(false);
                wLockCount = 0;
                GlobalSettings.LoadSettings(this);
            } else {
                if (wakeLock.isHeld())
                    wakeLock.release();
                wakeLock = powerManager.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK | PowerManager.ACQUIRE_CAUSES_WAKEUP, "ysAndroid::ysWakeLock_ys_http_service");
                wakeLock.setReferenceCounted(false);
            }
            if (!wakeLock.isHeld()) {
                // Acquired without a timeout, so the lock stays held until the next call replaces
                // it or onDestroy releases it.
                wakeLock.acquire();
            } else {
                if (wakeLock.isHeld()) {
                    wakeLock.release();
                }
                wakeLock.acquire();
            }
        } catch (Exception e) {
            // Exceptions are caught and dropped here, so no failure reaches the caller.
            e.getMessage();
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        mediaPlayer.stop();
        mediaPlayer.release();
        if (wakeLock != null && wakeLock.isHeld()) {
            wakeLock.release();
        }
    }


    @Override
    public void onTaskRemoved(Intent rootIntent) {
        super.onTaskRemoved(rootIntent);
        Intent restartServiceIntent = new Intent(getApplicationContext(), HttpService.class);
        // FLAG_ONE_SHOT lets the pending intent fire once; ELAPSED_REALTIME does not wake the
        // device, so the restart may wait until it is awake.
        PendingIntent restartServicePendingIntent = PendingIntent.getService(getApplicationContext(), 1, restartServiceIntent, PendingIntent.FLAG_ONE_SHOT);
        AlarmManager alarmService = (AlarmManager) getSystemService(Context.ALARM_SERVICE);
        if (alarmService != null) {
            alarmService.set(AlarmManager.ELAPSED_REALTIME, SystemClock.elapsedRealtime() + 1000, restartServicePendingIntent);
        }
    }

    @Override
    public void onLowMemory() {
        super.onLowMemory();
    }

    @Override
    public void onTrimMemory(int level) {
        super.onTrimMemory(level);
    }

}
