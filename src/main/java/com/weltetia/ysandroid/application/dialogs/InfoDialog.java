/*
 * Builds and shows a one-button AlertDialog with a title, a message and optionally an icon. Each
 * show overload goes through CreateDialog for the text and the OK handler, may add an icon, and
 * then hands the builder to showDialog, which creates, styles and displays the dialog.
 */
package com.weltetia.ysandroid.application.dialogs;

import android.app.AlertDialog;
import android.content.Context;
import android.graphics.drawable.Drawable;
import android.widget.TextView;

import com.weltetia.ysandroid.R;

public class InfoDialog {

    private final Context context;

    public interface InfoDialogListener
    {
        void onDialogClick();
    }

    public InfoDialog(Context _context)
    {
        context = _context;
    }

    /**
     * The message TextView is looked up only after show, because the dialog's views are in place
     * by then, and its text is then enlarged. Any exception here is printed and swallowed, so a
     * failed show returns normally to the caller.
     */
    private void showDialog(AlertDialog.Builder builder)
    {
        try {
            final AlertDialog dialog = builder.create();
            dialog.getWindow().setBackgroundDrawableResource(R.drawable.tables_shape);
            dialog.show();
            TextView tv = (TextView) dialog.findViewById(android.R.id.message);
            tv.setTextSize(19.0f);
        }
        catch (Exception ex)
        {
            ex.printStackTrace();
        }
    }

    public AlertDialog.Builder CreateDialog(String msg, String title, InfoDialogListener listener)
    {
        AlertDialog.Builder builder = new AlertDialog.Builder(context);
        builder.setMessage(msg)
                .setTitle(title)
                .setPositiveButton(R.string.OK, (di, i) -> {

                    // With a null listener OK only closes the dialog; otherwise the callback runs
                    // on the button click.
                    if (listener != null)
                        listener.onDialogClick();

                });

        return builder;
    }

    /**
     * This overload sets no icon, unlike the two below.
     */
    public void show(String caption, String message, InfoDialogListener listener)
    {
        AlertDialog.Builder b = CreateDialog(message, caption, listener);
        showDialog(b);
    }

    public void show(String caption, String message, int iconId, InfoDialogListener listener)
    {
        AlertDialog.Builder b = CreateDialog(message, caption, listener);
        b.setIcon(iconId);
        showDialog(b);
    }

    public void show(String caption, String message, Drawable drawable, InfoDialogListener listener)
    {
        AlertDialog.Builder b = CreateDialog(message, caption, listener);
        b.setIcon(drawable);
        showDialog(b);
    }
}
