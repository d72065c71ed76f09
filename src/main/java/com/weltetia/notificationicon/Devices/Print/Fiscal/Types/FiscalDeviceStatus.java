package com.weltetia.notificationicon.Devices.Print.Fiscal.Types;

/**
 * In every getter, true means the condition is present and false means it is absent.
 */
public interface FiscalDeviceStatus {
    public boolean getFiscalReceiptOpened(); // Фискален бон изцяло
    public boolean getNonFiscalReceiptOpened(); // Нефискален бон (НБ)
    public boolean getRTCNotSet(); // RTC не е конфигурирано
    public boolean getNoPaper(); // Няма хартия
    public boolean getFiscalMemFull(); // Фискалната памет е пълна
    public boolean getFiscalMemError(); // Грешка на фискалната памет
}
