/*
 * Drives the write-off batch screen with one stock whose JSON has an empty partida_info. Pressing
 * btnOK with a found quantity of 0 leaves the screen open, and pressing it with 3 closes the
 * screen with RESULT_OK. The quantity reaches the caller as the double extra foundQuantity.
 */
package com.weltetia.ysandroid.modules.brak;

import android.app.Activity;
import android.content.Intent;
import android.widget.EditText;

import com.weltetia.ysandroid.R;
import com.weltetia.ysandroid.data_types.module_transfer_stock.TransferStockInfo;
import com.weltetia.ysandroid.testing.AppTestBase;

import org.json.JSONObject;
import org.junit.Test;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The batch screen of the write-off: a stock without batches (e.g. from a selection package) can be confirmed. */
public class BrakStockInfoActivityTest extends AppTestBase {

    @Test
    public void stockWithoutBatchesIsConfirmedButNeedsAQuantity() throws Exception {
        // The stock is built from the same JSON shape the screen receives. Because partida_info is
        // an empty array there is no batch to pick, so only the quantity field decides whether OK
        // is accepted.
        TransferStockInfo coffee = new TransferStockInfo(new JSONObject("{\"stock_id\":101,\"barcode\":\"3800100000017\","
                + "\"barcode_mask\":\"\",\"is_complex_barcode\":false,\"stk_name\":\"Кафе мляно 250 г\",\"quantity\":1,\"price\":6.5,"
                + "\"address\":\"\",\"location\":\"\",\"FromStoreQuantity\":40,\"ToStoreQuantity\":0,\"bestbefore\":\"0001-01-01T00:00:00\","
                + "\"stk_partida\":0,\"is_allowed_negative\":true,\"countable\":true,\"stockType\":0,\"partida_info\":[]}"));
        brak_stock_info_activity screen = start(brak_stock_info_activity.class,
                new Intent(app(), brak_stock_info_activity.class).putExtra("transferStockInfo", coffee).putExtra("countable", true));
        EditText quantity = screen.findViewById(R.id.inputFoundQuantity);

        // A zero quantity must be refused, so the same screen and field are reused for the valid
        // entry that follows.
        quantity.setText("0");
        click(screen.findViewById(R.id.btnOK));
        assertFalse(screen.isFinishing());

        quantity.setText("3");
        click(screen.findViewById(R.id.btnOK));
        assertTrue(screen.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(screen).getResultCode());
        assertEquals(3.0, shadowOf(screen).getResultIntent().getDoubleExtra("foundQuantity", 0), 0);
    }
}
