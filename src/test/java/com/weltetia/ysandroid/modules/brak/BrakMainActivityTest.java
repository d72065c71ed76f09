/*
 * Exercises the write-off main screen against this session's buffer in the test server data. Tests
 * seed rows straight into that buffer or add them by scanning through the batch screen, whose
 * result the test passes back by hand. They then check the buffer, the visible rows, and after
 * finishing, the stock quantities and the saved protocol. A warehouse is set before every test,
 * and the screen is destroyed after each one.
 */
package com.weltetia.ysandroid.modules.brak;

import android.app.Activity;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.widget.EditText;
import android.widget.ListView;

import androidx.appcompat.app.AlertDialog;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.weltetia.ysandroid.R;
import com.weltetia.ysandroid.application.GlobalSettings;
import com.weltetia.ysandroid.testing.AppTestBase;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

/** Jobs 1 to 3 of the write-off (brak) issue: add to the protocol, edit or delete a row, finish it. */
public class BrakMainActivityTest extends AppTestBase {
    /**
     * The controller is kept so close() can end the screen; it stays null if a test never opened
     * it.
     */
    private ActivityController<brak_main_activity> controller;
    private brak_main_activity screen;

    @Before
    public void login() {
        loginAs("admin", "1234");
        chooseStore(1, "Основен склад", 2);
        // Setting a warehouse first lets the main screen open directly. Without one it sends the
        // user to its settings, as BrakSettingsTest shows.
        GlobalSettings.BrakSettings.setWarehouseId(1);
    }

    @After
    public void close() {
        // The screen listens to its rows' buttons through a static observer list while resumed.
        if (controller != null) controller.pause().stop().destroy();
    }

    @Test
    public void scannedBatchStockIsAddedWithTheChosenBatch() {
        open();
        // A batch-tracked barcode opens the batch screen for a result instead of adding a row at
        // once.
        scan(screen.findViewById(R.id.stock_barcode_input), "3800200000016");
        waitFor("the batch screen", () -> shadowOf(screen).peekNextStartedActivityForResult() != null);
        ShadowActivity.IntentForResult toBatches = shadowOf(screen).getNextStartedActivityForResult();
        brak_stock_info_activity batches = Robolectric.buildActivity(brak_stock_info_activity.class, toBatches.intent).setup().get();
        ListView list = batches.findViewById(R.id.batchesList);
        // The row at position 1 of the batch list is picked with quantity 2, and OK puts the
        // choice into the result intent.
        list.performItemClick(list.getAdapter().getView(1, null, list), 1, 1);
        ((EditText) batches.findViewById(R.id.inputFoundQuantity)).setText("2");
        click(batches.findViewById(R.id.btnOK));
        assertEquals(Activity.RESULT_OK, shadowOf(batches).getResultCode());

        // The test passes the batch screen's result intent back to the main screen itself, which
        // then adds the row.
        shadowOf(screen).receiveResult(toBatches.intent, Activity.RESULT_OK, shadowOf(batches).getResultIntent());
        waitFor("the row in the list", () -> rows() == 1);
        // The new buffer row carries stock 103, the picked batch's name and the quantity 2.
        JsonObject row = buffer().get(0).getAsJsonObject();
        assertEquals(103, row.get("stock_id").getAsInt());
        assertEquals("M2406", row.get("partida_name").getAsString());
        assertEquals(2.0, row.get("quantity").getAsDouble(), 0);
    }

    @Test
    public void rowEditedOnTheBatchScreenChangesThatRowAndDeleteRemovesOne() {
        // The rows are seeded before open so the screen loads them: row 0 without a batch (batch
        // id 0), row 1 with batch 1031.
        buffer().add(row(1, 101, "Кафе мляно 250 г", 3, 0, ""));
        buffer().add(row(2, 103, "Прясно мляко 3% 1 л", 2, 1031, "M2405"));
        open();
        waitFor("the two rows", () -> rows() == 2);

        // Edit on row 1 reopens the batch screen, and its new quantity of 5 replaces only that
        // row's quantity, while row 0 keeps 3.
        click(rowView(1).findViewById(R.id.edit_stock));
        waitFor("the batch screen", () -> shadowOf(screen).peekNextStartedActivityForResult() != null);
        ShadowActivity.IntentForResult toBatches = shadowOf(screen).getNextStartedActivityForResult();
        brak_stock_info_activity batches = Robolectric.buildActivity(brak_stock_info_activity.class, toBatches.intent).setup().get();
        ((EditText) batches.findViewById(R.id.inputFoundQuantity)).setText("5");
        click(batches.findViewById(R.id.btnOK));
        shadowOf(screen).receiveResult(toBatches.intent, Activity.RESULT_OK, shadowOf(batches).getResultIntent());
        waitFor("the batch row to change", () -> buffer().get(1).getAsJsonObject().get("quantity").getAsDouble() == 5);
        assertEquals(3.0, buffer().get(0).getAsJsonObject().get("quantity").getAsDouble(), 0);

        // Cancel on row 0 asks for confirmation and, once accepted, leaves only buff_id 2 in both
        // the buffer and the list.
        click(rowView(0).findViewById(R.id.cancel_stock));
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        waitFor("the coffee row to go", () -> buffer().size() == 1 && rows() == 1);
        assertEquals(2, buffer().get(0).getAsJsonObject().get("buff_id").getAsInt());
    }

    @Test
    public void finishedProtocolWritesTheStockOffTheWarehouse() {
        buffer().add(row(1, 101, "Кафе мляно 250 г", 3, 0, ""));
        buffer().add(row(2, 103, "Прясно мляко 3% 1 л", 2, 1031, "M2405"));
        open();
        waitFor("the two rows", () -> rows() == 2);

        // Finish asks for a reason in a framework AlertDialog, not the androidx one used
        // elsewhere. Its positive button sends the protocol.
        click(screen.findViewById(R.id.finish));
        Dialog reason = ShadowDialog.getLatestDialog();
        ((EditText) reason.findViewById(R.id.editTextDialogUserInput)).setText("Счупени при разтоварване");
        ((android.app.AlertDialog) reason).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        waitFor("the emptied list", () -> rows() == 0);

        // A finished protocol empties the session buffer.
        assertEquals(0, buffer().size());
        // These are store "1" quantities after 3 units of stock 101 and 2 units of 103 are written
        // off.
        assertEquals(37.0, quantity(101, "1"), 0);
        assertEquals(28.0, quantity(103, "1"), 0);
        JsonObject protocol = server.data.getAsJsonArray("doc_brak_protocols").get(0).getAsJsonObject();
        assertEquals("Счупени при разтоварване", protocol.get("note").getAsString());
        // The saved protocol keeps the typed note and the rows' sub_id of 1.
        assertEquals(1, protocol.get("sub_id").getAsInt());
    }

    /**
     * Builds the screen through the controller so close() can end it, then idles so the first load
     * of rows can finish.
     */
    private void open() {
        controller = Robolectric.buildActivity(brak_main_activity.class).setup();
        screen = controller.get();
        idle();
    }

    private int rows() {
        ListView list = screen.findViewById(R.id.stockList);
        // Returns 0 while no adapter is set, so polling can begin before the list is loaded.
        return list.getAdapter() == null ? 0 : list.getAdapter().getCount();
    }

    /**
     * Builds a fresh row view for the position so the test can reach that row's buttons.
     */
    private android.view.View rowView(int position) {
        ListView list = screen.findViewById(R.id.stockList);
        return list.getAdapter().getView(position, null, list);
    }

    /** This session's write-off buffer on the stand-in. */
    private JsonArray buffer() {
        // Buffers are keyed by the session token from getValidateData. A missing buffer is created
        // empty, so tests can seed rows before the screen opens, and the live array is returned,
        // so later server changes show in it.
        JsonObject buffers = server.data.getAsJsonObject("doc_brak_buffers");
        String token = app().getValidateData();
        if (!buffers.has(token)) buffers.add(token, new JsonArray());
        return buffers.getAsJsonArray(token);
    }

    private static JsonObject row(int buffId, int stockId, String name, double quantity, int batchId, String batch) {
        // with_partida is 1 only when batchId is above 0. The other fields are fixed for every
        // seeded row.
        return JsonParser.parseString("{\"buff_id\":" + buffId + ",\"stock_id\":" + stockId + ",\"stock_name\":\"" + name
                + "\",\"quantity\":" + quantity + ",\"sub_id\":1,\"valuta_code\":1,\"valuta_sight\":\"лв.\",\"partida_id\":" + batchId
                + ",\"partida_name\":\"" + batch + "\",\"best_before_str\":\"\",\"with_partida\":" + (batchId > 0 ? 1 : 0)
                + ",\"countable\":true,\"with_vhodyashtkontrol\":0}").getAsJsonObject();
    }

    /**
     * Returns the quantity of the stock under the given store key, or -1 when the stock id is
     * absent.
     */
    private double quantity(int stockId, String store) {
        for (JsonElement e : server.data.getAsJsonArray("stocks"))
            if (e.getAsJsonObject().get("id").getAsInt() == stockId)
                return e.getAsJsonObject().getAsJsonObject("quantities").get(store).getAsDouble();
        return -1;
    }
}
