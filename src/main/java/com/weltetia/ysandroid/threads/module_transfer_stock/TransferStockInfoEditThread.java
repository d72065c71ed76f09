/*
 * Updates the quantity and batch name of an existing transfer-stock row on a worker thread through
 * MethodProxy.editTransferStockInfo, then passes the Boolean outcome to optional callbacks on the
 * UI thread.
 */
package com.weltetia.ysandroid.threads.module_transfer_stock;

import android.os.AsyncTask;

import com.weltetia.ysandroid.MethodProxy;
import com.weltetia.ysandroid.application.models.ProxyReturnData;
import com.weltetia.ysandroid.global_threads.IPrePosActions;

public class TransferStockInfoEditThread extends AsyncTask<Void, Void, ProxyReturnData<Boolean>> {

    private final IPrePosActions<Boolean> actions;
    private final int rowId;
    private final double quantity;
    private final String batchName;

    public TransferStockInfoEditThread(int rowId, double quantity, String batchName, IPrePosActions<Boolean> actions){
        this.actions = actions;
        this.rowId = rowId;
        this.quantity = quantity;
        // All three values are fixed at construction, so each edit needs a new task; an AsyncTask
        // instance can only be executed once in any case.
        this.batchName = batchName;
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
            return mp.editTransferStockInfo(rowId, quantity, batchName);
        }catch(Exception e){
            return new ProxyReturnData<>(e.getMessage());
        }
    }

    @Override
    protected void onPostExecute(ProxyReturnData<Boolean> response) {
        if(actions != null){
            // The caller sees PostAction first, even on failure, and then ErrorAction with the
            // message.
            actions.PostAction(response.getData());
            if(response.hasError())
                actions.ErrorAction(response.getError());
        }
    }
}
