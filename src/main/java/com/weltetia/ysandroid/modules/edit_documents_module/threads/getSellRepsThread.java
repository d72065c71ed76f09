/*
 * Performs one proxy fetch in an AsyncTask and forwards the plasiorReturnData to a caller-supplied
 * AsyncTaskActions. PreAction fires before the background call and PostAction gets the result on
 * completion; a null actions object skips both.
 */
package com.weltetia.ysandroid.modules.edit_documents_module.threads;

import android.content.Context;
import android.os.AsyncTask;

import com.weltetia.ysandroid.MethodProxy;
import com.weltetia.ysandroid.interfaces.AsyncTaskActions;
import com.weltetia.ysandroid.modules.edit_documents_module.classes.plasiorReturnData;

import java.util.ArrayList;

public class getSellRepsThread extends AsyncTask<Integer, Void, plasiorReturnData> {

    private final AsyncTaskActions<plasiorReturnData> asyncTaskActions;
    private final Context context;


    public getSellRepsThread(Context context, AsyncTaskActions<plasiorReturnData> asyncTaskActions) {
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
        // Fallback result: an empty list, the sellrep tag and an empty error, which the catch
        // fills with the exception message.
        plasiorReturnData data = new plasiorReturnData("", new ArrayList<>(), plasiorReturnData.sellrep);

        try {

            // When this call throws, data is still the fallback, so the caller receives the
            // sellrep tag with the error text.
            data = MethodProxy.GetProxy().getSellReps();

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
