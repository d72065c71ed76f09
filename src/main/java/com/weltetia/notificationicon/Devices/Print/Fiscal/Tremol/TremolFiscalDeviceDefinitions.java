/*
 * Gathers, as compile-time constants, the byte codes, bit positions, length limits, separator
 * characters and default payment slots used to build commands for Tremol fiscal devices and to
 * read their replies. Prefixes keep the groups apart: CMD_ for requests, RES_ for replies, BIT_
 * and STATUS_BYTE_ for status decoding, and PARAM_ for characters inside parameter text.
 */
package com.weltetia.notificationicon.Devices.Print.Fiscal.Tremol;

public final class TremolFiscalDeviceDefinitions {
    /**
     * This fits in a signed byte, whose range is -128..127, which is why any larger value below is
     * typed int.
     */
    public static final byte BARCODE_DATA_LENGTH = 100;

    /**
     * 0x02 is the ASCII start-of-text code.
     */
    public static final byte STX = (byte)0x02;
    public static final byte ETX = (byte)0x0A;

    /**
     * 0x5A and 0x58 are the ASCII codes of 'Z' and 'X', so these bytes match the char constants
     * PARAM_ZERO_REPORT and PARAM_NONZERO_REPORT.
     */
    public static final byte PARAM_REPORT_Z = (byte)0x5A;
    public static final byte PARAM_REPORT_X = (byte)0x58;

    public static final byte MIN_COMMAND_COUNTER = (byte) 0x20;
    /**
     * The sum is computed as an int: 0x20 + 127 = 159, which is above the byte ceiling of 127, so
     * this must be an int, and the counter spans 32 to 159.
     */
    public static final int MAX_COMMAND_COUNTER = MIN_COMMAND_COUNTER + 127;

    /**
     * Request command codes, each below 0x80, so the cast to byte keeps its value without
     * wrapping.
     */
    public static final byte CMD_GET_STATUS = (byte)0x20;
    public static final byte CMD_GET_VERSION = (byte)0x21;
    public static final byte CMD_PRINT_DIAGNOSTIC = (byte)0x22;
    public static final byte CMD_GET_PRINTER_ID = (byte)0x60;
    public static final byte CMD_GET_DEC_POINT_FORMAT = (byte)0x63;
    public static final byte CMD_GET_TAXES = (byte)0x62;
    public static final byte CMD_GET_PAYMENTS = (byte)0x64;
    public static final byte CMD_GET_PARAMETERS = (byte)0x65;
    public static final byte CMD_GET_DATETIME = (byte)0x68;
    public static final byte CMD_GET_HEADER_FOOTER = (byte)0x69;
    public static final byte CMD_GET_OPERATOR = (byte)0x6A;
    public static final byte CMD_GET_DAY_SUMS = (byte)0x6D;
    public static final byte CMD_GET_LAST_RECEIPT_NUMBER = (byte)0x71;
    public static final byte CMD_GET_LAST_RECEIPT_INFO = (byte)0x72;
    public static final byte CMD_GET_FREE_FISCAL_RECORDS = (byte)0x74;
    public static final byte CMD_SET_DATETIME = (byte)0x48;
    public static final byte CMD_SET_HEADER_FOOTER = (byte)0x49;
    public static final byte CMD_SET_OPERATOR = (byte)0x4A;
    public static final byte CMD_SET_PAYMENTS = (byte)0x44;
    public static final byte CMD_SET_PARAMETERS = (byte)0x45;
    public static final byte CMD_EXT_DATETIME_REPORT = (byte)0x7A;
    public static final byte CMD_SHORT_DATETIME_REPORT = (byte)0x7B;
    public static final byte CMD_DAYLY_FISCAL_REPORT = (byte)0x7C;
    public static final byte CMD_OPERATOR_REPORT = (byte)0x7D;
    public static final byte CMD_FISCAL_RECEIPT_OPEN = (byte)0x30;
    public static final byte CMD_SELL_ITEM = (byte)0x31;
    public static final byte CMD_FISCAL_SUBTOTAL = (byte)0x33;
    public static final byte CMD_FISCAL_RECEIPT_PAY = (byte)0x35;
    public static final byte CMD_FISCAL_RECEIPT_AUTO_CLOSE = (byte)0x36;
    public static final byte CMD_FISCAL_RECEIPT_CLOSE = (byte)0x38;
    public static final byte CMD_FISCAL_RECEIPT_CANCEL = (byte)0x39;
    public static final byte CMD_INCREASE_DECREASE_AMOUNT = (byte)0x3B;
    public static final byte CMD_PRINT_DUPLICATE = (byte)0x3A;
    public static final byte CMD_PRINT_TEXT = (byte)0x37;
    public static final byte CMD_PRINT_BARCODE = (byte)0x51;
    public static final byte CMD_PAPER_CUT = (byte)0x29;
    public static final byte CMD_PAPER_FEED = (byte)0x2B;
    public static final byte CMD_DRAWER_OPEN = (byte)0x2A;
    public static final byte CMD_NONFISCAL_RECEIPT_OPEN = (byte)0x2E;
    public static final byte CMD_NONFISCAL_RECEIPT_CLOSE = (byte)0x2F;

    public static final byte RES_DEVICE_READY = (byte)0x40;
    public static final byte RES_DEVICE_AUTH = (byte)0x50;
    /**
     * 0x06 and 0x15 are the ASCII ACK and NAK control codes.
     */
    public static final byte RES_ACK = (byte)0x06;
    public static final byte RES_NACK = (byte)0x15;
    public static final byte RES_RETRY = (byte)0x0E;

    public static final byte CMD_DEVICE_READY_DEPR = (byte)0x05;
    public static final byte CMD_DEVICE_ONLINE = (byte)0x04;
    public static final byte CMD_DEVICE_READY = (byte)0x09;

    /**
     * These are bit positions 0 to 6 within a status byte, not masks, so a flag is tested as (b >>
     * BIT_n) & 1.
     */
    public static final byte BIT_0 = 0;
    public static final byte BIT_1 = 1;
    public static final byte BIT_2 = 2;
    public static final byte BIT_3 = 3;
    public static final byte BIT_4 = 4;
    public static final byte BIT_5 = 5;
    public static final byte BIT_6 = 6;

    /**
     * Named flags reuse the positions, so BIT_DEVICE_NO_PAPER is position 1, which is mask 0x02.
     */
    public static final byte BIT_DEVICE_BUSY = BIT_0;
    public static final byte BIT_DEVICE_NO_PAPER = BIT_1;
    public static final byte BIT_DEVICE_OVERHEATED = BIT_2;

    public static final byte DEVICE_CPR = 32;

    /**
     * There are seven status bytes, indexed by STATUS_BYTE_0 to STATUS_BYTE_6, so valid indexes
     * run from 0 to DEVICE_STATUS_BYTES - 1.
     */
    public static final byte DEVICE_STATUS_BYTES = 7;

    public static final byte STATUS_BYTE_0 = 0;
    public static final byte STATUS_BYTE_1 = 1;
    public static final byte STATUS_BYTE_2 = 2;
    public static final byte STATUS_BYTE_3 = 3;
    public static final byte STATUS_BYTE_4 = 4;
    public static final byte STATUS_BYTE_5 = 5;
    public static final byte STATUS_BYTE_6 = 6;

    /**
     * These are characters for parameter text, so '1' and '0' are chars, not the numbers 1 and 0.
     */
    public static final char PARAM_SEPARATOR = ';';
    public static final char PARAM_ENABLED = '1';
    public static final char PARAM_DISABLED = '0';
    public static final char PARAM_DISCOUNT_PERCENT_SEPARATOR = ',';
    public static final char PARAM_DISCOUNT_VALUE_SEPARATOR = ':';
    public static final char PARAM_POSTPONED_PRINT = '2';
    public static final char PARAM_URN_SEPARATOR = '$';
    /**
     * %s and %d are java.util.Formatter placeholders, so String.format can fill them, and %d
     * rejects a double argument.
     */
    public static final String PARAM_TEXT_UNKNOWN = "%s";
    public static final String PARAM_DECIMAL_UNKNOWN = "%d";
    public static final char PARAM_KLEN_BY_NUMBERS = 'N';
    public static final char PARAM_ZERO_REPORT = 'Z';
    public static final char PARAM_NONZERO_REPORT = 'X';
    public static final char PARAM_NONZERO_REPORT_CVS = 'C';

    public static final char DEVICE_DECIMAL_SEPARATOR = '.';

    /**
     * Upper bounds for payment slots, header lines and operators; the default payment types 7, 9
     * and 10 below fall within the 10 slots.
     */
    public static final byte MAX_PAYMENTS = 10;
    public static final byte MAX_HEADER_LINES = 7;
    public static final byte MAX_OPERATORS = 20;

    public static final String DEFAULT_OPERATOR_PASSWORD = "0001";
    public static final String DEFAULT_ETHERNET_PASSWORD = "123456";

    /**
     * Length limits for item names, payment names and operator names.
     */
    public static final byte FISCAL_ITEM_NAME_LENGTH = 36;

    public static final byte PAYMENT_LENGTH = 10;
    public static final byte OPERATOR_NAME_LENGTH = 20;

    /**
     * The pattern uses the letters dd, mm, yy, hh and nn, and n is not a SimpleDateFormat letter,
     * so that class would throw if given this string as is.
     */
    public static final String DATETIME_FORMAT_STANDARD = "dd-mm-yy hh:nn";

    /**
     * Each default payment slot number is paired with a Cyrillic display name.
     */
    public static final byte DEFAULT_CASHLESS_PAYMENT_TYPE = 7;
    public static final String DEFAULT_CASHLESS_PAYMENT_NAME = "КАРТА";

    public static final byte DEFAULT_DELAYED_PAYMENT_TYPE = 9;
    public static final String DEFAULT_DELAYED_PAYMENT_NAME = "ОТ.ПЛАЩАНЕ";

    public static final byte DEFAULT_CASH_ON_DELIVERY_PAYMENT_TYPE = 10;
    public static final String DEFAULT_CASH_ON_DELIVERY_PAYMENT_NAME = "НАЛ.ПЛАТЕЖ";
}
