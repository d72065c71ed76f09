/*
 * Process-wide setup and teardown. onCreate stores a static application context, creates
 * GlobalData once, posts an ongoing notification with id 1 that opens SettingsActivity, and starts
 * ServiceSocket. closeApplication reverses this: it stops the service, cancels the notification
 * through finalize, then calls System.exit. ActivityClean relies on this order when it closes the
 * app.
 */
package com.weltetia.notificationicon;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.graphics.Color;
import android.util.TypedValue;

import com.weltetia.notificationicon.Activities.SettingsActivity;

public class ApplicationSpecifics extends Application {

    /**
     * Null until onCreate runs, so getContext and getThemeColors fail or return null if they are
     * called earlier.
     */
    private static Context context;
    private static final Resources.Theme theme = null;
    private Intent mServiceIntent = null;

    // Methods ---------------------------------------------------------------------------------------------------------
    static public Context getContext() {
        return context;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        context = getApplicationContext();

        // The guard keeps any GlobalData instance that already exists.
        if (GlobalData.data == null) {
            GlobalData.data = new GlobalData(getApplicationContext());
        }
        createNotification();
        createServiceIntent();
    }

    private void createServiceIntent() {
        mServiceIntent = new Intent(this, ServiceSocket.class);
        // The intent is kept in a field so that closeApplication and finalize can stop the same
        // service later.
        startService(mServiceIntent);
    }

    private void createNotification() {
        Intent notificationIntent = new Intent(this, SettingsActivity.class);
        // Request code 1 with FLAG_CANCEL_CURRENT drops any earlier PendingIntent for this
        // activity and creates a new one.
        PendingIntent pendingIntent = PendingIntent.getActivity(getApplicationContext(), 1,
                notificationIntent, PendingIntent.FLAG_CANCEL_CURRENT);

        Notification.Builder builder = new Notification.Builder(this);

        builder.setAutoCancel(false)
                .setContentTitle(getString(R.string.app_notification_title))
                .setContentText(getString(R.string.app_notification_text))
                .setSmallIcon(R.drawable.ic_print_white_24dp)
                .setContentIntent(pendingIntent);

        NotificationManager notificationManager = (NotificationManager) getApplicationContext().getSystemService(Context.NOTIFICATION_SERVICE);

        // From API 26 a notification without a channel is not shown, so the channel is created and
        // linked to the builder only on those versions.
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.O) {
            NotificationChannel mChannel = new NotificationChannel("ys_notification_channel_1",
                    "ys_notification_channel",
                    NotificationManager.IMPORTANCE_HIGH);
            mChannel.setDescription("Yanak Soft notification");
            mChannel.enableLights(true);
            mChannel.setLightColor(Color.RED);
            mChannel.enableVibration(true);
            mChannel.setVibrationPattern(new long[]{100, 200, 300, 400, 500, 400, 300, 200, 400});
            mChannel.setShowBadge(false);
            notificationManager.createNotificationChannel(mChannel);

            builder.setChannelId("ys_notification_channel_1");
        }

        Notification notification = builder.build();
        // ONGOING_EVENT and NO_CLEAR stop the user from swiping the notification away, so only
        // cancel(1) removes it.
        notification.flags = notification.flags | Notification.FLAG_ONGOING_EVENT | Notification.FLAG_NO_CLEAR;
        notificationManager.notify(1, notification);
    }

    /**
     * Resolves a theme attribute to its resource id.
     * @param attrId - attribute to resolve
     * @return resource id of the resolved attribute
     */
    public static int getThemeColors(int attrId) {
        TypedValue typedValue = new TypedValue();
        // With resolveRefs set to true, references are followed to the final value.
        context.getTheme().resolveAttribute(attrId, typedValue, true);
        // This is 0 when the attribute does not resolve to a resource, for example an inline
        // colour literal.
        return typedValue.resourceId;
    }

    public void closeApplication() {
        if(mServiceIntent != null) {
            stopService(mServiceIntent);
        }

        try {
            // finalize is called directly here to cancel the notification and stop the service
            // before exit. If it throws, the catch prints the error and System.exit is skipped.
            this.finalize();
            System.exit(0);
        } catch (Throwable throwable) {
            throwable.printStackTrace();
        }
    }

    @Override
    protected void finalize() throws Throwable {
        NotificationManager notificationManager = (NotificationManager) this.getSystemService(Context.NOTIFICATION_SERVICE);
        notificationManager.cancel(1);

        if (mServiceIntent != null) {
            stopService(mServiceIntent);
        }
        super.finalize();
    }
}
