/*
 * Keeps an ordered list of paired printers, with at most one entry per Bluetooth address, because
 * addDevice is the only way in. Devices are built from a code and looked up by address or as the
 * first of a type. Lookups that find nothing return empty strings, 0 or NA, never null. Fiscal
 * serial numbers are read from and written to the first listed device that implements the fiscal
 * interface.
 */
package com.weltetia.notificationicon.Devices.Enumeration;

import com.weltetia.notificationicon.Constants;
import com.weltetia.notificationicon.Devices.Print.Fiscal.Types.FiscalDeviceNumbers;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.Objects;

public class DeviceList implements Iterable<BluetoothPrintingDevice> {

    private final ArrayList<BluetoothPrintingDevice> devices = new ArrayList<>();

    public DeviceList() {
    }

    @Override
    public Iterator<BluetoothPrintingDevice> iterator() {
        // Indexes straight into the backing list. Removal through the iterator is refused, so
        // changes must go through removeDevice.
        return new Iterator<BluetoothPrintingDevice>() {
            private int count = 0;

            @Override
            public boolean hasNext() {
                return count < devices.size();
            }

            @Override
            public BluetoothPrintingDevice next() {
                return devices.get(count++);
            }

            @Override
            public void remove() {
                throw new UnsupportedOperationException();
            }
        };
    }

    public boolean addDevice(BluetoothPrintingDevice device){
        if (devices == null) {
            return false;
        }

        // A device whose address is already listed replaces the old entry at the same position and
        // returns true. Whatever the old object held, such as stored fiscal serial numbers, is
        // dropped with it.
        for (BluetoothPrintingDevice dev : devices) {
            if (dev.getBluetoothAddress().equals(device.getBluetoothAddress())) {
                devices.set(devices.indexOf(dev), device);
                return true;
            }
        }

        return devices.add(device);
    }

    public boolean addDevice(String bluetoothAddress, int code){
        // The concrete class follows the code before the address check runs, for example 21 gives
        // a POSPrintingDevice.
        BluetoothPrintingDevice newDevice = createDevice(bluetoothAddress,code);
        return addDevice(newDevice);
    }

    public boolean removeDevice(BluetoothPrintingDevice device){
        if (devices == null) {
            return false;
        }

        // Matching uses equals, which the device classes shown do not override, so only that same
        // instance is removed.
        if(devices.contains(device))
            return devices.remove(device);

        return false;
    }

    public boolean removeDevice(String bluetoothAddress){
        if (devices == null) {
            return false;
        }

        // Returning right after remove leaves the for-each before it advances, so the modified
        // list is never iterated again.
        for (BluetoothPrintingDevice dev : devices) {
            if (dev.getBluetoothAddress().equals(bluetoothAddress)) {
                return devices.remove(dev);
            }
        }

        return false;
    }

    public String getFirstFiscalDeviceAddress(){
        return getFirstDeviceAddress(Constants.DeviceType.FISCAL);
    }

    public String getFirstPOSDeviceAddress(){
        return getFirstDeviceAddress(Constants.DeviceType.POS);
    }

    public int getFirstFiscalDeviceCode(){
        return getFirstDeviceCode(Constants.DeviceType.FISCAL);
    }

    public int getFirstPOSDeviceCode(){
        return getFirstDeviceCode(Constants.DeviceType.POS);
    }

    public int getDeviceCodeByAddress(String bluetoothAddress){
        if(bluetoothAddress == null || bluetoothAddress.isEmpty())
            return 0;

        for(BluetoothPrintingDevice device : devices)
            if(device.getBluetoothAddress().equals(bluetoothAddress))
                return device.getCode();

        return 0;
    }

    /**
     * Only the first fiscal device in list order receives the numbers. That device ignores the
     * call if numbers are already stored for its address.
     */
    public void setDeviceFiscalMemoryUIDs(String deviceUid, String fiscalMemoryUid){
        if (devices == null) {
            return;
        }

        for (BluetoothPrintingDevice device : devices) {
            if(device instanceof FiscalBluetoothPrintingDevice){
                ((FiscalBluetoothPrintingDevice)device).setDeviceFiscalMemoryUIDs(deviceUid,fiscalMemoryUid);
                break;
            }
        }
    }

    /**
     * Reads from the same first fiscal device the setter writes to. With no fiscal device, or
     * nothing stored, both fields are empty strings.
     */
    public FiscalDeviceNumbers getDeviceFiscalMemoryUIDs(){
        if (devices == null) {
            return new FiscalDeviceNumbers("","");
        }

        for (BluetoothPrintingDevice device : devices) {
            if(device instanceof FiscalBluetoothPrintingDevice){
                return ((FiscalBluetoothPrintingDevice)device).getDeviceFiscalMemoryUIDs();
            }
        }

        return new FiscalDeviceNumbers("","");
    }

    public int size() {
       return devices.size();
    }

    /**
     * Objects.equals lets a null argument be compared without throwing.
     */
    public Constants.DeviceType getDeviceType(String bluetoothDeviceAddress){
        for(BluetoothPrintingDevice device : devices)
            if(Objects.equals(device.getBluetoothAddress(), bluetoothDeviceAddress))
                return device.getDeviceType();

        return Constants.DeviceType.NA;
    }

    private String getFirstDeviceAddress(Constants.DeviceType deviceType){
        return getFirstDevice(deviceType).getBluetoothAddress();
    }

    private int getFirstDeviceCode(Constants.DeviceType deviceType){
        return getFirstDevice(deviceType).getCode();
    }

    /**
     * When no device has the requested type, an UnknownPrintingDevice with an empty address and
     * code 0 is returned, so the public getters yield those values instead of null.
     */
    private BluetoothPrintingDevice getFirstDevice(Constants.DeviceType deviceType){
        if(devices == null)
            return new UnknownPrintingDevice("",0);

        for(BluetoothPrintingDevice device : devices)
            if(device.getDeviceType() == deviceType)
                return device;

        return new UnknownPrintingDevice("",0);
    }

    /**
     * Code 1 gives a FiscalPrintingDevice, which can hold serial numbers, 21 gives a
     * POSPrintingDevice, and anything else an UnknownPrintingDevice.
     */
    private static BluetoothPrintingDevice createDevice(String bluetoothAddress, int code){
        BluetoothPrintingDevice temp = null;
        switch(code){
            case 1:
                temp = new FiscalPrintingDevice(bluetoothAddress, code);
                break;
            case 21:
                temp = new POSPrintingDevice(bluetoothAddress, code);
                break;
            default:
                temp = new UnknownPrintingDevice(bluetoothAddress,code);
                break;
        }

        return temp;
    }

}
