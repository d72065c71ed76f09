/*
 * Fetches one page of stocks whose name matches, for one store, through the proxy on a background
 * thread, and delivers it via IPrePosActions. Exceptions from the call are caught and wrapped in a
 * ProxyReturnData that carries only the message, so onPostExecute always receives a result object.
 */
package com.weltetia.ysandroid.threads;

import android.os.AsyncTask;

import com.weltetia.ysandroid.MethodProxy;
import com.weltetia.ysandroid.application.models.ProxyReturnData;
import com.weltetia.ysandroid.data_types.global.StockInfoPagedResult;
import com.weltetia.ysandroid.global_threads.IPrePosActions;

public class FindStocksByNameThread extends AsyncTask<Void, Void, ProxyReturnData<StockInfoPagedResult>> {

    private final IPrePosActions<StockInfoPagedResult> actions;

    /**
     * These paging and filter values go unchanged to findStocksByName, and the task itself does no
     * range checking on them.
     */
    private final int beginRowIndex;
    private final int storeId;
    private final String stockName;
    private final int cntRows;
    private final int stocksCount;

    public FindStocksByNameThread(final int beginRowIndex,
                                  final int storeId,
                                  final String stockName,
                                  final int cntRows,
                                  final int stocksCount,
                                  IPrePosActions<StockInfoPagedResult> actions) {
        this.actions = actions;
        this.beginRowIndex = beginRowIndex;
        this.storeId = storeId;
        this.stockName = stockName;
        this.cntRows = cntRows;
        this.stocksCount = stocksCount;
    }

    @Override
    protected void onPreExecute() {
        if (actions != null) actions.PreAction();
    }

    @Override
    protected ProxyReturnData<StockInfoPagedResult> doInBackground(final Void... voids) {

        try {

            return MethodProxy.GetProxy().findStocksByName(beginRowIndex, storeId, stockName, cntRows, stocksCount);
        } catch (Exception ex) {

            return new ProxyReturnData<>(ex.getMessage());
        }

    }

    @Override
    protected void onPostExecute(final ProxyReturnData<StockInfoPagedResult> proxyData) {
        if (actions == null) return;
        // PostAction runs even when the call failed, and ErrorAction follows it only when an error
        // is flagged, so callers see both calls in that order on failure.
        actions.PostAction(proxyData.getData());
        if (proxyData.hasError()) actions.ErrorAction(proxyData.getError());
    }
}
