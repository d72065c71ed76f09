/*
 * Retrieves the user list from the proxy on a background thread and passes the raw text on only if
 * it parses as a JSON array. A reply that fails to parse is thrown as an exception carrying that
 * text, so the server's own message reaches the error callbacks. On success, PostAction runs and
 * then OnSuccess; on failure, OnError runs and then ErrorAction.
 */
package com.weltetia.ysandroid.threads;

import android.content.Context;
import android.os.AsyncTask;

import com.weltetia.ysandroid.MethodProxy;
import com.weltetia.ysandroid.global_threads.IPrePosActions;
import com.weltetia.ysandroid.modules.order_monitor.classes.requestData;
import com.weltetia.ysandroid.modules.sale.threads.IManagePosAction;

import java.util.ArrayList;

import org.json.JSONArray;

public class getAllUsersThread extends AsyncTask<ArrayList<requestData>, Void, String> {

    private IManagePosAction actions = null;
    final Context context;
    String result_ = "";
    private final IPrePosActions<String> pre_pos_actions;


    public getAllUsersThread(IManagePosAction actions, final Context context, final IPrePosActions<String> pre_pos_actions) {
        this.actions = actions;
        this.context = context;
        this.pre_pos_actions = pre_pos_actions;
    }

    @Override
    protected void onPreExecute() {
    }

    @Override
    protected String doInBackground(ArrayList<requestData>... list) {

        try
        {
            // The reply is kept in result_, and onPostExecute later passes this field to
            // PostAction rather than its own argument.
            result_ = MethodProxy.GetProxy().getAllUsers();

            // anything that is not a JSON array is treated as an error message
            try{
                new JSONArray(result_);
            }catch (Exception e){

                throw new Exception(result_);
            }

            return result_;
        }catch (Exception ex){
            reportError(ex.getMessage());
            // Returning null signals failure, which makes onPostExecute skip both success
            // callbacks. reportError above has already run here, on the worker thread.
            return null;
        }
    }

    @Override
    protected void onPostExecute(final String mangTabesResult) {
        if (mangTabesResult == null) return;
        if (pre_pos_actions != null) pre_pos_actions.PostAction(result_);
          if (actions!=null) actions.OnSuccess();
    }

    private void reportError(final String message){
        if (actions!=null) actions.OnError(message);
        if (pre_pos_actions != null) pre_pos_actions.ErrorAction(message);
    }
}
