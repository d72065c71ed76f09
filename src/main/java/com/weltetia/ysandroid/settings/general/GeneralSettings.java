/*
 * Declares five constants that name the general settings sections.
 */
package com.weltetia.ysandroid.settings.general;

public enum GeneralSettings {
    SERVER,
    DATABASE,
    ADMINISTRATION,
    REGISTRATION,
    SERVER2,

}
