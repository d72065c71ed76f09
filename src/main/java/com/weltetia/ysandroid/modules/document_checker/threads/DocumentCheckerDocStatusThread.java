/*
 * Sends a status update for one document through MethodProxy.setDocCheckerDocStatus on a
 * background thread. It passes the first Long given to execute and yields the server's reply
 * string.
 */
package com.weltetia.ysandroid.modules.document_checker.threads;

import android.content.Context;
import android.os.AsyncTask;

import com.weltetia.ysandroid.MethodProxy;

public class DocumentCheckerDocStatusThread extends AsyncTask<Long, Void, String> {
    final Context context;

    public DocumentCheckerDocStatusThread(Context context) {
        super();
        this.context = context;
    }

    @Override
    protected void onPreExecute() {}

    @Override
    protected String doInBackground(Long... params) {
        // Stays empty if the proxy call throws or if execute receives no argument, since reading
        // params[0] then throws inside the try.
        String resultPost = "";
        try {
            MethodProxy methodProxy = MethodProxy.GetProxy();
            resultPost = methodProxy.setDocCheckerDocStatus(params[0]);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return resultPost;
    }

    @Override
    protected void onPostExecute(String response) {
    }
}
