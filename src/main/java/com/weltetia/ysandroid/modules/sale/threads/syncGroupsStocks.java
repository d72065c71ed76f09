/*
 * Reloads product groups from the server after making sure the local database is open, off the UI
 * thread, and marks LoginActivity's groups as loaded on success.
 */
package com.weltetia.ysandroid.modules.sale.threads;

import android.content.Context;
import android.os.AsyncTask;

import com.weltetia.ysandroid.LoginActivity;
import com.weltetia.ysandroid.MethodProxy;
import com.weltetia.ysandroid.application.local_database.LocalDatabase;
import com.weltetia.ysandroid.global_threads.IPrePosActions;

public class syncGroupsStocks extends AsyncTask<Boolean, Void, String> {

    private final Context context;
    private final IPrePosActions<String> pre_pos_actions;
    /**
     * Empty until doInBackground records a failure; onPostExecute picks ErrorAction or PostAction
     * by whether it is still empty.
     */
    private String error;

    public syncGroupsStocks(IPrePosActions<String> pre_pos_actions, Context context) {
        this.context = context;
        this.pre_pos_actions = pre_pos_actions;
        this.error="";
    }

    @Override
    protected void onPreExecute() {
        if (pre_pos_actions != null)
            pre_pos_actions.PreAction();
    }

    @Override
    protected String doInBackground(Boolean... integers) {
        try {
            LocalDatabase.checkDBopen(context);
            MethodProxy.GetProxy().groupsFromServerDb(-1);
            // Set only after the download succeeds, so a failure leaves the flag as it was.
            LoginActivity.hasGroupsLoaded = true;
        } catch (Exception e) {
            error = e.getMessage() != null ? e.getMessage() : e.toString();
        }
        // The result is always null, so PostAction receives null and the outcome travels through
        // error instead.
        return null;
    }

    @Override
    protected void onPostExecute(String message) {
        if(this.error.isEmpty())
            pre_pos_actions.PostAction(message);
        else
            pre_pos_actions.ErrorAction(error);
    }
}
