/*
 * Submits sale-buffer items to the server in the background through manageStocksInBuffer, using
 * the update flag from the constructor, and reports the outcome to an IManagePosAction. The
 * startThread overloads either wrap a single item in a list or pass a list through, and both
 * reject null before execute is called. All ManageBuff instances share one lock, so their server
 * calls run one at a time. After every run a global refresh broadcast is sent, and then the error
 * string, empty on success, selects the callback.
 */
package com.weltetia.ysandroid.modules.sale.threads;

import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;

import com.weltetia.ysandroid.MethodProxy;
import com.weltetia.ysandroid.YsList;
import com.weltetia.ysandroid.application.models.SellBuffData;

public class ManageBuff extends AsyncTask<YsList<SellBuffData>, Void, String> {
    /**
     * This lock is separate from the one in AddToBuff, so a ManageBuff call and an AddToBuff call
     * can run at the same time.
     */
    private static final Object bufferLocker = new Object();
    private final Context context;
    private final boolean update;
    private final IManagePosAction actions;

    public ManageBuff(Context context, boolean update, IManagePosAction actions) {
        this.context = context;
        this.update = update;
        this.actions = actions;
    }

    /**
     * Throws on null before execute, so the task is never started. Like execute, this may be
     * called only once per instance.
     */
    public void startThread(SellBuffData items) throws Exception {
        if (items == null) {
            throw new Exception("Invalid item (null)");
        }
        YsList<SellBuffData> ysList = new YsList<>();
        ysList.add(items);
        this.execute(ysList);
    }

    public void startThread(YsList<SellBuffData> items) throws Exception {
        if (items == null) {
            throw new Exception("Invalid item (null)");
        }
        this.execute(items);
    }

    @SafeVarargs
    @Override
    protected final String doInBackground(YsList<SellBuffData>... buffer) {
        try {
            synchronized (bufferLocker) {
                // A false return becomes a fixed error text, and an exception becomes its message
                // or its toString.
                if (!MethodProxy.GetProxy().manageStocksInBuffer(buffer[0], update)) {
                    return "Грешка при приключване.";
                }
            }
        } catch (Exception ex) {
            return ex.getMessage() != null ? ex.getMessage() : ex.toString();
        }
        return "";
    }

    @Override
    protected void onPreExecute() {
    }

    @Override
    protected void onPostExecute(String error) {
        try {
            // The broadcast goes out before the callbacks whatever the outcome; a failure to send
            // it is ignored so it cannot stop the callback.
            Intent intent = new Intent();
            intent.putExtra("GlobalRefresh_message", true);
            intent.setAction("com.weltetia.ysandroid.MESSAGE");
            context.sendBroadcast(intent);
        } catch (Exception ignored) {
        }
        // An empty string means success.
        if (error.isEmpty()) {
            actions.OnSuccess();
        } else {
            actions.OnError(error);
        }
    }
}
