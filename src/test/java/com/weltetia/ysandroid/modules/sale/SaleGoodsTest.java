/*
 * Tests adding goods from the group screen of a sale. A tap on a group fills the goods container,
 * and taps on a good are counted on its tile, then reach the server as a single bill line.
 * serverLines reads the lines the test server holds for a table. SellData's table info shows what
 * the app loaded back afterwards. The second test opens a table whose bill is locked and checks
 * that a tap only brings a message.
 */
package com.weltetia.ysandroid.modules.sale;

import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.weltetia.ysandroid.R;

import org.junit.Before;
import org.junit.Test;

import static org.junit.Assert.assertEquals;

/** Job: tap a group, tap its goods; the taps go to the bill together and the bill refreshes. */
public class SaleGoodsTest extends SaleTestBase {

    @Before
    public void setUp() {
        loginAs("admin", "1234");
        syncGroups();
    }

    @Test
    public void tapsOnAGoodAreSentTogether() {
        sell_groups_src screen = openTable(12, "Маса 2");
        ViewGroup groups = screen.findViewById(R.id.sale_base_groups_container);
        ViewGroup goods = screen.findViewById(R.id.sale_groups_stocks_container);

        click(cell(groups, "Напитки"));
        View cola = cell(goods, "Кока-Кола 330 мл");
        click(cola);
        TextView counter = cola.findViewById(R.id.adding_quantity);
        // Each tap is checked on the tile's counter before the next one, so both taps add to the
        // same pending quantity.
        waitFor("the first tap counted", () -> counter.getText().toString().equals("1"));
        click(cola);
        waitFor("the second tap counted", () -> counter.getText().toString().equals("2"));

        // Two taps make one line with quantity 2, not two lines.
        waitFor("the goods in the bill", () -> serverLines(12, 1).size() == 1);
        JsonObject line = serverLines(12, 1).get(0).getAsJsonObject();
        assertEquals(203, line.get("stock_id").getAsInt());
        assertEquals(2.0, line.get("quantity").getAsDouble(), 0);
        // 5.6 is 2 × 2.80, the price the barcode test shows for stock 203.
        waitFor("the bill's refresh", () -> SellData.getTableInfo().getTableSum() == 5.6);
        // The buffer entry's id must equal the server line's id, which shows that the app loaded
        // back the line the server created.
        waitFor("the line in the table's buffer", () -> SellData.getTableInfo().getBuffer().size() == 1
                && SellData.getTableInfo().getBuffer().get(0).getBuff_id() == line.get("id").getAsLong());
    }

    @Test
    public void aLockedBillTakesNoGoods() {
        sell_groups_src screen = openTable(14, "Маса 4");
        ViewGroup groups = screen.findViewById(R.id.sale_base_groups_container);
        ViewGroup goods = screen.findViewById(R.id.sale_groups_stocks_container);
        // The test waits for the lock to be known before tapping; otherwise the tap could go out
        // before the check.
        waitFor("the lock", () -> SellData.getTableInfo().isLocked());

        click(cell(groups, "Напитки"));
        click(cell(goods, "Капучино"));

        assertEquals("Сметката е заключена.", message(dialog()));
        // The bill still holds only the line it had before the tap.
        assertEquals(1, serverLines(14, 1).size());
    }
}
