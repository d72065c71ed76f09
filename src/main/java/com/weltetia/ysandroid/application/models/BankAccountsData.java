/*
 * Holds one bank account entry, an id and an account text, read from a JSON object; a null object
 * leaves id 0 and account empty.
 */
package com.weltetia.ysandroid.application.models;

import com.weltetia.ysandroid.MethodProxy;

import org.json.JSONException;
import org.json.JSONObject;

public class BankAccountsData {
    private int id = 0;
    private String account = "";

    public BankAccountsData(JSONObject obj) throws Exception {
        if(obj == null)
            return;

        try {
            id = Integer.parseInt(MethodProxy.checkStringGlobal(obj.getString("id")));
            account = MethodProxy.checkStringGlobal(obj.getString("account"));
        } catch (JSONException e) {
            e.printStackTrace();
            // A missing key is rethrown as a plain Exception carrying the JSON message; a
            // non-numeric id fails inside parseInt with its own exception.
            throw new Exception(e.getMessage());
        }
    }

    public int getId() { return id; }

    public String getAccount() { return account; }
}
