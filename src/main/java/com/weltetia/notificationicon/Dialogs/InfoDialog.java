/*
 * Shows a one-button alert with a title and message, and optionally notifies a listener when OK is
 * pressed.
 */
package com.weltetia.notificationicon.Dialogs;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;

import com.weltetia.notificationicon.R;

public class InfoDialog {

    private final Context context;

    public InfoDialog(Context context) {
        this.context = context;
    }

    public void show(String title, String msg, InfoDialogListener listener) {
        // The argument order flips here: CreateDialog takes the message before the title.
        CreateDialog(msg, title, listener);
    }

    private void CreateDialog(String msg, String title, InfoDialogListener listener) {
        AlertDialog.Builder builder = new AlertDialog.Builder(context);
        builder.setMessage(msg)
                .setTitle(title).setPositiveButton(R.string.OK, (dialog, id) -> {
                    // The listener is optional; the alert's button closes the dialog either way.
                    if (listener != null) {
                        listener.onDialogClick();
                    }
                });

        AlertDialog dialog = builder.create();
        dialog.show();
    }

    public interface InfoDialogListener {
        void onDialogClick();
    }
}
