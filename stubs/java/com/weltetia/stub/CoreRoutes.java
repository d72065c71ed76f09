/* Stand-in server: routes of the core area (login, settings, registration, stores, modules). */
package com.weltetia.stub;

class CoreRoutes {
    static void register(StubServer s) {
    }
}
