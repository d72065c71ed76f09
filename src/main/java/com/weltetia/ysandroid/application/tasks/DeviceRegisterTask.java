/*
 * Registers a device on a background thread by passing the first string given to execute to the
 * proxy's registerDevice. The result arrives as CheckRegistrationReturnData, and the optional
 * IPrePosActions callbacks run around the call: PreAction before it and PostAction with the result
 * after it, on the UI thread. A null actions object skips both.
 */
package com.weltetia.ysandroid.application.tasks;

import android.os.AsyncTask;

import com.weltetia.ysandroid.MethodProxy;
import com.weltetia.ysandroid.application.models.CheckRegistrationReturnData;
import com.weltetia.ysandroid.global_threads.IPrePosActions;

public class DeviceRegisterTask extends AsyncTask<String, Void, CheckRegistrationReturnData> {
    private final IPrePosActions<CheckRegistrationReturnData> actions;

    public DeviceRegisterTask(IPrePosActions<CheckRegistrationReturnData> actions){
        this.actions = actions;
    }

    @Override
    protected void onPreExecute() {
        if(this.actions != null){
            this.actions.PreAction();
        }
    }

    @Override
    protected void onPostExecute(CheckRegistrationReturnData aVoid) {
        if(this.actions != null){
            this.actions.PostAction(aVoid);
        }
    }

    @Override
    protected CheckRegistrationReturnData doInBackground(String... strings) {
        // A call with no arguments throws on strings[0], and that exception is caught here like
        // any proxy failure, yielding a false result with the exception message.
        try {
            return MethodProxy.GetProxy().registerDevice(strings[0]);
        } catch (Exception e) {
            e.printStackTrace();
            return new CheckRegistrationReturnData(false, e.getMessage());
        }
    }
}
