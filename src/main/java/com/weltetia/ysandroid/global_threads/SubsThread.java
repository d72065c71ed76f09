/*
 * Runs MethodProxy's getSubs on a background thread. The optional PreAction runs before it, and
 * the resulting list or the error text is handed to the callbacks afterwards.
 */
package com.weltetia.ysandroid.global_threads;

import android.content.Context;
import android.os.AsyncTask;

import com.weltetia.ysandroid.MethodProxy;
import com.weltetia.ysandroid.application.models.SubsData;

import java.util.ArrayList;

public class SubsThread extends AsyncTask<Void, Void, ArrayList<SubsData>> {
    private final Context context;
    private final IPrePosActions<ArrayList<SubsData>> pre_pos_actions;
    private String error;

    public SubsThread(Context context, IPrePosActions<ArrayList<SubsData>> pre_pos_actions){
        this.context=context;
        this.pre_pos_actions=pre_pos_actions;
        this.error="";
    }

    @Override
    protected void onPreExecute() {
        if(pre_pos_actions!=null)
            pre_pos_actions.PreAction();
    }

    @Override
    protected ArrayList<SubsData> doInBackground(Void... voids) {
        // Stays null when getSubs throws. In that case error is set and ErrorAction gets the
        // message, not the null list.
        ArrayList<SubsData> subs_list=null;
        try {
            subs_list=MethodProxy.GetProxy().getSubs();

        }catch (Exception ex){
            ex.printStackTrace();
            // Uses toString when the exception has no message, so any failure leaves error
            // non-empty.
            error=ex.getMessage()!=null ? ex.getMessage() : ex.toString();
        }

        return subs_list;
    }

    @Override
    protected void onPostExecute(ArrayList<SubsData> result) {
        if(error.isEmpty())
            pre_pos_actions.PostAction(result);
        else
            pre_pos_actions.ErrorAction(error);
    }
}
