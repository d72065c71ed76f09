/*
 * Holds one entry with an id, a name and an account count, built directly or parsed from server
 * JSON.
 */
package com.weltetia.ysandroid.application.models;

import com.weltetia.ysandroid.MethodProxy;

import org.json.JSONException;
import org.json.JSONObject;

public class SubsData {
    private int id;
    private String name;
    private int accounts;

    public SubsData(int id, String name, int accounts) {
        this.id = id;
        this.name = name;
        this.accounts = accounts;
    }

    /**
     * Starts from id 0, an empty name and one account, and a null object keeps these. On a missing
     * key, values read before it stay and the rest keep their defaults.
     */
    public SubsData(JSONObject json) {
        this.id = 0;
        this.name = "";
        this.accounts = 1;

        if (json == null) return;

        try {

            this.id = Integer.parseInt(MethodProxy.checkStringGlobal(json.getString("Id")));
            this.name = MethodProxy.checkStringGlobal(json.getString("Name"));
            this.accounts = Integer.parseInt(MethodProxy.checkStringGlobal(json.getString("Accounts")));

        } catch (JSONException e) {
            e.printStackTrace();
        }
    }


    public int getId() {
        return id;
    }

    public String getName() {
        return name;
    }

    public int getAccounts() {
        return accounts;
    }
}
