/*
 * Drives the database settings screen against the test server: entering a login database, loading
 * the work databases it offers, testing both connections, and saving. The success test checks that
 * the saved values land in GlobalSettings and survive a reload from storage. The failure test
 * checks that an unknown login database fails its test, leaves no work database selected, and
 * blocks the save.
 */
package com.weltetia.ysandroid.application.configuration;

import android.app.Activity;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.SpinnerAdapter;

import com.weltetia.ysandroid.R;
import com.weltetia.ysandroid.application.GlobalSettings;
import com.weltetia.ysandroid.data_types.global.WorkDatabase;
import com.weltetia.ysandroid.testing.AppTestBase;

import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import static com.weltetia.ysandroid.application.configuration.ServerConfigurationTest.dialogMessage;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Login database and work database: listed and tested on the stand-in, saved into GlobalSettings. */
public class DatabaseSettingsActivityTest extends AppTestBase {
    /**
     * The login value is host, colon, file path; after saving, the whole string is kept as the
     * path and the part before the first colon as the IP address.
     */
    static final String LOGIN_DB = "127.0.0.1:C:\\Program Files (x86)\\Server\\Data\\LOGIN.FDB";
    /**
     * This is the path expected for the work database chosen at position 1.
     */
    static final String SHOP_DB = "C:\\Program Files (x86)\\Server\\Data\\SHOP.FDB";

    @Test
    public void listsTestsAndSavesTheDatabases() {
        DatabaseSettingsActivity screen = start(DatabaseSettingsActivity.class);
        EditText login = screen.findViewById(R.id.txtLoginDB);
        Spinner work = screen.findViewById(R.id.txtDatabaseDB);
        login.setText(LOGIN_DB);

        click(screen.findViewById(R.id.btLoadWorkDatabases));
        // The test server offers two work databases for this login database.
        waitFor("the work databases", () -> work.getAdapter() != null && work.getAdapter().getCount() == 2);

        // a good login database test lists the work databases again
        SpinnerAdapter listed = work.getAdapter();
        click(screen.findViewById(R.id.btTestLoginConnection));
        String loginOk = screen.getString(R.string.conn_login_success);
        // dialogMessage returns null until a showing dialog has a message, so polling waits for
        // the success text to appear.
        waitFor("the login database test", () -> loginOk.equals(dialogMessage()));
        ShadowDialog.getLatestDialog().dismiss();
        waitFor("the work databases again", () -> work.getAdapter() != listed);

        // Position 1 is the second of the two listed databases, and its name is checked before its
        // connection is tested.
        work.setSelection(1);
        assertEquals("Магазин", ((WorkDatabase) work.getSelectedItem()).getName());
        click(screen.findViewById(R.id.btTestDBConnection));
        String workOk = screen.getString(R.string.conn_DB_success);
        waitFor("the work database test", () -> workOk.equals(dialogMessage()));
        ShadowDialog.getLatestDialog().dismiss();

        click(screen.findViewById(R.id.btnServerSaveDB));
        // A good save ends with RESULT_OK and the screen closing.
        assertEquals(Activity.RESULT_OK, shadowOf(screen).getResultCode());
        assertTrue(screen.isFinishing());
        assertEquals(LOGIN_DB, GlobalSettings.LoginSettings.getDbPath());
        assertEquals("127.0.0.1", GlobalSettings.LoginSettings.getIpAddress());
        assertEquals(SHOP_DB, GlobalSettings.DBSettings.getDbPath());
        // getDbCode holds the code of the selected work database, 2 here.
        assertEquals(2, GlobalSettings.DBSettings.getDbCode());

        // The in-memory work settings are cleared and then reloaded, which proves the path comes
        // from persisted storage and not from the static fields the save set.
        GlobalSettings.DBSettings.SetDbSettings("", "", 0);
        GlobalSettings.LoadSettings(app());
        assertEquals(SHOP_DB, GlobalSettings.DBSettings.getDbPath());
    }

    @Test
    public void unknownLoginDatabaseTestsFalseAndSavesNothing() {
        DatabaseSettingsActivity screen = start(DatabaseSettingsActivity.class);
        EditText login = screen.findViewById(R.id.txtLoginDB);
        // The test server does not know this path, so the login test must report failure.
        login.setText("127.0.0.1:C:\\Data\\NONE.FDB");

        click(screen.findViewById(R.id.btTestLoginConnection));
        String failed = screen.getString(R.string.conn_login_failed);
        waitFor("the failed test", () -> failed.equals(dialogMessage()));
        ShadowDialog.getLatestDialog().dismiss();

        click(screen.findViewById(R.id.btLoadWorkDatabases));
        // Loading work databases for the unknown path brings the server's error back as a toast
        // that names the file, and the spinner keeps no selection.
        waitFor("the stand-in's error", () -> ShadowToast.getTextOfLatestToast() != null
                && ShadowToast.getTextOfLatestToast().contains("NONE.FDB"));
        assertEquals(null, ((Spinner) screen.findViewById(R.id.txtDatabaseDB)).getSelectedItem());

        // Saving with no work database shows the not-available error, keeps the screen open and
        // leaves the stored work path empty.
        click(screen.findViewById(R.id.btnServerSaveDB));
        assertEquals(screen.getString(R.string.err_work_database_na), dialogMessage());
        assertFalse(screen.isFinishing());
        assertEquals("", GlobalSettings.DBSettings.getDbPath());
    }
}
