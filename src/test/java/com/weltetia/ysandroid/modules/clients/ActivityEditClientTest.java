/*
 * Edits the client in list row 2 end to end. The edit screen opens with its name and sales rep
 * filled in. The new name, the MOL and the sales-rep flag are saved to the server, and a fresh
 * list started afterwards syncs and shows the new name in the same row.
 */
package com.weltetia.ysandroid.modules.clients;

import android.widget.EditText;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import com.google.gson.JsonObject;
import com.weltetia.ysandroid.ClientsListActivity;
import com.weltetia.ysandroid.R;
import com.weltetia.ysandroid.application.local_database.LocalDatabase;
import com.weltetia.ysandroid.testing.AppTestBase;

import org.junit.Test;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** A client edited from its row is saved and shows after the next sync. */
public class ActivityEditClientTest extends AppTestBase {

    @Test
    public void editedClientIsSavedWithItsSalesRepAndShownAfterTheNextSync() {
        loginAs("admin", "1234");
        chooseStore(1, "Основен склад", 2);
        // The local database the app opens on start; a new one for each test.
        LocalDatabase.CreateDatabase(app(), true);
        idle();
        ClientsListActivity list = start(ClientsListActivity.class);
        ListView rows = list.findViewById(R.id.client_select_clientsGrid);
        waitFor("the synced clients", () -> rows.getAdapter() != null && rows.getAdapter().getCount() == 3);
        // The list fills only after its sync with the server, so the adapter count of 3 is awaited
        // before a row view is built for its edit button.
        click(rows.getAdapter().getView(2, null, rows).findViewById(R.id.client_view_btn_edit));

        // The edit screen is started from the intent the list queued, because Robolectric only
        // records that intent and does not launch it.
        ActivityEditClient edit = start(ActivityEditClient.class, shadowOf(list).getNextStartedActivity());
        EditText name = edit.findViewById(R.id.txtClientName);
        assertEquals("Фирма Алфа ООД", name.getText().toString());
        Spinner rep = edit.findViewById(R.id.ddClientWorksWithThisSalesRep);
        // The sales-rep spinner gets its adapter from a separate load, so the selection is read
        // only once the adapter exists.
        waitFor("the sales reps", () -> rep.getAdapter() != null);
        assertEquals("Бета Трейд ЕООД", rep.getSelectedItem());

        name.setText("Фирма Алфа Плюс ООД");
        ((EditText) edit.findViewById(R.id.txtClientMOL)).setText("Георги Иванов");
        click(edit.findViewById(R.id.cbClientIsSalesRep));
        click(edit.findViewById(R.id.btnSave));
        waitFor("the save", edit::isFinishing);

        // The edited client is index 1 in the server's clients array, although it was row 2 in the
        // list. The unchanged rep choice is saved as linkeddistirb_id 3, and distrib 1 comes from
        // the sales-rep checkbox clicked above.
        JsonObject saved = server.data.getAsJsonArray("clients").get(1).getAsJsonObject();
        assertEquals("Фирма Алфа Плюс ООД", saved.get("name").getAsString());
        assertEquals("Георги Иванов", saved.get("sb_molname").getAsString());
        assertEquals(3, saved.get("linkeddistirb_id").getAsInt());
        assertEquals(1, saved.get("distrib").getAsInt());

        ClientsListActivity again = start(ClientsListActivity.class);
        ListView synced = again.findViewById(R.id.client_select_clientsGrid);
        waitFor("the next sync", () -> synced.getAdapter() != null && synced.getAdapter().getCount() == 3);
        String shown = ((TextView) synced.getAdapter().getView(2, null, synced).findViewById(R.id.client_view_txtName)).getText().toString();
        assertTrue(shown, shown.equals("Фирма Алфа Плюс ООД"));
    }
}
