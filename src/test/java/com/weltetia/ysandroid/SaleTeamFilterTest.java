/*
 * Turns on the order-monitor user filter with the ask flag set and an empty team, logs in, and
 * taps the sales module. The test then checks that a list dialog of users appears first. It picks
 * one user, confirms, and checks that the chosen user's id is saved as the filter, that the ask
 * flag stays on and that the sale screen starts. teamDialog finds that list dialog among the shown
 * dialogs, because a progress dialog may appear on top of it.
 */
package com.weltetia.ysandroid;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.widget.ListAdapter;
import android.widget.ListView;

import com.weltetia.ysandroid.application.GlobalSettings;
import com.weltetia.ysandroid.data_types.active_modules.ActiveModulesItemData;
import com.weltetia.ysandroid.modules.sale.SaleTestBase;
import com.weltetia.ysandroid.modules.sale.sell_activity_src;

import org.json.JSONArray;
import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Job: on the first sale after login with the team filter on, the home screen asks for the team and keeps it. */
public class SaleTeamFilterTest extends SaleTestBase {

    /** The showing list dialog: the click's progress dialog may come up after it. */
    private static AlertDialog teamDialog() {
        // Takes the first showing AlertDialog that has a list view; dialogs built without items
        // have none and are skipped.
        for (android.app.Dialog d : ShadowDialog.getShownDialogs())
            if (d.isShowing() && d instanceof AlertDialog && ((AlertDialog) d).getListView() != null) return (AlertDialog) d;
        return null;
    }

    @Test
    public void theFirstSaleAfterLoginAsksForTheTeam() throws Exception {
        // The filter is on, asking is on and the active team is empty, so the app has no team to
        // use and must ask.
        GlobalSettings.RestaurantGeneralSettings.setIsUserFilterOrderMonitor(true);
        GlobalSettings.RestaurantGeneralSettings.setAskForActiveUsersFilterOrderMonitor(true);
        GlobalSettings.RestaurantGeneralSettings.setActiveUsersFilterOrderMonitor(new JSONArray("[]"));
        // Setting isFirstOpen2 puts the app in its first-open-after-login state, which the team
        // question depends on.
        LoginActivity.isFirstOpen2 = true;
        keepSettings();
        loginAs("admin", "1234");
        MainActivity screen = start(MainActivity.class);
        ListView modules = screen.findViewById(R.id.main_basicOps);
        ListAdapter adapter = modules.getAdapter();
        // Stays -1 if no row has that name; the loop has no break, so with repeated names the last
        // match would be used.
        int sales = -1;
        for (int i = 0; i < adapter.getCount(); i++)
            if (((ActiveModulesItemData) adapter.getItem(i)).getModuleName().equals("Продажби")) sales = i;

        shadowOf(modules).performItemClick(sales);
        waitFor("the team dialog", () -> teamDialog() != null);
        AlertDialog team = teamDialog();
        ListView users = team.getListView();
        // Three users are listed, and row 1 is "waiter".
        assertEquals(3, users.getAdapter().getCount());
        assertEquals("waiter", users.getAdapter().getItem(1).toString());
        shadowOf(users).performItemClick(1);
        team.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();

        // The saved filter is a JSON array of user ids: choosing row 1 ("waiter") stores [2].
        assertEquals("[2]", GlobalSettings.RestaurantGeneralSettings.getActiveUsersFilterOrderMonitor().toString());
        // The ask flag is kept on, so the question is not switched off by answering it.
        assertTrue(GlobalSettings.RestaurantGeneralSettings.getAskActiveUsersFilterOrderMonitor());
        boolean opened = false;
        // Reads every started intent, and opened becomes true if any of them was for
        // sell_activity_src.
        for (Intent i; (i = shadowOf(screen).getNextStartedActivity()) != null; )
            opened |= sell_activity_src.class.getName().equals(i.getComponent().getClassName());
        assertTrue(opened);
    }
}
