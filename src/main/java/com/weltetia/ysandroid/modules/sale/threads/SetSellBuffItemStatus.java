/*
 * Sets the status of one sale-buffer item (id, newStatus) on the server in the background and
 * passes the outcome to an optional IPrePosActions. The listener always gets PostAction with the
 * data flag first, and then ErrorAction as well if the response reports an error.
 */
package com.weltetia.ysandroid.modules.sale.threads;

import android.content.Context;
import android.os.AsyncTask;

import com.weltetia.ysandroid.MethodProxy;
import com.weltetia.ysandroid.application.models.ProxyReturnData;
import com.weltetia.ysandroid.global_threads.IPrePosActions;

public class SetSellBuffItemStatus extends AsyncTask<Void, Void, ProxyReturnData<Boolean>> {
    private final Context context;
    private final IPrePosActions<Boolean> actions;
    private final int newStatus;
    private final long id;


    public SetSellBuffItemStatus(Context context, long id, int newStatus, IPrePosActions<Boolean> actions) {
        this.context = context;
        this.id = id;
        this.newStatus = newStatus;
        this.actions = actions;

    }

    @Override
    protected final ProxyReturnData<Boolean> doInBackground(Void... v) {
        try {
            return MethodProxy.GetProxy().setSellBuffItemStatus(this.id, newStatus);
        } catch (Exception e) {
            // The exception text is dropped; the listener only sees a false data value.
            return new ProxyReturnData<>(false);
        }
    }

    @Override
    protected void onPostExecute(ProxyReturnData<Boolean> response) {
        if (actions != null) {
            // PostAction runs before ErrorAction, so a listener may receive both for one call.
            actions.PostAction(response.getData());
            if (response.hasError()) {
                actions.ErrorAction(response.getError());
            }
        }
    }
}
