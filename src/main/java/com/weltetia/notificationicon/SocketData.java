/*
 * Holds one print job as it moves from the socket handler into the print queue: the text lines,
 * whether they go to the fiscal device, and the optional duplicate flag, URN and URN cache key.
 */
package com.weltetia.notificationicon;

public class SocketData {

    private final boolean fiscalData;
    private final String urn;
    private final boolean printDuplicate;
    private int urnCacheKey;

    public String[] getData() {
        return data;
    }

    private final String[] data;

    /**
     * Used for plain line lists; the URN stays empty and the URN cache key stays 0, which the
     * queue processor reads as no cache key.
     */
    public SocketData(boolean isFiscal, String[] data) {
        fiscalData = isFiscal;
        this.data = data;

        printDuplicate = false;
        urn = "";
    }

    public SocketData(boolean isFiscal, String[] data, boolean printDuplicate, int urnKey, String urn) {
        this.fiscalData = isFiscal;
        this.data = data;

        this.printDuplicate = printDuplicate;
        this.urnCacheKey = urnKey;
        this.urn = urn;
    }

    public boolean isFiscal() {
        return fiscalData;
    }

    public String getUrn() {
        return urn;
    }

    public boolean isPrintDuplicate() {
        return printDuplicate;
    }

    public int getUrnCacheKey() {
        return urnCacheKey;
    }
}
