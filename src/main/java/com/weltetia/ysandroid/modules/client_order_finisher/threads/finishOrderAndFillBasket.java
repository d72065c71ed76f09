/*
 * Runs a finish-order call for a set of documents and their stock items off the UI thread,
 * bracketed by the optional callback's PreAction and PostAction. The constructor stores the ids,
 * stocks and callback. onPreExecute fires PreAction on the UI thread, and doInBackground calls
 * MethodProxy.finishClientOrder and checks error_info.error_text. onPostExecute then passes the
 * resulting string to PostAction. That string is the raw response on success and the error text
 * otherwise, so the callback has to tell the two apart itself.
 */
package com.weltetia.ysandroid.modules.client_order_finisher.threads;

import android.content.Context;
import android.os.AsyncTask;

import com.weltetia.ysandroid.MethodProxy;
import com.weltetia.ysandroid.global_threads.IPrePosActions;
import com.weltetia.ysandroid.modules.document_checker.classes.stocks_item;

import java.util.ArrayList;
import java.util.concurrent.Executor;

import org.json.JSONObject;

public class finishOrderAndFillBasket  extends AsyncTask<Object, Void, String> {

    final Context context;
    final ArrayList<Long> doc_ids;
    final ArrayList<stocks_item> stocks;
    private IPrePosActions<String> pre_pos_actions = null;
    public finishOrderAndFillBasket(IPrePosActions<String> pre_pos_actions,Context ctx, ArrayList<Long> doc_ids, ArrayList<stocks_item> stocks) {
        this.pre_pos_actions = pre_pos_actions;
        this.context = ctx;
        this.doc_ids = doc_ids;
        this.stocks = stocks;
    }


    @Override
    protected void onPreExecute() {
        if(this.pre_pos_actions != null) this.pre_pos_actions.PreAction();
    }

    @Override
    protected String doInBackground(Object... prms) {
        try{
            MethodProxy webService = MethodProxy.GetProxy();
            String response = webService.finishClientOrder(this.doc_ids,this.stocks);
            JSONObject json = new JSONObject(response);
            JSONObject error_info = json.getJSONObject("error_info");
            if(!error_info.getString("error_text").isEmpty()) throw new Exception(error_info.getString("error_text"));
            return response;
        } catch (Exception e) {
            // A null message, which some exceptions carry, makes onPostExecute skip PostAction
            // entirely.
            return e.getMessage();
        }
    }

    @Override
    protected void onPostExecute(String data) {
        if (data == null) return;
        if(this.pre_pos_actions != null) this.pre_pos_actions.PostAction(data);
    }

    public void executeOnExecutor(Executor executor, String s) {}
}
