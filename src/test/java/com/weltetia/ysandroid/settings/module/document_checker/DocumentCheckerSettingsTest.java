/*
 * Checks three things about the document checker's settings screen. Its choices must reach
 * GlobalSettings.DocumentCheckerSettings when the back button is pressed, and must show again when
 * the screen is reopened. The chosen document types must also limit which document the
 * find-document screen accepts for a number. Each option is clicked once from its starting state,
 * so the asserted values are those after one toggle.
 */
package com.weltetia.ysandroid.settings.module.document_checker;

import android.widget.CheckBox;
import android.widget.RadioButton;

import com.weltetia.ysandroid.R;
import com.weltetia.ysandroid.application.GlobalSettings;
import com.weltetia.ysandroid.modules.document_checker.Document_checker_find_doc;
import com.weltetia.ysandroid.testing.AppTestBase;

import org.junit.Test;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

/** The document checker's settings are saved and the chosen types narrow the search. */
public class DocumentCheckerSettingsTest extends AppTestBase {

    @Test
    public void chosenSettingsAreSavedAndTheTypesNarrowTheSearch() {
        loginAs("admin", "1234");
        chooseStore(1, "Основен склад", 2);
        DocumentCheckerSettings settings = start(DocumentCheckerSettings.class);
        click(settings.findViewById(R.id.dostavki_1));
        click(settings.findViewById(R.id.creatAdditionalDocSettings));
        click(settings.findViewById(R.id.creatProtocol));
        click(settings.findViewById(R.id.searchType_button));
        click(settings.findViewById(R.id.isTerminal));
        click(settings.findViewById(R.id.orderBySettings));
        click(settings.findViewById(R.id.orderByLocation));
        // Leaving by the back button is what saves. The asserts below read the globals with no
        // reload in between.
        click(settings.findViewById(R.id.options_back_button));

        assertEquals("201", GlobalSettings.DocumentCheckerSettings.getDOSTAVKI());
        assertEquals("350", GlobalSettings.DocumentCheckerSettings.getPRODAJBI());
        assertEquals(1, GlobalSettings.DocumentCheckerSettings.getCreateProtocol());
        assertEquals(1, GlobalSettings.DocumentCheckerSettings.getBarcodeSearchType());
        assertEquals(1, GlobalSettings.DocumentCheckerSettings.getOrderBy());

        DocumentCheckerSettings reopened = start(DocumentCheckerSettings.class);
        assertEquals(true, ((CheckBox) reopened.findViewById(R.id.dostavki_1)).isChecked());
        assertEquals(true, ((RadioButton) reopened.findViewById(R.id.creatProtocol)).isChecked());

        // Number 1004 is both a delivery (201) and an invoice (302): only the delivery is found now.
        Document_checker_find_doc find = start(Document_checker_find_doc.class);
        scan(find.findViewById(R.id.document_number_protocol_select_edit), "1004");
        // The find screen finishes itself once it takes a document, so finishing is the signal.
        // DOC_STK is expected to be 7004, the delivery's id.
        waitFor("the document to start", find::isFinishing);
        assertEquals(7004L, shadowOf(find).getResultIntent().getLongExtra("DOC_STK", 0));
    }
}
