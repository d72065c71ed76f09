/*
 * Builds framed command packets for a fiscal printer and exchanges them over a BluetoothService,
 * choosing command bytes by GlobalData.getFiscalDeviceCode(), where only device code 1 has a
 * branch. processQueueData is the entry point: it routes a SocketData job to a UID query, a framed
 * fiscal print or raw non-fiscal output, then disconnects the service in a finally block. Every
 * exchange goes through sendMessageProxy and sendMessage, which write to the service and read back
 * its received buffer, and most steps are preceded by isDeviceReady ping loops. Framed packets
 * take a sequence byte from the shared commandCounter and an XOR checksum; parsed UID fields
 * accumulate in mExecuteOperationData.
 */
package com.weltetia.notificationicon;

import android.content.Context;
import android.util.Log;

import com.weltetia.notificationicon.Devices.Connection.BluetoothService;
import com.weltetia.notificationicon.Utilities.Search;
import com.weltetia.notificationicon.Utilities.Wrapper;

import java.math.BigInteger;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.regex.Pattern;

public class PrinterController {

    private static final String LOG_TAG = "com.weltetia.notificationicon.PrinterController";

    private final Object mSyncObject;
    /**
     * Collects the delimiter-separated fields parsed by executeOperation; nothing in this class
     * clears it, so fields from successive calls are appended after earlier ones.
     */
    private final ArrayList<String> mExecuteOperationData ;
    private final Context mContext;
    private final BluetoothService mService;
    /**
     * Set from the job in processQueueData and set to true in sendCommand; it decides between
     * printFiscalDocument and printNoneFiscalDocument.
     */
    private boolean mPrintFiscal;

    private static final byte RES_ACK_TREMOL = 0x06;
    private static final byte RES_NACK_TREMOL = 0x15;
    private static final byte RES_RETRY_TREMOL= 0x0e;
    private final byte BYTE_START_OF_PACKET_TREMOL = 0x02;
    private final byte BYTE_END_OF_PACKET_TREMOL =  0x0a;
    private static final byte CMD_CLOSE_NONFISCAL_CHECK_TREMOL = 0x2f;
    private static final byte CMD_GET_PRINTER_ID_TREMOL = 0x60;
    private static final byte CMD_CLOSE_FISCAL_CHECK_TREMOL = 0x38;
    private static final byte CMD_GET_CHECK_INFO_TREMOL = 0x72;
    private static final byte CMD_PAY_FISCAL_CHECK_TREMOL = 0x35;
    private static final byte CMD_PRINT_DUPLICATE_TREMOL = 0x3a;
    private static final byte CMD_GET_LAST_CHECK_NUMBER_TREMOL = 0x71;
    private static final byte PARAM_REPORT_X_TREMOL = 0x58;
    private static final byte PARAM_REPORT_Z_TREMOL = 0x5a;
    private static final byte CMD_PRINT_DAILY_REPORT_TREMOL = 0x7c;
    private static final byte CMD_PRINT_DETAILED_DATE_REPORT_TREMOL = 0x7a;
    private static final byte CMD_PRINT_OPERATOR_REPORT_TREMOL = 0x7d;
    private static final byte CMD_PRINT_SUMMARY_DATE_REPORT_TREMOL = 0x7b;
    private static final byte CMD_PRINT_DIAGNOSTIC_INFO_TREMOL = 0x22;
    private static final byte CMD_GET_STATUS_TREMOL = 0x20;
    private static final byte CMD_ONLINE_TREMOL = 0x04;
    private static final byte CMD_PING_TREMOL = 0x05;
    private final byte[] CMD_GET_OPERATOR_DATA_TREMOL = {(byte)'j', (byte)'1'};
    private static final byte RES_DEVICE_READY_TREMOL = 0x40;
    private static final byte RES_DEVICE_AUTH_TREMOL = 0x50;
    private static final byte PARAM_DELIMITER_TREMOL = (byte)';';
    /**
     * Sequence byte stamped into every framed packet by NextNBL; it starts at 0x20, so the first
     * packet built carries 0x21.
     */
    private byte commandCounter = 0x20;

    /**
     * Only device code 1 has a builder; any other code throws, so callers that frame commands fail
     * for unsupported devices.
     */
    public byte[] getPrinterPacket(String data) throws Exception {
        switch(GlobalData.getFiscalDeviceCode())
        {
            case 1: // TREMOL-ZEKA
                return getZekaFpPacket(data);
        }

        throw new Exception("Unknown packet constructor");
    }

    public ArrayList<String> getOperationData(){return mExecuteOperationData;}

    public static byte getPrinterDiagnosticCommand() throws Exception {
        switch(GlobalData.getFiscalDeviceCode())
        {
            case 1: // TREMOL-ZEKA
                return CMD_PRINT_DIAGNOSTIC_INFO_TREMOL;
        }

        throw new Exception("Unknown printer code!");
    }

    public byte getPrinterPingCommand() throws Exception {
        switch (GlobalData.getFiscalDeviceCode()) {
            case 1: // TREMOL-ZEKA
                return CMD_PING_TREMOL;
        }

        throw new Exception("Unknown ping command");
    }

    /**
     * Maps a report or query operation to the command bytes for the current device, e.g.
     * FISCAL_REPORT_Z on device 1 gives {CMD_PRINT_DAILY_REPORT_TREMOL, PARAM_REPORT_Z_TREMOL}; an
     * operation or device with no case returns the empty array it started with.
     */
    public static byte[] getPrinterCommand(Constants.FiscalOperation operation) throws Exception{
        byte[] result = new byte[0];

        switch (operation)
        {
            case FISCAL_REPORT_Z:
                switch (GlobalData.getFiscalDeviceCode())
                {
                    case 1:
                        result = new byte[] {CMD_PRINT_DAILY_REPORT_TREMOL, PARAM_REPORT_Z_TREMOL};
                        break;
                }
                break;

            case FISCAL_REPORT_X:
                switch (GlobalData.getFiscalDeviceCode())
                {
                    case 1:
                        result = new byte[] {CMD_PRINT_DAILY_REPORT_TREMOL, PARAM_REPORT_X_TREMOL};
                        break;
                }
                break;

            case FISCAL_REPORT_MONTH_DETAILED:
                switch (GlobalData.getFiscalDeviceCode())
                {
                    case 1:
                        result = new byte[] {CMD_PRINT_DETAILED_DATE_REPORT_TREMOL};
                        break;
                }
                break;

            case FISCAL_REPORT_MONTH_SUMMARY:
                switch (GlobalData.getFiscalDeviceCode())
                {
                    case 1:
                        result = new byte[] {CMD_PRINT_SUMMARY_DATE_REPORT_TREMOL};
                        break;
                }
                break;

            case FISCAL_REPORT_DUPLICATE_CHECK:
                switch (GlobalData.getFiscalDeviceCode())
                {
                    case 1:
                        result = new byte[] {CMD_PRINT_DUPLICATE_TREMOL};
                        break;
                }
                break;
            // A cancel-check request maps to the check-info query, the same query abortCheckTremol
            // uses to read the open check.
            case FISCAL_REPORT_CANCEL_CHECK:
                switch (GlobalData.getFiscalDeviceCode())
                {
                    case 1:
                        result = new byte[] {CMD_GET_CHECK_INFO_TREMOL};
                        break;
                }
                break;

            case FISCAL_OPERATION_GET_UID:
                switch (GlobalData.getFiscalDeviceCode())
                {
                    case 1:
                        result = new byte[] {CMD_GET_PRINTER_ID_TREMOL};
                        break;
                }
                break;
        }

        return result;
    }

    public PrinterController(BluetoothService service, Object syncObject, Context context)
    {
        mService = service;
        mSyncObject = syncObject;
        mContext = context;
        mExecuteOperationData = new ArrayList<>();
    }

    /**
     * The int operation is turned into the enum through Constants.FiscalOperation.get; a UID query
     * uses only the first data string, while every other operation prints, with the fiscal path
     * treated as a fiscal operation only when the enum is FISCAL_OPERATION_NA.
     */
    public Boolean processQueueData(SocketData data, boolean withAuthTest, int fiscalOperation) throws Exception {
        boolean result = false;

        mPrintFiscal = data.isFiscal();

        try {
            switch (Constants.FiscalOperation.get(fiscalOperation)) {
                case FISCAL_OPERATION_GET_UID:
                    result = executeOperation(data.getData()[0], fiscalOperation);
                    break;
                default:
                    result = mPrintFiscal ? printFiscalDocument(data.getData(), withAuthTest, Constants.FiscalOperation.get(fiscalOperation) == Constants.FiscalOperation.FISCAL_OPERATION_NA) : printNoneFiscalDocument(data.getData());
                    break;
            }
        } finally {
            // Runs whether printing succeeds or throws, so the Bluetooth link is released after
            // each queued job.
            mService.disconnect(false);
            Log.d(LOG_TAG, "Socket closed.");
        }

        return result;
    }

    /**
     * Waits for up to 30 pings, then tries sendCommand up to three times; on a successful UID
     * query the reply is split on PARAM_DELIMITER_TREMOL and each field is appended to
     * mExecuteOperationData, e.g. a reply "A;B" adds "A" and "B".
     */
    public boolean executeOperation(String command, int operation) throws Exception {
        boolean result = false;
        if (!isDeviceReady(30))
            throw new Exception(mContext.getString(R.string.err_fiscal_device_not_responding));


        Wrapper<String> responseData = new Wrapper<String>();

        int retry = 0;
        do {
            result = sendCommand(command, responseData);
            retry++;
        }while(!result && retry < 3);

        if (result){
            switch (Constants.FiscalOperation.get(operation)){
                case FISCAL_OPERATION_GET_UID:
                    String[] params = {};
                    if (responseData.value.length() > 0) {
                        // Pattern.quote makes the delimiter character match literally instead of
                        // as a regular expression.
                        params = responseData.value.split(Pattern.quote(String.valueOf((char) PARAM_DELIMITER_TREMOL)));
                    }
                    if (params.length > 0) {
                        for (String param : params) {
                            mExecuteOperationData.add(param);
                        }
                    }
                    break;
            }
        }

        return result;
    }

    /**
     * Frames the command, sends it and extracts a text response; returns false for an empty
     * command or a rejected reply, and true only when response.value ends up non-empty.
     */
    public boolean sendCommand(String data, Wrapper<String> response) throws Exception {
        if (data.isEmpty())
            return false;

        boolean result = false;

        byte endOfPacketByte = getEndOfPacketByte();

        mPrintFiscal = true;

        try {
            // Sent with abortAttempts 0 and the device end byte as the expected last byte of the
            // reply.
            byte[] received = sendMessageProxy(getPrinterPacket(data), 100, 0, endOfPacketByte);

            // In case nothing received or if error
            if (received.length == 0 || Search.indexOf(received, (byte) data.charAt(0)) == -1 || (received.length == 1 && ((received[0] == CMD_ONLINE_TREMOL) || (received[0] == RES_DEVICE_READY_TREMOL) || (received[0] == RES_RETRY_TREMOL) || (received[0] == RES_NACK_TREMOL) || ((received[0] & 0xf0) == 0x40)  || (((received[0] & 0xf0) == 0x50) ))))
                return false;

            // An acknowledgement reply of at least 7 bytes yields the two bytes at indices 3 and 4
            // as the response text.
            if (
                received.length >= 7 &&
                received[0] == RES_ACK_TREMOL
            ){
                byte[] error = new byte[2];
                System.arraycopy(received, 3, error, 0, error.length);
                response.value = new String(error);
            } else {
                // Data starts four bytes past the start byte and stops two bytes before the end;
                // for a 10-byte reply with the start byte at index 0, bytes 4 to 7 become the
                // response. If no start byte is found, indexOf gives -1 and data starts at index
                // 3.
                int lengthRequest = Search.indexOf(received, BYTE_START_OF_PACKET_TREMOL) + 4;
                int lengthData = received.length - lengthRequest - 2;
                if (lengthData > 0){
                    byte[] toSend = new byte[lengthData];
                    System.arraycopy(received, lengthRequest, toSend, 0, toSend.length);
                    response.value = new String(toSend);
                }
            }

            // Clear buffer
            mService.clearReceivedBuffer();

            result = !response.value.isEmpty();

        } finally {
            Log.d(LOG_TAG, "Socket closed.");
        }

        return result;
    }

    /**
     * Sends the single unframed ping byte and repeats until the first reply byte echoes it, at
     * most countAttempts sends; e.g. isDeviceReady(30) gives up after 30 sends and returns false.
     */
    public  boolean isDeviceReady(int countAttempts) throws Exception {
        byte pingData = getPrinterPingCommand();
        byte[] pingDataByte = new byte[]{pingData};

        boolean result = false;

        int retry = 0;
        byte[] received;

        do {
            // abortAttempts 1 and the ping byte itself as the expected last byte let the service
            // stop reading once the echo arrives.
            received = sendMessageProxy(pingDataByte, 100, 1, pingData);
            retry++;
        }while((received.length == 0 || received[0] != pingData) && retry < countAttempts);

        if (received.length > 0 && received[0] == pingData)
            result = true;

        return result;
    }

    /**
     * On device 1, commands beginning with "J" are dropped from the fiscal print loop; other
     * devices skip nothing.
     */
    private boolean canSkipCommand(String command) {
        switch (GlobalData.getFiscalDeviceCode()) {
            case 1:
                return !command.isEmpty() && command.startsWith("J");
        }

        return false;
    }

    /**
     * On device 1, returns true unless the command is empty or starts with "7"; other devices
     * return true.
     */
    private boolean mustPing(String command) {
        switch (GlobalData.getFiscalDeviceCode()) {
            case 1:
                return !(command.isEmpty() || command.startsWith("7"));
        }

        return true;
    }

    /**
     * Returns true without doing anything for devices other than code 1.
     */
    public boolean abortCheck() throws Exception {
        // TODO CHECK ALL COMANDS FOR ALL DEVICE TYPES
        switch (GlobalData.getFiscalDeviceCode()) {
            case 1: // TREMOL/TREMOL-ZEKA
                return abortCheckTremol();
        }

        return true;
    }

    /**
     * Reads the status; if a fiscal or non-fiscal check is open, reads the check info, sends a
     * payment command and then the matching close command, and reads the status again. Returns
     * false if the first status read stays shorter than 12 bytes or a check is still open at the
     * end, otherwise true.
     */
    private boolean abortCheckTremol() throws Exception {

        isDeviceReady(30);

        boolean result = true;

        // CHECK FPRINTER STATUS
        byte[] buffer;
        int counter = 1;

        do {
            // Status is re-queried until at least 12 bytes arrive; counter starts at 1, so at most
            // nine sends are made.
            buffer = sendMessageProxy(getPrinterPacket(getDeviceStatus()), 100, 0, BYTE_END_OF_PACKET_TREMOL);
            counter++;
        }while(buffer.length < 12 && counter < 10);


        if (buffer.length < 12)
            return false;

        // TOTAL COMMAND LINE LENGTH
        int headerCount = Search.indexOf(buffer, BYTE_START_OF_PACKET_TREMOL);
        int crcCount = Search.indexOf(buffer, BYTE_END_OF_PACKET_TREMOL);
        // Status bytes run from four past the start byte up to seven before the end byte's index;
        // with the start byte at 0 and the end byte at 12, indices 4 to 8 are copied.
        int arrLength = crcCount - 7;
        byte[] status = new byte[arrLength];

        if (headerCount > -1 && crcCount > 7)
            System.arraycopy(buffer, headerCount + 4, status, 0, status.length);

        DeviceStatusTremolFP07 deviceStatus = DeviceErrorTremolFP07.getDetailedStatus(status);

        // IF NO OPEN CHECKS RETURN
        if (!(deviceStatus.isNonFiscalCheckOpened() || deviceStatus.isFiscalCheckOpened()))
            return true;

        // CHECK FOR CANCEL PRINTED FISCAL CHECK
        isDeviceReady(30);

        String command = new String(new byte[]{CMD_GET_CHECK_INFO_TREMOL});
        byte[] checkInfo;

        counter = 0;
        do {
            checkInfo = sendMessageProxy(getPrinterPacket(command), 100, 0, BYTE_END_OF_PACKET_TREMOL);
            // The check-info reply is re-read until it holds at least 70 bytes or ten sends have
            // been made.
            counter++;
        }while(checkInfo.length < 70 && counter < 10);

        // The byte after the check-info command byte is a flag; anything other than '1' returns
        // true at once.
        int pos = Search.indexOf(checkInfo, CMD_GET_CHECK_INFO_TREMOL) + 1;

        if (((char)checkInfo[pos]) != new Character('1').charValue())
            return true;
        else
            pos++;

        // The 3-digit check number is read one byte after the flag; with the command byte at index
        // 4 the flag is at 5 and the number at 7 to 9.
        byte[] checkNumByte = new byte[3];
        System.arraycopy(checkInfo, ++pos, checkNumByte, 0, checkNumByte.length);
        BigInteger int1 = new BigInteger(new String(checkNumByte));
        int cancelCheckNum = int1.intValue();
        pos += 3;

        // Each 11-character amount is preceded by one separator byte: continuing the example, the
        // sums occupy 11 to 21, 23 to 33 and 35 to 45.
        byte[] checkSumByte = new byte[11];
        System.arraycopy(checkInfo, ++pos, checkSumByte, 0, checkSumByte.length);
        pos += 11;
        Float a = new Float(new String(checkSumByte));
        double checkSum = a.doubleValue();


        byte[] VATByte = new byte[11];
        System.arraycopy(checkInfo, ++pos, VATByte, 0, VATByte.length);
        pos += 11;
        a = new Float(new String(VATByte));
        double vatSum = a.doubleValue();


        byte[] totalSumByte = new byte[11];
        System.arraycopy(checkInfo, ++pos, totalSumByte, 0, totalSumByte.length);
        pos += 11;
        a = new Float(new String(totalSumByte));
        double totalSum = a.doubleValue();

        // Continuing the example, pos moves from 46 to 53 for the check type byte and then to 55
        // for the next flag.
        pos+=7;
        byte checkType = checkInfo[pos];
        pos += 2;

        Character fiscalChar = new Character('1');
        boolean isCheckFiscal = (((char)checkInfo[pos]) != fiscalChar.charValue()) ? true : false;

        // The close command follows the first status read: fiscal close if a fiscal check is open,
        // non-fiscal close otherwise.
        if (deviceStatus.isFiscalCheckOpened())
            command = new String(new byte[]{CMD_CLOSE_FISCAL_CHECK_TREMOL});
        else
            command = new String(new byte[]{CMD_CLOSE_NONFISCAL_CHECK_TREMOL});

        isDeviceReady(30);

        // Payment command with parameters "0", "0" and a trailing quote, separated by
        // PARAM_DELIMITER_TREMOL; it is sent before the close command and its reply is not
        // examined.
        sendMessageProxy(getPrinterPacket(
                new String(new byte[]{CMD_PAY_FISCAL_CHECK_TREMOL}) + "0" + String.valueOf((char) PARAM_DELIMITER_TREMOL) + "0" + String.valueOf((char) PARAM_DELIMITER_TREMOL) + "\""), 100, 0, BYTE_END_OF_PACKET_TREMOL);

        isDeviceReady(100);

        sendMessageProxy(getPrinterPacket(command), 100, 0, BYTE_END_OF_PACKET_TREMOL);

        isDeviceReady(100);

        // counter is not reset here, so this loop continues from the value left by the check-info
        // loop and still sends at least once.
        do {
            buffer = sendMessageProxy(getPrinterPacket(getDeviceStatus()), 100, 0, BYTE_END_OF_PACKET_TREMOL);
            counter++;
        }while(buffer.length < 12 && counter < 10);


        // A short status reply after closing is treated as success.
        if (buffer.length < 12)
            return true;

        // TOTAL COMMAND LINE LENGTH
        headerCount = Search.indexOf(buffer, BYTE_START_OF_PACKET_TREMOL);
        crcCount = Search.indexOf(buffer, BYTE_END_OF_PACKET_TREMOL);
        arrLength = crcCount - 7;
        status = new byte[arrLength];

        if (headerCount > -1 && crcCount > 7)
            System.arraycopy(buffer, headerCount + 4, status, 0, status.length);

        deviceStatus = DeviceErrorTremolFP07.getDetailedStatus(status);

        // FAIL IF A CHECK IS STILL OPEN
        if (deviceStatus.isNonFiscalCheckOpened() || deviceStatus.isFiscalCheckOpened())
            result = false;

        return result;
    }

    /**
     * Returns null when the reply shows no error, i.e. it is empty, shorter than 7 bytes, or the
     * bytes five and four from the end are both '0' (48); otherwise an error message. For a
     * 10-byte reply the checked bytes are at indices 5 and 6.
     */
    private String isCommandAccepted(byte[] data) {
        String result = null;

        if (data.length == 0)
            return result;

        switch (GlobalData.getFiscalDeviceCode()) {
            case 1: // TREMOL/TREMOL-ZEKA
                // IF NO ERRORS RETURN
                if (data.length < 7)
                    return result;

                byte[] error = new byte[2];
                System.arraycopy(data, data.length - 5, error, 0, error.length);
                if (error[0] == 48 && error[1] == 48)
                    return result;
                else
                    result = DeviceErrorTremolFP07.getSimpleStatusErrorMessage(mContext, error[0], error[1]);

                break;
        }

        return result;
    }

    /**
     * Order matters: status check, ping, last check number, then each non-skipped command is
     * prepared, pinged, sent and checked for an error reply. The first error message found is
     * thrown, stopping the remaining commands.
     */
    private Boolean printFiscalDocument(String[] data, boolean withAuthTest, boolean isFiscalOperation) throws Exception {
        boolean result = false;

        byte endOfPacket = getEndOfPacketByte();

        checkDeviceStatus();

        if (!isDeviceReady(30))
            throw new Exception(mContext.getString(R.string.err_fiscal_device_not_responding));


        // Recorded before printing so the check counter can be compared afterwards; it stays -1
        // when isFiscalOperation is false.
        int lastCheckNumber = -1;
        if (isFiscalOperation)
            lastCheckNumber = getLastCheckNumber();

        String errorDescription = null;
        for (String command : data) {
            if ((!canSkipCommand(command))) {
                command = processCommand(command);
                isDeviceReady(30);

                byte[] received = sendMessageProxy(getPrinterPacket(command), 100, 0, endOfPacket);
                if (received.length > 0)
                    errorDescription = isCommandAccepted(received);

                if (errorDescription != null)
                    throw new Exception(errorDescription);

                // Cleared after each command so the next reply is not mixed with this one.
                mService.clearReceivedBuffer();
            }
        }

        if (isFiscalOperation) {
            if (!isDeviceReady(1000))
                throw new Exception(mContext.getString(R.string.err_fiscal_device_not_responding));

            int newCheckNum = getLastCheckNumber();

            // Success means the counter advanced by one or two, e.g. 120 before and 121 or 122
            // after; a single one-character command also counts as success even if the counter did
            // not move.
            result = (newCheckNum == lastCheckNumber + 1);

            if (!result && newCheckNum == lastCheckNumber + 2)
                result = true;

            if (!result && data.length == 1 && data[0].length() == 1)
                result = true;
        } else
            result = true;

        // Wait for device to be ready
        if (withAuthTest)
        {
            if (!isDeviceReady(1000))
                throw new Exception(mContext.getString(R.string.err_fiscal_device_not_responding));
        }

        return result;
    }

    /**
     * Returns the 6-digit number following the CMD_GET_LAST_CHECK_NUMBER_TREMOL byte in the reply,
     * or -1 if that byte is missing or the device is not code 1.
     */
    private int getLastCheckNumber() throws Exception {
        int result = -1;
        switch (GlobalData.getFiscalDeviceCode()) {
            case 1: // TREMOL-ZEKA
                String command = new String(new byte[]{CMD_GET_LAST_CHECK_NUMBER_TREMOL});
                byte[] response;

                String errorMsg = "";
                int counter = 0;

                // The loop ends when a reply reaches 10 bytes, after ten sends, or when a 7-byte
                // acknowledgement reply carries an error message, which is then thrown.
                do {
                    response = sendMessageProxy(getPrinterPacket(command), 100, 0, BYTE_END_OF_PACKET_TREMOL);
                    counter++;
                }while((response.length != 7 || (response[0]) != RES_ACK_TREMOL || (errorMsg = isCommandAccepted(response)) == null || errorMsg.isEmpty())
                        && (response.length < 10 && counter < 10));

                if (errorMsg != null && !errorMsg.isEmpty())
                    throw new Exception(errorMsg);

                byte[] checkNumByte = new byte[6];
                // indexOf returns -1 when the byte is absent, making startPos 0, which skips
                // parsing; e.g. with the byte at index 3, digits 4 to 9 are parsed.
                int startPos = Search.indexOf(response, CMD_GET_LAST_CHECK_NUMBER_TREMOL) + 1;

                if (response.length > 0 && startPos > 0) {
                    System.arraycopy(response, startPos, checkNumByte, 0, checkNumByte.length);

                    BigInteger int1 = new BigInteger(new String(checkNumByte));
                    result = int1.intValue();
                }
                break;
        }

        return result;
    }

    /**
     * Takes three status samples and throws only when all three agree that a fiscal check is open,
     * a non-fiscal check is open, or paper is out, checked in that order; a single sample showing
     * the condition is not enough.
     */
    private void checkDeviceStatus() throws Exception {
        // TODO CHECK ALL COMANDS FOR ALL DEVICE TYPES
        boolean[] fiscalOpened = new boolean[3];
        boolean[] nonFiscalOpened = new boolean[3];
        boolean[] noPaper = new boolean[3];

        switch (GlobalData.getFiscalDeviceCode()) {
            case 1: // TREMOL/TREMOL-ZEKA

                byte[] buffer;
                // counter is not reset between samples, so at most nine sends are shared by all
                // three samples, and a sample still shorter than 12 bytes throws.
                int counter = 1;
                for (int i = 0; i < 3; i++) {
                    do {
                        buffer = sendMessageProxy(getPrinterPacket(getDeviceStatus()), 100, 0, BYTE_END_OF_PACKET_TREMOL);
                        counter++;
                    }while(buffer.length < 12 && counter < 10);


                    if (buffer.length < 12)
                        throw new Exception(mContext.getString(R.string.err_fiscal_device_not_responding));

                    // TOTAL COMMAND LINE LENGTH
                    int headerCount = Search.indexOf(buffer, BYTE_START_OF_PACKET_TREMOL);
                    int crcCount = Search.indexOf(buffer, BYTE_END_OF_PACKET_TREMOL);
                    int arrLength = crcCount - 7;
                    byte[] status = new byte[arrLength];

                    if (headerCount > -1 && crcCount > 7)
                        System.arraycopy(buffer, headerCount + 4, status, 0, status.length);

                    DeviceStatusTremolFP07 deviceStatus = DeviceErrorTremolFP07.getDetailedStatus(status);
                    fiscalOpened[i] = deviceStatus.isFiscalCheckOpened();
                    nonFiscalOpened[i] = deviceStatus.isNonFiscalCheckOpened();
                    noPaper[i] = deviceStatus.isNoPaper();
                }

                boolean isFiscalOpened = true;
                for (boolean opened : fiscalOpened) {
                    if (!opened) {
                        isFiscalOpened = false;
                        break;
                    }
                }

                if (isFiscalOpened)
                    throw new Exception(mContext.getString(R.string.msg_device_fiscal_check_opened));

                boolean isNonFiscalOpened = true;
                for (boolean opened : nonFiscalOpened) {
                    if (!opened) {
                        isNonFiscalOpened = false;
                        break;
                    }
                }

                if (isNonFiscalOpened)
                    throw new Exception(mContext.getString(R.string.msg_device_nonfiscal_check_opened));

                boolean isOutOfPaper = true;
                for (boolean opened : noPaper) {
                    if (!opened) {
                        isOutOfPaper = false;
                        break;
                    }
                }

                if (isOutOfPaper)
                    throw new Exception(mContext.getString(R.string.msg_device_no_paper));

                break;
        }
    }

    /**
     * Returns the device end byte, or 0 for devices without a case.
     */
    private byte getDeviceEndOfpacket() {
        byte result = 0;
        switch (GlobalData.getFiscalDeviceCode()) {
            case 1: // TREMOL-ZEKA
                return BYTE_END_OF_PACKET_TREMOL;
        }

        return result;
    }

    /**
     * Returns the one-character status command, or null for devices without a case.
     */
    private String getDeviceStatus() {
        String result = null;
        switch (GlobalData.getFiscalDeviceCode()) {
            case 1: // TREMOL-ZEKA
                return new String(new byte[]{CMD_GET_STATUS_TREMOL});
        }

        return result;
    }

    /**
     * On device 1, a command starting with "0" is used as a format string: it is formatted with 1
     * and a 4-character operator code read from the device, or "0001" if the device sends nothing.
     * Commands starting with ":" only trigger a ping. Any exception is logged and the command is
     * returned as it came in.
     */
    private String processCommand(String command) {
        try {
            switch (GlobalData.getFiscalDeviceCode()) {
                case 1: // TREMOL/TREMOL-ZEKA
                    if (!command.isEmpty() && command.startsWith("0")) {
                        String operatorForInvoice = new String(CMD_GET_OPERATOR_DATA_TREMOL);
                        byte[] response;

                        int counter = 1;
                        byte[] invoiceBuffer = new byte[4];

                        byte nack = getPrinterPingCommand();

                        isDeviceReady(30);

                        // Re-sends the operator query, at most three times, until the reply is at
                        // least 30 bytes and does not begin with the ping byte.
                        do {
                            response = sendMessageProxy(getPrinterPacket(operatorForInvoice), 100, 0, BYTE_END_OF_PACKET_TREMOL);
                            counter++;
                        }while((response.length < 30 || response[0] == nack) && counter < 4);

                        if (response.length == 0) {
                            operatorForInvoice = "0001";
                            command = String.format(command, 1, operatorForInvoice);
                        } else if (response.length > 30) {

                            // The operator code is the four bytes after the delimiter found by
                            // Search.indexOf with start argument 20; a reply of 1 to 30 bytes
                            // leaves the command unformatted.
                            int operPos = Search.indexOf(response, PARAM_DELIMITER_TREMOL, 20) + 1;
                            System.arraycopy(response, operPos, invoiceBuffer, 0, invoiceBuffer.length);

                            operatorForInvoice = new String(invoiceBuffer);
                            command = String.format(command, 1, operatorForInvoice);
                        }
                    } else if (!command.isEmpty() && command.startsWith(":")) {
                        isDeviceReady(30);
                    }
                    break;
            }
        } catch (Exception e) {
            GlobalData.writeToLog(e.getMessage());
            Log.e(LOG_TAG, e.getMessage());
        }

        return command;
    }

    private byte getEndOfPacketByte() {
        byte result = 0;
        switch (GlobalData.getFiscalDeviceCode()) {
            case 1: // TREMOL/TREMOL-ZEKA
                result = BYTE_END_OF_PACKET_TREMOL;
                break;
        }
        return result;
    }

    /**
     * Sends each string unframed as WINDOWS-1251 bytes with expected end byte 0, ignores every
     * reply and returns true.
     */
    public Boolean printNoneFiscalDocument(String[] data) {
        byte[] dataToSend;

        for (String command : data) {
            dataToSend = command.getBytes(Charset.forName("WINDOWS-1251"));
            sendMessageProxy(dataToSend, 1, 0, (byte)0);
        }

        return true;
    }

    /**
     * While the service state is 4, the call recurses with recursionLevel reduced by one; when the
     * level reaches 0, the service is put back to its normal state and the countdown restarts at
     * 100. Otherwise it falls through to sendMessage.
     */
    private byte[] sendMessageProxy(byte[] data, int recursionLevel, int abortAttempts, byte responseLastByte) {
        if (recursionLevel == 0) {
            mService.goToNormalState();
            return sendMessageProxy(data, 100, abortAttempts, responseLastByte);
        }

        if (mService.getState() == 4) {
            try {
                Thread.sleep(0);
                return sendMessageProxy(data, recursionLevel - 1, abortAttempts, responseLastByte);
            } catch (InterruptedException e) {
                GlobalData.writeToLog(e.getMessage());
                Log.e(LOG_TAG, e.getMessage());
            }
        }

        return sendMessage(data, abortAttempts, responseLastByte);
    }

    /**
     * Returns an empty array unless the service state is 3 and there is data; otherwise writes,
     * reads the received buffer and logs both directions as hex.
     */
    private byte[] sendMessage(byte[] data, int abortAttempts, byte responseLastByte) {
        byte[] result = new byte[0];

        if (mService.getState() != 3)
            return result;

        if (data.length > 0) {
            DumpPacket(data, (short) 0);
            mService.write(data, abortAttempts, responseLastByte);
            result = mService.getReceivedBuffer();

            DumpPacket(result, (short) 1);
        }

        return result;
    }

    /**
     * Byte is signed, so incrementing past 0x7F wraps to a negative value, which the < 0x20 test
     * catches; the values run 0x21 to 0x7F, then 0x20, then start over.
     */
    private byte NextNBL() {
        commandCounter++;

        if (commandCounter < 0x20 || commandCounter > 0x9F)
            commandCounter = 0x20;

        return commandCounter;
    }

    /**
     * Frame: start byte, length byte (commandLength + 0x20), sequence byte, command bytes, two
     * checksum characters, end byte. For "`" (0x60) with sequence 0x21: length 3 gives 0x23, the
     * XOR of 23 21 60 is 0x62, and the packet is 02 23 21 60 36 32 0a.
     */
    public byte[] getZekaFpPacket(String data) throws Exception {
        try {
            byte[] result;

            int commandLength = GetCommandLength(data);
            result = new byte[commandLength];

            result[0] = (byte) (commandLength + 0x20);
            result[1] = NextNBL();

            byte[] toSend = Charset.forName("WINDOWS-1251").encode(data).array();
            System.arraycopy(toSend, 0, result, 2, toSend.length);

            byte[] checkSum = CalcCheckSum(result);

            byte[] buffer = new byte[commandLength + 4];

            buffer[0] = BYTE_START_OF_PACKET_TREMOL;
            System.arraycopy(result, 0, buffer, 1, commandLength);
            System.arraycopy(checkSum, 0, buffer, buffer.length - 3, checkSum.length);
            buffer[buffer.length - 1] = BYTE_END_OF_PACKET_TREMOL;

            return buffer;
        } catch (Exception e) {
            GlobalData.writeToLog(e.getMessage());
            Log.e(LOG_TAG, e.getMessage());
            // The failure is logged before being rethrown wrapped in a new Exception.
            throw new Exception(e);
        }
    }

    // transmitMode: 0 - sent packet, 1 - received packet
    private void DumpPacket(byte[] array, short transmitMode){
        String message = "";
        switch(transmitMode)
        {
            case 1:
                message = "READ";
                break;
            case 0:
                message = "SEND";
                break;
        }
        Log.d(message, byteArrayToHex(array));
    }

    /**
     * Each byte becomes a space plus two lowercase hex digits, e.g. {0x02, 0x0a} gives " 02 0a".
     */
    private static String byteArrayToHex(byte[] a) {
        StringBuilder sb = new StringBuilder(a.length * 2);
        for(byte b: a)
            sb.append(" " + String.format("%02x", b));
        return sb.toString();
    }

    /**
     * The two extra bytes count the length and sequence bytes that precede the command in the
     * checksummed block.
     */
    private int GetCommandLength(String data) {
        byte[] commandBytes = StandardCharsets.US_ASCII.encode(data).array();

        return commandBytes.length + 2;
    }

    /**
     * XORs every byte of the block, excluding the start and end bytes, then writes the high and
     * low nibbles as '0' plus the nibble value, so each checksum character falls between 0x30 and
     * 0x3F.
     */
    private byte[] CalcCheckSum(byte[] args){
        byte crc = 0;
        for(byte arg: args) {
            crc = (byte)(crc ^ arg);
        }

        byte crc1 = (byte)((crc & 0x0f) + '0');
        crc = (byte)(((crc >> 4) & 0x0f) + '0');

        return new byte[]{crc, crc1};
    }
}
