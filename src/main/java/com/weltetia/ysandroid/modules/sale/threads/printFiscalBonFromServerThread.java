/*
 * Asks the server through MethodProxy to print the fiscal receipt for one stored document on a
 * given cash register and account, off the UI thread. The optional callbacks are told before the
 * request and get the SellFinishReturnData afterwards, with any failure recorded in it as an
 * error.
 */
package com.weltetia.ysandroid.modules.sale.threads;

import android.content.Context;
import android.os.AsyncTask;

import com.weltetia.ysandroid.MethodProxy;
import com.weltetia.ysandroid.R;
import com.weltetia.ysandroid.interfaces.AsyncTaskActions;
import com.weltetia.ysandroid.modules.sale.models.SellFinishReturnData;

public class printFiscalBonFromServerThread extends AsyncTask<Integer, Void, SellFinishReturnData> {

    private final Context context;
    private final AsyncTaskActions<SellFinishReturnData> asyncTaskActions;
    private final long doc_id;
    private final int account_id, kasa_id;

    public printFiscalBonFromServerThread(Context context, long doc_id, int account_id, int kasa_id, AsyncTaskActions<SellFinishReturnData> asyncTaskActions) {
        this.context = context;
        this.doc_id = doc_id;
        this.account_id = account_id;
        this.kasa_id = kasa_id;
        this.asyncTaskActions = asyncTaskActions;
    }

    @Override
    protected void onPreExecute() {
        if (asyncTaskActions != null)
            this.asyncTaskActions.PreAction();
    }

    @Override
    protected SellFinishReturnData doInBackground(Integer... integers) {
        String message = "";
        SellFinishReturnData sell_finish_data = new SellFinishReturnData("", "", true);
        // The first execute argument is only a presence check and isn't sent; when it is null the
        // document-init error is returned without calling the server.
        if (integers[0] == null) {
            message = context.getString(R.string.err_document_init);
            sell_finish_data.setError(message);
            return sell_finish_data;
        }


        try {
            // The proxy takes doc_id, kasa_id, account_id, an order unlike the constructor's; on
            // an exception the default result built above carries the message.
            sell_finish_data = MethodProxy.GetProxy().printFiscalBon(doc_id, kasa_id, account_id);
        } catch (Exception e) {
            message = e.getMessage();
            sell_finish_data.setError(message);
        }

        return sell_finish_data;
    }

    @Override
    protected void onPostExecute(SellFinishReturnData s) {
        if (asyncTaskActions != null)
            asyncTaskActions.PostAction(s);
    }
}
