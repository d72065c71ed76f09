/*
 * Fetches the documents to check through MethodProxy.getDocsForCheck on a background thread and
 * turns the JSON reply into documents objects. Each document holds stocks_item objects built from
 * its own stock_list. The first JSONObject passed to execute must hold doc_number, stk_idnumb and
 * module. A non-empty error string in the reply yields a single placeholder document carrying that
 * text in place of real data.
 */
package com.weltetia.ysandroid.modules.document_checker.threads;

import android.content.Context;
import android.os.AsyncTask;

import com.weltetia.ysandroid.MethodProxy;
import com.weltetia.ysandroid.modules.document_checker.classes.documents;
import com.weltetia.ysandroid.modules.document_checker.classes.stocks_item;

import java.util.ArrayList;
import java.util.concurrent.Executor;

import org.json.JSONArray;
import org.json.JSONObject;

public class DocumentCheckerThread extends AsyncTask<JSONObject, Void, ArrayList<documents>> {
    final Context context;
    Double docnumber;

    public DocumentCheckerThread(Context context) {
        super();
        this.context = context;
    }

    @Override
    protected void onPreExecute() {}

    @Override
    protected ArrayList<documents> doInBackground(JSONObject... param) {
        ArrayList<documents> arrayList = new ArrayList<>();
        try {
            MethodProxy methodProxy = MethodProxy.GetProxy();
            // getDouble, getLong and getInt throw JSONException when a key is missing or not
            // numeric. The catch below handles it, and an empty list is returned.
            String resultPost = methodProxy.getDocsForCheck(param[0].getDouble("doc_number"), param[0].getLong("stk_idnumb"), param[0].getInt("module"));
            JSONObject getDocumentsObject = new JSONObject(resultPost);
            // For example, the reply {"error":"not found"} gives a list of one document whose
            // getError is "not found", with zero ids, empty strings and a null stock list.
            // {"error":""} goes on to read doc_info. A reply with no error key throws and yields
            // an empty list.
            if(getDocumentsObject.getString("error").length() > 0) {
                arrayList.add(new documents(0,0, 0,"", "",0,"",0,0,0, null,getDocumentsObject.getString("error")));
            } else {
                JSONArray docinfo = getDocumentsObject.getJSONArray("doc_info");
                int nlength = docinfo.length();
                for (int i = 0; i < nlength; i++) {
                    JSONObject doc_info_object = docinfo.getJSONObject(i);
                    JSONArray stocks_jsonArray = doc_info_object.getJSONArray("stock_list");
                    ArrayList<stocks_item> stocks_arrayList = new ArrayList<>();
                    int nStock_length = stocks_jsonArray.length();
                    for (int j = 0; j < nStock_length; j++) {
                        JSONObject stocks_object = stocks_jsonArray.getJSONObject(j);
                        JSONArray stocks_barcode_jsonArray = stocks_object.getJSONArray("barcode_list");
                        // Every stock entry must contain each key read here, including
                        // barcode_list, or parsing stops at that entry.
                        stocks_arrayList.add(new stocks_item (stocks_object.getLong("stock_id"), stocks_object.getLong("stk_idnumb"), stocks_object.getString("stock_name"), stocks_object.getDouble("stock_quantity"),
                                stocks_object.getDouble("stock_price"), stocks_object.getString("stock_location"), stocks_barcode_jsonArray, stocks_object.getString("stock_address"),
                                stocks_object.getDouble("stock_quantity_in_store"), stocks_object.getString("stock_kat_number"), stocks_object.getString("mainBarcode")));
                    }
                    arrayList.add(new documents(doc_info_object.getLong("doc_stk_id"), doc_info_object.getDouble("doc_numb"), doc_info_object.getLong("razpiska_numb"), doc_info_object.getString("doc_selbuy_name"), doc_info_object.getString("doc_date"),doc_info_object.getDouble("doc_sum"), doc_info_object.getString("doc_type"),
                            doc_info_object.getInt("doc_type_int"), doc_info_object.getInt("doc_check"), doc_info_object.getInt("doc_discloser"), stocks_arrayList, ""));
                }
            }
        } catch (Exception e) {
            // Documents added before a parse failure stay in the returned list, so a bad entry
            // midway gives a partial list rather than an empty one.
            e.printStackTrace();
        }
        return arrayList;
    }

    public void executeOnExecutor(Executor executor, String s) {}
}
