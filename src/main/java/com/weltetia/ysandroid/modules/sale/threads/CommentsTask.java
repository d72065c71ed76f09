/*
 * Loads the comments for one stock item in the background and hands a CommentsReturnData to an
 * optional AsyncTaskActions listener. PreAction is called before the work and PostAction after it.
 * The stock id and the initial comment list come from the constructor, and the single execute
 * argument is a status code that selects how getComments is called. Failures reach the listener as
 * a CommentsReturnData built from an error text, never as an exception.
 */
package com.weltetia.ysandroid.modules.sale.threads;

import android.content.Context;
import android.os.AsyncTask;

import com.weltetia.ysandroid.MethodProxy;
import com.weltetia.ysandroid.R;
import com.weltetia.ysandroid.application.models.CommentsData;
import com.weltetia.ysandroid.application.models.CommentsReturnData;
import com.weltetia.ysandroid.interfaces.AsyncTaskActions;

import java.util.ArrayList;

public class CommentsTask extends AsyncTask<Integer, Void, CommentsReturnData> {
    private final Context context;
    private final AsyncTaskActions<CommentsReturnData> asyncTaskActions;
    private final int stockId;
    private final ArrayList<CommentsData> initial_data;

    public CommentsTask(Context context, int stockId,
                        ArrayList<CommentsData> initial_data,
                        AsyncTaskActions<CommentsReturnData> asyncTaskActions) {
        this.context = context;
        this.stockId = stockId;
        this.initial_data = initial_data;
        this.asyncTaskActions = asyncTaskActions;
    }

    @Override
    protected void onPreExecute() {
        if (this.asyncTaskActions != null) {
            this.asyncTaskActions.PreAction();
        }
    }

    @Override
    protected CommentsReturnData doInBackground(Integer... status) {
        // A null status means the task was started without its argument, so the localized init
        // error is returned instead of calling the server.
        if (status[0] == null) {
            return new CommentsReturnData(context.getString(R.string.err_document_init));
        }
        try {
            // Status 0 sets only the first flag and 2 sets only the second; any other value, such
            // as 1, passes false for both.
            return MethodProxy.GetProxy().getComments(
                    this.stockId,
                    this.initial_data,
                    status[0]==0,
                    status[0]==2);
        } catch (Exception e) {
            // No toString fallback is used here, so the error text is exactly what getMessage
            // returns.
            return new CommentsReturnData(e.getMessage());
        }
    }

    @Override
    protected void onPostExecute(CommentsReturnData response) {
        if (this.asyncTaskActions != null) {
            // Exceptions thrown by the listener are printed instead of being propagated.
            try {
                this.asyncTaskActions.PostAction(response);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }
}
