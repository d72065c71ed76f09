/*
 * Both methods return their argument unchanged.
 */
package com.weltetia.ysandroid.settings;

public class SecurityManager {
    public static  String DecryptData(String enc) {
        return enc;
    }

    public  static String EncryptData(String data) {
        return data;
    }
}
