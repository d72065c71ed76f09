/*
 * Starts ServiceSocket whenever this receiver gets a broadcast, whatever the intent's action.
 */
package com.weltetia.notificationicon;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public class AutoStart extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
        Intent myIntent = new Intent(context, ServiceSocket.class);
        context.startService(myIntent);
    }
}
