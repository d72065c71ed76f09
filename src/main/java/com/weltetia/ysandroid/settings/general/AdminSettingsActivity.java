/*
 * Drives the administration settings screen: it shows the app version, database version and last
 * install time, and hosts the maintenance actions. onClick routes each button by view id to its
 * own private method. The two sync methods call the Web API and, while a call is running, disable
 * the same three action buttons through enableViews and show the shared static ProgressDialog. The
 * debug-logging checkbox is kept in step with GlobalSettings.logDebugData: onResume reads the flag
 * into the checkbox and onPause writes it back, and every change of the checkbox rebuilds the
 * ApiService client. deleteLocalDB runs its steps across the UI thread and two plain threads,
 * which pass state through one-element arrays.
 */
package com.weltetia.ysandroid.settings.general;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

import com.weltetia.ysandroid.ApiService;
import com.weltetia.ysandroid.LoginActivity;
import com.weltetia.ysandroid.QuestionDialog;
import com.weltetia.ysandroid.R;
import com.weltetia.ysandroid.activities_ys.other.ShowLogFile;
import com.weltetia.ysandroid.application.GlobalSettings;
import com.weltetia.ysandroid.application.dialogs.CustomDialogs;
import com.weltetia.ysandroid.application.dialogs.ProgressDialog;
import com.weltetia.ysandroid.application.layers.WebAPIAsyncLayer;
import com.weltetia.ysandroid.application.local_database.LocalDatabase;
import com.weltetia.ysandroid.application.logging.LogFile;
import com.weltetia.ysandroid.application.models.CursorReturnData;
import com.weltetia.ysandroid.global_threads.IPrePosActions;
import com.weltetia.ysandroid.interfaces.DialogEventListener;
import com.weltetia.ysandroid.interfaces.WebAPICallListener;
import com.weltetia.ysandroid.modules.sale.threads.syncGroupsStocks;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.Date;

public class AdminSettingsActivity extends AppCompatActivity implements View.OnClickListener, CompoundButton.OnCheckedChangeListener {

    private Button btnCheckForUpdates;
    private Button btnOpenIISwebPage;
    private Button deleteLocalDB;
    /**
     * This field shares its name with the imported syncGroupsStocks task class. Java still
     * resolves the name to the class in type positions, such as where deleteLocalDB declares and
     * constructs the task.
     */
    private Button syncGroupsStocks;
    private Button syncClients;
    private ProgressBar progressBar;
    private TextView appVersion;
    private TextView dbVersion;
    private TextView appLastUpdate;
    private CheckBox logDebugData;
    private TextView logFileSize;
    private Button openLogFile;
    private Button deleteLogFile;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.admin_settings_activity);

        // Setup "Back"
        findViewById(R.id.bbBackArrowConf).setOnClickListener(this);
        findViewById(R.id.bbBackIcoConf).setOnClickListener(this);
        findViewById(R.id.bbBackTextConf).setOnClickListener(this);

        btnCheckForUpdates = findViewById(R.id.btCheckForUpdates);
        btnCheckForUpdates.setOnClickListener(this);
        btnOpenIISwebPage = findViewById(R.id.openIISwebPage);
        btnOpenIISwebPage.setOnClickListener(this);
        deleteLocalDB = findViewById(R.id.btDeleteLocalDB);
        deleteLocalDB.setOnClickListener(this);
        syncGroupsStocks = findViewById(R.id.btServerSyncGroupsStocks);
        syncGroupsStocks.setOnClickListener(this);
        // The button is hidden from the start, so its onClick case, which runs
        // syncServerGroupsStocks, is reached only if something makes the view visible again.
        syncGroupsStocks.setVisibility(View.GONE);
        syncClients = findViewById(R.id.btServerSyncClients);
        syncClients.setOnClickListener(this);
        progressBar = findViewById(R.id.pbSyncDataWithServer);
        appVersion = findViewById(R.id.tvAppVersion);
        dbVersion = findViewById(R.id.tvDBVersion);
        appLastUpdate = findViewById(R.id.tvAppLastUpdate);

        // set checkbox "log debug data"
        logDebugData = findViewById(R.id.cbLogDebugData);
        // The listener is attached here, before onResume runs, so the setChecked call in onResume
        // can already fire onCheckedChanged.
        logDebugData.setOnCheckedChangeListener(this);
        // set log file size
        logFileSize = findViewById(R.id.tvLogFileSize);

        // set "open" log file
        openLogFile = findViewById(R.id.btOpenLogFile);
        openLogFile.setOnClickListener(this);
        // set "delete" log file
        deleteLogFile = findViewById(R.id.btDeleteLogFile);
        deleteLogFile.setOnClickListener(this);

        // The version labels are filled once, on creation; they are not refreshed when the
        // activity resumes.
        showAppVersion();
    }

    // ------------------------------------------------------------------------------------------------------------------------

    @Override
    protected void onPause() {
        // Stores the checkbox state in the global flag each time the screen leaves the foreground;
        // onResume reads the flag back, so the two calls form a round trip.
        GlobalSettings.logDebugData = logDebugData.isChecked();

        super.onPause();
    }

    // ------------------------------------------------------------------------------------------------------------------------

    @Override
    protected void onResume() {
        // setChecked calls onCheckedChanged only when the value actually differs from the current
        // state, so resuming with a changed global flag also rebuilds the ApiService client.
        logDebugData.setChecked(GlobalSettings.logDebugData);
        // The size label is recomputed on every resume, so it is current again after returning
        // from the log viewer.
        logFileSize.setText(String.format(getString(R.string.txt_log_file_size), LogFile.getFileSizeText()));

        super.onResume();
    }

    // ------------------------------------------------------------------------------------------------------------------------

    private void showAppVersion() {
        PackageInfo packageInfo;
        try {
            // Flag 0 asks for no optional package details; versionCode and lastUpdateTime are part
            // of the basic PackageInfo.
            packageInfo = this.getPackageManager().getPackageInfo(this.getPackageName(), 0);
            // Pattern gives day.month.year with a 24-hour time, for example 05.03.2024 14:07:09.
            SimpleDateFormat simpleDateFormat = new SimpleDateFormat("dd.MM.yyyy HH:mm:ss");
            String release = getResources().getString(R.string.txt_release);

            appVersion.setText("Application version: " + packageInfo.versionCode + ", Build: " + release);
            dbVersion.setText("Database version: " + LocalDatabase.getDBVersion());
            appLastUpdate.setText("Last update: " + simpleDateFormat.format(new Date(packageInfo.lastUpdateTime)));
        } catch (PackageManager.NameNotFoundException e) {
            // If the package cannot be found, the error is only logged, and all three labels keep
            // whatever text the layout gave them.
            LogFile.add(e.getMessage());
        }
    }

    // ========================================================================================================================

    @Override
    public void onClick(View view) {
        // Ids that match no case fall through and do nothing.
        switch (view.getId()) {
            case R.id.bbBackArrowConf:
            case R.id.bbBackIcoConf:
            case R.id.bbBackTextConf:
                finish();
                break;
            case R.id.btCheckForUpdates:
                // The update check runs through the static LoginActivity instance; when
                // getInstance returns null, the button silently does nothing.
                if (LoginActivity.getInstance() != null) {
                    LoginActivity.getInstance().checkApkUpdate(false);
                }
                break;
            case R.id.openIISwebPage:
                openIISWebPage();
                break;
            case R.id.btDeleteLocalDB:
                deleteLocalDB();
                break;
            case R.id.btServerSyncGroupsStocks:
                syncServerGroupsStocks();
                break;
            case R.id.btServerSyncClients:
                syncServerClients();
                break;
            case R.id.btOpenLogFile:
                openLogFile();
                break;
            case R.id.btDeleteLogFile:
                deleteLogFile();
                break;
        }
    }

    // ========================================================================================================================

    private void openLogFile() {
        // An empty log file gets an info message instead of opening the viewer activity.
        if (LogFile.getFileSize() == 0) {
            CustomDialogs.showInfoMessage(this, getString(R.string.msg_log_file_no_data));
        } else {
            startActivity(new Intent(this, ShowLogFile.class));
        }
    }

    // ----------------------------------------------------------------------------------------------------

    private void openIISWebPage() {
        Intent browserIntent = new Intent(Intent.ACTION_VIEW, Uri.parse("http://" + GlobalSettings.ServerSettings.getIpAddress() + ":" + GlobalSettings.ServerSettings.getPort()));
        startActivity(browserIntent);
    }

    // ----------------------------------------------------------------------------------------------------

    private void deleteLogFile() {
        // The log file is deleted only after the user confirms in the question dialog; choosing
        // cancel does nothing.
        CustomDialogs.showQuestionDialog(this, "Изтриване на .log файл", getString(R.string.ask_delete_log_file),
                getString(R.string.action_delete), getString(R.string.action_cancel),
                new DialogEventListener() {
                    @Override
                    public void onPositiveClick(Object result) {
                        if (!LogFile.deleteLogFile()) {
                            CustomDialogs.showErrorMessage(AdminSettingsActivity.this, getString(R.string.err_delete_log_file));
                        }
                        // The size label is refreshed whether or not the delete succeeded, so it
                        // shows the file's actual remaining size.
                        logFileSize.setText(String.format(getString(R.string.txt_log_file_size), LogFile.getFileSizeText()));
                    }

                    @Override
                    public void onNegativeClick() {
                    }
                }
        );
    }

    // ========================================================================================================================

    /**
     * Queries Web API, gets server clients and inserts them in local database
     */
    private void syncServerClients() {
        try {
            // An operator is required before syncing
            if (GlobalSettings.ysApp.getValidateData().isEmpty()) {
                throw new Exception(getString(R.string.err_operator_na));
            }

            // Flow of the callbacks: onBeforeWebAPICall blocks the UI and wipes the local clients,
            // then either onAfterWebAPICall or onError unblocks it and reports the outcome in a
            // toast.
            WebAPIAsyncLayer.getClients("", new WebAPICallListener<CursorReturnData>() {
                @Override
                public void onBeforeWebAPICall() {
                    Log.d("WebAPIAsyncLayer", "onBeforeWebAPICall");
                    ProgressDialog.show(AdminSettingsActivity.this, getString(R.string.msg_sync_data_with_server));
                    enableViews(false);

                    try {
                        // Deleting all clients and setting their last row version to 0 are done as
                        // a pair, so the table and its version marker are reset together. A
                        // failure in either step is only printed, and the Web API call still goes
                        // ahead.
                        LocalDatabase.DeleteAllClients();
                        LocalDatabase.UpdateClientsLastRowVersion(0);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }

                @Override
                public void onAfterWebAPICall(CursorReturnData returnData) {
                    Log.d("WebAPIAsyncLayer", "onAfterWebAPICall");
                    enableViews(true);
                    ProgressDialog.hide();
                    Toast.makeText(AdminSettingsActivity.this, R.string.msg_data_sync_success, Toast.LENGTH_LONG).show();
                }

                @Override
                public <E> E onResult(Object returnData) {
                    // This listener returns null and does nothing with individual results.
                    return null;
                }

                @Override
                public void onError(String error) {
                    // An empty error string is not written to the log file, but the error toast is
                    // still shown with only the generic prefix.
                    if (!error.isEmpty()) {
                        LogFile.add("WebAPIAsyncLayer.getClients: " + error);
                    }
                    enableViews(true);
                    ProgressDialog.hide();
                    Toast.makeText(AdminSettingsActivity.this, getString(R.string.err_get_server_data) + " " + error, Toast.LENGTH_LONG).show();
                }
            });
        } catch (Exception e) {
            // This catch covers the operator check and any exception that getClients throws
            // synchronously; callback errors arrive through onError instead.
            e.printStackTrace();

            CustomDialogs.showErrorMessage(this, e.getMessage());
        }
    }

    // ========================================================================================================================

    /**
     * Queries Web API, gets server groups and stocks and their pictures and inserts them in local database
     */
    private void syncServerGroupsStocks() {
        try {
            // An operator is required before syncing
            if (GlobalSettings.ysApp.getValidateData().isEmpty()) {
                throw new Exception(getString(R.string.err_operator_na));
            }

            WebAPIAsyncLayer.getGroups(new WebAPICallListener<CursorReturnData>() {
                @Override
                public void onBeforeWebAPICall() {
                    Log.d("WebAPIAsyncLayer", "onBeforeWebAPICall");
                    // Show progress
                    ProgressDialog.show(AdminSettingsActivity.this, getString(R.string.msg_sync_data_with_server));
                    enableViews(false);
                    // Reset data of groups and stocks
                    LocalDatabase.GroupsStocksPicsData groupsStocksPicsData = new LocalDatabase.GroupsStocksPicsData(-1, -1, -1);

                    try {
                        LocalDatabase.DeleteGStocksInGroup(0);
                        LocalDatabase.UpdateGroupsStocksPicsLastRowVersion(groupsStocksPicsData, 0, 0, 0);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }

                @Override
                public void onAfterWebAPICall(CursorReturnData returnData) {
                    Log.d("WebAPIAsyncLayer", "onAfterWebAPICall");
                    enableViews(true);
                    ProgressDialog.hide();
                    Toast.makeText(AdminSettingsActivity.this, R.string.msg_data_sync_success, Toast.LENGTH_LONG).show();
                }

                @Override
                public <E> E onResult(Object returnData) {
                    // No per-result handling here either; the method always returns null.
                    return null;
                }

                @Override
                public void onError(String error) {
                    if (!error.isEmpty()) {
                        // The log entry is prefixed with the call name, so group sync errors can
                        // be told apart from client sync errors in the log.
                        LogFile.add("WebAPIAsyncLayer.getGroups: " + error);
                    }
                    enableViews(true);
                    ProgressDialog.hide();
                    Toast.makeText(AdminSettingsActivity.this, getString(R.string.err_get_server_data) + " " + error, Toast.LENGTH_LONG).show();
                }
            });
        } catch (Exception e) {
            e.printStackTrace();

            CustomDialogs.showErrorMessage(this, e.getMessage());
        }
    }

    // ------------------------------------------------------------------------------------------------------------------------
    private void deleteLocalDB() {
        // The reset proceeds in order: show progress, clear the cache on the UI thread, ask
        // whether to reset the store settings, wait for the answer on a background thread, then
        // delete and recreate the database. After that, the groups and stocks are resynced only if
        // an operator is validated and the store was kept.
        Boolean cacheCleaned = false;

        new ProgressDialog(this);
        final Context context = this;
        // Called on the UI thread, runOnUiThread runs the runnable at once, so the progress dialog
        // is shown before clearCache starts.
        this.runOnUiThread(new Runnable() {
            public void run() {
                ProgressDialog.show(context, "Моля изчакайте...");
            }
        });

        // The cache is cleared synchronously on the UI thread, before any background thread
        // starts.
        cacheCleaned = clearCache(this);
        // Anonymous classes can only capture effectively final locals, and cacheCleaned is
        // assigned twice, so a final copy is taken for the callbacks.
        Boolean finalCacheCleaned = cacheCleaned;
        Thread run = new Thread(new Runnable() {
            @Override
            public void run() {
                // Single-element arrays let the anonymous dialog listeners change values that this
                // thread reads. wareHouse stays true unless the user agrees to reset the store
                // settings.
                Boolean[] wareHouse = {true};
                boolean[] waiting = {true};
                AdminSettingsActivity.this.runOnUiThread(new Runnable() {
                    public void run() {
                        // The dialog must be built on the UI thread, so it is posted there, while
                        // this background thread goes on to start the waiting thread.
                        new QuestionDialog(AdminSettingsActivity.this).show("", "Синхронизирането на групи и стоки не може да бъде извършено без настроен склад. Желаетели да нулирате и настроения склад? ", new QuestionDialog.NoticeDialogListener() {
                            @Override
                            public void onDialogPositiveClick() {
                                GlobalSettings.resetStoreSettings(AdminSettingsActivity.this);
                                wareHouse[0] = false;
                                // Both answers clear waiting, which releases the polling loop
                                // below; only the positive answer also resets the store settings
                                // and clears wareHouse.
                                waiting[0] = false;
                            }

                            @Override
                            public void onDialogNegativeClick() {
                                waiting[0] = false;
                            }
                        });
                    }
                });

                // Waits for the answer without blocking the UI thread
                Thread wait = new Thread(new Runnable() {
                    @Override
                    public void run() {
                        // The loop polls the flag every 100 ms, and an interrupted sleep is
                        // ignored, so only a dialog answer ends it.
                        while (waiting[0]) {
                            try {
                                Thread.sleep(100);
                            } catch (Exception e) {
                                // Not much we can do here
                            }
                        }
                        // The progress dialog is hidden once the user has answered; the database
                        // deletion that follows runs on this waiting thread, not on the UI thread.
                        AdminSettingsActivity.this.runOnUiThread(new Runnable() {
                            public void run() {
                                ProgressDialog.hide();
                            }
                        });
                        // Context.deleteDatabase returns false when nothing was deleted; in that
                        // case none of the following runs and no message is shown.
                        if (context.deleteDatabase(LocalDatabase.extractDbName())) {
                            // The database is recreated and the settings reloaded before
                            // validation is checked, so the check sees the freshly loaded state.
                            GlobalSettings.ysApp.CreateLocalDB(true);
                            GlobalSettings.LoadSettings(AdminSettingsActivity.this);
                            // With no validated operator, the user only gets the cache notice (if
                            // the cache was cleared) and an error asking them to log in; no sync
                            // is started.
                            if (GlobalSettings.ysApp.getValidateData().isEmpty()) {
                                if (finalCacheCleaned) {
                                    AdminSettingsActivity.this.runOnUiThread(new Runnable() {
                                        public void run() {
                                            Toast.makeText(AdminSettingsActivity.this, "Кеша на приложението е изтрит.", Toast.LENGTH_SHORT).show();
                                        }
                                    });
                                }


                                AdminSettingsActivity.this.runOnUiThread(new Runnable() {
                                    @Override
                                    public void run() {
                                        ProgressDialog.hide();
                                        CustomDialogs.showErrorMessage(AdminSettingsActivity.this, "За да синхронизиране данните е нужно даимате активна сесия. Моля влезете в приложението с достъп и опитайте отново.");
                                    }
                                });
                            } else {

                                // The sync runs only when the user declined to reset the store, so
                                // wareHouse is still true. After a reset, no further step runs,
                                // and the cache notice is not shown on this path.
                                if (wareHouse[0]) {
                                    syncGroupsStocks sycn = new syncGroupsStocks(new IPrePosActions<String>() {
                                        public void PostAction(String result) {
                                            AdminSettingsActivity.this.runOnUiThread(new Runnable() {
                                                @Override
                                                public void run() {
                                                    ProgressDialog.hide();
                                                    if (finalCacheCleaned) {
                                                        Toast.makeText(AdminSettingsActivity.this, "Кеша на приложението е изтрит.", Toast.LENGTH_SHORT).show();
                                                    }
                                                }
                                            });

                                        }

                                        @Override
                                        public void ErrorAction(String message) {
                                            // This error dialog is shown from the task callback
                                            // directly, without being posted through runOnUiThread
                                            // like the rest of the callback.
                                            CustomDialogs.showErrorMessage(AdminSettingsActivity.this, message);
                                            AdminSettingsActivity.this.runOnUiThread(new Runnable() {
                                                @Override
                                                public void run() {
                                                    ProgressDialog.hide();
                                                    if (finalCacheCleaned) {
                                                        Toast.makeText(AdminSettingsActivity.this, "Кеша на приложението е изтрит.", Toast.LENGTH_SHORT).show();
                                                    }
                                                }
                                            });
                                        }

                                        @Override
                                        public void PreAction() {

                                        }
                                    }, AdminSettingsActivity.this);
                                    // THREAD_POOL_EXECUTOR lets the task run in parallel instead
                                    // of queuing on the default serial AsyncTask executor; the
                                    // single argument passed is true.
                                    sycn.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, new Boolean[]{true});
                                }
                            }
                        }
                    }
                });
                wait.start();
            }
        });
        run.start();
    }

    // ------------------------------------------------------------------------------------------------------------------------

    public static boolean clearCache(Context context) {
        // Returns true only when the whole cache directory, itself included, was deleted. It
        // returns false when the directory is null or is not a directory, and when any exception
        // is thrown.
        try {
            File dir = context.getCacheDir();
            if (dir != null && dir.isDirectory()) {
                return deleteDir(dir);
            } else {
                return false;
            }
        } catch (Exception e) {
            e.printStackTrace();
            return false;
        }
    }

    // ------------------------------------------------------------------------------------------------------------------------

    private static boolean deleteDir(File dir) {
        // Deletes depth first: for cache/a/b.txt, it removes b.txt, then a, then cache. It stops
        // at the first failed delete and leaves the remaining entries in place.
        if (dir != null && dir.isDirectory()) {
            // If list() returns null, the loop throws a NullPointerException; called from
            // clearCache, this is caught and reported as false.
            String[] children = dir.list();
            for (String child : children) {
                boolean success = deleteDir(new File(dir, child));
                if (!success) {
                    return false;
                }
            }
            return dir.delete();
        } else if (dir != null && dir.isFile()) {
            return dir.delete();
        } else {
            return false;
        }
    }

    // ========================================================================================================================

    private void enableViews(boolean enable) {
        // Only the delete-database button and the two sync buttons are toggled; the log, update
        // and web page buttons stay active during a sync.
        deleteLocalDB.setEnabled(enable);
        syncGroupsStocks.setEnabled(enable);
        syncClients.setEnabled(enable);
    }

    // ------------------------------------------------------------------------------------------------------------------------

    @Override
    public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
        // Every change of the checkbox rebuilds the shared API client with the new debug flag,
        // whether the change comes from a user tap or from setChecked in onResume.
        ApiService.recreateClient(isChecked);
    }

}
