/*
 * Maps a device code to the factory for its print driver: 1 to the Tremol fiscal factory and 21 to
 * the standard POS factory. Any other code throws.
 */
package com.weltetia.notificationicon.Devices.Print;

import com.weltetia.notificationicon.Devices.Print.Fiscal.Factory.TremolDeviceFactory;
import com.weltetia.notificationicon.Devices.Print.POS.Factory.StandardPOSDeviceFactory;

public class DeviceBuilder {

    public static DeviceFactory factory(int code) throws Exception {
        switch (code) {
            case 1:
                return new TremolDeviceFactory();
            case 21:
                return new StandardPOSDeviceFactory();
            default:
                throw new Exception("Unsupported device!");
        }
    }
}
