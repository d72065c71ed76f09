/*
 * Sends a revision-add request through the MethodProxy on an AsyncTask background thread and
 * reports to an optional IPrePosActions callback. PreAction runs before the work, doInBackground
 * makes the proxy call and turns any exception into a ProxyReturnData holding the message, and
 * onPostExecute hands the data to PostAction and then any recorded error to ErrorAction.
 */
package com.weltetia.ysandroid.threads.module_revision;

import android.os.AsyncTask;

import com.weltetia.ysandroid.MethodProxy;
import com.weltetia.ysandroid.application.models.ProxyReturnData;
import com.weltetia.ysandroid.global_threads.IPrePosActions;

public class RevisionAddThread extends AsyncTask<Void, Void, ProxyReturnData<Boolean>> {

    //// Private class attributes ////
    private final int storeId;
    private final int stockId;
    private final double availableQuantity;
    private final String batchName;
    /**
     * Not final: the first constructor never sets it, so revisionAdd then receives Java's default
     * of 0.
     */
    private int partida_id;
    private final boolean isUserFilter;
    private final boolean isPcnameFilter;
    private final IPrePosActions<Boolean> actions;

    /**
     * Same as the other constructor but without partida_id, which therefore stays 0.
     */
    public RevisionAddThread(int storeId, int stockId, double availableQuantity, String batchName, boolean isUserFilter, boolean isPcnameFilter, IPrePosActions<Boolean> actions) {
        this.actions = actions;
        this.storeId = storeId;
        this.stockId = stockId;
        this.availableQuantity = availableQuantity;
        this.batchName = batchName;

        this.isUserFilter = isUserFilter;
        this.isPcnameFilter = isPcnameFilter;
    }

    public RevisionAddThread(int storeId, int stockId, double availableQuantity, String batchName, boolean isUserFilter, boolean isPcnameFilter, int partida_id, IPrePosActions<Boolean> actions) {
        this.actions = actions;
        this.storeId = storeId;
        this.stockId = stockId;
        this.availableQuantity = availableQuantity;
        this.batchName = batchName;

        this.isUserFilter = isUserFilter;
        this.isPcnameFilter = isPcnameFilter;
        this.partida_id = partida_id;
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
                              .revisionAdd(this.storeId, this.stockId, this.availableQuantity, this.batchName, this.isUserFilter, this.isPcnameFilter, this.partida_id);

        } catch (Exception e) {

            // The exception is not reported here; its message travels in the result so ErrorAction
            // is called from onPostExecute.
            return new ProxyReturnData<>(e.getMessage());
        }
    }

    /**
     * Provides the basis for generating a runnable action in the main UI thread
     */
    protected void onPostExecute(ProxyReturnData<Boolean> result) {
        // With no actions, the result and any error are dropped.
        if (this.actions != null) {

            // PostAction runs even for a failed call, before ErrorAction, with whatever getData
            // holds for an error result.
            this.actions.PostAction(result.getData());

            if (result.hasError()) {
                this.actions.ErrorAction(result.getError());
            }
        }
    }
}
