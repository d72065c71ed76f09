/*
 * Loads the transfer documents that match a protocol number on a background thread, showing a
 * progress dialog while the request runs. The caller passes a JSONObject whose "PROTOCOL_NUMBER"
 * string is forwarded to MethodProxy. On the UI thread the dialog is hidden first, and then the
 * IManagePosAction callback gets either an error message or a success notice.
 */
package com.weltetia.ysandroid.modules.accept_transfer_stocks.threads;

import android.content.Context;
import android.os.AsyncTask;

import com.weltetia.ysandroid.MethodProxy;
import com.weltetia.ysandroid.application.dialogs.ProgressDialog;
import com.weltetia.ysandroid.application.models.ProxyReturnData;
import com.weltetia.ysandroid.global_threads.IPrePosActions;
import com.weltetia.ysandroid.modules.accept_transfer_stocks.classes.document_info_accept_trasnfer_stocks;
import com.weltetia.ysandroid.modules.sale.threads.IManagePosAction;

import java.util.ArrayList;

import org.json.JSONObject;

public class getDocumentsThread extends  AsyncTask<JSONObject,
        Void, ProxyReturnData<ArrayList<document_info_accept_trasnfer_stocks>>> {

    private IManagePosAction actions = null;
    private final Context context;
    private final IPrePosActions pre_pos_actions = null;
    private Exception failure = null;

    public getDocumentsThread(IManagePosAction actions,Context context){
        this.actions = actions;
        this.context = context;
    }

    @Override
    protected void onPreExecute() {

        if(pre_pos_actions != null){
            pre_pos_actions.PreAction();
        }

        // Shown before the background work starts and hidden as the first step of onPostExecute,
        // so every run that reaches onPostExecute closes it.
        ProgressDialog.show(context, "Моля, изчакайте...");
    }

    @Override
    protected ProxyReturnData<ArrayList<document_info_accept_trasnfer_stocks>> doInBackground(JSONObject ... objects ) {
        ProxyReturnData<ArrayList<document_info_accept_trasnfer_stocks>> pd = new ProxyReturnData<>();
        try{
            // A missing "PROTOCOL_NUMBER" key or an absent argument throws here. The exception is
            // kept in failure, and pd is set to null to signal it.
            pd = MethodProxy.GetProxy().getDocs_for_accept_transfer_strocks(context, objects[0].getString("PROTOCOL_NUMBER"));
        } catch (Exception ex){
            failure = ex;
            pd = null;
        }

        return pd;
    }

    @Override
    protected void onPostExecute(ProxyReturnData<ArrayList<document_info_accept_trasnfer_stocks>> pd) {
        ProgressDialog.hide();

        // A null pd with no stored failure means the proxy returned null, and then no callback
        // runs.
        if(pd == null) {
            if(failure != null && actions != null) {
                actions.OnError(failure.getMessage());
            }
            return;
        }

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
