/*
 * Shared setup for the sale tests: before each test it sets the sale settings, picks store 1,
 * saves the settings and opens a fresh local database. After each test it waits for the sale
 * package's threads to end, destroys every screen it recorded, resets the notification poll flags
 * and fails the test if any app thread crashed. Screens go through start or keep so closeScreens
 * can reach them. The helpers wait for dialogs and press their buttons, open a table's sale
 * screen, find grid cells by name and read bill lines from the server's data under its lock.
 */
package com.weltetia.ysandroid.modules.sale;

import com.weltetia.ysandroid.EmenuOrders;
import com.weltetia.ysandroid.LoginActivity;
import com.weltetia.ysandroid.RestaurantOrderMonitors;
import com.weltetia.ysandroid.application.GlobalSettings;
import com.weltetia.ysandroid.application.local_database.LocalDatabase;
import com.weltetia.ysandroid.global_threads.IPrePosActions;
import com.weltetia.ysandroid.modules.sale.threads.syncGroupsStocks;
import com.weltetia.ysandroid.modules.sale.types.SaleTypes;
import com.weltetia.ysandroid.testing.AppTestBase;

import org.json.JSONArray;
import org.junit.After;
import org.junit.Before;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.AtomicBoolean;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.os.AsyncTask;
import android.widget.Button;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.weltetia.ysandroid.R;

import org.robolectric.shadows.ShadowDialog;

/** The sale jobs start in store 1 with the default sale settings, the groups and goods synced as the home screen does. */
public abstract class SaleTestBase extends AppTestBase {
    /**
     * Every controller started or kept during the test, in start order; closeScreens takes each of
     * them down.
     */
    private final List<ActivityController<?>> screens = new ArrayList<>();
    /** What the app's threads threw and did not catch: on a device each of these ends the app. */
    private final List<Throwable> crashes = java.util.Collections.synchronizedList(new ArrayList<>());

    /** Keeps the screen, so that it is closed after the test and leaves no listener behind. */
    @Override
    protected <T extends Activity> T start(Class<T> cls, Intent intent) {
        // setup runs create, start, postCreate, resume and visible; idle then lets the work those
        // steps posted run before the activity is handed back.
        ActivityController<T> c = Robolectric.buildActivity(cls, intent).setup();
        screens.add(c);
        idle();
        return c.get();
    }

    protected <T extends Activity> ActivityController<T> keep(ActivityController<T> c) {
        screens.add(c);
        return c;
    }

    /** The screen comes back to the front, as after a screen it started closes. */
    protected void backTo(Activity screen) {
        // The screen is matched by identity; pausing then resuming it makes it run its onResume
        // work again.
        for (ActivityController<?> c : screens)
            if (c.get() == screen) {
                c.pause().resume();
                idle();
                return;
            }
        // An activity not recorded here has no controller to drive, so the test fails at once.
        throw new AssertionError("not started here: " + screen);
    }

    @After
    public void closeScreens() {
        // a refresh the screens started still talks to this test's stand-in and shows its outcome here,
        // not as a dialog in a later test
        waitFor("the sale's threads to end", () -> Thread.getAllStackTraces().entrySet().stream()
                .noneMatch(t -> t.getKey() != Thread.currentThread() && java.util.Arrays.stream(t.getValue())
                        .anyMatch(f -> f.getClassName().startsWith("com.weltetia.ysandroid.modules.sale."))));
        for (ActivityController<?> c : screens) {
            try {
                // Each screen goes through pause, stop and destroy in lifecycle order.
                c.pause().stop().destroy();
            } catch (RuntimeException ignored) {
                // a screen that finished itself is gone already
            }
        }
        // the sale screens pause the notification polls while they are open
        EmenuOrders.getData = new AtomicBoolean(true);
        RestaurantOrderMonitors.getData = new AtomicBoolean(true);
        // The handler set in saleDefaults is removed before the check, so later tests do not add
        // to this list.
        Thread.setDefaultUncaughtExceptionHandler(null);
        // Only the first crash is attached as the cause, and the test fails even when all its
        // assertions passed.
        if (!crashes.isEmpty()) throw new AssertionError("the app crashed", crashes.get(0));
    }

    @Before
    public void saleDefaults() throws Exception {
        // Installed first, so a crash during the rest of this setup is recorded too; it sees only
        // exceptions no thread caught.
        Thread.setDefaultUncaughtExceptionHandler((thread, e) -> crashes.add(e));
        GlobalSettings.RestaurantGeneralSettings.setGoodsInputQuantity(false);
        GlobalSettings.RestaurantGeneralSettings.setEmenuActiveModule(false);
        GlobalSettings.RestaurantGeneralSettings.setOrderMonitorActiveModule(false);
        GlobalSettings.RestaurantGeneralSettings.setIsUserFilterOrderMonitor(false);
        GlobalSettings.RestaurantGeneralSettings.setAutoOpenClientDialog(false);
        GlobalSettings.RestaurantGeneralSettings.setBuffShowBarcodeField(false);
        GlobalSettings.RestaurantGeneralSettings.setGroupElementsMode(SaleTypes.ViewElementsMode.SCROLLING);
        GlobalSettings.RestaurantGeneralSettings.setGoodElementsMode(SaleTypes.ViewElementsMode.SCROLLING);
        GlobalSettings.RestaurantGeneralSettings.setActivePayTypes(new JSONArray("[0,1,2,3]"));
        chooseStore(1, "Основен склад", 2);
        // The app reloads its stored settings now and then (every 80 server calls): store these.
        GlobalSettings.SaveSettings(app());
        sell_activity_src.isSynced = true;
        // The local database of an earlier test is closed: open this test's one, as the app does on start.
        LocalDatabase.CreateDatabase(app(), true);
        idle();
    }

    /** Stores the settings a test has set, as the settings screens do, so that the app's reload of them keeps them. */
    protected void keepSettings() {
        GlobalSettings.SaveSettings(app());
    }

    /** The groups and goods sync the home screen starts after login. */
    protected void syncGroups() {
        // A one-element array lets the anonymous callback hand the error out to this method.
        final String[] error = {null};
        // Reset first, so the wait below cannot pass on a flag left set by an earlier test.
        LoginActivity.hasGroupsLoaded = false;
        new syncGroupsStocks(new IPrePosActions<String>() {
            @Override public void PreAction() { }
            @Override public void PostAction(String result) { }
            @Override public void ErrorAction(String e) { error[0] = e; }
        }, app()).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, true);
        // The wait ends on either outcome, and an error becomes a failed assertion instead of a
        // timeout.
        waitFor("the groups sync", () -> LoginActivity.hasGroupsLoaded || error[0] != null);
        if (error[0] != null) throw new AssertionError("groups sync failed: " + error[0]);
    }

    /** The dialog shown last, once it is showing. */
    protected Dialog dialog() {
        // Waits until the latest dialog is showing, since an AlertDialog's buttons are only
        // available once it has been shown.
        waitFor("a dialog", () -> ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().isShowing());
        return ShadowDialog.getLatestDialog();
    }

    protected String message(Dialog d) {
        return ((TextView) d.findViewById(android.R.id.message)).getText().toString();
    }

    /** Presses a button (DialogInterface.BUTTON_*) of an AlertDialog of either kind. */
    protected void press(Dialog d, int which) {
        // The two AlertDialog classes are unrelated types, so the dialog is cast to whichever it
        // is; any other Dialog fails with a ClassCastException.
        Button b = d instanceof androidx.appcompat.app.AlertDialog
                ? ((androidx.appcompat.app.AlertDialog) d).getButton(which)
                : ((android.app.AlertDialog) d).getButton(which);
        b.performClick();
        // idle lets the work the click posted run before the test goes on.
        idle();
    }

    /** Opens the sale of a table as the table grid does after a tap. */
    protected sell_groups_src openTable(int id, String name) {
        SellData.SetTableData(app(), id, name, 0, 0);
        // The stack is cleared and given only the root entry -1, whatever an earlier test left in
        // this shared state.
        SellData.groupsStack.clear();
        SellData.groupsStack.add(new SellDataInfo(-1, "Групи"));
        return start(sell_groups_src.class);
    }

    /** The view of the item with this name among the laid out cells of a groups or goods grid. */
    protected View cell(ViewGroup container, String name) {
        final View[] found = {null};
        waitFor("the cell " + name, () -> {
            RecyclerView grid = container.findViewById(R.id.view_scroller);
            if (grid == null) return false;
            // Without a layout pass the RecyclerView has no child views, so it is measured and
            // laid out at 1080 wide and up to 1600 high; only cells laid out within that height
            // are searched.
            grid.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY),
                    View.MeasureSpec.makeMeasureSpec(1600, View.MeasureSpec.AT_MOST));
            grid.layout(0, 0, 1080, grid.getMeasuredHeight());
            for (int i = 0; i < grid.getChildCount(); i++) {
                TextView text = grid.getChildAt(i).findViewById(R.id.sell_stock_view_name);
                // contentEquals compares with the CharSequence as it is, which need not be a
                // String.
                if (text != null && name.contentEquals(text.getText())) {
                    found[0] = grid.getChildAt(i);
                    return true;
                }
            }
            return false;
        });
        return found[0];
    }

    /** The lines of a bill in the stand-in. */
    protected JsonArray serverLines(int tableId, int accountId) {
        synchronized (server) {
            for (JsonElement e : server.data.getAsJsonArray("sell_buffers")) {
                JsonObject b = e.getAsJsonObject();
                // The first bill matching both table and account is returned as a deep copy, so
                // the caller reads it outside the lock without later changes showing; no match
                // gives an empty array.
                if (b.get("table_id").getAsInt() == tableId && b.get("account_id").getAsInt() == accountId)
                    return b.getAsJsonArray("lines").deepCopy();
            }
            return new JsonArray();
        }
    }
}
