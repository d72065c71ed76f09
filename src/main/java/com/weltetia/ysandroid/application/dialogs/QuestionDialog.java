/*
 * Shows a question with a caption and a message, plus positive and negative buttons that forward
 * clicks to a DialogEventListener. The second form can add a neutral button for a
 * DialogEventListenerExtraButton. Both forms build with the appcompat builder and show the dialog
 * straight from it.
 */
package com.weltetia.ysandroid.application.dialogs;

import android.content.Context;

import androidx.appcompat.app.AlertDialog;

import com.weltetia.ysandroid.interfaces.DialogEventListener;
import com.weltetia.ysandroid.interfaces.DialogEventListenerExtraButton;

class QuestionDialog {

    private final Context context;

public QuestionDialog(Context _context) { context = _context;}

    public void show(String caption,
                     String question,
                     String positiveCaption,
                     String negativeCaption,
                     DialogEventListener eventListener)
    {
        if (eventListener == null)
            throw new ClassCastException("Must implement IDialogEventListener");

        AlertDialog.Builder builder = new AlertDialog.Builder(context);
        builder.setTitle(caption);
        builder.setMessage(question);

        // A question carries no answer data, so the positive callback receives null here.
        builder.setPositiveButton(positiveCaption, (di, i) -> eventListener.onPositiveClick(null));

        builder.setNegativeButton(negativeCaption, (di, i) -> eventListener.onNegativeClick());

        builder.show();
    }

    public void show(String caption,
                     String question,
                     String positiveCaption,
                     String negativeCaption,
                     String extraButtonCaption,
                     DialogEventListenerExtraButton eventListener)
    {
        if (eventListener == null)
            throw new ClassCastException("Must implement IDialogEventListener");

        AlertDialog.Builder builder = new AlertDialog.Builder(context);
        builder.setTitle(caption);
        builder.setMessage(question);

        // The positive callback receives null here as well.
        builder.setPositiveButton(positiveCaption, (di, i) -> eventListener.onPositiveClick(null));
        builder.setNegativeButton(negativeCaption, (di, i) -> eventListener.onNegativeClick());
        // An empty extraButtonCaption leaves out the neutral button, giving a two-button dialog.
        // The caption must not be null, since length() is called on it.
        if (extraButtonCaption.length() > 0) {
            builder.setNeutralButton(extraButtonCaption, (di, i) -> eventListener.onExtraButtonClick());
        }
        builder.show();
    }
}
