package com.weltetia.notificationicon.Devices.Enumeration;

/**
 * Create a new {@code DeviceType.FISCAL} type of bluetooth printing device
 *
 * @param bluetoothAddress {@code string} the bluetooth address of the printing device
 * @param code {@code int} the code to assign to the printing device
 */
public class FiscalPrintingDevice extends BaseFiscalPrintingDevice {

    /**
     * The code passes through unchanged; the reported type is FISCAL only when the code is 1.
     */
    public FiscalPrintingDevice(String bluetoothAddress, int code) {
        super(bluetoothAddress, code);
    }
}
