/*
 * Loads the list of transfer-stock entries through MethodProxy.getTransferStockInfoData on a
 * worker thread and delivers it to optional IPrePosActions callbacks on the UI thread.
 */
package com.weltetia.ysandroid.threads.module_transfer_stock;

import android.os.AsyncTask;

import com.weltetia.ysandroid.MethodProxy;
import com.weltetia.ysandroid.application.models.ProxyReturnData;
import com.weltetia.ysandroid.data_types.module_transfer_stock.TransferStockListEntry;
import com.weltetia.ysandroid.global_threads.IPrePosActions;

import java.util.ArrayList;

/**
 * Returns ArrayList of TransferStockListEntry
 */
public class TransferStockInfoGetDataThread extends AsyncTask<Void, Void, ProxyReturnData<ArrayList<TransferStockListEntry>>> {

    private final IPrePosActions<ArrayList<TransferStockListEntry>> actions;

    public TransferStockInfoGetDataThread(IPrePosActions<ArrayList<TransferStockListEntry>> actions){
        this.actions = actions;
    }

    @Override
    protected void onPreExecute() {
        if(actions != null)
            actions.PreAction();
    }

    @Override
    protected ProxyReturnData<ArrayList<TransferStockListEntry>> doInBackground(Void... params) {
        try{
            MethodProxy mp = MethodProxy.GetProxy();
            return mp.getTransferStockInfoData();
        }catch(Exception e){
            // This task uses toString rather than getMessage, so the error text carries the
            // exception class name and is non-null even when getMessage would return null.
            return new ProxyReturnData<>(e.toString());
        }
    }

    @Override
    protected void onPostExecute(ProxyReturnData<ArrayList<TransferStockListEntry>> response) {
        if(actions != null){
            // PostAction is called with getData before ErrorAction, including when the response
            // holds an error.
            actions.PostAction(response.getData());
            if(response.hasError())
                actions.ErrorAction(response.getError());
        }
    }
}
