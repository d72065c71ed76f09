/*
 * A mutable pair of identifier strings, one for a device and one for its fiscal memory, both
 * starting out empty.
 */
package com.weltetia.notificationicon.Devices.Print.Fiscal.Types;

public final class FiscalDeviceNumbers {
    private String deviceUID = "";
    private String fiscalMemoryUID = "";

    /**
     * This repeats the field initialisers, and either way both identifiers start empty rather than
     * null.
     */
    public FiscalDeviceNumbers() {
        this.deviceUID = "";
        this.fiscalMemoryUID = "";
    }

    /**
     * Stores the arguments as given, so a null stays null.
     */
    public FiscalDeviceNumbers(String deviceUID, String fiscalMemoryUID) {
        this.deviceUID = deviceUID;
        this.fiscalMemoryUID = fiscalMemoryUID;
    }

    public String getDeviceUID() {
        return this.deviceUID;
    }

    public String getFiscalMemoryUID() {
        return this.fiscalMemoryUID;
    }

    public void setDeviceUID(String deviceUID) {
        this.deviceUID = deviceUID;
    }

    public void setFiscalMemoryUID(String fiscalMemoryUID) {
        this.fiscalMemoryUID = fiscalMemoryUID;
    }
}
