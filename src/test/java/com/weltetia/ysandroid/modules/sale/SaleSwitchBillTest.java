/*
 * Seeds table 27 with two bills in the server's data, opens the table's sale screen, waits until
 * its start-up refreshes are over, then taps the second bill in the bill picker. It checks that
 * the table info switches to bill 2 at once and that its total and lines then follow. The bills
 * are written under the server's lock before any screen reads them.
 */
package com.weltetia.ysandroid.modules.sale;

import android.view.View;
import android.widget.Button;
import android.widget.GridView;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.weltetia.ysandroid.R;

import org.junit.Before;
import org.junit.Test;

import static org.junit.Assert.assertEquals;

/** Job: the bill-number icon lists the table's bills; a tap makes that bill current and the sale refreshes for it. */
public class SaleSwitchBillTest extends SaleTestBase {

    @Before
    public void setUp() {
        loginAs("admin", "1234");
        syncGroups();
        synchronized (server) {
            JsonArray buffers = server.data.getAsJsonArray("sell_buffers");
            // Bill 1 has one line of 1 × 2.5, so its total is 2.5, which the test waits for first.
            buffers.add(JsonParser.parseString("{\"table_id\": 27, \"account_id\": 1, \"client_id\": 0, \"doc_type\": 20, \"lines\": ["
                    + "{\"id\": 1010, \"stock_id\": 201, \"name\": \"Кафе еспресо\", \"quantity\": 1, \"base_price\": 2.5, \"price\": 2.5,"
                    + " \"sent\": true, \"izdadeno\": 0, \"ready\": 0, \"comments\": []}]}"));
            // Bill 2 has 2 × 2.8 = 5.6, shown in the picker as 5.60 and waited for after the
            // switch.
            buffers.add(JsonParser.parseString("{\"table_id\": 27, \"account_id\": 2, \"client_id\": 0, \"doc_type\": 20, \"lines\": ["
                    + "{\"id\": 1011, \"stock_id\": 203, \"name\": \"Кока-Кола 330 мл\", \"quantity\": 2, \"base_price\": 2.8, \"price\": 2.8,"
                    + " \"sent\": true, \"izdadeno\": 0, \"ready\": 0, \"comments\": []}]}"));
        }
    }

    @Test
    public void aTappedBillBecomesCurrent() {
        sell_groups_src screen = openTable(27, "Тераса 7");
        waitFor("bill 1", () -> SellData.getTableInfo().getTableSum() == 2.5);
        // a refresh still running when the bill changes would drop the bill's own refresh; the
        // screen's start runs two (its thread's and onResume's), one after the other at times
        long[] busy = {System.currentTimeMillis()};
        // The wait passes only once the working indicator has stayed GONE for more than a second
        // without a break; each poll that sees it showing moves busy[0] to now, so two refreshes
        // run back to back are both waited out.
        waitFor("the refreshes to end", () -> {
            if (screen.findViewById(R.id.working_cart).getVisibility() != View.GONE) busy[0] = System.currentTimeMillis();
            return System.currentTimeMillis() - busy[0] > 1000;
        });

        click(screen.findViewById(R.id.sell_group_bill_img));
        GridView bills = screen.findViewById(R.id.billLayout);
        // The picker's adapter exists only after the tap; a count of two matches the two seeded
        // bills.
        waitFor("the table's bills", () -> bills.getAdapter() != null && bills.getAdapter().getCount() == 2);
        Button second = bills.getAdapter().getView(1, null, bills).findViewById(R.id.accounts_view_btn);
        // The button text is the bill number, a line break, then the bill total with two decimals
        // and the currency.
        assertEquals("2\n5.60лв.", second.getText().toString());

        click(second);

        // The bill id changes as soon as the click is handled, while the total and lines come
        // later from the refresh, hence the waits that follow.
        assertEquals(2, SellData.getTableInfo().getBillId());
        waitFor("bill 2", () -> SellData.getTableInfo().getTableSum() == 5.6);
        // The buffer entry's id is compared with stock 203 of bill 2's only line; bill 1's stock
        // 201 here would mean the buffer was not reloaded.
        waitFor("bill 2's goods", () -> SellData.getTableInfo().getBuffer().size() == 1
                && SellData.getTableInfo().getBuffer().get(0).getId() == 203);
    }
}
