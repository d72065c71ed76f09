/*
 * Declares the BaseScanner contract that BarcodeScanner holds: read, cancel, report its
 * manufacturer, disable.
 */
package com.weltetia.ysandroid.application.barcode_scanners;

public interface ScannerController
{
    public interface BaseScanner
    {
        public void read();
        public void cancelReading();
        public BarcodeScanner.ScannerManufacturer getScannerType();
        public void disableScanner();


    }

}
