/*
 * Drives one document check from scan to close-out. The checker is opened on document 7002 with
 * barcode search type 1, finish mode 0 and protocol creation switched on, and one barcode is
 * scanned. The test then goes to the checked-items finish screen and confirms its two dialogs. The
 * finish screen's result code 999 is handed back to the checker with receiveResult, and only after
 * that does the checker close. The fake server's data is then read for the document's doc_check
 * flag and for the barcode protocol that lists what was not scanned.
 */
package com.weltetia.ysandroid.modules.document_checker;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;

import androidx.appcompat.app.AlertDialog;

import com.google.gson.JsonObject;
import com.weltetia.ysandroid.R;
import com.weltetia.ysandroid.application.GlobalSettings;
import com.weltetia.ysandroid.testing.AppTestBase;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowDialog;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Finishing an unfinished check with a protocol of the missing quantities. */
public class DocumentCheckerFinishTest extends AppTestBase {

    @Before
    public void login() {
        loginAs("admin", "1234");
        chooseStore(1, "Основен склад", 2);
    }

    @Test
    public void unfinishedCheckIsClosedWithAProtocolOfWhatIsMissing() {
        // The settings are set before start(), so they are already in place when the checker
        // screen is first used.
        GlobalSettings.DocumentCheckerSettings.setBarcodeSearchType(1);
        GlobalSettings.DocumentCheckerSettings.setFinishMode(0);
        GlobalSettings.DocumentCheckerSettings.setCreateProtocol(1);
        Document_checker_doc_info check = start(Document_checker_doc_info.class,
                new Intent(app(), Document_checker_doc_info.class).putExtra("DOC_STK_ID", 7002L));
        scan(check.findViewById(R.id.doc_check_barcode), "3800100000024");
        // itemsCheckedCount is static on the activity, so the wait reads it without holding the
        // screen. One scan of the coffee barcode must bring it to 1.
        waitFor("the coffee line", () -> Document_checker_doc_info.itemsCheckedCount == 1);

        click(check.findViewById(R.id.show_checked_items));
        // The button starts the finish screen for a result. That intent is built into a real
        // activity, so the finish screen gets the same extras.
        Intent toFinish = shadowOf(check).getNextStartedActivityForResult().intent;
        Document_checker_checked_items_finish finish =
                Robolectric.buildActivity(Document_checker_checked_items_finish.class, toFinish).setup().get();
        click(finish.findViewById(R.id.show_checked_items));
        // Two confirmation dialogs follow one another. Each positive() answers whichever dialog is
        // latest, so these calls must match the order in which the dialogs appear.
        positive();
        positive();
        assertTrue(finish.isFinishing());
        assertEquals(999, shadowOf(finish).getResultCode());
        assertEquals(1, document(7002).get("doc_check").getAsInt());

        // The result is passed to the checker by hand with the same request intent, and that is
        // what makes it build the protocol.
        shadowOf(check).receiveResult(toFinish, 999, null);
        waitFor("the protocol", check::isFinishing);
        assertEquals(Activity.RESULT_CANCELED, shadowOf(check).getResultCode());
        // Only one barcode was scanned, so the first protocol must list the other line,
        // 3800200000016, as missing with quantity 4. The note is only checked for containing 1002.
        JsonObject protocol = server.data.getAsJsonArray("barcode_protocols").get(0).getAsJsonObject();
        assertTrue(protocol.get("note").getAsString().contains("1002"));
        JsonObject missing = protocol.getAsJsonArray("items").get(0).getAsJsonObject();
        assertEquals("3800200000016", missing.get("barcode").getAsString());
        assertEquals(4.0, missing.get("quantity").getAsDouble(), 0);
    }

    /**
     * The latest dialog is cast to the AndroidX AlertDialog before its positive button is pressed.
     * idle() then lets the click's queued work run before the next dialog is looked for.
     */
    private void positive() {
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
    }

    /**
     * Searches the server's doc_documents array for the doc_stk_id and returns null when nothing
     * matches. A caller calling get() on that null fails with a NullPointerException.
     */
    private JsonObject document(long id) {
        for (com.google.gson.JsonElement e : server.data.getAsJsonArray("doc_documents"))
            if (e.getAsJsonObject().get("doc_stk_id").getAsLong() == id) return e.getAsJsonObject();
        return null;
    }
}
