/*
 * Tests two kinds of goods that open a picker before anything reaches the bill. A selection
 * package opens SellSelectionPackage, where a quantity is typed and one stock is tapped. A
 * fixed-price menu opens dynamicMenuFixedPriceMain, where one radio button is checked per group
 * before OK. Each picker is built from the intent the sale started, through started, and keep
 * holds its controller. The picker's result is passed back to the sale by hand, and the checks
 * read the line the test server stores for the table.
 */
package com.weltetia.ysandroid.modules.sale;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ListView;
import android.widget.RadioButton;
import android.widget.RadioGroup;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.weltetia.ysandroid.R;
import com.weltetia.ysandroid.modules.sale.common.dynamicMenuFixedPriceMain;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

/** Job: a selection package adds the one stock picked; a fixed-price menu adds the menu with one stock of each group. */
public class SalePackagesAndMenusTest extends SaleTestBase {

    @Before
    public void setUp() {
        loginAs("admin", "1234");
        syncGroups();
    }

    /**
     * started waits with peek, then takes the start off the queue. The class check fails the test
     * if some other screen opened first.
     */
    private Intent started(Activity screen, Class<?> cls) {
        waitFor(cls.getSimpleName(), () -> shadowOf(screen).peekNextStartedActivity() != null);
        ShadowActivity.IntentForResult next = shadowOf(screen).getNextStartedActivityForResult();
        assertEquals(cls.getName(), next.intent.getComponent().getClassName());
        return next.intent;
    }

    @Test
    public void aSelectionPackageAddsThePickedStockAndQuantity() {
        sell_groups_src screen = openTable(22, "Тераса 2");
        click(cell(screen.findViewById(R.id.sale_base_groups_container), "Напитки"));
        click(cell(screen.findViewById(R.id.sale_groups_stocks_container), "Безалкохолно по избор"));

        ActivityController<SellSelectionPackage> pick = keep(Robolectric.buildActivity(SellSelectionPackage.class,
                started(screen, SellSelectionPackage.class)).setup());
        GridView grid = pick.get().findViewById(R.id.selection_package_grid);
        waitFor("the package's stocks", () -> grid.getAdapter() != null && grid.getAdapter().getCount() == 2);
        ((EditText) pick.get().findViewById(R.id.selection_package_stock_quantity)).setText("3");
        shadowOf(grid).performItemClick(1);

        assertEquals(Activity.RESULT_OK, shadowOf(pick.get()).getResultCode());
        // Only the result data matters to the sale, so a new intent stands for the request.
        shadowOf(screen).receiveResult(new Intent(app(), SellSelectionPackage.class), Activity.RESULT_OK,
                shadowOf(pick.get()).getResultIntent());
        waitFor("the stock in the bill", () -> serverLines(22, 1).size() == 1);
        JsonObject line = serverLines(22, 1).get(0).getAsJsonObject();
        // Grid item 1 is stock 204, added with the typed quantity 3.
        assertEquals(204, line.get("stock_id").getAsInt());
        assertEquals(3.0, line.get("quantity").getAsDouble(), 0);
    }

    @Test
    public void aMenuTakesOneStockOfEachGroupAsItsComments() {
        sell_groups_src screen = openTable(31, "Бар 1");
        click(cell(screen.findViewById(R.id.sale_base_groups_container), "Кухня"));
        click(cell(screen.findViewById(R.id.sale_groups_stocks_container), "Обедно меню"));

        ActivityController<dynamicMenuFixedPriceMain> menu = keep(Robolectric.buildActivity(dynamicMenuFixedPriceMain.class,
                started(screen, dynamicMenuFixedPriceMain.class)).setup());
        ListView groups = menu.get().findViewById(R.id.groups_container);
        waitFor("the menu's groups", () -> groups.getAdapter() != null && groups.getAdapter().getCount() == 3);
        // One index per group gives the radio button to check: first, second, first.
        int[] choice = {0, 1, 0};
        for (int g = 0; g < 3; g++) {
            // Child 1 of each group row is the RadioGroup of that group's stocks.
            RadioGroup stocks = (RadioGroup) ((ViewGroup) groups.getAdapter().getView(g, null, groups)).getChildAt(1);
            click(stocks.getChildAt(choice[g]));
        }
        // "3/3" counts the groups that have a pick, out of all groups.
        assertEquals("3/3", ((android.widget.TextView) menu.get().findViewById(R.id.stocksCount)).getText().toString());
        click(menu.get().findViewById(R.id.sell_insert_stock_buffer_ok));

        waitFor("the menu to close", () -> menu.get().isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(menu.get()).getResultCode());
        waitFor("the menu in the bill", () -> serverLines(31, 1).size() == 1);
        JsonObject line = serverLines(31, 1).get(0).getAsJsonObject();
        // The line is the menu itself, stock 230, and the picked stocks travel as its comments,
        // one per group.
        assertEquals(230, line.get("stock_id").getAsInt());
        JsonArray parts = line.getAsJsonArray("comments");
        assertEquals(3, parts.size());
        assertEquals("Пиле на скара", parts.get(1).getAsJsonObject().get("name").getAsString());
        // The second group's pick comes with comment_type 2.
        assertEquals(2, parts.get(1).getAsJsonObject().get("comment_type").getAsInt());
        assertEquals(11.90, line.get("price").getAsDouble(), 0.001);
    }
}
