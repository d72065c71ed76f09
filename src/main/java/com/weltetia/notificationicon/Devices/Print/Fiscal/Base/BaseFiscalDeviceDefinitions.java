package com.weltetia.notificationicon.Devices.Print.Fiscal.Base;

/**
 * Bulgarian texts shown to the user or printed on the receipt.
 */
public class BaseFiscalDeviceDefinitions {

    // Коригиране на бона, ако има разлика от изходни данни и отговор
    public final static String FISCAL_RECEIPT_CORRECTION = "Корекция от закръгление";

    /**
     * Also the default message left by emergencyCloseFiscalReceipt when nothing gets closed.
     */
    public static final String MSG_FISCAL_RECEIPT_NOT_OPENED = "Няма отворен фискален бон.";
    public static final String MSG_FISCAL_RECEIPT_CLOSED_SUCCESS = "Фискалният бон е затворен успешно.";
    public static final String MSG_NONFISCAL_RECEIPT_CLOSED_SUCCESS = "Служебният бон е затворен успешно.";

    /** Дължина на UID на фискалното устройство */
    public static final int FISCAL_DEVICE_UID_LENGTH = 8;

    /** Грешка при прочитане на формата на десетичната точка */
    public static final String ERR_GET_DECIMAL_POINT_FORMAT = "Грешка при прочитане на формата на десетичната точка!";

    /** Грешка - прегряла печатаща глава */
    public static final String ERR_DEVICE_OVERHEATED = "Фискалното устройство е с ПРЕГРЯЛА печатаща глава!";

    /** Грешка - липса на хартия */
    public static final String ERR_DEVICE_NO_PAPER = "Фискалното устройство НЯМА хартия!";
}
