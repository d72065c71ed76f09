/*
 * Drives the transfer-acceptance settings screen after a login and a store choice whose warehouse
 * name is in no list: it waits for the loaded screen, pauses and resumes it, picks a warehouse in
 * the dialog and the barcode order, leaves with the back button and checks what GlobalSettings
 * then holds.
 */
package com.weltetia.ysandroid.modules.accept_transfer_stocks;

import android.app.AlertDialog;
import android.widget.RadioButton;
import android.widget.TextView;

import com.weltetia.ysandroid.R;
import com.weltetia.ysandroid.application.GlobalSettings;
import com.weltetia.ysandroid.testing.AppTestBase;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

/** Warehouse and order of the transfer acceptance; a store with no matching warehouse does not crash. */
public class AcceptTransferStocksSettingsTest extends AppTestBase {

    @Test
    public void warehouseAndOrderAreSavedEvenWhenNoneMatchedAtFirst() {
        loginAs("admin", "1234");
        chooseStore(9, "Несъществуващ склад", 1);
        ActivityController<accept_transfer_stocks_settings> c = Robolectric.buildActivity(accept_transfer_stocks_settings.class).setup();
        idle();
        accept_transfer_stocks_settings settings = c.get();
        waitFor("the stores", () -> ((RadioButton) settings.findViewById(R.id.orderByName)).isChecked());
        c.pause().resume();

        click(settings.findViewById(R.id.warehouseSetting_text));
        AlertDialog choice = ShadowAlertDialog.getLatestAlertDialog();
        // Item 1 is the list's second entry; the text and the warehouse id 2 asserted below both
        // follow from this one choice.
        shadowOf(choice).clickOnItem(1);
        idle();
        assertEquals("Склад Бар", ((TextView) settings.findViewById(R.id.warehouseSetting_text)).getText().toString());
        click(settings.findViewById(R.id.orderByBarcode));
        click(settings.findViewById(R.id.options_back_button));

        // These are read only after the back button, so they show what leaving the screen stored.
        assertEquals(2, GlobalSettings.AcceptStocksTransferSettings.getWarehouseId());
        assertEquals(2, GlobalSettings.AcceptStocksTransferSettings.getOrderBy());
    }
}
