/*
 * Runs one proxy call off the UI thread and hands the plasiorReturnData it produces to a
 * caller-supplied AsyncTaskActions. onPreExecute calls PreAction, doInBackground fetches, and
 * onPostExecute passes the result to PostAction; both callbacks are skipped when the actions
 * object is null.
 */
package com.weltetia.ysandroid.modules.edit_documents_module.threads;

import android.content.Context;
import android.os.AsyncTask;

import com.weltetia.ysandroid.MethodProxy;
import com.weltetia.ysandroid.interfaces.AsyncTaskActions;
import com.weltetia.ysandroid.modules.edit_documents_module.classes.plasiorReturnData;

import java.util.ArrayList;

public class getIzpylniteliThread extends AsyncTask<Integer, Void, plasiorReturnData> {

    private final AsyncTaskActions<plasiorReturnData> asyncTaskActions;
    private final Context context;


    public getIzpylniteliThread(Context context, AsyncTaskActions<plasiorReturnData> asyncTaskActions) {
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
        // Fallback result: an empty list, the izpylnitel tag and an empty error, which the catch
        // overwrites with the exception message.
        plasiorReturnData data = new plasiorReturnData("", new ArrayList<>(), plasiorReturnData.izpylnitel);

        try {

            // If the call throws, this assignment never completes, so data still holds the
            // fallback above when the catch sets its error.
            data = MethodProxy.GetProxy().getIzpylniteli();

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
