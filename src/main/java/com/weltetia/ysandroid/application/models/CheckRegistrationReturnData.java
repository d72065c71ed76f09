/*
 * Result of a device registration check: a registered flag, an optional error and whether the
 * device is in the registration scheme.
 */
package com.weltetia.ysandroid.application.models;

public class CheckRegistrationReturnData {
    private final boolean deviceRegistered;
    private final String error;
    private final boolean deviceInRegistrationScheme;

    /**
     * The short form always sets the scheme flag to false.
     */
    public CheckRegistrationReturnData(boolean deviceRegistered, String error) {
        this.deviceRegistered = deviceRegistered;
        this.error = error;
        this.deviceInRegistrationScheme = false;
    }

    public CheckRegistrationReturnData(boolean deviceRegistered, String error, boolean deviceInRegistrationScheme) {
        this.deviceRegistered = deviceRegistered;
        this.error = error;
        this.deviceInRegistrationScheme = deviceInRegistrationScheme;
    }

    public boolean isDeviceRegistered() {
        return deviceRegistered;
    }

    // getter за error, ако този е null то връща празен стринг
    public String getError() {
        // Callers can read the error without a null check; a success built with a null error reads
        // as "".
        return this.error == null ? "" : this.error;
    }

    public boolean isDeviceInRegistrationScheme() {
        return deviceInRegistrationScheme;
    }
}
