/*
 * Stores six fiscal-device status flags and returns them through the FiscalDeviceStatus getters.
 * The fields are protected and have no setters, so after construction only subclasses or code in
 * this package can change them.
 */
package com.weltetia.notificationicon.Devices.Print.Fiscal.Types;

public class BaseFiscalDeviceStatus implements FiscalDeviceStatus {
    protected boolean fiscalReceiptOpened; // Фискален бон изцяло
    protected boolean nonFiscalReceiptOpened; // Нефискален бон (НБ)
    protected boolean rtcNotSet; // RTC не е конфигурирано
    protected boolean noPaper; // Няма хартия
    protected boolean fiscalMemFull; // Фискалната памет е пълна
    protected boolean fiscalMemError; // Грешка на фискалната памет

    /**
     * Leaves every flag false, which is Java's default for boolean fields.
     */
    public BaseFiscalDeviceStatus() {

    }

    /**
     * Arguments follow the order in which the fields are declared, and swapping two booleans still
     * compiles without warning.
     */
    public BaseFiscalDeviceStatus(boolean fiscalReceiptOpened
            , boolean nonFiscalReceiptOpened
            , boolean rtcNotSet
            , boolean noPaper
            , boolean fiscalMemFull
            , boolean fiscalMemError) {
        this.fiscalReceiptOpened = fiscalReceiptOpened;
        this.nonFiscalReceiptOpened = nonFiscalReceiptOpened;
        this.rtcNotSet = rtcNotSet;
        this.noPaper = noPaper;
        this.fiscalMemFull = fiscalMemFull;
        this.fiscalMemError = fiscalMemError;
    }

    @Override
    public boolean getFiscalReceiptOpened() {
        return this.fiscalReceiptOpened;
    }

    @Override
    public boolean getNonFiscalReceiptOpened() {
        return this.nonFiscalReceiptOpened;
    }

    @Override
    public boolean getRTCNotSet() {
        return this.rtcNotSet;
    }

    @Override
    public boolean getNoPaper() {
        return this.noPaper;
    }

    @Override
    public boolean getFiscalMemFull() {
        return this.fiscalMemFull;
    }

    @Override
    public boolean getFiscalMemError() {
        return this.fiscalMemError;
    }
}
