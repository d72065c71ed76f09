/*
 * Adds a stock item to the brak on the server in the background. The quantity given to execute is
 * written into the stock held since construction, then the stock is sent. The response's "error"
 * field, or the failure text, is reported through PostAction after PreAction has run at the start.
 */
package com.weltetia.ysandroid.modules.brak.Threads;

import android.content.Context;
import android.os.AsyncTask;

import com.weltetia.ysandroid.MethodProxy;
import com.weltetia.ysandroid.global_threads.IPrePosActions;
import com.weltetia.ysandroid.modules.brak.classes.StockBrakInfo;

import org.json.JSONObject;

public class addBrak extends AsyncTask<Double, Void, String>
{
    final Context context;

    /**
     * This object is modified in doInBackground, so the caller's StockBrakInfo carries the new
     * quantity afterwards.
     */
    final StockBrakInfo stock;

    private IPrePosActions<String> pre_pos_actions = null;

    public addBrak(StockBrakInfo s, Context c, IPrePosActions<String> ppa)
    {
        this.stock = s;
        this.context = c;
        pre_pos_actions = ppa;
    }

    @Override
    protected void onPreExecute()
    {
        if(this.pre_pos_actions != null) pre_pos_actions.PreAction();
    }

    @Override
    protected String doInBackground(Double... q)
    {
        String server_response = "";

        try
        {
            MethodProxy proxy = MethodProxy.GetProxy();

            // The quantity is set on the worker thread before the proxy call. Calling execute with
            // no value throws here, which leaves the stock unchanged and returns the exception
            // text.
            stock.setQuantity(q[0]);

            server_response = proxy.AddBrak(stock);

            // Only the "error" field of the reply is passed on; a reply without it lands in the
            // catch together with the raw text.
            return new JSONObject(server_response).getString("error");
        } catch (Exception e)
        {
            return e + "   | __ |   " + server_response;
        }
    }

    @Override
    protected void onPostExecute(String error)
    {
        if(error == null) return;

        if(this.pre_pos_actions != null) pre_pos_actions.PostAction(error);
    }
}
