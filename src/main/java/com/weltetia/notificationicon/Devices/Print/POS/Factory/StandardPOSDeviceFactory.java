/*
 * Builds the POS printer: every call returns a new BasePOSDevice bound to the given connection,
 * and the extra objects argument is ignored.
 */
package com.weltetia.notificationicon.Devices.Print.POS.Factory;

import com.weltetia.notificationicon.Devices.Connection.DeviceConnection;
import com.weltetia.notificationicon.Devices.Print.Device;
import com.weltetia.notificationicon.Devices.Print.DeviceFactory;
import com.weltetia.notificationicon.Devices.Print.POS.Factory.Base.BasePOSDevice;

public class StandardPOSDeviceFactory implements DeviceFactory {
    @Override
    public Device create(DeviceConnection deviceConnection, Object... objects) {
        return new BasePOSDevice(deviceConnection);
    }
}
