/*
 * Checks that with the auto-open client setting on, opening a table starts the client list by
 * itself. The client and document type picked there must end up on the table's bill. setUp stores
 * two active document types and the auto-open flag and calls keepSettings, then logs in and syncs
 * groups. The test takes the intent the sale started for a result and builds ClientsListActivity
 * from it. It picks the third client and the second document type, then returns RESULT_OK to the
 * sale by hand. The checks then read SellData's table info and the client mark on the sale screen.
 */
package com.weltetia.ysandroid.modules.sale;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.view.View;
import android.widget.ListView;

import com.weltetia.ysandroid.ClientsListActivity;
import com.weltetia.ysandroid.R;
import com.weltetia.ysandroid.application.GlobalSettings;

import org.json.JSONArray;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Job: the client icon of the sale, opened by itself by a setting, picks the bill's client and document type; the sale then shows the client. */
public class SaleClientTest extends SaleTestBase {

    @Before
    public void setUp() throws Exception {
        // The active types are 20 and 21. The list gets the first of them, 20, as DOC_TYPE, and
        // dialog item 1 later picks 21.
        GlobalSettings.RestaurantGeneralSettings.setActiveDocTypes(new JSONArray("[20,21]"));
        GlobalSettings.RestaurantGeneralSettings.setAutoOpenClientDialog(true);
        keepSettings();
        loginAs("admin", "1234");
        syncGroups();
    }

    @Test
    public void aClientAndDocumentTypePickedFromTheSaleAreOnTheBill() {
        sell_groups_src screen = openTable(26, "Тераса 6");
        // The setting opens the client list, as the client icon does, once the bill's document is known.
        waitFor("the client list", () -> shadowOf(screen).peekNextStartedActivityForResult() != null);
        // No client is on the bill yet, so the client mark stays hidden while the list is open.
        assertEquals(View.GONE, screen.findViewById(R.id.selected_client).getVisibility());
        ShadowActivity.IntentForResult request = shadowOf(screen).getNextStartedActivityForResult();
        assertEquals(ClientsListActivity.class.getName(), request.intent.getComponent().getClassName());
        assertTrue(request.intent.getBooleanExtra("IS_FROM_SALES", false));
        assertEquals(20, request.intent.getIntExtra("DOC_TYPE", 0));

        ClientsListActivity clients = start(ClientsListActivity.class, request.intent);
        ListView list = clients.findViewById(R.id.client_select_clientsGrid);
        waitFor("the clients", () -> list.getAdapter() != null && list.getAdapter().getCount() == 3);
        // Tapping the name in row 2 (the third client) opens the document type dialog.
        click(list.getAdapter().getView(2, null, list).findViewById(R.id.client_view_txtName));
        AlertDialog types = ShadowAlertDialog.getLatestAlertDialog();
        shadowOf(types).clickOnItem(1);
        types.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // The list finishes once the client and type are saved to the bill.
        waitFor("the client on the bill", clients::isFinishing);

        // The sale gets no data intent, so the client and type it shows must come from the bill
        // itself.
        shadowOf(screen).receiveResult(request.intent, Activity.RESULT_OK, null);
        // Brings the sale screen to the front again after the client list has finished.
        backTo(screen);
        waitFor("the client in the sale", () -> SellData.getTableInfo().getClientInfo() != null
                && SellData.getTableInfo().getClientInfo().getId() == 2);
        assertEquals(21, SellData.getTableInfo().getDocumentInfo().getId());
        waitFor("the client mark", () -> screen.findViewById(R.id.selected_client).getVisibility() == View.VISIBLE);
    }
}
