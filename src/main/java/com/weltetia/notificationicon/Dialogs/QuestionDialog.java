/*
 * Shows a two-button androidx alert and routes each button to the matching IDialogEventListener
 * method.
 */
package com.weltetia.notificationicon.Dialogs;

import android.content.Context;
import android.content.DialogInterface;

import androidx.appcompat.app.AlertDialog;

public class QuestionDialog {

    private final Context context;

    public QuestionDialog(Context context) {
        this.context = context;
    }

    public void show(String title, String msg, String btnPositive, String btnNegative, IDialogEventListener listener) {
        // A null listener is rejected before any builder work.
        if (listener == null) {
            throw new ClassCastException("Must implement IDialogEventListener");
        }

        AlertDialog.Builder builder = new AlertDialog.Builder(context);
        builder.setTitle(title);
        builder.setMessage(msg);
        // The positive callback always receives null as its argument.
        builder.setPositiveButton(btnPositive, (dialog, which) -> listener.onDialogPositiveClick(null));
        builder.setNegativeButton(btnNegative, (dialog, which) -> listener.onDialogNegativeClick());
        // builder.show creates and displays the dialog in one step.
        builder.show();
    }
}
