/*
 * Posts a high-priority heads-up notification with a custom layout that shows the message and
 * either a success or a failure icon. On Android O and later it first registers a high-importance
 * channel with lights and vibration. Tapping the notification opens the activity class passed by
 * the caller, with a boolean extra marking where it came from. The channel id and notification id
 * never change, so each call replaces the notification shown before it rather than adding another.
 */
package com.weltetia.ysandroid.modules;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.os.Build;
import android.widget.RemoteViews;

import androidx.core.app.NotificationCompat;

import com.weltetia.ysandroid.R;

public class FloatingNotificationHelper {

    private static final String CHANNEL_ID = "floating_notification_channel";
    /**
     * Fixed id: a new call overwrites the notification already shown instead of stacking a second
     * one.
     */
    private static final int NOTIFICATION_ID = 1;

    public static void showFloatingNotification(Class calledfromClass, Context context, String title, String message) {
        NotificationManager notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);

        // Create a notification channel for Android Oreo and higher
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationChannel channel = new NotificationChannel(
                    CHANNEL_ID,
                    "Floating Notification",
                    NotificationManager.IMPORTANCE_HIGH
            );
            // Starts after 0 ms, vibrates 500 ms, pauses 500 ms, then vibrates another 500 ms.
            channel.setVibrationPattern(new long[]{0, 500, 500, 500});
            channel.enableLights(true);
            channel.setLightColor(Color.RED);
            channel.enableVibration(true);
            notificationManager.createNotificationChannel(channel);
        }

        // Create an intent for the notification
        Intent intent = new Intent(context, calledfromClass);
        intent.putExtra("showFloatingNotification", true);
        // Request code 0 with FLAG_UPDATE_CURRENT reuses one pending intent and refreshes its
        // extras each time. FLAG_IMMUTABLE stops the receiver from changing the intent.
        PendingIntent pendingIntent = PendingIntent.getActivity(
                context,
                0,
                intent,
                PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE
        );

        // The custom layout is used for both the collapsed view and the heads-up view.
        RemoteViews contentView = new RemoteViews(context.getPackageName(), R.layout.vivawallet_pay);

        // Below Android O the layout's text and icon are not set, so it shows whatever the layout
        // itself defines.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            contentView.setTextViewText(R.id.message, message);
            // The OK icon is chosen only when the title contains the literal marker text. Any
            // other title gets the cancel icon, and the small icon follows the same rule.
            contentView.setImageViewResource(R.id.exit_activity, title.contains("Успех") ? R.drawable.ok32 : R.drawable.cancel24);
        }

        // Build the notification
        NotificationCompat.Builder builder = new NotificationCompat.Builder(context, CHANNEL_ID)
                .setContentTitle(title)
                .setContentText(message)
                .setSmallIcon(title.contains("Успех") ? R.drawable.ok32 : R.drawable.cancel24)
                .setCustomContentView(contentView)
                .setCustomHeadsUpContentView(contentView)
                .setPriority(NotificationCompat.PRIORITY_HIGH)
                .setContentIntent(pendingIntent)
                .setOngoing(false)
                .setAutoCancel(true);

        // Show the notification
        notificationManager.notify(NOTIFICATION_ID, builder.build());
    }
}
