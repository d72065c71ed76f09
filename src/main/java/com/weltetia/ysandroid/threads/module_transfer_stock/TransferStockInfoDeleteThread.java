/*
 * Deletes one transfer-stock row, chosen by rowId, through MethodProxy on a background thread, and
 * forwards the Boolean result to optional IPrePosActions callbacks on the UI thread.
 */
package com.weltetia.ysandroid.threads.module_transfer_stock;

import android.os.AsyncTask;

import com.weltetia.ysandroid.MethodProxy;
import com.weltetia.ysandroid.application.models.ProxyReturnData;
import com.weltetia.ysandroid.global_threads.IPrePosActions;

public class TransferStockInfoDeleteThread extends AsyncTask<Void, Void, ProxyReturnData<Boolean>> {

    private final IPrePosActions<Boolean> actions;
    /**
     * The row identifier is sent as-is to deleteTransferStockInfo; nothing here checks for zero or
     * negative values.
     */
    private final int rowId;

    public TransferStockInfoDeleteThread(int rowId, IPrePosActions<Boolean> actions){
        this.actions = actions;
        this.rowId = rowId;
    }

    @Override
    protected void onPreExecute() {
        if(actions != null)
            actions.PreAction();
    }

    @Override
    protected ProxyReturnData<Boolean> doInBackground(Void... params) {
        try{
            MethodProxy mp = MethodProxy.GetProxy();
            return mp.deleteTransferStockInfo(rowId);
        }catch(Exception e){
            return new ProxyReturnData<>(e.getMessage());
        }
    }

    @Override
    protected void onPostExecute(ProxyReturnData<Boolean> response) {
        if(actions != null){
            // PostAction runs whatever the outcome; ErrorAction is added only when the response
            // reports an error.
            actions.PostAction(response.getData());
            if(response.hasError())
                actions.ErrorAction(response.getError());
        }
    }
}
