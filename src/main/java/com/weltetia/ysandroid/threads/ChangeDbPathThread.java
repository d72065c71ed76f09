/*
 * Runs the proxy's database-path change on a background thread and hands the resulting text to the
 * caller's callbacks. PreAction runs on the UI thread before the work, then PostAction receives
 * either the server's reply or an exception description.
 */
package com.weltetia.ysandroid.threads;

import android.os.AsyncTask;

import com.weltetia.ysandroid.MethodProxy;
import com.weltetia.ysandroid.global_threads.IPrePosActions;

public class ChangeDbPathThread extends AsyncTask<String, Boolean, String> {

    private final IPrePosActions<String> pre_pos_actions;

    public ChangeDbPathThread(IPrePosActions<String> pre_pos_actions) {
        this.pre_pos_actions = pre_pos_actions;
    }

    @Override
    protected void onPreExecute() {
        if (pre_pos_actions != null) pre_pos_actions.PreAction();
    }

    @Override
    protected String doInBackground(final String... dbpath) {

        try {

            String obj = MethodProxy.GetProxy().changeDbPathInValidateString();
            // An empty reply is replaced by a fixed message, so PostAction never receives an empty
            // string for a successful call.
            if (obj.length() == 0) obj = "Пренасочен към резервния сървър.";
            return obj;
        }catch (Exception ex){
            String msg = ex.getMessage();
            return msg != null ? msg : ex.toString();
        }
    }

    @Override
    protected void onPostExecute(final String storesList) {
        if (storesList == null) return;
        if (pre_pos_actions != null) pre_pos_actions.PostAction(storesList);
    }
}
