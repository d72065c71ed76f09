package com.weltetia.ysandroid.threads.module_revision;

import android.os.AsyncTask;

import com.weltetia.ysandroid.MethodProxy;
import com.weltetia.ysandroid.application.models.ProxyReturnData;
import com.weltetia.ysandroid.global_threads.IPrePosActions;

/**
 * Deletes the revision row rowId off the UI thread; the callbacks all run on the UI thread.
 */
public class RevisionDeleteThread extends AsyncTask<Void, Void, ProxyReturnData<Boolean>> {

    //// Private class attributes ////
    private final int rowId;
    private final IPrePosActions<Boolean> actions;

    public RevisionDeleteThread(int rowId, IPrePosActions<Boolean> actions) {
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
    protected ProxyReturnData<Boolean> doInBackground(Void... pars) {

        try {

            return MethodProxy.GetProxy()
                              .revisionDelete(this.rowId);

        } catch (Exception e) {

            // The failure is returned as the result's error; getMessage() may be null.
            return new ProxyReturnData<>(e.getMessage());
        }
    }

    /**
     * Provides the basis for generating a runnable action in the main UI thread
     */
    protected void onPostExecute(ProxyReturnData<Boolean> result) {
        if (this.actions != null) {

            // PostAction precedes ErrorAction and runs on failure too.
            this.actions.PostAction(result.getData());

            if (result.hasError()) {
                this.actions.ErrorAction(result.getError());
            }
        }
    }
}
