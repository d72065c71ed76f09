/*
 * Reads the phone's IMEI and hands it to a caller-supplied callback. If READ_PHONE_STATE is not
 * yet granted, it only requests the permission and returns without calling the callback. A later
 * call, made after the grant, takes the read path.
 */
package com.weltetia.ysandroid.registration;

import android.Manifest;
import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.content.pm.PackageManager;
import android.telephony.TelephonyManager;

import androidx.core.app.ActivityCompat;

public class IMEIGetter {
    /**
     * The code passed to requestPermissions; the permission result comes back to the Activity
     * tagged with this value.
     */
    private static final int REQUEST_CODE = 123;
    private PermissionCallback permissionCallback;

    public interface PermissionCallback {
        void onPermissionResult(String imei);
    }

    @SuppressLint({"MissingPermission", "HardwareIds"})
    public void getIMEI(Context context) {
        int READ_PHONE_STATE = ActivityCompat.checkSelfPermission(context, Manifest.permission.READ_PHONE_STATE);
        if (READ_PHONE_STATE != PackageManager.PERMISSION_GRANTED) {
            // The cast means the context must be an Activity whenever the permission is missing.
            ActivityCompat.requestPermissions((Activity) context, new String[]{Manifest.permission.READ_PHONE_STATE}, REQUEST_CODE);
        } else {
            // Permission is already granted, proceed to get IMEI
            TelephonyManager telephonyManager = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
            String imei = telephonyManager.getImei();
            // The callback is the one given to the constructor, so it must be non-null before
            // getIMEI runs.
            permissionCallback.onPermissionResult(imei);
        }
    }

public IMEIGetter(PermissionCallback callback) {
        this.permissionCallback = callback;
    }
}
