package com.weltetia.notificationicon.Devices.Print.Fiscal;

import com.weltetia.notificationicon.Devices.Print.Device;
import com.weltetia.notificationicon.Devices.Print.Fiscal.Types.FiscalDeviceNumbers;
import com.weltetia.notificationicon.Devices.Print.Fiscal.Types.FiscalDeviceOperator;
import com.weltetia.notificationicon.Devices.Print.Fiscal.Types.FiscalDeviceStatus;
import com.weltetia.notificationicon.Devices.Print.Fiscal.Types.FiscalDeviceTypes;
import com.weltetia.notificationicon.Devices.Print.Fiscal.Types.FiscalReceiptInformation;
import com.weltetia.notificationicon.Utilities.Wrapper;

import java.util.ArrayList;
import java.util.Date;

/**
 * Fiscal printer commands on top of receipt printing. Many methods report failure by returning
 * false yet may also throw, so callers must handle both. Wrapper parameters are filled by the
 * method; the boolean result says whether they hold a valid value.
 */
public interface FiscalDevice extends Device {
    /**
     * Provides the subtotal of the point of sale receipt being printed
     *
     * @param receiptSubtotal {@code string} The subtotal of the POS receipt
     */
    void fillReceiptAmount(String receiptSubtotal);

    /**
     * Validates the contents of the receipt
     *
     * @param receiptLines {@code string[]} the lines of the receipt
     * @return {@code boolean} the result of the validation
     */
    boolean validateFiscalReceipt(String[] receiptLines);

    /**
     * Stores the information about the processed exception
     *
     * @param methodName {@code string} the name of the method that threw the exception
     * @param exceptionMessage {@code string} the message of the thrown exception
     * @param deviceSerialNumber {@code string} the serial number of the device
     * @return {@code boolean} true if successful, false otherwise
     */
    boolean exceptionProcessed(String methodName, String exceptionMessage, String deviceSerialNumber) throws Exception;

    /**
     * Reads the serial number of the device and of its fiscal memory
     *
     * @param numbers {@code Wrapper<FiscalDeviceNumbers>} receives the serial number of the device and of the fiscal memory
     * @return {@code bool} true if successful, false otherwise
     */
    boolean getDeviceAndFiscalMemoryUID(Wrapper<FiscalDeviceNumbers> numbers) throws Exception;

    /**
     * Method returns information about the last receipt
     */
    FiscalReceiptInformation getLastReceiptInformation() throws Exception;

    /**
     * Cancels current receipt which is opened
     */
    boolean cancelFiscalReceipt() throws Exception;

    /**
     * Prints diagnostic information
     */
    boolean printDiagnostics() throws Exception;

    /**
     * Prints duplicate receipt on fiscal printer only
     */
    boolean printDuplicate() throws Exception;

    /**
     * Prints free text on fiscal printer only
     */
    boolean printText (String text) throws Exception;

    /**
     * Prints one or multiple receipt correction
     *
     * @param subtotal {@code double} the amount of the correction to print
     */
    boolean printReceiptCorrection(double subtotal) throws Exception;

    /**
     * Prints rounding correction if necessary
     */
    void    printRoundingCorrection() throws Exception;

    /**
     * Opens the cash drawer
     */
    boolean openCashDrawer() throws Exception;

    /**
     * Sends a feed paper command to the device
     *
     * @param feedDelay {@code long} The number of lines to feed
     */
    boolean feedPaper(long feedDelay) throws Exception;

    /**
     * Checks whether the command for opening a fiscal receipt exists
     */
    boolean openFiscalReceiptCommandExist(char operatorPassword);

    /**
     * Checks whether the command for closing a fiscal receipt exists
     */
    boolean closeFiscalReceiptCommandExist(char operatorPassword);

    /**
     * Closes current fiscal receipt.
     */
    boolean closeFiscalReceipt() throws Exception;

    /**
     * Adds payment to current fiscal receipt.
     *
     * @param payment An enum value that represents payment type - cash, debit/credit card, cheque, etc.
     * @param addAmount Amount of the payment
     */
    boolean payFiscalReceipt(FiscalDeviceTypes.FiscalPayment payment, double addAmount) throws Exception;

    /**
     * Executes an operation on the fiscal printer.
     *
     * @param operation The operation to execute
     * @param arg1      The argument of the operation
     * @param response  Receives the response lines
     * @return The result of the operation
     */
    boolean executeOperation(int operation, String arg1, Wrapper<ArrayList<String>> response) throws Exception;

    /**
     * Sends command to the fiscal printer.
     *
     * @param command     The command for printing
     * @param response    Receives the answer of the fiscal printer
     * @param timeout     The timeout
     * @param autoAddCase If automatically add case
     * @return The result of sending the command
     */
    boolean sendCommand(String command, Wrapper<String> response, long timeout, boolean autoAddCase);

    /**
     * isReady, isOnline and the getters from here down may throw checked exceptions, unlike
     * getDateTime below.
     */
    boolean isReady(long msec, FiscalDeviceTypes.CheckResponseMode state) throws Exception;
    boolean isOnline(long timeOut) throws Exception;
    String getVersion() throws Exception;
    double getSubTotal() throws Exception;
    /**
     * getDateTime declares no checked exception, while setDateTime does.
     */
    Date getDateTime();
    boolean setDateTime(Date dateTime) throws Exception;
    byte getDecimalPointFormat() throws Exception;

    /**
     * The range form takes both numeric bounds and string bounds. The one-argument overload below
     * takes no range at all.
     */
    boolean printDailyFiscalReport(boolean detailed, long from, String zrapFrom, long to, String zrapTo);

    boolean printDailyFiscalReport(boolean detailed);

    boolean printFMReportByDate(Date from, Date to, boolean detailed);

    boolean printOperatorsReport(long from, boolean detailed);

    FiscalDeviceStatus getStatus() throws Exception;

    /**
     * operatorNumber is a byte, so only values from -128 to 127 can be passed. The operator is
     * returned through the wrapper.
     */
    boolean getOperator(byte operatorNumber, Wrapper<FiscalDeviceOperator> operator) throws Exception;

    /**
     * Declares no checked exception, unlike getLastReceiptNumber further down; the two are
     * separate methods.
     */
    int getLastPrintedReceiptNumber();

    boolean isEnoughCashAvailable(double amount);

    boolean isHaveUrnInKlen(String urn);
    boolean printBarcode(FiscalDeviceTypes.FiscalBarcodeType barcodeType, String barcode) throws Exception;

    int getCommandCounter();

    int getLastReceiptNumber() throws Exception;

    String getCommand(String action) throws Exception;

    int getCPR();

    void waitForIdle() throws Exception;

    boolean closeNonFiscalReceipt() throws Exception;

    /**
     * Works on the command text alone with no connection, producing the bytes to send;
     * calculateCheckSum takes raw bytes the same way.
     */
    byte[] assemblePacket(String command);

    byte[] calculateCheckSum(byte[] bytesToCheck);

    /**
     * The serial wrapper receives a value from the implementation, in the same way as the numbers
     * in getDeviceAndFiscalMemoryUID.
     */
    boolean emergencyCloseFiscalReceipt(Wrapper<String> serial) throws Exception;

    boolean increaseDecreaseAmount(String exp, double sum) throws Exception;

    boolean checkResponse(String error, FiscalDeviceTypes.CheckResponseMode funcObject) throws Exception;
}
