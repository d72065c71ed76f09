package com.weltetia.ysandroid.threads.module_revision;

import android.os.AsyncTask;

import com.weltetia.ysandroid.MethodProxy;
import com.weltetia.ysandroid.application.models.ProxyReturnData;
import com.weltetia.ysandroid.data_types.module_revision.RevisionData;
import com.weltetia.ysandroid.global_threads.IPrePosActions;

/**
 * Loads RevisionData for storeId off the UI thread, using revisionPriceInfo and the two filter
 * flags; errors come back in the result.
 */
public class RevisionDataThread extends AsyncTask<Void, Void, ProxyReturnData<RevisionData>> {

    //// Private class attributes ////
    private final int storeId;
    private final int revisionPriceInfo;
    private final boolean isUserFilter;
    private final boolean isPcnameFilter;
    private final IPrePosActions<RevisionData> actions;

    //// CONSTRUCTOR ////
    public RevisionDataThread(int storeId, int revisionPriceInfo, boolean isUserFilter, boolean isPcnameFilter, IPrePosActions<RevisionData> actions) {
        this.storeId = storeId;
        this.revisionPriceInfo = revisionPriceInfo;

        this.isUserFilter = isUserFilter;
        this.isPcnameFilter = isPcnameFilter;
        this.actions = actions;
    }

    /**
     * Provides a function to be called before the thread action in order to configure some things
     */
    @Override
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
    @Override
    protected ProxyReturnData<RevisionData> doInBackground(Void... params) {

        try {

            return MethodProxy.GetProxy()
                              .revisionData(this.storeId, this.revisionPriceInfo, this.isUserFilter, this.isPcnameFilter);

        } catch (Exception e) {

            // toString() is used rather than getMessage(): it is never null and includes the
            // exception class name.
            return new ProxyReturnData<>(e.toString());
        }
    }

    /**
     * Provides the basis for generating a runnable action in the main UI thread
     *
     * @param result The result of the new thread
     */
    @Override
    protected void onPostExecute(ProxyReturnData<RevisionData> result) {
        if (this.actions != null) {

            // Receives the data even when loading failed, before ErrorAction is called; handlers
            // must not assume a usable RevisionData.
            this.actions.PostAction(result.getData());

            if (result.hasError()) {
                this.actions.ErrorAction(result.getError());
            }
        }
    }

}
