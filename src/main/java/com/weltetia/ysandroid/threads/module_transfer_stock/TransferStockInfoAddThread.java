/*
 * Adds a transfer-stock entry on a background thread through the shared MethodProxy, then reports
 * back to optional IPrePosActions callbacks. AsyncTask runs onPreExecute on the UI thread,
 * doInBackground on a worker thread, then onPostExecute on the UI thread with the worker's result.
 */
package com.weltetia.ysandroid.threads.module_transfer_stock;

import android.os.AsyncTask;

import com.weltetia.ysandroid.MethodProxy;
import com.weltetia.ysandroid.application.models.ProxyReturnData;
import com.weltetia.ysandroid.data_types.module_transfer_stock.TransferStockInfo;
import com.weltetia.ysandroid.global_threads.IPrePosActions;

public class TransferStockInfoAddThread extends AsyncTask<Void, Void, ProxyReturnData<Boolean>> {

    private final IPrePosActions<Boolean> actions;
    private final TransferStockInfo transferStockInfo;
    /**
     * The quantity is passed to the proxy as given; nothing here checks its range.
     */
    private final double quantity;
    private final String batchName;

    public TransferStockInfoAddThread(TransferStockInfo transferStockInfo, double quantity, String batchName,
                                       IPrePosActions<Boolean> actions){
        this.actions = actions;
        this.transferStockInfo = transferStockInfo;
        this.quantity = quantity;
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
            return mp.addTransferStockInfo(transferStockInfo, quantity, batchName);
        }catch(Exception e){
            return new ProxyReturnData<>(e.getMessage());
        }
    }

    @Override
    protected void onPostExecute(ProxyReturnData<Boolean> response) {
        if(actions != null){
            // PostAction runs first with the data even when the call failed; ErrorAction follows
            // only when hasError is true.
            actions.PostAction(response.getData());
            if(response.hasError())
                actions.ErrorAction(response.getError());
        }
    }
}
