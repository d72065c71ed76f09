/*
 * Shows an editable box with autocomplete suggestions drawn from a list of strings, prefilled with
 * the first entry. The typed or picked text goes to a DialogEventListener through the positive
 * button, and the negative button reports a cancel. When built with isLocation true, it also
 * watches the text and treats an Enter newline as confirmation: the newline is stripped, the
 * remaining text goes to onPositiveClick and the dialog closes without a button press.
 */
package com.weltetia.ysandroid.application.dialogs;

import android.app.AlertDialog;
import android.content.Context;
import android.text.Editable;
import android.text.TextWatcher;
import android.widget.ArrayAdapter;
import android.widget.AutoCompleteTextView;

import com.weltetia.ysandroid.R;
import com.weltetia.ysandroid.interfaces.DialogEventListener;

import java.util.ArrayList;

public class SelectItemDialog {

    private final Context context;
    /**
     * Left false by the one-argument constructor, so the Enter shortcut is off for that form.
     */
    private boolean isLocation = false;

    public SelectItemDialog(Context _context)  {
        this.context = _context;
    }

    public SelectItemDialog(Context _context, boolean isLocation)  {
        this.context = _context;
        this.isLocation = isLocation;
    }

    public void show(String caption,
                     ArrayList<String> baseConstants,
                     String positiveCaption,
                     String negativeCaption,
                     DialogEventListener listener,
                     String hint)
    {
        if (listener == null) {
            throw new ClassCastException("Must implement IDialogEventListener interface!");
        }

        final AutoCompleteTextView edBox = new AutoCompleteTextView(context);

        ArrayAdapter<String> adapter = new ArrayAdapter<>
                (context,android.R.layout.simple_spinner_dropdown_item, baseConstants);
        edBox.setAdapter(adapter);
        edBox.setHint(hint);
        // A threshold of 1 starts suggestions after the first typed character: typing A lists the
        // entries that start with it.
        edBox.setThreshold(1);
        // With an empty list the box stays blank and only the hint shows.
        if (adapter.getCount() > 0)
            edBox.setText(adapter.getItem(0));
        edBox.requestFocus();
        edBox.selectAll();
        AlertDialog.Builder b = new AlertDialog.Builder(context);
        // The positive handler passes the box's Editable as it stands when the button is clicked.
        b.setTitle(caption)
                .setView(edBox)
                .setPositiveButton(positiveCaption, (di, i) -> listener.onPositiveClick(edBox.getText()))
                .setNegativeButton(negativeCaption, (di, i) -> listener.onNegativeClick());
        final AlertDialog _dialog = b.create();
        _dialog.getWindow().setBackgroundDrawableResource(R.drawable.tables_shape);
        _dialog.show();

        if (isLocation)
            edBox.addTextChangedListener(new TextWatcher() {
                @Override
                public void beforeTextChanged(CharSequence s, int start, int count, int after) {
                }

                @Override
                public void onTextChanged(CharSequence s, int start, int before, int count) {
                }

                @Override
                public void afterTextChanged(Editable s) {
                    if (s.toString().contains("\n")) {
                        // This setText fires afterTextChanged again, but the new text has no
                        // newline, so the branch does not repeat.
                        edBox.setText(edBox.getText().toString().replace("\n", ""));
                        String result = "";
                        if (!edBox.getText().toString().isEmpty())
                            result = edBox.getText().toString();
                        else if (edBox.getText() != null)
                            result = edBox.getText().toString().replaceAll("\n", "");
                        // The dialog is dismissed directly here, so neither button callback runs
                        // on this path.
                        listener.onPositiveClick(result);
                        _dialog.dismiss();
                    }
                }
            });
    }

}
