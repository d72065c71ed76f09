/*
 * Adds, renames and deletes a client's objects for client 2 through the list and its detail
 * screen. Each detail screen is built from the intent the list started for a result, and its
 * outcome is handed back with receiveResult, after which the list reloads. After each step the
 * objects array of client index 1 in the server data is checked.
 */
package com.weltetia.ysandroid.modules.clients;

import android.app.Activity;
import android.content.Intent;
import android.widget.EditText;
import android.widget.ListView;

import com.google.gson.JsonArray;
import com.weltetia.ysandroid.R;
import com.weltetia.ysandroid.testing.AppTestBase;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

/** A client's objects are listed, added, updated and deleted. */
public class ActivityListClientObjectsTest extends AppTestBase {
    /**
     * The list under test, set in the test and read by rows and saveAndReturn.
     */
    private ActivityListClientObjects list;

    @Test
    public void objectsAreAddedUpdatedAndDeleted() {
        loginAs("admin", "1234");
        list = start(ActivityListClientObjects.class,
                new Intent(app(), ActivityListClientObjects.class).putExtra("clientRemoteDBID", 2));
        waitFor("the objects", () -> rows() == 1);

        click(list.findViewById(R.id.btnAddObject));
        ActivityClientObjectDetails add = details(shadowOf(list).getNextStartedActivityForResult());
        ((EditText) add.findViewById(R.id.txtObjectName)).setText("Склад Лозенец");
        ((EditText) add.findViewById(R.id.txtObjectCode)).setText("OB-2");
        ((EditText) add.findViewById(R.id.txtObjectAddress)).setText("София, ул. Кораб планина 5");
        saveAndReturn(add);
        waitFor("the new object", () -> rows() == 2);
        assertEquals("Склад Лозенец", objects().get(1).getAsJsonObject().get("name").getAsString());

        ListView lv = list.findViewById(R.id.lvObjects);
        // Clicking a row opens the detail screen for that object, filled with its current name.
        lv.performItemClick(lv.getAdapter().getView(0, null, lv), 0, 0);
        ActivityClientObjectDetails edit = details(shadowOf(list).getNextStartedActivityForResult());
        EditText name = edit.findViewById(R.id.txtObjectName);
        assertEquals("Магазин Център", name.getText().toString());
        name.setText("Магазин Център 2");
        saveAndReturn(edit);
        // The adapter's items are the object names, so the rename is seen once item 0 equals the
        // new name.
        waitFor("the renamed object", () -> "Магазин Център 2".equals(lv.getAdapter().getItem(0)));

        lv.performItemClick(lv.getAdapter().getView(1, null, lv), 1, 1);
        ActivityClientObjectDetails delete = details(shadowOf(list).getNextStartedActivityForResult());
        click(delete.findViewById(R.id.btnDelete));
        ((androidx.appcompat.app.AlertDialog) ShadowDialog.getLatestDialog())
                .getButton(android.content.DialogInterface.BUTTON_POSITIVE).performClick();
        waitFor("the delete", delete::isFinishing);
        // Delete finishes the detail screen without going through saveAndReturn, so the screen's
        // own result code is forwarded here, with no data.
        shadowOf(list).receiveResult(lastRequest, shadowOf(delete).getResultCode(), null);
        waitFor("one object left", () -> rows() == 1);
        assertEquals(1, objects().size());
        assertEquals("Магазин Център 2", objects().get(0).getAsJsonObject().get("name").getAsString());
    }

    /**
     * Intent of the most recent detail request. receiveResult needs it to match the result to that
     * request.
     */
    private Intent lastRequest;

    /**
     * Records the request before building the screen, so a later save or delete result is
     * delivered against the same intent.
     */
    private ActivityClientObjectDetails details(ShadowActivity.IntentForResult request) {
        lastRequest = request.intent;
        return Robolectric.buildActivity(ActivityClientObjectDetails.class, request.intent).setup().get();
    }

    /**
     * Saves, waits for the screen to finish with RESULT_OK, then passes that result to the list,
     * which reloads its objects.
     */
    private void saveAndReturn(ActivityClientObjectDetails details) {
        click(details.findViewById(R.id.btnSave));
        waitFor("the save", details::isFinishing);
        assertEquals(Activity.RESULT_OK, shadowOf(details).getResultCode());
        shadowOf(list).receiveResult(lastRequest, Activity.RESULT_OK, null);
    }

    /**
     * Counts list rows, returning 0 while the adapter is not yet set, so waitFor can poll before
     * the first load.
     */
    private int rows() {
        ListView lv = list.findViewById(R.id.lvObjects);
        return lv.getAdapter() == null ? 0 : lv.getAdapter().getCount();
    }

    /**
     * Client index 1 in the server data holds the objects of client 2 opened above.
     */
    private JsonArray objects() {
        return server.data.getAsJsonArray("clients").get(1).getAsJsonObject().getAsJsonArray("objects");
    }
}
