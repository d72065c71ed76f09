/*
 * Looks up transfer-stock info for one item, identified by barcode and stock ID, for a move from a
 * source store to a target store, by calling MethodProxy.getTransferStockInfo on a worker thread.
 * The resulting TransferStockInfo goes to optional IPrePosActions callbacks on the UI thread. It
 * is the same type that TransferStockInfoAddThread takes.
 */
package com.weltetia.ysandroid.threads.module_transfer_stock;

import android.os.AsyncTask;

import com.weltetia.ysandroid.MethodProxy;
import com.weltetia.ysandroid.application.models.ProxyReturnData;
import com.weltetia.ysandroid.data_types.module_transfer_stock.TransferStockInfo;
import com.weltetia.ysandroid.global_threads.IPrePosActions;

public class TransferStockInfoThread extends AsyncTask<Void, Void, ProxyReturnData<TransferStockInfo>> {

    private final IPrePosActions<TransferStockInfo> actions;
    private final String barcode;
    private final int stockID;
    private final int fromStoreID;
    private final int toStoreID;
    /**
     * The value is passed to the proxy untouched as an int; this class gives it no meaning of its
     * own.
     */
    private final int revisionPriceInfo;

    public TransferStockInfoThread(String barcode, int stockID, int fromStoreID, int toStoreID, int revisionPriceInfo,
                                   IPrePosActions<TransferStockInfo> actions){
        this.actions = actions;
        this.barcode = barcode;
        this.stockID = stockID;
        this.fromStoreID = fromStoreID;
        this.toStoreID = toStoreID;
        this.revisionPriceInfo = revisionPriceInfo;
    }

    @Override
    protected void onPreExecute() {
        if(actions != null)
            actions.PreAction();
    }

    @Override
    protected ProxyReturnData<TransferStockInfo> doInBackground(Void... params) {
        try{
            MethodProxy mp = MethodProxy.GetProxy();
            return mp.getTransferStockInfo(barcode, stockID, fromStoreID, toStoreID, revisionPriceInfo);
        }catch(Exception e){
            // Exceptions from GetProxy or from the lookup become a message-based result instead of
            // escaping the worker thread.
            return new ProxyReturnData<>(e.getMessage());
        }
    }

    @Override
    protected void onPostExecute(ProxyReturnData<TransferStockInfo> response) {
        if(actions != null){
            // PostAction receives the data before ErrorAction, also when the call failed.
            actions.PostAction(response.getData());
            if(response.hasError())
                actions.ErrorAction(response.getError());
        }
    }
}
