package com.weltetia.notificationicon;

import android.util.Base64;

import com.weltetia.notificationicon.testing.PrintTestBase;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;

import java.nio.charset.Charset;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;
import okhttp3.WebSocket;
import okhttp3.WebSocketListener;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

/** The local print service: a client on loopback talks to the app's WebSocket server on port 9015. */
public class ServiceSocketTest extends PrintTestBase {
    private final BlockingQueue<String> answers = new LinkedBlockingQueue<>();
    private WebSocket client;

    private void connect() {
        client = new OkHttpClient().newWebSocket(new Request.Builder().url("ws://127.0.0.1:9015/").build(), new WebSocketListener() {
            @Override
            public void onMessage(WebSocket webSocket, String text) {
                answers.add(text);
            }

            @Override
            public void onFailure(WebSocket webSocket, Throwable t, Response response) {
                answers.add("failure: " + t);
            }
        });
    }

    private JSONObject ask(String message) throws Exception {
        client.send(message);
        String answer = answers.poll(20, TimeUnit.SECONDS);
        assertNotNull("no answer to " + message + " log: " + GlobalData.readLog(), answer);
        return new JSONObject(answer);
    }

    @After
    public void closeClient() {
        if (client != null) client.close(1000, null);
    }

    @Test
    public void printsReceiptsAndAnswersDeviceNumbers() throws Exception {
        org.robolectric.shadows.ShadowLog.stream = System.out;
        pair(FISCAL_MAC, "Tremol FP");
        GlobalData.deviceList.addDevice(FISCAL_MAC, 1);
        runPrintService();
        connect();

        JSONObject uids = ask("{\"executeOperation\":10}");
        assertEquals(0, uids.getInt("status"));
        assertEquals("ZK100001", uids.getString("deviceUID"));
        assertEquals("50100001", uids.getString("fiscalMemoryUID"));
    }
}
