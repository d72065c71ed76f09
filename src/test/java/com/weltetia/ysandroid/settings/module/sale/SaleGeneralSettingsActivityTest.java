/*
 * Tests the sale's general settings screen in two jobs. The first fills in several goods and
 * payment options and saves them. It then overwrites one value in memory and reloads
 * GlobalSettings, which proves the values were stored, and opens a table to check that the sale
 * uses the paged goods fragment. The second turns on the e-menu module and follows the
 * table-picking intent into sell_activity_src's table grid. There, tapping a table must toggle it
 * in the e-menu table list, both in GlobalSettings and in shared preferences.
 */
package com.weltetia.ysandroid.settings.module.sale;

import android.content.Context;
import android.content.Intent;
import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.RadioButton;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.viewpager.widget.ViewPager;

import com.weltetia.ysandroid.R;
import com.weltetia.ysandroid.application.GlobalSettings;
import com.weltetia.ysandroid.modules.sale.SaleTestBase;
import com.weltetia.ysandroid.modules.sale.fragments.SalePagerFragment;
import com.weltetia.ysandroid.modules.sale.sell_activity_src;
import com.weltetia.ysandroid.modules.sale.sell_groups_src;
import com.weltetia.ysandroid.modules.sale.types.SaleTypes;

import org.junit.Before;
import org.junit.Test;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Job: the sale settings are kept in the app's settings and the sale screens work by them. */
public class SaleGeneralSettingsActivityTest extends SaleTestBase {

    @Before
    public void setUp() {
        // Every job here needs a session, so the login runs before each test.
        loginAs("admin", "1234");
    }

    @Test
    public void savedOptionsAreKeptAndReadByTheSale() {
        SaleGeneralSettingsActivity screen = start(SaleGeneralSettingsActivity.class);
        // no table picked yet means all tables
        assertEquals("Всички маси", ((TextView) screen.findViewById(R.id.emenu_active_tables)).getText().toString());
        assertEquals("Всички маси", ((TextView) screen.findViewById(R.id.order_monitor_active_tables)).getText().toString());
        ((EditText) screen.findViewById(R.id.goods_max_font_size)).setText("20");
        ((EditText) screen.findViewById(R.id.goods_columns_count)).setText("2");
        ((CheckBox) screen.findViewById(R.id.goods_input_quantity_checkBox)).setChecked(true);
        ((RadioButton) screen.findViewById(R.id.goods_mode_pagination)).setChecked(true);
        ((Spinner) screen.findViewById(R.id.defaultPayType)).setSelection(1);
        // Idling runs any work posted by these field changes before the save reads the fields.
        idle();
        click(screen.findViewById(R.id.options_save_button));
        assertTrue(screen.isFinishing());

        // what the sale reads, also after the settings are loaded again from storage
        GlobalSettings.RestaurantGeneralSettings.setGoodsColumnsCount(5);
        GlobalSettings.LoadSettings(app());
        assertEquals(2, GlobalSettings.RestaurantGeneralSettings.getGoodsColumnsCount());
        assertEquals(20, GlobalSettings.RestaurantGeneralSettings.getGoodsMaxFontSize());
        // The test sets only the maximum font size, 20, and expects a minimum of 19.
        assertEquals(19, GlobalSettings.RestaurantGeneralSettings.getGoodsMinFontSize());
        assertTrue(GlobalSettings.RestaurantGeneralSettings.isGoodsInputQuantity());
        assertEquals(SaleTypes.ViewElementsMode.PAGINATION, GlobalSettings.RestaurantGeneralSettings.getGoodElementsMode());
        assertEquals(1, GlobalSettings.RestaurantGeneralSettings.getDefaultPayType());

        syncGroups();
        sell_groups_src sale = openTable(11, "Маса 1");
        // Pagination mode is expected to make the sale show its goods in a SalePagerFragment under
        // this tag.
        assertTrue(sale.getSupportFragmentManager().findFragmentByTag("restaurant_goods_fragment_name") instanceof SalePagerFragment);
    }

    @Test
    public void eMenuTablesArePickedOnTheTableGrid() {
        syncGroups();
        SaleGeneralSettingsActivity screen = start(SaleGeneralSettingsActivity.class);
        click(screen.findViewById(R.id.active_emenu_module));
        assertEquals(View.VISIBLE, screen.findViewById(R.id.eMenuSelectLayout).getVisibility());
        click(screen.findViewById(R.id.emenu_active_tables));
        Intent tablesRequest = shadowOf(screen).getNextStartedActivity();
        // The tables request is checked for settingsModule 1 and then used unchanged to start the
        // table grid below.
        assertEquals(1, tablesRequest.getIntExtra("settingsModule", -1));

        sell_activity_src tables = start(sell_activity_src.class, tablesRequest);
        ViewPager pager = tables.findViewById(R.id.saloon_pager);
        GridView[] grid = {null};
        waitFor("the tables", () -> {
            grid[0] = tables.findViewById(R.id.sell_tables_listView);
            // The grid lives inside the pager's page, so the wait needs both the pager adapter and
            // the grid adapter with four tables.
            return pager.getAdapter() != null && grid[0] != null && grid[0].getAdapter() != null && grid[0].getAdapter().getCount() == 4;
        });
        // The item click is given the view built for position 1, the table expected to have id 12.
        grid[0].performItemClick(grid[0].getAdapter().getView(1, null, grid[0]), 1, 0);
        idle();
        assertEquals("[{\"table_id\":12}]", GlobalSettings.RestaurantGeneralSettings.getActiveEmenuTables());
        assertEquals("[{\"table_id\":12}]", app().getSharedPreferences(app().getString(R.string.settings_name), Context.MODE_PRIVATE)
                .getString("ACTIVE_TABLES_EMENU", ""));

        // A second tap on the same table removes it and leaves an empty JSON array.
        grid[0].performItemClick(grid[0].getAdapter().getView(1, null, grid[0]), 1, 0);
        idle();
        assertEquals("[]", GlobalSettings.RestaurantGeneralSettings.getActiveEmenuTables());
    }
}
