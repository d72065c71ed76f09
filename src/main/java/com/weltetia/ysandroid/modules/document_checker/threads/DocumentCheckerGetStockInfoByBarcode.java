/*
 * Calls MethodProxy.getStockInfoByBarcodeDocsForCheck on a background thread with two or three
 * strings from execute and yields the raw reply string.
 */
package com.weltetia.ysandroid.modules.document_checker.threads;

import android.content.Context;
import android.os.AsyncTask;

import com.weltetia.ysandroid.MethodProxy;

public class DocumentCheckerGetStockInfoByBarcode extends AsyncTask<String, Void, String> {
    final Context context;

    public DocumentCheckerGetStockInfoByBarcode(Context context) {
        super();
        this.context = context;
    }

    @Override
    protected void onPreExecute() {}

    @Override
    protected String doInBackground(String... param) {
            String resultPost = "";
            try {
                MethodProxy methodProxy = MethodProxy.GetProxy();
                // The third value is optional: execute("a", "b") sends "0" as the third. Arguments
                // after the third are ignored. With fewer than two, reading param[1] throws inside
                // the try and the result is "".
                if(param.length>2) {
                    resultPost = methodProxy.getStockInfoByBarcodeDocsForCheck(param[0], param[1], param[2]);
                } else {
                    resultPost = methodProxy.getStockInfoByBarcodeDocsForCheck(param[0], param[1], "0");

                }
            } catch (Exception e) {
                e.printStackTrace();
            }
            return resultPost;
    }

    @Override
    protected void onPostExecute(String response) {
    }
}
