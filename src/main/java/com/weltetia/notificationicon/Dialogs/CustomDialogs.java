/*
 * Static helpers that open an error box or a yes/no question dialog, handing off to InfoDialog and
 * QuestionDialog; error boxes always use the localized Error title.
 */
package com.weltetia.notificationicon.Dialogs;

import android.content.Context;

import com.weltetia.notificationicon.R;

public class CustomDialogs {
    public static void showErrorMessage(Context context, String message)
    {
        InfoDialog msg = new InfoDialog(context);
        // A null listener means pressing OK only closes the box.
        msg.show(context.getString(R.string.Error), message,null);
    }

    public static void showErrorMessage(Context context, String message, InfoDialog.InfoDialogListener context_with_interface)
    {
        // Unlike the first overload, this one requires a listener; null is rejected with
        // ClassCastException before any dialog is built.
        if (context_with_interface == null) {
            throw new ClassCastException("Must implement InfoDialogListener");
        }
        InfoDialog msg = new InfoDialog(context);
        msg.show(context.getString(R.string.Error), message,context_with_interface);
    }


    public static void showQuestionDialog(Context context, String title, String message, String ifPositiveClick, String ifNegativeClick, IDialogEventListener context_with_interface) {
        // Same null rule as QuestionDialog.show, checked before the dialog object is created.
        if (context_with_interface == null) {
            throw new ClassCastException("Must implement IDialogEventListener");
        }
        QuestionDialog dialog = new QuestionDialog(context);
        dialog.show(title, message, ifPositiveClick, ifNegativeClick, context_with_interface);
    }
}
