/*
 * Sends a stock-location change through MethodProxy on a background thread and returns the proxy's
 * reply, or an empty string when the call throws.
 */
package com.weltetia.ysandroid.modules.edit_stock_locations.threads;

import android.content.Context;
import android.os.AsyncTask;

import com.weltetia.ysandroid.MethodProxy;

import java.util.ArrayList;

public class changeStocksLocationThread extends AsyncTask<Object, Void, String> {

    final Context context;

    public changeStocksLocationThread(Context context) {
        this.context = context;
    }

    @Override
    protected void onPreExecute() {
    }

    @SuppressWarnings("unchecked")
    @Override
    protected String doInBackground(Object... data) {

        String s = "";
        try {
            // execute must get the list first and the string second; other types throw
            // ClassCastException, which is caught below and gives an empty result.
            s = MethodProxy.GetProxy().changeStocksLocation((ArrayList) data[0], ((String) data[1]));
        } catch (Exception e) {
            e.printStackTrace();
        }

        return s;
    }

    @Override
    protected void onPostExecute(String result) {
    }

}
