/*
 * Sends a fiscal receipt number and sum for one document to the server through
 * SetFiskalDocStatus0, off the UI thread, and passes the reply text to the optional callbacks.
 */
package com.weltetia.ysandroid.modules.sale.threads;

import android.content.Context;
import android.os.AsyncTask;

import com.weltetia.ysandroid.MethodProxy;
import com.weltetia.ysandroid.R;
import com.weltetia.ysandroid.interfaces.AsyncTaskActions;

public class setDocumentStatus0Thread extends AsyncTask<Integer, Void, String> {

    private final Context context;
    private final AsyncTaskActions<String> asyncTaskActions;
    private final long doc_id;
    private final int account_id, kasa_id;
    private final String fiscal_bon_number;
    private final String fiscal_sum;

    public setDocumentStatus0Thread(Context context, long doc_id, int account_id, int kasa_id, String fiscal_bon_number,String fiscal_sum, AsyncTaskActions<String> asyncTaskActions) {
        this.context = context;
        this.doc_id = doc_id;
        this.account_id = account_id;
        this.kasa_id = kasa_id;
        this.fiscal_bon_number = fiscal_bon_number;
        this.asyncTaskActions = asyncTaskActions;
        this.fiscal_sum=fiscal_sum;
    }

    @Override
    protected void onPreExecute() {
        if (asyncTaskActions != null)
            this.asyncTaskActions.PreAction();
    }

    @Override
    protected String doInBackground(Integer... integers) {
        String message = "";
        // A null first argument returns the document-init error text without calling the server;
        // the argument's value is otherwise unused.
        if (integers[0] == null) {
            message = context.getString(R.string.err_document_init);
            return message;
        }
        try {
            // Arguments go as doc_id, account_id, kasa_id, unlike printFiscalBon; an exception's
            // message is returned in the same String as a server reply, so the callback can't tell
            // them apart by type.
            message = MethodProxy.GetProxy().SetFiskalDocStatus0(doc_id, account_id, kasa_id, fiscal_bon_number,fiscal_sum);
        } catch (Exception e) {
            message = e.getMessage();
        }

        return message;
    }

    @Override
    protected void onPostExecute(String message) {
        if (asyncTaskActions != null)
            asyncTaskActions.PostAction(message);
    }
}
