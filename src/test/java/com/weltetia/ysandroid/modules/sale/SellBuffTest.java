/*
 * Drives a table's bill screen: deleting a line, adding one more of a line, editing its quantity,
 * hiding lines already made, changing a line's state and sharing the bill as text. Each test opens
 * a bill through openBill, acts on row views bound fresh from the list adapter, and checks the
 * effect in account 1's lines in the server's data, polling because the changes reach the server
 * from background work.
 */
package com.weltetia.ysandroid.modules.sale;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.weltetia.ysandroid.R;
import com.weltetia.ysandroid.application.models.SellBuffData;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Job: the bill's lines: more of a new line, edit, delete, the line state, hiding made lines and sharing. */
public class SellBuffTest extends SaleTestBase {

    @Before
    public void setUp() {
        loginAs("admin", "1234");
    }

    private sell_buff_src openBill(int tableId, String name, int lines) {
        SellData.SetTableData(app(), tableId, name, 1, 0);
        sell_buff_src bill = start(sell_buff_src.class, new Intent(app(), sell_buff_src.class).putExtra("requestCode", 0));
        ListView list = bill.findViewById(R.id.sell_buff_buffer);
        // Waits for exactly the expected number of lines, so the test starts on the loaded bill.
        waitFor("the bill's lines", () -> list.getAdapter() != null && list.getAdapter().getCount() == lines);
        return bill;
    }

    /** A freshly bound row of the line with this stock name. */
    private View row(sell_buff_src bill, String name) {
        ListView list = bill.findViewById(R.id.sell_buff_buffer);
        // The row is bound with a null convertView for the matching position, so it works for
        // lines not on screen, and its buttons act on that line.
        for (int i = 0; i < list.getAdapter().getCount(); i++)
            if (((SellBuffData) list.getAdapter().getItem(i)).getName().equals(name))
                return list.getAdapter().getView(i, null, list);
        throw new AssertionError("no line " + name);
    }

    private JsonObject line(int tableId, long id) {
        // Looks the line up by id in account 1 of the table; null means the server no longer holds
        // it.
        for (com.google.gson.JsonElement e : serverLines(tableId, 1))
            if (e.getAsJsonObject().get("id").getAsLong() == id) return e.getAsJsonObject();
        return null;
    }

    @Test
    public void deletePlusAndEditChangeTheBillOnTheServer() {
        sell_buff_src bill = openBill(23, "Тераса 3", 2);

        click(row(bill, "Кока-Кола 330 мл").findViewById(R.id.sell_buff_delete));
        // Deleting asks first, and the positive button confirms.
        press(dialog(), DialogInterface.BUTTON_POSITIVE);
        waitFor("the line to go", () -> line(23, 1005) == null);

        click(row(bill, "Капучино").findViewById(R.id.sell_buff_plus));
        // One tap on plus raises the line's quantity on the server from 1 to 2.
        waitFor("the new quantity", () -> line(23, 1004).get("quantity").getAsDouble() == 2);

        click(row(bill, "Капучино").findViewById(R.id.sell_buff_edit));
        // The edit button starts the editor for a result; its request code must be 123, and its
        // intent is reused to build the editor as the system would.
        ShadowActivityIntent started = new ShadowActivityIntent(shadowOf(bill).getNextStartedActivityForResult());
        assertEquals(123, started.requestCode);
        ActivityController<SellInsertStockInBufferWithTabs> c = keep(Robolectric.buildActivity(SellInsertStockInBufferWithTabs.class, started.intent).setup());
        SellInsertStockInBufferWithTabs editor = c.get();
        EditText quantity = editor.findViewById(R.id.sell_insert_stock_buffer_quantity);
        // The editor opens with the line's current quantity of 2.
        assertEquals("2", quantity.getText().toString());
        quantity.setText("4");
        click(editor.findViewById(R.id.sell_insert_stock_buffer_ok));
        waitFor("the editor to close", editor::isFinishing);
        // The server holds quantity 4 as soon as the editor finishes, before the bill gets the
        // result.
        assertEquals(4, line(23, 1004).get("quantity").getAsDouble(), 0);
        // The editor's result is handed to the bill by hand, then backTo pauses and resumes the
        // bill so it shows the change.
        shadowOf(bill).receiveResult(started.intent, Activity.RESULT_OK, shadowOf(editor).getResultIntent());
        backTo(bill);
        ListView list = bill.findViewById(R.id.sell_buff_buffer);
        // After the delete one line is left, now with quantity 4, both in the list and on the
        // server.
        waitFor("the edited line in the bill", () -> list.getAdapter().getCount() == 1
                && ((SellBuffData) list.getAdapter().getItem(0)).getQuantity() == 4);
        assertEquals(1, serverLines(23, 1).size());
    }

    @Test
    public void stateHideMadeLinesAndShare() {
        sell_buff_src bill = openBill(24, "Тераса 4", 2);
        ListView list = bill.findViewById(R.id.sell_buff_buffer);

        // The toggle hides the lines already made, leaving one of table 24's two lines.
        click(bill.findViewById(R.id.toggle_show_maked_stocks));
        waitFor("only the lines not made", () -> list.getAdapter().getCount() == 1);
        assertEquals("Кафе еспресо", ((SellBuffData) list.getAdapter().getItem(0)).getName());

        click(row(bill, "Кафе еспресо").findViewById(R.id.sell_buff_state_icon));
        waitFor("the line in progress", () -> line(24, 1006).get("izdadeno").getAsInt() == 1);

        click(bill.findViewById(R.id.btn_share));
        // Sharing asks first; on yes the bill starts a chooser that wraps an ACTION_SEND whose
        // text lists lines as name: quantity x price.
        press(dialog(), DialogInterface.BUTTON_POSITIVE);
        Intent chooser = shadowOf(bill).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, send.getAction());
        String text = send.getStringExtra(Intent.EXTRA_TEXT);
        assertTrue(text, text.contains("Кафе еспресо: 1 x 2.5"));
        // The other line of the bill, hidden from the list by the toggle, is still in the shared
        // text.
        assertTrue(text, text.contains("Пилешка супа"));
    }

    /** The intent and request code of a startActivityForResult. */
    private static class ShadowActivityIntent {
        final Intent intent;
        final int requestCode;

        ShadowActivityIntent(org.robolectric.shadows.ShadowActivity.IntentForResult r) {
            intent = r.intent;
            requestCode = r.requestCode;
        }
    }
}
