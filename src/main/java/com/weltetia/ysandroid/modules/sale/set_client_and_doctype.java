/*
 * Runs the partner and document-type change off the UI thread. onPreExecute calls PreAction, and
 * doInBackground calls the proxy's setPartner. onPostExecute then routes the answer to PostAction
 * or ErrorAction on the UI thread.
 */
package com.weltetia.ysandroid.modules.sale;

import android.content.Context;
import android.os.AsyncTask;

import com.weltetia.ysandroid.MethodProxy;
import com.weltetia.ysandroid.global_threads.IPrePosActions;

/**
 * Sets the client and the document type of the current table's bill. execute takes the partner id
 * and the document type id. An empty server answer goes to PostAction, any other text to
 * ErrorAction.
 */
public class set_client_and_doctype extends AsyncTask<Integer, Void, String> {

    private final Context context;
    private final IPrePosActions pre_pos_actions;
    private final String docEditList;
    /**
     * Written on the background thread and read in onPostExecute; it is set only when setPartner
     * throws.
     */
    private String errorMessage = null;

    public set_client_and_doctype(Context context, IPrePosActions pre_pos_actions, String docEditList) {
        this.context = context;
        this.pre_pos_actions = pre_pos_actions;
        this.docEditList = docEditList;
    }

    @Override
    protected void onPreExecute() {
        if (pre_pos_actions != null)
            pre_pos_actions.PreAction();
    }

    @Override
    protected String doInBackground(Integer... params) {
        try {
            // params must hold at least two values, partner id first; fewer throw, and the
            // exception's message is reported as the error.
            return MethodProxy.GetProxy().setPartner(params[0], params[1], docEditList);
        } catch (Exception e) {
            errorMessage = e.getMessage();
        }
        return null;
    }

    @Override
    protected void onPostExecute(String result) {
        if (pre_pos_actions == null)
            return;

        // null means no answer: the caught message goes to ErrorAction, or null when nothing was
        // caught.
        if (result == null)
            pre_pos_actions.ErrorAction(errorMessage);
        else if (result.isEmpty())
            pre_pos_actions.PostAction(result);
        else
            pre_pos_actions.ErrorAction(result);
    }
}
