/*
 * Polls the server in the background for the unfinished client orders of a given date and turns
 * them into documents. The request JSON supplies date_of_orders, last_doc_id and
 * gen_doc_change_id. The server answer is parsed into an unfinished_orders_response, which also
 * carries the ids the server returns. The response and the parsed JSON are also kept in fields of
 * the task, and onPreExecute does nothing.
 */
package com.weltetia.ysandroid.modules.client_order_finisher.threads;

import android.content.Context;
import android.os.AsyncTask;

import com.weltetia.ysandroid.MethodProxy;
import com.weltetia.ysandroid.modules.client_order_finisher.classes.unfinished_orders_response;
import com.weltetia.ysandroid.modules.document_checker.classes.documents;
import com.weltetia.ysandroid.modules.document_checker.classes.stocks_item;

import java.util.ArrayList;
import java.util.concurrent.Executor;

import org.json.JSONArray;
import org.json.JSONObject;

public class getUnfinishedClientOrders  extends AsyncTask<JSONObject, Void, unfinished_orders_response> {

    Double docnumber;
    unfinished_orders_response response = null;
    JSONObject returnData = null;

    final Context context;

    public getUnfinishedClientOrders(Context ctx) {
        this.context = ctx;
    }



    @Override
    protected void onPreExecute() {

    }

    @Override
    protected unfinished_orders_response doInBackground(JSONObject... prms) {
        ArrayList<documents> return_data = new ArrayList<>();
        String response_str = "";
        returnData = null;
        // Starts with has_change false and both ids at 0; only last_doc_id is then copied from the
        // request, before the network call, so it survives an early return.
        response = new unfinished_orders_response(return_data , false , 0,0, "");
        try{
            response.setLast_doc_id(prms[0].getLong("last_doc_id"));
            MethodProxy webService = MethodProxy.GetProxy();
            response_str = webService.getUnfinishedClietOrders(prms[0].getString("date_of_orders"),prms[0].getLong("last_doc_id"),prms[0].getLong("gen_doc_change_id"));
            returnData = new JSONObject(response_str);
            // A non-empty error field ends the call with the empty list and has_change still
            // false.
            if(returnData.getString("error").length() > 0){
                response.setError(returnData.getString("error"));
                return response;
            }
            // With no change, the empty list is returned with the request's last_doc_id and
            // gen_doc_change_id still 0; the new ids are read only when the server reports a
            // change.
            if(returnData.getBoolean("has_change") == false) return response;
            response.setHas_change(returnData.getBoolean("has_change"));
            response.setLast_doc_id(returnData.getLong("last_doc_id"));
            response.setGen_doc_change_id(returnData.getLong("gen_doc_change_id"));
            JSONArray stock_array = returnData.getJSONArray("orders");
            ArrayList<stocks_item> stocks = new ArrayList<>();
            for(int i = 0 ; i < stock_array.length(); i++){
                JSONObject temp_doc = stock_array.getJSONObject(i);
                // Every document is built with the same stocks list instance, which this loop
                // never fills, and with an empty final string.
                documents temp = new documents(temp_doc.getLong("doc_stk_id"),
                        temp_doc.getDouble("doc_numb"),
                        temp_doc.getLong("razpiska_numb"),
                        temp_doc.getString("doc_selbuy_name"),
                        temp_doc.getString("doc_date"),
                        temp_doc.getDouble("doc_sum"),
                        temp_doc.getString("doc_type"),
                        temp_doc.getInt("doc_type_int"),
                        temp_doc.getInt("doc_check"),
                        temp_doc.getInt("doc_discloser"),
                        stocks ,
                        "");

                temp.setNote(temp_doc.getString("note"));
                temp.setDelivery_date(temp_doc.getString("delivery_date"));
                temp.setIZPYLNIAVASE_OT_USER_ID(temp_doc.getInt("izpylniavase_ot_user_id"));
                return_data.add(temp);
            }
            response_str = null;
            response.setData(return_data);
            return response;
        } catch (Exception e) {
            // The error text joins the exception and the raw server reply around a separator; if
            // the proxy call itself threw, response_str is still empty, so the text ends with the
            // separator.
            response.setError(e + "   | __ |   " + response_str);
            return response;
        }
    }

    public void executeOnExecutor(Executor executor, String s) {}

}
