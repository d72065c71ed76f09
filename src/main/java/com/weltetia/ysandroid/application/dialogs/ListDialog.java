/*
 * Shows a read-only list of strings under a styled title, with one button that only dismisses it.
 */
package com.weltetia.ysandroid.application.dialogs;

import android.content.Context;
import android.text.Spannable;

import androidx.appcompat.app.AlertDialog;

import com.weltetia.ysandroid.R;

import java.util.ArrayList;

public class ListDialog {

    private final Context context;

    public ListDialog(Context context)
    {
        this.context = context;
    }

    public void show(Spannable caption, ArrayList<String> list, String buttonText)
    {
        AlertDialog.Builder builder = new AlertDialog.Builder(context, R.style.StockCommentsAlertDialogStyle);
        builder.setTitle(caption);
        // With a null click listener no code runs when an item is tapped, so nothing is reported
        // as selected.
        builder.setItems(list.toArray(new String[list.size()]), null);

        AlertDialog dialog = builder.create();
        // The button is attached to the created dialog rather than the builder, with a handler
        // that only dismisses.
        dialog.setButton(AlertDialog.BUTTON_POSITIVE, buttonText, (selected_dialog, which) -> selected_dialog.dismiss());
        dialog.getWindow().setBackgroundDrawableResource(R.drawable.tables_shape);
        dialog.show();
    }


}
