/*
 * Requests the stock lines of one document through MethodProxy.getStocksDocsForCheck on a
 * background thread. The request is keyed by the doc_stk_idnumb long in the first JSONObject given
 * to execute.
 */
package com.weltetia.ysandroid.modules.document_checker.threads;

import android.content.Context;
import android.os.AsyncTask;

import com.weltetia.ysandroid.MethodProxy;
import com.weltetia.ysandroid.modules.document_checker.classes.stocks_item;

import java.util.ArrayList;

import org.json.JSONObject;

public class DocumentCheckerStocksThread extends AsyncTask<JSONObject, Void, ArrayList<stocks_item>> {
    final Context context;

    public DocumentCheckerStocksThread(Context context) {
        super();
        this.context = context;
    }

    @Override
    protected void onPreExecute() {}

    @Override
    protected ArrayList<stocks_item> doInBackground(JSONObject... param) {
        // This list is the task's result on every path, including when the request or parsing
        // fails.
        ArrayList<stocks_item> arrayList = new ArrayList<>();
        try {
            MethodProxy methodProxy = MethodProxy.GetProxy();
            String resultPost = methodProxy.getStocksDocsForCheck(param[0].getLong("doc_stk_idnumb"));
            // The response is only parsed; the returned list stays empty
            new JSONObject(resultPost);


        } catch (Exception e) {
            // A missing doc_stk_idnumb key, a reply that is not a JSON object, or a proxy failure
            // is only logged here, and the task still completes normally.
            e.printStackTrace();
        }
        return arrayList;
    }

    @Override
    protected void onPostExecute(ArrayList<stocks_item> response) {

    }
}
