/*
 * Writes a receipt to a POS device by pushing each line, encoded as Windows-1251 bytes, through
 * the shared DeviceConnection without waiting for a reply.
 */
package com.weltetia.notificationicon.Devices.Print.POS.Factory.Base;

import com.weltetia.notificationicon.Devices.Connection.DeviceConnection;
import com.weltetia.notificationicon.Devices.Print.Device;
import com.weltetia.notificationicon.Devices.Print.Types.DeviceTypes;
import com.weltetia.notificationicon.Utilities.Wrapper;

import java.nio.charset.Charset;

/**
 * Sends receipt lines to a POS based device
 */
public class BasePOSDevice implements Device{
    protected DeviceConnection deviceConnection = null;

    public BasePOSDevice(DeviceConnection deviceConnection) {
        this.deviceConnection = deviceConnection;
    }

    @Override
    public boolean printReceipt(String[] receipt) throws Exception {
        boolean result = false;
        Wrapper<String> errorCode = new Wrapper<String>();

        for (String r : receipt) {
            // Lines go out in array order, one send per line. Characters outside Windows-1251
            // become replacement bytes, and a null array or null line throws.
            deviceConnection.send(r.getBytes(Charset.forName("WINDOWS-1251")),
                    errorCode, (long) 1.0, DeviceTypes.DeviceResponse.DO_NOT_WAIT);
        }

        result = true;

        return result;
    }
}
