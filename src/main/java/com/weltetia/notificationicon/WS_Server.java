/*
 * Runs a WebSocket endpoint on port 9015 that takes JSON print requests, turns them into
 * SocketData jobs and sends them over Bluetooth to the configured fiscal or POS printer.
 * onConnected parses each text message and converts it with prepareOperation or prepareData.
 * activateBluetooth then connects to the device address from GlobalData, and on success
 * processData queues the job and processQueueData polls it, builds a Device, and prints or runs
 * the operation. Results and errors return to the same socket as JSON with a numeric status: 0 for
 * success, 1 for a printer or processing error, and 2 when no printer is configured. The queue,
 * Bluetooth service, sync object and last error message are static and shared by every instance
 * and caller.
 */
package com.weltetia.notificationicon;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.Context;
import android.util.Base64;
import android.util.Log;

import com.koushikdutta.async.callback.CompletedCallback;
import com.koushikdutta.async.http.WebSocket;
import com.koushikdutta.async.http.server.AsyncHttpServer;
import com.koushikdutta.async.http.server.AsyncHttpServerRequest;
import com.weltetia.notificationicon.Devices.Connection.BluetoothService;
import com.weltetia.notificationicon.Devices.Print.Device;
import com.weltetia.notificationicon.Devices.Print.DeviceBuilder;
import com.weltetia.notificationicon.Devices.Print.Fiscal.FiscalDevice;
import com.weltetia.notificationicon.Devices.Print.Fiscal.Types.FiscalDeviceNumbers;
import com.weltetia.notificationicon.Utilities.Wrapper;

import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Queue;
import java.util.concurrent.ConcurrentLinkedQueue;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class WS_Server implements AsyncHttpServer.WebSocketRequestCallback {

    private static final String PRINTER_NOT_FOUND_MESSAGE = "Принтиращ сървър: Не е намерен настроен %s принтер!";
    private static final String LOG_TAG = "WEB_SOCKET";
    /**
     * processData adds one job and processQueueData polls one right away, so the queue normally
     * holds at most the job currently being handled.
     */
    public static Queue<SocketData> dataQueue = new ConcurrentLinkedQueue<>();

    /**
     * One Bluetooth connection is shared by all requests; error paths and deactivateBluetooth set
     * it to null so that the next activateBluetooth creates a new one.
     */
    public static BluetoothService mService;
    /**
     * The same object is passed to both BluetoothService.connect and PrinterController.
     */
    public static Object mSyncObject = new Object();
    /**
     * abortCheck and processQueueData reset this to null when they start and set it to the
     * exception message when they fail, so it only describes the latest such call.
     */
    public static String lastErrorMessage = null;
    private final AsyncHttpServer.WebSocketRequestCallback mWebSocketCallback = this;

    public static void setLastErrorMessage(String error) {
        lastErrorMessage = error;
    }

    public static AsyncHttpServer mAsyncHttpServer;

    public static WS_Server globalWsServer;
    public static BluetoothAdapter mBtAdapter = null;

    /**
     * Because mAsyncHttpServer is static, only the first instance starts listening; later
     * instances only replace globalWsServer and refresh the adapter.
     */
    public WS_Server() {
        globalWsServer = this;

        mBtAdapter = GlobalData.bluetoothAdapter;

        if (mAsyncHttpServer == null) {
            mAsyncHttpServer = new AsyncHttpServer();
            mAsyncHttpServer.websocket("/", mWebSocketCallback);
            mAsyncHttpServer.listen(9015);
        }
    }

    public static String getlastErrorMessage () {
        return lastErrorMessage;
    }

    /**
     * Picks the fiscal or POS address from GlobalData and connects to it. Failures, including an
     * empty address, are reported through r.OnError and are not thrown. With no adapter it returns
     * without calling r at all.
     */
    public void activateBluetooth(boolean activateFiscalPrinter, AfterActions r ) {
        if (mBtAdapter == null) return;

        // When the adapter is off, the existing service is dropped (unless GlobalData says to keep
        // the connection), so a new service is created below.
        if (!mBtAdapter.isEnabled()) deactivateBluetooth();

        try {
            if (mService == null) mService = new BluetoothService();
            final String mPrinterAddress = activateFiscalPrinter ? GlobalData.getFiscalDeviceAddress() : GlobalData.getPOSDeviceAddress();
            // An empty address becomes an exception whose message starts with the not-found
            // prefix, which the socket handler answers with status 2.
            if (mPrinterAddress.isEmpty()) throw new Exception(String.format(PRINTER_NOT_FOUND_MESSAGE, activateFiscalPrinter ? "фискален" : "POS"));
            setActiveDevice(mPrinterAddress, r);

        } catch (Exception e) {
            if (r != null) {
                r.OnError(e.getMessage());
            }
        }
        BluetoothService.getActiveDevice();
    }

    public void deactivateBluetooth() {

        if ((mService != null) && (!GlobalData.keepBluetoothConnection())) {
            mService.disconnect(false);
            mService = null;
        }
    }

    /**
     * An unknown device is reported with the not-found message, using the kind from
     * GlobalData.getDeviceType. If r is null, that case produces no report.
     */
    private void setActiveDevice(String address, AfterActions r) {

        BluetoothDevice device = GlobalData.getBluetoothDevice(address, null);

        try {
            if (device != null) {
                mService.connect(device, r, mSyncObject);
            } else if (r != null){
                final Constants.DeviceType deviceType = GlobalData.getDeviceType(address);
                String deviceStringType;
                switch (deviceType){
                    case POS:
                        deviceStringType = "POS";
                        break;
                    case FISCAL:
                        deviceStringType = "фискален";
                        break;
                    default:
                        deviceStringType = "непознат тип";
                        break;
                }
              r.OnError(String.format(PRINTER_NOT_FOUND_MESSAGE, deviceStringType));
            }

        } catch (Exception e) {
            if (r != null) {
                r.OnError(e.getMessage());
            }
        }
    }

    /**
     * Registers callbacks for each connection; every incoming text frame is handled on its own and
     * can send its own reply.
     */
    @Override
    public void onConnected(final WebSocket webSocket, AsyncHttpServerRequest request) {

        webSocket.setClosedCallback(new CompletedCallback() {
            @Override
            public void onCompleted(Exception ex) {
                if (ex != null)
                    Log.e(LOG_TAG, "Error");
            }
        });

        webSocket.setStringCallback(new WebSocket.StringCallback() {
            public void onStringAvailable(final String jsonData) {

                try {
                    // Accepted shapes are {"executeOperation": n} for fiscal operations,
                    // {"checkURN": ...}, which gets no reply, and {"data": base64, "fiscal": bool,
                    // "urn": string} for printing; any other message is ignored.
                    JSONObject reader = new JSONObject(jsonData);
                    Log.e("lyousy", "receive data");
                    Log.e("lyousy", jsonData);
                    SocketData data;

                    byte[] dataStream = null;
                    int execOperation = 0;

                    if (reader.has("executeOperation")) {
                        Log.e("lyousy", "executeOperation");
                        // A fiscal device code of 0 means none is configured; the exception is
                        // caught below and answered with status 1.
                        if (GlobalData.getFiscalDeviceCode() == 0)
                            throw new Exception(ApplicationSpecifics.getContext().getText(R.string.err_fiscal_device_na).toString());
                        execOperation = reader.getInt("executeOperation");
                        final Constants.FiscalOperation fiscalOperation = Constants.FiscalOperation.get(execOperation);
                        // If both UIDs are already cached, the reply is built at once with status
                        // 0, deviceUID and fiscalMemoryUID, and no Bluetooth connection is made.
                        if (fiscalOperation == Constants.FiscalOperation.FISCAL_OPERATION_GET_UID) {
                            final FiscalDeviceNumbers deviceFiscalMemoryUIDs = GlobalData.deviceList.getDeviceFiscalMemoryUIDs();
                            // UIDs already known: answer without asking the printer
                            if (!deviceFiscalMemoryUIDs.getDeviceUID().isEmpty() && !deviceFiscalMemoryUIDs.getFiscalMemoryUID().isEmpty()) {
                                final String response = createResponse(true, "", execOperation, Arrays.asList(deviceFiscalMemoryUIDs.getDeviceUID(), deviceFiscalMemoryUIDs.getFiscalMemoryUID()));
                                webSocket.send(response);
                                return;
                            }
                        }
                        // The command bytes become a fiscal job through prepareOperation, so
                        // operation jobs always target the fiscal device.
                        final byte[] printerCommand = PrinterController.getPrinterCommand(fiscalOperation);
                        dataStream = printerCommand;
                        data = prepareOperation(dataStream);
                    } else if (reader.has("checkURN")) {
                        return;
                    } else if (reader.has("data")) {
                        String dataFromSoc = reader.getString("data");
                        // The literal text "null" counts as no data and is dropped without a
                        // reply.
                        if (!dataFromSoc.equals("null")) {
                            Log.e("lyousy", "data");
                            dataStream = Base64.decode(reader.getString("data"), Base64.DEFAULT);
                            // getString throws when "urn" is missing, so every data message needs
                            // a urn; that exception is answered with status 1.
                            String urn = reader.getString("urn");
                            data = prepareData(reader.getBoolean("fiscal"), dataStream, urn);
                        } else {
                            return;
                        }
                    } else {
                        return;
                    }
                    if (dataStream.length > 0) {
                        // Copied into an effectively final local so the anonymous callback can use
                        // it.
                        int finalExecOperation = execOperation;
                        activateBluetooth(data.isFiscal(), new AfterActions() {
                            @Override
                            public void OnSuccess(Object result) {
                                processData(webSocket, data, finalExecOperation);
                                // The connection is dropped after every job, so each request
                                // connects again.
                                mService.disconnect(false);
                            }

                            @Override
                            public void OnError(String err) {
                                GlobalData.writeToLog(err);
                                Log.e(LOG_TAG, err);
                                if (mService != null) {
                                    mService.disconnect(false);
                                    mService = null;
                                }
                                // Matching only the text before %s recognises the not-found
                                // message whichever printer kind was filled in, and that case
                                // alone returns status 2.
                                if (err.contains(PRINTER_NOT_FOUND_MESSAGE.substring(0, PRINTER_NOT_FOUND_MESSAGE.indexOf("%s")))) {
                                    handleSocketResponse(2, NormalizeErrorMessage(err), webSocket); // 2 - грешка, която не е от принтера
                                } else {
                                    handleSocketResponse(1, NormalizeErrorMessage(err), webSocket);
                                }
                            }
                        });

                    } else {
                        Log.e(LOG_TAG, "Can not convert byte stream into an array!");
                        GlobalData.writeToLog("Can not convert byte stream into an array!");
                    }
                } catch (Exception e) {
                    GlobalData.writeToLog(e.getMessage());
                    e.printStackTrace();
                    handleSocketResponse(1, NormalizeErrorMessage(e.getMessage()), webSocket);
                }
            }
        });
    }

    /**
     * @param error - error from connection
     * @return normalized error
     */
    private String NormalizeErrorMessage(String error) {
        // Only "Host is down" is replaced with a user message; null and every other text pass
        // through unchanged.
        if (error == null) return null;
        switch (error) {
            case "Host is down":
                return "Принтерът не отговаря. Проверете дали принтерът е включен!";
            default:
                return error;
        }
    }

    /**
     * The bytes are decoded as Windows-1251 and split on CRLF; for example "A\r\nB" gives ["A",
     * "B"].
     */
    public SocketData prepareOperation(byte[] msgText) {
        String strToPrint = new String(msgText, Charset.forName("WINDOWS-1251"));

        return new SocketData(true, strToPrint.split("\r\n"));
    }

    /**
     * Fiscal payloads are Windows-1251 text: either a JSON object whose FiscalReceipt array holds
     * the lines, plus optional PrintDuplicate and URNCacheKey, or plain CRLF-separated lines. POS
     * payloads stay one string with a newline added.
     */
    public SocketData prepareData(boolean isFiscal, byte[] msgText, String urn) {
        SocketData result;
        String strToPrint = "";

        if (isFiscal) {
            strToPrint = new String(msgText, Charset.forName("WINDOWS-1251"));

            // A quick check before JSON parsing. Text that fails to parse, and objects without
            // FiscalReceipt, fall back to line splitting with an empty URN and no duplicate flag.
            if ((strToPrint.contains("{")) && (strToPrint.contains(":"))) {
                JSONObject jsonObject;
                try {
                    jsonObject = new JSONObject(strToPrint);

                    if (jsonObject.has("FiscalReceipt")) {
                        JSONArray fis = jsonObject.getJSONArray("FiscalReceipt");

                        String[] dataString = new String[fis.length()];
                        for (int i = 0; i < fis.length(); i++)
                            dataString[i] = fis.getString(i);

                        // A missing PrintDuplicate means false, and a missing URNCacheKey means 0,
                        // which later means no device option.
                        boolean duplicate = jsonObject.has("PrintDuplicate") ? jsonObject.getBoolean("PrintDuplicate") : false;
                        int urnKey = jsonObject.has("URNCacheKey") ? jsonObject.getInt("URNCacheKey") : 0;

                        result = new SocketData(isFiscal, dataString, duplicate, urnKey, urn);
                    } else {
                        result = new SocketData(isFiscal, strToPrint.split("\r\n"));
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                    return new SocketData(isFiscal, strToPrint.split("\r\n"));
                }
            } else {
                result = new SocketData(isFiscal, strToPrint.split("\r\n"));
            }
        } else {
            // POS text is not split; the added newline makes the job end with a line break.
            strToPrint = new String(msgText, Charset.forName("WINDOWS-1251")) + "\n" ;
            result = new SocketData(isFiscal, new String[]{strToPrint});
        }

        return result;

    }

    /**
     * An empty line array returns true at once, without queueing and without a socket reply.
     */
    private Boolean processData(WebSocket webSocket, SocketData printData, int executeOperation) {
        int lengthPrintData = printData.getData().length;
        if (lengthPrintData > 0) {
            dataQueue.add(printData);
        } else {
            return true;
        }

        return processQueueData(webSocket, null, true, executeOperation);
    }

    /**
     * Entry point without a socket: the outcome is known only from the return value and
     * lastErrorMessage.
     */
    public Boolean processData(SocketData printData, Context currentContext){
        int lengthPrintData = printData.getData().length;
        if (lengthPrintData > 0) {
            dataQueue.add(printData);
        } else {
            return true;
        }

        return processQueueData(null, currentContext, true, 0);
    }

    /**
     * Builds a PrinterController on the shared service and asks it to abort. On an exception the
     * message goes to lastErrorMessage and the operation error, and false is returned.
     */
    public Boolean abortCheck(Context currentContext){
        setLastErrorMessage(null);
        Boolean printResult = false;

        if (mBtAdapter != null && mBtAdapter.isEnabled()) {

            BluetoothService.setOperationError("");
            try {
                PrinterController printerController = new PrinterController(mService, mSyncObject, currentContext == null ? ApplicationSpecifics.getContext() : currentContext);
                printResult =  printerController.abortCheck();
            } catch (Exception e) {
                setLastErrorMessage(e.getMessage());

                BluetoothService.setOperationError(e.getMessage());
                GlobalData.writeToLog(e.getMessage());
            }
        } else {
            GlobalData.writeToLog("Unavailable bluetooth service for this machine");
        }


        return printResult;
    }

    private Boolean processQueueData(WebSocket webSocket, Context currentContext, boolean keepBtConnection, int executeOperation) {
        setLastErrorMessage(null);
        int receiptNumber = 0;
        Boolean result = false;
        final ArrayList<String> opResult = new ArrayList<>();

        if ((mBtAdapter != null) && (mBtAdapter.isEnabled())) {
            BluetoothService.setOperationError("");
            try {

                SocketData printData = dataQueue.poll();
                String[] stringData = printData.getData();
                // For fiscal jobs, a nonzero cache key is passed as the only device option;
                // otherwise the options are null.
                final Object[] deviceOptions = printData.isFiscal() && printData.getUrnCacheKey() != 0 ? new Object[]{printData.getUrnCacheKey()} : null;
                final Device device = DeviceBuilder.factory(GlobalData.getDeviceCode(printData.isFiscal())).create(mService, deviceOptions);

                // This operation path uses only the first line and collects output in opResult.
                // Even with operation 0, a fiscal job with exactly one line takes this path
                // because of the length check.
                if (device instanceof FiscalDevice && ((executeOperation > Constants.FiscalOperation.FISCAL_OPERATION_NA.ordinal()) || (stringData.length == 1))) {
                   result = ((FiscalDevice) device).executeOperation(executeOperation, stringData[0], new Wrapper<>(opResult));
                } else {
                    // For fiscal jobs, a URN already found by isHaveUrnInKlen counts as success
                    // with receipt number 1, and nothing is printed again.
                    boolean receiptIsExist = printData.isFiscal() ? ((FiscalDevice) device).isHaveUrnInKlen(printData.getUrn()) : false;
                    if (receiptIsExist) {
                        result = true;
                        receiptNumber = 1;
                    } else {
                        result = device.printReceipt(stringData);

                        if (result && device instanceof FiscalDevice) {
                            receiptNumber = ((FiscalDevice) device).getLastPrintedReceiptNumber();
                        }
                    }
                }

                if (webSocket != null) {
                    final String operationError = BluetoothService.getOperationError();
                    // Success needs both a true result and an empty operation error from
                    // BluetoothService.
                    final String response = createResponse(result && operationError.isEmpty(), operationError, executeOperation, opResult, receiptNumber);
                    webSocket.send(response);
                }

                // The duplicate is printed only after the response has been sent, after waiting
                // for idle and one more second.
                if (printData.isPrintDuplicate() && (device instanceof FiscalDevice)) {
                    ((FiscalDevice) device).waitForIdle();
                    Thread.sleep(1000);
                    ((FiscalDevice) device).printDuplicate();
                }

            } catch (Exception e) {
                setLastErrorMessage(e.getMessage());
                GlobalData.writeToLog(e.getMessage());
                // handleSocketResponse ignores a null socket, so callers without a socket only see
                // lastErrorMessage.
                handleSocketResponse(1 , e.getMessage(), webSocket);
            }
        } else {
            GlobalData.writeToLog("Unavailable bluetooth service for this device");
        }

        return result;
    }

    /**
     * Sends the short error reply {"status": ..., "error": ...}; exceptions while sending are only
     * printed.
     */
    private void handleSocketResponse(int status, String error, WebSocket webSocket){
        if (webSocket == null) return;

        JSONObject obj = new JSONObject();
        try {
            obj.put("status", status);
            obj.put("error", error);
            webSocket.send(obj.toString());

        } catch (JSONException e) {
            e.printStackTrace();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Status 0 means success and starts at 1. FISCAL_CHECK_URN always sets 0 and returns the first
     * entry as result. The default adds receiptNumber and TransferServerFinish; for example,
     * result true, empty message and receipt 42 give
     * {"receiptNumber":42,"TransferServerFinish":true,"status":0}.
     */
    private String createResponse(final boolean result, final String message, int namba, List<String> stringData, int lastPrintedReceiptNumber ){
        JSONObject obj = new JSONObject();

        try{
            if (!message.isEmpty()) {
                obj.put("error", message);
            }

            int returnNumber = 1;
            final Constants.FiscalOperation fiscalOperation = Constants.FiscalOperation.get(namba);

            switch(fiscalOperation){

                case FISCAL_OPERATION_GET_UID:
                    // Any list size other than two leaves status 1 and adds no UIDs.
                    if ((stringData == null) || (stringData.size() != 2)) {
                        break;
                    }

                    final String deviceUID = stringData.get(0);
                    final String fiscalMemoryUID = stringData.get(1);
                    obj.put("deviceUID", deviceUID);
                    obj.put("fiscalMemoryUID", fiscalMemoryUID);

                    //ако няма хенделирана грешка (message)
                    //и операцията сработи успешно (result)
                    //и успешно е намерено uid-а
                    if (result && message.isEmpty() && (!deviceUID.isEmpty()) && (!fiscalMemoryUID.isEmpty())) {
                        returnNumber = 0;
                    }
                    break;

                case FISCAL_CHECK_URN:
                    obj.put("result",  stringData.get(0));
                    returnNumber = 0;
                    break;

                default:
                    if (result && message.isEmpty()) {
                        returnNumber = 0;
                    }
                    obj.put("receiptNumber", lastPrintedReceiptNumber);
                    obj.put("TransferServerFinish", true);
            }

            obj.put("status", returnNumber);
        } catch (JSONException e) {
            e.printStackTrace();
        } catch (Exception e) {
            e.printStackTrace();
        }

        return obj.toString();
    }

    /**
     * Overload for replies that carry no receipt number; receiptNumber is then sent as 0 on the
     * default path.
     */
    private String createResponse(final boolean result, final String message, int namba, List<String> stringData){
        return createResponse(result, message, namba, stringData,0);
    }
}
