/*
 * Abstracts a device link that sends request packets and returns reply text, with terminator bytes
 * and an operating mode set beforehand.
 */
package com.weltetia.notificationicon.Devices.Connection;

import com.weltetia.notificationicon.Devices.Print.Types.DeviceTypes;
import com.weltetia.notificationicon.Utilities.Wrapper;

public interface DeviceConnection {
    boolean open();

    void setETX1(byte etx);

    void setETX2(byte etx);

    void setMode_operation(int mode_operation);

    long get_lastReceiveData();

    boolean send(byte[] txDataPacket,
                 Wrapper<String> fullRxData, long timeout, DeviceTypes.DeviceResponse expectedBytes);

    void close();

    String getExtra();
}
