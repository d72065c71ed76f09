/*
 * Adds a stock line to, or removes it from, the acceptance buffer on a background thread,
 * depending on the Boolean passed to execute: true deletes, false inserts. The stock row is fixed
 * at construction. A progress dialog covers the request and is hidden before the IManagePosAction
 * callback learns of success or error.
 */
package com.weltetia.ysandroid.modules.accept_transfer_stocks.threads;

import android.content.Context;
import android.os.AsyncTask;

import com.weltetia.ysandroid.IProgressReporter;
import com.weltetia.ysandroid.MethodProxy;
import com.weltetia.ysandroid.application.dialogs.ProgressDialog;
import com.weltetia.ysandroid.application.models.ProxyReturnData;
import com.weltetia.ysandroid.global_threads.IPrePosActions;
import com.weltetia.ysandroid.modules.accept_transfer_stocks.classes.stocks_in_doc_accept_transfer_stocks;
import com.weltetia.ysandroid.modules.sale.threads.IManagePosAction;

public class manageBuffThread extends AsyncTask<Boolean, Void, ProxyReturnData<String>> {

    private IManagePosAction actions = null;
    private final Context context;
    private final IPrePosActions pre_pos_actions = null;
    private final IProgressReporter progress_reporter = null;
    /**
     * Supplies the whole row for an insert but only its sellbuy id for a delete.
     */
    private final stocks_in_doc_accept_transfer_stocks stocks;

    public manageBuffThread(IManagePosAction actions, Context context,
                            stocks_in_doc_accept_transfer_stocks stocks){
        this.actions = actions;
        this.context = context;
        this.stocks = stocks;
    }

    @Override
    protected void onPreExecute() {

        if(pre_pos_actions != null){
            pre_pos_actions.PreAction();
        }
        ProgressDialog.show(context, "Моля, изчакайте...");
    }

    @Override
    protected ProxyReturnData<String> doInBackground(Boolean... is_delete) {
        ProxyReturnData<String> pd = new ProxyReturnData<>();
        // An exception becomes an error result, which onPostExecute passes to OnError.
        try{

            MethodProxy methodProxy = MethodProxy.GetProxy();
            // Unboxing a null Boolean or reading an empty argument array throws inside the try, so
            // that case also ends as an error result.
            if(is_delete[0]){
                pd = methodProxy.deleteStock_in_buff_for_accept_transfer_strocks(context, stocks.getSellbuy_id());
            } else {
                pd = methodProxy.insertStock_in_buff_for_accept_transfer_strocks(context, stocks);

            }
        } catch (Exception ex){
            pd = new ProxyReturnData<>(ex.getMessage());
        }

        return pd;
    }

    @Override
    protected void onPostExecute(ProxyReturnData<String> pd) {
        // Hidden before the null check, so the dialog closes even when no callback runs.
        ProgressDialog.hide();
        if(pre_pos_actions != null){
            pre_pos_actions.PostAction(pd);
        }

        if(pd == null)
            return;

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
