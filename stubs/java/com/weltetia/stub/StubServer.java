/*
 * Stand-in for the business server that the app calls (POST/GET http://<ip>:<port>/api/<route>).
 * The real server can't be had here: this is a small working replacement, a plain JDK HTTP server
 * with Gson over in-memory data loaded from the data files in stubs/data/stub/. Each area of the app
 * registers its routes from its own *Routes class. Device registration (the app's licence check) is
 * always refused; tests open a session through openSession, a plain Java call that no route reaches.
 */
package com.weltetia.stub;

import com.google.gson.Gson;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Merges the top-level keys of every JSON resource under /stub/ into data, with a later file
 * replacing an earlier key of the same name, and then lets Routes fill the route table through
 * route(). For each request, handle strips "/api/" or the leading slash from the path to name the
 * route, parses the query and a JSON-object body, and uses the body's "validate" token to pick a
 * session. Routes run one at a time under the server's lock, which openSession also takes, so they
 * share data without further locking. A String answer is sent as it is and anything else goes
 * through Gson. An unknown route gives 404 and a thrown exception gives 500.
 */
public class StubServer {
    public static final Gson GSON = new Gson();
    static final String[] DATA_FILES = {"common", "core", "sale", "orders", "stock", "docs", "print"};

    /** One request: its method, query, JSON body and the session named by its "validate" token. */
    public static class Req {
        public final String method;
        public final Map<String, String> query;
        public final JsonObject body;
        public final JsonObject session;

        Req(String method, Map<String, String> query, JsonObject body, JsonObject session) {
            this.method = method;
            this.query = query;
            this.body = body;
            this.session = session;
        }

        public String str(String key) {
            JsonElement e = body.get(key);
            return e == null || e.isJsonNull() ? "" : e.getAsString();
        }

        public int integer(String key) {
            JsonElement e = body.get(key);
            return e == null || e.isJsonNull() || e.getAsString().isEmpty() ? 0 : e.getAsInt();
        }
    }

    public interface Route {
        /** Answers the response body: a JSON text, or plain text where the app reads one. */
        Object answer(Req req) throws Exception;
    }

    public final JsonObject data = new JsonObject();
    public final Map<String, JsonObject> sessions = new ConcurrentHashMap<>();
    private final Map<String, Route> routes = new HashMap<>();
    private HttpServer http;

    public StubServer() {
        for (String name : DATA_FILES) {
            InputStream in = StubServer.class.getResourceAsStream("/stub/" + name + ".json");
            if (in == null) continue;
            JsonObject part = JsonParser.parseReader(new InputStreamReader(in, StandardCharsets.UTF_8)).getAsJsonObject();
            for (Map.Entry<String, JsonElement> e : part.entrySet()) data.add(e.getKey(), e.getValue());
        }
        Routes.registerAll(this);
    }

    public void route(String name, Route route) {
        routes.put(name, route);
    }

    /** Starts on a free loopback port (0) or the given one; answers the port. */
    public int start(int port) throws IOException {
        http = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        http.createContext("/", this::handle);
        http.setExecutor(java.util.concurrent.Executors.newCachedThreadPool());
        http.start();
        return http.getAddress().getPort();
    }

    public void stop() {
        if (http != null) http.stop(0);
    }

    /** Opens a session for a user of the data; the test's own call, which no HTTP route reaches. */
    public synchronized String openSession(String userName, String password) {
        for (JsonElement e : data.getAsJsonArray("users")) {
            JsonObject u = e.getAsJsonObject();
            if (u.get("name").getAsString().equals(userName) && u.get("password").getAsString().equals(password)) {
                String token = UUID.randomUUID().toString();
                JsonObject s = new JsonObject();
                s.addProperty("token", token);
                s.add("user", u);
                sessions.put(token, s);
                return token;
            }
        }
        throw new IllegalArgumentException("no such user " + userName);
    }

    private void handle(HttpExchange ex) throws IOException {
        String path = ex.getRequestURI().getPath();
        String name = path.startsWith("/api/") ? path.substring(5) : path.substring(1);
        Map<String, String> query = new HashMap<>();
        String raw = ex.getRequestURI().getRawQuery();
        if (raw != null) for (String p : raw.split("&")) {
            int i = p.indexOf('=');
            if (i > 0) query.put(URLDecoder.decode(p.substring(0, i), StandardCharsets.UTF_8),
                    URLDecoder.decode(p.substring(i + 1), StandardCharsets.UTF_8));
        }
        String text = new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
        JsonObject body = new JsonObject();
        if (!text.isBlank()) {
            JsonElement parsed = JsonParser.parseString(text);
            if (parsed.isJsonObject()) body = parsed.getAsJsonObject();
        }
        JsonElement v = body.get("validate");
        JsonObject session = v == null || v.isJsonNull() ? null : sessions.get(v.getAsString());
        Route route = routes.get(name);
        int code = 200;
        String answer;
        if (route == null) {
            code = 404;
            answer = "no route " + name;
        } else {
            try {
                Object out;
                synchronized (this) {
                    out = route.answer(new Req(ex.getRequestMethod(), query, body, session));
                }
                answer = out instanceof String ? (String) out : GSON.toJson(out);
            } catch (Exception e) {
                code = 500;
                answer = String.valueOf(e);
            }
        }
        byte[] bytes = answer.getBytes(StandardCharsets.UTF_8);
        ex.getResponseHeaders().add("Content-Type", "application/json; charset=utf-8");
        ex.sendResponseHeaders(code, bytes.length);
        try (OutputStream os = ex.getResponseBody()) {
            os.write(bytes);
        }
    }

    public static void main(String[] args) throws Exception {
        StubServer s = new StubServer();
        System.out.println("stand-in server on 127.0.0.1:" + s.start(args.length > 0 ? Integer.parseInt(args[0]) : 11080));
    }
}
