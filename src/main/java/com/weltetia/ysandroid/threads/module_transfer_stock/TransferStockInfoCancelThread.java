/*
 * Cancels the pending transfer-stock info through MethodProxy off the UI thread, taking no
 * arguments, and hands the Boolean outcome to optional IPrePosActions callbacks on the UI thread.
 */
package com.weltetia.ysandroid.threads.module_transfer_stock;

import android.os.AsyncTask;

import com.weltetia.ysandroid.MethodProxy;
import com.weltetia.ysandroid.application.models.ProxyReturnData;
import com.weltetia.ysandroid.global_threads.IPrePosActions;

/**
 * Thread to cancel the transfer stock info
 */
public class TransferStockInfoCancelThread extends AsyncTask<Void, Void, ProxyReturnData<Boolean>> {

    private final IPrePosActions<Boolean> actions;

    public TransferStockInfoCancelThread(IPrePosActions<Boolean> actions){
        this.actions = actions;
    }

    @Override
    protected void onPreExecute() {
        // With a null actions object the cancel still runs, but no callback is told of the
        // outcome.
        if(actions != null)
            actions.PreAction();
    }

    @Override
    protected ProxyReturnData<Boolean> doInBackground(Void... params) {
        try{
            MethodProxy mp = MethodProxy.GetProxy();
            return mp.cancelTransferStockInfo();
        }catch(Exception e){
            return new ProxyReturnData<>(e.getMessage());
        }
    }

    @Override
    protected void onPostExecute(ProxyReturnData<Boolean> response) {
        if(actions != null){
            actions.PostAction(response.getData());
            if(response.hasError())
                actions.ErrorAction(response.getError());
        }
    }
}
