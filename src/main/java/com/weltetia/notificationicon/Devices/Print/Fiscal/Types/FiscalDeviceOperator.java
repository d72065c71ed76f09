package com.weltetia.notificationicon.Devices.Print.Fiscal.Types;

/**
 * An operator of the fiscal device: its number, name and password. Name and password start as
 * empty strings rather than null.
 */
public final class FiscalDeviceOperator {
    private int number = 0;
    private String name = "";
    private String password = "";

    public FiscalDeviceOperator() {
    }

    public int getNumber() {
        return this.number;
    }

    public void setNumber(int number) {
        this.number = number;
    }

    public String getName() {
        return this.name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getPassword() {
        return this.password;
    }

    public void setPassword(String password) {
        this.password = password;
    }
}
