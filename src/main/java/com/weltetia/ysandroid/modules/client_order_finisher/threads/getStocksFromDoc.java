/*
 * Fetches the stock items of one document in the background and totals their value. doInBackground
 * reads doc_stk_idnumb from the first JSONObject argument and calls
 * MethodProxy.getStocksDocsForCheck. It turns each entry of stock_list into a stocks_item and adds
 * price times quantity to a stocks_response. PreAction runs in onPreExecute, and onPostExecute
 * then hands that response to the optional callback's PostAction.
 */
package com.weltetia.ysandroid.modules.client_order_finisher.threads;

import android.content.Context;
import android.os.AsyncTask;

import com.weltetia.ysandroid.MethodProxy;
import com.weltetia.ysandroid.global_threads.IPrePosActions;
import com.weltetia.ysandroid.modules.client_order_finisher.classes.stocks_response;
import com.weltetia.ysandroid.modules.document_checker.classes.stocks_item;
import com.weltetia.ysandroid.modules.sale.threads.IManagePosAction;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

public class getStocksFromDoc  extends AsyncTask<JSONObject, Void, stocks_response> {

    final Context context;
    private final IManagePosAction actions = null;
    private IPrePosActions<stocks_response> pre_pos_actions = null;
    public getStocksFromDoc(IPrePosActions<stocks_response> pre,Context ctx) {
        this.context = ctx;
        this.pre_pos_actions = pre;
    }



    @Override
    protected void onPreExecute() {
        if(this.pre_pos_actions != null) this.pre_pos_actions.PreAction();
    }

    @Override
    protected stocks_response doInBackground(JSONObject... prms) {
        // prms[0]- > doc_stk_idnumb
        ArrayList<stocks_item> data = new ArrayList<>();
        // Built up front so every exit path, including the catch, returns the same object; it
        // starts with an empty list and a 0.0 total.
        stocks_response return_data = new stocks_response(data, "");
        try{
            MethodProxy webService = MethodProxy.GetProxy();
            String response = webService.getStocksDocsForCheck(prms[0].getLong("doc_stk_idnumb"));
            JSONObject json = new JSONObject(response);
            // A non-empty server error returns at once with the empty list, so callers must check
            // getError before relying on getData.
            if(json.getString("error").length() > 0){
                return_data.setError(json.getString("error"));
                return return_data;
            }
            JSONArray stock_array = json.getJSONArray("stock_list");
            ArrayList<stocks_item> return_stocks = new ArrayList<>();
            for(int i = 0 ; i < stock_array.length(); i++){
                JSONObject temp_stock = stock_array.getJSONObject(i);
                // Each item's barcodes are passed on as the raw JSONArray.
                JSONArray barcodes_array = temp_stock.getJSONArray("barcode_list");
                stocks_item temp = new stocks_item(temp_stock.getLong("stock_id"),
                        temp_stock.getLong("stk_idnumb"),
                        temp_stock.getString("stock_name"),
                        temp_stock.getDouble("stock_quantity"),
                        temp_stock.getDouble("stock_price"),
                        temp_stock.getString("stock_location"),
                        barcodes_array,
                        temp_stock.getString("stock_address"),
                        temp_stock.getDouble("stock_quantity_in_store"),
                        temp_stock.getString("stock_kat_number"),
                        temp_stock.getString("mainBarcode")
                        );
                return_stocks.add(temp);
                // Adds each line's value as it goes; for example, price 3.5 with quantity 2 adds
                // 7.0 to the running total.
                return_data.setPrice_sum(return_data.getPrice_sum() +( temp.getStock_price() * temp.getStock_quantity()));
            }
            // The list is attached only after every entry has parsed; if one entry throws, the
            // catch returns the empty list while price_sum may already hold the lines summed
            // before it.
            return_data.setData(return_stocks);
            return return_data;
        } catch (Exception e) {
            return_data.setError(e.getMessage());
            return return_data;
        }

    }

    @Override
    protected void onPostExecute(stocks_response data) {


        if (data == null) return;
        if(this.pre_pos_actions != null) this.pre_pos_actions.PostAction(data);

        if(data.getError().compareTo("")!=0)
        {
            if(actions != null) actions.OnError(data.getError());
        }else{
            if(actions != null) actions.OnSuccess();
        }
    }

}
