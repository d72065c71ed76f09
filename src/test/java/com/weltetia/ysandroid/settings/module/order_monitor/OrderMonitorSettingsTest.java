/*
 * Tests the order monitor settings screen. Its work-place spinners are filled from the server, and
 * the status checkboxes and spinner choices must reach GlobalSettings.OrderMonitorSettings when
 * the screen is left. Each test builds the activity with an ActivityController so that pause, stop
 * and destroy can be run by hand before the globals are read.
 */
package com.weltetia.ysandroid.settings.module.order_monitor;

import android.widget.CheckBox;
import android.widget.Spinner;

import com.weltetia.ysandroid.R;
import com.weltetia.ysandroid.application.GlobalSettings;
import com.weltetia.ysandroid.testing.AppTestBase;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

/** Order monitor settings: statuses and work places, saved on leaving. */
public class OrderMonitorSettingsTest extends AppTestBase {

    @Before
    public void setUp() {
        // These globals are static and outlive the previous test's application, so both tests
        // start from all statuses on and work place 0.
        GlobalSettings.OrderMonitorSettings.setStatus0(true);
        GlobalSettings.OrderMonitorSettings.setStatus1(true);
        GlobalSettings.OrderMonitorSettings.setStatus2(true);
        GlobalSettings.OrderMonitorSettings.setWorkPlaceStatus0(0);
    }

    @Test
    public void workPlaceAndStatusesAreSavedOnLeaving() {
        loginAs("admin", "1234");
        ActivityController<OrderMonitorSettings> c = Robolectric.buildActivity(OrderMonitorSettings.class).setup();
        idle();
        OrderMonitorSettings screen = c.get();

        Spinner kitchenPlace = screen.findViewById(R.id.status_0_spinner);
        // Three entries are expected: an all-places entry at position 0, followed by the server's
        // work places, with the kitchen at position 1.
        assertEquals(3, kitchenPlace.getCount());
        assertEquals("Кухня", kitchenPlace.getItemAtPosition(1).toString());
        kitchenPlace.setSelection(1);
        idle();
        click(screen.findViewById(R.id.oprder_monitor_status_1));
        assertFalse(((CheckBox) screen.findViewById(R.id.oprder_monitor_status_1)).isChecked());
        // Unticking status 1 must also disable its spinner, so no work place can be picked while
        // that status is off.
        assertFalse(screen.findViewById(R.id.status_1_spinner).isEnabled());

        // The asserts come after pause, stop and destroy because the screen saves on leaving.
        c.pause().stop().destroy();
        assertEquals(Integer.valueOf(1), GlobalSettings.OrderMonitorSettings.getWorkPlaceStatus0());
        assertFalse(GlobalSettings.OrderMonitorSettings.isStatus1());
    }

    @Test
    public void failedWorkPlaceListLeavesOnlyAllWorkPlaces() {
        // no session: the stand-in refuses the work place list
        app().setValidateData("");
        ActivityController<OrderMonitorSettings> c = Robolectric.buildActivity(OrderMonitorSettings.class).setup();
        idle();
        Spinner kitchenPlace = c.get().findViewById(R.id.status_0_spinner);
        // With the list refused, only the all-places entry is left. Destroying the screen must
        // then store 0, the position of that entry.
        assertEquals(1, kitchenPlace.getCount());
        c.pause().stop().destroy();
        assertEquals(Integer.valueOf(0), GlobalSettings.OrderMonitorSettings.getWorkPlaceStatus0());
    }
}
