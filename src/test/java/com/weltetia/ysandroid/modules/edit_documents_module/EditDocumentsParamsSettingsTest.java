/*
 * Checks that the edit-documents settings screen stores the chosen document type and parameter
 * switches in GlobalSettings when it is closed with its back button. It then checks that the
 * edit-documents screen follows them. With only plasior enabled, the parameters dialog must show
 * the plasior layout and leave the sell rep, izpylnitel and delivery date layouts gone.
 */
package com.weltetia.ysandroid.modules.edit_documents_module;

import android.app.AlertDialog;
import android.app.Dialog;
import android.view.View;
import android.widget.ListView;

import com.weltetia.ysandroid.R;
import com.weltetia.ysandroid.application.GlobalSettings;
import com.weltetia.ysandroid.testing.AppTestBase;

import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

/** The edit-docs settings are saved and obeyed by the list and the parameters dialog. */
public class EditDocumentsParamsSettingsTest extends AppTestBase {

    @Test
    public void chosenTypesAndParametersAreSavedAndObeyed() {
        loginAs("admin", "1234");
        chooseStore(1, "Основен склад", 2);
        EditDocumentsParamsSettings settings = start(EditDocumentsParamsSettings.class);
        // Clicking dostavki_1 and isPlasiorAllowed must leave getDOSTAVKI() at the string 201 and
        // plasior on. Both are read only after options_back_button.
        click(settings.findViewById(R.id.dostavki_1));
        click(settings.findViewById(R.id.isPlasiorAllowed));
        click(settings.findViewById(R.id.options_back_button));
        assertEquals("201", GlobalSettings.EditDocumentsParamsSettings.getDOSTAVKI());
        assertTrue(GlobalSettings.EditDocumentsParamsSettings.isPlasiorParamAllowed());
        // Sell rep was never clicked, so this shows that turning plasior on does not turn the
        // others on with it.
        assertFalse(GlobalSettings.EditDocumentsParamsSettings.isSellRepParamAllowed());

        edit_docs_activity docs = start(edit_docs_activity.class);
        ListView list = docs.findViewById(R.id.DocsList);
        // 1004 is a delivery and an invoice; only the delivery type is chosen, so it is added without a picker.
        scan(docs.findViewById(R.id.document_number_protocol_select_edit), "1004");
        // Document 1004 has two types. Only one type is chosen, so the number must go straight
        // into the list, and one row is enough.
        waitFor("the delivery in the list", () -> list.getAdapter().getCount() == 1);

        click(docs.findViewById(R.id.edit));
        // The ok view is required so that another AlertDialog is not taken for the parameters
        // dialog.
        waitFor("the parameters dialog", () -> ShadowDialog.getLatestDialog() instanceof AlertDialog
                && ShadowDialog.getLatestDialog().findViewById(R.id.ok) != null);
        Dialog params = ShadowDialog.getLatestDialog();
        // GONE rather than INVISIBLE is expected for the disabled parameters, so their layouts
        // take no space.
        assertEquals(View.VISIBLE, params.findViewById(R.id.plasiorLayout).getVisibility());
        assertEquals(View.GONE, params.findViewById(R.id.sellRepsLayout).getVisibility());
        assertEquals(View.GONE, params.findViewById(R.id.izpylniteliLayout).getVisibility());
        assertEquals(View.GONE, params.findViewById(R.id.delivery_dateLayout).getVisibility());
    }
}
