/*
 * Checks the sale's table screen, sell_activity_src. After login and a group sync it must show two
 * saloons and four tables in the first saloon. A tap on a table starts sell_groups_src and sets
 * SellData's current table id. Table access follows the waiter-team filter in GlobalSettings, the
 * tables come back after recreation, and the refresh icon rewrites renamed goods in the local
 * database. tablesOfFirstSaloon is the shared wait for the loaded state; cached reads the local
 * stock cache directly.
 */
package com.weltetia.ysandroid.modules.sale;

import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.widget.GridView;
import android.widget.TextView;

import androidx.viewpager.widget.ViewPager;

import com.weltetia.ysandroid.R;
import com.weltetia.ysandroid.application.GlobalSettings;
import com.weltetia.ysandroid.application.local_database.LocalDatabase;

import org.json.JSONArray;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import org.junit.Before;
import org.junit.Test;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Job: open the sale, see the saloons and their tables, pick a table. */
public class SaleTablesTest extends SaleTestBase {

    @Before
    public void setUp() {
        loginAs("admin", "1234");
        syncGroups();
    }

    private GridView tablesOfFirstSaloon(sell_activity_src screen) {
        ViewPager pager = screen.findViewById(R.id.saloon_pager);
        // Waits for both saloons first; the grid is looked up afresh each round because it can be
        // null until the pager shows its first page.
        waitFor("the saloons", () -> pager.getAdapter() != null && pager.getAdapter().getCount() == 2);
        waitFor("the tables", () -> {
            GridView grid = screen.findViewById(R.id.sell_tables_listView);
            return grid != null && grid.getAdapter() != null && grid.getAdapter().getCount() == 4;
        });
        return screen.findViewById(R.id.sell_tables_listView);
    }

    @Test
    public void aFreeTableOpensTheSaleOfThatTable() {
        sell_activity_src screen = start(sell_activity_src.class);
        GridView grid = tablesOfFirstSaloon(screen);

        TextView name = grid.getAdapter().getView(0, null, grid).findViewById(R.id.sell_tables_txtTableName);
        assertEquals("Маса 1", name.getText().toString());
        TextView sum = grid.getAdapter().getView(2, null, grid).findViewById(R.id.sell_tables_txtSum);
        // The third table holds an open bill; its sum shows two decimals, the currency and a
        // trailing space.
        assertEquals("5.60 лв. ", sum.getText().toString());

        grid.performItemClick(grid.getAdapter().getView(0, null, grid), 0, 0);
        idle();

        Intent next = shadowOf(screen).getNextStartedActivity();
        assertNotNull(next);
        assertEquals(sell_groups_src.class.getName(), next.getComponent().getClassName());
        // Grid positions 0, 1 and 2 map to table ids 11, 12 and 13 in the seed.
        assertEquals(11, SellData.getTableInfo().getTableId());

        sell_groups_src first = start(sell_groups_src.class, next);
        // Finding the "Напитки" cell shows that the groups loaded for the first table.
        cell(first.findViewById(R.id.sale_base_groups_container), "Напитки");
        first.finish();

        // A second table in the session takes the groups from the cache, here while its screen is
        // still being created (as on a slow start): its own thread goes on to the bill's total.
        grid.performItemClick(grid.getAdapter().getView(1, null, grid), 1, 0);
        idle();
        ActivityController<sell_groups_src> second = keep(Robolectric.buildActivity(sell_groups_src.class,
                shadowOf(screen).getNextStartedActivity()).create());
        idle();
        TextView total = second.get().findViewById(R.id.sell_bill_items_counter);
        waitFor("the second table's bill total", () -> total.getText().length() > 0);
        // Only once the total has appeared does the rest of the lifecycle run, and the groups must
        // still show.
        second.start().postCreate(null).resume().visible();
        cell(second.get().findViewById(R.id.sale_base_groups_container), "Напитки");
        assertEquals(12, SellData.getTableInfo().getTableId());
    }

    @Test
    public void anotherWaitersTableOpensOnlyForATeamMember() throws Exception {
        // With the user filter on and only user 1 in the team, the table of the user "waiter" is
        // refused.
        GlobalSettings.RestaurantGeneralSettings.setIsUserFilterOrderMonitor(true);
        GlobalSettings.RestaurantGeneralSettings.setActiveUsersFilterOrderMonitor(new JSONArray("[1]"));
        keepSettings();
        sell_activity_src screen = start(sell_activity_src.class);
        GridView grid = tablesOfFirstSaloon(screen);

        grid.performItemClick(grid.getAdapter().getView(2, null, grid), 2, 0);
        Dialog refused = dialog();
        // The message is passed as the assertion text so that a failure shows it; it must name the
        // waiter and the team.
        assertTrue(message(refused), message(refused).contains("waiter"));
        assertTrue(message(refused), message(refused).contains("бригада"));
        press(refused, DialogInterface.BUTTON_POSITIVE);

        // Adding user 2 to the team lets the same table open after a confirmation question.
        GlobalSettings.RestaurantGeneralSettings.setActiveUsersFilterOrderMonitor(new JSONArray("[1,2]"));
        keepSettings();
        grid.performItemClick(grid.getAdapter().getView(2, null, grid), 2, 0);
        // Waits for a dialog other than the dismissed refusal, which is still the latest until the
        // question appears.
        waitFor("the question", () -> ShadowDialog.getLatestDialog() != refused);
        press(dialog(), DialogInterface.BUTTON_POSITIVE);

        Intent next = shadowOf(screen).getNextStartedActivity();
        assertEquals(sell_groups_src.class.getName(), next.getComponent().getClassName());
        assertEquals(13, SellData.getTableInfo().getTableId());
    }

    @Test
    public void theTablesComeBackWhenTheScreenIsRecreated() {
        ActivityController<sell_activity_src> c = keep(Robolectric.buildActivity(sell_activity_src.class).setup());
        tablesOfFirstSaloon(c.get());

        // recreate replaces the activity, and the same wait must then succeed on the new instance.
        c.recreate();
        idle();
        tablesOfFirstSaloon(c.get());
    }

    /** The name of a stock of group 1 in the app's local database. */
    private static boolean cached(String name) {
        try (Cursor c = LocalDatabase.getStocksVals(1, true)) {
            while (c.moveToNext())
                if (c.getString(c.getColumnIndex("name")).equals(name)) return true;
            return false;
        } catch (Exception e) {
            return false;
        }
    }

    @Test
    public void theRefreshIconResyncsTheGoods() {
        sell_activity_src screen = start(sell_activity_src.class);
        tablesOfFirstSaloon(screen);
        assertTrue(cached("Капучино"));
        // The server data is changed under the server's lock; stock 202 is renamed and
        // sale_row_version is raised to 2.
        synchronized (server) {
            for (com.google.gson.JsonElement e : server.data.getAsJsonArray("stocks"))
                if (e.getAsJsonObject().get("id").getAsInt() == 202) e.getAsJsonObject().addProperty("name", "Капучино голямо");
            server.data.addProperty("sale_row_version", 2);
        }

        click(screen.findViewById(R.id.refresh_table_data));

        waitFor("the renamed stock in the cache", () -> cached("Капучино голямо"));
        // The old name is gone, so the resync replaced the stock's row rather than adding a second
        // one.
        assertFalse(cached("Капучино"));
    }
}
