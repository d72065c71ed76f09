/*
 * Opens the finisher settings with warehouse and till reset to -1 and line order reset to 0, so
 * the screen fills them from what it loads: the first warehouse and its till. Choosing another
 * warehouse also switches the till. The back button then leaves warehouse id, till id, till name
 * and line order in GlobalSettings.
 */
package com.weltetia.ysandroid.modules.client_order_finisher;

import android.app.AlertDialog;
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

/** The finisher's warehouse, till and line order. */
public class ClientOrderFinisherSettingsTest extends AppTestBase {

    @Test
    public void chosenWarehouseAndTillAreSaved() {
        loginAs("admin", "1234");
        chooseStore(1, "Основен склад", 2);
        GlobalSettings.ClientOrderFinisherSettings.setWarehouseId(-1);
        GlobalSettings.ClientOrderFinisherSettings.setKasaId(-1);
        GlobalSettings.ClientOrderFinisherSettings.setOrderBy(0);
        ActivityController<client_order_finisher_settings> c = Robolectric.buildActivity(client_order_finisher_settings.class).setup();
        client_order_finisher_settings screen = c.get();
        TextView warehouse = screen.findViewById(R.id.warehouseSetting_text);
        TextView till = screen.findViewById(R.id.kasaSetting_text);
        waitFor("the warehouses", () -> warehouse.getText().toString().equals("Основен склад"));
        assertEquals("Каса 1", till.getText().toString());

        click(screen.findViewById(R.id.warehouseSetting));
        AlertDialog choice = ShadowAlertDialog.getLatestAlertDialog();
        // Item 1 of the warehouse choice is Склад Бар, id 2. Its till, id 103, replaces Каса 1
        // without a separate choice.
        shadowOf(choice).clickOnItem(1);
        idle();
        assertEquals("Склад Бар", warehouse.getText().toString());
        assertEquals("Каса бар", till.getText().toString());
        // Selecting orderByLocation changes the line order from the 0 set above to the 1 asserted
        // after the back button.
        click(screen.findViewById(R.id.orderByLocation));

        click(screen.findViewById(R.id.options_back_button));
        assertEquals(2, GlobalSettings.ClientOrderFinisherSettings.getWarehouseId());
        assertEquals(103, GlobalSettings.ClientOrderFinisherSettings.getKasaId());
        assertEquals("Каса бар", GlobalSettings.ClientOrderFinisherSettings.getKasaName());
        assertEquals(1, GlobalSettings.ClientOrderFinisherSettings.getOrderBy());
        c.pause().stop().destroy();
    }
}
