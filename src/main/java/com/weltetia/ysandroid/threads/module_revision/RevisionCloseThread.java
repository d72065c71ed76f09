package com.weltetia.ysandroid.threads.module_revision;

import android.os.AsyncTask;

import com.weltetia.ysandroid.MethodProxy;
import com.weltetia.ysandroid.application.models.ProxyReturnData;
import com.weltetia.ysandroid.global_threads.IPrePosActions;

/**
 * Closes the revision for storeId off the UI thread; revisionPriceInfo and both filter flags go to
 * the proxy as given.
 */
public class RevisionCloseThread extends AsyncTask<Void, Void, ProxyReturnData<Boolean>> {

    //// Private class attributes ////
    private final int storeId;
    private final int revisionPriceInfo;
    private final boolean isUserFilter;
    private final boolean isPcnameFilter;
    private final IPrePosActions<Boolean> actions;

    //// CONSTRUCTOR ////
    public RevisionCloseThread(int storeId, int revisionPriceInfo, boolean isUserFilter, boolean isPcnameFilter, IPrePosActions<Boolean> actions) {
        this.actions = actions;
        this.storeId = storeId;
        this.revisionPriceInfo = revisionPriceInfo;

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
                              .revisionClose(this.storeId, this.revisionPriceInfo, this.isUserFilter, this.isPcnameFilter);

        } catch (Exception e) {

            // Wraps the failure as the result's error; the message may be null, so ErrorAction's
            // text may then be null.
            return new ProxyReturnData<>(e.getMessage());
        }
    }

    /**
     * Provides the basis for generating a runnable action in the main UI thread
     */
    protected void onPostExecute(ProxyReturnData<Boolean> result) {
        if (this.actions != null) {

            // Both callbacks run on the UI thread: PostAction always first, ErrorAction only when
            // the result has an error.
            this.actions.PostAction(result.getData());

            if (result.hasError()) {
                this.actions.ErrorAction(result.getError());
            }
        }
    }
}
