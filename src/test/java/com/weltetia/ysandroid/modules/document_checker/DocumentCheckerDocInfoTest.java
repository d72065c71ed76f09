/*
 * Scans against document 7001 with barcode search type 1. Two single scans finish the first line,
 * and its progress is saved in preferences under the document id. A 3* scan then finishes the
 * second line, after which the screen starts the finish screen.
 */
package com.weltetia.ysandroid.modules.document_checker;

import android.content.Context;
import android.content.Intent;
import android.widget.EditText;
import android.widget.TextView;

import com.weltetia.ysandroid.R;
import com.weltetia.ysandroid.application.GlobalSettings;
import com.weltetia.ysandroid.testing.AppTestBase;

import org.junit.Before;
import org.junit.Test;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Scanned lines are counted and a done document goes to the finish screen. */
public class DocumentCheckerDocInfoTest extends AppTestBase {

    @Before
    public void login() {
        loginAs("admin", "1234");
        chooseStore(1, "Основен склад", 2);
    }

    @Test
    public void terminalScansCheckEveryLineAndOpenTheFinishScreen() {
        GlobalSettings.DocumentCheckerSettings.setBarcodeSearchType(1);
        Document_checker_doc_info screen = start(Document_checker_doc_info.class,
                new Intent(app(), Document_checker_doc_info.class).putExtra("DOC_STK_ID", 7001L));
        EditText barcode = screen.findViewById(R.id.doc_check_barcode);
        TextView done = screen.findViewById(R.id.number_of_items_checked);

        scan(barcode, "3800100000017");
        waitFor("the first scan", () -> Document_checker_doc_info.workingStocks.get(0).getStock_checked_quantity() == 1);
        scan(barcode, "3800100000017");
        waitFor("the coffee line to be done", () -> "1".equals(done.getText().toString()));
        String saved = app().getSharedPreferences("DOCCHECKER_STOCKS_CHECKED_IDS_7001", Context.MODE_PRIVATE).getString("stocks", "");
        assertTrue(saved, saved.contains("\"stock_checked_quantity\":2.0"));

        // The quantity prefix counts three units at once, enough to complete the last line. With
        // every line done, the screen itself opens Document_checker_checked_items_finish.
        scan(barcode, "3*3800400000014");
        waitFor("the finish screen", () -> shadowOf(screen).peekNextStartedActivity() != null);
        assertEquals("2", done.getText().toString());
        assertEquals(Document_checker_checked_items_finish.class.getName(),
                shadowOf(screen).getNextStartedActivity().getComponent().getClassName());
    }
}
