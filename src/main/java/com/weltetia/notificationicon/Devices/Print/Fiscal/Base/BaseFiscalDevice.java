package com.weltetia.notificationicon.Devices.Print.Fiscal.Base;

import androidx.core.util.Pair;

import com.weltetia.notificationicon.ApplicationSpecifics;
import com.weltetia.notificationicon.Devices.Connection.DeviceConnection;
import com.weltetia.notificationicon.Devices.Print.Device;
import com.weltetia.notificationicon.Devices.Print.Fiscal.FiscalDevice;
import com.weltetia.notificationicon.Devices.Print.Fiscal.Types.FiscalDeviceStatus;
import com.weltetia.notificationicon.Devices.Print.Fiscal.Types.FiscalDeviceTypes;
import com.weltetia.notificationicon.Devices.Print.Fiscal.Types.FiscalReceiptInformation;
import com.weltetia.notificationicon.GlobalData;
import com.weltetia.notificationicon.R;
import com.weltetia.notificationicon.Utilities.Wrapper;

import java.nio.charset.Charset;

/** Базов клас за фискални устройства */
public abstract class BaseFiscalDevice implements Device, FiscalDevice {
    /** Текущо изходно устройство */
    protected DeviceConnection deviceConnection = null;

    /** Cache Urn */
    protected int urnCache = 0;

    /** Номер на бона */
    protected int receiptNumber;

    /** Сума на бона */
    protected double receiptAmount;

    /** Номер на команда */
    protected int commandCounter;

    /**
     * Конструктор
     *
     * @param deviceConnection Текущо изходно устройство
     * @param URNCache         Cache Urn
     */
    public BaseFiscalDevice(DeviceConnection deviceConnection, int URNCache) {
        this.deviceConnection = deviceConnection;
        this.urnCache = URNCache;
    }

    /**
     * Проверява дали даден бит е вдигнат
     *
     * @param value Стойност
     * @param bit   Номер на бита
     * @return Резултат
     */
    public boolean isBitSet(byte value, byte bit) {
        // Bit 0 is the least significant bit, so only bits 0-7 matter. The byte is sign-extended
        // to int first, so for a negative value bit numbers above 7 also read as set. Example:
        // value 0x05 with bit 2 gives true.
        return (value & (1 << bit)) != 0;
    }

    /** Отпечатва бона */
    @Override
    public boolean printReceipt(String[] dataToPrint) throws Exception {
        boolean functionReturnValue = false;
        String commandResponse;

        // Проверим дали бона вече не е отпечатан
        Pair<Boolean, Integer> fiscalReceiptUIN = GlobalData.fiscalReceiptValidator.isPrinted(urnCache);

        // If the cache already marks this urn as printed, the stored receipt number is reused and
        // nothing is sent, so a retry does not print the receipt twice. A zero urnCache never
        // matches.
        if (fiscalReceiptUIN.first) {
            receiptNumber = fiscalReceiptUIN.second;
            // ...и се върнем веднага
            return true;
        }

        // Номерът на бона е последният отпечатан + 1
        receiptNumber = getLastReceiptNumber() + 1;

        // Последната обработена команда (запазва се между итерациите)
        String commandData = "";
        // Declared outside the loop so the catch can hand the printer's last reply to
        // exceptionProcessed. If the current send threw before replying, this may still hold the
        // previous line's reply.
        Wrapper<String> sendResponse = new Wrapper<>();

        try {
            // Валидация на документа
            if (!validateFiscalReceipt(dataToPrint)) {
                // Validation also runs fillReceiptAmount for every non-empty line.
                // printRoundingCorrection later compares receiptAmount with the device subtotal.
                throw new Exception(ApplicationSpecifics.getContext().getString(R.string.err_fiscal_receipt_validation));
            }

            // A busy device before the first line aborts with an exception. Between lines it only
            // returns false.
            if (!isReady(100)) {
                throw new Exception(ApplicationSpecifics.getContext().getString(R.string.err_fiscal_device_not_responding));
            }

            // Изпечатваме документа
            int count = dataToPrint.length;
            String printerResponse = "";

            for (int i = 0; i < count; i++) {
                String data = dataToPrint[i];

                // Returning false here leaves the lines already sent on the device and records no
                // print result, so a later call with the same key is not treated as printed.
                if (!isReady(100)) {
                    return functionReturnValue;
                }

                try {
                    // Вземка коректния формат за команда
                    commandData = getCommand(data);

                    // Each line gets a far longer timeout than the 100 used by the short
                    // sendCommand overloads.
                    if (sendCommand(commandData, sendResponse, 120 * 1000, false)) {
                        // Запишем какво е върнет принтера (полезно в случай на exception)
                        printerResponse = sendResponse.value;

                        // Проверка на върнатия отговор
                        if (!checkResponse(printerResponse, FiscalDeviceTypes.CheckResponseMode.PRINTING_STATUS_ERRORS)) {
                            return functionReturnValue;
                        }
                    } else {
                        return functionReturnValue;
                    }
                } catch (Exception fe) {
                    // Командата, при която е възникнала грешката
                    commandResponse = commandData;

                    // Проверка за исключение
                    if (!exceptionProcessed(commandResponse, sendResponse.value, fe.getMessage())) {
                        // Exceptions that exceptionProcessed accepts are swallowed, and the loop
                        // moves on to the next line. Others pass to the outer catch.
                        throw (fe);
                    }
                }
            }

            // Записваме в данните за валидация на бона, че е отпечатан
            GlobalData.fiscalReceiptValidator.setPrintResult(true, receiptNumber);
            // Reached only when every line was sent and passed checkResponse. The result is stored
            // under the key saved by the last isPrinted call with a non-zero key.
            functionReturnValue = true;
        } catch (Exception ex) {
            // The catch only logs and rethrows. The return-false paths never pass through it.
            ex.printStackTrace();
            throw (ex);
        }

        return functionReturnValue;
    }

    /** Проверява дали данните за печат имат поне една отваряща команда и една затваряща */
    @Override
    public boolean validateFiscalReceipt(String[] dataToPrint) {
        boolean functionReturnValue = false;
        boolean openingOK = false;
        boolean closingOK = false;
        String data;
        int count = dataToPrint.length;

        for (int i = 0; i < count; i++) {
            data = dataToPrint[i];

            // Empty lines are skipped, but a null entry fails on isEmpty.
            if (data.isEmpty()) {
                continue;
            }

            // Only the first character decides the command type.
            char command = data.charAt(0);

            // Търсим отваряща команда, докато не бъде намерена
            if (!openingOK) {
                // Once a flag is set it stays set. Order is not checked, so a closing command
                // before the opening one still passes.
                openingOK = openFiscalReceiptCommandExist(command);
            }

            // Търсим затваряща команда, докато не бъде намерена
            if (!closingOK) {
                closingOK = closeFiscalReceiptCommandExist(command);
            }

            // Пресмятаме сумата на бона
            fillReceiptAmount(data);
        }

        // An empty array, or one with only empty lines, gives false.
        functionReturnValue = (openingOK && closingOK);

        return functionReturnValue;
    }

    /** Опитва се аварийно да затвори всичко, което е останало отворено */
    @Override
    public boolean emergencyCloseFiscalReceipt(Wrapper<String> statusBarMessage) throws Exception {
        // Set first so the caller always gets a message, even when nothing is closed.
        statusBarMessage.value = BaseFiscalDeviceDefinitions.MSG_FISCAL_RECEIPT_NOT_OPENED;

        FiscalReceiptInformation fiscalReceiptInformation = getLastReceiptInformation();

        // Ако е затворен не го пипаме
        if (!fiscalReceiptInformation.getReceiptOpened()) {
            // A closed receipt counts as success, and the message stays "not opened".
            return true;
        }

        boolean canVoid;
        boolean closeResult = false;

        FiscalDeviceStatus deviceStatus = getStatus();

        // Първо затваряме служебния бон, ако е отворен
        if (deviceStatus.getNonFiscalReceiptOpened()) {
            // A non-fiscal receipt is handled first. In the same call, the fiscal branch is not
            // tried.
            closeResult = closeNonFiscalReceipt();
            // Status is read again, so the success message appears only if the close call
            // succeeded and the device no longer reports the receipt open.
            deviceStatus = getStatus();
            if (closeResult && !deviceStatus.getNonFiscalReceiptOpened()) {
                statusBarMessage.value = BaseFiscalDeviceDefinitions.MSG_NONFISCAL_RECEIPT_CLOSED_SUCCESS;
            }
        }

        // Ако е отворен фискален бон, го анулираме или затваряме
        else if (deviceStatus.getFiscalReceiptOpened()) {
            canVoid = fiscalReceiptInformation.getCanVoid();
            if (canVoid) {
                closeResult = cancelFiscalReceipt();
            } else {
                // Ако бонът е частично платен, доплащаме остатъка
                if (fiscalReceiptInformation.getSalesCount() > 0 && fiscalReceiptInformation.getPayedAmount() > 0) {
                    // The remainder is paid with PAYMENT_1 only if there is a sale and a partial
                    // payment. Example: total 10.50, paid 4.00 gives a payment of 6.50.
                    if (Double.compare(fiscalReceiptInformation.getPayedAmount(), fiscalReceiptInformation.getTotalAmount()) < 0) {
                        payFiscalReceipt(FiscalDeviceTypes.FiscalPayment.PAYMENT_1, (fiscalReceiptInformation.getTotalAmount() - fiscalReceiptInformation.getPayedAmount()));
                    }
                }
                closeResult = closeFiscalReceipt();
            }
            deviceStatus = getStatus();
            if (closeResult && !deviceStatus.getFiscalReceiptOpened()) {
                statusBarMessage.value = BaseFiscalDeviceDefinitions.MSG_FISCAL_RECEIPT_CLOSED_SUCCESS;
            }
        }

        // False if the status shows neither receipt type open, even though the receipt information
        // reported one open.
        return closeResult;
    }

    /** Изчаква принтера, докато приключи с текущата задача */
    @Override
    public void waitForIdle() throws Exception {
        // The readiness result is discarded, so this only waits.
        isReady(10 * 1000);
    }

    /** Печата корекция от закръгляне */
    @Override
    public void printRoundingCorrection() throws Exception {
        // Ако дава корекция я печатаме
        double subTotal = getSubTotal();

        if (subTotal > 0) {
            // Exact double comparison, so any difference prints a correction. Example:
            // receiptAmount 10.00, subtotal 10.01 gives -0.01.
            if (Double.compare(subTotal, this.receiptAmount) != 0) {
                printText(BaseFiscalDeviceDefinitions.FISCAL_RECEIPT_CORRECTION);
                printReceiptCorrection(receiptAmount - subTotal);
            }
        }
    }

    /** Изпраща командата с таймаут 100 */
    public boolean sendCommand(String command, Wrapper<String> sendResponse, boolean rePrint) {
        return sendCommand(command, sendResponse, 100, false);
    }

    /** Изпраща командата от един байт с таймаут 100 */
    public boolean sendCommand(byte command, Wrapper<String> sendResponse) {
        // The byte-to-char cast sign-extends, so bytes above 0x7F become chars from U+FF80 upward.
        return sendCommand(String.valueOf((char) command), sendResponse, 100, false);
    }

    /** Изпраща командата от байт масив с таймаут 100 */
    public boolean sendCommand(byte[] command, Wrapper<String> sendResponse) {
        // Decodes with the platform default charset, not getCharset().
        return sendCommand(new String(command), sendResponse, 100, false);
    }

    /**
     * Проверява дали принтера е готов, т.е. дали не е зает
     *
     * @param timeOut Таймаут за изчакване
     */
    public boolean isReady(long timeOut) throws Exception {
        return isReady(timeOut, FiscalDeviceTypes.CheckResponseMode.SKIP_ERRORS);
    }

    /** Проверява дали принтера е готов с таймаут 100 */
    public boolean isReady() throws Exception {
        return isReady(100, FiscalDeviceTypes.CheckResponseMode.SKIP_ERRORS);
    }

    /**
     * Проверка на върнатия отговор
     *
     * @param response Отговор от фискалния принтер
     */
    public boolean checkResponse(String response) throws Exception {
        return checkResponse(response, FiscalDeviceTypes.CheckResponseMode.SKIP_ERRORS);
    }

    /** Коя кодировка да се използва */
    public Charset getCharset() {
        // Cyrillic single-byte encoding used for text sent to the device.
        return Charset.forName("WINDOWS-1251");
    }

    /** Връща номер на последния принтиран касов бон */
    @Override
    public int getLastPrintedReceiptNumber() {
        // Holds the number from the last printReceipt call: the cached number, or last+1 even if
        // printing then failed.
        return receiptNumber;
    }


    /**
     * Обработва командата за различните модели касови апарати
     *
     * @param data Команда за обработка
     * @return обработена команда
     */
    @Override
    public String getCommand(String data) throws Exception {
        // Pass-through default. Models that need a different wire format override this.
        return data;
    }
}
