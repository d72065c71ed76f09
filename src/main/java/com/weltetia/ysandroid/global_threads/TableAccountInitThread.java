/*
 * Calls MethodProxy's tableAccountInit on a background thread and reports only success or failure.
 * The background step returns a string: empty means success, anything else is the error text.
 */
package com.weltetia.ysandroid.global_threads;

import android.content.Context;
import android.os.AsyncTask;
import android.util.Log;

import com.weltetia.ysandroid.MethodProxy;

public class TableAccountInitThread extends AsyncTask<Void, Void, String> {
    private final Context context;
    /**
     * Raw callback type, since this task produces no data for it.
     */
    private final IPrePosActions actions;

    public TableAccountInitThread(Context context, IPrePosActions actions){
        this.context=context;
        this.actions=actions;
    }

    @Override
    protected void onPreExecute() {
        if(actions!=null)
            actions.PreAction();
    }

    @Override
    protected String doInBackground(Void... voids) {
        try {
            MethodProxy.GetProxy().tableAccountInit();
            return "";
        } catch (Exception ex) {
            Log.e("ERROR",ex.getMessage(),ex);
            // Uses the exception's toString when its message is null, so a failure never returns
            // an empty string.
            return ex.getMessage() != null ? ex.getMessage() : ex.toString();
        }
    }

    @Override
    protected void onPostExecute(String result) {
        // All callbacks are skipped when no actions object was given. On success PostAction gets
        // null because there is no result to pass.
        if(actions!=null){
            if(result.isEmpty())
                actions.PostAction(null);
            else
                actions.ErrorAction(result);
        }
    }
}
