package com.weltetia.ysandroid.threads.clients;

import android.os.AsyncTask;

import com.weltetia.ysandroid.MethodProxy;
import com.weltetia.ysandroid.application.models.ClientData;
import com.weltetia.ysandroid.application.models.ProxyReturnData;
import com.weltetia.ysandroid.global_threads.IPrePosActions;

/**
 * Saves clientData for clientRemoteDBID through the proxy off the UI thread. PreAction and
 * PostAction run on the UI thread; ErrorAction does not.
 */
public class UpdateClientThread extends AsyncTask<Void, Void, ProxyReturnData<Boolean>> {

    //// Private class attributes ////
    private final int clientRemoteDBID;
    private final ClientData clientData;
    private final IPrePosActions<Boolean> actions;

    //// CONSTRUCTOR ////
    public UpdateClientThread(int clientRemoteDBID, ClientData clientData, IPrePosActions<Boolean> actions) {
        this.clientRemoteDBID = clientRemoteDBID;
        this.clientData = clientData;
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

            return MethodProxy.GetProxy().updateClient(this.clientRemoteDBID, this.clientData);

        } catch (Exception e) {

            // Worker-thread call; the message may be null for exceptions without one.
            if (this.actions != null) {
                this.actions.ErrorAction(e.getMessage());
            }
            // Keeps onPostExecute running after a failure, so PostAction still fires.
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
