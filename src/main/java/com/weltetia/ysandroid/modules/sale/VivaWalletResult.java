/*
 * Mutable result bean that starts as a failure with empty data; the caller sets success and data
 * once the call is over.
 */
package com.weltetia.ysandroid.modules.sale;

/**
 * The outcome of a Viva Wallet call: whether it succeeded and its message or data.
 */
public class VivaWalletResult {
    private boolean success = false;
    private String data = "";

    public boolean isSuccess() { return success; }

    public void setSuccess(boolean success) { this.success = success; }

    public String getData() { return data; }

    public void setData(String data) { this.data = data; }
}
