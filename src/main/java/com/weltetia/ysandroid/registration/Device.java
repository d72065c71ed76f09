/*
 * Builds a device identifier prefixed with "YS-". It reads several system properties through
 * reflection on SystemProperties and falls back to Build.SERIAL, then ANDROID_ID, then a random
 * UUID.
 */
package com.weltetia.ysandroid.registration;

import android.content.Context;
import android.os.Build;

import java.lang.reflect.Method;
import java.util.UUID;

public class Device {

	public static String getSerialNumber(Context con) {

		// Each property is tried in turn only while the result is still an empty string, so the
		// first non-empty one wins.
		String serialnumber = "";
		
		try {
			Class<?> c;
			c = Class.forName("android.os.SystemProperties");            
			Method get = c.getMethod("get", String.class);            
			serialnumber = (String) get.invoke(c, "gsm.sn1");            
			if (serialnumber.equals("")) {
				serialnumber = (String) get.invoke(c, "ril.serialnumber");
			}
			if (serialnumber.equals("")) {
				serialnumber = (String) get.invoke(c, "ro.serialno");
			}
			if (serialnumber.equals("")) {
				serialnumber = (String) get.invoke(c, "sys.serialnumber");
			}
			if (serialnumber.equals("")) {
				serialnumber = Build.SERIAL;
			}

			// A value shorter than 8 characters is treated like an empty one and replaced by
			// ANDROID_ID.
			if (serialnumber.equals("") || serialnumber.length() < 8) {
				{
					try {
						serialnumber = Build.SERIAL;
						serialnumber = android.provider.Settings.Secure.getString(con.getContentResolver(),
								android.provider.Settings.Secure.ANDROID_ID);
					}
					catch(Exception ex)
					{
						serialnumber = ex.getMessage();
					}
					// A random UUID differs on every call, so this identifier does not stay the
					// same across calls.
					if (serialnumber.length() == 0)
						serialnumber = UUID.randomUUID().toString();

				}
			}

		} catch (Exception ignored) {
			
			// Any reflection failure ends here, so the result is again random on each call.
			serialnumber = UUID.randomUUID().toString();
			ignored.printStackTrace();
		}
		return "YS-"+serialnumber;
		
	}
	
	
}
