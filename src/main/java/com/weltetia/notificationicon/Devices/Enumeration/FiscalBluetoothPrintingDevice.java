/*
 * Adds storing and reading of device and fiscal memory serial numbers. DeviceList finds such
 * devices with an instanceof check.
 */
package com.weltetia.notificationicon.Devices.Enumeration;

import com.weltetia.notificationicon.Devices.Print.Fiscal.Types.FiscalDeviceNumbers;

interface FiscalBluetoothPrintingDevice extends BluetoothPrintingDevice {
    FiscalDeviceNumbers getDeviceFiscalMemoryUIDs();
    void setDeviceFiscalMemoryUIDs(String deviceUid, String fiscalMemoryUid);
}
