/*
 * Fetches the stock lines of one transfer document on a background thread, keyed by the "doc_id"
 * long in the JSONObject argument. It reports the outcome to the IManagePosAction callback. The
 * proxy result is a list of lists of stock rows. Unlike getDocumentsThread, this task shows no
 * progress dialog, and it turns all exceptions into error results instead of keeping them in a
 * separate failure field.
 */
package com.weltetia.ysandroid.modules.accept_transfer_stocks.threads;

import android.content.Context;
import android.os.AsyncTask;

import com.weltetia.ysandroid.MethodProxy;
import com.weltetia.ysandroid.application.models.ProxyReturnData;
import com.weltetia.ysandroid.global_threads.IPrePosActions;
import com.weltetia.ysandroid.modules.accept_transfer_stocks.classes.stocks_in_doc_accept_transfer_stocks;
import com.weltetia.ysandroid.modules.sale.threads.IManagePosAction;

import java.util.ArrayList;

import org.json.JSONObject;

public class getStocksThread extends  AsyncTask<JSONObject,
        Void, ProxyReturnData<ArrayList<ArrayList<stocks_in_doc_accept_transfer_stocks>>>> {

    private IManagePosAction actions = null;
    private final Context context;
    private final IPrePosActions pre_pos_actions = null;

    public getStocksThread(IManagePosAction actions,Context context){
        this.actions = actions;
        this.context = context;
    }

    @Override
    protected void onPreExecute() {

        if(pre_pos_actions != null){
            pre_pos_actions.PreAction();
        }

    }

    @Override
    protected ProxyReturnData<ArrayList<ArrayList<stocks_in_doc_accept_transfer_stocks>>> doInBackground(JSONObject ... objects ) {
        ProxyReturnData<ArrayList<ArrayList<stocks_in_doc_accept_transfer_stocks>>> pd = new ProxyReturnData<>();
        try{
            // getLong throws if doc_id is missing or not numeric, and the catch turns that into an
            // error result carrying the exception message.
            pd = MethodProxy.GetProxy().getStocks_for_accept_transfer_stocks(context, objects[0].getLong("doc_id"));
        } catch (Exception ex){
            pd = new ProxyReturnData<>(ex.getMessage());
        }

        return pd;
    }

    @Override
    protected void onPostExecute(ProxyReturnData<ArrayList<ArrayList<stocks_in_doc_accept_transfer_stocks>>> pd) {

        if(pre_pos_actions != null){
            pre_pos_actions.PostAction(pd);
        }

        if(pd == null)
            return;

        // Any non-empty error string goes to OnError and stops; only an empty one leads to
        // OnSuccess.
        if(pd.getError().compareTo("") != 0){
            if(actions != null) {
                actions.OnError(pd.getError());
            }
            return;
        }

        if(actions != null){
            actions.OnSuccess();
        }
    }
}
