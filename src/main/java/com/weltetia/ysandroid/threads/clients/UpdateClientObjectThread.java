package com.weltetia.ysandroid.threads.clients;

import android.os.AsyncTask;

import com.weltetia.ysandroid.MethodProxy;
import com.weltetia.ysandroid.application.models.ClientObject;
import com.weltetia.ysandroid.application.models.ProxyReturnData;
import com.weltetia.ysandroid.global_threads.IPrePosActions;

/**
 * Updates clientObject for clientId through the proxy off the UI thread. Without actions the
 * update still runs, unreported.
 */
public class UpdateClientObjectThread extends AsyncTask<Void, Void, ProxyReturnData<Boolean>> {

    //// Private class attributes ////
    private final int clientId;
    private final ClientObject clientObject;
    private final IPrePosActions<Boolean> actions;

    //// CONSTRUCTOR ////
    public UpdateClientObjectThread(int clientId, ClientObject clientObject, IPrePosActions<Boolean> actions) {
        this.clientId = clientId;
        this.clientObject = clientObject;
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

            return MethodProxy.GetProxy().updateClientObject(this.clientId, this.clientObject);

        } catch (Exception e) {

            // Invoked from the worker thread; getMessage() may return null.
            if (this.actions != null) {
                this.actions.ErrorAction(e.getMessage());
            }
            // The failure fallback still reaches PostAction, after ErrorAction, in onPostExecute
            // on the UI thread.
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
