/*
 * Fetches the extra settings string for the module id in params[0] and parses it as JSON on the UI
 * thread. A non-empty "error" field produces ErrorAction and then PostAction(null); otherwise
 * PostAction receives the object. No PreAction is sent.
 */
package com.weltetia.ysandroid.global_threads;

import android.content.Context;
import android.os.AsyncTask;

import com.weltetia.ysandroid.MethodProxy;

import org.json.JSONObject;

public class GetAllowModuleExtraSettingsThread  extends AsyncTask<Integer, Void, String>  {
    private final IPrePosActions<JSONObject> actions;
    final Context context;

    public GetAllowModuleExtraSettingsThread(Context context, IPrePosActions<JSONObject> actions) {
        this.actions = actions;
        this.context = context;
    }

    @Override
    protected void onPreExecute() {
    }

    @Override
    protected String doInBackground(Integer... params) {
        String output = "";
        try {
            MethodProxy proxy = MethodProxy.GetProxy();
            // The caller must pass at least one Integer, since params[0] is read.
            output = proxy.getExtraAllwedSettings(params[0]);
        } catch (Exception e) {
            e.printStackTrace();
            // The exception message then goes through the same JSON parsing; if it is not valid
            // JSON it ends in the catch branch below.
            output = e.getMessage();
        }

        return output;
    }

    @Override
    protected void onPostExecute(String output) {
        if (actions != null) {
            JSONObject output_json = null;
            try {
                output_json = new JSONObject(output);
                // getString throws when "error" is absent, so a valid response must contain that
                // key, empty on success.
                if (output_json.getString("error").length() > 0) {
                    actions.ErrorAction(output_json.getString("error"));
                    actions.PostAction(null);
                } else {
                    actions.PostAction(output_json);
                }
            }
            catch (Exception ex) {
                // On a parse failure the raw output is reported as the error and PostAction is
                // never called.
                actions.ErrorAction(output);
            }
        }
    }
}
