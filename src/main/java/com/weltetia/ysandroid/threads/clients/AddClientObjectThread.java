package com.weltetia.ysandroid.threads.clients;

import android.os.AsyncTask;

import com.weltetia.ysandroid.MethodProxy;
import com.weltetia.ysandroid.application.models.ClientObject;
import com.weltetia.ysandroid.application.models.ProxyReturnData;
import com.weltetia.ysandroid.global_threads.IPrePosActions;

/**
 * Adds clientObject for clientId through the proxy off the UI thread. actions may be null; the
 * call still runs and its result is dropped.
 */
public class AddClientObjectThread extends AsyncTask<Void, Void, ProxyReturnData<Boolean>> {

    //// Private class attributes ////
    private final int clientId;
    private final ClientObject clientObject;
    private final IPrePosActions<Boolean> actions;

    //// CONSTRUCTOR ////
    public AddClientObjectThread(int clientId, ClientObject clientObject, IPrePosActions<Boolean> actions) {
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

            return MethodProxy.GetProxy()
                              .addClientObject(this.clientId, this.clientObject);

        } catch (Exception e) {

            // Runs on the worker thread, not the UI thread; the message may be null.
            if (this.actions != null) {
                this.actions.ErrorAction(e.getMessage());
            }
            // onPostExecute still follows, so PostAction gets this fallback after ErrorAction.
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
