package com.weltetia.notificationicon.Devices.Enumeration;

import com.weltetia.notificationicon.Devices.Print.Fiscal.Types.FiscalDeviceNumbers;

import java.util.HashMap;

public class BaseFiscalPrintingDevice extends BasePrintingDevice implements FiscalBluetoothPrintingDevice {

    /**
     * holds unique UIDs (device number and fiscal memory number) keyed by bluetooth address
     */
    HashMap<String, FiscalDeviceNumbers> deviceNumbersMap = new HashMap<>();

    public BaseFiscalPrintingDevice(String bluetoothAddress, int code) {
        super(bluetoothAddress, code);
    }

    /**
     * returns device UID numbers for this printing device
     */
    @Override
    public FiscalDeviceNumbers getDeviceFiscalMemoryUIDs(){
        // The map is keyed by this device's own address, so it holds at most one entry. A device
        // with no stored numbers gets a new pair of empty strings, never null.
        if (deviceNumbersMap != null && deviceNumbersMap.containsKey(getBluetoothAddress())) {
            return deviceNumbersMap.get(getBluetoothAddress());
        }

        return new FiscalDeviceNumbers("","");
    }

    /**
     * adds device serial number and fiscal memory serial number to internal map
     *
     * @param deviceUid {@code string} the device serial number
     * @param fiscalMemoryUid {@code string} the fiscal memory serial number
     */
    @Override
    public void setDeviceFiscalMemoryUIDs(String deviceUid, String fiscalMemoryUid) {
        // The first numbers stored win. Later calls for the same address are ignored, so stored
        // numbers cannot be replaced through this method.
        if (deviceNumbersMap != null && !deviceNumbersMap.containsKey(getBluetoothAddress())) {
            deviceNumbersMap.put(getBluetoothAddress(), new FiscalDeviceNumbers(deviceUid,fiscalMemoryUid));
        }
    }
}
