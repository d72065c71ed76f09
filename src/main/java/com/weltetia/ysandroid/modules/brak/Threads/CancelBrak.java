/*
 * Runs the server-side brak cancel call off the UI thread, wrapped by optional caller callbacks:
 * PreAction before the work starts and PostAction with the outcome afterwards.
 */
package com.weltetia.ysandroid.modules.brak.Threads;

import android.content.Context;
import android.os.AsyncTask;

import com.weltetia.ysandroid.MethodProxy;
import com.weltetia.ysandroid.global_threads.IPrePosActions;

import org.json.JSONObject;

public class CancelBrak extends AsyncTask<Object, Void, String>
{
    final Context context;

    private IPrePosActions<String> pre_pos_actions = null;

    public CancelBrak(Context context, IPrePosActions<String> ppa)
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
    protected String doInBackground(Object... params)
    {
        String server_response = "";

        try
        {
            server_response = MethodProxy.GetProxy().CancelBrak();

            // Only the response's "error" field is returned; a failed call or a reply without that
            // field drops into the catch.
            return new JSONObject(server_response).getString("error");
        } catch (Exception e)
        {
            // If the proxy call itself threw, server_response is still empty, so only the
            // exception text precedes the separator.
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
