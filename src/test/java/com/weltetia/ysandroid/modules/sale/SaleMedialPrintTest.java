/*
 * Tests the two ways a sale sends lines to print. The print icon on the bill gives a pre-bill, and
 * leaving the goods screen with new goods gives a kitchen print. prints reads the test server's
 * print requests. serverLines and SellData show whether the lines became sent. Sent lines must
 * then show as not new and lose their plus button.
 */
package com.weltetia.ysandroid.modules.sale;

import android.content.Intent;
import android.view.View;
import android.widget.ListView;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.weltetia.ysandroid.R;
import com.weltetia.ysandroid.application.models.SellBuffData;

import org.junit.Before;
import org.junit.Test;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

/** Job: send to the kitchen / pre-bill; the printed lines are sent and no longer editable. */
public class SaleMedialPrintTest extends SaleTestBase {

    @Before
    public void setUp() {
        loginAs("admin", "1234");
        syncGroups();
    }

    private JsonArray prints() {
        // The array is read under the server's lock and deep-copied, so the test never iterates it
        // while the server is changing it.
        synchronized (server) {
            return server.data.getAsJsonArray("medial_prints").deepCopy();
        }
    }

    @Test
    public void thePrintIconPrintsThePreBillAndTheLinesAreSent() {
        // The table is set in SellData before the bill opens, because the bill screen reads it
        // from there.
        SellData.SetTableData(app(), 21, "Тераса 1", 0, 0);
        sell_buff_src bill = start(sell_buff_src.class, new Intent(app(), sell_buff_src.class).putExtra("requestCode", 0));
        ListView lines = bill.findViewById(R.id.sell_buff_buffer);
        // This table already holds one line that is not yet sent; the test waits for it to show as
        // new before printing.
        waitFor("the new line", () -> lines.getAdapter() != null && lines.getAdapter().getCount() == 1
                && ((SellBuffData) lines.getAdapter().getItem(0)).isNewStock());

        click(bill.findViewById(R.id.sell_buff_print));

        waitFor("the pre-bill", () -> prints().size() == 1);
        JsonObject print = prints().get(0).getAsJsonObject();
        // The print icon sends the pre-bill operation, with the table id and the account id 1.
        assertEquals("MEDIAL_PRINT_AND_PRE_PAY_RECEIPT", print.get("operation_type").getAsString());
        assertEquals(21, print.get("kasadescr_id").getAsInt());
        assertEquals(1, print.get("account_id").getAsInt());
        // The server marks the line as sent, and then the app shows it as no longer new.
        assertTrue(serverLines(21, 1).get(0).getAsJsonObject().get("sent").getAsBoolean());
        waitFor("the sent line in the bill", () -> lines.getAdapter().getCount() == 1
                && !((SellBuffData) lines.getAdapter().getItem(0)).isNewStock());
        View row = lines.getAdapter().getView(0, null, lines);
        // A sent line's plus button is hidden, so its quantity cannot be raised.
        assertEquals(View.GONE, row.findViewById(R.id.sell_buff_plus).getVisibility());
    }

    @Test
    public void backFromTheGoodsSendsTheNewGoodsToTheKitchenAndCloses() {
        sell_groups_src screen = openTable(25, "Тераса 5");
        click(cell(screen.findViewById(R.id.sale_base_groups_container), "Кухня"));
        click(cell(screen.findViewById(R.id.sale_groups_stocks_container), "Пилешка супа"));
        waitFor("the soup in the bill", () -> serverLines(25, 1).size() == 1);
        // The test waits until the soup is in the unsent buffer, so the back press has something
        // to send.
        waitFor("the soup in the table's buffer", () -> SellData.getTableInfo().getBufferSend().size() == 1);

        // Back with unsent goods sends a kitchen print (no pre-bill), marks the line sent, then
        // closes the screen.
        screen.onBackPressed();

        waitFor("the kitchen print", () -> prints().size() == 1);
        assertEquals("MEDIAL_PRINT", prints().get(0).getAsJsonObject().get("operation_type").getAsString());
        assertTrue(serverLines(25, 1).get(0).getAsJsonObject().get("sent").getAsBoolean());
        waitFor("the screen to close", screen::isFinishing);
    }
}
