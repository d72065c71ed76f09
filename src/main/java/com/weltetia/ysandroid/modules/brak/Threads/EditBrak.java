/*
 * Sends one StockBrakInfo to the server as an edit in the background. PreAction is called first,
 * and the response's "error" field, or the failure text, goes to PostAction.
 */
package com.weltetia.ysandroid.modules.brak.Threads;

import android.content.Context;
import android.os.AsyncTask;

import com.weltetia.ysandroid.MethodProxy;
import com.weltetia.ysandroid.global_threads.IPrePosActions;
import com.weltetia.ysandroid.modules.brak.classes.StockBrakInfo;

import org.json.JSONObject;

public class EditBrak extends AsyncTask<StockBrakInfo, Void, String>
{
    final Context context;

    private IPrePosActions<String> pre_pos_actions = null;

    public EditBrak(Context context, IPrePosActions<String> ppa)
    {
        this.context = context;
        pre_pos_actions = ppa;
    }

    @Override
    protected void onPreExecute()
    {
        if(this.pre_pos_actions != null) pre_pos_actions.PreAction();
    }

    @Override
    protected String doInBackground(StockBrakInfo... stocks)
    {
        String server_response = "";

        try
        {
            // Only the first argument is used; calling execute with no argument throws here, and
            // the exception text is returned instead.
            server_response = MethodProxy.GetProxy().EditBrak(stocks[0]);

            return new JSONObject(server_response).getString("error");
        } catch (Exception e)
        {
            // When parsing fails rather than the call, the raw server reply follows the separator,
            // so the callback sees what came back.
            return e + "   | __ |   " + server_response;
        }
    }

    @Override
    protected void onPostExecute(String error)
    {
        // A null result skips PostAction entirely.
        if(error == null) return;

        if(this.pre_pos_actions != null) pre_pos_actions.PostAction(error);
    }
}
