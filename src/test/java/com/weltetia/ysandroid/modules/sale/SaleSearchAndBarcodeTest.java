/*
 * Tests two ways a stock reaches the bill besides a tap: found by name in StockSearchActivity, or
 * scanned into the bill's barcode field. The search screen is built from the intent the sale
 * started, and its result is passed back by hand. The barcode field exists only when the setting
 * is on, so the test sets it and calls keepSettings before starting the bill. Each test checks the
 * stock and price of the line the test server stores, and the second one also checks a message for
 * an unknown code.
 */
package com.weltetia.ysandroid.modules.sale;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.SearchView;

import androidx.recyclerview.widget.RecyclerView;

import com.google.gson.JsonObject;
import com.weltetia.ysandroid.R;
import com.weltetia.ysandroid.application.GlobalSettings;
import com.weltetia.ysandroid.application.models.SellBuffData;
import com.weltetia.ysandroid.shared.stocksearch.StockSearchActivity;

import org.junit.Before;
import org.junit.Test;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Job: a stock found by name, or scanned into the bill's barcode field, goes into the bill. */
public class SaleSearchAndBarcodeTest extends SaleTestBase {

    @Before
    public void setUp() {
        loginAs("admin", "1234");
        syncGroups();
    }

    @Test
    public void aStockPickedInTheSearchIsAdded() {
        sell_groups_src screen = openTable(12, "Маса 2");
        click(screen.findViewById(R.id.sell_group_search_img));
        // The search icon starts StockSearchActivity; the intent is taken off the queue here and
        // reused for both the search screen and the result.
        Intent request = shadowOf(screen).getNextStartedActivity();
        assertEquals(StockSearchActivity.class.getName(), request.getComponent().getClassName());

        StockSearchActivity search = start(StockSearchActivity.class, request);
        RecyclerView rows = search.findViewById(R.id.rvStockList);
        // the screen's own first search ends before the typed one, or it would answer last
        waitFor("the first search", () -> search.findViewById(R.id.progressBar).getVisibility() == View.GONE);
        ((SearchView) search.findViewById(R.id.inputStockName)).setQuery("Капучино", true);
        waitFor("the found stock", () -> rows.getChildCount() == 1);
        click(rows.getChildAt(0).findViewById(R.id.row));
        // Tapping a row finishes the search with RESULT_OK at once.
        assertEquals(Activity.RESULT_OK, shadowOf(search).getResultCode());

        shadowOf(screen).receiveResult(request, Activity.RESULT_OK, shadowOf(search).getResultIntent());
        waitFor("the stock in the bill", () -> serverLines(12, 1).size() == 1);
        JsonObject line = serverLines(12, 1).get(0).getAsJsonObject();
        assertEquals(202, line.get("stock_id").getAsInt());
        // The line gets the found stock's price, 3.20.
        assertEquals(3.20, line.get("price").getAsDouble(), 0.001);
    }

    @Test
    public void aScannedBarcodeIsAddedToTheBillAndAnUnknownOneIsTold() {
        GlobalSettings.RestaurantGeneralSettings.setBuffShowBarcodeField(true);
        keepSettings();
        // The bill screen reads its table from SellData, so the table is set before it starts.
        SellData.SetTableData(app(), 22, "Тераса 2", 0, 0);
        sell_buff_src bill = start(sell_buff_src.class, new Intent(app(), sell_buff_src.class).putExtra("requestCode", 0));
        EditText barcode = bill.findViewById(R.id.txtBarcode);

        scan(barcode, "0000000000000");
        // An unknown code brings a dialog naming the code, and no line reaches the server.
        waitFor("the message", () -> message(dialog()).contains("0000000000000"));
        assertTrue(serverLines(22, 1).size() == 0);

        scan(barcode, "5449000000996");
        waitFor("the stock in the bill", () -> serverLines(22, 1).size() == 1);
        JsonObject line = serverLines(22, 1).get(0).getAsJsonObject();
        assertEquals(203, line.get("stock_id").getAsInt());
        // The known code adds stock 203 at 2.80, the same stock and price that two taps on its
        // tile made in the goods test.
        assertEquals(2.80, line.get("price").getAsDouble(), 0.001);
        ListView lines = bill.findViewById(R.id.sell_buff_buffer);
        // The bill's own list must show the line with the server's price, not only the server.
        waitFor("the line in the bill", () -> lines.getAdapter() != null && lines.getAdapter().getCount() == 1
                && ((SellBuffData) lines.getAdapter().getItem(0)).getPrice() == 2.80);
    }
}
