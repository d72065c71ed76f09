/*
 * Fetches the stock items of one protocol, whose Long ID is passed to execute, through
 * MethodProxy.getProtocolItems on a worker thread. Unlike the transfer-stock tasks, onPostExecute
 * passes the whole ProxyReturnData to PostAction only on success. It routes both proxy errors and
 * a null response to ErrorAction.
 */
package com.weltetia.ysandroid.threads.orders_delivery;

import android.content.Context;
import android.os.AsyncTask;

import com.weltetia.ysandroid.MethodProxy;
import com.weltetia.ysandroid.application.models.ProxyReturnData;
import com.weltetia.ysandroid.data_types.orders_delivery.protocol_stock_data;
import com.weltetia.ysandroid.global_threads.IPrePosActions;

import java.util.ArrayList;

public class ProtocolDataInfoThread extends AsyncTask<Long, Void, ProxyReturnData<ArrayList<protocol_stock_data>>> {

    private final Context context;
    private IPrePosActions<ProxyReturnData<ArrayList<protocol_stock_data>>> actions = null;

    public ProtocolDataInfoThread(Context c, IPrePosActions<ProxyReturnData<ArrayList<protocol_stock_data>>> actions) {
        this.context = c;
        this.actions = actions;
    }

    @Override
    protected void onPreExecute() {
        if(actions != null)
            actions.PreAction();
    }

    @Override
    protected ProxyReturnData<ArrayList<protocol_stock_data>> doInBackground(Long... params) {

        try{
            MethodProxy mp = MethodProxy.GetProxy();

            // Only the first execute argument is read; calling execute with none throws
            // ArrayIndexOutOfBoundsException, which the catch turns into an error result.
            return mp.getProtocolItems(params[0]);
        }catch(Exception e){
            return new ProxyReturnData<>(e.getMessage());
        }
    }

    @Override
    protected void onPostExecute(ProxyReturnData<ArrayList<protocol_stock_data>> response) {
        if(actions != null){
            try {
                // Any exception thrown inside this try, including one from PostAction itself,
                // reaches ErrorAction with its message.
                if(response != null){
                    if(response.hasError()){
                        throw new Exception(response.getError());
                    }
                    actions.PostAction(response);
                }else{
                    throw new Exception("Invalid protocol data");
                }
            }catch(Exception e){
                actions.ErrorAction(e.getMessage());
            }
        }
    }
}
