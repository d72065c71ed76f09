/*
 * Loads groups for the Integer in values[0] through MethodProxy, passing the serverSync flag, and
 * returns a CursorReturnData. On the UI thread an error string goes to ErrorAction and data goes
 * to PostAction; the raw IPrePosActions type means PostAction receives an untyped value.
 */
package com.weltetia.ysandroid.global_threads;

import android.os.AsyncTask;

import com.weltetia.ysandroid.MethodProxy;
import com.weltetia.ysandroid.application.models.CursorReturnData;

public class SaleGroupsTask extends AsyncTask<Integer, Void, CursorReturnData> {
    private final IPrePosActions actions;
    private final boolean serverSync;

    public SaleGroupsTask(boolean _serverSync, IPrePosActions _pre_pos_actions) {
        actions = _pre_pos_actions;
        serverSync = _serverSync;
    }

    @Override
    protected void onPreExecute() {
        if (actions != null) {
            actions.PreAction();
        }
    }

    @Override
    protected CursorReturnData doInBackground(Integer... values) {
        try {
            MethodProxy proxy = MethodProxy.GetProxy();
            // The caller must pass at least one Integer, since values[0] is read.
            CursorReturnData crd = proxy.groups(values[0], serverSync);
            System.out.println("1");
            return crd;
        } catch (Exception e) {
            System.out.println("5");
            e.printStackTrace();
            // A failure becomes null data plus the exception message, which onPostExecute sends to
            // ErrorAction.
            return new CursorReturnData(null, e.getMessage());
        }
    }

    @Override
    protected void onPostExecute(CursorReturnData response) {
        // A null result is possible only when the proxy itself returns null; no callback runs in
        // that case.
        if (response == null) {
            return;
        }
        System.out.println("6");
        if (actions != null) {
            // getError must not be null; only an exactly empty string counts as success and
            // reaches PostAction.
            if (response.getError().compareTo("") != 0) {
                actions.ErrorAction(response.getError());
            } else {
                System.out.println("7");
                actions.PostAction(response.getData());
            }
        }
    }
}
