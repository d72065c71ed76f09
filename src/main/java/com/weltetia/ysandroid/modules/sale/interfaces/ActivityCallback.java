/*
 * Declares a single no-argument callback for an activity event.
 */
package com.weltetia.ysandroid.modules.sale.interfaces;

public interface ActivityCallback {
    void onActivityEvent();
}
