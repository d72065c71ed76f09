package com.weltetia.notificationicon;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

/**
 * Runs the local print server: creating the service starts WS_Server (WebSocket on port 9015),
 * destroying it stops the Bluetooth link and the server, as ActivityClean does.
 */
public class ServiceSocket extends Service {

    @Override
    public void onCreate() {
        super.onCreate();
        if (GlobalData.data == null) {
            GlobalData.data = new GlobalData(getApplicationContext());
        }
        GlobalData.dataServer = new WS_Server();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Restarted by the system if it is killed, so the print server keeps running.
        return START_STICKY;
    }

    @Override
    public void onDestroy() {
        if (WS_Server.mService != null) {
            WS_Server.mService.disconnect(false);
            WS_Server.mService = null;
        }
        if (WS_Server.mAsyncHttpServer != null) {
            WS_Server.mAsyncHttpServer.stop();
            WS_Server.mAsyncHttpServer = null;
        }
        super.onDestroy();
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }
}
