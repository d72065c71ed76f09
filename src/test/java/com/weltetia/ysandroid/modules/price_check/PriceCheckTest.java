/*
 * Checks the price check screen against the test server. Before each test the session logs in, a
 * store is chosen and a new PriceCheckActivity is started, in that order, so the screen is built
 * with both already set. Each test scans a code into the barcode field and waits until the answer
 * fills the stock views. text reads a TextView on that screen as a string, so assertions compare
 * the shown text exactly, formatting included.
 */
package com.weltetia.ysandroid.modules.price_check;

import android.graphics.Color;
import android.view.View;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;

import com.weltetia.ysandroid.R;
import com.weltetia.ysandroid.testing.AppTestBase;

import org.junit.Before;
import org.junit.Test;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

/** Price check: a scanned code shows the stock of the chosen store with its price. */
public class PriceCheckTest extends AppTestBase {
    private PriceCheckActivity screen;

    @Before
    public void openScreen() {
        loginAs("admin", "1234");
        chooseStore(1, "Основен склад", 2);
        screen = start(PriceCheckActivity.class);
    }

    private String text(int id) {
        return ((TextView) screen.findViewById(id)).getText().toString();
    }

    @Test
    public void scanShowsTheStockWithThePriceOfTheWholePack() {
        // the second price of the spinner goes to the server as priceIndex 2
        ((Spinner) screen.findViewById(R.id.spinnerPrice)).setSelection(1);
        // idle lets the spinner's selection be applied before the scan, so the lookup goes out
        // with the new price index and not the default one.
        idle();

        scan(screen.findViewById(R.id.price_check_barcode), "3800100000062");
        waitFor("the stock", () -> text(R.id.stock_name).equals("Кафе мляно 250 г"));

        // The shown price is for the whole pack: 6 × 6.20 = 37.20, not the unit price.
        assertEquals("37.20 лв.", text(R.id.stock_actual_price)); // 6.20 for each of the pack's 6
        assertEquals("40 бр.", text(R.id.stock_available_quantity));
        assertEquals("A-01-02", text(R.id.stock_location));
        assertEquals("Рафт А1", text(R.id.stock_address));
        // This stock has no active price list, so the basic price view stays hidden; the next test
        // shows the opposite case.
        assertEquals(View.GONE, screen.findViewById(R.id.stock_basic_price).getVisibility());
    }

    @Test
    public void activePriceListShowsTheBasicPriceToo() {
        scan(screen.findViewById(R.id.price_check_barcode), "3800100000024");
        waitFor("the stock", () -> text(R.id.stock_name).equals("Кафе на зърна 1 кг"));

        assertEquals("21.90 лв.", text(R.id.stock_actual_price));
        assertEquals(View.VISIBLE, screen.findViewById(R.id.stock_basic_price).getVisibility());
        assertEquals("24.90 лв.", text(R.id.stock_basic_price));
    }

    @Test
    public void unknownCodeShowsTheRedLineAndAnEmptyEnterDoesNothing() {
        EditText barcode = screen.findViewById(R.id.price_check_barcode);
        scan(barcode, "1234567");
        // An unknown code gives no stock; the name view turns into a red line that names the
        // scanned code.
        waitFor("the not-found line", () -> text(R.id.stock_name).contains("1234567"));
        assertEquals(Color.RED, ((TextView) screen.findViewById(R.id.stock_name)).getCurrentTextColor());

        // An empty scan must neither send a lookup nor clear the view.
        scan(barcode, "");
        // idle first, so a lookup that did run would already have overwritten the name line before
        // the check below.
        idle();
        assertTrue(text(R.id.stock_name).contains("1234567"));
    }
}
