/*
 * Client record built from positional values or from JSON. The short and JSON forms fill only id,
 * name, saldo and client number. Bulstat, VAT number, MOL, addresses, the sales-rep link and the
 * sales-rep flag keep their Java defaults (null, 0, false) unless the eleven-argument constructor
 * is used.
 */
package com.weltetia.ysandroid.application.models;

import com.weltetia.ysandroid.MethodProxy;

import org.json.JSONException;
import org.json.JSONObject;

public class ClientData {
    private int id;
    private String name;
    private double saldo;
    private String clientNumber;
    private String bulstat;
    private String vatNo;
    private String mol;
    private String registrationAddress;
    private String contactAddress;
    private int worksWithThisSalesRep;
    private boolean isSalesRep;

    /**
     * Defaults for the JSON path, so a null object or a failed read still leaves empty strings and
     * zeros instead of nulls.
     */
    private void init() {
        id = 0;
        name = "";
        saldo = 0;
        clientNumber = "";
    }

    public ClientData(int id, String name, double saldo, String clientNumber) {
        this.id = id;
        this.name = name;
        this.saldo = saldo;
        this.clientNumber = clientNumber;
    }

    public ClientData(int id, String name, double saldo, String clientNumber,
                      String bulstat, String vatNo, String mol,
                      String registrationAddress, String contactAddress,
                      int worksWithThisSalesRep, boolean isSalesRep) {
        this.id = id;
        this.name = name;
        this.saldo = saldo;
        this.clientNumber = clientNumber;
        this.bulstat = bulstat;
        this.vatNo = vatNo;
        this.mol = mol;
        this.registrationAddress = registrationAddress;
        this.contactAddress = contactAddress;
        this.worksWithThisSalesRep = worksWithThisSalesRep;
        this.isSalesRep = isSalesRep;
    }

    public ClientData(JSONObject obj) {
        init();

        if(obj == null)
            return;

        // Keys are read in order, and a JSONException stops at the first missing one. Example:
        // with no sb_money key, id and name are filled, saldo stays 0 and clientNumber stays "".
        // Non-numeric id or sb_money text throws from the parse call and is not caught.
        try {
            id = Integer.parseInt(MethodProxy.checkStringGlobal(obj.getString("id")));
            name = MethodProxy.checkStringGlobal(obj.getString("name"));
            // The balance is taken from the sb_money key.
            saldo = Double.parseDouble(MethodProxy.checkStringGlobal(obj.getString("sb_money")));
            clientNumber = MethodProxy.checkStringGlobal(obj.getString("client_number"));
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

    public double getSaldo() {
        return saldo;
    }

    public String getClientNumber() {
        return clientNumber;
    }

    public String getBulstat() {
        return bulstat;
    }

    public String getVatNo() {
        return vatNo;
    }

    public String getMol() {
        return mol;
    }

    public String getRegistrationAddress() {
        return registrationAddress;
    }

    public String getContactAddress() {
        return contactAddress;
    }

    public int getWorksWithThisSalesRep() {
        return worksWithThisSalesRep;
    }

    public boolean isSalesRep() {
        return isSalesRep;
    }
}
