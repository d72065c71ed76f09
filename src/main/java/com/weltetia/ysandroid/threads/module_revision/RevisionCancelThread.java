package com.weltetia.ysandroid.threads.module_revision;

import android.os.AsyncTask;

import com.weltetia.ysandroid.MethodProxy;
import com.weltetia.ysandroid.application.models.ProxyReturnData;
import com.weltetia.ysandroid.global_threads.IPrePosActions;

/**
 * Cancels the revision for storeId off the UI thread, passing the user and pcname filter flags to
 * the proxy unchanged.
 */
public class RevisionCancelThread extends AsyncTask<Void, Void, ProxyReturnData<Boolean>> {

    //// Private class attributes ////
    private final int storeId;
    private final boolean isUserFilter;
    private final boolean isPcnameFilter;
    private final IPrePosActions<Boolean> actions;

    public RevisionCancelThread(int storeId, boolean isUserFilter, boolean isPcnameFilter, IPrePosActions<Boolean> actions) {
        this.actions = actions;
        this.storeId = storeId;

        this.isUserFilter = isUserFilter;
        this.isPcnameFilter = isPcnameFilter;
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
                              .revisionCancel(this.storeId, this.isUserFilter, this.isPcnameFilter);

        } catch (Exception e) {

            // Errors become part of the result so they surface on the UI thread in onPostExecute.
            return new ProxyReturnData<>(e.getMessage());
        }
    }

    /**
     * Provides the basis for generating a runnable action in the main UI thread
     */
    protected void onPostExecute(ProxyReturnData<Boolean> result) {
        if (this.actions != null) {

            // Called for success and failure alike; on failure ErrorAction follows with the stored
            // message.
            this.actions.PostAction(result.getData());

            if (result.hasError()) {
                this.actions.ErrorAction(result.getError());
            }
        }
    }

}
