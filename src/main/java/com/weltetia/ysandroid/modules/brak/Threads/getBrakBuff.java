/*
 * Fetches the brak buffer from the server in the background. PreAction is called at the start, and
 * the raw reply string goes to PostAction.
 */
package com.weltetia.ysandroid.modules.brak.Threads;

import android.content.Context;
import android.os.AsyncTask;

import com.weltetia.ysandroid.MethodProxy;
import com.weltetia.ysandroid.global_threads.IPrePosActions;

public class getBrakBuff extends AsyncTask<Object, Void, String>
{
    final Context context;

    private IPrePosActions<String> pre_pos_actions = null;

    public getBrakBuff(Context context, IPrePosActions<String> ppa)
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
        try
        {
            String server_response = MethodProxy.GetProxy().getBrakBuff();

            // The reply is returned unparsed and arrives as json_string in onPostExecute.
            return server_response;
        } catch (Exception e)
        {
            // A failure yields exception text instead of JSON, so PostAction can receive a string
            // that is not JSON.
            return e + "   | __ |   ";
        }
    }

    @Override
    protected void onPostExecute(String json_string)
    {
        // A null reply skips PostAction entirely.
        if(json_string == null) return;

        if(this.pre_pos_actions != null) pre_pos_actions.PostAction(json_string);
    }
}
