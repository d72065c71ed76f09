package com.weltetia.ysandroid.threads.module_revision;

import android.os.AsyncTask;

import com.weltetia.ysandroid.MethodProxy;
import com.weltetia.ysandroid.application.models.ProxyReturnData;
import com.weltetia.ysandroid.data_types.global.BatchInfo;
import com.weltetia.ysandroid.global_threads.IPrePosActions;

import java.util.ArrayList;

/**
 * Fetches the BatchInfo list for rowId off the UI thread; errors are returned, not thrown, and
 * reported from onPostExecute.
 */
public class RevisionBatchInfoThread extends AsyncTask<Void, Void, ProxyReturnData<ArrayList<BatchInfo>>> {

    //// Private class attributes ////
    private final int rowId;
    private final IPrePosActions<ArrayList<BatchInfo>> actions;

    public RevisionBatchInfoThread(int rowId, IPrePosActions<ArrayList<BatchInfo>> actions) {
        this.actions = actions;
        this.rowId = rowId;
    }

    /**
     * Provides a function to be called before the thread action in order to configure some things
     */
    protected void onPreExecute() {
        if (this.actions != null) {
            this.actions.PreAction();
        }
    }

    /**
     * Provides the code that will be processed in the new thread
     *
     * @return The result of the proxy call
     */
    protected ProxyReturnData<ArrayList<BatchInfo>> doInBackground(Void... pars) {

        try {

            return MethodProxy.GetProxy()
                              .revisionGetBatchInfo(this.rowId);

        } catch (Exception e) {

            // getMessage() may be null, so the error text can be null.
            return new ProxyReturnData<>(e.getMessage());
        }
    }

    /**
     * Provides the basis for generating a runnable action in the main UI thread
     */
    protected void onPostExecute(ProxyReturnData<ArrayList<BatchInfo>> result) {
        if (this.actions != null) {

            // Order matters to handlers: PostAction first, even on failure, then ErrorAction.
            this.actions.PostAction(result.getData());

            if (result.hasError()) {
                this.actions.ErrorAction(result.getError());
            }
        }
    }
}
