package com.weltetia.ysandroid;

import android.content.Intent;
import android.os.Bundle;
import android.widget.ListView;

import com.weltetia.stub.StubServer;
import com.weltetia.ysandroid.application.GlobalSettings;
import com.weltetia.ysandroid.testing.AppTestBase;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** During work the main server stops answering: the app moves to the backup, or back to the login without one. */
public class ServerFailoverTest extends AppTestBase {
    static final String LOGIN_DB = "127.0.0.1:C:\\Program Files (x86)\\Server\\Data\\LOGIN.FDB";
    static final String SHOP_DB = "C:\\Program Files (x86)\\Server\\Data\\SHOP.FDB";

    private StubServer backup;

    @Before
    public void databases() {
        GlobalSettings.LoginSettings.SetDbSettings("127.0.0.1", LOGIN_DB);
        GlobalSettings.LoginSettings.SetDbSettingsBackup("127.0.0.1", LOGIN_DB);
        GlobalSettings.DBSettings.SetDbSettingsBackup("127.0.0.1", SHOP_DB, 2);
        GlobalSettings.SaveSettings(app());
    }

    @After
    public void stopBackup() {
        if (backup != null) backup.stop();
    }

    /**
     * Taps a module on the home screen with no store chosen, which asks the server for the stores.
     * Before that the home screen has been in the background once (another screen on top), as in work.
     */
    private MainActivity askForStores() {
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
        controller.pause().stop().saveInstanceState(new Bundle()).restart().start().resume();
        idle();
        MainActivity home = controller.get();
        ListView modules = home.findViewById(R.id.main_basicOps);
        shadowOf(modules).performItemClick(0);
        return home;
    }

    @Test
    public void ioFailureMovesTheSessionToTheBackup() throws Exception {
        loginAs("admin", "1234");
        String token = app().getValidateData();
        backup = new StubServer();
        int backupPort = backup.start(0);
        // both servers work on the same sessions (the test's own call)
        backup.sessions.putAll(server.sessions);
        GlobalSettings.ServerSettings.SetServerSettingsBackup("127.0.0.1", String.valueOf(backupPort));
        server.stop();

        askForStores();
        waitFor("the new session", () -> !token.equals(app().getValidateData()));
        String moved = app().getValidateData();
        assertTrue(backup.sessions.containsKey(moved));
        assertFalse(backup.sessions.containsKey(token));
        assertEquals(SHOP_DB, backup.sessions.get(moved).get("database_path").getAsString());
        // the backup's answer marks it as the connected server
        assertEquals(2, YsMobileApp.connectedServer);
        // the tap's stores request ends and shows its outcome in this test, not in the next one
        waitFor("the stores request", () -> Thread.getAllStackTraces().values().stream()
                .flatMap(java.util.Arrays::stream).noneMatch(f -> f.getClassName().endsWith(".SubsThread")));
        idle();
    }

    @Test
    public void withoutBackupTheLoginOpensWithTheError() {
        loginAs("admin", "1234");
        GlobalSettings.ServerSettings.SetServerSettingsBackup("", "");
        server.stop();

        askForStores();
        waitFor("the login screen", () -> {
            Intent next = shadowOf(app()).peekNextStartedActivity();
            return next != null && LoginActivity.class.getName().equals(next.getComponent().getClassName());
        });
        Intent login = shadowOf(app()).getNextStartedActivity();
        assertNotNull(login.getStringExtra("Error"));
        assertTrue(login.getBooleanExtra("isMain", false));
        assertFalse(login.getBooleanExtra("hasBackup", true));
    }
}
