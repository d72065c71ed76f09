/*
 * Builds a print Device bound to the given connection, with any further arguments passed as
 * varargs.
 */
package com.weltetia.notificationicon.Devices.Print;

import com.weltetia.notificationicon.Devices.Connection.DeviceConnection;

public interface DeviceFactory {

    Device create(DeviceConnection connection, Object... arguments);
}
