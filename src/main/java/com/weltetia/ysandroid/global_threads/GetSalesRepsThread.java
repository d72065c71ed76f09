/*
 * Loads the sales reps list through MethodProxy on a background thread and hands it to
 * IPrePosActions on the UI thread. PreAction runs first, then PostAction and, when there is an
 * error, ErrorAction.
 */
package com.weltetia.ysandroid.global_threads;

import android.os.AsyncTask;

import com.weltetia.ysandroid.MethodProxy;
import com.weltetia.ysandroid.application.models.ProxyReturnData;
import com.weltetia.ysandroid.application.models.SalesRep;

import java.util.ArrayList;

public class GetSalesRepsThread extends AsyncTask<Void, Void, ProxyReturnData<ArrayList<SalesRep>>> {
    private final IPrePosActions<ArrayList<SalesRep>>  actions;

    public GetSalesRepsThread(IPrePosActions<ArrayList<SalesRep>> _actions) {
        actions = _actions;
    }
    @Override
    protected void onPreExecute() {
        if (actions != null)
            actions.PreAction();
    }

    @Override
    protected ProxyReturnData<ArrayList<SalesRep>> doInBackground(Void... voids) {
        try {
            MethodProxy proxy = MethodProxy.GetProxy();
            return proxy.getSalesReps();
        } catch (Exception e) {
            // toString includes the exception class name as well as its message.
            return  new ProxyReturnData<>(e.toString());
        }
    }

    @Override
    protected void onPostExecute(ProxyReturnData<ArrayList<SalesRep>> response) {
        if (actions != null) {
            // PostAction always runs first with whatever data the result holds, including on
            // error; ErrorAction follows only when hasError is true.
            actions.PostAction(response.getData());
            if (response.hasError())
                actions.ErrorAction(response.getError());
        }
    }
}
