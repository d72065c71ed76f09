/*
 * Read-only view of a paired printer: its Bluetooth address, numeric code and device type.
 */
package com.weltetia.notificationicon.Devices.Enumeration;

import com.weltetia.notificationicon.Constants;

public interface BluetoothPrintingDevice {
    String getBluetoothAddress();

    int getCode();

    Constants.DeviceType getDeviceType();
}
