/*
 * Tests the administration screen: the version label, client sync into the local database, refusal
 * without a session, local database reset with a store reset, the debug log switch and its file,
 * and the update check. Before each test the app rebuilds its local database, so client counts
 * start from the same state. localClients counts every local client through an empty search.
 */
package com.weltetia.ysandroid.settings.general;

import android.app.Dialog;
import android.content.DialogInterface;
import android.database.Cursor;
import android.widget.CheckBox;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import com.weltetia.ysandroid.ApiService;
import com.weltetia.ysandroid.LoginActivity;
import com.weltetia.ysandroid.R;
import com.weltetia.ysandroid.activities_ys.other.ShowLogFile;
import com.weltetia.ysandroid.application.GlobalSettings;
import com.weltetia.ysandroid.application.local_database.LocalDatabase;
import com.weltetia.ysandroid.application.logging.LogFile;
import com.weltetia.ysandroid.testing.AppTestBase;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Administration: version, client sync, local database reset, debug log. */
public class AdminSettingsActivityTest extends AppTestBase {

    @Before
    public void localDatabase() {
        // the app's own reset of the local database (the process keeps it open between screens)
        app().CreateLocalDB(true);
        // idle lets the database rebuild started by CreateLocalDB finish before the test reads
        // from it.
        idle();
    }

    private static int localClients() throws Exception {
        // try-with-resources closes the cursor even when the count fails.
        try (Cursor c = LocalDatabase.getClientsVals("")) {
            return c.getCount();
        }
    }

    @Test
    public void showsTheVersionAndSyncsTheClients() throws Exception {
        loginAs("admin", "1234");
        AdminSettingsActivity screen = start(AdminSettingsActivity.class);
        assertEquals("Application version: 434, Build: 3.30", ((TextView) screen.findViewById(R.id.tvAppVersion)).getText().toString());

        click(screen.findViewById(R.id.btServerSyncClients));
        String done = screen.getString(R.string.msg_data_sync_success);
        // The sync is done when the latest toast shows msg_data_sync_success; its text is compared
        // exactly.
        waitFor("the client sync", () -> done.equals(ShadowToast.getTextOfLatestToast()));
        assertEquals(3, localClients());
        // A search for "Алфа" must find a client whose client_number column is "1002".
        try (Cursor c = LocalDatabase.getClientsVals("Алфа")) {
            assertTrue(c.moveToFirst());
            assertEquals("1002", c.getString(c.getColumnIndex("client_number")));
        }
    }

    @Test
    public void withoutSessionTheSyncIsRefused() throws Exception {
        // With empty validate data there is no session, and the sync is refused with the
        // err_operator_na dialog.
        app().setValidateData("");
        AdminSettingsActivity screen = start(AdminSettingsActivity.class);
        click(screen.findViewById(R.id.btServerSyncClients));
        TextView message = ShadowDialog.getLatestDialog().findViewById(android.R.id.message);
        assertEquals(screen.getString(R.string.err_operator_na), message.getText().toString());
    }

    @Test
    public void deletingTheLocalDatabaseWithAStoreResetEmptiesIt() throws Exception {
        loginAs("admin", "1234");
        chooseStore(1, "Основен склад", 2);
        AdminSettingsActivity screen = start(AdminSettingsActivity.class);
        click(screen.findViewById(R.id.btServerSyncClients));
        waitFor("the client sync", () -> screen.getString(R.string.msg_data_sync_success).equals(ShadowToast.getTextOfLatestToast()));
        assertEquals(3, localClients());

        click(screen.findViewById(R.id.btDeleteLocalDB));
        waitFor("the question", () -> ShadowDialog.getLatestDialog() instanceof AlertDialog);
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Confirming the reset must bring the store id back to 0 and leave an empty local
        // database.
        waitFor("the store reset", () -> app().getSubId() == 0);
        waitFor("the new local database", () -> {
            try {
                // The database may be mid-rebuild while polled, so any exception counts as not yet
                // and polling goes on.
                return localClients() == 0;
            } catch (Exception e) {
                return false;
            }
        });
        // Settings are reloaded from storage and the store id is still 0, so the reset was saved,
        // not only held in memory.
        GlobalSettings.LoadSettings(app());
        assertEquals(0, app().getSubId());
    }

    @Test
    public void debugLogRecordsTheTrafficAndCanBeOpenedAndDeleted() throws Exception {
        loginAs("admin", "1234");
        // the device's Documents folder (the log's path is fixed for the process, while Robolectric gives each test its own)
        new File(LogFile.mLogFileName).getParentFile().mkdirs();
        // The log is deleted first so its size starts at 0 and any later size comes from this
        // test's traffic.
        LogFile.deleteLogFile();
        ActivityController<AdminSettingsActivity> controller = Robolectric.buildActivity(AdminSettingsActivity.class).setup();
        AdminSettingsActivity screen = controller.get();
        CheckBox debug = screen.findViewById(R.id.cbLogDebugData);
        click(debug);
        // Turning debug on adds a network interceptor to the shared http client.
        assertFalse(ApiService.httpClient.networkInterceptors().isEmpty());

        click(screen.findViewById(R.id.btServerSyncClients));
        waitFor("the client sync", () -> screen.getString(R.string.msg_data_sync_success).equals(ShadowToast.getTextOfLatestToast()));
        // A non-zero log size after the sync shows the traffic was written to the log.
        assertTrue(LogFile.getFileSize() > 0);

        click(screen.findViewById(R.id.btOpenLogFile));
        assertEquals(ShowLogFile.class.getName(), shadowOf(screen).getNextStartedActivity().getComponent().getClassName());

        // The checkbox reaches GlobalSettings.logDebugData only on pause, so each toggle is
        // followed by pause and resume before and after the check.
        controller.pause();
        assertTrue(GlobalSettings.logDebugData);
        controller.resume();
        click(debug);
        controller.pause();
        assertFalse(GlobalSettings.logDebugData);
        controller.resume();

        click(screen.findViewById(R.id.btDeleteLogFile));
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
        // The log is emptied only after the confirmation's positive button, and idle lets the
        // deletion finish.
        assertEquals(0, LogFile.getFileSize());
    }

    @Test
    public void checkForUpdatesWithNoNewerPackageDoesNotLogIn() {
        // The login screen is started first, so it stays under the admin screen while the update
        // check runs.
        LoginActivity login = start(LoginActivity.class);
        AdminSettingsActivity screen = start(AdminSettingsActivity.class);
        click(screen.findViewById(R.id.btCheckForUpdates));
        waitFor("the update check", () -> {
            android.app.AlertDialog d = ShadowAlertDialog.getLatestAlertDialog();
            // The check is over once the dialog titled for the version check has been closed.
            return d != null && "Проверка за нова версия...".contentEquals(shadowOf(d).getTitle()) && !d.isShowing();
        });
        idle();
        Dialog latest = ShadowDialog.getLatestDialog();
        TextView message = latest.findViewById(android.R.id.message);
        // a login with the empty fields would have said so
        assertTrue(message == null || !login.getString(R.string.err_user_or_pass_na).contentEquals(message.getText()));
        assertFalse(login.hasUpdate);
    }
}
