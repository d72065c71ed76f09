/*
 * Drives a fiscal receipt printer over a DeviceConnection: it frames short text commands into
 * checksummed packets, sends them and unwraps the replies. Most operations first poll readiness
 * with isReady, then call sendCommand and judge the two-character status reply with checkResponse.
 * sendCommand passes ready-made bytes through unchanged and otherwise builds the frame with
 * assemblePacket, which takes a sequence number from getCommandCounter and a checksum from
 * calculateCheckSum. The operator number and password are stored when getCommand rewrites a 'J'
 * command and reused for later '.' and '0' commands, so the 'J' command has to be processed first.
 * exceptionProcessed resends a '0' command with another operator when the first reply byte is
 * classed as an incorrect password.
 */
package com.weltetia.notificationicon.Devices.Print.Fiscal.Tremol;

import android.text.format.DateFormat;

import com.weltetia.notificationicon.ApplicationSpecifics;
import com.weltetia.notificationicon.Constants;
import com.weltetia.notificationicon.DeviceErrorTremolFP07;
import com.weltetia.notificationicon.Devices.Connection.DeviceConnection;
import com.weltetia.notificationicon.Devices.Print.Fiscal.Base.BaseFiscalDevice;
import com.weltetia.notificationicon.Devices.Print.Fiscal.Types.BaseFiscalDeviceStatus;
import com.weltetia.notificationicon.Devices.Print.Fiscal.Types.BaseFiscalReceiptInformation;
import com.weltetia.notificationicon.Devices.Print.Fiscal.Types.FiscalDeviceNumbers;
import com.weltetia.notificationicon.Devices.Print.Fiscal.Types.FiscalDeviceOperator;
import com.weltetia.notificationicon.Devices.Print.Fiscal.Types.FiscalDeviceStatus;
import com.weltetia.notificationicon.Devices.Print.Fiscal.Types.FiscalDeviceTypes;
import com.weltetia.notificationicon.Devices.Print.Fiscal.Types.FiscalReceiptInformation;
import com.weltetia.notificationicon.Devices.Print.Types.DeviceTypes;
import com.weltetia.notificationicon.GlobalData;
import com.weltetia.notificationicon.Utilities.Search;
import com.weltetia.notificationicon.Utilities.Wrapper;

import java.nio.charset.Charset;
import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;
import java.util.concurrent.TimeUnit;
import java.util.regex.Pattern;

public class TremolFiscalDevice extends BaseFiscalDevice
{
    /**
     * Operator number put into '.' and '0' commands by getCommand. It stays 1 until a 'J' command
     * finds an operator through searchOperator.
     */
    private long receiptOperatorNumber = 1L;
    /**
     * The 20-character name field cut out of the last 'J' command. exceptionProcessed uses it
     * again to look up an operator. It stays null until getCommand has handled a 'J' command.
     */
    private String receiptOperatorName;
    /**
     * Four-digit, zero-padded password paired with receiptOperatorNumber. The default matches
     * operator 1.
     */
    private String receiptOperatorPassword = "0001";
    /**
     * Type codes indexed by FiscalBarcodeType ordinal in printBarcode. Ordinals 3 and 4 give an
     * empty type field, and an ordinal of 9 or more falls outside the array.
     */
    private final String[] barcodeTypes = {"2", "3", "4", "", "", "0", "1", "5", "6"};

    public TremolFiscalDevice(DeviceConnection deviceConnection, int commandCounter)
    {
        super(deviceConnection, commandCounter);
        // Sets the connection's end byte to 10, the same terminator assemblePacket writes as the
        // last byte of every frame.
        deviceConnection.setETX1((byte) 0x0A);
        // Mode 0 is the mode that isHaveUrnInKlen restores after switching to modes 99 and 100.
        deviceConnection.setMode_operation(0);
    }

    /**
     * Characters per printed row; printText cuts text to this width.
     */
    public int getCPR() { return 32; }

    @Override
    public String getVersion() throws Exception
    {
        Wrapper<String> response = new Wrapper<String>();

        // When sending fails, isReady is only called for its side effects: it may throw on a paper
        // or print-head error. The trimmed response is returned anyway.
        if (!sendCommand((byte) 0x21, response))
        {
            isReady();
        }

        return response.value.trim();
    }

    @Override
    public boolean printDiagnostics() throws Exception
    {
        if (!isReady())
        {
            return false;
        }

        return sendCommand((byte) 0x22, new Wrapper<String>());
    }

    @Override
    public boolean openCashDrawer() throws Exception
    {
        if (!isReady())
        {
            return false;
        }

        return sendCommand((byte) '*', new Wrapper<String>());
    }

    /**
     * The loop starts at 1, so it sends the feed command lines − 1 times: lines = 3 sends two, and
     * 0 or 1 sends none. The result is true whatever the individual sends return.
     */
    @Override
    public boolean feedPaper(long lines) throws Exception
    {
        if (!isReady())
        {
            return false;
        }

        Wrapper<String> response = new Wrapper<String>();

        for (int i = 1; i < lines; i++)
        {
            sendCommand((byte) '+', response);
        }

        return true;
    }

    @Override
    public boolean isOnline(long attempts) throws Exception
    {
        // The attempts argument is not used; readiness is always polled up to five times.
        return isReady(5);
    }

    /**
     * Sends status command 9 until a one-character reply equals '@' or the attempts run out. The
     * do-while makes at least one attempt even when attempts is 0. Replies of any other length, or
     * any other single character, count as a failed attempt.
     */
    @Override
    public boolean isReady(long attempts, FiscalDeviceTypes.CheckResponseMode printingMode) throws Exception
    {
        Wrapper<String> response = new Wrapper<String>();

        long attemptNumber = 0;

        do
        {
            sendCommand((byte) 9, response);
            if (response.value.length() == 1)
            {
                // The error bits are checked before the ready test. '@' is 0x40, which has bits 1
                // and 2 clear, so a ready byte never throws.
                if (isBitSet((byte) response.value.charAt(0), (byte) 1))
                {
                    throw new Exception("Фискалното устройство НЯМА хартия!");
                }
                if (isBitSet((byte) response.value.charAt(0), (byte) 2))
                {
                    throw new Exception("Фискалното устройство е с ПРЕГРЯЛА печатаща глава!");
                }
                if (((byte) response.value.charAt(0)) == '@') // status byte '@': the device is ready
                {
                    return true;
                }
            }

            attemptNumber++;
        }
        while (attemptNumber < attempts);

        return false;
    }

    @Override
    public int getCommandCounter()
    {
        commandCounter++;
        // the counter is kept within 32..159
        if (commandCounter < 32 || commandCounter > 159)
        {
            // Worked example: 159 becomes 160 and wraps to 32. A starting value below 32 from the
            // constructor also gives 32 on the first call.
            commandCounter = 32;
        }
        return commandCounter;
    }

    /**
     * Frame layout is [0x02][length][sequence][data][checksum high][checksum low][10]. The length
     * byte is 34 + data length; for the one-character command "q" it is 35. Data longer than 221
     * characters makes the length byte wrap past 255.
     */
    @Override
    public byte[] assemblePacket(String data)
    {
        byte[] packet = new byte[data.length() + 2];

        packet[0] = (byte) ((byte) 32 + (byte) 2 + data.length());
        packet[1] = (byte) getCommandCounter();
        System.arraycopy(data.getBytes(getCharset()), 0, packet, 2, data.length());

        // The checksum is computed before the 0x02 start byte and the terminator are added, so it
        // covers only the length, sequence and data bytes.
        packet = calculateCheckSum(packet);
        byte[] packet_TRM = new byte[packet.length + 2];
        packet_TRM[0] = 0x02;
        System.arraycopy(packet, 0, packet_TRM, 1, packet.length);
        packet_TRM[packet_TRM.length - 1] = 10; //ETX;

        return packet_TRM;
    }

    /**
     * XORs every byte, then writes the high and low nibbles as two characters, each offset by
     * 0x30. Example: an XOR of 0x5A gives '5' (0x35) and ':' (0x3A). The & 0x0F masks undo the
     * sign extension of a negative byte.
     */
    @Override
    public byte[] calculateCheckSum(byte[] data)
    {
        byte[] dataWithCheckSum = new byte[data.length + 2];
        byte check_sum = 0;
        for (int i = 0; i < data.length; i++)
        {
            check_sum ^= data[i];
        }

        System.arraycopy(data, 0, dataWithCheckSum, 0, data.length);
        dataWithCheckSum[dataWithCheckSum.length - 2] = (byte) (((byte) ((check_sum >> 4) & 0x0F)) + 0x30);
        dataWithCheckSum[dataWithCheckSum.length - 1] = (byte) (((byte) (check_sum & 0x0F)) + 0x30);

        return dataWithCheckSum;
    }

    /**
     * A timeout above zero and a command that contains an online or ready code each add 1. The
     * resulting 0..2 selects the DeviceResponse mode for the connection.
     */
    @Override
    public boolean sendCommand(String commandWithoutHeader, Wrapper<String> response, long timeout, boolean writeExceptionProcessed)
    {
        if (commandWithoutHeader.length() == 0)
        {
            return false;
        }

        int initialUnderscore = Search.containsOne(commandWithoutHeader, new byte[]{TremolFiscalDeviceDefinitions.CMD_DEVICE_ONLINE, TremolFiscalDeviceDefinitions.CMD_DEVICE_READY_DEPR, TremolFiscalDeviceDefinitions.CMD_DEVICE_READY}) ? 1 : 0;
        int initialRespond = timeout > 0 ? 1 : 0;

        // Text whose first character is below 32 or which ends in a newline counts as already
        // framed and is sent as raw bytes. Anything else goes through assemblePacket.
        byte[] commandWithHeader = ((byte) commandWithoutHeader.charAt(0) < 32 || commandWithoutHeader.charAt(commandWithoutHeader.length() - 1) == '\n' ? commandWithoutHeader.getBytes(getCharset()) : assemblePacket(commandWithoutHeader));

        deviceConnection.send(commandWithHeader, response, timeout, DeviceTypes.DeviceResponse.getValue(initialRespond + initialUnderscore));


        boolean gotResponse = response.value.length() > 0;

        if (gotResponse && response.value != null && response.value.length() != 0)
        {
            String commandResponse = "";
            byte[] responseBytes = response.value.getBytes(getCharset());

            if (responseBytes.length == 0)
            {
                return gotResponse;
            }

            // a single status byte is left in the response as it is
            if (responseBytes.length == 1 && (Search.containsOne(responseBytes, new byte[]{TremolFiscalDeviceDefinitions.CMD_DEVICE_ONLINE, TremolFiscalDeviceDefinitions.RES_DEVICE_READY, TremolFiscalDeviceDefinitions.RES_RETRY, TremolFiscalDeviceDefinitions.RES_NACK}) ||
                    ((byte) (responseBytes[0] & 240)) == 64 ||
                    ((byte) (responseBytes[0] & 240)) == 80))
            {
                // A single byte that is a known status code, or whose high nibble is 4 or 5
                // (0x40..0x5F), is returned untouched. This is how isReady receives the '@' byte.
                return gotResponse;
            }

            if ((responseBytes.length >= 7 && responseBytes[0] == 6) && !writeExceptionProcessed) // ACK -> SOH -> NUM -> CMD -> 2CS -> ETX
            {
                //get statuses
                byte[] statusesAsBytes = new byte[2];
                // Only the two bytes at offsets 2 and 3 are kept as the reply, which is the
                // two-character form that checkResponse expects. They are decoded with the
                // platform default charset.
                System.arraycopy(responseBytes, 2, statusesAsBytes, 0, statusesAsBytes.length);
                response.value = new String(statusesAsBytes);

                gotResponse = response.value.length() > 0;
            }
            else if (writeExceptionProcessed)
            {
                // With writeExceptionProcessed set, no frame bytes are stripped; the whole reply
                // is decoded as Windows-1251. isHaveUrnInKlen relies on this for long multi-line
                // answers.
                byte[] bytes = response.value.getBytes(getCharset());
                commandResponse = new String(bytes, Charset.forName("WINDOWS-1251"));

                response.value = commandResponse;
                gotResponse = response.value.length() > 0;
            }
            else
            {
                // Data starts four bytes after the 0x02 byte and ends before the two checksum
                // bytes and the terminator. Example: 0x02 at index 0 in a 10-byte reply leaves
                // bytes 4..6, three characters.
                int indexSOH = Search.indexOf(responseBytes, (byte) 0x02);
                int start = indexSOH + 4;
                int len = responseBytes.length - start - 3;

                if (len<=0)
                {
                    return gotResponse;
                }

                byte[] responseArray = new byte[responseBytes.length - indexSOH - 3 - 4];
                System.arraycopy(responseBytes, start, responseArray, 0, responseArray.length);

                commandResponse = new String(responseArray, Charset.forName("WINDOWS-1251"));

                response.value = commandResponse;
                gotResponse = response.value.length() > 0;
            }
        }

        return gotResponse;
    }

    /**
     * Acts only on '0' commands whose first reply byte is reported as an incorrect password. It
     * looks up an operator for receiptOperatorName, skipping the slot read-back. It then builds a
     * new command with that operator's number and password and succeeds only if the resent command
     * passes checkResponse.
     */
    @Override
    public boolean exceptionProcessed(String commandWithoutHeader, String response, String httpCode) throws Exception
    {
        if (commandWithoutHeader.length() == 0)
        {
            return false;
        }
        if (response.length() == 0)
        {
            return false;
        }

        boolean success = false;

        if ((byte) commandWithoutHeader.charAt(0) == '0' && DeviceErrorTremolFP07.isIncorrectPassword((byte) response.charAt(0)))
        {
            Wrapper<FiscalDeviceOperator> receiptOperator = new Wrapper<FiscalDeviceOperator>(new FiscalDeviceOperator());
            if ((searchOperator(receiptOperatorName, receiptOperator, true)) && commandWithoutHeader.length() <= 10)
            {
                //composing new command
                StringBuffer commandWithoutHeaderBuffer = new StringBuffer(commandWithoutHeader);
                commandWithoutHeaderBuffer.replace(2, commandWithoutHeader.indexOf(';'), String.valueOf(receiptOperator.value.getNumber()));
                commandWithoutHeaderBuffer.replace(4, commandWithoutHeader.indexOf(';'), String.valueOf(receiptOperator.value.getPassword()));

                Wrapper<String> rawResponse = new Wrapper<String>();
                if (sendCommand(commandWithoutHeaderBuffer.toString(), rawResponse, false) && checkResponse(rawResponse.value))
                {
                    success = true;
                }
            }
        }

        return success;
    }

    /**
     * Resets the output to number 0 and an empty password first. Unless skipDatabase is set, it
     * reads slots 1..20 with getOperator, stops at the first slot that cannot be read, and returns
     * on a trimmed-name match.
     */
    private boolean searchOperator(String name, Wrapper<FiscalDeviceOperator> receiptOperator, boolean skipDatabase) throws Exception
    {
        receiptOperator.value.setNumber(0);
        receiptOperator.value.setPassword("");

        if (!skipDatabase)
        {
            for (byte i = 1; i < 21; i++)
            {
                Wrapper<FiscalDeviceOperator> requestedOperator = new Wrapper<FiscalDeviceOperator>(new FiscalDeviceOperator());

                if (!getOperator(i, requestedOperator))
                {
                    break;
                }

                if (requestedOperator.value.getName().trim().equals(name.trim()))
                {
                    receiptOperator.value.setNumber(i);
                    receiptOperator.value.setPassword(requestedOperator.value.getPassword());

                    return true;
                }
            }
        }

        boolean success = false;

        for (byte oprtNumber = 1; oprtNumber < 21; oprtNumber++)
        {
            // Each slot is tried with its own zero-padded number as password, for example
            // "J7;name;0007" for slot 7. The loop stops at the first slot the device accepts.
            String password = String.format(Locale.US, "%04d", oprtNumber);

            Wrapper<String> rawResponse = new Wrapper<String>();
            if (sendCommand(String.format(Locale.US, "%c%d;%s;%s", 'J', oprtNumber, name, password), rawResponse, false) && checkResponse(rawResponse.value))
            {
                success = true;
            }
            else
            {
                success = false;
            }

            if (success)
            {
                receiptOperator.value.setNumber(oprtNumber);
                receiptOperator.value.setPassword(password);
                break;
            }
        }

        // When no slot succeeded, the output falls back to slot 21 with password "0021", but the
        // method still returns false.
        if (receiptOperator.value.getNumber() <= 0 || receiptOperator.value.getNumber() > 21)
        {
            receiptOperator.value.setNumber(21);
            receiptOperator.value.setPassword(String.format(Locale.US, "%04d", (byte) 21));
        }

        return success;
    }

    /**
     * Only a two-character reply other than "00" counts as a failure; replies of any other length
     * pass. In the two error modes a non-empty message, with a leading ';' stripped, is thrown. In
     * other modes the result is just false.
     */
    @Override
    public boolean checkResponse(String rawResponse, FiscalDeviceTypes.CheckResponseMode printingMode) throws Exception
    {
        if (rawResponse.length() == 2 && !rawResponse.trim().equals("00"))
        {
            if (printingMode == FiscalDeviceTypes.CheckResponseMode.PRINTING_STATUS_ERRORS || printingMode == FiscalDeviceTypes.CheckResponseMode.ALL_ERRORS)
            {
                String errorTxt = DeviceErrorTremolFP07.getSimpleStatusErrorMessage(ApplicationSpecifics.getContext(), (byte) rawResponse.charAt(0), (byte) rawResponse.charAt(1));
                if (errorTxt.trim().charAt(0) == ';')
                    errorTxt = errorTxt.replaceFirst(String.valueOf(';'), "").trim();
                if (!errorTxt.trim().isEmpty())
                {
                    throw new Exception(errorTxt);

                }
            }

            return false;
        }

        return true;
    }

    @Override
    public String getCommand(String commandWithoutHeader) throws Exception
    {
        if (commandWithoutHeader.length() == 0)
        {
            return "";
        }

        // Rewrites commands before they are sent. The placeholder constants are filled by
        // String.format with the operator number first and the password second.
        switch ((byte) commandWithoutHeader.charAt(0))
        {
            case 'J':
            {
                // The command needs at least 20 characters after its first ';', or substring
                // throws. Those 20 characters become the operator name.
                int index = commandWithoutHeader.indexOf(';');
                index += 1;
                int length = index + 20;
                receiptOperatorName = commandWithoutHeader.substring(index, length);

                Wrapper<FiscalDeviceOperator> receiptOperator = new Wrapper<FiscalDeviceOperator>(new FiscalDeviceOperator());

                if (!commandWithoutHeader.contains(TremolFiscalDeviceDefinitions.PARAM_DECIMAL_UNKNOWN))
                {
                    commandWithoutHeader = "J" + TremolFiscalDeviceDefinitions.PARAM_DECIMAL_UNKNOWN + ";" + receiptOperatorName + ";" + TremolFiscalDeviceDefinitions.PARAM_TEXT_UNKNOWN;
                }

                if (searchOperator(receiptOperatorName, receiptOperator, false))
                {
                    receiptOperatorNumber = receiptOperator.value.getNumber();
                    receiptOperatorPassword = receiptOperator.value.getPassword();

                    // On a successful search the operator is stored in the fields, so later '.'
                    // and '0' commands reuse it. When the search fails, operator 1 / "0001" is
                    // used for this command only, and the fields keep their previous values.
                    return String.format(commandWithoutHeader, receiptOperatorNumber, receiptOperatorPassword);
                }
                else
                {
                    return String.format(commandWithoutHeader, 1, "0001");
                }
            }
            case '.':
            {
                if (commandWithoutHeader.contains(TremolFiscalDeviceDefinitions.PARAM_DECIMAL_UNKNOWN) && commandWithoutHeader.contains(TremolFiscalDeviceDefinitions.PARAM_TEXT_UNKNOWN))
                {
                    return String.format(commandWithoutHeader, receiptOperatorNumber, receiptOperatorPassword);
                }

                // Without both placeholders, a fresh ".<number>;<password>" command is built from
                // the stored operator.
                return String.format(".%d;%s", receiptOperatorNumber, receiptOperatorPassword);
            }
            case '0':
            {
                return String.format(commandWithoutHeader, receiptOperatorNumber, receiptOperatorPassword);
            }
            case '5':
            {
                //DO ROUNDING
                try
                {
                    // A failed rounding correction is only printed. Control then falls through to
                    // default, and the '5' command is returned unchanged.
                    printRoundingCorrection();
                } catch (Exception e)
                {
                    e.printStackTrace();
                }
            }
            default:
            {
                return commandWithoutHeader;
            }
        }
    }

    @Override
    public Date getDateTime()
    {
        return null;
    }

    @Override
    public FiscalReceiptInformation getLastReceiptInformation() throws Exception
    {
        Wrapper<String> response = new Wrapper<String>();

        if (!isReady())
        {
            return new BaseFiscalReceiptInformation();
        }

        // The same 'r' query is sent twice. The first reply must have at least 11 ';'-separated
        // fields and the second at least 14; otherwise an empty receipt information object is
        // returned.
        if (!sendCommand((byte) 'r', response) || response.value.length() == 0)
        {
            return new BaseFiscalReceiptInformation();
        }

        String[] receiptResponse = response.value.split(String.valueOf(';'));
        String[] totalsResponse;
        if (receiptResponse.length < 11)
        {
            return new BaseFiscalReceiptInformation();
        }
        else
        {
            if (!sendCommand((byte) 'r', response) || response.value.length() == 0)
            {
                return new BaseFiscalReceiptInformation();
            }
            totalsResponse = response.value.split(String.valueOf(';'));
            if (totalsResponse.length < 14)
            {
                return new BaseFiscalReceiptInformation();
            }
        }

        byte decPoint = getDecimalPointFormat();
        if (decPoint == -1)
        {
            throw new Exception("Грешка при прочитане на формата на десетичната точка!");
        }
        int firstDivisor = 1;
        // Amounts are divided by 100 only when the device reports '2' as its decimal format. With
        // '2', a field sum of 150 becomes 1.50.
        switch (decPoint)
        {
            case '2':
                firstDivisor = 100;
                break;
        }

        // amount adds fields 2..9 of the first reply, and total adds fields 2..13 of the second.
        // Any non-numeric field throws NumberFormatException.
        double amount = Double.valueOf(receiptResponse[2]) + Double.valueOf(receiptResponse[3]) + Double.valueOf(receiptResponse[4]) + Double.valueOf(receiptResponse[5]) + Double.valueOf(receiptResponse[6]) + Double.valueOf(receiptResponse[7]) + Double.valueOf(receiptResponse[8]) + Double.valueOf(receiptResponse[9]);
        amount = amount / firstDivisor;

        double total = Double.valueOf(totalsResponse[2]) + Double.valueOf(totalsResponse[3]) + Double.valueOf(totalsResponse[4]) + Double.valueOf(totalsResponse[5]) + Double.valueOf(totalsResponse[6]) + Double.valueOf(totalsResponse[7]) + Double.valueOf(totalsResponse[8]) + Double.valueOf(totalsResponse[9]) + Double.valueOf(totalsResponse[10]) + Double.valueOf(totalsResponse[11]) + Double.valueOf(totalsResponse[12]) + Double.valueOf(totalsResponse[13]);
        total = total / firstDivisor;

        // Field 0 equal to "1", field 10 equal to "0" and field 1 parsed as an integer fill the
        // object, together with the two sums.
        return new BaseFiscalReceiptInformation("1".equals(receiptResponse[0]), "0".equals(receiptResponse[10]), Integer.valueOf(receiptResponse[1]), amount, total);
    }

    @Override
    public FiscalDeviceStatus getStatus() throws Exception
    {
        if (!isReady())
        {
            return new BaseFiscalDeviceStatus();
        }

        Wrapper<String> response = new Wrapper<String>();

        if (!sendCommand((byte) ' ', response))
        {
            isReady();
        }
        // The reply to ' ' needs at least seven characters. Bits 1 and 0 of its third character
        // give the first two flags; the other four are always false.
        if (response.value.length() < 7)
        {
            return new BaseFiscalDeviceStatus();
        }

        boolean successfull = isBitSet((byte) response.value.charAt(2), (byte) 1);// 1 bit
        boolean overflow = isBitSet((byte) response.value.charAt(2), (byte) 0);  // 0 bit

        return new BaseFiscalDeviceStatus(successfull, overflow, false, false, false, false);
    }

    @Override
    public double getSubTotal() throws Exception
    {
        if (!isReady())
        {
            return 0.0;
        }

        Wrapper<String> response = new Wrapper<String>();

        // The reply is parsed even when sending failed. An empty or non-numeric reply throws
        // NumberFormatException.
        if (!sendCommand("30;0", response, false))
        {
            isReady();
        }

        return Double.valueOf(response.value);
    }



    @Override
    public void fillReceiptAmount(String commandWithoutHeader)
    {
        if (commandWithoutHeader.isEmpty())
        {
            return;
        }

        // '5' commands carry the payment value after their last ';'. For example, "51;0;12.50", as
        // built by payFiscalReceipt, stores 12.50 in receiptAmount.
        if ((byte) commandWithoutHeader.charAt(0) == '5')
        {
            int amountIndex = commandWithoutHeader.lastIndexOf(';') + 1;
            receiptAmount = Double.valueOf(commandWithoutHeader.substring(amountIndex));
        }
    }

    /**
     * The parameter shadows the receiptOperatorNumber field, so the stored operator is not
     * changed. Slots outside 1..20 return false before anything is sent.
     */
    @Override
    public boolean getOperator(byte receiptOperatorNumber, Wrapper<FiscalDeviceOperator> operator) throws Exception
    {
        operator.value.setName("");
        operator.value.setPassword("");

        if (receiptOperatorNumber < 1 || receiptOperatorNumber > 20)
        {
            return false;
        }

        Wrapper<String> response = new Wrapper<String>();

        if (!sendCommand("j" + String.valueOf(receiptOperatorNumber), response, false))
        {
            isReady();
        }

        int indexName = response.value.indexOf(';');
        indexName += 1;
        int lengthName = indexName + 20;
        // The reply is cut without length checks, so a reply shorter than the first ';' plus 20
        // characters throws.
        String name = response.value.substring(indexName, lengthName);

        operator.value.setName(name);

        // After the first ';' is removed, the password is the text between the next ';' and the
        // one that follows it. The name is always 20 characters when the cut succeeds, so the
        // result depends on the password being non-empty.
        response.value = response.value.replaceFirst(String.valueOf(';'), "");
        int indexPass = response.value.indexOf(';');
        indexPass += 1;
        int lengthPass = response.value.indexOf(';', indexPass+1);
        String pass = response.value.substring(indexPass, lengthPass);

        operator.value.setPassword(pass);

        return (name.length() > 0) && (pass.length() > 0);
    }

    @Override
    public int getLastReceiptNumber() throws Exception
    {
        Wrapper<String> response = new Wrapper<String>();

        if (!isReady())
        {
            return 0;
        }

        if (!sendCommand((byte) 'q', response))
        {
            return 0;
        }

        // A non-numeric reply throws NumberFormatException instead of returning 0.
        return Integer.valueOf(response.value);
    }

    @Override
    public boolean getDeviceAndFiscalMemoryUID(Wrapper<FiscalDeviceNumbers> deviceNumbers) throws Exception
    {
        // Both numbers are cleared first, so they stay empty on every false return.
        deviceNumbers.value.setDeviceUID("");
        deviceNumbers.value.setFiscalMemoryUID("");

        if (!isReady(30))
        {
            return false;
        }

        Wrapper<String> serialNumber = new Wrapper<String>();

        if (sendCommand((byte) '`', serialNumber))
        {
            if (serialNumber.value.length() == 0)
            {
                return false;
            }
            else if (serialNumber.value.length() < 17)
            {
                return false;
            }

            String[] serialNumbers = serialNumber.value.split(Pattern.quote(";"));

            if (serialNumbers.length >= 2)
            {
                deviceNumbers.value.setDeviceUID(serialNumbers[0]);
                deviceNumbers.value.setFiscalMemoryUID(serialNumbers[1]);
                return true;
            }
        }

        return false;
    }

    @Override
    public byte getDecimalPointFormat() throws Exception
    {
        if (!isReady())
        {
            return -1;
        }

        Wrapper<String> response = new Wrapper<String>();

        if (!sendCommand((byte) 'c', response) || response.value.length() == 0)
        {
            return -1;
        }

        // Returns the raw first character as a byte, for example '2' for two decimal places as
        // used by getLastReceiptInformation. -1 signals that the device is not ready or did not
        // answer.
        return (byte) response.value.charAt(0);
    }

    @Override
    public boolean isEnoughCashAvailable(double amount)
    {
        Wrapper<String> response = new Wrapper<String>();

        // Any failed query, a reply under 216 characters or fewer than 18 fields lets the
        // operation proceed by returning true. No readiness check is made first.
        if (!sendCommand((byte) 'm', response))
        {
            return true;
        }

        if (response.value.length() < 216)
        {
            return true;
        }

        String[] values = response.value.replaceAll(" ", "").split(String.valueOf(';'));
        if (values.length < 18)
        {
            return true;
        }

        // Spaces are removed before the split. Example: field 7 = 100 and field 16 = 30 leave 70,
        // which is enough for an amount of 50.
        return Double.compare(Double.valueOf(values[7]) - Double.valueOf(values[16]), amount) >= 0;
    }

    @Override
    public boolean printDailyFiscalReport(boolean zeroing, long startReceiptNumber, String startDateInMonthYearFormat, long endReceiptNumber, String endDateInMonthYearFormat)
    {
        return false;
    }

    @Override
    public boolean printDailyFiscalReport(boolean zeroing)
    {
        return false;
    }

    @Override
    public boolean printFMReportByDate(Date startDate, Date endDate, boolean resultedOnly)
    {
        return false;
    }

    @Override
    public boolean printOperatorsReport(long operatorNumber, boolean zeroing)
    {
        return false;
    }

    @Override
    public boolean increaseDecreaseAmount(String type, double value) throws Exception
    {
        getDecimalPointFormat();
        return true;
    }

    /**
     * Reads the last document number with 'r', then fetches that document with a report command
     * and checks whether the reply contains the urn. An empty urn returns false before any command
     * is sent.
     */
    @Override
    public boolean isHaveUrnInKlen(String urn)
    {
        if ("".equals(urn))
        {
            return false;
        }

        try
        {
            isReady();
        } catch (Exception e)
        {
            e.printStackTrace();
        }
        boolean success = false;
        Wrapper<String> responseFromKlen = new Wrapper<>();
        try
        {
            // The finally blocks restore mode 0 even when sending throws, so the connection never
            // stays in mode 99 or 100.
            deviceConnection.setMode_operation(99);
            success= sendCommand(String.valueOf('r'), responseFromKlen, 100, true);
        } finally
        {
            deviceConnection.setMode_operation(0);
        }
        // Sleeps in 1 ms steps until 100 ms have passed since the connection last received data,
        // letting the full multi-part answer arrive.
        do
        {
            try
            {
                TimeUnit.MILLISECONDS.sleep(1);
            } catch (Exception ignored)
            {
            }
        }
        while (Calendar.getInstance().getTimeInMillis() - deviceConnection.get_lastReceiveData() < 100);


        if (success && responseFromKlen.value.length() > 0)
        {
            String[] responseArray = responseFromKlen.value.split(String.valueOf(';'));
            // The 'r' reply must have at least 20 ';' fields, or this throws. Field 19 is taken as
            // the last document number.
            int numberOfLastDocument = Integer.parseInt(responseArray[19]);
            int firstDocument = numberOfLastDocument;
            if (firstDocument < 1)
            {
                firstDocument = 1;
            }

            DecimalFormat df = new DecimalFormat("000000");
            // Both numbers are padded to six digits; document 42 gives "000042;000042". The first
            // number is raised to 1 when it is below 1, but the end number is not.
            String command = "" + (char) TremolFiscalDeviceDefinitions.CMD_DAYLY_FISCAL_REPORT + TremolFiscalDeviceDefinitions.PARAM_KLEN_BY_NUMBERS + df.format(firstDocument) + ";" + df.format(numberOfLastDocument);
            Wrapper<String> lineFromKlen = new Wrapper<>();

            try
            {
                deviceConnection.setMode_operation(100);
                success = sendCommand(command, lineFromKlen, 1000, true);
            } finally
            {
                deviceConnection.setMode_operation(0);
            }
            do
            {
                try
                {
                    TimeUnit.MILLISECONDS.sleep(1);
                } catch (Exception ignored)
                {
                }
            }
            while (Calendar.getInstance().getTimeInMillis() - deviceConnection.get_lastReceiveData() < 100);

            if (success)
            {
                // The urn only has to appear somewhere in the reply text; no field is checked.
                return lineFromKlen.value.indexOf(urn) >= 0;
            }
        }

        return false;
    }

    @Override
    public boolean closeFiscalReceipt() throws Exception
    {
        Wrapper<String> response;
        if (!isReady())
        {
            return false;
        }

        response = new Wrapper<String>();

        boolean success = false;

        if (sendCommand((byte) '8', response) && checkResponse(response.value))
        {
            success = true;
        }

        return success;
    }

    @Override
    public boolean cancelFiscalReceipt() throws Exception
    {
        Wrapper<String> response;
        if (!isReady())
        {
            return false;
        }

        response = new Wrapper<String>();

        // Command '6' is sent when '9' fails to send or its reply fails checkResponse. The result
        // of '6' is returned unchecked.
        if (!sendCommand((byte) '9', response))
        {
            return sendCommand((byte) '6', response);
        }

        if (!checkResponse(response.value))
        {
            return sendCommand((byte) '6', response);
        }

        return true;
    }

    @Override
    public boolean closeNonFiscalReceipt() throws Exception
    {
        Wrapper<String> response;

        if (!isReady())
        {
            return false;
        }

        response = new Wrapper<String>();

        boolean success = false;

        if (sendCommand((byte) '/', response) && checkResponse(response.value))
        {
            success = true;
        }

        return success;
    }

    @Override
    public boolean printText(String text) throws Exception
    {
        Wrapper<String> response;
        if (!isReady())
        {
            return false;
        }

        response = new Wrapper<String>();

        boolean success = false;

        // Text is cut to getCPR() characters: 40 characters of input send only the first 32 after
        // the '7'.
        if (sendCommand(new StringBuilder().append('7').append(text.substring(0, text.length() < getCPR() ? text.length() : getCPR())).toString(), response, false) && checkResponse(response.value))
        {
            success = true;
        }

        return success;
    }

    @Override
    public boolean openFiscalReceiptCommandExist(char responseHTTPStatus)
    {
        return Search.contains(new byte[]{TremolFiscalDeviceDefinitions.CMD_FISCAL_RECEIPT_OPEN, TremolFiscalDeviceDefinitions.CMD_NONFISCAL_RECEIPT_OPEN}, responseHTTPStatus);
    }

    @Override
    public boolean closeFiscalReceiptCommandExist(char responseHTTPStatus)
    {
        return Search.contains(new byte[]{TremolFiscalDeviceDefinitions.CMD_FISCAL_RECEIPT_CLOSE, TremolFiscalDeviceDefinitions.CMD_FISCAL_RECEIPT_AUTO_CLOSE, TremolFiscalDeviceDefinitions.CMD_NONFISCAL_RECEIPT_CLOSE}, responseHTTPStatus);
    }

    @Override
    public boolean printReceiptCorrection(double neededSubtotal) throws Exception
    {
        Wrapper<String> response;
        if (!isReady())
        {
            return false;
        }

        response = new Wrapper<String>();

        // Rounds to cents: 12.345 becomes 1235 / 100 = 12.35 and is sent as "31;1:12.35". Trailing
        // zeros are not padded ("12.3"), and values of 10^7 or more turn into exponent notation
        // such as "1.0E7".
        String fmSubTotal = "" + (Math.round(neededSubtotal * 100)) / 100d;

        boolean success = false;

        if (sendCommand(new StringBuilder().append('3').append("1;").append("1:").append(fmSubTotal).toString(), response, false) && checkResponse(response.value))
        {
            success = true;
        }

        return success;
    }

    @Override
    public boolean setDateTime(Date dateTime) throws Exception
    {
        Wrapper<String> response;
        if (!isReady())
        {
            return false;
        }

        response = new Wrapper<String>();

        boolean success = false;

        // Command 'H' takes the day, month and two-digit year separated by '-', then a space and
        // the 24-hour time. ALL_ERRORS makes a status error throw with its message.
        if (sendCommand(new StringBuilder().append((char) 72).append(DateFormat.format("dd-MM-yy HH:mm", dateTime).toString()).toString(), response, false) && checkResponse(response.value, FiscalDeviceTypes.CheckResponseMode.ALL_ERRORS))
        {
            success = true;
        }

        return success;
    }

    @Override
    public boolean printBarcode(FiscalDeviceTypes.FiscalBarcodeType barcodeType, String data) throws Exception
    {
        Wrapper<String> response;
        if (!isReady())
        {
            return false;
        }

        response = new Wrapper<String>();

        boolean success = false;

        // Sends 'Q' followed by "<type code>;12;<data>", with the type code taken from
        // barcodeTypes by ordinal.
        if (sendCommand(new StringBuilder().append((char) 81).append(String.format("%s;%d;%s", barcodeTypes[barcodeType.ordinal()], 12, data)).toString(), response, false) && checkResponse(response.value))
        {
            success = true;
        }

        return success;
    }

    @Override
    public boolean payFiscalReceipt(FiscalDeviceTypes.FiscalPayment payment, double value) throws Exception
    {
        boolean success = false;

        // A zero value returns false without contacting the device.
        if (value != 0 && isReady())
        {
            Wrapper<String> response = new Wrapper<String>();
            // Locale.US keeps '.' as the decimal separator, which is what fillReceiptAmount parses
            // back. For example, ordinal 1 and value 12.5 give "51;0;12.50".
            String valueFormat = String.format(Locale.US, "%.2f", value);
            if (sendCommand(new StringBuilder().append((char) 53).append(payment.ordinal()).append(';').append("0;").append(valueFormat).toString(), response, false) && checkResponse(response.value))
            {
                success = true;
            }
        }
        return success;
    }

    @Override
    public boolean printDuplicate() throws Exception
    {
        Wrapper<String> response;
        if (!isReady())
        {
            return false;
        }

        response = new Wrapper<String>();

        boolean success = false;

        if (sendCommand((byte) ':', response) && checkResponse(response.value, FiscalDeviceTypes.CheckResponseMode.ALL_ERRORS))
        {
            success = true;
        }

        return success;
    }

    @Override
    public boolean executeOperation(int operation,String data,Wrapper<ArrayList<String>> receivedData) throws Exception
    {
        Wrapper<String> response = new Wrapper<String>();

        if (!isReady(100))
        {
            return false;
        }

        boolean success;

        // A timeout of 0 makes sendCommand's response mode depend only on whether data contains an
        // online or ready code.
        success=sendCommand(data, response, 0, false);

        if(!success){
            return false;
        }

        // обработва и връща командата
        switch (Constants.FiscalOperation.get(operation))
        {
            case FISCAL_OPERATION_GET_UID:
            {

                String[] arrResponse = new String[0];
                if(response.value.length()>0)
                {
                    arrResponse = (response.value).split(String.valueOf(';'));
                }

                if (arrResponse.length > 0)
                {
                    for (String item : arrResponse)
                    {
                        receivedData.value.add(item);
                    }
                }

                // receivedData.value must already be a list. A reply with fewer than two ';'
                // fields throws IndexOutOfBoundsException here.
                GlobalData.deviceList.setDeviceFiscalMemoryUIDs(receivedData.value.get(0), receivedData.value.get(1));

                break;
            }
            default:
            {
                // The check result is not used, but ALL_ERRORS makes a device error throw. The
                // returned value only reflects that the command was sent.
                checkResponse(response.value, FiscalDeviceTypes.CheckResponseMode.ALL_ERRORS);
            }
        }

        return success;
    }

    /**
     * Only the first key starting with '0' is examined, and the text after its first '$' is
     * returned: "0ab$XYZ" gives "XYZ". If that key has no '$', the search stops and "" is
     * returned, even when later keys would match.
     */
    public static String getURN(String[]keys)
    {
        for (String key : keys)
        {
            if (key.startsWith(String.valueOf(('0'))))
            {
                int startIndex = key.indexOf('$');
                if (startIndex != -1)
                {
                    return key.substring(startIndex + 1);
                }
                break;
            }
        }
        return "";
    }

}
