/*
 * Fetches a GroupsDataServerB through MethodProxy.GetStockInfo on a background thread, passing the
 * first two Integers given to execute.
 */
package com.weltetia.ysandroid.modules.document_checker.threads;

import android.os.AsyncTask;

import com.weltetia.ysandroid.MethodProxy;
import com.weltetia.ysandroid.application.models.GroupsDataServerB;

public class getStockInfoById extends AsyncTask<Integer, Void, GroupsDataServerB> {

    @Override
    protected void onPreExecute() {
        super.onPreExecute();
    }

    @Override
    protected GroupsDataServerB doInBackground (Integer... id) {
        // The task yields null when the proxy throws or when fewer than two ids are given, so
        // whoever reads the result must handle null.
        GroupsDataServerB getStockInfoResult ;
        try {
            MethodProxy methodProxy = MethodProxy.GetProxy();
            getStockInfoResult = methodProxy.GetStockInfo(id[0], id[1]);
            return getStockInfoResult;
        } catch (Exception e) {
            e.printStackTrace();
        }
        return null;
    }

    @Override
    protected void onPostExecute(GroupsDataServerB getStockInfoResult) {
    }
}
