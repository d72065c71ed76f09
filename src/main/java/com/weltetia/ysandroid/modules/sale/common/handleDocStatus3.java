/*
 * Offers the user three choices for a document that is finished but still needs its fiscal
 * receipt. Yes prints the receipt on a server thread, then finalizes the document with the receipt
 * number and sum. No goes straight to the listener, and the extra button opens a second dialog
 * that finalizes without a receipt. A progress dialog covers each background step, and the
 * caller's listener gets onPositiveClick(null) after a finalize or onNegativeClick when the user
 * declines or printing reports an error.
 */
package com.weltetia.ysandroid.modules.sale.common;

import android.content.Context;

import com.weltetia.ysandroid.application.dialogs.CustomDialogs;
import com.weltetia.ysandroid.application.dialogs.ProgressDialog;
import com.weltetia.ysandroid.interfaces.AsyncTaskActions;
import com.weltetia.ysandroid.interfaces.DialogEventListener;
import com.weltetia.ysandroid.interfaces.DialogEventListenerExtraButton;
import com.weltetia.ysandroid.modules.sale.models.SellFinishReturnData;
import com.weltetia.ysandroid.modules.sale.threads.printFiscalBonFromServerThread;
import com.weltetia.ysandroid.modules.sale.threads.setDocumentStatus0Thread;

public class handleDocStatus3 {

    /**
     * bon_sum is sent only on the print path; kasa_id goes to every thread; doc_id picks the
     * document to print, or to finalize when no receipt is printed.
     */
    public static void handle(Context context, String bon_sum, int kasa_id, long doc_id, DialogEventListener listener){
        try {
            CustomDialogs.showQuestionDialog(context,
                    "Внимание",
                    "Вие виждате тази сметка, защото е имало проблем при издаване на фискален бон. Текущият документ вече е приключен и остава само печат на фискален бон. Желаете ли фискалният бон да бъде издаден сега?",
                    "Да",
                    "Не",
                    "Допълнителни операции",
                    new DialogEventListenerExtraButton() {
                        @Override
                        public void onPositiveClick(Object data) {
                            new ProgressDialog(context);
                            ProgressDialog.show(context, "Разпечатване на фискален бон..");

                            new printFiscalBonFromServerThread(context, doc_id, 1, kasa_id,
                                    new AsyncTaskActions<SellFinishReturnData>() {
                                        @Override
                                        public void PreAction() {

                                        }

                                        @Override
                                        public void PostAction(SellFinishReturnData data) {
                                            ProgressDialog.hide();
                                            // A non-empty error string counts as failure: the
                                            // message is shown and the caller gets onNegativeClick
                                            // without the finalize step.
                                            if (data.getError().length() > 0) {
                                                CustomDialogs.showErrorMessage(context, data.getError());
                                                listener.onNegativeClick();
                                            } else {
                                                new ProgressDialog(context);
                                                ProgressDialog.show(context, "Финализиране на документа..");

                                                // Finalizes the document id returned by the print
                                                // reply, not the doc_id argument, passing the
                                                // receipt number as text and the original bon_sum.
                                                new setDocumentStatus0Thread(context, data.getDocId(), 1, kasa_id, String.valueOf(data.getFiscalReceiptNumber()), bon_sum,
                                                        new AsyncTaskActions<String>() {
                                                    @Override
                                                    public void PreAction() {

                                                    }

                                                    @Override
                                                    public void PostAction(String data) {
                                                        ProgressDialog.hide();
                                                        // The string result of the status thread is dropped;
                                                        // the caller always gets null.
                                                        listener.onPositiveClick(null);
                                                    }
                                                }).execute(0);
                                            }
                                        }
                                    }).execute(0);
                        }

                        @Override
                        public void onNegativeClick() {
                            listener.onNegativeClick();
                        }

                        @Override
                        public void onExtraButtonClick() {
                            // The second dialog has an empty message; its positive button
                            // finalizes without a receipt.
                            CustomDialogs.showQuestionDialog(context, "Допълнителни операции", "", "Приключи без фискален бон", "Откажи",
                                    new DialogEventListener() {
                                        @Override
                                        public void onPositiveClick(Object data) {
                                            new ProgressDialog(context);
                                            ProgressDialog.show(context, "Финализиране на документа..");

                                            // With no receipt, the receipt number is empty and the
                                            // sum is sent as "0.00" instead of bon_sum.
                                            new setDocumentStatus0Thread(context, doc_id, 1, kasa_id, "", "0.00",
                                                    new AsyncTaskActions<String>() {
                                                        @Override
                                                        public void PreAction() {

                                                        }

                                                        @Override
                                                        public void PostAction(String data) {
                                                            ProgressDialog.hide();
                                                            listener.onPositiveClick(null);
                                                        }
                                                    }).execute(0);
                                        }

                                        @Override
                                        public void onNegativeClick() {

                                            // Cancelling here reaches the caller the same way as
                                            // choosing No in the first dialog.
                                            listener.onNegativeClick();
                                        }
                                    });
                        }
                    }
            );
        } catch (Exception e) {
            // Button clicks run after handle has returned, so this catch covers only building and
            // showing the first dialog.
            CustomDialogs.showErrorMessage(context, e.getMessage());
        }
    }

}
