/*
 * Background task that removes items from an order through the server proxy's
 * removeItemFromOrderMonitor, reading its arguments by position from the execute parameters. The
 * first eight parameters must be boxed Longs, while the ninth and tenth are optional. A non-null
 * result reaches PostAction on the UI thread, and any failure reaches ErrorAction.
 */
package com.weltetia.ysandroid.modules.sale;

import android.os.AsyncTask;

import com.weltetia.ysandroid.MethodProxy;
import com.weltetia.ysandroid.global_threads.IPrePosActions;

public class removeOrderItems extends AsyncTask<Object, Void, String> {

    private final IPrePosActions<String> pre_pos_actions;
    private String result_;

    public removeOrderItems(IPrePosActions<String> pre_pos_actions)
    {
        this.pre_pos_actions = pre_pos_actions;
    }

    @Override
    protected String doInBackground(Object... params)
    {
        try {
            long o_id = (long) params[0];
            long i_id = (long) params[1];
            long ksz_id = (long) params[2];
            long os_id = (long) params[3];
            long assgn_type_id = (long) params[4];
            long assgn_id = (long) params[5];
            long assgn_set_id = (long) params[6];
            long user_id = (long) params[7];
            // A missing ninth parameter, or one that is not a Long, leaves quant at 0 instead of
            // failing the task.
            long quant = 0;
            try {
                quant = (long) params[8];
            }catch (Exception e) { }

            // In the same way, printOnKitchen stays 0 when the tenth parameter is absent or not an
            // Integer.
            int printOnKitchen = 0;
            try {
                printOnKitchen = (int) params[9];
            }catch (Exception e) { }

            result_ = MethodProxy.GetProxy().removeItemFromOrderMonitor(o_id,i_id, ksz_id, os_id,assgn_type_id, assgn_id, assgn_set_id, user_id, quant, printOnKitchen);
        }catch (Exception e){
            // This runs on the worker thread, not the UI thread, and result_ stays null, so
            // onPostExecute skips PostAction.
            reportError(e.getMessage());
        }
        return result_;
    }

    @Override
    protected void onPostExecute(String result)
    {
        if(result == null)
            return;

        if(pre_pos_actions!=null)
            pre_pos_actions.PostAction(result_);
    }

    private void reportError(String message)
    {
        if(pre_pos_actions!=null)
            pre_pos_actions.ErrorAction(message);
    }
}
