/*
 * Runs medialPrintDoc on the server in the background with the lock-after-print flag and operation
 * type from the constructor. The returned string is treated as an error text, and an empty string
 * means success. The optional AsyncTaskActions listener is called before the work and receives the
 * raw string afterwards; the IManagePosAction then gets OnSuccess or OnError.
 */
package com.weltetia.ysandroid.modules.sale.threads;

import android.content.Context;
import android.os.AsyncTask;

import com.weltetia.ysandroid.MethodProxy;
import com.weltetia.ysandroid.interfaces.AsyncTaskActions;

public class MedialPrintDocument extends AsyncTask<Void, Void, String> {
    private final Context context;
    private final IManagePosAction actions;
    private final Boolean isSummaryPrint;
    private final AsyncTaskActions threadActions;
    private final Boolean lockAfterPrint;
    private final String operation_type;

    public MedialPrintDocument(String operation_type, Context context, Boolean isSummaryPrint,
                               Boolean lockAfterPrint,
                               AsyncTaskActions<String> threadActions,
                               IManagePosAction actions) {
        this.context = context;
        this.isSummaryPrint = false;
        this.actions = actions;
        this.threadActions = threadActions;
        this.lockAfterPrint = lockAfterPrint;
        this.operation_type = operation_type;
    }

    @Override
    protected void onPreExecute() {
        if (threadActions != null) {
            threadActions.PreAction();
        }
    }

    @Override
    protected String doInBackground(Void... local) {
        try {
            // An exception's message, or its toString, follows the same path as an error string
            // returned by the server.
            return MethodProxy.GetProxy().medialPrintDoc(lockAfterPrint, operation_type);
        } catch (Exception e) {
            return e.getMessage() != null ? e.getMessage() : e.toString();
        }
    }

    @Override
    protected void onPostExecute(String local) {
        if (threadActions != null) {
            // Called before actions, so this PostAction runs first even when the string holds an
            // error.
            this.threadActions.PostAction(local);
        }
        // An empty string means success; any other text goes to OnError unchanged.
        if (local.length() == 0) {
            actions.OnSuccess();
        } else {
            actions.OnError(local);
        }
    }

    private void showWarning(String errors) {
    }
}
