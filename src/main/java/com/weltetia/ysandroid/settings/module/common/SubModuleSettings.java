/*
 * Enumerates sub-module setting choices; it holds a single EXIT value.
 */
package com.weltetia.ysandroid.settings.module.common;

public enum SubModuleSettings {
    EXIT,
}
