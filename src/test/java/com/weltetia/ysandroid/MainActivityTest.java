/*
 * Drives the home screen's module list for a logged-in user and checks where each tap leads. Three
 * helpers find a module row by its name, find the showing dialog with a given message, and pull
 * started intents until one names a given activity class. The first test covers three cases in
 * order: no store chosen with two on the server, one store on the server, and a module the user
 * may not open. The second test rebuilds the screen and checks that the session and store survive,
 * then presses exit and checks which services stop, in order.
 */
package com.weltetia.ysandroid;

import android.content.DialogInterface;
import android.content.Intent;
import android.widget.ListAdapter;
import android.widget.ListView;

import com.google.gson.JsonArray;
import com.weltetia.ysandroid.application.GlobalSettings;
import com.weltetia.ysandroid.data_types.active_modules.ActiveModulesItemData;
import com.weltetia.ysandroid.modules.price_check.PriceCheckActivity;
import com.weltetia.ysandroid.settings.module.common.ModuleSettingsActivity;
import com.weltetia.ysandroid.testing.AppTestBase;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The home screen: store choice, the module right from the stand-in, and opening the module. */
public class MainActivityTest extends AppTestBase {

    /**
     * Scans the adapter rows from the top and returns the first index whose module name matches,
     * so a renamed or missing module fails here with a clear message instead of a tap on the wrong
     * row.
     */
    private static int position(ListView modules, String name) {
        ListAdapter adapter = modules.getAdapter();
        for (int i = 0; i < adapter.getCount(); i++)
            if (((ActiveModulesItemData) adapter.getItem(i)).getModuleName().equals(name)) return i;
        throw new AssertionError("no module " + name);
    }

    /** The showing dialog with this message: the click's progress dialog may come up after it. */
    private static android.app.AlertDialog shownWith(String message) {
        for (android.app.Dialog d : ShadowDialog.getShownDialogs()) {
            // Only dialogs still showing are read, so an earlier dismissed dialog with the same
            // text cannot match.
            android.widget.TextView text = d.isShowing() ? d.findViewById(android.R.id.message) : null;
            if (text != null && message.equals(text.getText().toString())) return (android.app.AlertDialog) d;
        }
        // Null means the dialog has not appeared yet, which is what the waitFor conditions test
        // against.
        return null;
    }

    /**
     * Each call consumes intents from the activity's started queue: non-matching intents and the
     * match itself are removed, so a later call will not see them again.
     */
    private Intent nextStarted(MainActivity screen, Class<?> cls) {
        for (Intent i; (i = shadowOf(screen).getNextStartedActivity()) != null; )
            if (cls.getName().equals(i.getComponent().getClassName())) return i;
        return null;
    }

    @Test
    public void opensAModuleOnlyWithAStoreAndTheServersRight() {
        loginAs("waiter", "1111");
        MainActivity screen = start(MainActivity.class);
        ListView modules = screen.findViewById(R.id.main_basicOps);
        // The waiter account is expected to see 13 module rows.
        assertEquals(13, modules.getAdapter().getCount());

        // no store and two on the server: the message, then the store settings
        shadowOf(modules).performItemClick(position(modules, "Проверка на цени"));
        String noStore = screen.getString(R.string.err_store_na);
        waitFor("the store message", () -> shownWith(noStore) != null);
        // The positive button's handler runs on the main looper, so idle() must run before the
        // started activity can be read.
        shownWith(noStore).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
        Intent settings = nextStarted(screen, ModuleSettingsActivity.class);
        assertNotNull(settings);
        // The extra asks the settings screen to open straight at the store sub-settings.
        assertTrue(settings.getBooleanExtra("open_sub_settings", false));

        // one store on the server: chosen at once, and the allowed module opens
        JsonArray subs = server.data.getAsJsonArray("subs");
        // Drops the second store from the server's data so that the next store request returns a
        // single entry.
        subs.remove(1);
        shadowOf(modules).performItemClick(position(modules, "Проверка на цени"));
        waitFor("the module", () -> nextStarted(screen, PriceCheckActivity.class) != null);
        // With one store left it is chosen without a prompt, so its id 1 becomes the session's
        // store.
        assertEquals(1, app().getSubId());

        // a module the stand-in does not allow this user
        shadowOf(modules).performItemClick(position(modules, "Ревизия"));
        // The expected text is matched exactly, including the double space before the module name.
        waitFor("the refusal", () -> shownWith("Нямате достъп до  модул Ревизия") != null);
    }

    @Test
    public void stateSurvivesRecreationAndExitStopsTheServices() {
        loginAs("admin", "1234");
        chooseStore(2, "Склад Бар", 1);
        // setup() runs the create, start and resume steps so the screen is live before it is
        // recreated.
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
        // The session token is kept before recreation; if it is still the same afterwards, no new
        // login took place.
        String token = app().getValidateData();
        controller.recreate();
        idle();
        assertEquals(token, app().getValidateData());
        assertEquals(2, app().getSubId());
        assertEquals("Склад Бар", app().getSubName());
        assertEquals("admin", app().getLogin_UserName());

        MainActivity screen = controller.get();
        while (shadowOf(app()).getNextStoppedService() != null) ;
        click(screen.findViewById(R.id.exit_activity));
        assertTrue(screen.isFinishing());
        // The order is checked: RestaurantOrderMonitors stops before EmenuOrders.
        assertEquals(RestaurantOrderMonitors.class.getName(), shadowOf(app()).getNextStoppedService().getComponent().getClassName());
        assertEquals(EmenuOrders.class.getName(), shadowOf(app()).getNextStoppedService().getComponent().getClassName());
    }
}
