/*
 * Posts a JSONObject to the finish-brak server call in the background and hands PostAction the
 * whole server reply rather than a parsed error field.
 */
package com.weltetia.ysandroid.modules.brak.Threads;

import android.content.Context;
import android.os.AsyncTask;

import com.weltetia.ysandroid.MethodProxy;
import com.weltetia.ysandroid.global_threads.IPrePosActions;

import org.json.JSONObject;

public class FinishBrak extends AsyncTask<JSONObject, Void, String>
{
    final Context context;

    private IPrePosActions<String> pre_pos_actions = null;

    public FinishBrak(Context context, IPrePosActions<String> ppa)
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
    protected String doInBackground(JSONObject... jsons)
    {
        try
        {
            String server_response = MethodProxy.GetProxy().FinishBrak(jsons[0]);

            // No parsing is done here; PostAction receives the reply string as it came back.
            return server_response;
        } catch (Exception e)
        {
            // On failure there is no reply to append, so only the exception text and the separator
            // are passed on.
            return e + "   | __ |   ";
        }
    }

    @Override
    protected void onPostExecute(String error)
    {
        // A null result, for example a null reply from the proxy, skips PostAction.
        if(error == null) return;

        if(this.pre_pos_actions != null) pre_pos_actions.PostAction(error);
    }
}
