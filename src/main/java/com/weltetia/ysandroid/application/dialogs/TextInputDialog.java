/*
 * Shows a caption, a question and one free-text field prefilled with defaultAnswer. The field's
 * Editable goes to onPositiveClick, and the negative button calls onNegativeClick.
 */
package com.weltetia.ysandroid.application.dialogs;

import android.content.Context;
import android.widget.EditText;

import androidx.appcompat.app.AlertDialog;

import com.weltetia.ysandroid.interfaces.DialogEventListener;

class TextInputDialog {

    private final Context context;

    public TextInputDialog(Context _context)
    {
        context = _context;
    }

    public void show(String caption,
                     String question,
                     String defaultAnswer,
                     String positiveCaption,
                     String negativeCaption,
                     DialogEventListener eventListener)
    {
        // A null listener is refused with ClassCastException before any view is created.
        if (eventListener == null)
            throw new ClassCastException("Must implement IDialogEventListener");

        final EditText edAnswer = new EditText(context);
        AlertDialog.Builder builder = new AlertDialog.Builder(context);
        builder.setMessage(question);
        builder.setTitle(caption);
        builder.setView(edAnswer);
        edAnswer.setText(defaultAnswer);

        // The lambda reads edAnswer when clicked, so the callback gets what the user typed, not
        // just defaultAnswer.
        builder.setPositiveButton(positiveCaption, (di, i) -> eventListener.onPositiveClick(edAnswer.getText()));
        builder.setNegativeButton(negativeCaption, (di, i) -> eventListener.onNegativeClick());
        builder.show();
    }
}
