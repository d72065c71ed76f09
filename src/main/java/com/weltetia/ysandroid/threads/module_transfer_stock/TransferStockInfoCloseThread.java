/*
 * Closes a transfer-stock operation between two stores by calling
 * MethodProxy.closeTransferStockInfo on a worker thread, passing a close-method code and a note.
 * PreAction runs on the UI thread, then the proxy call runs, then PostAction runs on the UI
 * thread, followed by ErrorAction if the result holds an error.
 */
package com.weltetia.ysandroid.threads.module_transfer_stock;

import android.os.AsyncTask;

import com.weltetia.ysandroid.MethodProxy;
import com.weltetia.ysandroid.application.models.ProxyReturnData;
import com.weltetia.ysandroid.global_threads.IPrePosActions;

public class TransferStockInfoCloseThread extends AsyncTask<Void, Void, ProxyReturnData<Boolean>> {

    private final IPrePosActions<Boolean> actions;
    private final int fromStoreId;
    private final int toStoreId;
    /**
     * This code is passed to the proxy unchanged; nothing in this class checks its value.
     */
    private final int closeMethod;
    private final String note;

    public TransferStockInfoCloseThread(int fromStoreId, int toStoreId, int closeMethod, String note,
                                         IPrePosActions<Boolean> actions){
        this.actions = actions;
        this.fromStoreId = fromStoreId;
        this.toStoreId = toStoreId;
        this.closeMethod = closeMethod;
        this.note = note;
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
            return mp.closeTransferStockInfo(fromStoreId, toStoreId, closeMethod, note);
        }catch(Exception e){
            return new ProxyReturnData<>(e.getMessage());
        }
    }

    @Override
    protected void onPostExecute(ProxyReturnData<Boolean> response) {
        if(actions != null){
            // On error, PostAction still receives getData before ErrorAction receives the message.
            actions.PostAction(response.getData());
            if(response.hasError())
                actions.ErrorAction(response.getError());
        }
    }
}
