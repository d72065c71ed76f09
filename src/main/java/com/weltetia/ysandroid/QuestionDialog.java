package com.weltetia.ysandroid;

import android.content.Context;

import com.weltetia.ysandroid.application.dialogs.CustomDialogs;
import com.weltetia.ysandroid.interfaces.DialogEventListener;

/**
 * Yes/no question whose listener gets no data. Built on CustomDialogs.showQuestionDialog.
 */
public class QuestionDialog {

    public interface NoticeDialogListener {
        void onDialogPositiveClick();
        void onDialogNegativeClick();
    }

    private final Context context;

    public QuestionDialog(Context context) {
        this.context = context;
    }

    public void show(String title, String message, NoticeDialogListener listener) {
        CustomDialogs.showQuestionDialog(context, title, message, context.getString(R.string.yes), context.getString(R.string.no), new DialogEventListener() {
            @Override
            public void onPositiveClick(Object data_object) {
                listener.onDialogPositiveClick();
            }

            @Override
            public void onNegativeClick() {
                listener.onDialogNegativeClick();
            }
        });
    }
}
