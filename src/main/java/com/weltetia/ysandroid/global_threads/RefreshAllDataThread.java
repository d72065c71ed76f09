/*
 * Asks MethodProxy to reload stocks and groups on a background thread. On the UI thread it then
 * calls PostAction(null), and after that IManagePosAction.OnError or OnSuccess.
 */
package com.weltetia.ysandroid.global_threads;

import android.content.Context;
import android.os.AsyncTask;

import com.weltetia.ysandroid.MethodProxy;
import com.weltetia.ysandroid.modules.sale.threads.IManagePosAction;

public class RefreshAllDataThread extends AsyncTask<Void, Void, Void> {
    private final IPrePosActions<Void> pre_pos_actions;
    private final IManagePosAction actions;
    private final Context context;
    private String errorMessage;

    public RefreshAllDataThread(Context _context, IPrePosActions<Void> _pre_pos_actions, IManagePosAction actions) {
        this.context = _context;
        this.pre_pos_actions = _pre_pos_actions;
        this.actions = actions;
    }

    @Override
    protected void onPreExecute() {
        if (pre_pos_actions != null) {
            pre_pos_actions.PreAction();
        }
    }

    @Override
    protected Void doInBackground(Void... voids) {
        try {
            MethodProxy.GetProxy().getStocksAndGroups();
        } catch (Exception e) {
            // Kept so onPostExecute can choose between OnError and OnSuccess.
            errorMessage = e.getMessage();
        }
        return null;
    }

    @Override
    protected void onPostExecute(Void aVoid) {
        // Runs on both outcomes and before the result callbacks.
        if (pre_pos_actions != null) {
            pre_pos_actions.PostAction(null);
        }

        if (actions != null) {
            // A null or empty message counts as success, so an exception with a null message ends
            // in OnSuccess.
            if (errorMessage != null && !errorMessage.equals("")) {
                actions.OnError(errorMessage);
            } else {
                actions.OnSuccess();
            }
        }
    }
}
