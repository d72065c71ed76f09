/*
 * Checks the login screen's settings list: it must have exactly five rows, and a click on each row
 * must start the matching screen, in row order.
 */
package com.weltetia.ysandroid;

import android.content.Intent;
import android.widget.ListView;

import com.weltetia.ysandroid.application.configuration.DatabaseSettingsActivity;
import com.weltetia.ysandroid.application.configuration.server_configuration_src;
import com.weltetia.ysandroid.settings.general.AdminSettingsActivity;
import com.weltetia.ysandroid.settings.general.RegistrationSettingsActivity;
import com.weltetia.ysandroid.testing.AppTestBase;

import org.junit.Test;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

/** The settings menu of the login screen: every row opens its screen. */
public class GeneralSettingsActivityTest extends AppTestBase {

    @Test
    public void everyRowOpensItsScreen() {
        GeneralSettingsActivity screen = start(GeneralSettingsActivity.class);
        ListView rows = screen.findViewById(R.id.listView_Diagnostic);
        assertEquals(5, rows.getAdapter().getCount());

        // Rows 0 and 1 both open server_configuration_src, and only the isBackUpSettings extra
        // tells them apart: false for the main server and true for the backup.
        Class<?>[] opened = {server_configuration_src.class, server_configuration_src.class, AdminSettingsActivity.class,
                RegistrationSettingsActivity.class, DatabaseSettingsActivity.class};
        for (int i = 0; i < opened.length; i++) {
            shadowOf(rows).performItemClick(i);
            // idle runs the click's queued work so the started intent is recorded before it is
            // read.
            idle();
            Intent next = shadowOf(screen).getNextStartedActivity();
            assertEquals(opened[i].getName(), next.getComponent().getClassName());
            if (i < 2)
                assertEquals(i == 1, next.getBooleanExtra("isBackUpSettings", false));
        }
        // Opening the screens must not close the menu itself.
        assertFalse(screen.isFinishing());
    }
}
