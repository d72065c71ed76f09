/*
 * Sends an update for the id in the first argument, with the second argument turned into a flag,
 * and yields the server's error text as the task result. onPreExecute is empty and there is no
 * onPostExecute.
 */
package com.weltetia.ysandroid.modules.client_order_finisher.threads;

import android.content.Context;
import android.os.AsyncTask;

import com.weltetia.ysandroid.MethodProxy;

import java.util.concurrent.Executor;

import org.json.JSONObject;

public class setIzpylniavaSeFromUser  extends AsyncTask<Long, Void, String> {

    final Context context;
    public setIzpylniavaSeFromUser(Context ctx) {
        this.context = ctx;
    }



    @Override
    protected void onPreExecute() {

    }

    @Override
    protected String doInBackground(Long... prms) {
        String response_str = "";
        try{
            MethodProxy webService = MethodProxy.GetProxy();
            // The second Long becomes the flag: exactly 1 gives true, and any other value gives
            // false.
            response_str = webService.setIzpylniavaSeUser(prms[0] , ((long)prms[1]==1));
            JSONObject j =  new JSONObject(response_str);
            return j.getString("error");
        } catch (Exception e) {
            return e  + "   | __ |   " + response_str;
        }
    }

    public void executeOnExecutor(Executor executor, String s) {}

}
