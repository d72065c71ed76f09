/*
 * Before each test, every client-order test gets the same store, the same document-checker barcode
 * settings, finisher warehouse 1 and line order 3. It also gets a lookup of an order in the test
 * server's client_orders data.
 */
package com.weltetia.ysandroid.modules.client_order_finisher;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.weltetia.ysandroid.application.GlobalSettings;
import com.weltetia.ysandroid.testing.AppTestBase;

import org.junit.Before;

/** The client-order tests' store and checker settings, and the stand-in's copy of an order. */
public abstract class ClientOrderFinisherTestBase extends AppTestBase {

    @Before
    public void setUp() {
        chooseStore(1, "Основен склад", 2);
        GlobalSettings.DocumentCheckerSettings.setBarcodeSearchType(1);
        GlobalSettings.DocumentCheckerSettings.setBarcode_or_katnumber_search(0);
        GlobalSettings.ClientOrderFinisherSettings.setWarehouseId(1);
        GlobalSettings.ClientOrderFinisherSettings.setOrderBy(3);
    }

    /**
     * Walks client_orders for a matching doc_stk_id. If none exists it fails the test with the id
     * instead of returning null.
     */
    protected JsonObject order(long id) {
        for (JsonElement e : server.data.getAsJsonArray("client_orders"))
            if (e.getAsJsonObject().get("doc_stk_id").getAsLong() == id) return e.getAsJsonObject();
        throw new AssertionError("no order " + id);
    }
}
