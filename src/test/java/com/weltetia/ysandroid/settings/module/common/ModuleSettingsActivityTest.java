/*
 * Drives the module settings screen after a test login, which must come first because the store
 * list is only served to a session. The first list row, or the open_sub_settings extra, opens a
 * store dialog; picking a store must change the app's sub id and name at once. The remaining rows
 * must each start their own settings activity. start, idle, waitFor and loginAs come from
 * AppTestBase.
 */
package com.weltetia.ysandroid.settings.module.common;

import android.app.AlertDialog;
import android.content.Intent;
import android.widget.ListView;

import com.weltetia.ysandroid.R;
import com.weltetia.ysandroid.activities_ys.settings.ActiveModulesActivity;
import com.weltetia.ysandroid.application.GlobalSettings;
import com.weltetia.ysandroid.print.ActivityPrinterMain;
import com.weltetia.ysandroid.settings.VivaWalletSettings;
import com.weltetia.ysandroid.settings.module.document_checker.DocumentCheckerSettings;
import com.weltetia.ysandroid.settings.module.order_monitor.OrderMonitorSettings;
import com.weltetia.ysandroid.settings.module.sale.SaleGeneralSettingsActivity;
import com.weltetia.ysandroid.testing.AppTestBase;

import org.junit.Test;
import org.robolectric.shadows.ShadowAlertDialog;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

/** The home screen's settings: the store from the stand-in applied at once, and each row's screen. */
public class ModuleSettingsActivityTest extends AppTestBase {

    @Test
    public void storeChoiceIsAppliedAtOnceAndRowsOpenTheirScreens() {
        loginAs("admin", "1234");
        ModuleSettingsActivity screen = start(ModuleSettingsActivity.class);
        ListView rows = screen.findViewById(R.id.options_MainList);

        shadowOf(rows).performItemClick(0);
        // The store list comes from a background request to the StubServer, so the dialog is
        // polled for rather than checked right after the click.
        waitFor("the stores", () -> ShadowAlertDialog.getLatestAlertDialog() != null && ShadowAlertDialog.getLatestAlertDialog().isShowing());
        AlertDialog stores = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(2, stores.getListView().getAdapter().getCount());
        shadowOf(stores).clickOnItem(1);
        idle();
        assertEquals(2, app().getSubId());
        assertEquals("Склад Бар", app().getSubName());
        // getSubId still answers 2 after nullSubData, so the choice outlives the cleared sub data.
        app().nullSubData();
        assertEquals(2, app().getSubId());

        Class<?>[] opened = {SaleGeneralSettingsActivity.class, ActiveModulesActivity.class, ActivityPrinterMain.class,
                OrderMonitorSettings.class, DocumentCheckerSettings.class, VivaWalletSettings.class};
        // Row 0 is the store dialog, so row i + 1 must start opened[i]. getNextStartedActivity
        // pops one recorded intent per click, which keeps each row in step with its class.
        for (int i = 0; i < opened.length; i++) {
            shadowOf(rows).performItemClick(i + 1);
            idle();
            Intent next = shadowOf(screen).getNextStartedActivity();
            assertEquals(opened[i].getName(), next.getComponent().getClassName());
        }
    }

    @Test
    public void homeScreensStoreRequestOpensTheChoiceAtOnce() {
        loginAs("admin", "1234");
        Intent intent = new Intent(app(), ModuleSettingsActivity.class).putExtra("open_sub_settings", true);
        start(ModuleSettingsActivity.class, intent);
        waitFor("the stores", () -> ShadowAlertDialog.getLatestAlertDialog() != null && ShadowAlertDialog.getLatestAlertDialog().isShowing());
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(0);
        assertEquals(1, app().getSubId());
        // The name is checked only after LoadSettings reloads the global settings, so this also
        // shows that the choice of store 1 was stored.
        GlobalSettings.LoadSettings(app());
        assertEquals("Основен склад", app().getSubName());
    }
}
