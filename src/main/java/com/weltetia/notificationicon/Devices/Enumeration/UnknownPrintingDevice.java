/*
 * Printing device without fiscal storage, used for unrecognised codes and as an empty lookup
 * result.
 */
package com.weltetia.notificationicon.Devices.Enumeration;

public class UnknownPrintingDevice extends BasePrintingDevice {

    public UnknownPrintingDevice(String bluetoothAddress, int code) {
        super(bluetoothAddress, code);
    }
}
