/*
 * Fetches additional-stock text from the server in the background for the id passed as the first
 * execute argument. Any exception is printed and replaced by an empty string. onPostExecute leaves
 * the result unused.
 */
package com.weltetia.ysandroid.modules.sale.threads;

import android.content.Context;
import android.os.AsyncTask;

import com.weltetia.ysandroid.MethodProxy;

public class AdditionalStocksThread extends AsyncTask<Integer, Void, String> {
    final Context context;

    public AdditionalStocksThread(Context context) {
        this.context = context;
    }


    @Override
    protected void onPreExecute() {
    }

    @Override
    protected String doInBackground(Integer... integers) {
        try {
            return MethodProxy.GetProxy().getAdditionalStocks(integers[0]);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return "";
    }

    @Override
    protected void onPostExecute(String loc) {


    }
}
