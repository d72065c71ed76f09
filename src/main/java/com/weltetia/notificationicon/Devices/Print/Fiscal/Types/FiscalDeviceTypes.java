/*
 * Groups four enums (barcode type, payment slot, VAT group and response checking mode), each with
 * a getValue that maps an integer code to a constant. No getValue throws: any code outside its
 * cases falls to a default constant.
 */
package com.weltetia.notificationicon.Devices.Print.Fiscal.Types;

public class FiscalDeviceTypes {
    public enum FiscalBarcodeType {
        EAN_13,
        EAN_8,
        CODE_39,
        CODE_93,
        CODE_128,
        UPC_A,
        UPC_E,
        ITF,
        CODABAR;

        /**
         * The code equals the constant's ordinal, so 0–3 and 5–8 map directly, while 4 and any
         * unlisted code, negatives included, give CODE_128; for example, getValue(4) and
         * getValue(99) both return CODE_128.
         */
        public static FiscalBarcodeType getValue(int value) {
            switch(value) {
                case 0:
                    return EAN_13;
                case 1:
                    return EAN_8;
                case 2:
                    return CODE_39;
                case 3:
                    return CODE_93;
                case 5:
                    return UPC_A;
                case 6:
                    return UPC_E;
                case 7:
                    return ITF;
                case 8:
                    return CODABAR;
                default:
                    return CODE_128;
            }
        }
    }

    public enum FiscalPayment {
        PAYMENT_1,
        PAYMENT_2,
        PAYMENT_3,
        PAYMENT_4,
        PAYMENT_5,
        PAYMENT_6,
        PAYMENT_7,
        PAYMENT_8,
        PAYMENT_9,
        PAYMENT_10;

        /**
         * Codes are zero-based, so getValue(0) gives PAYMENT_1 and getValue(9) gives PAYMENT_10;
         * any code outside 1..9, including 10, falls back to PAYMENT_1.
         */
        public static FiscalPayment getValue(int value) {
            switch(value) {
                case 1:
                    return PAYMENT_2;
                case 2:
                    return PAYMENT_3;
                case 3:
                    return PAYMENT_4;
                case 4:
                    return PAYMENT_5;
                case 5:
                    return PAYMENT_6;
                case 6:
                    return PAYMENT_7;
                case 7:
                    return PAYMENT_8;
                case 8:
                    return PAYMENT_9;
                case 9:
                    return PAYMENT_10;
                default:
                    return PAYMENT_1;
            }
        }
    }

    public enum VATGroup {
        VAT_1,
        VAT_2,
        VAT_3,
        VAT_4,
        VAT_5,
        VAT_6,
        VAT_7,
        VAT_8;

        /**
         * Codes are also zero-based by ordinal, but VAT_2 is the fallback: getValue(1) and
         * getValue(42) both return VAT_2, while getValue(0) gives VAT_1.
         */
        public static VATGroup getValue(int value) {
            switch(value) {
                case 0:
                    return VAT_1;
                case 2:
                    return VAT_3;
                case 3:
                    return VAT_4;
                case 4:
                    return VAT_5;
                case 5:
                    return VAT_6;
                case 6:
                    return VAT_7;
                case 7:
                    return VAT_8;
                default:
                    return VAT_2;
            }
        }
    }

    public enum CheckResponseMode {
        SKIP_ERRORS,
        PRINTING_STATUS_ERRORS,
        ALL_ERRORS;

        /**
         * Any code other than 1 or 2 gives SKIP_ERRORS, so an unknown mode ignores errors.
         */
        public static CheckResponseMode getValue(int value) {
            switch(value) {
                case 1:
                    return PRINTING_STATUS_ERRORS;
                case 2:
                    return ALL_ERRORS;
                default:
                    return SKIP_ERRORS;
            }
        }
    }
}
