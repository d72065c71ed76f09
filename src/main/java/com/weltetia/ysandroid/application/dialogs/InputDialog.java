/*
 * Shows a modal prompt with a message label and a numeric field prefilled with a quantity, and
 * reports the entered integer or a cancel to an InputDialogListener. show first rebuilds the whole
 * dialog through CreateDialog, which dismisses any dialog this instance showed before. It then
 * displays the dialog, opens the keyboard and attaches a watcher that enables OK only when the
 * field parses as an int. The dialog, its layouts and the EditText are fields shared by
 * CreateDialog, show, hide and removeViews, so the watcher and the accept handler read the field
 * of the latest build.
 */
package com.weltetia.ysandroid.application.dialogs;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.text.Editable;
import android.text.InputType;
import android.text.TextWatcher;
import android.view.Gravity;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.weltetia.ysandroid.R;
import com.weltetia.ysandroid.application.GlobalFuncs;

class InputDialog {

    private final Context context;
    private final String title;
    private AlertDialog dialog;
    private final LinearLayout mainLayout = null;
    private LinearLayout subLayout = null;
    private final InputDialogListener quantity_listener;
    private EditText edQuantity = null;

    interface InputDialogListener
    {
        void OnAcceptQuantity(int quantity);
        void OnCancelQuantity();
    }

    public InputDialog(String caption, Context _context, InputDialogListener _listener)
    {
        quantity_listener = _listener;
        context = _context;
        title = caption;
    }

    /**
     * Dismisses the previous dialog and clears the old row's children before building new views,
     * so calling show twice on one instance leaves a single dialog on screen.
     */
    private void CreateDialog(String msg, int quantity)
    {
        if (dialog != null) {
            dialog.dismiss();
            dialog = null;
        }
        AlertDialog.Builder builder = new AlertDialog.Builder(context);

        removeViews();

        LinearLayout mainV = new LinearLayout(context);
        mainV.setOrientation(LinearLayout.VERTICAL);

        subLayout = new LinearLayout(context);
        subLayout.setOrientation(LinearLayout.HORIZONTAL);
        subLayout.setGravity(Gravity.CENTER);
        LinearLayout.LayoutParams lpL = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT, 17.0f);
        lpL.setMargins(5, 15, 5, 5);
        mainV.addView(subLayout, lpL);

        TextView txtView = new TextView(context);
        txtView.setText(msg);
        txtView.setTextSize(20);
        lpL = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        lpL.setMargins(5, 5, 5, 5);
        subLayout.addView(txtView, lpL);

        edQuantity = new EditText(context);
        edQuantity.setGravity(Gravity.CENTER);
        edQuantity.setTextSize(20);
        edQuantity.setText(String.valueOf(quantity));
        edQuantity.setInputType(InputType.TYPE_CLASS_NUMBER);
        // The field is a fixed 100 pixels wide, and TYPE_CLASS_NUMBER gives a digits keyboard.
        lpL = new LinearLayout.LayoutParams(100, ViewGroup.LayoutParams.WRAP_CONTENT);
        lpL.setMargins(5, 5, 5, 5);
        subLayout.addView(edQuantity, lpL);



        // The OK handler parses the field text when clicked. Together with the watcher added in
        // show, text that does not parse, such as an empty string or 99999999999, never reaches
        // parseInt because OK is disabled for it. The negative button uses a literal caption
        // rather than a string resource.
        builder.setTitle(title)
                .setView(mainV)
                .setPositiveButton(R.string.OK, (di, i) -> quantity_listener.OnAcceptQuantity(Integer.parseInt(edQuantity.getText().toString())))
                .setNegativeButton("Откажи", (di, i) ->{
                        quantity_listener.OnCancelQuantity();
                });


        dialog = builder.create();

        // Selecting the prefilled text lets the first keystroke replace it: typing 5 over a
        // default of 1 gives 5, not 15.
        edQuantity.selectAll();
    }

    public void show(String msg, int quantity)
    {
        // A null listener is refused before any view is built, since both buttons call it
        // unconditionally.
        if (quantity_listener == null)
            throw new ClassCastException("Must implement InputDialogListener");

        CreateDialog(msg, quantity);
        dialog.show();
        GlobalFuncs.showKeyboard(context);

        // The button exists only after dialog.show, so it is fetched here and captured by the
        // watcher below.
        final Button okButton = dialog.getButton(DialogInterface.BUTTON_POSITIVE);

        edQuantity.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // OK stays disabled while the field is empty or out of int range, so the accept
                // handler never parses an invalid string.
                okButton.setEnabled(isValidQuantity(edQuantity.getText()));
            }

            @Override
            public void afterTextChanged(Editable s) {

            }
        });

    }

    /**
     * Does nothing if show was never called. The field keeps the dismissed dialog, so a later show
     * dismisses it again before rebuilding.
     */
    public void hide()
    {
        if (dialog == null)
            return;

        dialog.dismiss();
    }

    @Override
    protected void finalize() throws Throwable
    {
        removeViews();
        super.finalize();
    }

    /**
     * Accepts exactly what Integer.parseInt accepts: an empty string and 2147483648 fail, while
     * 007 passes as 7.
     */
    private static boolean isValidQuantity(CharSequence text)
    {
        try {
            Integer.parseInt(text.toString());
            return true;
        } catch (NumberFormatException e) {
            return false;
        }
    }

    private void removeViews()
    {
        if (subLayout != null)
            subLayout.removeAllViews();

        if (mainLayout != null)
            mainLayout.removeAllViews();
    }
}
