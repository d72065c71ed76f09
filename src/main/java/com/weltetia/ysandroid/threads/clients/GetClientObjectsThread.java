package com.weltetia.ysandroid.threads.clients;

import android.os.AsyncTask;

import com.weltetia.ysandroid.MethodProxy;
import com.weltetia.ysandroid.application.models.ClientObject;
import com.weltetia.ysandroid.application.models.ProxyReturnData;
import com.weltetia.ysandroid.global_threads.IPrePosActions;

import java.util.ArrayList;

/**
 * Loads the ClientObjects of clientRemoteDBID through the proxy off the UI thread; the list
 * reaches PostAction on the UI thread.
 */
public class GetClientObjectsThread extends AsyncTask<Void, Void, ProxyReturnData<ArrayList<ClientObject>>> {

    //// Private class attributes ////
    private final int clientRemoteDBID;
    private final IPrePosActions<ArrayList<ClientObject>> actions;

    //// CONSTRUCTOR ////
    public GetClientObjectsThread(int clientRemoteDBID, IPrePosActions<ArrayList<ClientObject>> actions) {
        this.clientRemoteDBID = clientRemoteDBID;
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
    protected ProxyReturnData<ArrayList<ClientObject>> doInBackground(Void... voids) {

        try {

            return MethodProxy.GetProxy().getClientObjects(this.clientRemoteDBID);

        } catch (Exception e) {

            // Runs on the worker thread, ahead of PostAction; the message may be null.
            if (this.actions != null) {
                this.actions.ErrorAction(e.getMessage());
            }
            // After a failure PostAction still fires, with the data built from null here, so
            // handlers must accept it.
            return new ProxyReturnData<>(null);
        }
    }

    /**
     * Provides the basis for generating a runnable action in the main UI thread
     */
    protected void onPostExecute(ProxyReturnData<ArrayList<ClientObject>> value) {
        if (this.actions != null) {

            this.actions.PostAction(value.getData());
        }
    }
}
