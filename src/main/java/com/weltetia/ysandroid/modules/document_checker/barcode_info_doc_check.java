/*
 * Immutable value holder for barcode data: the code, partida, weight, price, quantity, best-before
 * text, and a flag saying whether quantity was part of the barcode.
 */
package com.weltetia.ysandroid.modules.document_checker;

public class barcode_info_doc_check {

    private final String barcode;
    private final String partida;
    /**
     * Every field is final and set once in the constructor, so an instance never changes after
     * creation.
     */
    private final double weight;
    private final double price;
    private final double quantity;
    private final String bestbefore;
    /**
     * Filled from the constructor argument haveQ and returned by getHaveQ.
     */
    private final boolean haveQuantityInBarcode;

    public barcode_info_doc_check(String barcode, String partida, double weight, double price, double quantity, String bestbefore, boolean haveQ) {
        this.barcode = barcode;
        this.partida = partida;
        this.weight = weight;
        this.price = price;
        this.quantity = quantity;
        this.bestbefore = bestbefore;
        this.haveQuantityInBarcode = haveQ;
    }

    public String getBarcode() {
        return this.barcode;
    }

    public String getPartida() {
        return this.partida;
    }

    public double getWeight() {
        return this.weight;
    }

    public double getPrice() {
        return this.price;
    }

    public double getQuantity() {
        return this.quantity;
    }

    public String getBestbefore() {
        return this.bestbefore;
    }

    public boolean getHaveQ() {
        return this.haveQuantityInBarcode;
    }

}
