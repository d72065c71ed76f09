/*
 * Checks one named permission through MethodProxy on a background thread and reports the answer to
 * IPrePosActions on the UI thread. PreAction runs before the call and PostAction runs after it.
 * Only "urAllowFiscalChange" is recognised; any other name leaves the answer false.
 */
package com.weltetia.ysandroid.global_threads;

import android.os.AsyncTask;

import com.weltetia.ysandroid.MethodProxy;

public class AccessThread extends AsyncTask<Void, Void, Void> {
    private final IPrePosActions<Boolean> pre_pos_actions;
    /**
     * Starts false, so an unknown access name or a failed call reports false.
     */
    private Boolean hasAccess = false;
    private final String accessName;
    private Exception error;

    public AccessThread(String _accessName, IPrePosActions<Boolean> _pre_pos_actions) {
        this.pre_pos_actions = _pre_pos_actions;
        accessName = _accessName;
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
            MethodProxy proxy = MethodProxy.GetProxy();
            switch (accessName) {
                case "urAllowFiscalChange":
                    hasAccess = proxy.canCreateNoFiscalDocs();
                    break;
            }
        } catch (Exception e) {
            // ErrorAction runs later on the UI thread. PostAction still follows on the UI
            // thread, with false.
            error = e;
        }

        return null;
    }

    @Override
    protected void onPostExecute(Void aVoid) {
        // ErrorAction, when needed, always runs before PostAction.
        if (error != null) {
            reportError(error.getMessage());
        }
        if (pre_pos_actions != null) {
            pre_pos_actions.PostAction(hasAccess);
        }
    }

    private void reportError(String err) {
        if (pre_pos_actions != null) {
            pre_pos_actions.ErrorAction(err);
        }
    }
}
