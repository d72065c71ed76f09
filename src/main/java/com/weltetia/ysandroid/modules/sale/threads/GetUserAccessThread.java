/*
 * Asks the server whether the current user may take over a table owned by another user (owner_id)
 * and reports the decision. The ThreadInputOutputData passed to execute is both input and output:
 * doInBackground writes result or error into it and also keeps it in tableOwner, so onPostExecute
 * can read the owner's id and name. On the main thread an error only shows a toast. A grant fires
 * both listeners' success callbacks, and a denial picks one of two messages depending on whether
 * the owner is in the active-users filter.
 */
package com.weltetia.ysandroid.modules.sale.threads;

import android.content.Context;
import android.os.AsyncTask;
import android.widget.Toast;

import com.weltetia.ysandroid.MethodProxy;
import com.weltetia.ysandroid.R;
import com.weltetia.ysandroid.application.GlobalSettings;
import com.weltetia.ysandroid.global_threads.IPrePosActions;

import org.json.JSONArray;

public class GetUserAccessThread extends AsyncTask<GetUserAccessThread.ThreadInputOutputData, Void, GetUserAccessThread.ThreadInputOutputData> {
    private final Context context;
    private final IManagePosAction actions;
    private final IPrePosActions<String> pre_pos_actions;
    /**
     * Assigned in doInBackground and read in onPostExecute; AsyncTask runs these in that order, so
     * it is set before onPostExecute uses it.
     */
    private ThreadInputOutputData tableOwner;

    public GetUserAccessThread(IManagePosAction actions, Context context, IPrePosActions<String> pre_pos_actions) {
        this.context = context;
        this.actions = actions;
        this.pre_pos_actions = pre_pos_actions;
    }

    @Override
    protected void onPreExecute() {
    }

    @Override
    protected GetUserAccessThread.ThreadInputOutputData doInBackground(GetUserAccessThread.ThreadInputOutputData... voids) {
        this.tableOwner = voids[0];
        try {
            MethodProxy localMethodProxy = MethodProxy.GetProxy();
            // If the call throws, result stays false and error receives the message.
            voids[0].result = localMethodProxy.canTakeTableFromOther(voids[0].owner_id);
        } catch (Exception e) {
            e.printStackTrace();
            voids[0].error = e.getMessage() != null ? e.getMessage() : e.toString();
        }
        return voids[0];
    }

    @Override
    protected void onPostExecute(ThreadInputOutputData results) {
        // Uses the context stored in the data object, not the task's context, and notifies neither
        // listener.
        if (results.error.compareTo("") != 0) {
            Toast.makeText(results.context, results.error, Toast.LENGTH_LONG).show();
            return;
        }
        boolean user_filter = false;
        // user_filter becomes true only when owner_id appears in the active-users list from
        // settings; any exception while reading that list is ignored and leaves it false.
        try {
            JSONArray actives = GlobalSettings.RestaurantGeneralSettings.getActiveUsersFilterOrderMonitor();
            for (int i = 0; i < actives.length(); i++) {
                if (actives.getInt(i) == tableOwner.owner_id) {
                    user_filter = true;
                    break;
                }
            }
        } catch (Exception ignored) {
        }
        // With the filter setting off, every owner counts as inside the filter. For example, owner
        // 7 with active list [3, 5] gets the "not in brigada" message when filtering is on and the
        // "denied" message when it is off.
        if (!GlobalSettings.RestaurantGeneralSettings.getIsUserFilterOrderMonitor()) {
            user_filter = true;
        }
        if (results.result) {
            if (pre_pos_actions != null)
                pre_pos_actions.PostAction("");
            if (actions != null)
                actions.OnSuccess();
        } else {
            // Both listeners receive the same formatted message, with owner_name filling the
            // format argument.
            if (user_filter==false) {
                if (actions != null)
                    actions.OnError(String.format(context.getString(R.string.war_restaurant_change_bill_not_in_brigada), tableOwner.owner_name));
                if (pre_pos_actions != null)
                    pre_pos_actions.ErrorAction(String.format(context.getString(R.string.war_restaurant_change_bill_not_in_brigada), tableOwner.owner_name));
            } else {
                if (actions != null)
                    actions.OnError(String.format(context.getString(R.string.war_restaurant_change_bill_denied), tableOwner.owner_name));
                if (pre_pos_actions != null)
                    pre_pos_actions.ErrorAction(String.format(context.getString(R.string.war_restaurant_change_bill_denied), tableOwner.owner_name));
            }
        }
    }

    /**
     * The caller fills context, owner_id and owner_name; result and error are package-private and
     * filled by the task. This task never reads position.
     */
    public static class ThreadInputOutputData {
        boolean result = false;
        String error = "";
        public Context context;
        public int owner_id;
        public String owner_name;
        public int position;
    }
}
