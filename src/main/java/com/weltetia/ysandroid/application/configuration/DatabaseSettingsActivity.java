/*
 * Lets the user set the login database path for either the main or the backup server, pick a work
 * database from a list fetched through MethodProxy, test both connections and save. The
 * isBackUpSettings extra read in onCreate selects which set of GlobalSettings fields every load
 * and save touches. Fetching and testing run as AsyncTasks on the thread pool, and their
 * onPostExecute steps fill the spinner or show dialogs on the UI thread. Saving writes the login
 * settings and then the work database settings into GlobalSettings, persists them, returns
 * RESULT_OK and closes.
 */
package com.weltetia.ysandroid.application.configuration;

import android.app.Activity;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import com.weltetia.ysandroid.LoginActivity;
import com.weltetia.ysandroid.MethodProxy;
import com.weltetia.ysandroid.R;
import com.weltetia.ysandroid.adapters.work_databases.WorkDatabasesAdapter;
import com.weltetia.ysandroid.application.GlobalFuncs;
import com.weltetia.ysandroid.application.GlobalSettings;
import com.weltetia.ysandroid.application.dialogs.CustomDialogs;
import com.weltetia.ysandroid.application.dialogs.ProgressDialog;
import com.weltetia.ysandroid.data_types.global.WorkDatabase;
import com.weltetia.ysandroid.modules.sale.threads.IManagePosAction;

import java.util.ArrayList;

public class DatabaseSettingsActivity extends Activity implements View.OnClickListener
{
    private TextView textViewSettingsName;
    private Button btnSave;
    private Button btTest;
    private Spinner spDatabase;
    private ImageView ivLoadWorkDatabases;
    private ImageView ivTestLoginConnection;
    private TextView lbDefaultDbPath;
    private EditText txtLoginDB;
    /**
     * Set once in onCreate from the intent extra (false when absent); decides main versus backup
     * settings in every read and write below.
     */
    private Boolean isBackUpSettings;

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.database_settings_activity);

        findViewById(R.id.bbBackArrowDb).setOnClickListener(this);
        textViewSettingsName = (TextView) findViewById(R.id.bbBackTextDb);
        txtLoginDB = (EditText) findViewById(R.id.txtLoginDB);
        ivTestLoginConnection = (ImageView) findViewById(R.id.btTestLoginConnection);
        ivTestLoginConnection.setOnClickListener(this);
        spDatabase = (Spinner) findViewById(R.id.txtDatabaseDB);
        ivLoadWorkDatabases = (ImageView) findViewById(R.id.btLoadWorkDatabases);
        ivLoadWorkDatabases.setOnClickListener(this);
        lbDefaultDbPath = (TextView)findViewById(R.id.lbDefaultDbPath);
        // Tapping the link label alternates the path field between two default login paths, see
        // setDefaultLoginPath.
        GlobalFuncs.setTextAsLink(this, lbDefaultDbPath, view -> setDefaultLoginPath());

        btnSave = (Button) findViewById(R.id.btnServerSaveDB);
        btnSave.setOnClickListener(this);
        btTest = (Button) findViewById(R.id.btTestDBConnection);
        btTest.setOnClickListener(this);

        isBackUpSettings = getIntent().getBooleanExtra("isBackUpSettings", false);
        if (isBackUpSettings) {
            textViewSettingsName.setText(getString(R.string.settings) + " на резервен сървър");
        } else {
            textViewSettingsName.setText(getString(R.string.settings) + " на основен сървър");
        }

        // The login path is shown first, then the work database list is requested for the stored
        // path, so the spinner fills asynchronously after the screen appears.
        loadLoginSettings();
        loadWorkDBSettingsLocal();


    }

    private void loadLoginSettings() {

        if (!isBackUpSettings) {
            txtLoginDB.setText(GlobalSettings.LoginSettings.getDbPath());
        }
        else  {
            txtLoginDB.setText(GlobalSettings.LoginSettings.getDbPathBackup());
        }

    }

    @Override
    public void onClick(View v)
    {
        switch (v.getId())
        {
            case R.id.btTestDBConnection:
            {
                // The spinner has no adapter until fillWorkDatabases gets a non-empty list, so a
                // null selection means no list has been loaded yet.
                WorkDatabase workDatabase = (WorkDatabase) spDatabase.getSelectedItem();
                if (workDatabase == null) {
                    CustomDialogs.showErrorMessage(this, getString(R.string.err_work_database_na));
                } else if (txtLoginDB.getText().toString().isEmpty()) {
                    CustomDialogs.showErrorMessage(this, getString(R.string.err_work_database_na));
                } else {
                    String fullPath = "";
                    String temp = txtLoginDB.getText().toString();
                    if (!temp.isEmpty() && GlobalFuncs.containsIPAddress(temp)) {
                        if (temp.contains(":")) {
                            fullPath = temp.substring(0, (temp.indexOf(":") + 1));
                        }
                    }
                    fullPath += workDatabase.getPath();
                    testDBConnection(fullPath, DBType.WORK_DB);
                }
                break;
            }
            case R.id.btTestLoginConnection:
            {
                if (txtLoginDB.getText().toString().isEmpty()) {
                    CustomDialogs.showErrorMessage(this, getString(R.string.err_login_database_na));
                } else {
                    // The raw field text is tested as typed; on success CheckDBConnectionThread
                    // also reloads the work database list.
                    testDBConnection(txtLoginDB.getText().toString(), DBType.LOGIN_DB);
                }

                break;
            }

            case R.id.btnServerSaveDB:
                try {
                    // Login settings are written before the work database is checked, so if
                    // SetDbSettingsLocal throws, the in-memory login settings are already changed,
                    // but SaveSettings is not reached and the screen stays open showing the error.
                    SetLoginSettingsLocal();
                    SetDbSettingsLocal();
                    GlobalSettings.SaveSettings(this);
                    setResult(RESULT_OK);
                    // These static LoginActivity flags are set only after the settings were saved
                    // without an exception.
                    LoginActivity.isFirstOpen = true;
                    LoginActivity.isFirstOpen2 = true;
                    LoginActivity.isFirstOpen_get_clients = true;
                    finish();

                } catch (Exception e)
                {
                    CustomDialogs.showErrorMessage(this, e.getMessage());
                }

                break;
            case R.id.btLoadWorkDatabases:
                if (txtLoginDB.getText().toString().isEmpty()) {
                    CustomDialogs.showErrorMessage(this, getString(R.string.err_login_database_na));
                } else {
                    loadWorkDatabases("", txtLoginDB.getText().toString());
                }
                break;
            // The back arrow is the remaining registered listener, so any other id closes the
            // screen without saving.
            default:
                finish();
        }
    }

    /**
     * Throws with a user-facing message when the path field is empty, which aborts the save in
     * onClick before anything is persisted.
     */
    private void SetLoginSettingsLocal() throws Exception {
        if (txtLoginDB.getText().toString().isEmpty()) {
            throw new Exception(getString(R.string.err_login_database_na));
        } else {
            String temp = txtLoginDB.getText().toString();
            String serverIP = "";
            if (!temp.isEmpty() && GlobalFuncs.containsIPAddress(temp)) {
                if (temp.contains(":")) {
                    serverIP = temp.substring(0, temp.indexOf(":"));
                }
            }
            if (!isBackUpSettings) {
                GlobalSettings.LoginSettings.SetDbSettings(serverIP, temp);
            } else {
                GlobalSettings.LoginSettings.SetDbSettingsBackup(serverIP, temp);
            }
        }
    }

    /**
     * Both callers pass "" as url; errors come back through the IManagePosAction callback as a
     * long toast, and a list result goes to fillWorkDatabases.
     */
    private void loadWorkDatabases(String url, String database) {
        LoadWorkDatabasesThread loadWorkDatabasesThread = new LoadWorkDatabasesThread(new IManagePosAction()
        {

            @Override
            public void OnSuccess()
            {
            }

            @Override
            public void OnError(String errorMessage)
            {
                Toast.makeText(DatabaseSettingsActivity.this, errorMessage, Toast.LENGTH_LONG).show();
            }

        });
        // Parameters travel as positional Objects; doInBackground casts them back as String,
        // String, Boolean in this order, so the order here must match.
        loadWorkDatabasesThread.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, url, database, isBackUpSettings);
    }

    /**
     * dbType travels as the second parameter so onPostExecute can choose the login or work
     * database messages.
     */
    private void testDBConnection(String dbPath, DBType dbType) {
        CheckDBConnectionThread checkDBConnectionThread = new CheckDBConnectionThread();
        checkDBConnectionThread.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, dbPath, dbType);
    }

    /**
     * The work database comes from the spinner selection; the server IP is cut from the login path
     * the same way as in SetLoginSettingsLocal, without the colon.
     */
    private void SetDbSettingsLocal() throws Exception {
        WorkDatabase workDatabase = (WorkDatabase) spDatabase.getSelectedItem();
        if (workDatabase == null) {
            throw new Exception(getString(R.string.err_work_database_na));
        } else {
            String temp = txtLoginDB.getText().toString();
            String serverIP = "";
            if (!temp.isEmpty() && GlobalFuncs.containsIPAddress(temp)) {
                if (temp.contains(":")) {
                    serverIP = temp.substring(0, temp.indexOf(":"));
                }
            }
            if (!isBackUpSettings) {
                GlobalSettings.DBSettings.SetDbSettings(serverIP, workDatabase.getPath(), workDatabase.getCode());
            } else {
                GlobalSettings.DBSettings.SetDbSettingsBackup(serverIP, workDatabase.getPath(), workDatabase.getCode());
            }
        }
    }

    /**
     * Uses the stored path rather than the field, which onCreate has just filled with the same
     * value; a null or empty path leaves the spinner empty.
     */
    private void loadWorkDBSettingsLocal() {
        String dbPath = "";
        if (!isBackUpSettings) {
            dbPath = GlobalSettings.LoginSettings.getDbPath();
        } else {
            dbPath = GlobalSettings.LoginSettings.getDbPathBackup();
        }

        if (dbPath == null || dbPath.isEmpty()) {
            return;
        } else {
            loadWorkDatabases("", dbPath);
        }
    }

    private void setDefaultLoginPath() {
        // The view tag remembers which default was last shown: tag 1 means the x86 path is in the
        // field, so the next tap puts in the x64 path and sets 2; a null tag or 2 puts in the x86
        // path and sets 1, so taps alternate.
        if (txtLoginDB.getTag() != null && (Integer) txtLoginDB.getTag() == 1) {
            txtLoginDB.setText(R.string.txt_db_config_default_login_path_x64);
            txtLoginDB.setTag(2);
        } else {
            txtLoginDB.setText(R.string.txt_db_config_default_login_path_x86);
            txtLoginDB.setTag(1);
        }

    }

    private void fillWorkDatabases(ArrayList<WorkDatabase> workDatabases) {

        // An empty result keeps whatever adapter and selection the spinner already had.
        if (workDatabases.size() == 0) return;

        WorkDatabasesAdapter workDatabasesAdapter = new WorkDatabasesAdapter(this, workDatabases);
        spDatabase.setAdapter(workDatabasesAdapter);

        if (!isBackUpSettings) {
            // Preselects the entry matching the stored work database path for the current mode,
            // using the adapter's lookup by path.
            spDatabase.setSelection(workDatabasesAdapter.getItemPoisitionByDBPath(GlobalSettings.DBSettings.getDbPath()));
        } else {
            spDatabase.setSelection(workDatabasesAdapter.getItemPoisitionByDBPath(GlobalSettings.DBSettings.getDbPathBackup()));

        }

    }

    private enum DBType {
        LOGIN_DB, WORK_DB
    }

    /**
     * Runs getWorkDatabases off the UI thread and keeps any exception message in errorMessage,
     * since a null result is the only failure signal onPostExecute receives.
     */
    private class LoadWorkDatabasesThread extends AsyncTask<Object, Void, Object>
    {
        private final IManagePosAction actions;
        private String errorMessage;

        LoadWorkDatabasesThread(final IManagePosAction actions)
        {
            this.actions = actions;
        }

        @Override
        protected void onPreExecute() {
        }

        @Override
        protected Object doInBackground(Object... params)
        {
            try
            {
                return MethodProxy.GetProxy().getWorkDatabases((String) params[0], (String) params[1], (Boolean) params[2]);
            }
            catch (Exception e)
            {
                errorMessage = e.getMessage();
                e.printStackTrace();
            }
            return null;
        }

        @Override
        protected void onPostExecute(final Object result)
        {
            // A null result means the proxy threw or returned null; the message goes to the
            // callback when one was given, else to an error dialog.
            if (result == null)
            {
                if (actions != null)
                {
                    actions.OnError(errorMessage);
                }
                else if (!errorMessage.isEmpty())
                {
                    CustomDialogs.showErrorMessage(DatabaseSettingsActivity.this, errorMessage);
                }
            }
            else
            {
                // The proxy result is cast unchecked to a list of WorkDatabase.
                ArrayList<WorkDatabase> workDatabases = (ArrayList<WorkDatabase>) result;
                fillWorkDatabases(workDatabases);
            }
        }
    }

    /**
     * Shows a progress dialog, calls testDatabaseConnection in the background, then hides the
     * dialog and reports success or failure for the given database type.
     */
    private class CheckDBConnectionThread extends AsyncTask<Object, Void, Boolean> {

        private DBType dbType;
        @Override
        protected void onPreExecute() {
            // Before running code in separate thread
            ProgressDialog.show(DatabaseSettingsActivity.this, getString(R.string.check_connection));
        }

        @Override
        protected Boolean doInBackground(Object... params) {
            // dbType is written on the worker thread and read in onPostExecute; AsyncTask makes
            // writes in doInBackground visible there.
            this.dbType = (DBType) params[1];
            // Any exception leaves this false, so it is reported as a failed connection.
            Boolean bConnected = false;

            try {
                bConnected = MethodProxy.GetProxy().testDatabaseConnection("", (String) params[0]);
            }
            catch (Exception e) {
                e.printStackTrace();
            }

            return bConnected;
        }

        @Override
        protected void onPostExecute(Boolean bConnected) {
            // close progress dialog.
            ProgressDialog.hide();
            // You can perform UI operations here
            try {
                if (bConnected) {
                    if (dbType == DBType.LOGIN_DB) {
                        // A working login database also refreshes the work database list from the
                        // path currently in the field.
                        loadWorkDatabases("", txtLoginDB.getText().toString());
                    }
                    CustomDialogs.showInfoMessage(DatabaseSettingsActivity.this, getString(R.string.check_connection),
                            getString((dbType == DBType.LOGIN_DB) ? R.string.conn_login_success : R.string.conn_DB_success));
                } else {
                    CustomDialogs.showErrorMessage(DatabaseSettingsActivity.this,
                            getString((dbType == DBType.LOGIN_DB) ? R.string.conn_login_failed : R.string.conn_DB_failed));
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }
}
