/*
 * Checks that unchecking a module on the settings screen is saved and takes effect elsewhere. The
 * flow logs in, drives the settings screen through a controller so its lifecycle can be ended on
 * demand, finds the REVISION row by module id, and clicks its checkbox. It then tears the screen
 * down and reopens both the home screen and the settings screen, so both read the saved choice.
 */
package com.weltetia.ysandroid.activities_ys.settings;

import android.view.View;
import android.widget.CheckBox;
import android.widget.ListAdapter;
import android.widget.ListView;

import com.weltetia.ysandroid.MainActivity;
import com.weltetia.ysandroid.R;
import com.weltetia.ysandroid.data_types.active_modules.ActiveModulesItemData;
import com.weltetia.ysandroid.testing.AppTestBase;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

/** The modules shown on the home screen: unchecked ones are saved and left out there. */
public class ActiveModulesActivityTest extends AppTestBase {

    @Test
    public void uncheckedModuleLeavesTheHomeList() {
        loginAs("admin", "1234");
        ActivityController<ActiveModulesActivity> controller = Robolectric.buildActivity(ActiveModulesActivity.class).setup();
        ListView list = controller.get().findViewById(R.id.active_modules_lvItems);
        // The adapter is filled asynchronously, so the test polls until all 13 rows are present
        // instead of reading the list right after setup.
        waitFor("the modules", () -> list.getAdapter() != null && list.getAdapter().getCount() == 13);

        ListAdapter adapter = list.getAdapter();
        // The index found here is reused at the end on the reopened screen, so both lists must
        // keep the same row order.
        int revision = -1;
        for (int i = 0; i < adapter.getCount(); i++)
            if (((ActiveModulesItemData) adapter.getItem(i)).getModuleID() == ActiveModulesItemData.MODULE.REVISION) revision = i;
        // A detached row view is built for the REVISION position, so the checkbox click does not
        // depend on that row being laid out on screen.
        View row = adapter.getView(revision, null, list);
        ((CheckBox) row.findViewById(R.id.active_modules_item_cb)).performClick();
        // Pausing, stopping and destroying lets the screen finish its lifecycle before the home
        // screen reads the saved choice.
        controller.pause().stop().destroy();

        MainActivity home = start(MainActivity.class);
        ListView modules = home.findViewById(R.id.main_basicOps);
        // Of 13 modules, 1 was unchecked, which leaves 12 on the home list.
        assertEquals(12, modules.getAdapter().getCount());
        for (int i = 0; i < modules.getAdapter().getCount(); i++)
            assertFalse(((ActiveModulesItemData) modules.getAdapter().getItem(i)).getModuleID() == ActiveModulesItemData.MODULE.REVISION);

        // the settings screen still lists it, unchecked
        ActiveModulesActivity again = start(ActiveModulesActivity.class);
        ListView listAgain = again.findViewById(R.id.active_modules_lvItems);
        waitFor("the modules", () -> listAgain.getAdapter() != null && listAgain.getAdapter().getCount() == 13);
        // The module is still listed at the same position, but it is now unchecked.
        assertFalse(((ActiveModulesItemData) listAgain.getAdapter().getItem(revision)).isChecked());
    }
}
