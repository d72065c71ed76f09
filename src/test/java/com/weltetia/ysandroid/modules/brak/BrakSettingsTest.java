/*
 * Opens the write-off main screen with no write-off warehouse set. It follows the alert to the
 * settings screen, which offers the warehouse choice on its own. The test picks a warehouse, flips
 * the two search options, and leaves through back, then checks the values saved in GlobalSettings.
 */
package com.weltetia.ysandroid.modules.brak;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;

import com.weltetia.ysandroid.R;
import com.weltetia.ysandroid.application.GlobalSettings;
import com.weltetia.ysandroid.testing.AppTestBase;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Without a warehouse the settings open first and keep what is chosen. */
public class BrakSettingsTest extends AppTestBase {

    @Test
    public void missingWarehouseOpensTheSettingsWhichSaveTheChoices() {
        loginAs("admin", "1234");
        chooseStore(1, "Основен склад", 2);
        ActivityController<brak_main_activity> main = Robolectric.buildActivity(brak_main_activity.class).setup();
        idle();
        // With no warehouse set, the main screen shows an alert, and its positive button starts
        // the settings screen.
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
        Intent toSettings = shadowOf(main.get()).getNextStartedActivity();
        assertEquals(brak_settings.class.getName(), toSettings.getComponent().getClassName());
        // The main screen is ended before the settings screen is started from the recorded intent.
        main.pause().stop().destroy();

        brak_settings settings = start(brak_settings.class, toSettings);
        // With no warehouse stored, the settings screen opens its warehouse list dialog by itself,
        // so the test waits until that list exists.
        waitFor("the warehouse choice", () -> ShadowAlertDialog.getLatestAlertDialog() != null
                && ShadowAlertDialog.getLatestAlertDialog().getListView() != null);
        AlertDialog choice = ShadowAlertDialog.getLatestAlertDialog();
        // Item 1 of the list is saved as warehouse id 2.
        shadowOf(choice).clickOnItem(1);
        idle();
        // These two clicks set the barcode search type and the Barcode_or_katnumber_search value
        // to 1 each.
        click(settings.findViewById(R.id.isTerminal));
        click(settings.findViewById(R.id.katNumberSearch));
        // Back saves the choices and closes the settings screen.
        click(settings.findViewById(R.id.options_back_button));

        assertTrue(settings.isFinishing());
        assertEquals(2, GlobalSettings.BrakSettings.getWarehouseId());
        assertEquals(1, GlobalSettings.BrakSettings.getBarcodeSearchType());
        assertEquals(1, GlobalSettings.BrakSettings.getBarcode_or_katnumber_search());
    }
}
