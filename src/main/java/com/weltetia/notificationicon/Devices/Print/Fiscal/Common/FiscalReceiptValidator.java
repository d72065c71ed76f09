package com.weltetia.notificationicon.Devices.Print.Fiscal.Common;

import androidx.core.util.Pair;

import com.weltetia.notificationicon.Devices.Print.Fiscal.Tremol.TremolFiscalDevice;
import com.weltetia.notificationicon.Devices.Print.Fiscal.Types.FiscalReceiptPrintData;
import com.weltetia.notificationicon.GlobalData;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Map;

/** Клас за валидация на фискален бон */
public class FiscalReceiptValidator {
    /**
     * isPrinted with a non-zero key sets this, and setPrintResult reads it. A zero key leaves it
     * unchanged, so setPrintResult would then record under the earlier key, or under 0 if none was
     * ever set.
     */
    private int fiscalReceiptCacheKey = 0;
    private Map<Object, Object> fiscalReceiptPrintDataMap = null;

    /** Конструктор */
    public FiscalReceiptValidator() {
        // Each call is synchronized on its own, but a containsKey followed by get or put is not
        // atomic. At most 50 receipts are kept.
        fiscalReceiptPrintDataMap = Collections.synchronizedMap(createMap(50));
    }

    /**
     * Проверява дали бонът с подадения ключ вече е отпечатан
     *
     * @param fiscalReceiptCacheKey Ключ на бона в кеша
     * @return true/false и Номер на бона
     */
    public Pair<Boolean, Integer> isPrinted(int fiscalReceiptCacheKey) throws Exception {
        Pair<Boolean, Integer> result;

        int defaultReceiptNumber = 0;
        boolean defaultPrinted = false;

        // Zero means no key. Such a receipt is never treated as printed.
        if (fiscalReceiptCacheKey == 0) {
            // Нямаме Cache ключ - бонът се счита за неотпечатан
            result = new Pair<>(defaultPrinted, defaultReceiptNumber);
        } else {
            // Запишем Cache ключ за последствие
            this.fiscalReceiptCacheKey = fiscalReceiptCacheKey;

            if (!fiscalReceiptPrintDataMap.containsKey(fiscalReceiptCacheKey)) {
                // Нямаме нищо записано в Cache-a
                result = new Pair<>(defaultPrinted, defaultReceiptNumber);
            } else {
                // Взимаме данните за валидация на бона
                FiscalReceiptPrintData frpd = (FiscalReceiptPrintData) fiscalReceiptPrintDataMap.get(fiscalReceiptCacheKey);

                // Дали бона е вече отпечатан
                boolean fiscalReceiptPrinted = frpd.isPrinted();

                if (fiscalReceiptPrinted) {
                    // Запишем в лога
                    GlobalData.writeToLog(String.format("Фискалния бон вече е отпечатан на '%s'", new SimpleDateFormat("dd-MM-yyyy HH:mm:ss").format(frpd.getPrintedAt())));
                }

                // Върнем данните
                result = new Pair<>(fiscalReceiptPrinted, frpd.getReceiptNumber());
            }
        }

        return result;
    }

    /**
     * Сетва резултата от принта
     *
     * @param printSuccess  Принта е успешен
     * @param receiptNumber Номер на бона
     */
    public void setPrintResult(boolean printSuccess, int receiptNumber) {
        // The first stored result for a key wins, and later calls for that key change nothing.
        if (!fiscalReceiptPrintDataMap.containsKey(fiscalReceiptCacheKey)) {
            fiscalReceiptPrintDataMap.put(fiscalReceiptCacheKey, new FiscalReceiptPrintData(printSuccess, Calendar.getInstance().getTime(), receiptNumber));
        }
    }

    /**
     * Извлича УНР от бона
     *
     * @param dataToPrint Текст от бона
     */
    private String getFiscalReceiptURN(String[] dataToPrint) {
        switch (GlobalData.getFiscalDeviceCode()) {
            // Tremol
            case 1:
                return TremolFiscalDevice.getURN(dataToPrint);
            default:
                return "";
        }
    }

    /** Създава кеш с ограничен брой записи */
    private static <K, V> Map<K, V> createMap(final int maxEntries) {
        // The map keeps insertion order, so once a 51st key is added the oldest inserted entry is
        // dropped, even if it was just read. The constructor argument is only the initial
        // capacity.
        return new LinkedHashMap<K, V>(maxEntries) {
            @Override
            protected boolean removeEldestEntry(Map.Entry<K, V> eldest) {
                return size() > maxEntries;
            }
        };
    }
}
