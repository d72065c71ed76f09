/*
 * Mutable request bean filled through setters before a terminal call. Every text field starts as
 * an empty string and the amount starts at zero, so no getter returns null unless a setter was
 * given null.
 */
package com.weltetia.ysandroid.modules.sale;

/**
 * A card payment request for the Viva Wallet terminal: the terminal's credentials, this device's
 * name, the session id and the amount in minor units.
 */
public class ViaVivaWalletRequest {
    private String url = "";
    private String clientId = "";
    private String clientSecret = "";
    private String terminalId = "";
    private String sessionId = "";
    private String pcName = "";
    /**
     * Whole minor units, so 12.50 in the major unit is stored as 1250.
     */
    private int amount = 0;

    public String getUrl() { return url; }

    public void setUrl(String url) { this.url = url; }

    public String getClientId() { return clientId; }

    public void setClientId(String clientId) { this.clientId = clientId; }

    public String getClientSecret() { return clientSecret; }

    public void setClientSecret(String clientSecret) { this.clientSecret = clientSecret; }

    public String getTerminalId() { return terminalId; }

    public void setTerminalId(String terminalId) { this.terminalId = terminalId; }

    public String getSessionId() { return sessionId; }

    public void setSessionId(String sessionId) { this.sessionId = sessionId; }

    public String getPcName() { return pcName; }

    public void setPcName(String pcName) { this.pcName = pcName; }

    public int getAmount() { return amount; }

    public void setAmount(int amount) { this.amount = amount; }
}
