/*
 * Builds a Tremol fiscal device over the given connection. It reads an optional process delay from
 * the first extra argument and uses zero when there are no extra arguments.
 */
package com.weltetia.notificationicon.Devices.Print.Fiscal.Factory;

import com.weltetia.notificationicon.Devices.Connection.DeviceConnection;
import com.weltetia.notificationicon.Devices.Print.DeviceFactory;
import com.weltetia.notificationicon.Devices.Print.Fiscal.FiscalDevice;
import com.weltetia.notificationicon.Devices.Print.Fiscal.Tremol.TremolFiscalDevice;

public class TremolDeviceFactory implements DeviceFactory {
    @Override
    public FiscalDevice create(DeviceConnection connection, Object... args) {
        int processDelay = 0;
        if(args != null && args.length != 0) {
            // A first argument that is not an Integer throws ClassCastException, and any arguments
            // after the first are ignored.
            processDelay = (Integer) args[0];
        }

        return new TremolFiscalDevice(connection, processDelay);
    }
}
