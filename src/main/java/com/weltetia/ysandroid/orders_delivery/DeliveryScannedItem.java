/*
 * Immutable record of one scanned delivery item: an id, its barcode and the scanned quantity,
 * displayed one per row by DeliveryScannedItemsAdapter.
 */
package com.weltetia.ysandroid.orders_delivery;

public class DeliveryScannedItem {

    private final long id;
    private final String barcode;
    private final double quantity;

    public DeliveryScannedItem(long id, String barcode, double quantity) {
        this.id = id;
        this.barcode = barcode;
        this.quantity = quantity;
    }

    public String getBarcode() {
        return barcode;
    }

    public double getQuantity() {
        return quantity;
    }

    public long getId() {
        return id;
    }
}
