package com.weltetia.ysandroid.modules.document_checker;

import android.app.Activity;
import android.content.Context;
import android.widget.EditText;
import android.widget.ListView;

import com.weltetia.ysandroid.R;
import com.weltetia.ysandroid.testing.AppTestBase;

import org.junit.Before;
import org.junit.Test;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Job 1 of the document checker: a document number and Enter start the document. */
public class DocumentCheckerFindDocTest extends AppTestBase {

    @Before
    public void login() {
        loginAs("admin", "1234");
        chooseStore(1, "Основен склад", 2);
    }

    @Test
    public void scannedNumberStartsTheDocumentAndKeepsIt() {
        Document_checker_find_doc screen = start(Document_checker_find_doc.class);
        scan(screen.findViewById(R.id.document_number_protocol_select_edit), "1001");
        waitFor("the document to start", screen::isFinishing);

        assertEquals(Activity.RESULT_OK, shadowOf(screen).getResultCode());
        assertEquals(7001L, shadowOf(screen).getResultIntent().getLongExtra("DOC_STK", 0));
        String started = app().getSharedPreferences("DOCCHECKER_STK_IDNUMB", Context.MODE_PRIVATE).getString("DOCS_STARTED", "");
        assertTrue(started, started.contains("7001"));

        Document_checker_find_doc again = start(Document_checker_find_doc.class);
        assertEquals(1, ((ListView) again.findViewById(R.id.statedDocsList)).getAdapter().getCount());
    }
}
