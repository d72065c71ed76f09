/*
 * Finishes a transfer-acceptance document by id on a background thread via MethodProxy. It reports
 * failure or success to the IManagePosAction callback on the UI thread. Exceptions are kept in the
 * failure field rather than turned into an error result.
 */
package com.weltetia.ysandroid.modules.accept_transfer_stocks.threads;

import android.content.Context;
import android.os.AsyncTask;

import com.weltetia.ysandroid.MethodProxy;
import com.weltetia.ysandroid.application.models.ProxyReturnData;
import com.weltetia.ysandroid.modules.sale.threads.IManagePosAction;

public class finishDocumentThread extends AsyncTask<Long, Void, ProxyReturnData<String>> {

    private IManagePosAction actions = null;
    private final Context context;
    /**
     * Written in doInBackground and read in onPostExecute; AsyncTask runs these in that order, so
     * the stored exception is visible when checked.
     */
    private Exception failure = null;

    public finishDocumentThread(IManagePosAction actions, Context context){
        this.actions = actions;
        this.context = context;
    }

    @Override
    protected void onPreExecute() {
    }

    @Override
    protected ProxyReturnData<String> doInBackground(Long ... id) {
        ProxyReturnData<String> pd = new ProxyReturnData<>();
        try{
            pd = MethodProxy.GetProxy().finish_doc_accept_transfer_strocks(context, id[0]);
        } catch (Exception ex){
            failure = ex;
            return null;
        }

        return pd;
    }

    @Override
    protected void onPostExecute(ProxyReturnData<String> pd) {

        // Checked before pd because an exception leaves pd null, and the null check below would
        // otherwise end silently.
        if(failure != null){
            if(actions != null) {
                actions.OnError(failure.getMessage());
            }
            return;
        }

        if(pd == null)
            return;

        if(pd.getError().compareTo("") != 0){
            if(actions != null) {
                actions.OnError(pd.getError());
            }
            return;
        }

        if(actions != null){
            actions.OnSuccess();
        }
    }
}
