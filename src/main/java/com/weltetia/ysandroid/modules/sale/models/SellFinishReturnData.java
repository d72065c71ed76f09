/*
 * Holds the result of finishing a sale: an error text, a document id kept as a string, a fiscal
 * receipt number and whether to print a fiscal receipt.
 */
package com.weltetia.ysandroid.modules.sale.models;

public class SellFinishReturnData{
    private String error;
    private String docId;
    /**
     * Stays 0 unless setFiscalReceiptNumber is called.
     */
    private int fiscalReceiptNumber;
    private boolean printFiskalBon;


    public SellFinishReturnData(String error, String docId, boolean printFiskalBon) {
        this.error = error;
        this.docId = docId;
        this.printFiskalBon=printFiskalBon;
    }

    public String getError() {
        return error;
    }

    /**
     * Parses the stored string on each call; a null or non-numeric docId throws
     * NumberFormatException.
     */
    public long getDocId() {
        return Long.valueOf(docId);
    }

    public int getFiscalReceiptNumber() {
        return fiscalReceiptNumber;
    }

    public boolean isPrintFiskalBon() {
        return printFiskalBon;
    }

    /**
     * A null Boolean throws NullPointerException when it is unboxed.
     */
    public void setPrintFiskalBon(Boolean printFiskalBon) {
        this.printFiskalBon = printFiskalBon;
    }

    public void setDocId(String docId) {
        this.docId = docId;
    }

    public void setFiscalReceiptNumber(int fiscalReceiptNumber) {
        this.fiscalReceiptNumber = fiscalReceiptNumber;
    }

    public void setError(String error) {
        this.error = error;
    }
}
