/*
 * Requests order-monitor data for one set of filters on a background thread and hands the raw JSON
 * text to PostAction, then OnSuccess. Any failure, including a reply that is not a JSON object,
 * goes to reportError, and then no success callback runs.
 */
package com.weltetia.ysandroid.modules.order_monitor.threads;

import android.content.Context;
import android.os.AsyncTask;

import com.weltetia.ysandroid.MethodProxy;
import com.weltetia.ysandroid.global_threads.IPrePosActions;
import com.weltetia.ysandroid.modules.sale.threads.IManagePosAction;

import java.text.SimpleDateFormat;
import java.util.Date;

import org.json.JSONObject;

public class OrderMonitorThread extends AsyncTask<Object, Void, String> {

    private IManagePosAction actions = null;
    final Context context;
    String result_ = "";
    private final IPrePosActions<String> pre_pos_actions;

    public OrderMonitorThread(IManagePosAction actions, Context context, IPrePosActions<String> pre_pos_actions) {
        this.actions = actions;
        this.context = context;
        this.pre_pos_actions = pre_pos_actions;
    }

    @Override
    protected void onPreExecute() {
    }

    @Override
    protected String doInBackground(Object... params) {

        try {

            String time_from = null, time_to = null;

            // execute expects eight arguments: params 0 to 4 as Long, 5 and 7 as Date or null, and
            // 6 as Integer, and a wrong type throws ClassCastException into the catch. Dates are
            // formatted in the device's default time zone with no zone suffix, and a null date is
            // sent as an empty string.
            if (params[5] != null)
                time_from = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss").format((Date) params[5]);
            else
                time_from = "";

            if (params[7] != null)
                time_to = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss").format((Date) params[7]);
            else
                time_to = "";

            // The proxy's argument order differs from params: time_from (params[5]) goes between
            // params[4] and params[6], and time_to comes last.
            result_ = MethodProxy.GetProxy().getOrderMonitorData((Long) params[0], (Long) params[1], (Long) params[2],
                    (Long) params[3], (Long) params[4], time_from, (Integer) params[6], time_to);

            try {
                // The parsed object is discarded; this only checks validity, so a non-JSON reply
                // becomes the exception message.
                new JSONObject(result_);
            } catch (Exception ex) {
                throw new Exception(result_);
            }

            return result_;

        } catch (Exception ex) {
            // This runs on the worker thread, so OnError and ErrorAction fire off the UI thread.
            reportError(ex.getMessage());
            // Returning null makes onPostExecute skip PostAction and OnSuccess.
            return null;
        }
    }

    @Override
    protected void onPostExecute(String result_) {
        if (null == result_)
            return;

        if (pre_pos_actions != null)
            pre_pos_actions.PostAction(this.result_);

        if (this.actions != null)
            this.actions.OnSuccess();
    }

    private void reportError(String message) {
        if (this.actions != null) {
            this.actions.OnError(message);
        }
        if (this.pre_pos_actions != null) {
            this.pre_pos_actions.ErrorAction(message);
        }
    }
}
