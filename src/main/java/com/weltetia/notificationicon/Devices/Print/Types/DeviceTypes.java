package com.weltetia.notificationicon.Devices.Print.Types;

public class DeviceTypes {
    /**
     * Type of response that will be received from Device
     */
    public enum DeviceResponse{
        /**
         * DO_NOT_WAIT means that response will not be received from Device
         */
        DO_NOT_WAIT,

        /**
         * The whole array of data will be received
         */
        DATA,

        /**
         * Only one byte will be the response
         */
        ONLY_ONE_BYTE;

        /**
         * Maps 0 to DO_NOT_WAIT and 2 to ONLY_ONE_BYTE; any other value, including 1 and
         * negatives, gives DATA.
         */
        public static DeviceResponse getValue(int value) {
            switch (value) {
                case 0: return DO_NOT_WAIT;
                case 2: return ONLY_ONE_BYTE;
                default: return DATA;
            }
        }
    }
}
