/*
 * Looks up protocol records from a numeric string passed to execute; queryMode decides whether the
 * number is treated as a protocol ID, a protocol number or a client ID. doInBackground parses the
 * string, calls the matching MethodProxy lookup and wraps the list, turning every failure into an
 * error result. onPostExecute passes the whole response to PostAction on success. It sends the
 * message to ErrorAction on an error, a null response or a failing PostAction.
 */
package com.weltetia.ysandroid.threads.orders_delivery;

import android.content.Context;
import android.os.AsyncTask;

import com.weltetia.ysandroid.MethodProxy;
import com.weltetia.ysandroid.application.models.ProxyReturnData;
import com.weltetia.ysandroid.data_types.orders_delivery.protocol_data;
import com.weltetia.ysandroid.global_threads.IPrePosActions;

import java.util.ArrayList;

public class ProtocolsInfoThread extends AsyncTask<String, Void, ProxyReturnData<ArrayList<protocol_data>>> {

    public enum ProtocolQueryMode {
        Id, Number, Client
    }

    private final Context context;
    private final ProtocolQueryMode queryMode;
    private IPrePosActions<ProxyReturnData<ArrayList<protocol_data>>> actions = null;

    public ProtocolsInfoThread(Context c, ProtocolQueryMode queryMode,
                               IPrePosActions<ProxyReturnData<ArrayList<protocol_data>>> actions) {
        this.context = c;
        this.queryMode = queryMode;
        this.actions = actions;
    }

    @Override
    protected void onPreExecute() {

        if(actions != null)
            actions.PreAction();
    }

    @Override
    protected ProxyReturnData<ArrayList<protocol_data>> doInBackground(String... params) {

        try{
            // Inputs longer than 10 characters yield an empty result
            if(params[0].length() > 10){
                ProxyReturnData<ArrayList<protocol_data>> r = new ProxyReturnData<>(
                        new ArrayList<>());
                return r;
            }

            // Non-numeric text such as "12a" throws NumberFormatException, and a null string has
            // already thrown NullPointerException at the length check; the catch turns both into
            // error results.
            long id = Long.parseLong(params[0]);
            MethodProxy mp = MethodProxy.GetProxy();
            ArrayList<protocol_data> protocols = null;

            if(queryMode == ProtocolQueryMode.Id) {
                protocols = mp.getProtocolFromId(id);
            }else if(queryMode == ProtocolQueryMode.Number){
                protocols = mp.getProtocolFromProtocolNumber(id);
            }else if(queryMode == ProtocolQueryMode.Client){
                protocols = mp.getProtocolsFromClient(id);
            }else{
                // A null queryMode also lands here, because it matches none of the comparisons
                // above.
                throw new Exception("Unsupported query mode");
            }

            // A null list from the proxy is reported as an error, while an empty list passes
            // through as success.
            if(protocols == null){
                throw new Exception("Protocol data was not found");
            }

            return new ProxyReturnData<ArrayList<protocol_data>>(protocols);
        }catch(Exception e){
            return new ProxyReturnData<>(e.getMessage());
        }
    }

    @Override
    protected void onPostExecute(ProxyReturnData<ArrayList<protocol_data>> response) {
        if(actions != null){
            try {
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
