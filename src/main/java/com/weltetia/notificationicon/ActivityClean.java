/*
 * Shuts the app down as soon as this activity is created, so it never shows a screen. It stops the
 * WS_Server connection and HTTP server, removes the ongoing notification, closes the task's
 * activities and then exits the process through ApplicationSpecifics.closeApplication.
 */
package com.weltetia.notificationicon;

import android.app.Activity;
import android.app.NotificationManager;
import android.content.Context;
import android.os.Bundle;

public class ActivityClean extends Activity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Any shutdown failure is swallowed so that the notification cancel and the exit below
        // still run.
        try {
            if (WS_Server.mService != null) {
                WS_Server.mService.disconnect(false);
                // Nulling the fields makes a repeated shutdown skip these blocks.
                WS_Server.mService = null;
            }

            if (WS_Server.mAsyncHttpServer != null) {
                WS_Server.globalWsServer.deactivateBluetooth();
                WS_Server.mAsyncHttpServer.stop();
                WS_Server.mAsyncHttpServer = null;
            }
        } catch (Exception ex) {}
        NotificationManager notificationManager = (NotificationManager) this.getSystemService(Context.NOTIFICATION_SERVICE);
        // Id 1 is the id that ApplicationSpecifics posts its undismissable notification under.
        notificationManager.cancel(1);
        // The application reference is taken before finishAffinity, then used to exit the process.
        ApplicationSpecifics app = ((ApplicationSpecifics)getApplication());
        finishAffinity();
        app.closeApplication();
    }
}
