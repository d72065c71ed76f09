/*
 * Holds one table as parsed from server JSON: its name, handler, document and e-menu flags, plus a
 * list of per-account sums. Displayed totals are always computed from that account list, not from
 * the sum field, and carry the application's currency sign. The e-menu notification id and pay
 * type are never read from JSON; they are only set through their setters.
 */
package com.weltetia.ysandroid.application.models;

import com.weltetia.ysandroid.MethodProxy;
import com.weltetia.ysandroid.application.GlobalFuncs;
import com.weltetia.ysandroid.application.GlobalSettings;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class TablesData {
    private int id;
    private String name;
    private double sum;
    private String handlerName;
    private int handlerId;
    private int haveEmenuorder;
    private ArrayList<AccountsData> accountsData;
    private int close_document;
    private long doc_id;
    private int kasa_id;
    private int haveEmenuNotification;
    private  String EmenuNotificationId;
    private String EmenunotificationPayType;

    /**
     * Resets every field to its empty default; used before parsing and again when parsing fails.
     */
    private void init() {
        this.id = 0;
        this.name = "";
        this.sum = 0.0d;
        this.handlerName = "";
        this.handlerId = 0;
        this.haveEmenuorder = 0;
        this.haveEmenuNotification = 0;
        this.accountsData = new ArrayList<AccountsData>();
        this.EmenuNotificationId = "";
        this.EmenunotificationPayType = "";
        this.close_document = 0;
        this.doc_id = 0;
        this.kasa_id = 0;
    }

    /**
     * Same defaults as init(), written out separately; both must be kept in step when a field is
     * added.
     */
    public TablesData() {
        this.id = 0;
        this.name = "";
        this.sum = 0.0d;
        this.handlerName = "";
        this.handlerId = 0;
        this.haveEmenuorder = 0;
        this.accountsData = new ArrayList<AccountsData>();
        this.close_document = 0;
        this.doc_id = 0;
        this.kasa_id = 0;
        this.haveEmenuNotification = 0;
        this.EmenuNotificationId = "";
        this.EmenunotificationPayType = "";
    }

    /**
     * Parses a table from JSON; a null object gives an all-default table.
     */
    public TablesData(JSONObject tmpData) {
        init();

        if (tmpData == null) return;

        try {
            this.id = Integer.parseInt(MethodProxy.checkStringGlobal(tmpData.getString("Id")));
            this.name = MethodProxy.checkStringGlobal(tmpData.getString("Name"));
            this.sum = Double.parseDouble(MethodProxy.checkStringGlobal(tmpData.getString("Sum")));
            this.handlerName = MethodProxy.checkStringGlobal(tmpData.getString("HandlerName"));
            this.handlerId = Integer.parseInt(MethodProxy.checkStringGlobal(tmpData.getString("HandlerId")));
            this.haveEmenuorder = Integer.parseInt(MethodProxy.checkStringGlobal(tmpData.getString("HaveEmenuorder")));
            this.close_document = Integer.parseInt(MethodProxy.checkStringGlobal(tmpData.getString("Document_close")));
            this.doc_id = Long.parseLong(MethodProxy.checkStringGlobal(tmpData.getString("Doc_id")));
            this.kasa_id = Integer.parseInt(MethodProxy.checkStringGlobal(tmpData.getString("KasId")));
            // AccountsSum arrives as a JSON array encoded in a string, so it is parsed a second
            // time, and each element becomes one AccountsData.
            JSONArray accounts = new JSONArray(MethodProxy.checkStringGlobal(tmpData.getString("AccountsSum")));
            for (int i = 0; i < accounts.length(); i++) {
                JSONObject obj = (JSONObject) accounts.get(i);
                int id = Integer.parseInt(MethodProxy.checkStringGlobal(obj.getString("Id")));
                double sum = Double.parseDouble(MethodProxy.checkStringGlobal(obj.getString("Sum")));

                this.accountsData.add(new AccountsData(id, sum));
            }
            this.haveEmenuNotification = Integer.parseInt((MethodProxy.checkStringGlobal(tmpData.getString("HaveEmenuNotification"))));
        } catch (JSONException e) {
            // A missing key discards everything parsed so far, including accounts already added,
            // so a table is either fully read or empty. A NumberFormatException is not caught
            // here.
            init();
            e.printStackTrace();
        }
    }

    public int getId() {
        return id;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    /**
     * Returns an empty string for a zero total. Otherwise it returns the total with two decimals
     * plus the currency sign; for example, 12.5 becomes 12.50 followed by the sign. The decimal
     * separator follows the default locale.
     */
    public String getSum() {
        double sum = totalSum();
        if (sum == 0.0) return "";
        return String.format("%8.2f", sum).trim() + GlobalSettings.ysApp.getValutaInfo().Sign;
    }

    public int getKasa_id() { return kasa_id; };

    /**
     * Same total as getSum but as a number, passed with 2 to GlobalFuncs.round.
     */
    public double getTotalSum() { return GlobalFuncs.round(totalSum(), 2); }

    private double totalSum() {
        double sum = 0.0;

        for (AccountsData adata : accountsData) {
            sum += adata.getSum();
        }

        return sum;
    }

    public String getFriendlySum() {
        StringBuilder friendlyStr = new StringBuilder();
        // A table whose only account is account 1 shows just its amount, such as "7.50 sign ".
        // Otherwise each account is prefixed by its id, as in "|1| 5.00 sign |2| 2.50 sign ".
        if (accountsData.size() == 1 && accountsData.get(0).getId() == 1) {
            return String.format("%.2f " + GlobalSettings.ysApp.getValutaInfo().Sign, accountsData.get(0).getSum()) + " ";
        }

        for (AccountsData ads : accountsData) {
            friendlyStr.append(String.format("|%d| %.2f " + GlobalSettings.ysApp.getValutaInfo().Sign, ads.getId(), ads.getSum()));
            friendlyStr.append(" ");
        }
        return friendlyStr.toString();
    }

    public String getHandlerName() {
        return handlerName;
    }

    public int getHandlerId() {
        return handlerId;
    }

    public int getHaveEmenuorder() {
        return haveEmenuorder;
    }

    public int getClose_document() {
        return close_document;
    }

    public long getDoc_id() {
        return doc_id;
    }


    /**
     * Stores the sum field only; the displayed totals are computed from accountsData and ignore
     * it.
     */
    public void setSum(double sum) {
        this.sum = sum;
    }

    public void setHandlerName(String handlerName) {
        this.handlerName = handlerName;
    }

    public void setHandlerId(int handlerId) {
        this.handlerId = handlerId;
    }

    /**
     * Replaces the account list that all totals are computed from; the list is kept as given, not
     * copied.
     */
    public void setAccountsData(ArrayList<AccountsData> accountsData) {
        this.accountsData = accountsData;
    }

    public ArrayList<AccountsData> getAccountsData() {
        return accountsData;
    }

    public void setId(Integer id) {
            this.id = id;
    }

    public void setKasa_id(Integer kasa_id) {
        this.kasa_id = kasa_id;
    }

    public void setHaveEmenuNotification(int haveEmenuNotification) {
        this.haveEmenuNotification = haveEmenuNotification;
    }

    public int getHaveEmenuNotification() {
        return haveEmenuNotification;
    }

    public void setEmenuNotificationId(String emenuNotificationId) {
        this.EmenuNotificationId = emenuNotificationId;
    }

    public String getEmenuNotificationId() {
        return EmenuNotificationId;
    }

    public void setEmenunotificationPayType(String emenunotificationPayType) {
        this.EmenunotificationPayType = emenunotificationPayType;
    }

    public String getEmenunotificationPayType() {
        return EmenunotificationPayType;
    }
}
