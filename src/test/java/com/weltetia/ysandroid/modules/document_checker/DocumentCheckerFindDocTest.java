/*
 * Enters document number 1001 on the find screen. The screen returns DOC_STK 7001 with RESULT_OK
 * and records the document under DOCS_STARTED in DOCCHECKER_STK_IDNUMB. A second find screen lists
 * that started document. After saved progress is seeded, cancelling with its X and starting it
 * again gives a check screen with no lines done.
 */
package com.weltetia.ysandroid.modules.document_checker;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import com.weltetia.ysandroid.R;
import com.weltetia.ysandroid.testing.AppTestBase;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** A document number and Enter start the document. */
public class DocumentCheckerFindDocTest extends AppTestBase {

    @Before
    public void login() {
        loginAs("admin", "1234");
        chooseStore(1, "Основен склад", 2);
    }

    @Test
    public void scannedNumberStartsTheDocumentAndKeepsIt() {
        Document_checker_find_doc screen = start(Document_checker_find_doc.class);
        // scan types the number and sends Enter. The screen looks the number up and finishes with
        // the document's id.
        scan(screen.findViewById(R.id.document_number_protocol_select_edit), "1001");
        waitFor("the document to start", screen::isFinishing);

        assertEquals(Activity.RESULT_OK, shadowOf(screen).getResultCode());
        assertEquals(7001L, shadowOf(screen).getResultIntent().getLongExtra("DOC_STK", 0));
        String started = app().getSharedPreferences("DOCCHECKER_STK_IDNUMB", Context.MODE_PRIVATE).getString("DOCS_STARTED", "");
        assertTrue(started, started.contains("7001"));

        Document_checker_find_doc again = start(Document_checker_find_doc.class);
        ListView list = again.findViewById(R.id.statedDocsList);
        assertEquals(1, list.getAdapter().getCount());

        // Its X drops the progress saved by its check, so started again it counts from zero.
        app().getSharedPreferences("DOCCHECKER_STOCKS_CHECKED_IDS_7001", Context.MODE_PRIVATE).edit()
                .putString("stocks", "[{\"stk_idnumb\":70011,\"stock_quantity\":2.0,\"stock_checked_quantity\":2.0}]").commit();
        // The seeded JSON marks its single line as fully checked, 2.0 of 2.0, so the 0 shown at
        // the end can only come from the cancel dropping that progress.
        click(list.getAdapter().getView(0, null, list).findViewById(R.id.cancel_doc));
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        scan(again.findViewById(R.id.document_number_protocol_select_edit), "1001");
        waitFor("the document to start again", again::isFinishing);
        // Opened directly with id 7001, so the count it shows reflects only the preferences left
        // after the cancel.
        Document_checker_doc_info check = start(Document_checker_doc_info.class,
                new Intent(app(), Document_checker_doc_info.class).putExtra("DOC_STK_ID", 7001L));
        assertEquals("0", ((TextView) check.findViewById(R.id.number_of_items_checked)).getText().toString());
    }
}
