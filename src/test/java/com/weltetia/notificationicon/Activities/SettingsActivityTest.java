/*
 * Starts the print service, waits until its port accepts connections, and opens the settings panel
 * with the ongoing notification's saved intent, as a tap on that notification would. From the
 * panel the test checks that each task row starts its screen, that the log screen shows and
 * deletes an entry, and that minimize finishes the panel. Exit must start ActivityClean, which has
 * to clear the server field, remove the notification, stop ServiceSocket and let the port close.
 * The process-ending call during that cleanup is refused by a temporary security manager so the
 * test runner keeps running.
 */
package com.weltetia.notificationicon.Activities;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.webkit.WebView;
import android.widget.TextView;

import com.weltetia.notificationicon.ActivityClean;
import com.weltetia.notificationicon.GlobalData;
import com.weltetia.notificationicon.R;
import com.weltetia.notificationicon.ServiceSocket;
import com.weltetia.notificationicon.WS_Server;
import com.weltetia.notificationicon.testing.PrintTestBase;

import org.junit.Test;
import org.robolectric.Robolectric;

import java.io.IOException;
import java.net.Socket;
import java.security.Permission;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The print-server panel, opened from the printing part's ongoing notification. */
public class SettingsActivityTest extends PrintTestBase {

    /**
     * Tries a plain TCP connection to loopback port 9015; any I/O error counts as not answering,
     * and try-with-resources closes the probe at once.
     */
    private static boolean serverAnswers() {
        try (Socket ignored = new Socket("127.0.0.1", 9015)) {
            return true;
        } catch (IOException e) {
            return false;
        }
    }

    @Test
    public void panelOpensItsScreensShowsTheLogAndExits() {
        runPrintService();
        waitFor("the print server", SettingsActivityTest::serverAnswers);
        NotificationManager notifications = (NotificationManager) app().getSystemService(Context.NOTIFICATION_SERVICE);
        // Notification 1 must carry the ongoing flag; its content intent is the one the panel is
        // started with here and again below.
        Notification ongoing = shadowOf(notifications).getNotification(1);
        assertTrue((ongoing.flags & Notification.FLAG_ONGOING_EVENT) != 0);
        Intent opened = shadowOf(ongoing.contentIntent).getSavedIntent();
        SettingsActivity panel = start(SettingsActivity.class, opened);
        assertTrue(((TextView) panel.findViewById(R.id.tvAppVersion)).getText().toString().startsWith("Application version: "));

        int[] rows = {R.id.settings_tasks_fiscal_reports, R.id.settings_tasks_printer, R.id.settings_tasks_error};
        Class<?>[] screens = {FiscalReportsActivity.class, PrintersSetupActivity.class, ErrorActivity.class};
        // rows and screens are parallel arrays, so row i must start screens[i];
        // getNextStartedActivity consumes each intent, so each pass sees only the one its own
        // click started.
        for (int i = 0; i < rows.length; i++) {
            click(panel.findViewById(rows[i]));
            assertEquals(screens[i].getName(), shadowOf(panel).getNextStartedActivity().getComponent().getClassName());
        }

        // The print log, and its delete button.
        GlobalData.writeToLog("Принтерът не отговаря");
        // The entry is written before the log screen opens, so the first page it loads already
        // contains it.
        ErrorActivity log = start(ErrorActivity.class);
        WebView page = log.findViewById(R.id.activity_error_main_text);
        assertTrue(shadowOf(page).getLastLoadData().data.contains("Принтерът не отговаря"));
        click(log.findViewById(R.id.activity_error_delete));
        // The delete button loads the page again, and the last loaded data no longer has the
        // entry.
        assertFalse(shadowOf(page).getLastLoadData().data.contains("Принтерът не отговаря"));

        click(panel.findViewById(R.id.settings_tasks_minimize));
        assertTrue(panel.isFinishing());

        // A second panel is opened because the first one is already finishing.
        panel = start(SettingsActivity.class, opened);
        click(panel.findViewById(R.id.settings_tasks_exit));
        Intent exit = shadowOf(panel).getNextStartedActivity();
        assertEquals(ActivityClean.class.getName(), exit.getComponent().getClassName());
        // The exit ends the process; here the host keeps the test's process and only refuses that.
        SecurityManager host = System.getSecurityManager();
        // checkPermission is overridden to allow everything, so installing this manager and
        // putting the old one back are not themselves refused; only checkExit throws.
        System.setSecurityManager(new SecurityManager() {
            @Override
            public void checkPermission(Permission perm) {
            }

            @Override
            public void checkExit(int status) {
                throw new SecurityException("the test's process stays");
            }
        });
        try {
            // The finally puts the runner's own security manager back even when create throws.
            Robolectric.buildActivity(ActivityClean.class, exit).create();
        } finally {
            System.setSecurityManager(host);
        }
        // These checks run once create has returned; the port is polled afterwards because it may
        // still take connections when the cleanup calls return.
        assertNull(WS_Server.mAsyncHttpServer);
        assertNull(shadowOf(notifications).getNotification(1));
        assertEquals(ServiceSocket.class.getName(), shadowOf(app()).getNextStoppedService().getComponent().getClassName());
        waitFor("the print server to stop", () -> !serverAnswers());
    }
}
