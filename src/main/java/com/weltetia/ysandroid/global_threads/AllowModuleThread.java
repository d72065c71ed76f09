/*
 * Asks MethodProxy whether the module with the given id is allowed, and passes the Boolean to
 * IPrePosActions on the UI thread, wrapped in PreAction before and PostAction after.
 */
package com.weltetia.ysandroid.global_threads;

import android.os.AsyncTask;

import com.weltetia.ysandroid.MethodProxy;
import com.weltetia.ysandroid.application.models.ProxyReturnData;

public class AllowModuleThread extends AsyncTask<Void, Void, ProxyReturnData<Boolean>> {
    private final IPrePosActions<Boolean> actions;
    private final int moduleId;

    public AllowModuleThread(int _moduleId, IPrePosActions<Boolean> _actions) {
        actions = _actions;
        moduleId = _moduleId;
    }
    @Override
    protected void onPreExecute() {
        if (actions != null)
            actions.PreAction();
    }

    @Override
    protected ProxyReturnData<Boolean> doInBackground(Void... voids) {
        ProxyReturnData<Boolean> result = new ProxyReturnData<>();
        try {
            MethodProxy proxy = MethodProxy.GetProxy();
            result = proxy.isModuleAllowed(moduleId);
        } catch (Exception e) {
            // Turns an exception into a ProxyReturnData that carries its message, so onPostExecute
            // handles a single result shape.
            result = new ProxyReturnData<>(e.getMessage());
        }

        return result;
    }

    @Override
    protected void onPostExecute(ProxyReturnData<Boolean> allow) {
        if (actions != null) {
            // On error the listener gets ErrorAction and then PostAction(null), so it must treat
            // null as separate from false.
            if (allow.hasError()) {
                actions.ErrorAction(allow.getError());
                actions.PostAction(null);
            } else
                actions.PostAction(allow.getData());
        }
    }
}
