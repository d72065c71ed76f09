/*
 * Carries one scanned barcode with its mask and quantity, and optionally a consignment and
 * expiration and manufacture dates. Both constructors store values as given, and all fields except
 * consignment are final.
 */
package com.weltetia.ysandroid.data_types;

import java.util.Date;

public class BarcodeData {

    private final String barcode, barcode_mask;
    private final double quantity;
    private String consignment;
    private Date expirationDate = null;
    private Date manufactureDate = null;

    /**
     * Consignment and both dates stay null here, so callers of those getters must handle null.
     */
    public BarcodeData(String b, String bm, double q) {
        this.barcode = b;
        this.barcode_mask = bm;
        this.quantity = q;
    }

    /**
     * Dates are stored by reference as passed, and null is allowed for any of them.
     */
    public BarcodeData(String b, String bm, double q, String consig, Date expDate, Date manDate) {
        this.barcode = b;
        this.barcode_mask = bm;
        this.quantity = q;
        this.consignment = consig;
        this.expirationDate = expDate;
        this.manufactureDate = manDate;
    }

    /****
     * GETTERS
     */

    public String getBarcode() {
        return barcode;
    }

    public double getQuantity() {
        return quantity;
    }

    public String getConsignment() {
        return this.consignment;
    }

    public Date getExpirationDate() {
        return this.expirationDate;
    }

    public Date getManufactureDate() {
        return this.manufactureDate;
    }
}
