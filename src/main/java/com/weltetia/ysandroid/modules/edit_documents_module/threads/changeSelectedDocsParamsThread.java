/*
 * Runs the document parameter change off the main thread and always hands back a string. That
 * string is the proxy's reply on success, a failure JSON built from the exception otherwise, or an
 * empty string if even that cannot be built.
 */
package com.weltetia.ysandroid.modules.edit_documents_module.threads;

import android.content.Context;
import android.os.AsyncTask;

import com.weltetia.ysandroid.MethodProxy;

import org.json.JSONObject;

import java.util.ArrayList;

/**
 * Background task that sends the listed documents and their new parameters (plasior, sales rep,
 * izpylnitel, delivery date) to the proxy's changeDocumentParams call and returns the server's
 * JSON reply. On failure it returns {"success":false,"error":message}, since the caller parses it.
 */
public class changeSelectedDocsParamsThread extends AsyncTask<Object, Void, String> {

    final Context context;

    public changeSelectedDocsParamsThread(Context context) {
        this.context = context;
    }

    /**
     * The documents list is cast to a raw ArrayList, which is why the unchecked warning is
     * suppressed.
     */
    @SuppressWarnings("unchecked")
    @Override
    protected String doInBackground(Object... data) {

        String s;
        try {
            // data: documents list, plasior id, sales rep id, izpylnitel id, has new delivery
            // date, new delivery date.
            s = MethodProxy.GetProxy().changeDocumentParams((ArrayList) data[0], (Integer) data[1], (Integer) data[2],
                    (Integer) data[3], (Boolean) data[4], (String) data[5]);
        } catch (Exception e) {
            e.printStackTrace();
            try {
                // Wrong argument types, fewer than six arguments or a null Integer being unboxed
                // also end up here. String.valueOf turns a null message into the text null, so the
                // error field is always present.
                s = new JSONObject().put("success", false).put("error", String.valueOf(e.getMessage())).toString();
            } catch (Exception ex) {
                s = "";
            }
        }

        return s;
    }

}
