/*
 * Builds a device entry from a string array in which element 0 is the integer code and element 1
 * is the name. Any later elements are ignored.
 */
package com.weltetia.notificationicon;

import android.content.Context;
import android.util.Log;

public class DeviceItemData {
	private int deviceCode = 0;

	public int getDeviceCode() {
		return deviceCode;
	}

	private String deviceName = "";

	public String getDeviceName() {
		return deviceName;
	}

	public DeviceItemData(Context ctx, String[] rs) {
		// If parsing fails, the error is logged and the loop stops, which leaves the code at 0 and
		// the name "".
		try {
			for (int i = 0; i < rs.length; ++i) {
				switch (i) {
					case 0:
						this.deviceCode = Integer.parseInt(rs[i]);
						break;
					case 1:
						this.deviceName = rs[i];
						break;
					default:
						break;
				}
			}
		} catch (Exception ex) {
			Log.e("DeviceItemData:", ex.getMessage());
		}
	}
}
