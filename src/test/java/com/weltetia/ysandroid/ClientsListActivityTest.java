/*
 * Drives the client chooser in its two modes. Opened plainly, it lists the synced clients, filters
 * them by the typed name and returns the picked client's id and name as its result. Opened from a
 * sale with IS_FROM_SALES and the current client and document type, a pick or a type change is
 * written to table 11's bill on the server object, and clearing the client posts one ClientEvent
 * on the EventBus. Before each test the setup logs in, picks a store, opens a new local database,
 * sets the active document types and puts table 11 on the sale.
 */
package com.weltetia.ysandroid;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.weltetia.ysandroid.application.local_database.LocalDatabase;
import com.weltetia.ysandroid.modules.sale.SellData;
import com.weltetia.ysandroid.modules.sale.TableData;
import com.weltetia.ysandroid.testing.AppTestBase;
import com.weltetia.ysandroid.application.GlobalSettings;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.json.JSONArray;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.shadows.ShadowAlertDialog;

import java.util.ArrayList;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Jobs 1 and 2 of the clients issue: choosing a client, clearing it and changing the document type. */
public class ClientsListActivityTest extends AppTestBase {
    /**
     * Filled by onClient for each ClientEvent posted while this test is registered.
     */
    private final List<EventManager.ClientEvent> events = new ArrayList<>();

    @Before
    public void login() {
        loginAs("admin", "1234");
        chooseStore(1, "Основен склад", 2);
        // The local database the app opens on start; a new one for each test.
        LocalDatabase.CreateDatabase(app(), true);
        // Idles so the database work queued on the main looper is done before the settings below.
        idle();
        // The order fixes the type dialog: index 0 is 20 and index 1 is 21, as the chosen indexes
        // and the doc_type assertions show.
        GlobalSettings.RestaurantGeneralSettings.setActiveDocTypes(new JSONArray().put(20).put(21));
        // Table 11 is the bill that bill() looks up on the server object.
        SellData.setTableInfo(new TableData(app(), 11, "Маса 1", 1, 0, 0, ""));
        // EventBus.getDefault is shared by all tests, so this object is registered per test and
        // unregistered after; registering it twice would throw.
        EventBus.getDefault().register(this);
    }

    @After
    public void unregister() {
        EventBus.getDefault().unregister(this);
    }

    @Subscribe
    public void onClient(EventManager.ClientEvent e) {
        events.add(e);
    }

    @Test
    public void searchedClientIsReturnedOrSetOnTheSaleWithADocumentType() {
        ClientsListActivity delivery = start(ClientsListActivity.class);
        ListView list = delivery.findViewById(R.id.client_select_clientsGrid);
        // The adapter is set only once the clients are loaded, hence the null check; three clients
        // are expected.
        waitFor("the synced clients", () -> list.getAdapter() != null && list.getAdapter().getCount() == 3);
        ((EditText) delivery.findViewById(R.id.client_select_txtName)).setText("Бета");
        // Typing the name narrows the list to one row.
        waitFor("the search", () -> list.getAdapter().getCount() == 1);
        click(list.getAdapter().getView(0, null, list).findViewById(R.id.client_view_txtName));
        assertEquals(Activity.RESULT_OK, shadowOf(delivery).getResultCode());
        // The only match has id 3, and both id and name come back in the result intent.
        assertEquals(3, shadowOf(delivery).getResultIntent().getIntExtra("client_id", 0));
        assertEquals("Бета Трейд ЕООД", shadowOf(delivery).getResultIntent().getStringExtra("client_name"));

        // fromSale(0, null, 20) is a sale with no client and type 20; the third row, index 2,
        // gives client id 2 on the bill.
        ClientsListActivity sale = start(ClientsListActivity.class, fromSale(0, null, 20));
        ListView saleList = sale.findViewById(R.id.client_select_clientsGrid);
        waitFor("the synced clients", () -> saleList.getAdapter() != null && saleList.getAdapter().getCount() == 3);
        click(saleList.getAdapter().getView(2, null, saleList).findViewById(R.id.client_view_txtName));
        // Index 1 is type 21; the screen finishes once the choice is applied, so the bill is read
        // only after isFinishing.
        chooseDocumentType(1);
        waitFor("the client on the bill", sale::isFinishing);
        assertEquals(2, bill().get("client_id").getAsInt());
        assertEquals(21, bill().get("doc_type").getAsInt());
    }

    @Test
    public void documentTypeIsChangedAndTheClientCleared() {
        ClientsListActivity sale = start(ClientsListActivity.class, fromSale(2, "Фирма Алфа ООД", 21));
        assertEquals("Фирма Алфа ООД", ((TextView) sale.findViewById(R.id.client_select_currentClient)).getText().toString());
        // Type 21 is shown by its label text.
        assertEquals("Фактура", ((TextView) sale.findViewById(R.id.current_document_type)).getText().toString());

        // The document image opens the same type dialog and leaves the client alone, so client_id
        // stays 2.
        click(sale.findViewById(R.id.client_select_currentDoc_img));
        chooseDocumentType(0);
        waitFor("the new type on the bill", sale::isFinishing);
        assertEquals(2, bill().get("client_id").getAsInt());
        assertEquals(20, bill().get("doc_type").getAsInt());

        ClientsListActivity again = start(ClientsListActivity.class, fromSale(2, "Фирма Алфа ООД", 20));
        // The client image clears the client: id 0 on the bill, type 20 kept, and exactly one
        // ClientEvent, carrying id 0.
        click(again.findViewById(R.id.client_select_currentClient_img));
        waitFor("the cleared client", again::isFinishing);
        assertEquals(0, bill().get("client_id").getAsInt());
        assertEquals(20, bill().get("doc_type").getAsInt());
        assertEquals(1, events.size());
        assertEquals(0, events.get(0).getClientId());
    }

    /**
     * CLIENT_NAME may be null, as for a sale with no client.
     */
    private Intent fromSale(int clientId, String clientName, int docType) {
        return new Intent(app(), ClientsListActivity.class).putExtra("IS_FROM_SALES", true)
                .putExtra("DOC_TYPE", docType).putExtra("CLIENT_ID", clientId).putExtra("CLIENT_NAME", clientName);
    }

    private void chooseDocumentType(int index) {
        AlertDialog types = ShadowAlertDialog.getLatestAlertDialog();
        // Selects the item and then presses the positive button, both on the latest alert dialog.
        shadowOf(types).clickOnItem(index);
        types.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
    }

    /** The bill of table 11 on the stand-in. */
    private JsonObject bill() {
        // Walks the server's sell_buffers for table 11; returns null when it is absent, and a
        // caller's get would then throw NullPointerException.
        for (JsonElement e : server.data.getAsJsonArray("sell_buffers"))
            if (e.getAsJsonObject().get("table_id").getAsInt() == 11) return e.getAsJsonObject();
        return null;
    }
}
