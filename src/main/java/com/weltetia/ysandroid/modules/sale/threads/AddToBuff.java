/*
 * Sends a list of sale-buffer items to the server on a background thread and returns an
 * AddToBuffReponse holding the buffer id from the server and an error text. doInBackground runs
 * the server call under a lock shared by every AddToBuff instance, so concurrent tasks post their
 * items one at a time. onPostExecute then passes the outcome to two optional listeners:
 * IManagePosAction gets success or the error text, and AsyncTaskActions gets the whole response
 * object.
 */
package com.weltetia.ysandroid.modules.sale.threads;

import android.content.Context;
import android.os.AsyncTask;

import com.weltetia.ysandroid.MethodProxy;
import com.weltetia.ysandroid.YsList;
import com.weltetia.ysandroid.application.models.SellBuffData;
import com.weltetia.ysandroid.interfaces.AsyncTaskActions;

import org.json.JSONObject;

public class AddToBuff extends AsyncTask<YsList<SellBuffData>, Void, AddToBuffReponse> {
    /**
     * Static, so one lock covers all instances of this task, not just this one.
     */
    private static final Object bufferLocker = new Object();
    private final Context context;
    private final AsyncTaskActions<AddToBuffReponse> asyncTaskActions;
    private final IManagePosAction actions;

    public AddToBuff(IManagePosAction actions, Context context, AsyncTaskActions<AddToBuffReponse> asyncTaskActions) {
        this.actions = actions;
        this.context = context;
        this.asyncTaskActions = asyncTaskActions;
    }

    @Override
    protected void onPreExecute() {
    }

    @SafeVarargs
    @Override
    protected final AddToBuffReponse doInBackground(YsList<SellBuffData>... buffer) {
        // Starts with id 0 and an empty error; onPostExecute reads an empty error as success.
        AddToBuffReponse response = new AddToBuffReponse(0, "");
        try {
            if (buffer[0] == null) {
                response.error = "Няма подадена стока";
                return response;
            }
            synchronized (bufferLocker) {
                JSONObject resp = MethodProxy.GetProxy().addStockToBuffer(buffer[0]);
                // buff_id is read before the result flag, so a failed call still returns the id
                // the server sent; a missing key makes getLong throw, and the catch turns that
                // into the error text.
                response.buff_id = resp.getLong("buff_id");
                if (!resp.getBoolean("result")) {
                    response.error = resp.getString("error");
                    return response;
                }
                return response;
            }
        } catch (Exception ex) {
            // Falls back to toString when the message is null, so a failure never leaves the error
            // empty and is never reported as success.
            response.error = ex.getMessage() != null ? ex.getMessage() : ex.toString();
            return response;
        }
    }

    @Override
    protected void onPostExecute(AddToBuffReponse item) {
        if (actions != null) {
            if (item.error.length() == 0) {
                actions.OnSuccess();
            } else {
                actions.OnError(item.error);
            }
        }
        if (asyncTaskActions != null) {
            try {
                // Exceptions from the listener are printed rather than thrown on the main thread.
                this.asyncTaskActions.PostAction(item);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }
}
