/*
 * Keeps one static scanner reference for the process: initScanner calls CreateScanner only while
 * none is held, and disableScanner turns off the held scanner and clears it so a later initScanner
 * starts again.
 */
package com.weltetia.ysandroid.application.barcode_scanners;

public class BarcodeScanner
{
    private static ScannerController.BaseScanner scanner;

    public static ScannerController.BaseScanner getScanner()
    {
        return scanner;
    }

    public static void disableScanner()
    {
        if (scanner != null)
        {
            scanner.disableScanner();
            scanner = null;
        }
    }

    public static void initScanner() throws ClassNotFoundException {
        if (scanner == null)
        {
            CreateScanner();
        }
    }

    private static void CreateScanner() throws ClassNotFoundException {

    }

    public static enum ScannerManufacturer
    {
        BASIC
    }



}
