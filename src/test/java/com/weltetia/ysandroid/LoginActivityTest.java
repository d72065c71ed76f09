/*
 * Tests LoginActivity from launch to login. The @Before step writes the login and work database
 * settings, saves them and clears the session token, so each test logs in fresh. startFromManifest
 * resolves the launcher activity through the package manager, which also checks that the manifest
 * declares it. logIn fills the fields and clicks the button, and dialogMessage and startedMain
 * read the latest dialog and the started intents so that waitFor can poll them. The three tests
 * cover a refused device, a failed main server falling back to the backup, and an update handed to
 * the installer.
 */
package com.weltetia.ysandroid;

import android.app.Dialog;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.view.View;
import android.widget.TextView;

import com.google.gson.JsonObject;
import com.weltetia.stub.StubServer;
import com.weltetia.ysandroid.application.GlobalSettings;
import com.weltetia.ysandroid.testing.AppTestBase;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * The start and the login's own steps: the licence check refuses the device, the main
 * server's failure offers the backup, and a newer package is handed to the installer.
 */
public class LoginActivityTest extends AppTestBase {
    static final String LOGIN_DB = "127.0.0.1:C:\\Program Files (x86)\\Server\\Data\\LOGIN.FDB";
    static final String WORK_DB = "C:\\Program Files (x86)\\Server\\Data\\RESTAURANT.FDB";
    /**
     * Compared with the latest dialog's text to prove that a login reached a server and was
     * refused.
     */
    static final String WRONG_PASSWORD = "Грешно потребителско име или парола.";

    @Before
    public void databases() {
        GlobalSettings.LoginSettings.SetDbSettings("127.0.0.1", LOGIN_DB);
        GlobalSettings.DBSettings.SetDbSettings("127.0.0.1", WORK_DB, 1);
        GlobalSettings.SaveSettings(app());
        // An empty token means no session is carried over; the refusal test checks that it is
        // still empty afterwards.
        app().setValidateData("");
    }

    private LoginActivity startFromManifest() {
        Intent launcher = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER).setPackage(app().getPackageName());
        // get(0) takes the first launcher match and throws if the manifest declares none.
        ResolveInfo info = app().getPackageManager().queryIntentActivities(launcher, 0).get(0);
        return start(LoginActivity.class, launcher.setClassName(app(), info.activityInfo.name));
    }

    private void logIn(LoginActivity screen, String user, String password) {
        screen.userNameField.setText(user);
        screen.passField.setText(password);
        click(screen.btnLogIn);
    }

    static String dialogMessage() {
        Dialog d = ShadowDialog.getLatestDialog();
        // Returns null when no dialog is up or the last one was dismissed, so waitFor keeps
        // polling instead of matching an old dialog's text.
        if (d == null || !d.isShowing()) return null;
        TextView message = d.findViewById(android.R.id.message);
        // Dialogs without the standard message view, such as custom layouts, give null.
        return message == null ? null : message.getText().toString();
    }

    private static boolean startedMain(LoginActivity screen) {
        ShadowActivity shadow = shadowOf(screen);
        // Drains every started activity, so a later call sees only intents started after this one.
        for (Intent i; (i = shadow.getNextStartedActivity()) != null; )
            if (MainActivity.class.getName().equals(i.getComponent() == null ? null : i.getComponent().getClassName()))
                return true;
        return false;
    }

    @Test
    public void startsFromTheManifestAndTheStandInRefusesTheDevice() {
        LoginActivity screen = startFromManifest();
        assertTrue(app() instanceof YsMobileApp);
        assertSame(app(), GlobalSettings.ysApp);
        boolean keepAlive = false;
        // Scans all started services, because the app may start others besides HttpService at
        // launch.
        for (Intent i; (i = shadowOf(app()).getNextStartedService()) != null; )
            keepAlive |= HttpService.class.getName().equals(i.getComponent().getClassName());
        assertTrue(keepAlive);

        logIn(screen, "admin", "wrong");
        waitFor("the stand-in's password error", () -> WRONG_PASSWORD.equals(dialogMessage()));
        ShadowDialog.getLatestDialog().dismiss();

        logIn(screen, "admin", "1234");
        String refused = screen.getString(R.string.err_device_not_registered);
        waitFor("the unregistered-device message", () -> refused.equals(dialogMessage()));
        // The refused login must not leave a session token behind.
        assertEquals("", app().getValidateData());
        assertTrue(!startedMain(screen));
    }

    @Test
    public void mainServerDownShowsTheStatusAndOkGoesOnWithTheBackup() throws Exception {
        StubServer gone = new StubServer();
        // Starting and at once stopping a StubServer on port 0 yields a port with no listener,
        // which serves as the dead main server.
        int deadPort = gone.start(0);
        gone.stop();
        GlobalSettings.ServerSettings.SetServerSettingsBackup("127.0.0.1", String.valueOf(port));
        GlobalSettings.LoginSettings.SetDbSettingsBackup("127.0.0.1", LOGIN_DB);
        GlobalSettings.DBSettings.SetDbSettingsBackup("127.0.0.1", WORK_DB, 1);
        // The main server setting points at the dead port, while the backup settings point at the
        // running server's port.
        pointAppAt(deadPort);

        LoginActivity screen = startFromManifest();
        logIn(screen, "admin", "wrong");
        waitFor("the backup's state", () -> {
            Dialog d = ShadowDialog.getLatestDialog();
            View ok = d == null ? null : d.findViewById(R.id.okBackup);
            return ok != null && ok.getVisibility() == View.VISIBLE;
        });
        Dialog status = ShadowDialog.getLatestDialog();
        assertEquals(View.VISIBLE, status.findViewById(R.id.failedMain).getVisibility());
        assertEquals(View.GONE, status.findViewById(R.id.ok).getVisibility());
        // The status dialog shows the backup as host, then " : ", then port.
        assertEquals("127.0.0.1 : " + port, ((TextView) status.findViewById(R.id.backupServerSettings)).getText().toString());

        click(status.findViewById(R.id.okDialog));
        // only the backup answers: its error shows that the login went there
        waitFor("the backup's answer", () -> WRONG_PASSWORD.equals(dialogMessage()));
        // connectedServer 2 marks the backup as the server in use.
        assertEquals(2, YsMobileApp.connectedServer);
    }

    @Test
    public void newerPackageIsSavedToDownloadAndHandedToTheInstaller() throws Exception {
        // The bytes need not be a real package; only the saved copy is compared with them.
        byte[] apk = "PK newer package".getBytes(StandardCharsets.UTF_8);
        File file = File.createTempFile("update", ".apk");
        file.deleteOnExit();
        Files.write(file.toPath(), apk);
        JsonObject info = server.data.getAsJsonObject("apk");
        // The stub server's apk entry is edited in place to give version 435 and this file's path.
        info.addProperty("version", 435);
        info.addProperty("file", file.getPath());

        // as on a device, the public Download folder lies in the external storage (Robolectric keeps them apart)
        ShadowEnvironment.setExternalStorageDirectory(new File(YsMobileApp.getDownloadPath()).getParentFile().toPath());

        LoginActivity screen = startFromManifest();
        logIn(screen, "admin", "1234");
        waitFor("the update", () -> screen.hasUpdate);

        File saved = new File(YsMobileApp.getDownloadPath() + GlobalSettings.getApkUpdateFileName());
        assertArrayEquals(apk, Files.readAllBytes(saved.toPath()));
        Intent install = null;
        // Searches every activity started for result, because the installer intent is the one with
        // ACTION_INSTALL_PACKAGE and request code 116.
        for (ShadowActivity.IntentForResult i; (i = shadowOf(screen).getNextStartedActivityForResult()) != null; )
            if (Intent.ACTION_INSTALL_PACKAGE.equals(i.intent.getAction()) && i.requestCode == 116)
                install = i.intent;
        assertNotNull(install);
        assertEquals("application/vnd.android.package-archive", install.getType());
        // The package is passed as a URI of the app's content provider authority, not as a plain
        // file path.
        assertEquals("com.weltetia.ysandroid.provider", install.getData().getAuthority());
        // the login waits for the install
        assertNull(dialogMessage());
    }
}
