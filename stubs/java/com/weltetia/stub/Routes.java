/* Stand-in server: registers each area's routes (see StubServer). */
package com.weltetia.stub;

class Routes {
    static void registerAll(StubServer s) {
        CoreRoutes.register(s);
        OrdersRoutes.register(s);
        PrintRoutes.register(s);
        StockRoutes.register(s);
        SaleRoutes.register(s);
        DocsRoutes.register(s);
    }
}
