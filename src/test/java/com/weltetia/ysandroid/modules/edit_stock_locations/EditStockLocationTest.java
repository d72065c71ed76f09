/*
 * Tests the edit-stock-location screen. It first asks for a location in an input dialog, then
 * collects stocks by barcode, by catalogue number through a chooser, or through the name search
 * screen. Saving gives that one location to all of them. open() must run first, since it sets
 * screen and list and answers the opening prompt. confirmSave() confirms the save and waits for
 * the list to empty, and only then are stock locations read from the fake server's stocks array.
 */
package com.weltetia.ysandroid.modules.edit_stock_locations;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.google.gson.JsonElement;
import com.weltetia.ysandroid.R;
import com.weltetia.ysandroid.application.GlobalSettings;
import com.weltetia.ysandroid.shared.stocksearch.StockSearchActivity;
import com.weltetia.ysandroid.testing.AppTestBase;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Edit stock locations: collect stocks by code or name, then give them all one location. */
public class EditStockLocationTest extends AppTestBase {
    /**
     * Both fields are set by open(), which each test calls before anything else.
     */
    private edit_stock_location_activity screen;
    private ListView list;

    @Before
    public void login() {
        loginAs("admin", "1234");
        chooseStore(1, "Основен склад", 2);
    }

    /** Opens the screen and answers its first question, the location. */
    private void open(String location) {
        screen = start(edit_stock_location_activity.class);
        list = screen.findViewById(R.id.stockList);
        // The location prompt is the latest framework AlertDialog, and its custom view is the
        // EditText the location goes into.
        AlertDialog ask = ShadowAlertDialog.getLatestAlertDialog();
        ((EditText) shadowOf(ask).getView()).setText(location);
        ask.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
        assertEquals(location, ((TextView) screen.findViewById(R.id.locationValue)).getText().toString());
    }

    /**
     * Unlike the null-returning document helpers, this throws an AssertionError naming the id, so
     * a wrong stock id fails clearly.
     */
    private String location(int stockId) {
        for (JsonElement e : server.data.getAsJsonArray("stocks"))
            if (e.getAsJsonObject().get("id").getAsInt() == stockId) return e.getAsJsonObject().get("location").getAsString();
        throw new AssertionError("no stock " + stockId);
    }

    private void confirmSave() {
        // The save is confirmed in an AndroidX dialog. An empty list is taken as the sign that the
        // save has finished.
        click(screen.findViewById(R.id.edit));
        ((androidx.appcompat.app.AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        waitFor("the saved locations", () -> list.getAdapter().getCount() == 0);
    }

    @Test
    public void stocksByCodeChooserAndNameGetTheNewLocation() {
        open("Z-01");
        EditText code = screen.findViewById(R.id.stock_barcode_input);
        scan(code, "3800100000017");
        waitFor("the first stock", () -> list.getAdapter().getCount() == 1);

        // settings: search by catalogue number; CH-250 fits two stocks, so a chooser opens
        click(screen.findViewById(R.id.settings));
        // The settings screen is built from the intent the screen just started, so it receives the
        // same extras.
        edit_stock_location_settings settings = start(edit_stock_location_settings.class, shadowOf(screen).getNextStartedActivity());
        click(settings.findViewById(R.id.katNumberSearch));
        click(settings.findViewById(R.id.options_back_button));
        assertTrue(settings.isFinishing());
        // katNumberSearch must store search type 1, and the back button must finish the settings
        // screen.
        assertEquals(1, GlobalSettings.EditStockLocationSettings.getSearchType());

        scan(code, "CH-250");
        waitFor("the chooser", () -> ShadowAlertDialog.getLatestAlertDialog().findViewById(R.id.document_checker_list) != null);
        ListView chooser = ShadowAlertDialog.getLatestAlertDialog().findViewById(R.id.document_checker_list);
        assertEquals(2, chooser.getAdapter().getCount());
        // Position 1 picks the second of the two CH-250 matches. The other match is not added, and
        // the final checks expect stock 105 to keep B-03-01.
        chooser.performItemClick(null, 1, 1);
        waitFor("the chosen stock", () -> list.getAdapter().getCount() == 2);

        // name search
        click(screen.findViewById(R.id.search_by_name));
        Intent request = shadowOf(screen).getNextStartedActivity();
        StockSearchActivity search = start(StockSearchActivity.class, request);
        RecyclerView rows = search.findViewById(R.id.rvStockList);
        // the screen's own first search ends before the typed one, or it would answer last
        waitFor("the first search", () -> search.findViewById(R.id.progressBar).getVisibility() == android.view.View.GONE);
        ((android.widget.SearchView) search.findViewById(R.id.inputStockName)).setQuery("зърна", true);
        waitFor("the found stock", () -> rows.getChildCount() == 1);
        click(rows.getChildAt(0).findViewById(R.id.row));
        // The search screen's result intent is passed back by hand under the same request, which
        // adds the third row.
        shadowOf(screen).receiveResult(request, Activity.RESULT_OK, shadowOf(search).getResultIntent());
        waitFor("the searched stock", () -> list.getAdapter().getCount() == 3);

        confirmSave();
        // Stocks added by all three routes get Z-01.
        assertEquals("Z-01", location(101));
        assertEquals("Z-01", location(106));
        assertEquals("Z-01", location(102));
        assertEquals("B-03-01", location(105));
    }

    @Test
    public void anEmptyLocationRemovesItAndARowCanBeDropped() {
        // An empty location is accepted. After the save, stock 101 must have the empty string as
        // its location.
        open("");
        EditText code = screen.findViewById(R.id.stock_barcode_input);
        scan(code, "3800100000017");
        scan(code, "3800400000014");
        waitFor("two stocks", () -> list.getAdapter().getCount() == 2);

        // The row is built straight from the adapter, so its cancel button can be clicked without
        // the list being laid out. The drop is confirmed in an AndroidX dialog.
        View second = list.getAdapter().getView(1, null, list);
        click(second.findViewById(R.id.cancel_doc));
        ((androidx.appcompat.app.AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        waitFor("one stock", () -> list.getAdapter().getCount() == 1);

        // Unknown code 999 adds no row and shows a message naming the code. The exact Bulgarian
        // text is compared.
        scan(code, "999");
        waitFor("the unknown-code message", () -> "Няма стока с код 999.".equals(String.valueOf(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage())));

        confirmSave();
        // Stock 101 gets the empty location, while 105 is expected to keep B-03-01.
        assertEquals("", location(101));
        assertEquals("B-03-01", location(105));
    }
}
