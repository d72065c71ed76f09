/*
 * Tests the stock search screen against the StubServer's stocks. The first job starts from the
 * price check's search button. A picked row must end the search with RESULT_OK and the StockInfo,
 * and handing that result to the price check must make it look the stock up and show its name and
 * barcode. The second job searches in store 2, where rows show quantities, and checks that typed
 * text is searched only after a pause. It then pages through 250 generated matches, 80 per page,
 * and checks which pages the list keeps and refetches.
 */
package com.weltetia.ysandroid.shared.stocksearch;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.SearchView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.weltetia.ysandroid.R;
import com.weltetia.ysandroid.data_types.global.StockInfoPagedResult;
import com.weltetia.ysandroid.modules.price_check.PriceCheckActivity;
import com.weltetia.ysandroid.testing.AppTestBase;

import org.junit.Test;
import org.robolectric.shadows.ShadowActivity;

import java.time.Duration;
import java.util.Locale;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

/** Stock search by name: a picked row goes back to the caller, which looks it up as its own input. */
public class StockSearchActivityTest extends AppTestBase {

    private static RecyclerView rows(Activity search) {
        return search.findViewById(R.id.rvStockList);
    }

    private static String rowText(RecyclerView list, int row, int id) {
        // Reads a laid-out child, so it only reaches rows on screen; name() below reaches any
        // position.
        return ((TextView) list.getChildAt(row).findViewById(id)).getText().toString();
    }

    @Test
    public void pickFromTheSearchIsLookedUpByThePriceCheck() {
        loginAs("admin", "1234");
        chooseStore(1, "Основен склад", 2);
        PriceCheckActivity priceCheck = start(PriceCheckActivity.class);

        click(priceCheck.findViewById(R.id.btnStockSearch));
        Intent request = shadowOf(priceCheck).getNextStartedActivity();
        assertEquals(StockSearchActivity.class.getName(), request.getComponent().getClassName());

        StockSearchActivity search = start(StockSearchActivity.class, request);
        // The initial all-stocks page must be shown before the query, so the later one-row wait
        // can only be met by the query's result.
        waitFor("the first page of all stocks", () -> rows(search).getChildCount() == 6);
        ((SearchView) search.findViewById(R.id.inputStockName)).setQuery("зърна", true);
        // Submitting with true searches at once. The wait is for exactly one row with the expected
        // name.
        waitFor("the found stock", () -> rows(search).getChildCount() == 1
                && rowText(rows(search), 0, R.id.text1).equals("Кафе на зърна 1 кг"));
        assertEquals("1", ((TextView) search.findViewById(R.id.txtCntResults)).getText().toString());
        // the price check searches with no store, so no quantity column
        assertEquals(View.GONE, rows(search).getChildAt(0).findViewById(R.id.text2).getVisibility());

        click(rows(search).getChildAt(0).findViewById(R.id.row));
        ShadowActivity shadowSearch = shadowOf(search);
        assertEquals(Activity.RESULT_OK, shadowSearch.getResultCode());
        Intent picked = shadowSearch.getResultIntent();
        // The picked row comes back as a serializable StockInfo under clickedStockInfo, with stock
        // id 102.
        assertEquals(102, ((StockInfoPagedResult.StockInfo) picked.getSerializableExtra("clickedStockInfo")).getStockId());

        // receiveResult delivers the search's result to the price check's onActivityResult with
        // the same request intent.
        shadowOf(priceCheck).receiveResult(request, Activity.RESULT_OK, picked);
        TextView name = priceCheck.findViewById(R.id.stock_name);
        waitFor("the price check's lookup", () -> name.getText().toString().equals("Кафе на зърна 1 кг"));
        assertEquals("3800100000024", ((TextView) priceCheck.findViewById(R.id.price_check_barcode)).getText().toString());
    }

    @Test
    public void aStoreShowsItsQuantitiesAndTypingSearchesAfterAPause() {
        loginAs("admin", "1234");
        // With storeId 2, the rows are expected to show the store's quantity in text2, which the
        // price check's search hides.
        StockSearchActivity search = start(StockSearchActivity.class,
                new Intent(app(), StockSearchActivity.class).putExtra("storeId", 2));
        waitFor("the first page of all stocks", () -> rows(search).getChildCount() == 6);

        ((SearchView) search.findViewById(R.id.inputStockName)).setQuery("чаша", false);
        // Passing false types without submitting. Moving the main looper on by 400 ms is taken as
        // longer than the typing delay, so the search runs.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(400));
        waitFor("the debounced search", () -> rows(search).getChildCount() == 2);
        assertEquals("Чаша за кафе 250 мл", rowText(rows(search), 0, R.id.text1));
        assertEquals("200", rowText(rows(search), 0, R.id.text2));
        assertEquals("0.35 лв.", rowText(rows(search), 0, R.id.subtext1));

        // 250 matches, 80 a page: at the top of the first page nothing more comes; three pages down
        // the list holds pages 2-4, and back at its top it fetches page 1
        JsonArray stocks = server.data.getAsJsonArray("stocks");
        // The copies get ids 1001 to 1250 and zero-padded names, so sorting by name keeps them in
        // number order; for example, 7 gives Салфетки 007.
        for (int i = 1; i <= 250; i++) {
            JsonObject stock = stocks.get(0).getAsJsonObject().deepCopy();
            stock.addProperty("id", 1000 + i);
            stock.addProperty("name", String.format(Locale.ROOT, "Салфетки %03d", i));
            stocks.add(stock);
        }
        ((SearchView) search.findViewById(R.id.inputStockName)).setQuery("салфетки", true);
        RecyclerView list = rows(search);
        waitFor("the first page", () -> list.getAdapter().getItemCount() == 80);
        // Scrolling far past the end fetches page 2, so 80 more rows make 160.
        list.scrollBy(0, 1000000);
        waitFor("the second page", () -> list.getAdapter().getItemCount() == 160);
        list.scrollBy(0, -1000000);
        // Two more scrolls to the end load rows 161 to 240 and then 241 to 250. By then page 1 has
        // been dropped, so position 0 holds row 81.
        for (String last : new String[]{"Салфетки 240", "Салфетки 250"}) {
            list.scrollBy(0, 1000000);
            waitFor(last, () -> name(list, list.getAdapter().getItemCount() - 1).equals(last));
        }
        assertEquals("Салфетки 081", name(list, 0));
        // Scrolling back to the top fetches page 1 again and drops page 4, leaving rows 1 to 240.
        list.scrollBy(0, -1000000);
        waitFor("the page before", () -> name(list, 0).equals("Салфетки 001"));
        assertEquals(240, list.getAdapter().getItemCount());
        assertEquals("Салфетки 240", name(list, 239));
    }

    /** The name the list shows at a position, visible or not. */
    @SuppressWarnings({"rawtypes", "unchecked"})
    private static String name(RecyclerView list, int position) {
        RecyclerView.Adapter adapter = list.getAdapter();
        // Binding a fresh holder reads any adapter position, even one the RecyclerView has not
        // laid out. View type 0 is used for every row.
        RecyclerView.ViewHolder row = adapter.createViewHolder(list, 0);
        adapter.bindViewHolder(row, position);
        return ((TextView) row.itemView.findViewById(R.id.text1)).getText().toString();
    }
}
