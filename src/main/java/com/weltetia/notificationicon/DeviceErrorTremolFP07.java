/*
 * Turns the two status bytes of a Tremol FP07 fiscal device reply into a readable message, using
 * two string arrays from resources. The first byte indexes the command array and the second
 * indexes the printer array. The two texts are joined with "; " only when the printer byte reports
 * a listed problem. A few static helpers also wrap the raw detailed status and check for the
 * password code.
 */
package com.weltetia.notificationicon;

import android.content.Context;

public class DeviceErrorTremolFP07 {

    /**
     * The command codes are the ASCII digits '0' to '9'. For 0x31 to 0x39 the low nibble is also
     * the index into the command string array.
     */
    private static final byte COMMAND_OK                            = 0x30;
    private static final byte COMMAND_INVALLID                      = 0x31;
    private static final byte COMMAND_FORBIDDEN                     = 0x32;
    private static final byte COMMAND_FORBIDDEN_REPORT_REQUIRE      = 0x33;
    private static final byte COMMAND_SYNTACTIC_ERROR               = 0x34;
    private static final byte COMMAND_REGISTRY_OVERFLOW             = 0x35;
    private static final byte COMMAND_ENTRY_REGISTRY_ERROR          = 0x36;
    private static final byte COMMAND_MISSING_TRANSACTION           = 0x37;
    private static final byte COMMAND_INSUFFICIENT_PAYMENT          = 0x38;
    private static final byte COMMAND_GROUP_CONFLICT                = 0x39;

    private static final byte PRINTER_OK                            = 0x30;
    private static final byte PRINTER_NO_PAPER                      = 0x31;
    private static final byte PRINTER_REGISTRY_OVERFLOW             = 0x32;
    private static final byte PRINTER_DATE_TIME_ERROR               = 0x33;
    private static final byte PRINTER_OPEN_RECEIPT                  = 0x34;
    private static final byte PRINTER_UNPAID_BILL                   = 0x35;
    private static final byte PRINTER_OPEN_SERVICE_BILL             = 0x36;
    private static final byte PRINTER_OPEN_RECEIPT_PRINT_OK         = 0x37;
    private static final byte PRINTER_FISCAL_MEMORY_ERROR           = 0x38;
    private static final byte PRINTER_PASSWORD_ERROR                = 0x39;
    /**
     * The codes 0x43 to 0x45 are checked against the command byte, not the printer byte. They map
     * to command array entries 10 to 12.
     */
    private static final byte PRINTER_OVERHEAT_HEAD                 = 0x43;
    private static final byte PRINTER_EKL_OVERFLOW                  = 0x44;
    private static final byte PRINTER_INSUFFICIENT_CONDITIONS       = 0x45;


    private static Context context;


    /**
     * Returns "" when ctx is null. Otherwise the command array must have at least 13 entries and
     * the printer array at least 10, or an index here throws. Index 0 of each array is never read.
     * Example: errCommand 0x33 and errPrinter 0x31 give command[3] + "; " + printer[1]. Both bytes
     * at 0x30 give "".
     */
    public static String getSimpleStatusErrorMessage(Context ctx, byte errCommand, byte errPrinter) {
        if (ctx == null) {
            return "";
        }

        String[] fiscalSimpleStatusCommand = ctx.getResources().getStringArray(R.array.device_fiscal_simple_status_byte1_errors_tremol_fp07);
        String[] fiscalSimpleStatusPrinter = ctx.getResources().getStringArray(R.array.device_fiscal_simple_status_byte2_errors_tremol_fp07);
        String msg;
        String msgCommand = "" , msgPrinter = "";

        switch (errCommand) {
            case COMMAND_OK:                         msgCommand = "";
                break;
            case COMMAND_INVALLID:                   msgCommand = fiscalSimpleStatusCommand[1].toString();
                break;
            case COMMAND_FORBIDDEN:                  msgCommand = fiscalSimpleStatusCommand[2].toString();
                break;
            case COMMAND_FORBIDDEN_REPORT_REQUIRE:   msgCommand = fiscalSimpleStatusCommand[3].toString();
                break;
            case COMMAND_SYNTACTIC_ERROR:            msgCommand = fiscalSimpleStatusCommand[4].toString();
                break;
            case COMMAND_REGISTRY_OVERFLOW:          msgCommand = fiscalSimpleStatusCommand[5].toString();
                break;
            case COMMAND_ENTRY_REGISTRY_ERROR:       msgCommand = fiscalSimpleStatusCommand[6].toString();
                break;
            case COMMAND_MISSING_TRANSACTION:        msgCommand = fiscalSimpleStatusCommand[7].toString();
                break;
            case COMMAND_INSUFFICIENT_PAYMENT:       msgCommand = fiscalSimpleStatusCommand[8].toString();
                break;
            case COMMAND_GROUP_CONFLICT:             msgCommand = fiscalSimpleStatusCommand[9].toString();
                break;

            case PRINTER_OVERHEAT_HEAD:              msgCommand = fiscalSimpleStatusCommand[10].toString();
                break;
            case PRINTER_EKL_OVERFLOW:               msgCommand = fiscalSimpleStatusCommand[11].toString();
                break;
            case PRINTER_INSUFFICIENT_CONDITIONS:    msgCommand = fiscalSimpleStatusCommand[12].toString();
                break;
            // Unlisted command bytes put the literal "Unknown error" text in place of a resource
            // string.
            default:                                 msgCommand = "Unknown error";
                break;
        }

        // This first switch only picks the printer text. The second switch decides how that text
        // is joined to the command text.
        switch (errPrinter) {
            case PRINTER_NO_PAPER:                 msgPrinter = fiscalSimpleStatusPrinter[1].toString();
                break;
            case PRINTER_REGISTRY_OVERFLOW:        msgPrinter = fiscalSimpleStatusPrinter[2].toString();
                break;
            case PRINTER_DATE_TIME_ERROR:          msgPrinter = fiscalSimpleStatusPrinter[3].toString();
                break;
            case PRINTER_OPEN_RECEIPT:             msgPrinter = fiscalSimpleStatusPrinter[4].toString();
                break;
            case PRINTER_UNPAID_BILL:              msgPrinter = fiscalSimpleStatusPrinter[5].toString();
                break;
            case PRINTER_OPEN_SERVICE_BILL:        msgPrinter = fiscalSimpleStatusPrinter[6].toString();
                break;
            case PRINTER_OPEN_RECEIPT_PRINT_OK:    msgPrinter = fiscalSimpleStatusPrinter[7].toString();
                break;
            case PRINTER_FISCAL_MEMORY_ERROR:      msgPrinter = fiscalSimpleStatusPrinter[8].toString();
                break;
            case PRINTER_PASSWORD_ERROR:           msgPrinter = fiscalSimpleStatusPrinter[9].toString();
                break;
        }

        switch (errPrinter) {
            // A printer byte of 0x30 returns just the command text with no separator, which is ""
            // when the command byte is also 0x30.
            case PRINTER_OK:                       msg = "" + msgCommand;
                break;
            case PRINTER_NO_PAPER:                 msg = msgCommand + "; " + msgPrinter;
                break;
            case PRINTER_REGISTRY_OVERFLOW:        msg = msgCommand + "; " + msgPrinter;
                break;
            case PRINTER_DATE_TIME_ERROR:          msg = msgCommand + "; " + msgPrinter;
                break;
            case PRINTER_OPEN_RECEIPT:             msg = msgCommand + "; " + msgPrinter;
                break;
            case PRINTER_UNPAID_BILL:              msg = msgCommand + "; " + msgPrinter;
                break;
            case PRINTER_OPEN_SERVICE_BILL:        msg = msgCommand + "; " + msgPrinter;
                break;
            case PRINTER_OPEN_RECEIPT_PRINT_OK:    msg = msgCommand + "; " + msgPrinter;
                break;
            case PRINTER_FISCAL_MEMORY_ERROR:      msg = msgCommand + "; " + msgPrinter;
                break;
            case PRINTER_PASSWORD_ERROR:           msg = msgCommand + "; " + msgPrinter;
                break;
            // Any unlisted printer byte appends "Unknown error" right after the command text, with
            // no "; " between them.
            default:                               msg = msgCommand + "Unknown error";
                break;
        }
        return msg;
    }

    // Get detailed decoded status from device binary info response
    public static DeviceStatusTremolFP07 getDetailedStatus(byte[] errBinaryData) {
        return new DeviceStatusTremolFP07(errBinaryData);
    }

    // Detailed status message is not provided; always empty
    public static String getDetailedStatusErrorMessage(byte[] errBinaryData) {
        String msg = "";
        return msg;
    }

    /**
     * Compares the given byte with the printer password code 0x39. That value is the same as
     * COMMAND_GROUP_CONFLICT.
     */
    public static boolean isIncorrectPassword(byte errCommand) {
        return errCommand == PRINTER_PASSWORD_ERROR;
    }
}
