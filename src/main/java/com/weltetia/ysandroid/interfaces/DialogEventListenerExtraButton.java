/*
 * Dialog listener with positive and negative clicks plus a third button.
 */
package com.weltetia.ysandroid.interfaces;

public interface DialogEventListenerExtraButton {
    void onPositiveClick(Object data_object);
    void onNegativeClick();
    void onExtraButtonClick();
}
