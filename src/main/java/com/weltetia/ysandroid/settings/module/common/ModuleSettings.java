package com.weltetia.ysandroid.settings.module.common;

/*
 * model objects for parsing data in options screen (e.g. ModuleSettingsActivity)
 * these objects are with direct one to one relation with string arrays from strings.xml
 * due to this, they have correct names on each object
 * */

public enum ModuleSettings {
    /**
     * order matters: module_settings_type stores ordinals, so reordering or inserting constants
     * changes which screen each menu row opens
     */
    STORE, SALES, ACTIVE_MODULES, PRINT, ORDER_MONITOR, DOCUMENT_CHECKER, VIVA_WALLET
}
