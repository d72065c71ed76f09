/*
 * Looks up stock details for a scanned barcode through the proxy on a background thread and
 * reports them through IPrePosActions. The two constructors differ only in the store: the first
 * passes -1 as the store ID, and the second takes it from the caller. The barcode text and
 * quantity come from BarcodeData, and the price selector is passed through unchanged. Exceptions
 * become a ProxyReturnData holding just the message, and onPostExecute calls PostAction with the
 * data, then ErrorAction if an error is flagged.
 */
package com.weltetia.ysandroid.threads;

import android.content.Context;
import android.os.AsyncTask;

import com.weltetia.ysandroid.MethodProxy;
import com.weltetia.ysandroid.application.models.ProxyReturnData;
import com.weltetia.ysandroid.data_types.BarcodeData;
import com.weltetia.ysandroid.data_types.StockInfoSimple;
import com.weltetia.ysandroid.global_threads.IPrePosActions;

public class StockInfoThread extends AsyncTask<Void, Void, ProxyReturnData<StockInfoSimple>> {

    private final int storeID;
    private final BarcodeData barcodeData;
    private final IPrePosActions<StockInfoSimple> actions;

    private final String priceToShow;


    public StockInfoThread(Context context, BarcodeData barcodeData, String priceToShow, IPrePosActions<StockInfoSimple> actions) {
        this.barcodeData = barcodeData;
        // The store ID is fixed at -1 here, and that value is forwarded to getStockInfo as is.
        this.storeID = -1;
        this.actions = actions;
        this.priceToShow = priceToShow;
    }

    public StockInfoThread(Context context, BarcodeData barcodeData, int storeID, String showPrice, IPrePosActions<StockInfoSimple> actions) {
        this.barcodeData = barcodeData;
        this.storeID = storeID;
        this.priceToShow = showPrice;
        this.actions = actions;
    }

    @Override
    protected void onPreExecute() {
        if (actions != null) actions.PreAction();
    }

    @Override
    protected ProxyReturnData<StockInfoSimple> doInBackground(final Void... voids) {

        try {

            return MethodProxy.GetProxy().getStockInfo(barcodeData.getBarcode(),
                    storeID, barcodeData.getQuantity(), priceToShow);

        } catch (Exception e) {
            return new ProxyReturnData<>(e.getMessage());
        }

    }

    @Override
    protected void onPostExecute(final ProxyReturnData<StockInfoSimple> proxyData) {
        if (actions == null) return;
        actions.PostAction(proxyData.getData());
        if (proxyData.hasError())
            actions.ErrorAction(proxyData.getError());
    }
}
