/*
 * Static helpers that each build a fresh InfoDialog or QuestionDialog on the given context and
 * show it at once, so callers never hold a dialog instance. Error and info messages differ only in
 * the caption string resource and the icon passed to InfoDialog.show. Overloads without a listener
 * pass null, which InfoDialog treats as an OK button that just closes. Question dialogs require a
 * listener and reject null before anything is built.
 */
package com.weltetia.ysandroid.application.dialogs;

import android.content.Context;

import com.weltetia.ysandroid.R;
import com.weltetia.ysandroid.interfaces.DialogEventListener;
import com.weltetia.ysandroid.interfaces.DialogEventListenerExtraButton;

public class CustomDialogs {

    public static void showErrorMessage(Context context, String message)
    {
        InfoDialog dialog = new InfoDialog(context);
        dialog.show(context.getString(R.string.cap_error), message, R.drawable.error_48, null);
    }

    public static void showErrorMessage(Context context, String message, InfoDialog.InfoDialogListener listener)
    {
        InfoDialog dialog = new InfoDialog(context);
        dialog.show(context.getString(R.string.cap_error), message, R.drawable.error_48, listener);
    }

    public static void showQuestionDialog(Context context, String caption, String message, String positiveCaption, String negativeCaption, DialogEventListener listener)
    {

        // A null listener is refused with ClassCastException before a dialog is created, and
        // QuestionDialog.show repeats the same check.
        if (listener == null)
            throw new ClassCastException("Must implement IDialogEventListener");

        QuestionDialog dialog = new QuestionDialog(context);
        dialog.show(caption, message, positiveCaption, negativeCaption, listener);
    }

    /**
     * Same as the five-argument form, except that QuestionDialog adds a neutral button only when
     * extraButtonCaption is non-empty, and its click goes to the listener's extra-button callback.
     */
    public static void showQuestionDialog(Context context, String caption, String message, String positiveCaption, String negativeCaption, String extraButtonCaption, DialogEventListenerExtraButton listener)
    {
        if (listener == null)
            throw new ClassCastException("Must implement IDialogEventListener");

        QuestionDialog dialog = new QuestionDialog(context);
        dialog.show(caption, message, positiveCaption, negativeCaption, extraButtonCaption, listener);
    }

    /**
     * The message-only info overloads use the generic info caption with the attention-triangle
     * icon, while the overloads that take a caption switch to the info_48 icon.
     */
    public static void showInfoMessage(Context context, String message)
    {
        InfoDialog dialog = new InfoDialog(context);
        dialog.show(context.getString(R.string.cap_info), message, R.drawable.ic_attention_triangle_svgrepo_com, null);
    }

    public static void showInfoMessage(Context context, String message, InfoDialog.InfoDialogListener listener)
    {
        InfoDialog dialog = new InfoDialog(context);
        dialog.show(context.getString(R.string.cap_info), message, R.drawable.ic_attention_triangle_svgrepo_com, listener);
    }

    public static void showInfoMessage(Context context, String caption, String message)
    {
        InfoDialog dialog = new InfoDialog(context);
        dialog.show(caption, message, R.drawable.info_48, null);
    }

    public static void showInfoMessage(Context context, String caption, String message, InfoDialog.InfoDialogListener listener)
    {
        InfoDialog dialog = new InfoDialog(context);
        dialog.show(caption, message, R.drawable.info_48, listener);
    }
}
