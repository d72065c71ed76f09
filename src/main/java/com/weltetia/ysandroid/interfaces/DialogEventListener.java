/*
 * Receives a dialog's positive click with a data object, or its negative click.
 */
package com.weltetia.ysandroid.interfaces;

public interface DialogEventListener {
    void onPositiveClick(Object data_object);
    void onNegativeClick();
}
