package com.weltetia.notificationicon.Devices.Enumeration;

/**
 * Create a new {@code DeviceType.POS} type of bluetooth printing device
 *
 * @param bluetoothAddress {@code string} the bluetooth address of the printing device
 * @param code {@code int} the code to assign to the printing device/driver
 */
public class POSPrintingDevice extends BasePrintingDevice {

    /**
     * The code passes through unchanged; the reported type is POS only when the code is 21.
     */
    public POSPrintingDevice(String bluetoothAddress, int code) {
        super(bluetoothAddress, code);
    }
}
