/*
 * Callbacks a QuestionDialog invokes when its positive or negative button is pressed.
 */
package com.weltetia.notificationicon.Dialogs;

public interface IDialogEventListener {
    void onDialogPositiveClick(Object obj);

    void onDialogNegativeClick();
}
