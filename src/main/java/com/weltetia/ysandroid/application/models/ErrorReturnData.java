/*
 * Holds an error text, either given directly or read from the error_text key of a JSON object.
 */
package com.weltetia.ysandroid.application.models;

import com.weltetia.ysandroid.MethodProxy;

import org.json.JSONException;
import org.json.JSONObject;

public class ErrorReturnData {
    private String error;

    public ErrorReturnData(String error) { this.error = error; }

    public ErrorReturnData(JSONObject obj) {
        error = "";

        // A null object leaves the error as "".
        if(obj == null)
            return;

        try {
            error = MethodProxy.checkStringGlobal(obj.getString("error_text"));
        } catch (JSONException e) {
            e.printStackTrace();
            // When the key is missing, the JSON exception's message becomes the error text.
            error = e.getMessage();
        }
    }

    public String getError() {
        return error;
    }
}
