/*
 * Loads the list of saloons from the server and reports it through IPrePosActions, then shows a
 * toast for an error or an empty result. The error field is written only in doInBackground's catch
 * block and read in onPostExecute to choose PostAction or ErrorAction. After the listener call, a
 * non-empty error inside the returned data or an empty saloon list produces a toast on the stored
 * context.
 */
package com.weltetia.ysandroid.modules.sale.threads;

import android.content.Context;
import android.os.AsyncTask;
import android.widget.Toast;

import com.weltetia.ysandroid.MethodProxy;
import com.weltetia.ysandroid.R;
import com.weltetia.ysandroid.application.models.SaloonsReturnData;
import com.weltetia.ysandroid.global_threads.IPrePosActions;

public class SaloonsThread extends AsyncTask<Void, Void, SaloonsReturnData> {
    final Context context;
    private final IPrePosActions<SaloonsReturnData> pre_pos_actions;
    /**
     * Stays empty unless the server call throws. An error carried inside the returned data does
     * not set it, so the listener still gets PostAction in that case.
     */
    private String error;

    public SaloonsThread(Context context, IPrePosActions<SaloonsReturnData> pre_pos_actions) {
        this.context = context;
        this.pre_pos_actions = pre_pos_actions;
        error = "";
    }

    @Override
    protected void onPreExecute() {
    }

    @Override
    protected SaloonsReturnData doInBackground(Void... voids) {
        try {
            return MethodProxy.GetProxy().saloons();
        } catch (Exception e) {
            e.printStackTrace();
            String message = e.getMessage() != null ? e.getMessage() : e.toString();
            error = message;
            // When the message is not empty, the getError check below shows the toast and returns
            // before the null data is read.
            return new SaloonsReturnData(null, message);
        }
    }

    @Override
    protected void onPostExecute(SaloonsReturnData results) {
        if (error.isEmpty()) {
            pre_pos_actions.PostAction(results);
        } else {
            pre_pos_actions.ErrorAction(error);
        }
        if (results == null) {
            return;
        }
        // Any non-empty error text from the data is shown and ends processing here.
        if (results.getError().compareTo("") != 0) {
            Toast.makeText(context, results.getError(), Toast.LENGTH_LONG).show();
            return;
        }
        // An empty list gets the localized "no saloons" toast.
        if (results.getData().size() == 0) {
            Toast.makeText(context, R.string.err_store_saloons_na, Toast.LENGTH_LONG).show();
            return;
        }
    }
}
