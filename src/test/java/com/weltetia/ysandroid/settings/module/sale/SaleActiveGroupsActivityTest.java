/*
 * Checks the sale's active-group picker end to end. After a group sync, the local database lists
 * two top groups, and the picker tree shows three rows. Unticking Напитки and saving must send the
 * remaining active ids to the StubServer and start a new sync, after which the local database
 * lists only Кухня. topGroups reads LocalDatabase directly, so it sees what the sale itself reads.
 */
package com.weltetia.ysandroid.settings.module.sale;

import android.database.Cursor;
import android.view.View;
import android.widget.CheckBox;
import android.widget.ListView;
import android.widget.TextView;

import androidx.viewpager.widget.ViewPager;

import com.google.gson.JsonArray;
import com.weltetia.ysandroid.R;
import com.weltetia.ysandroid.application.local_database.LocalDatabase;
import com.weltetia.ysandroid.modules.sale.SaleTestBase;

import org.junit.Test;

import java.util.ArrayList;
import java.util.List;

import static org.junit.Assert.assertEquals;

/** Job: the active sale groups are chosen in a tree; saving stores them, rebuilds the cache and the sale shows only them. */
public class SaleActiveGroupsActivityTest extends SaleTestBase {

    /** The top groups the sale shows, from the app's local database. */
    private static List<String> topGroups() {
        List<String> names = new ArrayList<>();
        // Any error is added as a name, so the list comparison fails and shows the exception
        // instead of the test throwing.
        try (Cursor c = LocalDatabase.getStocksVals(-1, true)) {
            while (c.moveToNext()) names.add(c.getString(c.getColumnIndex("name")));
        } catch (Exception e) {
            names.add(e.toString());
        }
        return names;
    }

    @Test
    public void savedGroupsAreTheOnesTheSaleShows() {
        loginAs("admin", "1234");
        syncGroups();
        assertEquals(List.of("Напитки", "Кухня"), topGroups());

        SaleActiveGroupsActivity screen = start(SaleActiveGroupsActivity.class);
        ViewPager pager = screen.findViewById(R.id.options_select_groups_pager);
        ListView[] tree = {null};
        // Each poll forces a 1080 by 1920 measure and layout, so the pager builds its page and the
        // tree list can be found in it.
        waitFor("the group tree", () -> {
            View root = screen.getWindow().getDecorView();
            root.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY),
                    View.MeasureSpec.makeMeasureSpec(1920, View.MeasureSpec.EXACTLY));
            root.layout(0, 0, 1080, 1920);
            tree[0] = pager.findViewById(R.id.options_sell_groups_view_list);
            return tree[0] != null && tree[0].getAdapter() != null && tree[0].getAdapter().getCount() == 3;
        });
        View drinks = null;
        for (int i = 0; i < 3; i++) {
            // Rows are built through the adapter rather than taken from the ListView's children,
            // so every one of the three rows is searched whether or not it is laid out.
            View row = tree[0].getAdapter().getView(i, null, tree[0]);
            if (((TextView) row.findViewById(R.id.tree_item_view_text)).getText().toString().equals("Напитки")) drinks = row;
        }
        CheckBox check = drinks.findViewById(R.id.tree_item_view_check);
        assertEquals(true, check.isChecked());
        // The group starts ticked, so one click unticks it.
        check.performClick();
        idle();

        click(screen.findViewById(R.id.saveSettings));

        waitFor("the save and the new sync", screen::isFinishing);
        JsonArray active;
        // Reading under the server's monitor and taking a deep copy keeps the check apart from
        // request threads that may still change server.data.
        synchronized (server) {
            active = server.data.getAsJsonArray("active_sale_groups").deepCopy();
        }
        // Only ids 2 and 21 stay active once Напитки is unticked.
        assertEquals("[2,21]", active.toString());
        assertEquals(List.of("Кухня"), topGroups());
    }
}
