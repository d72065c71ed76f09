/*
 * Fetches all order-monitor data for the request list passed to execute in one call, on a
 * background thread, and passes the raw JSON text to PostAction, then OnSuccess. A reply of 50
 * characters or fewer is treated as an error message, and onPostExecute delivers only text that
 * parses as a JSON object.
 */
package com.weltetia.ysandroid.modules.order_monitor.threads;

import android.content.Context;
import android.os.AsyncTask;

import com.weltetia.ysandroid.MethodProxy;
import com.weltetia.ysandroid.global_threads.IPrePosActions;
import com.weltetia.ysandroid.modules.order_monitor.classes.requestData;
import com.weltetia.ysandroid.modules.sale.threads.IManagePosAction;

import java.util.ArrayList;

import org.json.JSONObject;

public class OrderMonitorGetOrdersAllinOneThread extends AsyncTask<ArrayList<requestData>, Void, String> {

    private IManagePosAction actions = null;
    Context context;
    String result_ = "";
    private IPrePosActions<String> pre_pos_actions = null;

    public OrderMonitorGetOrdersAllinOneThread(IManagePosAction actions, Context context, IPrePosActions<String> pre_pos_actions) {
        this.actions = actions;
        this.context = context;
        this.pre_pos_actions = pre_pos_actions;
    }

    @Override
    protected void onPreExecute() {
    }

    @Override
    protected String doInBackground(ArrayList<requestData>... requestObj) {

        try {

            // Only the first list is sent. The reply is also stored in the field result_, which
            // onPostExecute forwards instead of its own parameter.
            result_ = MethodProxy.GetProxy().getOrderMonitorDataAllInOne(requestObj[0]);

            if (result_.length() > 50)
                return result_;
            else
                throw new Exception(result_);

        } catch (Exception ex) {
            reportError(ex.getMessage());
            // The message is returned rather than null, so onPostExecute tries to parse it.
            // Non-JSON text triggers a second reportError there, and a null message makes it
            // return without any callback.
            return ex.getMessage();
        }
    }

    @Override
    protected void onPostExecute(String result_) {

        if (null == result_)
            return;

        try {
            new JSONObject(result_);
        } catch (Exception ex) {
            reportError(result_);
            return;
        }

        if (pre_pos_actions != null)
            pre_pos_actions.PostAction(this.result_);

        if (this.actions != null)
            this.actions.OnSuccess();
    }

    @Override
    protected void onCancelled() {
        context = null;
        actions = null;
        pre_pos_actions = null;
    }

    private void reportError(String message) {
        if (this.actions != null) {
            this.actions.OnError(message);
        }

        if (pre_pos_actions != null)
            pre_pos_actions.ErrorAction(message);
    }
}
