/*
 * Runs the login screen. On creation it loads stored settings, asks for storage and install
 * permissions, starts the HTTP service and opens server setup when no server address is stored.
 * Pressing login runs a chain of background tasks: CheckConnectivity tests the primary server and
 * falls back to a status dialog that tests the backup, CheckUpdateApk downloads and installs any
 * new APK, and only then LogInThread sends the credentials. The server that answered is kept in
 * YsMobileApp.connectedServer, 1 for primary and 2 for backup, and this value decides which
 * address set the login uses. A successful login stores the session data, loads the registration
 * scheme and opens MainActivity, while results from settings screens and the installer come back
 * through onActivityResult by request code.
 */
package com.weltetia.ysandroid;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.provider.Settings;
import android.view.View;
import android.view.Window;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.core.content.FileProvider;

import com.weltetia.ysandroid.application.GlobalSettings;
import com.weltetia.ysandroid.application.ServeStatus;
import com.weltetia.ysandroid.application.configuration.DatabaseSettingsActivity;
import com.weltetia.ysandroid.application.configuration.server_configuration_src;
import com.weltetia.ysandroid.application.dialogs.CustomDialogs;
import com.weltetia.ysandroid.application.dialogs.ProgressDialog;
import com.weltetia.ysandroid.application.local_database.LocalDatabase;
import com.weltetia.ysandroid.application.logging.LogFile;
import com.weltetia.ysandroid.application.models.BasicValidationReturnData;
import com.weltetia.ysandroid.application.models.CheckRegistrationData;
import com.weltetia.ysandroid.application.models.LogInData;
import com.weltetia.ysandroid.application.models.RegistrationScheme;
import com.weltetia.ysandroid.global_threads.IPrePosActions;
import com.weltetia.ysandroid.global_threads.RegistrationSchemeThread;
import com.weltetia.ysandroid.registration.IMEIGetter;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

/**
 * Registered as its own click listener only for the save-password checkbox; the image, button and
 * editor actions use lambdas instead.
 */
public class LoginActivity extends AppCompatActivity implements View.OnClickListener {

    private final Boolean hasConnecton = false;
    public Activity activity;
    /**
     * Set back to true on every login attempt in LogIn; they are public static, so they outlive
     * this activity instance.
     */
    public static boolean isFirstOpen = true;
    public static boolean isFirstOpen2 = true;
    public static boolean isFirstOpen_get_clients = true;
    public static boolean hasGroupsLoaded = false;

    /**
     * Holds the last bytes returned by the update call, and an empty array means no update, which
     * saveAPKFile checks before writing. Being static, it is shared by the update task,
     * saveAPKFile and the 169 result handler.
     */
    private static byte[] apkUpdateData = new byte[0];

    public CheckBox chbSavePassword;
    public Context context;
    public EditText userNameField;
    public EditText passField;
    public Button btnLogIn;
    private boolean appInstallPermissionsGranted = false;
    public boolean hasUpdate = false;
    boolean isMain = false;
    /**
     * Set in onCreate and cleared in onDestroy, so getInstance returns null when no login screen
     * is alive.
     */
    private static LoginActivity instance;
    /**
     * Shared by the connectivity, update and login tasks, each of which replaces it, hides it or
     * sets it to null, so it may be null between steps.
     */
    private ProgressDialog loginProgressDialog;

    public static LoginActivity getInstance() {return instance;}


    /**
     * Sets up the screen from the launch extras. An Error extra is shown in a dialog after both
     * order services are stopped, and hasBackup adds a retry hint to that message. Settings are
     * loaded before any field is filled, because the stored user name and saved password are read
     * from them.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);
        setContentView(R.layout.login_activity);
        Intent activityIntent = getIntent();
        boolean isMain = activityIntent.getBooleanExtra("isMain", false);
        boolean hasBackup = activityIntent.getBooleanExtra("hasBackup", false);
        String errorMsg = activityIntent.getStringExtra("Error");
        context = this;
        // A null or empty Error extra means a normal start, so no dialog is shown and the services
        // keep running.
        if ((errorMsg != null) && (errorMsg.length() > 0)) {

            if (hasBackup) {
                errorMsg = errorMsg.concat(" " + "Моля опитайте отново. ");
            }
            String finalErrorMsg = errorMsg;
            runOnUiThread(new Runnable() {
                @Override
                public void run() {

                    // Any exception while stopping the services is ignored so that the error
                    // dialog still appears.
                    try {
                        Intent serviceIntent = new Intent(LoginActivity.this.context, RestaurantOrderMonitors.class);
                        LoginActivity.this.stopService(serviceIntent);
                        serviceIntent = new Intent(LoginActivity.this.context, EmenuOrders.class);
                        LoginActivity.this.stopService(serviceIntent);
                    } catch (Exception ignored) { }

                    CustomDialogs.showErrorMessage(context, finalErrorMsg);
                }
            });
        }

        activity = this;
        instance = this;
        userNameField = findViewById(R.id.userField_log_in);
        passField = findViewById(R.id.passField_log_in);
        btnLogIn = findViewById(R.id.btnSignIn_log_in);
        TextView txtInitMessage = findViewById(R.id.txtInitMessage);
        TextView tvBackupMessage = findViewById(R.id.txtConnectDBStatusMessage);
        ProgressBar pbRegistration0 = findViewById(R.id.pbRegistration);
        chbSavePassword = findViewById(R.id.chbSavePassword);
        // Assigned before LoadSettings and LoadUserData and before the user name and saved
        // password are read through it.
        GlobalSettings.ysApp = (YsMobileApp)getApplication();
        GlobalSettings.LoadSettings(activity);
        GlobalSettings.LoadUserData(activity);
        userNameField.setText(GlobalSettings.ysApp.getLogin_UserName());
        // Opens the server settings screen only when no primary IP is stored; this step returns
        // before the app init task.
        DoWhat(NextStep.SERVER_SETTINGS);
        requestAllNeededPermissions();
        ((ImageView) findViewById(R.id.login_imgSettings)).setOnClickListener(view -> OpenSetting());
        btnLogIn.setOnClickListener(view -> LogIn());
        chbSavePassword.setOnClickListener(this);

        String savedPass = GlobalSettings.ysApp.getSavedPass();
        // The checkbox state is derived from the saved password. A stored password shows the box
        // checked and fills the field, while an empty one leaves both off.
        chbSavePassword.setChecked(!savedPass.isEmpty());
        if (chbSavePassword.isChecked()) {
            passField.setText(savedPass);
        }
        setCheckBoxIcon(chbSavePassword);

        SetLoginFormEnabled(true);
        // Any editor action on the password field, such as the keyboard's done key, starts the
        // same login chain as the button.
        passField.setOnEditorActionListener((textView, actionId, keyEvent) -> {
            LogIn();
            return true;
        });
        Intent i = new Intent(this, HttpService.class);
        // From API 26 a service started while the app may be in the background must be launched
        // with startForegroundService and must then call startForeground itself.
        if (Build.VERSION.SDK_INT >= 26) {
            startForegroundService(i);
        }
        else {
            startService(i);
        }

        // The callback stores the reported value as the device serial; the getter object itself is
        // not kept.
        IMEIGetter getter = new IMEIGetter(new IMEIGetter.PermissionCallback() {
            @Override
            public void onPermissionResult(String s) {
                GlobalSettings.ysApp.setDeviceSerial(s);

            }
        });
    }

    /**
     * Clears the app cache directory through deleteDir; a failure is printed and otherwise
     * ignored.
     */
    public static void deleteCache(Context context) {
        try {
            File dir = context.getCacheDir();
            deleteDir(dir);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Deletes depth first, children before their directory, because only an empty directory can be
     * deleted. For example, a dir holding file a and folder b with file c deletes a, c, b and then
     * dir. The first failed delete returns false at once and leaves the rest, and null or a path
     * that is neither file nor directory also gives false.
     */
    public static boolean deleteDir(File dir) {
        if (dir != null && dir.isDirectory()) {
            String[] children = dir.list();
            for (int i = 0; i < children.length; i++) {
                boolean success = deleteDir(new File(dir, children[i]));
                if (!success) {
                    return false;
                }
            }
            return dir.delete();
        } else if(dir!= null && dir.isFile()) {
            return dir.delete();
        } else {
            return false;
        }
    }

    @Override
    public void onResume() {

        super.onResume();
    }


    @Override
    protected void onPause() {

        super.onPause();
    }

    /**
     * Stores the typed password when the box is ticked and an empty string otherwise; onCreate
     * reads that empty string as saving being off.
     */
    private void savePassword() {
        if (chbSavePassword.isChecked()) {
            GlobalSettings.ysApp.setSavedPass(passField.getText().toString());
        } else {
            GlobalSettings.ysApp.setSavedPass("");
        }
        GlobalSettings.SavePassSettings(activity, null);
    }

    /**
     * Stops both order services before the activity goes, then clears the static instance so
     * getInstance stops returning it.
     */
    @Override
    protected void onDestroy() {
        Intent serviceIntent = new Intent(this, RestaurantOrderMonitors.class);
        this.stopService(serviceIntent);
        serviceIntent = new Intent(this, EmenuOrders.class);
        this.stopService(serviceIntent);
        super.onDestroy();
        instance = null;
    }

    /**
     * The checkbox has already toggled when this runs, so the icon follows the new state.
     */
    @Override
    public void onClick(View v) {
        if (v.getId() == chbSavePassword.getId()) {
            setCheckBoxIcon(chbSavePassword);
        }
    }

    /**
     * Switches between the filled and the outline box drawable to match the checked state; the
     * padding is in pixels.
     */
    private void setCheckBoxIcon(CheckBox checkBox) {
        if (checkBox.isChecked())
        {
            checkBox.setButtonDrawable(ContextCompat.getDrawable(this, R.drawable.ic_check_box_white_24dp));
        }
        else {
            checkBox.setButtonDrawable(ContextCompat.getDrawable(this, R.drawable.ic_check_box_outline_blank_white_24dp));
        }
        checkBox.setPadding(5, 0, 0, 0);
    }

    private void SetLoginFormEnabled(Boolean enabled) {

        userNameField.setEnabled(true);
        passField.setEnabled(true);
        btnLogIn.setEnabled(true);
        chbSavePassword.setEnabled(true);
    }

    /**
     * Every result first re-enables the login form, which also covers the settings screens opened
     * with codes 100, 102 and 103 that have no case of their own.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        SetLoginFormEnabled(true);
        switch (requestCode) {
            // 117 comes back from the unknown-sources settings screen. If installs are now
            // allowed, the full permission request runs again; otherwise a dialog offers to reopen
            // that screen.
            case 117:
                if (Build.VERSION.SDK_INT >= 26) {
                    if (getPackageManager().canRequestPackageInstalls()) {
                        requestAllNeededPermissions();
                    } else {
                        QuestionDialog dlg = new QuestionDialog(this);
                        dlg.show("", getString(R.string.error_no_permissions_install), new QuestionDialog.NoticeDialogListener() {
                            @Override
                            public void onDialogPositiveClick() {
                                requestPackageInstallsPermissionIfNotGranted();
                            }

                            @Override
                            public void onDialogNegativeClick() {
                            }
                        });
                    }
                }
            case 116:
                // 116 comes back from the package installer, and the requestCode test limits this
                // block to that code.
                if (requestCode == 116) {
                    // RESULT_OK runs the database settings step and logs in unless an update was
                    // found. RESULT_CANCELED logs in at once, and any other code shows the
                    // update-failed message.
                    if (resultCode == RESULT_OK) {
                        DoWhat(NextStep.CHECK_WORK_DB_SETTINGS);
                        if (!hasUpdate) {
                            executeLogin();
                        }
                    } else if (resultCode == RESULT_CANCELED) {
                        executeLogin();
                    } else {
                        CustomDialogs.showErrorMessage(LoginActivity.this, getString(R.string.error_app_update_failed));
                    }
                    break;
                }
            // 169 writes the buffered update bytes into the directory path of the returned Uri
            // under the update file name, replacing any file there; errors while writing or
            // closing are swallowed.
            case 169:
                if ((Build.VERSION.SDK_INT >= 26)) {
                    FileOutputStream fo = null;
                    try {
                        Uri uri = data.getData();
                        fo = new FileOutputStream(data.getData().getPath() + "/" + GlobalSettings.getApkUpdateFileName(), false);
                        fo.write(apkUpdateData);
                    } catch (Exception ignored) {
                        ignored.getMessage();
                    }
                    finally {
                        try {
                            fo.close();
                        } catch (Exception ignored) {
                        }
                    }
                }
        }
    }

    /**
     * Handles request 115 from requestAllNeededPermissions, whose results arrive in the order
     * asked: write storage, install packages, read storage, manage storage.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);

        if (requestCode == 115) {
            // Counted as granted when write storage is granted and installs are allowed. On API
            // 26+ that means the unknown-sources setting, and on older releases it means the
            // second result.
            if ((grantResults.length == 4)  && (grantResults[0] == PackageManager.PERMISSION_GRANTED) && (((Build.VERSION.SDK_INT >= 26) && getPackageManager().canRequestPackageInstalls()) || ((Build.VERSION.SDK_INT < 26) && (grantResults[1] == PackageManager.PERMISSION_GRANTED)))) {
                onNeededPermissionsGranted();
            }
            else if ((grantResults.length == 4)  && (grantResults[0] != PackageManager.PERMISSION_GRANTED)) {
                QuestionDialog dlg = new QuestionDialog(this);
                dlg.show("", getString(R.string.error_no_permissions_storage), new QuestionDialog.NoticeDialogListener() {
                    @Override
                    public void onDialogPositiveClick() {
                        openPermissionSettings(LoginActivity.this);
                    }

                    @Override
                    public void onDialogNegativeClick() {

                    }
                });
            }
            else if ((Build.VERSION.SDK_INT < 26) && (grantResults[1] != PackageManager.PERMISSION_GRANTED)) {
                onNeededPermissionsGranted();
            }
        }
    }

    /**
     * Opens the system app-details page for this package in a new task.
     */
    public static void openPermissionSettings(Activity activity) {
        Intent appSettings = new Intent(android.provider.Settings.ACTION_APPLICATION_DETAILS_SETTINGS, Uri.parse("package:" + activity.getPackageName()));
        appSettings.addCategory(Intent.CATEGORY_DEFAULT);
        appSettings.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        activity.startActivity(appSettings);
    }

    /**
     * Acts only on API 26+ and only while installs from this app are still not allowed; the answer
     * comes back as request 117.
     */
    private void requestPackageInstallsPermissionIfNotGranted() {

        if ((Build.VERSION.SDK_INT >= 26) && !getPackageManager().canRequestPackageInstalls()) {
            startActivityForResult(new Intent(android.provider.Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES, Uri.parse("package:com.weltetia.ysandroid")), 117);
            // After this point do wait for onActivityResult() - if (getPackageManager().canRequestPackageInstalls()) was called
        }
    }

    /**
     * Both requests are made together, so the unknown-sources screen may open while the runtime
     * permission dialog with code 115 is also pending.
     */
    private void requestAllNeededPermissions() {
        requestPackageInstallsPermissionIfNotGranted();
        ActivityCompat.requestPermissions(this, new String[]{android.Manifest.permission.WRITE_EXTERNAL_STORAGE, android.Manifest.permission.REQUEST_INSTALL_PACKAGES, android.Manifest.permission.READ_EXTERNAL_STORAGE, android.Manifest.permission.MANAGE_EXTERNAL_STORAGE}, 115);
    }

    /**
     * Only records the flag; nothing else runs here.
     */
    private void onNeededPermissionsGranted() {
        appInstallPermissionsGranted = true;
    }

    /**
     * Tests the primary server first and falls back to the backup only when that test returns a
     * non-empty string, since an empty result means success and any text is the error. isFromLogin
     * is not sent to the server test; it only decides whether CheckUpdateApk goes on to log in.
     * Example: the primary fails, the status dialog shows, its show listener starts the backup
     * test, and a backup success sets connectedServer to 2, so pressing OK switches to the backup
     * and checks for updates.
     */
    public void CheckConnectivity(Boolean isFromLogin) throws Exception {
        YsMobileApp.isConnectionServerSet = false;
        // The status dialog is built now but is shown only if the primary test fails.
        AlertDialog serverSttusD = ServeStatus.showServerStatusDialog(context, activity);

        // Tests the backup server once the status dialog is shown
        CheckConnectivityThread thread2 = new CheckConnectivityThread(new IPrePosActions<String>() {
            @Override
            public void PreAction() {
            }

            @Override
            public void PostAction(String result) {
                // Updates the dialog with the backup outcome; an empty result makes server 2 the
                // one the login will use.
                ServeStatus.changeServerStatus(serverSttusD, false, result.length() == 0);
                if (result.length() == 0) {
                    YsMobileApp.connectedServer = 2;

                }

                Window dialogWindow = serverSttusD.getWindow();
                ImageView settings = dialogWindow.findViewById(R.id.settings);
                ImageView settingsBackup = dialogWindow.findViewById(R.id.settingsBackup);
                Button closeBtn = dialogWindow.findViewById(R.id.closeDialog);
                Button okBtn = dialogWindow.findViewById(R.id.okDialog);
                Button testConnection = dialogWindow.findViewById(R.id.testConnection);

                // OK switches to the backup only when it answered; otherwise it just closes the
                // dialog and nothing is retried.
                okBtn.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        if (YsMobileApp.connectedServer == 2) {
                            GlobalSettings.ysApp.Server().ChangeSettings(GlobalSettings.ServerSettings.getIpAddressBackup(), GlobalSettings.ServerSettings.getPortBackup(), false);
                            CheckUpdateApk(isFromLogin);
                        }
                        serverSttusD.dismiss();
                    }
                });

                closeBtn.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        serverSttusD.dismiss();
                    }
                });

                // Both settings icons open the same configuration screen with request code 102,
                // and the extra selects the primary or the backup fields.
                settings.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        Intent myIntent = new Intent(LoginActivity.this, server_configuration_src.class);
                        myIntent.putExtra("isBackUpSettings", false);
                        LoginActivity.this.startActivityForResult(myIntent, 102);
                    }
                });

                settingsBackup.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        Intent myIntent = new Intent(LoginActivity.this, server_configuration_src.class);
                        myIntent.putExtra("isBackUpSettings", true);
                        LoginActivity.this.startActivityForResult(myIntent, 102);
                    }
                });

                // Runs the whole test again with a new status dialog, then closes this one.
                testConnection.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        try {
                            LoginActivity.this.CheckConnectivity(true);
                        } catch (Exception ex) {
                            ex.printStackTrace();
                        }
                        serverSttusD.dismiss();
                    }
                });
            }

            @Override
            public void ErrorAction(String error) {
            }
        });
        // Primary test with flags false, false; the backup task above is started with true, false.
        new CheckConnectivityThread(new IPrePosActions<String>() {
            @Override
            public void PreAction() {
                LoginActivity.this.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        // A new progress dialog is created only when the field already holds one
                        // that is not showing; with a null field none is shown here.
                        if (loginProgressDialog != null && !loginProgressDialog.isShowing()) {
                            loginProgressDialog = new ProgressDialog(LoginActivity.this);
                            loginProgressDialog.show(LoginActivity.this, "Връзка със сървъра...");
                        }
                    }
                });
            }

            @Override
            public void PostAction(String result) {
                LoginActivity.this.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        loginProgressDialog.hide();
                    }
                });
                // If the primary answered, its address and port become the active server settings
                // and the update check starts.
                if (result.length() == 0) {
                    YsMobileApp.connectedServer = 1;
                    GlobalSettings.ysApp.Server().ChangeSettings(GlobalSettings.ServerSettings.getIpAddress(), GlobalSettings.ServerSettings.getPort(), true);
                    CheckUpdateApk(isFromLogin);
                } else {

                    // The backup test starts only once the dialog is on screen, because its result
                    // handler looks up that dialog's views.
                    serverSttusD.setOnShowListener(new DialogInterface.OnShowListener() {
                        @Override
                        public void onShow(DialogInterface dialogInterface) {
                            thread2.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, true, false);
                        }
                    });
                    serverSttusD.setOnDismissListener(new DialogInterface.OnDismissListener() {
                        @Override
                        public void onDismiss(DialogInterface dialogInterface) {
                        }
                    });
                    serverSttusD.show();
                    // Marks the primary result after show, so the dialog's views already exist.
                    ServeStatus.changeServerStatus(serverSttusD, true, result.length() == 0);
                }
            }

            @Override
            public void ErrorAction(String error) {
            }
        }).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, false, false);
    }

    /**
     * Runs one setup step. SERVER_SETTINGS returns before the shared tail, while the other steps
     * end by starting AppInitTask and hiding the keyboard. CHECK_WORK_DB_SETTINGS opens the
     * database settings screen (request 103) when no work database path is stored, and otherwise
     * goes on to EXECUTE.
     */
    private void DoWhat(NextStep step) {
        switch (step) {
            case SERVER_SETTINGS:
                if (GlobalSettings.ServerSettings.getIpAddress().isEmpty()) {
                    OpenServerSetting();
                }
                return;
            case CHECK_WORK_DB_SETTINGS:
                if (GlobalSettings.DBSettings.getDbPath().isEmpty()) {
                    openWorkDBSetting();
                    break;
                }
                DoWhat(NextStep.EXECUTE);
                break;
            case EXECUTE:
                break;
        }
        LoginActivity.this.initApp();
        InputMethodManager inputMethodManager = (InputMethodManager) getSystemService(Activity.INPUT_METHOD_SERVICE);
        inputMethodManager.hideSoftInputFromWindow(passField.getWindowToken(), 0);
    }

    private void initApp() {
        new AppInitTask().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    /**
     * Static, so the background cleanup keeps no reference to the activity; cleanup failures are
     * only printed.
     */
    private static class AppInitTask extends AsyncTask<Void, Void, Void> {
        @Override
        protected Void doInBackground(Void... voids) {
            try {
                LocalDatabase.DeleteBuggyClients();
            } catch (Exception ex) {
                ex.printStackTrace();
            }
            return null;
        }
    }

    /**
     * Both fields must be non-empty before a request is sent. The id -1 is replaced after login by
     * the id the server returns, and an empty field instead hides the progress dialog and shows an
     * error.
     */
    public void executeLogin() {
        if (!userNameField.getText().toString().isEmpty() && !passField.getText().toString().isEmpty()) {
            LogInThread thread = new LogInThread();
            thread.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, new LogInCredentials(-1, userNameField.getText().toString(), passField.getText().toString()));
        } else {
            ProgressDialog.hide();
            CustomDialogs.showErrorMessage(activity, getString(R.string.err_user_or_pass_na));
            SetLoginFormEnabled(true);
        }
    }

    /**
     * Starts the connectivity check, which leads to CheckUpdateApk once a server answers;
     * exceptions are dropped.
     */
    public void checkApkUpdate (Boolean doLogin) {
        try {
            CheckConnectivity(doLogin);
        } catch (Exception ex) {
        }
    }

    /**
     * Shows a progress dialog and runs UpdaterThread. A null result means no update, and an error
     * result also continues to login when doLogin is true. A result with an empty error means an
     * update was saved and handed to the installer, so hasUpdate is set and the form is re-enabled
     * instead of logging in.
     */
    public void CheckUpdateApk(Boolean doLogin) {
        try {
            loginProgressDialog = new ProgressDialog(activity);
            loginProgressDialog.show(activity, "Проверка за нова версия...");

            new UpdaterThread(new IPrePosActions<BasicValidationReturnData>() {
                @Override
                public void PreAction() {
                    SetLoginFormEnabled(false);
                }

                @Override
                public void PostAction(BasicValidationReturnData result) {
                    ProgressDialog.hide();
                    loginProgressDialog = null;
                    if (result == null || result.getError().length() > 0) {
                        if (doLogin)
                            executeLogin();
                    } else {
                        SetLoginFormEnabled(true);
                        hasUpdate = true;
                    }
                }

                @Override
                public void ErrorAction(String error) {

                    CustomDialogs.showErrorMessage(activity, error);
                    ProgressDialog.hide();
                    loginProgressDialog = null;
                    SetLoginFormEnabled(true);
                }
            }).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
        } catch (Exception ex) {

        }
    }

    /**
     * Setup steps for DoWhat, in the order they are taken.
     */
    enum NextStep {
        SERVER_SETTINGS,CHECK_WORK_DB_SETTINGS,EXECUTE
    }

    /**
     * Each settings screen has its own request code: 100 general, 102 server, 103 work database.
     */
    private void OpenSetting() {
        SetLoginFormEnabled(false);
        Intent myIntent = new Intent(LoginActivity.this, GeneralSettingsActivity.class);
        startActivityForResult(myIntent, 100);
    }

    private void OpenServerSetting() {
        SetLoginFormEnabled(false);
        Intent myIntent = new Intent(LoginActivity.this, server_configuration_src.class);
        startActivityForResult(myIntent, 102);
    }

    private void openWorkDBSetting() {
        SetLoginFormEnabled(false);
        Intent myIntent = new Intent(LoginActivity.this, DatabaseSettingsActivity.class);
        startActivityForResult(myIntent, 103);
    }

    /**
     * Resets the first-open flags and starts the chain of connectivity check, update check and
     * login.
     */
    private void LogIn() {
        isFirstOpen = true;
        isFirstOpen2 = true;
        checkApkUpdate(true);
    }

    /**
     * Saves or clears the password only now, after a successful login. The login screen is not
     * finished, so it stays below MainActivity.
     */
    private void startMainActivity() {
        savePassword();
        ProgressDialog.hide();
        Intent mainIntent = new Intent(activity, MainActivity.class);
        startActivity(mainIntent);
    }

    /**
     * Writes apkUpdateData to the download path plus the update file name, overwriting any earlier
     * file. Returns false when there is no data or the file cannot be opened, and an open error is
     * shown as both a toast and a dialog on the UI thread. Write errors propagate after the stream
     * is closed.
     */
    private boolean saveAPKFile() throws IOException {
        if (apkUpdateData.length == 0) {
            return false;
        }
        FileOutputStream fo;
        try {
            fo = new FileOutputStream(YsMobileApp.getDownloadPath() + GlobalSettings.getApkUpdateFileName(), false);
        } catch (Exception ex) {
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    Toast.makeText(LoginActivity.this, ex.getMessage(), Toast.LENGTH_LONG).show();
                    CustomDialogs.showErrorMessage(LoginActivity.this, ex.getMessage());
                }
            });
            return false;
        }
        try {
            fo.write(apkUpdateData);
        } finally {
            fo.close();
        }
        return true;
    }

    /**
     * Hands the saved APK to the system installer. From API 23 it uses a FileProvider content Uri,
     * whose authority has to match a provider declared in the manifest, and grants read access to
     * it; older releases pass the plain file Uri. The path is built the same way as in
     * saveAPKFile, and RETURN_RESULT asks the installer for a result code that comes back as
     * request 116.
     */
    private void installAPKFile() {
        Intent installIntent;
        Uri apkUri;
        if (Build.VERSION.SDK_INT >= 23) {
            installIntent = new Intent(Intent.ACTION_INSTALL_PACKAGE);
            apkUri = FileProvider.getUriForFile(this, "com.weltetia.ysandroid.provider", new File(YsMobileApp.getDownloadPath() + GlobalSettings.getApkUpdateFileName()));
        } else {
            installIntent = new Intent(Intent.ACTION_VIEW);
            apkUri = Uri.fromFile(new File(YsMobileApp.getDownloadPath() + GlobalSettings.getApkUpdateFileName()));
        }
        installIntent.putExtra("android.intent.extra.ASSIST_PACKAGE", true);
        installIntent.putExtra("android.intent.extra.RETURN_RESULT", true);
        installIntent.putExtra("android.intent.extra.NOT_UNKNOWN_SOURCE", true);
        installIntent.setDataAndType(apkUri, "application/vnd.android.package-archive");
        installIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_GRANT_READ_URI_PERMISSION);
        startActivityForResult(installIntent, 116);
    }

    /**
     * Downloads the update in the background. A null result means no update, a result with an
     * empty error means the file was saved and the installer started, and a result holding a
     * message means the call failed.
     */
    private class UpdaterThread extends AsyncTask<Void, Boolean, BasicValidationReturnData> {
        private final IPrePosActions<BasicValidationReturnData> actions;

        private UpdaterThread(IPrePosActions<BasicValidationReturnData> actions) {
            this.actions = actions;
        }

        @Override
        protected void onPreExecute() {
            if (actions != null) {
                actions.PreAction();
            }
        }

        @Override
        protected BasicValidationReturnData doInBackground(Void... voids) {
            try {
                // Kept in the static buffer so that saveAPKFile and the 169 result can write it.
                apkUpdateData = MethodProxy.GetProxy().createApkFile();
                // No update available
                if (apkUpdateData.length == 0) {
                    return null;
                }
                // The install starts only when the file was saved; failures to start the installer
                // are ignored and still count as an update.
                if (saveAPKFile()) {
                    try {
                        installAPKFile();
                    } catch (Exception ignored) {
                    }
                }
                return new BasicValidationReturnData("");
            } catch (Exception ex) {
                // ErrorAction and the form re-enable are posted to the UI thread because this code
                // runs on a worker thread.
                runOnUiThread(() -> actions.ErrorAction(ex.getMessage()));
                ex.printStackTrace();
                LogFile.add(ex.getMessage());
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        SetLoginFormEnabled(true);
                    }
                });
                return new BasicValidationReturnData(ex.getMessage());
            }
        }

        @Override
        protected void onPostExecute(BasicValidationReturnData result) {
            // With no update, the database settings step runs before the caller's PostAction.
            if (result == null) {
                DoWhat(NextStep.CHECK_WORK_DB_SETTINGS);
            }
            if (actions != null) {
                actions.PostAction(result);
            }
        }
    }

    /**
     * Sends the credentials to the server chosen by CheckConnectivity and turns the reply into a
     * session.
     */
    private class LogInThread extends AsyncTask<LogInCredentials, Boolean, BasicValidationReturnData> {

        @Override
        protected void onPreExecute() {
            // Replaces any existing progress dialog with the login one.
            android.os.Handler handler = new android.os.Handler(Looper.getMainLooper());
            handler.post(new Runnable() {
                @Override
                public void run() {
                    if (loginProgressDialog != null) {
                        loginProgressDialog.hide();
                    }
                    loginProgressDialog = new ProgressDialog(LoginActivity.this);
                    loginProgressDialog.show(LoginActivity.this, "Вход в система. Моля изчакайте.");
                }
            });
        }

        @Override
        protected BasicValidationReturnData doInBackground(LogInCredentials... logInCredentials) {
            LogInData logInData;
            LogInCredentials logInCredential = logInCredentials[0];
            if (logInCredential == null) {
                return null;
            }
            try {
                // connectedServer 1 uses the primary database and login addresses and 2 uses the
                // backup ones; any other value ends without a request.
                if (YsMobileApp.connectedServer == 1) {
                    logInData = new LogInData("", GlobalSettings.DBSettings.getIpAddress(), GlobalSettings.DBSettings.getDbPath(), logInCredentials[0].getUser(), logInCredentials[0].getPass(), GlobalSettings.LoginSettings.getIpAddress(), GlobalSettings.LoginSettings.getDbPath());
                } else if (YsMobileApp.connectedServer == 2) {
                    logInData = new LogInData("", GlobalSettings.DBSettings.getIpAddressBackup(), GlobalSettings.DBSettings.getDbPathBackup(), logInCredentials[0].getUser(), logInCredentials[0].getPass(), GlobalSettings.LoginSettings.getIpAddressBackup(), GlobalSettings.LoginSettings.getDbPathBackup());
                } else {
                    return null;
                }
                CheckRegistrationData checkRegistrationData = null;
                if (YsMobileApp.connectedServer == 1) {
                    // The registration check carries the PC name, the device's ANDROID_ID and the
                    // stored registration data, and goes to the same server set as the login.
                    checkRegistrationData = new CheckRegistrationData("", GlobalSettings.ysApp.getPcName(), Settings.Secure.getString(getContentResolver(), Settings.Secure.ANDROID_ID), GlobalSettings.ysApp.getRegData(), GlobalSettings.LoginSettings.getIpAddress(), GlobalSettings.LoginSettings.getDbPath());
                } else if (YsMobileApp.connectedServer == 2) {
                    checkRegistrationData = new CheckRegistrationData("", GlobalSettings.ysApp.getPcName(), Settings.Secure.getString(getContentResolver(), Settings.Secure.ANDROID_ID), GlobalSettings.ysApp.getRegData(), GlobalSettings.LoginSettings.getIpAddressBackup(), GlobalSettings.LoginSettings.getDbPathBackup());
                }
                MethodProxy proxy = MethodProxy.GetProxy();
                BasicValidationReturnData data = proxy.logIn(checkRegistrationData, logInData);

                // An empty error means success. In that case the user id is fetched in a second
                // call using the returned validate data, and the currency info is stored.
                if (data.getError().isEmpty()){
                    data.setUser_id(proxy.getLoggedInUserId(data.getValidate_data()));
                    GlobalSettings.ysApp.setValutasInfo(data.getValutaInfo());
                }else {
                    android.os.Handler handler = new android.os.Handler(Looper.getMainLooper());
                    handler.post(new Runnable() {
                        @Override
                        public void run() {
                            ProgressDialog.hide();
                        }
                    });
                }
                return data;
            } catch (Exception e) {
                e.printStackTrace();
                android.os.Handler handler = new android.os.Handler(Looper.getMainLooper());
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        ProgressDialog.hide();
                        loginProgressDialog.hide();
                    }
                });
                // This exact message is mapped to the no-connection text; every other message is
                // passed on unchanged.
                if ("End of input at character 0 of ".equals(e.getMessage())) {
                    return new BasicValidationReturnData(getString(R.string.err_no_connection_with_server));
                }
                return new BasicValidationReturnData(e.getMessage());
            }
        }

        @Override
        protected void onPostExecute(BasicValidationReturnData result) {
            android.os.Handler handler = new android.os.Handler(Looper.getMainLooper());
            handler.post(new Runnable() {
                @Override
                public void run() {
                    ProgressDialog.hide();
                    loginProgressDialog.hide();
                }
            });
            // The two known unregistered-device messages become one device-not-registered text.
            // Connection failures get the primary server's host and port appended as " -
            // host:port", even when the backup was in use.
            if (!result.getError().isEmpty()) {
                try {
                    String errorMsg = result.getError();
                    if ((errorMsg.compareTo(getString(R.string.const_unregistered_device_err1)) == 0) || (errorMsg.compareTo(getString(R.string.const_unregistered_device_err2)) == 0)) {
                        errorMsg = getString(R.string.err_device_not_registered);
                    } else if ((errorMsg.contains("failed to connect to"))) {
                        errorMsg = getString(R.string.err_no_connection_with_server) + String.format(" - %s:%s", GlobalSettings.ServerSettings.getIpAddress(), GlobalSettings.ServerSettings.getPort());
                    }
                    CustomDialogs.showErrorMessage(activity, errorMsg);
                } catch (Exception ex) {
                    ex.printStackTrace();
                }
            } else {
                // On success the credentials are stored with the user id from the server, the user
                // name is also saved as the PC name, and settings are written before the
                // registration scheme loads.
                GlobalSettings.ysApp.setLoginData(new LogInCredentials(result.getUser_id(), userNameField.getText().toString(), passField.getText().toString()));
                GlobalSettings.ysApp.setValidateData(result.getValidate_data());
                GlobalSettings.ysApp.setPcName(userNameField.getText().toString());
                GlobalSettings.SaveSettings(activity);
                // MainActivity starts only after the scheme arrives; ErrorAction does nothing, so
                // a failure leaves the user on the login screen.
                new RegistrationSchemeThread(new IPrePosActions<RegistrationScheme>() {
                    @Override
                    public void PreAction() {
                        System.out.println("RegistrationSchemeThread_PreAction");
                    }

                    @Override
                    public void PostAction(RegistrationScheme result) {
                        System.out.println("RegistrationSchemeThread_PostAction");
                        GlobalSettings.setRegistrationScheme(result);
                        startMainActivity();
                    }

                    @Override
                    public void ErrorAction(String error) {

                    }
                }).executeOnExecutor(THREAD_POOL_EXECUTOR);
            }
        }
    }

    /**
     * Runs one server test. flag[0] is passed first to testServerConnection (true for the backup
     * test) and flag[1] second. Exceptions become their message, so any non-empty result means
     * failure.
     */
    private class CheckConnectivityThread extends AsyncTask<Boolean, Void, String> {
        Boolean isFromLogin = false;
        private final IPrePosActions<String> pre_pos_actions;

        private CheckConnectivityThread(IPrePosActions<String> pre_pos_actions) {
            this.pre_pos_actions = pre_pos_actions;
        }

        @Override
        protected void onPreExecute() {
            if (pre_pos_actions != null) {
                pre_pos_actions.PreAction();
            }
        }

        @Override
        protected String doInBackground(Boolean... flag) {
            try {
                MethodProxy proxy = MethodProxy.GetProxy();

                isFromLogin = flag[1];
                String result = proxy.testServerConnection(flag[0], isFromLogin);

                return result;
            } catch (Exception ex) {
                ProgressDialog.hide();
                ex.printStackTrace();
                return ex.getMessage();
            }
        }

        @Override
        protected void onPostExecute(String result) {
            ProgressDialog.hide();
            if (pre_pos_actions != null) {
                pre_pos_actions.PostAction(result);
            }
        }
    }
}
