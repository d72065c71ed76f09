/*
 * Logs a byte array at debug level under the given tag as space-separated hex.
 */
package com.weltetia.notificationicon.Utilities.Debug;

import android.util.Log;

public final class Debug {
    public static void dumpData(final byte[] data, final String tag) {
        Log.d(tag, byteArrayToHex(data));
    }

    public static String byteArrayToHex(byte[] a) {
        StringBuilder sb = new StringBuilder(a.length * 2);
        for(byte b: a)
            sb.append(" " + String.format("%02x", b));
        return sb.toString();
    }
}
