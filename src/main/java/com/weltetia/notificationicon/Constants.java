/*
 * Shared constants and integer-to-enum decoders used across the app, such as the device codes that
 * DeviceInfo maps to a type.
 */
package com.weltetia.notificationicon;

/**
 * The regex has no ^ or $ anchors, so whether extra text around a URN is accepted depends on
 * whether callers use matches() or find(). As an example, "AB12CD34-0001-0000123" has 8
 * characters, then 4 digits, then 7 digits, each part separated by a dash.
 */
public class Constants {

    // Validation pattern of the FURN parameter
    public final static String URN_VALIDATION_PATTERN = "(.{8}-\\d{4}-\\d{7})";
    // Size of the cache that holds FURN numbers
    public final static int URN_CACHE_SIZE  = 50;
    // Request to enable location for location service
    public final static int REQUEST_CODE_LOC = 100;
    // Request to enable bluetooth service
    public final static int REQUEST_ENABLE_BT = 101;
    // Request to enable bluetooth service and start search for devices
    public final static int REQUEST_ENABLE_BT_START_SEARCH_DEVICES = 102;
    // Request coarse location permission for start searching devices
    public final static int REQUEST_ACCESS_COARSE_LOCATION = 103;
    // Request to select the device type
    public final static int REQUEST_SELECT_DEVICE_TYPE = 104;
    // Default printer encoding
    public final static String ENCODING = "WINDOWS-1251";

    /**
     * DeviceInfo.setDeviceCode maps code 1 to FISCAL and code 21 to POS.
     */
    public final static int FISCAL_DEVICE_TREMOL = 1;
    public final static int POS_DEVICE_STANDARD = 21;
    public final static int DEVICE_NA = 0;
    public final static int SERVER_PORT = 9015;

    public final static String POS_TEST_FILE = "ICAgICAgICAgICAgICAgMSAgICAgICAgICAgICAgICANCiAgICAgICAgICAgICAgIDEgICAgICAgICAgICAgICAgDQogICAgICAgICAgINDl8fLu8ODt8iAgICAgICAgICAgIA0KICAgICAgICAgICAgyMQuIE46MSAgICAgICAgICAgICANCiAgICAgICAgICAgIMTE0SBOOjEgICAgICAgICAgICAgDQogICAgICAgICAgICAgICAgICAgICAgICAgICAgICAgIA0KzuHx6/Pm4uAg4ug6IGFkbWluICAgICAgICAgICAgICANCsHl6+Xm6uAgTjogMSAgICAgICBOOiAwMDAwMDAwMjk3DQrH4Orw6PLgIPEt6uA6IDIyLjExLjE2IDAwOjAwICAgIA0KLS0tLS0tLS0tLS0tLS0tLS0tLS0tLS0tLS0tLS0tLS0NCiAgICAgICAgyOzlICAgICAgICA6yi3i7iA6INbl7eAgDQotLS0tLS0tLS0tLS0tLS0tLS0tLS0tLS0tLS0tLS0tLQ0KMSDh8C4gzODw8+vgICAgICAgIDogICAgMTogIDAsMDENCi0tLS0tLS0tLS0tLS0tLS0tLS0tLS0tLS0tLS0tLS0tDQrK8ODp7eAg8fPs4DogICAgICAgICAgICAgIDAsMDHr4g0KICAgICAgICAgICAgICAgICAgICAgICAgICAgICAgICANCs/QyMrL3tfFzSDBzs0gIHd3dy55YW5ha3NvZnQuY29tDQo=";

    public enum DayOfMonth {
        TODAY,
        FIRST_DAY_OF_MONTH,
        LAST_DAY_OF_MONTH;

        /**
         * Only 1 and 2 are mapped. Every other value, negatives included, gives TODAY.
         */
        public static DayOfMonth getDayOfMonth(int val) {
            switch(val){
                case 1:
                    return FIRST_DAY_OF_MONTH;
                case 2:
                    return  LAST_DAY_OF_MONTH;
                case 0:
                default:
                    return TODAY;
            }
        }
    }

    public enum FiscalOperation {
        FISCAL_OPERATION_NA,
        FISCAL_REPORT_Z,
        FISCAL_REPORT_X,
        FISCAL_REPORT_MONTH_DETAILED,
        FISCAL_REPORT_MONTH_SUMMARY,
        FISCAL_REPORT_DUPLICATE_CHECK,
        FISCAL_REPORT_CANCEL_CHECK,
        FISCAL_OPERATION_GET_UID,
        FISCAL_CHECK_URN;

        /**
         * The codes are not the ordinals: GET_UID is ordinal 7 but code 10. So use this method and
         * not values()[n]. Codes 7 to 9 and any unlisted value give FISCAL_OPERATION_NA.
         */
        public static FiscalOperation get(int val){
            switch(val){
                case 1:
                    return FISCAL_REPORT_Z;
                case 2:
                    return FISCAL_REPORT_X;
                case 3:
                    return FISCAL_REPORT_MONTH_DETAILED;
                case 4:
                    return FISCAL_REPORT_MONTH_SUMMARY;
                case 5:
                    return FISCAL_REPORT_DUPLICATE_CHECK;
                case 6:
                    return FISCAL_REPORT_CANCEL_CHECK;
                case 10:
                    return FISCAL_OPERATION_GET_UID;
                case 11:
                    return FISCAL_CHECK_URN;
                case 0:
                default:
                    return FISCAL_OPERATION_NA;
            }
        }

    }
    public enum DeviceType {
        NA,
        POS,
        FISCAL;

        /**
         * Here 1 means POS and 2 means FISCAL, which is not the same scheme as the device codes
         * above, where 1 is the fiscal device.
         */
        public static DeviceType getDeviceType(int code) {

            switch(code) {
                case 1:
                    return DeviceType.POS;
                case 2:
                    return DeviceType.FISCAL;
                default:
                    return DeviceType.NA;
            }
        }
    }
}
