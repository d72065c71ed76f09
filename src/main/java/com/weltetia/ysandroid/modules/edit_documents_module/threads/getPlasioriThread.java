/*
 * Fetches one list through the proxy on a background thread and delivers the resulting
 * plasiorReturnData to the given AsyncTaskActions. PreAction runs before the fetch and PostAction
 * receives the result afterwards, each only when the actions object is non-null.
 */
package com.weltetia.ysandroid.modules.edit_documents_module.threads;

import android.content.Context;
import android.os.AsyncTask;

import com.weltetia.ysandroid.MethodProxy;
import com.weltetia.ysandroid.interfaces.AsyncTaskActions;
import com.weltetia.ysandroid.modules.edit_documents_module.classes.plasiorReturnData;

import java.util.ArrayList;

public class getPlasioriThread extends AsyncTask<Integer, Void, plasiorReturnData> {

    private final AsyncTaskActions<plasiorReturnData> asyncTaskActions;
    private final Context context;


    public getPlasioriThread(Context context, AsyncTaskActions<plasiorReturnData> asyncTaskActions) {
        this.context = context;
        this.asyncTaskActions = asyncTaskActions;
    }

    @Override
    protected void onPreExecute() {
        if (asyncTaskActions != null)
            asyncTaskActions.PreAction();

    }

    @Override
    protected plasiorReturnData doInBackground(Integer... integers) {
        // Fallback result: an empty list, the plasior tag and an empty error, which the catch
        // replaces with the exception message.
        plasiorReturnData data = new plasiorReturnData("", new ArrayList<>(), plasiorReturnData.plasior);

        try {

            // A throw here leaves data pointing at the fallback, since the assignment never
            // happens.
            data = MethodProxy.GetProxy().getPlasiori();

        } catch (Exception e) {
            data.setError(e.getMessage());
        }
        return data;
    }

    protected void onPostExecute(plasiorReturnData result) {
        if (asyncTaskActions != null)
            asyncTaskActions.PostAction(result);
    }
}
