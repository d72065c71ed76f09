/*
 * Receives each barcode string read from a HID scanner.
 */
package com.weltetia.ysandroid.interfaces;

public interface HIDBarcodeListener {

    void onBarcodeScanned(String barcodeValue);

}
