/*
 * Immutable pair of permission flags, restaurant and Raznos, fixed at construction.
 */
package com.weltetia.ysandroid.application.models;

public class RegistrationScheme
{
    private final boolean allowAndroidRestaurant;
    private final boolean allowAndroidRaznos;

    /**
     * The assignments run in the reverse order of the parameters, but each field still receives
     * its matching argument.
     */
    public RegistrationScheme(boolean allowAndroidRestaurant, boolean allowAndroidRaznos)
    {
        this.allowAndroidRaznos = allowAndroidRaznos;
        this.allowAndroidRestaurant = allowAndroidRestaurant;
    }

    public boolean isAllowAndroidRestaurant() {
        return allowAndroidRestaurant;
    }

    public boolean isAllowAndroidRaznos() {
        return allowAndroidRaznos;
    }
}
