package com.weltetia.ysandroid;

import android.os.AsyncTask;

import com.weltetia.ysandroid.global_threads.IPrePosActions;

/**
 * Runs PreAction, waits a while in the background, then runs PostAction(null), both on the UI
 * thread. Used to show the last added stock for a moment.
 */
public class StockInfoTimeout extends AsyncTask<Void, Void, Void> {
    private static final long TIMEOUT_MS = 2000;

    private final IPrePosActions pre_pos_actions;

    public StockInfoTimeout(IPrePosActions pre_pos_actions) {
        this.pre_pos_actions = pre_pos_actions;
    }

    @Override
    protected void onPreExecute() {
        if (pre_pos_actions != null)
            pre_pos_actions.PreAction();
    }

    @Override
    protected Void doInBackground(Void... voids) {
        try {
            Thread.sleep(TIMEOUT_MS);
        } catch (InterruptedException ignored) {
        }
        return null;
    }

    @Override
    protected void onPostExecute(Void result) {
        if (pre_pos_actions != null)
            pre_pos_actions.PostAction(null);
    }
}
