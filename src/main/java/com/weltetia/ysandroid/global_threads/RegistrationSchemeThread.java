/*
 * Loads the registration scheme through MethodProxy on a background thread and passes it to
 * IPrePosActions on the UI thread, following the same PreAction, PostAction, ErrorAction order
 * used for sales reps.
 */
package com.weltetia.ysandroid.global_threads;

import android.os.AsyncTask;

import com.weltetia.ysandroid.MethodProxy;
import com.weltetia.ysandroid.application.models.ProxyReturnData;
import com.weltetia.ysandroid.application.models.RegistrationScheme;

public class RegistrationSchemeThread extends AsyncTask<Void, Void, ProxyReturnData<RegistrationScheme>> {
    private final IPrePosActions<RegistrationScheme> actions;

    public RegistrationSchemeThread(IPrePosActions<RegistrationScheme> _actions) {
        actions = _actions;
    }
    @Override
    protected void onPreExecute() {
        if (actions != null)
            actions.PreAction();
    }

    @Override
    protected ProxyReturnData<RegistrationScheme> doInBackground(Void... voids) {
        try {
            MethodProxy proxy = MethodProxy.GetProxy();
            return proxy.getRegistrationScheme();
        } catch (Exception e) {
            return  new ProxyReturnData<>(e.toString());
        }
    }

    @Override
    protected void onPostExecute(ProxyReturnData<RegistrationScheme> result) {
        if (actions != null) {
            // PostAction runs even on error, with whatever data the result holds, and ErrorAction
            // follows it.
            actions.PostAction(result.getData());
            if (result.hasError())
                actions.ErrorAction(result.getError());
        }
    }
}
