/*
 * Sends JSON POST and query-string GET requests to a server whose base URL is built from static IP
 * and port fields by ChangeSettings, using a static OkHttpClient that the constructor or
 * recreateClient builds. Most calls go through callYSWebAPI, which runs the request via
 * HttpService and, on an IOException, matches the message against the main and backup server
 * settings to switch to the backup or open LoginActivity. All state is static, so every instance
 * shares one URL and client, and the constructor must run before any request. testingConnection,
 * set by GetUri and cleared by SetUri, turns that failover off.
 */
package com.weltetia.ysandroid;

import android.content.Intent;
import android.os.AsyncTask;
import android.os.Handler;
import android.os.Looper;
import android.widget.Toast;

import com.weltetia.ysandroid.application.GlobalSettings;
import com.weltetia.ysandroid.application.logging.LogFile;
import com.weltetia.ysandroid.global_threads.IPrePosActions;
import com.weltetia.ysandroid.threads.ChangeDbPathThread;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import okhttp3.Cache;
import okhttp3.ConnectionPool;
import okhttp3.Dispatcher;
import okhttp3.HttpUrl;
import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;
import okhttp3.ResponseBody;
import okhttp3.logging.HttpLoggingInterceptor;

import org.json.JSONException;
import org.json.JSONObject;

public class ApiService {
    private static final String YS_WEB_API_URI = "http://%s:%s/api/";
    /**
     * Seconds, used for the read, write and whole-call timeouts.
     */
    private static final int READ_TIMEOUT = 30;
    private static String uri = "";
    private static String ip_address = "";
    private static String port = "";
    private static boolean testingConnection;
    /**
     * Replaced by the constructor and recreateClient; every instance uses whichever client was
     * built last.
     */
    public static OkHttpClient httpClient;

    public ApiService(){
        Dispatcher networkDispatcher = new Dispatcher();

        networkDispatcher.setMaxRequests(1000);

        // 10MB Cache
        Cache responseCache = new Cache(GlobalSettings.ysApp.getApplicationContext().getCacheDir(), 10 * 1024 * 1024);

        httpClient = new OkHttpClient.Builder()
                .readTimeout(READ_TIMEOUT, TimeUnit.SECONDS)
                .writeTimeout(READ_TIMEOUT, TimeUnit.SECONDS)
                .callTimeout(READ_TIMEOUT, TimeUnit.SECONDS)
                .retryOnConnectionFailure(true)
                .dispatcher(networkDispatcher)
                .connectionPool(new ConnectionPool(1000, 1000, TimeUnit.MINUTES))
                .cache(responseCache)
                .build();

        ChangeSettings(GlobalSettings.ServerSettings.getIpAddress(), GlobalSettings.ServerSettings.getPort(), true);
    }

    /**
     * The logging branch differs only by the BODY-level interceptor that writes each logged line
     * to LogFile; otherwise the settings match the constructor's.
     */
    public static void recreateClient(boolean logging){
        httpClient = null;

        if(logging){
            // As a network interceptor it logs only exchanges that reach the network, not
            // responses served from the cache.
            HttpLoggingInterceptor httpLoggingInterceptor = new HttpLoggingInterceptor(message -> LogFile.add(message));
            httpLoggingInterceptor.setLevel(HttpLoggingInterceptor.Level.BODY);

            Cache responseCache = new Cache(GlobalSettings.ysApp.getApplicationContext().getCacheDir(), 10 * 1024 * 1024);

            Dispatcher networkDispatcher = new Dispatcher();
            networkDispatcher.setMaxRequests(1000);

            httpClient = new OkHttpClient.Builder()
                    .readTimeout(READ_TIMEOUT, TimeUnit.SECONDS)
                    .writeTimeout(READ_TIMEOUT, TimeUnit.SECONDS)
                    .callTimeout(READ_TIMEOUT, TimeUnit.SECONDS)
                    .retryOnConnectionFailure(true)
                    .addNetworkInterceptor(httpLoggingInterceptor)
                    .dispatcher(networkDispatcher)
                    .connectionPool(new ConnectionPool(1000, 1000, TimeUnit.MINUTES))
                    .cache(responseCache)
                    .build();
        }else{
            // 10MB Cache
            Cache responseCache = new Cache(GlobalSettings.ysApp.getApplicationContext().getCacheDir(), 10 * 1024 * 1024);

            Dispatcher networkDispatcher = new Dispatcher();
            networkDispatcher.setMaxRequests(1000);

            httpClient = new OkHttpClient.Builder()
                    .readTimeout(READ_TIMEOUT, TimeUnit.SECONDS)
                    .writeTimeout(READ_TIMEOUT, TimeUnit.SECONDS)
                    .callTimeout(READ_TIMEOUT, TimeUnit.SECONDS)
                    .retryOnConnectionFailure(true)
                    .dispatcher(networkDispatcher)
                    .connectionPool(new ConnectionPool(1000, 1000, TimeUnit.MINUTES))
                    .cache(responseCache)
                    .build();
        }
    }

    /**
     * Reading the URI sets testingConnection, so later connection failures in callYSWebAPI just
     * throw, with no backup switch or LoginActivity.
     */
    public String GetUri() {
        testingConnection = true;
        return uri;
    }

    /**
     * Only uri changes; ip_address and port keep their old values, which getResource and the port
     * comparison in callYSWebAPI still use.
     */
    public void SetUri(String uri) {
        testingConnection = false;
        ApiService.uri = uri;
    }

    /**
     * With an empty IP or port a toast naming the main or backup server is posted to the front of
     * the main queue, but the values are stored anyway.
     */
    public void ChangeSettings(String ip_address, String port, Boolean isMainServer){
        if(ip_address.length() == 0 || port.length() == 0)
            new Handler(Looper.getMainLooper()).postAtFrontOfQueue(new Runnable() {
                @Override
                public void run() {
                    try{
                        Toast.makeText(YsMobileApp.getContext(), "Нямате настроен " + (isMainServer ? " основен " : " резервен ") + "сървър.", Toast.LENGTH_LONG).show();
                    }catch (Exception e){
                    }
                }
            });

        ApiService.ip_address = ip_address;
        ApiService.port = port;
        uri = String.format(YS_WEB_API_URI, ip_address, port);
    }

    /**
     * A JSONException becomes the returned string instead of being thrown, so callers see it as a
     * response.
     */
    public String postDataToServer(long id, String key, String route) throws Exception {
        JSONObject jo = new JSONObject();

        try {
            jo.put(key, id);

            return postDataToServer(route, jo);
        } catch (JSONException e) {
            return e.getMessage();
        }
    }

    /**
     * The int id is widened to long and sent under the key "id".
     */
    public String postDataToServer(int id, String route) throws Exception {
        return postDataToServer(id, "id", route);
    }

    /**
     * Adds the app's validate data unless the object already has that key or the data is empty;
     * any failure is rethrown as a plain Exception carrying only the message.
     */
    public String postDataToServer(String route, JSONObject postData) throws Exception {
        try {
            if(!postData.has("validate") && !GlobalSettings.ysApp.getValidateData().isEmpty())
                postData.put("validate", GlobalSettings.ysApp.getValidateData());

            return callYSWebAPI(assemblePostRequest(route, postData.toString()));
        } catch (Exception e) {
            throw new Exception(e.getMessage());
        }
    }

    /**
     * The JSON text is sent as given, with no validate field; errors come back as the result
     * string.
     */
    public String postDataToServer(String route, String jsonObjectData){
        String result = "";

        try {
            result = callYSWebAPI(assemblePostRequest(route, jsonObjectData));
        } catch (Exception e) {
            result = e.getMessage();
        }

        return result;
    }

    /**
     * Despite the name this performs a GET through getResource on HttpURLConnection, so the OkHttp
     * client's timeouts, cache and server failover do not apply.
     */
    public String postDataToServer(String route){
        String result = "";

        try {
            result = getResource(route);
        } catch (IOException e) {
            result = e.getMessage();
            e.printStackTrace();
        }

        return result;
    }

    /**
     * Errors, including an invalid URL, are returned as the result string rather than thrown.
     */
    public String getDataFromServer(String route, Map<String, String> data) {
        String result = "";

        try {
            result = callYSWebAPI(assembleGetRequest(route, data));
        } catch (Exception e) {
            result = e.getMessage();
        }

        return result;
    }

    /**
     * The extra Method header is only a header; post() is what makes the request a POST.
     */
    private Request assemblePostRequest(String route, String jsonData){
        MediaType mediaTypeJson = MediaType.get("application/json; charset=utf-8");
        RequestBody request = RequestBody.create(mediaTypeJson, jsonData);

        return new Request.Builder()
                .url(uri + route)
                .addHeader("Content-Type", "application/json")
                .addHeader("Accept", "application/json, text/plain")
                .addHeader("Method", "POST")
                .post(request)
                .build();
    }

    /**
     * Route "items" with {"q": "a b"} gives ".../api/items?q=a%20b"; parameters follow the map's
     * iteration order, and an unparsable URL makes parse return null so the next call throws.
     */
    private Request assembleGetRequest(String route, Map<String, String> data){
        HttpUrl.Builder urlBuilder = HttpUrl.parse(uri + route).newBuilder();

        for(Map.Entry<String, String> entry : data.entrySet())
            urlBuilder.addQueryParameter(entry.getKey(), entry.getValue());

        return new Request.Builder()
                .url(urlBuilder.build().toString())
                .addHeader("Content-Type", "application/json")
                .addHeader("Accept", "application/json, text/plain")
                .addHeader("Method", "GET")
                .build();
    }

    /**
     * Returns the body text on 200, "" when a 200 has no body, and the status message for any
     * other code, which callers receive like a normal response.
     */
    private String callYSWebAPI(final Request request) throws Exception {
        try {
            HttpService service = new HttpService();

            Response response = service.performBackgroundTask(request);

            String responseStr = "";

            if(response.code() == 200){
                ResponseBody body = response.body();

                if(body != null)
                    responseStr = body.string();
                else
                    return "";
            }

            else
                responseStr = response.message();

            // Reports whether the current port matches the main or backup port with a non-empty
            // address; only ports are compared, so if both servers share a port both flags are
            // true. The early return for a missing body skips this.
            YsMobileApp.activeServerConfig(port.equals(GlobalSettings.ServerSettings.getPort()) && GlobalSettings.ServerSettings.getIpAddress().length() > 0, port.equals(GlobalSettings.ServerSettings.getPortBackup()) && GlobalSettings.ServerSettings.getIpAddressBackup().length() > 0, false);

            return responseStr;
        } catch (IOException e) {
            e.printStackTrace();

            if(e.getMessage().contains(GlobalSettings.ServerSettings.getPort()) && e.getMessage().contains(GlobalSettings.ServerSettings.getIpAddress())) {
                if(!testingConnection) {
                    // Пробваме в следващите заявки да ползваме резервен сървър, както и при търсенето забелязваме, че няма връзка с текущия
                    YsMobileApp.isConnectionServerSet = false;   // Знаем, че не е наличен, за да не правим заявка с него
                    YsMobileApp.activeServerConfig(false, false, true);

                    // The current request still fails with the throw below; only later requests
                    // can reach the backup, once PreAction has swapped the settings.
                    if (GlobalSettings.ServerSettings.getIpAddressBackup().length() != 0) {
                        new ChangeDbPathThread(new IPrePosActions<String>() {
                            @Override
                            public void PreAction() {
                                GlobalSettings.ysApp.Server().ChangeSettings(GlobalSettings.ServerSettings.getIpAddressBackup(), GlobalSettings.ServerSettings.getPortBackup(), false);
                            }

                            @Override
                            public void ErrorAction(String res) {

                            }

                            @Override
                            public void PostAction(String res) {
                            }
                        }).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
                        throw new Exception("Няма връзка с основния сървър." + e.getMessage() + request.toString());
                    } else {
                        // With no backup the login screen is opened; NEW_TASK is needed because
                        // the start comes from the application context, and the extras tell it
                        // which server failed.
                        Intent startActivityIntent = new Intent(GlobalSettings.ysApp.getApplicationContext(), LoginActivity.class);
                        startActivityIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                        startActivityIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                        startActivityIntent.putExtra("Error", "Няма връзка с сървъра. Няма настроен резервен." + e.getMessage() + request.toString());
                        startActivityIntent.putExtra("isMain", true);
                        startActivityIntent.putExtra("hasBackup", false);
                        GlobalSettings.ysApp.getApplicationContext().startActivity(startActivityIntent);

                        throw new Exception("Няма връзка с сървъра. Няма настроен резервен.");
                    }
                }
                else
                    throw new Exception("Няма връзка с основния сървър." + e.getMessage() + request.toString());
            }
            else if(e.getMessage().contains(GlobalSettings.ServerSettings.getPortBackup()) && e.getMessage().contains(GlobalSettings.ServerSettings.getIpAddressBackup())) {
                // A backup failure has no further fallback, so it goes straight to the login
                // screen with isMain false.
                if(!testingConnection) {
                    YsMobileApp.activeServerConfig(false, false, true);
                    YsMobileApp.isConnectionServerSet = false;  // Знаем, че не е наличен, за да не правим заявка с него

                    Intent startActivityIntent = new Intent(GlobalSettings.ysApp.getApplicationContext(), LoginActivity.class);
                    startActivityIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                    startActivityIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    startActivityIntent.putExtra("Error", "Няма връзка с резервния сървър." + e.getMessage() + request.toString());
                    startActivityIntent.putExtra("isMain", false);
                    startActivityIntent.putExtra("hasBackup", true);
                    GlobalSettings.ysApp.getApplicationContext().startActivity(startActivityIntent);

                    throw new Exception("Няма връзка с резервния сървър." + e.getMessage() + request.toString());
                }
                else{
                    throw new Exception("Няма връзка с резервния сървър." + e.getMessage() + request.toString());
                }
            }
            else
                throw new Exception(e.getMessage());
        }
    }

    private String getResource(String route) throws IOException {
        URL obj = new URL(String.format(YS_WEB_API_URI + "%s", ip_address, port, route));

        HttpURLConnection con = (HttpURLConnection) obj.openConnection();

        con.setRequestMethod("GET");
        con.setRequestProperty("User-Agent", "Mozilla/5.0");

        // For error status codes getInputStream throws an IOException, which postDataToServer
        // returns as its result.
        BufferedReader in = new BufferedReader(new InputStreamReader(con.getInputStream()));
        String inputLine;
        StringBuilder response = new StringBuilder();

        while ((inputLine = in.readLine()) != null) {
            // Lines are joined with no separators, so line breaks in the body are lost.
            response.append(inputLine);
        }

        in.close();

        return response.toString();
    }
}
