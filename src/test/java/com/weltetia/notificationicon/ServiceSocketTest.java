/*
 * Talks to the app's print WebSocket server over loopback with an OkHttp client and checks both
 * the JSON answers and what the printer objects record. connect waits for the port, then opens a
 * socket whose listener puts every text message, or a failure turned into JSON, on a queue; ask
 * sends one request and takes the next queued answer, so requests go one at a time and answers
 * must come in order. print builds a print request whose text is encoded in the CP1251 charset and
 * then in Base64. One test covers device numbers, a fiscal receipt, its retry and an X report; the
 * other covers the errors without printers and plain POS text.
 */
package com.weltetia.notificationicon;

import android.util.Base64;

import com.weltetia.notificationicon.testing.PrintTestBase;
import com.weltetia.stub.PrinterStandIn;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;

import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;
import okhttp3.WebSocket;
import okhttp3.WebSocketListener;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

/** The local print service: a client on loopback talks to the app's WebSocket server on port 9015. */
public class ServiceSocketTest extends PrintTestBase {
    /**
     * Sent both inside the receipt's first command and as the request's urn, and checked on the
     * printed receipt.
     */
    private static final String URN = "ZK100001-0001-0000042";
    /**
     * Filled on OkHttp's reader thread and read on the test thread; the blocking queue gives both
     * the hand-over and the wait.
     */
    private final BlockingQueue<String> answers = new LinkedBlockingQueue<>();
    private WebSocket client;

    private void connect() {
        // The server listens from its own thread: wait until the port takes connections.
        waitFor("the print service to listen", () -> {
            // Opens and closes a plain TCP probe; any I/O error means the port does not listen
            // yet.
            try (java.net.Socket probe = new java.net.Socket("127.0.0.1", 9015)) {
                return true;
            } catch (java.io.IOException e) {
                return false;
            }
        });
        client = new OkHttpClient().newWebSocket(new Request.Builder().url("ws://127.0.0.1:9015/").build(), new WebSocketListener() {
            @Override
            public void onMessage(WebSocket webSocket, String text) {
                answers.add(text);
            }

            @Override
            public void onFailure(WebSocket webSocket, Throwable t, Response response) {
                // A failure becomes a JSON object too, so ask returns at once and the status check
                // then fails instead of waiting out the timeout.
                answers.add("{\"failure\":\"" + t + "\"}");
            }
        });
    }

    @After
    public void closeClient() {
        // Code 1000 is the normal WebSocket closure; client is null when a test ends before
        // connecting.
        if (client != null) client.close(1000, null);
    }

    private JSONObject ask(JSONObject message) throws Exception {
        client.send(message.toString());
        // Waits up to 20 seconds; on timeout poll gives null and the assertion names the request
        // that got no answer.
        String answer = answers.poll(20, TimeUnit.SECONDS);
        assertNotNull("no answer to " + message, answer);
        return new JSONObject(answer);
    }

    private static JSONObject print(boolean fiscal, String text, String urn) throws Exception {
        // Base64.NO_WRAP keeps the encoded text free of line breaks inside the JSON string.
        return new JSONObject().put("data", Base64.encodeToString(text.getBytes(PrinterStandIn.CP1251), Base64.NO_WRAP))
                .put("fiscal", fiscal).put("urn", urn);
    }

    @Test
    public void printsFiscalReceiptsOnceAndAnswersDeviceNumbers() throws Exception {
        pair(FISCAL_MAC, "Tremol FP");
        // Type code 1 makes the paired device the fiscal printer; it is saved before the service
        // starts.
        GlobalData.deviceList.addDevice(FISCAL_MAC, 1);
        runPrintService();
        connect();

        // Operation 10 answers with the device and fiscal memory numbers given to the fiscal
        // printer object.
        JSONObject uids = ask(new JSONObject().put("executeOperation", 10));
        assertEquals(0, uids.getInt("status"));
        assertEquals("ZK100001", uids.getString("deviceUID"));
        assertEquals("50100001", uids.getString("fiscalMemoryUID"));

        // The first command holds %d and %s, which the server fills from the device settings: the
        // later assertion expects "0%d;%s" to become "01;0001".
        String receipt = new JSONObject().put("FiscalReceipt", new JSONArray()
                .put("0%d;%s;0;$" + URN).put("1Хляб;Б;1.20*2").put("1Мляко;Б;2.10").put("50;0;4.50").put("8")).toString();
        JSONObject printed = ask(print(true, receipt, URN));
        assertEquals(printed + " " + fiscal.commands, 0, printed.getInt("status"));
        assertEquals(42, printed.getInt("receiptNumber"));
        assertTrue(printed.getBoolean("TransferServerFinish"));
        assertEquals(1, fiscal.receipts.size());
        assertEquals(URN, fiscal.receipts.get(0).urn);
        // The total is 1.20 × 2 + 2.10 = 4.50, the amount in the payment line.
        assertEquals(4.50, fiscal.receipts.get(0).total, 0.001);
        // The operator and password of the device go into the open command.
        assertEquals("01;0001;0;$" + URN, fiscal.receipts.get(0).commands.get(0));

        // Sent again (a retry), the receipt is found in the device's journal and not printed twice.
        JSONObject again = ask(print(true, receipt, URN));
        // The retry still answers status 0, while the count of printed receipts stays at one.
        assertEquals(0, again.getInt("status"));
        assertEquals(1, fiscal.receipts.size());

        // Operation 2 makes the fiscal printer record an X report, the only report in its list.
        JSONObject report = ask(new JSONObject().put("executeOperation", 2));
        assertEquals(0, report.getInt("status"));
        assertEquals("[X]", fiscal.reports.toString());
    }

    @Test
    public void answersStatus2WithoutSuchPrinterAndPrintsPosText() throws Exception {
        runPrintService();
        connect();

        JSONObject none = ask(print(false, "Сметка 12", ""));
        // With no POS printer saved the answer has status 2; with no fiscal one, operation 10 has
        // status 1 and the app's resource text.
        assertEquals(2, none.getInt("status"));
        assertEquals("Принтиращ сървър: Не е намерен настроен POS принтер!", none.getString("error"));
        JSONObject noFiscal = ask(new JSONObject().put("executeOperation", 10));
        assertEquals(1, noFiscal.getInt("status"));
        assertEquals(app().getString(R.string.err_fiscal_device_na), noFiscal.getString("error"));

        // Paired and typed while the service runs: the next request finds the printer without a
        // restart.
        pair(POS_MAC, "POS 58");
        GlobalData.deviceList.addDevice(POS_MAC, 21);
        JSONObject printed = ask(print(false, "Сметка 12", ""));
        assertEquals(0, printed.getInt("status"));
        // The POS text arrives with one newline added, and no fiscal receipt is left open by it.
        assertEquals("Сметка 12\n", pos.printed());
        assertFalse(fiscal.isFiscalReceiptOpen());
    }
}
