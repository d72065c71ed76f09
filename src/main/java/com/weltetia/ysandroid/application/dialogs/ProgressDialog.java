/*
 * Shows a non-cancelable dialog with a spinner under a title, kept in one static field so any
 * caller can later hide it or ask whether it is showing without holding a reference. Each show
 * call creates and displays a new dialog and overwrites the field, so hide and isShowing act only
 * on the most recently created dialog.
 */
package com.weltetia.ysandroid.application.dialogs;

import android.app.AlertDialog;
import android.content.Context;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.weltetia.ysandroid.R;

public class ProgressDialog {

    private static AlertDialog dialog;

    public ProgressDialog(Context context) {
        dialog = null;
    }

    private static void CreateDialog(Context context, String title)
    {
        AlertDialog.Builder builder = new AlertDialog.Builder(context);
        LinearLayout.LayoutParams lpL;

        LinearLayout mainV = new LinearLayout(context);

        ProgressBar progressBar = new ProgressBar(context);
        lpL = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT, 1.0f);
        lpL.setMargins(15, 15, 15, 15);
        mainV.addView(progressBar, lpL);

        TextView txtView = new TextView(context);
        mainV.addView(txtView);

        builder.setTitle(title).setView(mainV);
        // With cancel disabled, back presses and outside taps do not close the dialog, so it stays
        // up until hide dismisses it.
        builder.setCancelable(false);

        dialog = builder.create();
        dialog.getWindow().setBackgroundDrawableResource(R.drawable.tables_shape);
        dialog.show();
    }

    public static void show(Context context, String title)
    {
        CreateDialog(context, title);
    }
    public static void hide()
    {
        if (dialog == null)
            return;

        // Exceptions from dismiss are ignored. The field keeps its reference after dismissal, so
        // isShowing then reads the dialog's own state.
        try {
            dialog.dismiss();
        }
        catch (Exception ignored){}
    }

    public static boolean isShowing()
    {
        if (dialog == null)
            return false;
        else
            return dialog.isShowing();
    }

}
