/*
 * Exercises the edit-documents screen. Documents are added by scanning their number into one
 * field, and a duplicate is refused. The added ids are kept in shared preferences, and a confirmed
 * reset empties the list. In one dialog the listed documents then get plasior, sell rep,
 * izpylnitel and delivery date values. open() logs in and opens the screen before each test.
 * Results are read from the list adapter, the latest dialog's message and the fake server's
 * doc_documents array.
 */
package com.weltetia.ysandroid.modules.edit_documents_module;

import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.weltetia.ysandroid.R;
import com.weltetia.ysandroid.application.GlobalSettings;
import com.weltetia.ysandroid.testing.AppTestBase;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;

import java.util.Calendar;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

/** Jobs 5 and 6 of the document checker issue: the list of documents to edit and changing their parameters. */
public class EditDocsActivityTest extends AppTestBase {
    /**
     * Both fields are set by open() before every test. rows() reads the list through screen, and
     * all scans go into number.
     */
    private edit_docs_activity screen;
    private EditText number;

    @Before
    public void open() {
        loginAs("admin", "1234");
        chooseStore(1, "Основен склад", 2);
        screen = start(edit_docs_activity.class);
        number = screen.findViewById(R.id.document_number_protocol_select_edit);
    }

    @Test
    public void documentsAreAddedOnceKeptAndReset() {
        scan(number, "1001");
        // Number 1001 brings in the document whose stock id is 7001, and that is the id then
        // looked for in the preferences.
        waitFor("the document in the list", () -> rows() == 1);
        scan(number, "1001");
        // The refusal is recognised only by its Bulgarian message text, so a change to that
        // wording breaks this wait. The count must stay at 1 either way.
        waitFor("the duplicate to be refused", () -> message().contains("вече е добавен"));
        assertEquals(1, rows());
        // The empty default means an unsaved key makes contains() fail rather than throw. The kept
        // string is also the assertion's message, so a failure shows what was stored.
        String kept = app().getSharedPreferences("EDITDOCS_STK_IDNUMB", Context.MODE_PRIVATE).getString("DOCS_STARTED", "");
        assertTrue(kept, kept.contains("7001"));

        // The reset first asks for confirmation in an AndroidX dialog. The list is expected to be
        // empty only after the positive button and idle().
        click(screen.findViewById(R.id.restDocks));
        ((androidx.appcompat.app.AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
        assertEquals(0, rows());
    }

    @Test
    public void newParametersReachEveryListedDocument() {
        // All four parameter switches are turned on so that every control in the dialog is shown
        // and can be set.
        GlobalSettings.EditDocumentsParamsSettings.setIsPlasiorParamAllowed(true);
        GlobalSettings.EditDocumentsParamsSettings.setIsSellRepParamAllowed(true);
        GlobalSettings.EditDocumentsParamsSettings.setIsIzpylnitelParamAllowed(true);
        GlobalSettings.EditDocumentsParamsSettings.setIsDeliveryDateParamAllowed(true);
        scan(number, "1001");
        waitFor("the first document", () -> rows() == 1);
        scan(number, "1002");
        waitFor("the second document", () -> rows() == 2);

        click(screen.findViewById(R.id.edit));
        // The ok view is also required, so an earlier AlertDialog is not taken for the parameters
        // dialog.
        waitFor("the parameters dialog", () -> ShadowDialog.getLatestDialog() instanceof AlertDialog
                && ShadowDialog.getLatestDialog().findViewById(R.id.ok) != null);
        Dialog params = ShadowDialog.getLatestDialog();
        ((Spinner) params.findViewById(R.id.plasior_spinner)).setSelection(2);
        ((Spinner) params.findViewById(R.id.tpredstavitel_spinner)).setSelection(1);
        ((Spinner) params.findViewById(R.id.izpylnitel_spinner)).setSelection(1);
        // Lets the spinners' selection callbacks run before the date field is used.
        idle();

        click(params.findViewById(R.id.delivery_date));
        DatePickerDialog picker = (DatePickerDialog) ShadowDialog.getLatestDialog();
        DatePicker day = picker.getDatePicker();
        // The picker must open on today's day of the month before it is moved to 20 June 2025.
        assertEquals(Calendar.getInstance().get(Calendar.DAY_OF_MONTH), day.getDayOfMonth());
        day.updateDate(2025, Calendar.JUNE, 20);
        picker.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
        // Calendar.JUNE is month index 5, and the field shows it as 06, so the date text follows
        // the dd.MM.yyyy form.
        assertEquals("20.06.2025", ((TextView) params.findViewById(R.id.delivery_date)).getText().toString());

        click(params.findViewById(R.id.ok));
        // After ok the list empties, and both 7001 and 7002 are checked, so every listed document
        // must get the values, not only the last. Spinner positions are not ids: sell rep position
        // 1 must give sell_rep_id 3.
        waitFor("the list to clear", () -> rows() == 0);
        for (long id : new long[]{7001, 7002}) {
            JsonObject d = document(id);
            assertEquals(2, d.get("plasior_id").getAsInt());
            assertEquals(3, d.get("sell_rep_id").getAsInt());
            assertEquals(1, d.get("izpylnitel_id").getAsInt());
            assertEquals("20.06.2025", d.get("delivery_date").getAsString());
        }
    }

    /**
     * Returns the latest dialog's standard message text. When there is no dialog or no such view
     * it returns an empty string, so waits can call contains() without a null check.
     */
    private String message() {
        Dialog d = ShadowDialog.getLatestDialog();
        TextView text = d == null ? null : d.findViewById(android.R.id.message);
        return text == null ? "" : text.getText().toString();
    }

    /**
     * Counts adapter items rather than child views, so rows that are not yet laid out still count.
     */
    private int rows() {
        return ((ListView) screen.findViewById(R.id.DocsList)).getAdapter().getCount();
    }

    private JsonObject document(long id) {
        for (JsonElement e : server.data.getAsJsonArray("doc_documents"))
            if (e.getAsJsonObject().get("doc_stk_id").getAsLong() == id) return e.getAsJsonObject();
        return null;
    }
}
