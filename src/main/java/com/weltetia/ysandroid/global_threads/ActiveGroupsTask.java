/*
 * Loads the list of pages and groups from MethodProxy on the shared thread pool. PreAction runs
 * first. On success the listener gets PostAction with the list, followed by
 * IManagePosAction.OnSuccess. When the result is null, only OnError is called.
 */
package com.weltetia.ysandroid.global_threads;

import android.content.Context;
import android.os.AsyncTask;

import com.weltetia.ysandroid.MethodProxy;
import com.weltetia.ysandroid.modules.sale.threads.IManagePosAction;

import java.util.ArrayList;

public class ActiveGroupsTask extends AsyncTask<Boolean, Void, ArrayList<PageData>>  {
    private final IPrePosActions<ArrayList<PageData>> pre_pos_actions;
    private final IManagePosAction actions;
    private final Context context;
    private String errorMessage;

    public ActiveGroupsTask(Context context, IPrePosActions<ArrayList<PageData>> _pre_pos_actions, IManagePosAction actions) {
        this.pre_pos_actions = _pre_pos_actions;
        this.actions = actions;
        this.context = context;
    }

    public void startThread(boolean showError) {
        // THREAD_POOL_EXECUTOR lets this task run alongside other AsyncTasks instead of queuing
        // behind them on the default serial executor.
        this.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, showError);
    }

    @Override
    protected void onPreExecute() {
        if (pre_pos_actions != null) {
            pre_pos_actions.PreAction();
        }
    }

    @Override
    protected ArrayList<PageData> doInBackground(Boolean... booleans) {

        try {
            MethodProxy proxy = MethodProxy.GetProxy();
            return proxy.getGroups();
        } catch (Exception e) {
            // Kept for onPostExecute, which runs on the UI thread and reports it.
            errorMessage = e.getMessage();
        }

        return null;
    }

    @Override
    protected void onPostExecute(ArrayList<PageData> pageData) {
        // Null covers both a thrown exception and a proxy that returned null; in the second case
        // the message passed to OnError is null. PostAction is not called on this path.
        if (pageData == null) {
            if (actions != null)
                actions.OnError(errorMessage);
        } else {
            if (pre_pos_actions != null) {
                pre_pos_actions.PostAction(pageData);
            }

            if (actions != null) {
                actions.OnSuccess();
            }
        }
    }
}
