package com.weltetia.ysandroid.threads.clients;

import android.os.AsyncTask;

import com.weltetia.ysandroid.MethodProxy;
import com.weltetia.ysandroid.application.models.ProxyReturnData;
import com.weltetia.ysandroid.global_threads.IPrePosActions;

/**
 * Deletes clientObjectId under clientId through the proxy off the UI thread. A null actions still
 * runs the delete but reports nothing.
 */
public class DeleteClientObjectThread extends AsyncTask<Void, Void, ProxyReturnData<Boolean>> {

    //// Private class attributes ////
    private final int clientId;
    private final int clientObjectId;
    private final IPrePosActions<Boolean> actions;

    //// CONSTRUCTOR ////
    public DeleteClientObjectThread(int clientId, int clientObjectId, IPrePosActions<Boolean> actions) {
        this.clientId = clientId;
        this.clientObjectId = clientObjectId;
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

    @Override
    protected ProxyReturnData<Boolean> doInBackground(Void... voids) {

        try {

            return MethodProxy.GetProxy().deleteClientObject(clientId, clientObjectId);

        } catch (Exception e) {

            // Called on the worker thread; getMessage() may be null.
            if (this.actions != null) {
                this.actions.ErrorAction(e.getMessage());
            }
            // PostAction still runs afterwards on the UI thread with this fallback's data.
            return new ProxyReturnData<>(false);
        }
    }

    /**
     * Provides the basis for generating a runnable action in the main UI thread
     */
    protected void onPostExecute(ProxyReturnData<Boolean> value) {
        if (this.actions != null) {

            this.actions.PostAction(value.getData());
        }
    }
}
