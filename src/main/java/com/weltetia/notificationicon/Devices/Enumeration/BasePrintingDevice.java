/*
 * Holds a printer's Bluetooth address and numeric code, and works out its device type from the
 * code once, in the constructor. The subclasses only pass both values through.
 */
package com.weltetia.notificationicon.Devices.Enumeration;

import com.weltetia.notificationicon.Constants;

class BasePrintingDevice implements BluetoothPrintingDevice {
    private String bluetoothAddress = "";
    private int code = 0;
    private Constants.DeviceType deviceType = Constants.DeviceType.NA;

    public BasePrintingDevice(String bluetoothAddress, int code) {
        this.bluetoothAddress = bluetoothAddress;
        this.code = code;
        // Code 1 maps to FISCAL and 21 to POS, the same codes that DeviceList.createDevice and
        // DeviceBuilder switch on. Any other value, for example 0, leaves the type as NA.
        switch(code){
            case 1:
                deviceType = Constants.DeviceType.FISCAL;
                break;
            case 21:
                deviceType = Constants.DeviceType.POS;
                break;
            default:
                deviceType = Constants.DeviceType.NA;
        }
    }

    @Override
    public String getBluetoothAddress() {
        return bluetoothAddress;
    }

    @Override
    public int getCode() {
        return code;
    }

    @Override
    public Constants.DeviceType getDeviceType() {
        return deviceType;
    }
}
