package com.weltetia.ysandroid.modules.sale;

import com.weltetia.ysandroid.LoginActivity;
import com.weltetia.ysandroid.application.GlobalSettings;
import com.weltetia.ysandroid.global_threads.IPrePosActions;
import com.weltetia.ysandroid.modules.sale.threads.syncGroupsStocks;
import com.weltetia.ysandroid.modules.sale.types.SaleTypes;
import com.weltetia.ysandroid.testing.AppTestBase;

import org.json.JSONArray;
import org.junit.Before;

import android.os.AsyncTask;

/** The sale jobs start in store 1 with the default sale settings, the groups and goods synced as the home screen does. */
public abstract class SaleTestBase extends AppTestBase {

    @Before
    public void saleDefaults() throws Exception {
        GlobalSettings.RestaurantGeneralSettings.setGoodsInputQuantity(false);
        GlobalSettings.RestaurantGeneralSettings.setEmenuActiveModule(false);
        GlobalSettings.RestaurantGeneralSettings.setOrderMonitorActiveModule(false);
        GlobalSettings.RestaurantGeneralSettings.setIsUserFilterOrderMonitor(false);
        GlobalSettings.RestaurantGeneralSettings.setAutoOpenClientDialog(false);
        GlobalSettings.RestaurantGeneralSettings.setBuffShowBarcodeField(false);
        GlobalSettings.RestaurantGeneralSettings.setGroupElementsMode(SaleTypes.ViewElementsMode.SCROLLING);
        GlobalSettings.RestaurantGeneralSettings.setGoodElementsMode(SaleTypes.ViewElementsMode.SCROLLING);
        GlobalSettings.RestaurantGeneralSettings.setActivePayTypes(new JSONArray("[0,1,2,3]"));
        chooseStore(1, "Основен склад", 2);
    }

    /** The groups and goods sync the home screen starts after login. */
    protected void syncGroups() {
        final String[] error = {null};
        LoginActivity.hasGroupsLoaded = false;
        new syncGroupsStocks(new IPrePosActions<String>() {
            @Override public void PreAction() { }
            @Override public void PostAction(String result) { }
            @Override public void ErrorAction(String e) { error[0] = e; }
        }, app()).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, true);
        waitFor("the groups sync", () -> LoginActivity.hasGroupsLoaded || error[0] != null);
        if (error[0] != null) throw new AssertionError("groups sync failed: " + error[0]);
    }
}
