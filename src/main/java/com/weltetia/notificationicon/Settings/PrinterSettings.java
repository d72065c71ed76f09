/*
 * Keeps the printer and fiscal-printing options in static fields, loads them from one private
 * SharedPreferences file named by a string resource, and writes them back in one batch. init must
 * run first: it opens the preferences store, FiscalSettings.init then reads the fiscal keys
 * through that same handle, and then the outer fields are read. Getters and setters touch only the
 * in-memory fields. Changes reach storage only when saveToDisk gathers both sets of values into
 * one editor and applies it. A key that has never been saved takes its value from the field
 * initializers.
 */
package com.weltetia.notificationicon.Settings;

import android.content.Context;
import android.content.SharedPreferences;

import com.weltetia.notificationicon.R;

public class PrinterSettings {
    /**
     * Shared by both classes: FiscalSettings reads and writes through this handle. It stays null
     * until init sets it, so any earlier load or save throws a NullPointerException.
     */
    private static SharedPreferences sharedPrefs;

    /**
     * Keys under which each outer setting is stored. Renaming one leaves the previously saved
     * value unread, so that setting falls back to its default on the next load.
     */
    private static final String SHARED_PREFERENCE_IS_FISKAL_PRINT_ACTIVE = "IS_FISKAL_PRINT_ACTIVE";
    private static final String SHARED_PREFERENCE_FISCAL_DEVICE_NUMBER = "FISCAL_DEVICE_NUMBER";
    private static final String SHARED_PREFERENCE_CONNECTION_TYPE = "CONNECTION_TYPE";
    private static final String SHARED_PREFERENCE_PRINT_FINAL_DOC = "PRINT_FINAL_DOC ";
    private static final String SHARED_PREFERENCE_DONT_PRINT_FINAL_DOC_IF_FISCAL_PRINT = "DONT_PRINT_FINAL_DOC ";
    private static final String SHARED_PREFERENCE_PRINT_FINAL_DOC_COPIES = "PRINT_FINAL_DOC_COPIES ";

    /**
     * Groups the connection-type codes with the default values for the outer fields. They share
     * the namespace only: BLUETOOTH and FISCAL_DEVICE_NUMBER are both 1 but unrelated.
     */
    public abstract class ConnectionType {
        /**
         * Codes stored under the connection-type key. Nothing checks that a stored or set value is
         * one of these two.
         */
        public static final int WINDOWS = 0;
        public static final int BLUETOOTH = 1;

        /**
         * Defaults used by the field initializers below, and through them by init whenever a key
         * is missing from the preferences file.
         */
        public static final int FISCAL_DEVICE_NUMBER = 1;
        public static final boolean IS_FISKAL_PRINT_ACTIVE = false;
        public static final boolean PRINT_FINAL_DOC = false;
        public static final boolean DONT_PRINT_FINAL_DOC_IF_FISCAL_PRINT = false;
        public static final int PRINT_FINAL_DOC_COPIES = 1;
    }

    /**
     * Starting values before init. init replaces each with the stored value, or keeps it when
     * nothing is stored.
     */
    private static boolean printFinalDoc = ConnectionType.PRINT_FINAL_DOC;
    private static boolean dontPrintFinalDocIfFiscalPrint = ConnectionType.DONT_PRINT_FINAL_DOC_IF_FISCAL_PRINT;
    private static int printFinalDocCopies = ConnectionType.PRINT_FINAL_DOC_COPIES;

    private static boolean isFiscalPrintActive = ConnectionType.IS_FISKAL_PRINT_ACTIVE;
    private static int deviceNumber = ConnectionType.FISCAL_DEVICE_NUMBER;
    /**
     * Starts at WINDOWS, so a fresh install reports connection type 0 until a setter and
     * saveToDisk change it.
     */
    private static int connectionType = ConnectionType.WINDOWS;

    /**
     * Loads every setting into memory. sharedPrefs must be assigned before FiscalSettings.init
     * runs, because that method reads through it; swapping the two lines would throw. Each read
     * passes the field's current value as the fallback. On a fresh install, for example,
     * connectionType stays 0, deviceNumber stays 1 and printFinalDocCopies stays 1. Calling init
     * again rereads the file and discards any unsaved setter changes.
     */
    public static void init(Context context) {
        sharedPrefs = context.getSharedPreferences(context.getString(R.string.settings_printer_fiscal), Context.MODE_PRIVATE);
        FiscalSettings.init(context);

        connectionType = sharedPrefs.getInt(SHARED_PREFERENCE_CONNECTION_TYPE, connectionType);
        deviceNumber = sharedPrefs.getInt(SHARED_PREFERENCE_FISCAL_DEVICE_NUMBER, deviceNumber);
        isFiscalPrintActive = sharedPrefs.getBoolean(SHARED_PREFERENCE_IS_FISKAL_PRINT_ACTIVE, isFiscalPrintActive);
        printFinalDoc = sharedPrefs.getBoolean(SHARED_PREFERENCE_PRINT_FINAL_DOC, printFinalDoc);
        dontPrintFinalDocIfFiscalPrint = sharedPrefs.getBoolean(SHARED_PREFERENCE_DONT_PRINT_FINAL_DOC_IF_FISCAL_PRINT, dontPrintFinalDocIfFiscalPrint);
        printFinalDocCopies = sharedPrefs.getInt(SHARED_PREFERENCE_PRINT_FINAL_DOC_COPIES, printFinalDocCopies);
    }

    /**
     * Writes the outer and fiscal settings through a single editor, so one apply commits all keys
     * together. apply updates the in-memory preferences at once, writes to storage in the
     * background and returns no success result. Requires init to have run; otherwise sharedPrefs
     * is null.
     */
    public static void saveToDisk() {
        SharedPreferences.Editor editor = sharedPrefs.edit();

        editor.putInt(SHARED_PREFERENCE_CONNECTION_TYPE, connectionType);
        editor.putInt(SHARED_PREFERENCE_PRINT_FINAL_DOC_COPIES, printFinalDocCopies);
        editor.putInt(SHARED_PREFERENCE_FISCAL_DEVICE_NUMBER, deviceNumber);
        editor.putBoolean(SHARED_PREFERENCE_IS_FISKAL_PRINT_ACTIVE, isFiscalPrintActive);
        editor.putBoolean(SHARED_PREFERENCE_PRINT_FINAL_DOC, printFinalDoc);
        editor.putBoolean(SHARED_PREFERENCE_DONT_PRINT_FINAL_DOC_IF_FISCAL_PRINT, dontPrintFinalDocIfFiscalPrint);

        // The fiscal values are staged on the same editor before apply. Applying first would leave
        // them unsaved.
        FiscalSettings.saveToDisk(editor);
        editor.apply();
    }

    /**
     * Each accessor below reads or replaces one field only. Setters do not validate, and nothing
     * is persisted until saveToDisk.
     */
    public static int getPrintFinalDocCopies() {
        return printFinalDocCopies;
    }

    /**
     * Any int is accepted, including 0 or a negative number; callers decide what such counts mean.
     */
    public static void setPrintFinalDocCopies(int printFinalDocCopies) {
        PrinterSettings.printFinalDocCopies = printFinalDocCopies;
    }

    public static boolean getDontPrintFinalDocIfFiscalPrint() {
        return dontPrintFinalDocIfFiscalPrint;
    }

    public static void setDontPrintFinalDocIfFiscalPrint(boolean dontPrintFinalDocIfFiscalPrint) {
        PrinterSettings.dontPrintFinalDocIfFiscalPrint = dontPrintFinalDocIfFiscalPrint;
    }

    public static boolean getPrintFinalDoc() {
        return printFinalDoc;
    }

    public static void setPrintFinalDoc(boolean printFinalDoc) {
        PrinterSettings.printFinalDoc = printFinalDoc;
    }

    public static boolean IsFiskalPrintActive() {
        return isFiscalPrintActive;
    }

    public static void setIsFiscalPrintActive(boolean isActive) {
        isFiscalPrintActive = isActive;
    }

    public static int getDeviceNumber() {
        return deviceNumber;
    }

    /**
     * Writes the same deviceNumber field that getDeviceNumber returns, despite the different
     * method names.
     */
    public static void setFiscalDeviceNumber(int number) {
        deviceNumber = number;
    }

    public static int getConnectionType() {
        return connectionType;
    }

    /**
     * Stores any int. The codes defined for it are ConnectionType.WINDOWS and
     * ConnectionType.BLUETOOTH.
     */
    public static void setConnectionType(int type) {
        connectionType = type;
    }

    /**
     * Holds the fiscal-document options in its own static fields but has no preferences handle of
     * its own. It loads and saves through the outer class's sharedPrefs and editor, so
     * PrinterSettings.init and PrinterSettings.saveToDisk drive it.
     */
    public static class FiscalSettings {

        /**
         * Every key carries a FISCAL_ prefix, which keeps it apart from the outer keys in the same
         * preferences file.
         */
        private static final String SHARED_PREFERENCE_PRINT_DUPLICATES_FOR_ALL = "FISCAL_PRINT_DUPLICATES_FOR_ALL";
        private static final String SHARED_PREFERENCE_PRINT_SHORT_UNP = "FISCAL_PRINT_SHORT_UNP";
        private static final String SHARED_PREFERENCE_PRINT_INVOICE = "FISCAL_PRINT_INVOICE";
        private static final String SHARED_PREFERENCE_PRINT_INVOICE_IN_FISCAL_DOCUMENT_PRINT_DUPLICATE = "FISCAL_PRINT_INVOICE_IN_FISCAL_DOCUMENT_PRINT_DUPLICATE";

        private static final String SHARED_PREFERENCE_PRINT_TOTAL_DISCOUNT = "FISCAL_PRINT_TOTAL_DISCOUNT";
        private static final String SHARED_PREFERENCE_PRINT_DISCOUNT_PER_STOCK = "FISCAL_PRINT_DISCOUNT_PER_STOCK";

        private static final String SHARED_PREFERENCE_PRINT_BALANCE_FOR_CLIENT = "FISCAL_PRINT_BALANCE_FOR_CLIENT";
        private static final String SHARED_PREFERENCE_PRINT_BONUS_POINTS_FOR_CLIENT = "FISCAL_PRINT_BONUS_POINTS_FOR_CLIENT";

        private static final String SHARED_PREFERENCE_PRINT_INPUT_CONTROL = "FISCAL_PRINT_INPUT_CONTROL";

        private static final String SHARED_PREFERENCE_OPEN_DRAWER = "FISCAL_OPEN_DRAWER";
        private static final String SHARED_PREFERENCE_AUTOMATIC_INPUT_SUM = "FISCAL_AUTOMATIC_INPUT_SUM";

        private static final String SHARED_PREFERENCE_CASHLESS_PAYMENT_CODE = "FISCAL_CASHLESS_PAYMENT_CODE";
        private static final String SHARED_PREFERENCE_CASHLESS_PAYMENT_NAME = "FISCAL_CASHLESS_PAYMENT_NAME";
        private static final String SHARED_PREFERENCE_CASH_ON_DELIVERY_CODE = "FISCAL_CASH_ON_DELIVERY_CODE";
        private static final String SHARED_PREFERENCE_CASH_ON_DELIVERY_NAME = "FISCAL_CASH_ON_DELIVERY_NAME";

        /**
         * Defaults used when a key has never been saved: flags off and numeric codes 0.
         */
        private static boolean printDuplicatesForAll = false;
        private static int printShortUNP = PrintShortUNP.DO_NOT_PRINT; // According to the "PrintShortUNP" class below

        private static int printInvoice = PrintInvoice.IN_FILCAL_DOCUMENT; //0 - in fiscal document, 1 - in standard printer
        private static boolean printInvoiceInFiscalDocumentPrintDuplicate = false;

        private static boolean printTotalDiscount = false;
        private static boolean printDiscountPerStock = false;

        private static boolean printBalanceForClient = false;
        private static boolean printBonusPointsForClient = false;

        private static boolean printInputControl = false;

        private static boolean openDrawer = false;
        /**
         * automaticInputSum and the payment codes and names are stored as given; no range or
         * format is enforced here.
         */
        private static int automaticInputSum = 0;
        private static int cashlessPaymentCode = 0;
        private static String cashlessPaymentName = "";
        private static int cashOnDeliveryCode = 0;
        private static String cashOnDeliveryName = "";

        /**
         * Values for printInvoice, which callers read through getPrintInvoice.
         */
        public abstract class PrintInvoice {
            public static final int IN_FILCAL_DOCUMENT = 0;
            public static final int IN_STANDARD_PRINTER = 1;
        }

        /**
         * Values for printShortUNP.
         */
        public abstract class PrintShortUNP {
            public static final int DO_NOT_PRINT = 0;
            public static final int PRINT_SHORT_UNP = 1;
        }

        /**
         * Reads through the outer sharedPrefs, so it may run only after PrinterSettings.init has
         * assigned it. PrinterSettings.init calls it at exactly that point. Missing keys keep the
         * current field values; openDrawer, for example, stays false.
         */
        public static void init(Context context) {
            printDuplicatesForAll = sharedPrefs.getBoolean(SHARED_PREFERENCE_PRINT_DUPLICATES_FOR_ALL, printDuplicatesForAll);
            printShortUNP = sharedPrefs.getInt(SHARED_PREFERENCE_PRINT_SHORT_UNP, printShortUNP);
            printInvoice = sharedPrefs.getInt(SHARED_PREFERENCE_PRINT_INVOICE, printInvoice);
            printInvoiceInFiscalDocumentPrintDuplicate = sharedPrefs.getBoolean(SHARED_PREFERENCE_PRINT_INVOICE_IN_FISCAL_DOCUMENT_PRINT_DUPLICATE, printInvoiceInFiscalDocumentPrintDuplicate);
            printTotalDiscount = sharedPrefs.getBoolean(SHARED_PREFERENCE_PRINT_TOTAL_DISCOUNT, printTotalDiscount);
            printDiscountPerStock = sharedPrefs.getBoolean(SHARED_PREFERENCE_PRINT_DISCOUNT_PER_STOCK, printDiscountPerStock);
            printBalanceForClient = sharedPrefs.getBoolean(SHARED_PREFERENCE_PRINT_BALANCE_FOR_CLIENT, printBalanceForClient);
            printBonusPointsForClient = sharedPrefs.getBoolean(SHARED_PREFERENCE_PRINT_BONUS_POINTS_FOR_CLIENT, printBonusPointsForClient);
            printInputControl = sharedPrefs.getBoolean(SHARED_PREFERENCE_PRINT_INPUT_CONTROL, printInputControl);
            openDrawer = sharedPrefs.getBoolean(SHARED_PREFERENCE_OPEN_DRAWER, openDrawer);
            automaticInputSum = sharedPrefs.getInt(SHARED_PREFERENCE_AUTOMATIC_INPUT_SUM, automaticInputSum);
            cashlessPaymentCode = sharedPrefs.getInt(SHARED_PREFERENCE_CASHLESS_PAYMENT_CODE, cashlessPaymentCode);
            // If the key is absent, for example because a null name was saved and removed it, the
            // field keeps its current value.
            cashlessPaymentName = sharedPrefs.getString(SHARED_PREFERENCE_CASHLESS_PAYMENT_NAME, cashlessPaymentName);
            cashOnDeliveryCode = sharedPrefs.getInt(SHARED_PREFERENCE_CASH_ON_DELIVERY_CODE, cashOnDeliveryCode);
            cashOnDeliveryName = sharedPrefs.getString(SHARED_PREFERENCE_CASH_ON_DELIVERY_NAME, cashOnDeliveryName);
        }

        /**
         * Private, so only PrinterSettings.saveToDisk can call it; that method supplies the editor
         * and calls apply. This method only stages values and commits nothing itself.
         */
        private static void saveToDisk(SharedPreferences.Editor editor) {
            editor.putBoolean(SHARED_PREFERENCE_PRINT_DUPLICATES_FOR_ALL, printDuplicatesForAll);
            editor.putInt(SHARED_PREFERENCE_PRINT_SHORT_UNP, printShortUNP);
            editor.putInt(SHARED_PREFERENCE_PRINT_INVOICE, printInvoice);
            editor.putBoolean(SHARED_PREFERENCE_PRINT_INVOICE_IN_FISCAL_DOCUMENT_PRINT_DUPLICATE, printInvoiceInFiscalDocumentPrintDuplicate);
            editor.putBoolean(SHARED_PREFERENCE_PRINT_TOTAL_DISCOUNT, printTotalDiscount);
            editor.putBoolean(SHARED_PREFERENCE_PRINT_DISCOUNT_PER_STOCK, printDiscountPerStock);
            editor.putBoolean(SHARED_PREFERENCE_PRINT_BALANCE_FOR_CLIENT, printBalanceForClient);
            editor.putBoolean(SHARED_PREFERENCE_PRINT_BONUS_POINTS_FOR_CLIENT, printBonusPointsForClient);
            editor.putBoolean(SHARED_PREFERENCE_PRINT_INPUT_CONTROL, printInputControl);
            editor.putBoolean(SHARED_PREFERENCE_OPEN_DRAWER, openDrawer);
            editor.putInt(SHARED_PREFERENCE_AUTOMATIC_INPUT_SUM, automaticInputSum);
            editor.putInt(SHARED_PREFERENCE_CASHLESS_PAYMENT_CODE, cashlessPaymentCode);
            // Under the SharedPreferences contract, putting a null string removes the key. A null
            // name is therefore not kept, and the next init falls back to the field's current
            // value.
            editor.putString(SHARED_PREFERENCE_CASHLESS_PAYMENT_NAME, cashlessPaymentName);
            editor.putInt(SHARED_PREFERENCE_CASH_ON_DELIVERY_CODE, cashOnDeliveryCode);
            editor.putString(SHARED_PREFERENCE_CASH_ON_DELIVERY_NAME, cashOnDeliveryName);
        }

        /**
         * Getters return the in-memory values. These match the file only after init, and they
         * include unsaved setter changes.
         */
        public static boolean isPrintDuplicatesForAll() {
            return printDuplicatesForAll;
        }

        public static int getPrintShortUNP() {
            return printShortUNP;
        }

        public static int getPrintInvoice() {
            return printInvoice;
        }

        public static boolean isPrintInvoiceInFiscalDocumentPrintDuplicate() {
            return printInvoiceInFiscalDocumentPrintDuplicate;
        }

        public static boolean isPrintTotalDiscount() {
            return printTotalDiscount;
        }

        public static boolean isPrintDiscountPerStock() {
            return printDiscountPerStock;
        }

        public static boolean isPrintBalanceForClient() {
            return printBalanceForClient;
        }

        public static boolean isPrintBonusPointsForClient() {
            return printBonusPointsForClient;
        }

        public static boolean isPrintInputControl() {
            return printInputControl;
        }

        public static boolean isOpenDrawer() {
            return openDrawer;
        }

        public static int getAutomaticInputSum() {
            return automaticInputSum;
        }

        public static int getCashlessPaymentCode() {
            return cashlessPaymentCode;
        }

        public static String getCashlessPaymentName() {
            return cashlessPaymentName;
        }

        public static int getCashOnDeliveryCode() {
            return cashOnDeliveryCode;
        }

        public static String getCashOnDeliveryName() {
            return cashOnDeliveryName;
        }

        /**
         * Setters change memory only; call PrinterSettings.saveToDisk to persist.
         */
        public static void setPrintDuplicatesForAll(boolean printDuplicatesForAll) {
            FiscalSettings.printDuplicatesForAll = printDuplicatesForAll;
        }

        public static void setPrintShortUNP(int printShortUNP) {
            FiscalSettings.printShortUNP = printShortUNP;
        }

        public static void setPrintInvoice(int printInvoice) {
            FiscalSettings.printInvoice = printInvoice;
        }

        public static void setPrintInvoiceInFiscalDocumentPrintDuplicate(boolean printInvoiceInFiscalDocumentPrintDuplicate) {
            FiscalSettings.printInvoiceInFiscalDocumentPrintDuplicate = printInvoiceInFiscalDocumentPrintDuplicate;
        }

        public static void setPrintTotalDiscount(boolean printTotalDiscount) {
            FiscalSettings.printTotalDiscount = printTotalDiscount;
        }

        public static void setPrintDiscountPerStock(boolean printDiscountPerStock) {
            FiscalSettings.printDiscountPerStock = printDiscountPerStock;
        }

        public static void setPrintBalanceForClient(boolean printBalanceForClient) {
            FiscalSettings.printBalanceForClient = printBalanceForClient;
        }

        public static void setPrintBonusPointsForClient(boolean printBonusPointsForClient) {
            FiscalSettings.printBonusPointsForClient = printBonusPointsForClient;
        }

        public static void setPrintInputControl(boolean printInputControl) {
            FiscalSettings.printInputControl = printInputControl;
        }

        public static void setOpenDrawer(boolean openDrawer) {
            FiscalSettings.openDrawer = openDrawer;
        }

        public static void setAutomaticInputSum(int automaticInputSum) {
            FiscalSettings.automaticInputSum = automaticInputSum;
        }

        public static void setCashlessPaymentCode(int cashlessPaymentCode) {
            FiscalSettings.cashlessPaymentCode = cashlessPaymentCode;
        }

        /**
         * Accepts null; see saveToDisk for how a null name is stored.
         */
        public static void setCashlessPaymentName(String cashlessPaymentName) {
            FiscalSettings.cashlessPaymentName = cashlessPaymentName;
        }

        public static void setCashOnDeliveryCode(int cashOnDeliveryCode) {
            FiscalSettings.cashOnDeliveryCode = cashOnDeliveryCode;
        }

        public static void setCashOnDeliveryName(String cashOnDeliveryName) {
            FiscalSettings.cashOnDeliveryName = cashOnDeliveryName;
        }
    }
}
