/*
 * Stand-in for the business server's routes of the core area: connection test, login and work
 * databases, login (the licence check), session user, registration scheme, failover of the work
 * database, stores, module rights, device registration, clients, app update and users.
 *
 * Data: common.json "users" (name, password, "modules" the user may open by server module id,
 * "extras" per module id, "tables" = may manage tables, "no_fiscal_docs" = may finish a sale
 * without a fiscal receipt), "subs" (stores with their tills),
 * "valuta", "clients" (each with a "row_version"; the highest is the clients' row version) and
 * "deleted_clients"; core.json "login_databases" (path and its work databases), "apk" (version
 * and file of the newest app package) and "registration_requests".
 *
 * Licence check: loginAndroid checks the databases and the user's password, then always answers
 * the unregistered-device error, so it never opens a session; AndroidRegistration never answers
 * registered:true (a POST only records the request, which nothing approves); the registration
 * scheme allows nothing.
 */
package com.weltetia.stub;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.Base64;
import java.util.UUID;

class CoreRoutes {
    /** The server's text for a device that is not registered (the app's const_unregistered_device_err1). */
    static final String UNREGISTERED_DEVICE = "Устройството не е регистрирано.";
    static final String WRONG_USER_OR_PASSWORD = "Грешно потребителско име или парола.";
    static final String INVALID_SESSION = "Невалидна сесия. Моля влезте отново.";

    static void register(StubServer s) {
        s.route("Echo", req -> echo(req));
        s.route("TestDBConnection", req -> testDbConnection(s, req));
        s.route("GetWorkDatabases", req -> workDatabases(s, req));
        s.route("GetAndroidApk", req -> androidApk(s, req));
        s.route("loginAndroid", req -> login(s, req));
        s.route("GetUserId", req -> req.session == null ? INVALID_SESSION : req.session.getAsJsonObject("user").get("id").getAsString());
        s.route("getRegistrationScheme", req -> registrationScheme());
        s.route("changeDpPathAndroid", req -> changeDbPath(s, req));
        s.route("GetSubs", req -> subs(s, req));
        s.route("StocksInfo/getExtraAllwedSettings", req -> moduleRights(req));
        s.route("AndroidRegistration", req -> registration(s, req));
        s.route("CheckClientsAvailability", req -> deletedClients(s, req));
        s.route("Clients", req -> clients(s, req));
        s.route("common/get-all-users-with-table-permision", req -> usersWithTables(s, req));
        s.route("CanCreateNoFiscalDocs", req -> noFiscalDocsRight(req));
    }

    private static JsonObject echo(StubServer.Req req) {
        JsonObject answer = new JsonObject();
        answer.addProperty("Message", req.str("Message"));
        return answer;
    }

    /** The database file of a connection string: "host:C:\\dir\\file" and "C:\\dir\\file" name the same file. */
    private static String dbFile(String path) {
        return path.trim().replaceFirst("^[^\\\\/]*?:(?=[A-Za-z]:[\\\\/])", "");
    }

    /** The login database with this path, or null. */
    private static JsonObject loginDatabase(StubServer s, String path) {
        for (JsonElement e : s.data.getAsJsonArray("login_databases"))
            if (dbFile(e.getAsJsonObject().get("path").getAsString()).equalsIgnoreCase(dbFile(path)))
                return e.getAsJsonObject();
        return null;
    }

    /** The work database with this path among the login database's ones, or null. */
    private static JsonObject workDatabase(JsonObject loginDb, String path) {
        for (JsonElement e : loginDb.getAsJsonArray("work_databases"))
            if (dbFile(e.getAsJsonObject().get("path").getAsString()).equalsIgnoreCase(dbFile(path)))
                return e.getAsJsonObject();
        return null;
    }

    /** A login database or any login database's work database answers. */
    private static JsonObject testDbConnection(StubServer s, StubServer.Req req) {
        String path = req.str("database");
        boolean known = loginDatabase(s, path) != null;
        for (JsonElement e : s.data.getAsJsonArray("login_databases"))
            known |= workDatabase(e.getAsJsonObject(), path) != null;
        JsonObject answer = new JsonObject();
        answer.addProperty("Value", known);
        return answer;
    }

    private static JsonObject workDatabases(StubServer s, StubServer.Req req) {
        JsonObject answer = new JsonObject();
        JsonObject loginDb = loginDatabase(s, req.str("databaseName"));
        if (loginDb == null) {
            answer.addProperty("error", "Няма връзка с базата данни " + req.str("databaseName"));
            answer.add("workDatabases", new JsonArray());
            return answer;
        }
        answer.addProperty("error", "");
        answer.add("workDatabases", loginDb.getAsJsonArray("work_databases"));
        return answer;
    }

    /** The newest package in base64 when it is newer than the app's version, else Data "". */
    private static JsonObject androidApk(StubServer s, StubServer.Req req) throws Exception {
        JsonObject apk = s.data.getAsJsonObject("apk");
        JsonObject answer = new JsonObject();
        answer.addProperty("Error", "");
        String file = apk.get("file").getAsString();
        if (apk.get("version").getAsInt() > req.integer("version") && !file.isEmpty())
            answer.addProperty("Data", Base64.getEncoder().encodeToString(Files.readAllBytes(Paths.get(file))));
        else
            answer.addProperty("Data", "");
        return answer;
    }

    private static JsonObject loginAnswer(StubServer s, String validate, String error) {
        JsonObject answer = new JsonObject();
        answer.addProperty("validate_data", validate);
        answer.addProperty("error", error);
        answer.addProperty("original_exception", "");
        answer.add("valutasInfo", s.data.getAsJsonObject("valuta"));
        return answer;
    }

    /** The error of a login to these databases, or "" when both are known. */
    private static String databasesError(StubServer s, String loginPath, String workPath) {
        JsonObject loginDb = loginDatabase(s, loginPath);
        if (loginDb == null)
            return "Няма връзка с базата данни " + loginPath;
        if (workDatabase(loginDb, workPath) == null)
            return "Няма връзка с базата данни " + workPath;
        return "";
    }

    private static JsonObject login(StubServer s, StubServer.Req req) {
        String error = databasesError(s, req.str("login_path"), req.str("database_path"));
        if (!error.isEmpty())
            return loginAnswer(s, "", error);
        for (JsonElement e : s.data.getAsJsonArray("users")) {
            JsonObject u = e.getAsJsonObject();
            if (u.get("name").getAsString().equals(req.str("user_name")) && u.get("password").getAsString().equals(req.str("password")))
                // the device (pc_name) is not registered: no session is opened
                return loginAnswer(s, "", UNREGISTERED_DEVICE);
        }
        return loginAnswer(s, "", WRONG_USER_OR_PASSWORD);
    }

    private static JsonObject registrationScheme() {
        JsonObject answer = new JsonObject();
        answer.addProperty("allow_android_restorant", false);
        answer.addProperty("allow_android_raznos", false);
        return answer;
    }

    /** Moves an open session to another work database (after a failover) under a new token. */
    private static JsonObject changeDbPath(StubServer s, StubServer.Req req) {
        if (req.session == null)
            return loginAnswer(s, "", INVALID_SESSION);
        JsonObject loginData = req.body.getAsJsonObject("login_b_data");
        String loginPath = loginData.get("login_path").getAsString();
        String workPath = loginData.get("database_path").getAsString();
        String error = databasesError(s, loginPath, workPath);
        if (!error.isEmpty())
            return loginAnswer(s, "", error);

        JsonObject session = s.sessions.remove(req.session.get("token").getAsString());
        String token = UUID.randomUUID().toString();
        session.addProperty("token", token);
        session.addProperty("database_path", workPath);
        s.sessions.put(token, session);
        return loginAnswer(s, token, "");
    }

    private static JsonObject subs(StubServer s, StubServer.Req req) {
        JsonObject answer = new JsonObject();
        JsonArray list = new JsonArray();
        answer.addProperty("Error", req.session == null ? INVALID_SESSION : "");
        if (req.session != null)
            for (JsonElement e : s.data.getAsJsonArray("subs")) {
                JsonObject sub = e.getAsJsonObject();
                JsonObject item = new JsonObject();
                item.addProperty("Id", sub.get("id").getAsInt());
                item.addProperty("Name", sub.get("name").getAsString());
                item.addProperty("Accounts", sub.get("accounts").getAsInt());
                list.add(item);
            }
        answer.add("Data", list);
        return answer;
    }

    /** Whether the session's user may open the module (server module id), with its extra rights. */
    private static JsonObject moduleRights(StubServer.Req req) {
        JsonObject answer = new JsonObject();
        if (req.session == null) {
            answer.addProperty("error", INVALID_SESSION);
            return answer;
        }
        JsonObject user = req.session.getAsJsonObject("user");
        int module = req.integer("module");
        boolean allow = false;
        for (JsonElement e : user.getAsJsonArray("modules"))
            allow |= e.getAsInt() == module;
        JsonObject extras = user.has("extras") ? user.getAsJsonObject("extras") : new JsonObject();
        answer.addProperty("error", "");
        answer.addProperty("allow", allow);
        answer.add("extras", extras.has(String.valueOf(module)) ? extras.getAsJsonArray(String.valueOf(module)) : new JsonArray());
        return answer;
    }

    /**
     * GET: the device's state; POST: records a request to add the device to the registration
     * scheme. Nothing approves a request, so a device is never registered.
     */
    private static JsonObject registration(StubServer s, StubServer.Req req) {
        boolean post = "POST".equals(req.method);
        String loginServer = post ? req.str("loginServer") : req.query.getOrDefault("loginServer", "");
        String loginDatabase = post ? req.str("loginDatabase") : req.query.getOrDefault("loginDatabase", "");
        String deviceName = post ? req.str("deviceName") : req.query.getOrDefault("deviceName", "");

        JsonObject answer = new JsonObject();
        answer.addProperty("registered", false);
        answer.addProperty("inRegistrationScheme", false);
        if (loginDatabase(s, loginDatabase) == null) {
            answer.addProperty("error", "Няма връзка с базата данни " + loginDatabase);
            return answer;
        }
        if (deviceName.isEmpty()) {
            answer.addProperty("error", "Липсва име на устройството.");
            return answer;
        }

        JsonArray requests = s.data.getAsJsonArray("registration_requests");
        boolean requested = false;
        for (JsonElement e : requests) {
            JsonObject r = e.getAsJsonObject();
            requested |= r.get("deviceName").getAsString().equals(deviceName) && r.get("loginDatabase").getAsString().equalsIgnoreCase(loginDatabase);
        }
        if (post && !requested) {
            JsonObject r = new JsonObject();
            r.addProperty("loginServer", loginServer);
            r.addProperty("loginDatabase", loginDatabase);
            r.addProperty("deviceName", deviceName);
            requests.add(r);
            requested = true;
        }
        answer.addProperty("error", "");
        answer.addProperty("inRegistrationScheme", requested);
        return answer;
    }

    private static JsonObject deletedClients(StubServer s, StubServer.Req req) {
        JsonObject answer = new JsonObject();
        answer.addProperty("Error", req.session == null ? INVALID_SESSION : "");
        answer.add("Data", req.session == null ? new JsonArray() : s.data.getAsJsonArray("deleted_clients"));
        return answer;
    }

    /** The clients changed after the app's row version; Update false when there are none. */
    private static JsonObject clients(StubServer s, StubServer.Req req) {
        JsonObject answer = new JsonObject();
        String error = req.session == null ? INVALID_SESSION : "";
        // the app tests "Error" and shows "error"
        answer.addProperty("Error", error);
        answer.addProperty("error", error);
        int lastRowVersion = req.integer("lastRowVersion");
        int newest = 0;
        JsonArray changed = new JsonArray();
        if (req.session != null)
            for (JsonElement e : s.data.getAsJsonArray("clients")) {
                int rowVersion = e.getAsJsonObject().get("row_version").getAsInt();
                newest = Math.max(newest, rowVersion);
                if (rowVersion > lastRowVersion)
                    changed.add(e);
            }
        answer.addProperty("LastRowVersion", newest);
        answer.addProperty("Update", changed.size() > 0);
        answer.add("Data", changed);
        return answer;
    }

    /** "All" (id 0) first, then every user (getAll) or those who may manage tables. */
    private static Object usersWithTables(StubServer s, StubServer.Req req) {
        if (req.session == null)
            return INVALID_SESSION;
        boolean all = req.body.has("getAll") && req.body.get("getAll").getAsBoolean();
        JsonArray list = new JsonArray();
        JsonObject everyone = new JsonObject();
        everyone.addProperty("id", 0);
        everyone.addProperty("name", "Всички");
        list.add(everyone);
        for (JsonElement e : s.data.getAsJsonArray("users")) {
            JsonObject u = e.getAsJsonObject();
            if (all || (u.has("tables") && u.get("tables").getAsBoolean())) {
                JsonObject item = new JsonObject();
                item.addProperty("id", u.get("id").getAsInt());
                item.addProperty("name", u.get("name").getAsString());
                list.add(item);
            }
        }
        return list;
    }

    /** Whether the session's user may finish a sale without a fiscal receipt. */
    private static JsonObject noFiscalDocsRight(StubServer.Req req) {
        JsonObject answer = new JsonObject();
        JsonObject user = req.session == null ? null : req.session.getAsJsonObject("user");
        answer.addProperty("Error", user == null ? INVALID_SESSION : "");
        answer.addProperty("Data", user != null && user.has("no_fiscal_docs") && user.get("no_fiscal_docs").getAsBoolean());
        return answer;
    }
}
