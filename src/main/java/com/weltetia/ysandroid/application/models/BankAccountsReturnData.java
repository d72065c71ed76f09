/*
 * Result of a bank account request: either a list of accounts with a null error, or an error text
 * with null data.
 */
package com.weltetia.ysandroid.application.models;

import java.util.ArrayList;

public class BankAccountsReturnData {
    private final ArrayList<BankAccountsData> data;
    private final String error;

    public BankAccountsReturnData(ArrayList<BankAccountsData> data) {
        this.data = data;
        this.error = null;
    }

    public BankAccountsReturnData (String error) {
        this.data = null;
        this.error = error;
    }

    public ArrayList<BankAccountsData> getData() {
        return data;
    }

    public String getError() {
        return error;
    }
}
