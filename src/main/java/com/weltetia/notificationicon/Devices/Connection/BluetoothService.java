/*
 * Runs a Bluetooth serial link to a device as a request and reply channel. connect() starts a
 * ConnectThread that opens an RFCOMM socket, retrying once with a socket made by reflection, then
 * passes the socket to connected(), which starts a ConnectedThread that reads the device's
 * replies. sendInternal() writes a packet through write() and blocks on the static mSyncObject
 * until the reader builds the reply in receivedBuffer and notifies, or a timeout passes. mState
 * moves from NONE to CONNECTING to CONNECTED, and each write switches it to WAITING until
 * goToNormalState() runs.
 */
package com.weltetia.notificationicon.Devices.Connection;

import android.app.Service;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothSocket;
import android.content.Intent;
import android.os.IBinder;
import android.util.Log;

import com.weltetia.notificationicon.AfterActions;
import com.weltetia.notificationicon.Devices.Print.Types.DeviceTypes;
import com.weltetia.notificationicon.GlobalData;
import com.weltetia.notificationicon.Utilities.Wrapper;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.lang.reflect.Method;
import java.nio.charset.Charset;
import java.util.Calendar;
import java.util.UUID;

public class BluetoothService extends Service implements DeviceConnection {

    // Debugging
    private static final String LOG_TAG = BluetoothService.class.getCanonicalName();

    /**
     * Last connection error text, shared by all instances because it is static; it is not written
     * while disconnect() is cancelling the threads.
     */
    private static String OperationError = "";
    /**
     * Set by each full connect(); the connect error message reads its address, not the
     * ConnectThread's own device.
     */
    private static BluetoothDevice activeDevice;
    /**
     * Monitor that writers wait on and the reader notifies once a reply is complete; connect()
     * must have set it to a non-null object before the first send or read, since both lock it.
     */
    private static Object mSyncObject;
    /**
     * Used only to cancel discovery before each connect attempt.
     */
    private final BluetoothAdapter mBluetoothAdapter;
    // Constants that indicate the current connection state
    public static final int STATE_NONE = 0; // we're doing nothing
    public static final int STATE_LISTEN = 1; // now listening for incoming
    // connections
    public static final int STATE_CONNECTING = 2; // now initiating an outgoing
    // connection
    public static final int STATE_CONNECTED = 3; // now connected to a remote
    // device
    public static final int STATE_WAITING = 4;
    private ConnectThread mConnectThread;
    private ConnectedThread mConnectedThread;
    /**
     * Written only through setState() under this lock, but the reader loop and send() read it
     * directly to decide whether to go on.
     */
    private int mState;
    /**
     * Byte count of the latest single read from the stream, not the total for the packet.
     */
    public static int recievedBytes;
    /**
     * 1 means the reply is a single byte, and 0 means the reply ends with endOfPacket;
     * sendInternal and ConnectedThread.write both set it before the reader checks it.
     */
    private int expectedBytes = 0;
    /**
     * Terminator byte that sendInternal passes as endOfPacket for every request.
     */
    private byte etx1;
    private byte endOfPacket = 0;
    /**
     * True only inside disconnect(), so failures caused by closing the socket there are not stored
     * as errors.
     */
    private boolean intentionalBreak = false;
    private byte[] receivedBuffer = new byte[]{};
    /**
     * Values 99 and 100 make the reader collect fixed-length replies of more than 136 or more than
     * 50 bytes; any other value uses expectedBytes and endOfPacket.
     */
    private int mode_operation = 0;
    private BluetoothSocketWrapper bluetoothSocket;
    /**
     * Time in ms of the last read from the device, starting at construction; returned by
     * get_lastReceiveData().
     */
    long lastDeviceData = Calendar.getInstance().getTimeInMillis();

    public synchronized static String getOperationError() {
        return OperationError;
    }

    public synchronized static void setOperationError(String value) {
        OperationError = value;
    }

    public synchronized static BluetoothDevice getActiveDevice() {
        return activeDevice;
    }

    /**
     * Constructor. Prepares a new Bluetooth session.
     */
    public BluetoothService() {
        mBluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
        mState = STATE_NONE;
    }

    /**
     * Set the current state of the connection
     *
     * @param state An integer defining the current connection state
     */
    private synchronized void setState(int state) {
        mState = state;
    }

    /**
     * Returns the live array, not a copy; the reader and clearReceivedBuffer replace the array
     * rather than changing it, so a returned array stays intact.
     */
    public synchronized byte[] getReceivedBuffer() {
        return receivedBuffer;
    }

    public synchronized void clearReceivedBuffer() {
        receivedBuffer = new byte[]{};
    }

    /**
     * Start the ConnectThread to initiate a connection to a remote device.
     *
     * @param device The BluetoothDevice to connect
     */
    public synchronized void connect(BluetoothDevice device, AfterActions actions, Object syncObject) {
        // Reuses the open link only while it is WAITING (left so after a send) and the
        // keep-connection setting is on; success is reported without changing activeDevice or
        // mSyncObject.
        if (mConnectedThread != null && mState == STATE_WAITING && GlobalData.keepBluetoothConnection()) {
            if (actions != null)
                actions.OnSuccess(null);
            return;
        }
        activeDevice = device;
        mSyncObject = syncObject;
        // Earlier threads are cancelled first, so the old socket is closed before a new one is
        // opened.
        if (mConnectThread != null) {
            mConnectThread.cancel();
            mConnectThread = null;
        }

        if (mConnectedThread != null) {
            mConnectedThread.cancel();
            mConnectedThread = null;
        }
        // Start the thread to connect with the given device
        try {
            mConnectThread = new ConnectThread(device, actions);
            mConnectThread.start();
            // connected() is synchronized on this service, so the new thread cannot set CONNECTED
            // before this line has set CONNECTING.
            setState(STATE_CONNECTING);
        } catch (Exception e) {
            GlobalData.writeToLog(e.getMessage());
            Log.e(LOG_TAG, "Bluetooth thread error" + e.getMessage());
            if (actions != null)
                actions.OnError(e.getMessage());
        }
    }

    /**
     * Indicate that the connection attempt failed.
     */
    private void connectionFailed(String errorMessage) {
        // Handled the same as a lost link: state NONE and the message stored.
        connectionLost(errorMessage);
    }

    /**
     * Indicate that the connection was lost and store the error message.
     */
    private void connectionLost(String errorMessage) {
        setState(STATE_NONE);
        if (intentionalBreak)
            return;
        setOperationError(errorMessage);
    }

    /**
     * Stop the threads unless the connection should be kept
     */
    public synchronized void disconnect(boolean startListen) {
        // With the keep-connection setting on, the call does nothing and the socket stays open.
        if (GlobalData.keepBluetoothConnection())
            return;
        intentionalBreak = true;
        try {
            // startListen true leaves a connect attempt running; the reader is stopped either way.
            if (!startListen && mConnectThread != null) {
                mConnectThread.cancel();
                mConnectThread = null;
            }

            if (mConnectedThread != null) {
                mConnectedThread.cancel();
                mConnectedThread = null;
            }
        } finally {
            // Reset in finally so failures after this call are recorded again.
            intentionalBreak = false;
        }
    }

    /**
     * Returns the input array unchanged in every case; the reply is read from receivedBuffer.
     * Nothing is sent when no reader exists or the state is neither CONNECTED nor WAITING.
     */
    public byte[] write(byte[] out, int expectedBytes, byte etx) {
        // Create temporary object
        ConnectedThread r = mConnectedThread;
        // Only the state check and switch hold this lock; the write and its wait of up to a second
        // run outside it, so connect(), disconnect() and getState() are not blocked meanwhile.
        if (r != null) {
            synchronized (this) {
                if (mState != STATE_CONNECTED && mState != STATE_WAITING)
                    return out;
                // Marks a request outstanding; the state stays WAITING after the reply until
                // goToNormalState().
                setState(STATE_WAITING);
            }
            // Perform the write unsynchronized
            r.write(out, expectedBytes, etx);
        }

        return out;
    }

    /**
     * This thread runs while attempting to make an outgoing connection with a
     * device.
     */
    private class ConnectThread extends Thread {
        private final BluetoothDevice mmDevice;
        private final AfterActions actions;

        public ConnectThread(BluetoothDevice device, AfterActions afterconnectactions) {
            mmDevice = device;
            actions = afterconnectactions;
        }

        /**
         * Tries the native socket first; if its connect throws, wraps it in a
         * FallbackBluetoothSocket, waits 500 ms and tries once more. Returns the wrapper that
         * connected, or throws IOException naming the device address.
         */
        private BluetoothSocketWrapper connect() throws IOException {
            boolean success = false;
            // selectSocket creates a fresh socket each pass and always returns true. The loop
            // ends after one native and one fallback attempt, or when socket creation throws.
            while (selectSocket()) {
                mBluetoothAdapter.cancelDiscovery();
                try {
                    bluetoothSocket.connect();
                    success = true;
                    break;
                } catch (IOException e) {
                    try {
                        // If the fallback constructor throws, bluetoothSocket keeps the failed
                        // native socket and the break below leads to the IOException.
                        BluetoothService.this.bluetoothSocket = new FallbackBluetoothSocket(bluetoothSocket
                                .getUnderlyingSocket());
                        Thread.sleep(500);
                        BluetoothService.this.bluetoothSocket.connect();
                        success = true;
                        break;
                    } catch (FallbackException e1) {
                        Log.w("BT", "Could not initialize FallbackBluetoothSocket classes.", e);
                    } catch (InterruptedException e1) {
                        Log.w("BT", e1.getMessage(), e1);
                    } catch (IOException e1) {
                        Log.w("BT", "Fallback failed. Cancelling.", e1);
                    }
                    break;
                }
            }

            if (!success) {
                throw new IOException("Could not connect to device: " + activeDevice.getAddress());
            }

            return bluetoothSocket;
        }

        private boolean selectSocket() throws IOException {
            Log.i("BT", "Attempting to connect to Protocol: " + uuid);
            bluetoothSocket = new NativeBluetoothSocket(activeDevice.createRfcommSocketToServiceRecord(uuid));
            return true;
        }

        /**
         * Service UUID for the native socket only; the fallback socket opens channel 1 directly.
         */
        private final UUID uuid = UUID.fromString("00001101-0000-1000-8000-00805f9b34fb");

        public void run() {
            setName("ConnectThread");
            // Make a connection to the BluetoothSocket

            try {
                BluetoothSocketWrapper socket = connect();

                // A fallback wrapper's getUnderlyingSocket() still returns the first socket, so
                // its connected fallbackSocket field is passed instead.
                connected(socket instanceof FallbackBluetoothSocket ? ((FallbackBluetoothSocket) socket).fallbackSocket : socket.getUnderlyingSocket(), actions);

            } catch (IOException e) {
                GlobalData.writeToLog(getClass().getName()
                        + String.format(" (FiscalDevice MAC: %s) socket.connect() failed: ", mmDevice.getAddress())
                        + e.getMessage());
                Log.e(LOG_TAG, "bluetoothSocket.connect() failed: " + e.getMessage()
                        + "\nTrying with 'createRfcommSocket' reflection");
                e.printStackTrace();
                // Failure is stored as the operation error and reported to the caller.
                connectionFailed(e.getMessage());
                if (actions != null)
                    actions.OnError(e.getMessage());
            }
        }

        public void cancel() {
        }
    }

    /**
     * This thread runs during a connection with a remote device. It handles all
     * incoming and outgoing transmissions.
     */
    private class ConnectedThread extends Thread {
        private final BluetoothSocket mmSocket;
        private final InputStream mmInStream;
        private final OutputStream mmOutStream;
        /**
         * Volatile because cancel() sets it from another thread while run() is reading.
         */
        volatile boolean stop = false;

        public ConnectedThread(BluetoothSocket socket) {
            // Android applies this to the thread running the constructor, which is the
            // ConnectThread calling connected(), not the reader thread.
            android.os.Process.setThreadPriority(android.os.Process.THREAD_PRIORITY_MORE_FAVORABLE);
            mmSocket = socket;
            InputStream tmpIn = null;
            OutputStream tmpOut = null;
            // Get the BluetoothSocket input and output streams
            try {
                tmpIn = socket.getInputStream();
                tmpOut = socket.getOutputStream();
            } catch (IOException e) {
                GlobalData.writeToLog(getClass().getName()
                        + " error in 'constructor' method (error while creating temp input/output streams): "
                        + e.getMessage());
                Log.e(LOG_TAG, "error while creating temp input/output streams: " + e.getMessage());
            }

            mmInStream = tmpIn;
            mmOutStream = tmpOut;
        }

        public void run() {

            // Keep listening to the socket while connected
            while ((!stop && mState == STATE_CONNECTED || mState == STATE_WAITING)) {
                int fullReceivedBytes = 0;
                try {
                    // A reply may total at most 300 bytes; more makes arraycopy throw, which ends
                    // the reader through the catch below.
                    byte[] buffer = new byte[300];
                    byte[] osStream;

                    // Keep reading until the end of the packet is detected
                    do {
                        osStream = new byte[300];
                        // Blocks until data arrives; after the stream is closed the read throws,
                        // or returns -1, which arraycopy rejects.
                        recievedBytes = mmInStream.read(osStream);
                        lastDeviceData = Calendar.getInstance().getTimeInMillis();
                        synchronized (mSyncObject) {
                            System.arraycopy(osStream, 0, buffer, fullReceivedBytes, recievedBytes);

                            fullReceivedBytes += recievedBytes;

                        }

                        // Each read is logged; the condition below repeats the read until mode 99
                        // holds more than 136 bytes or mode 100 more than 50; otherwise until,
                        // with expectedBytes 1, a one-byte read or a read starting with
                        // endOfPacket, or, with expectedBytes 0, a read ending in a non-zero
                        // endOfPacket. It stops after one read when endOfPacket is 0 and
                        // expectedBytes is 0 or stop is set. Example: endOfPacket 0x03 and
                        // expectedBytes 0, with reads of 5 then 4 bytes where only the second ends
                        // in 0x03, give a 9-byte reply.
                        Log.d(LOG_TAG, String.format(
                                        "receivedBytes: %1d; expectedBytes: %1d; endOfPacket: %02x; receiveBuffer[receivedBytes] last byte: %02x",
                                        recievedBytes, expectedBytes, endOfPacket, osStream[recievedBytes - 1]));

                    } while ((mode_operation == 99 ? fullReceivedBytes <= 136 :
                            mode_operation == 100 ? fullReceivedBytes <= 50 :
                                    (expectedBytes != 1 || recievedBytes != 1)
                                            && (expectedBytes != 1 || osStream[0] != endOfPacket)
                                            && (expectedBytes != 0 || endOfPacket == 0 || osStream[recievedBytes - 1] != endOfPacket))
                            && (!stop && expectedBytes != 0 || endOfPacket != 0));

                    // Publishes an exact-size copy and wakes the writer waiting in
                    // ConnectedThread.write; notify() wakes one waiter only.
                    synchronized (mSyncObject) {
                        receivedBuffer = new byte[fullReceivedBytes];
                        System.arraycopy(buffer, 0, receivedBuffer, 0, fullReceivedBytes);

                        mSyncObject.notify();
                    }

                } catch (Exception exception) {
                    // Any failure sets STATE_NONE and ends the reader; nothing more is read until
                    // connect() builds a new one.
                    connectionLost(exception.getMessage());
                    break;
                }

            }
        }

        /**
         * Each byte becomes a space plus two lowercase hex digits; bytes 0x1B and 0x02 give " 1b
         * 02".
         */
        private String byteArrayToHex(byte[] a) {
            StringBuilder sb = new StringBuilder(a.length * 2);
            for (byte b : a)
                sb.append(" " + String.format("%02x", b));
            return sb.toString();
        }

        private void dumpPacket(byte[] packet) {
            Log.d("READ", byteArrayToHex(packet));
        }

        /**
         * Write to the connected OutStream.
         *
         * @param buffer The bytes to write
         */
        public void write(byte[] buffer, int expectedbytes, byte endofpacket) {
            try {
                // Sets the rules the reader applies to this reply before the request goes out.
                expectedBytes = expectedbytes;
                endOfPacket = endofpacket;
                mmOutStream.write(buffer);
                mmOutStream.flush();

                // sendInternal already holds this monitor; wait() releases every hold on it, so
                // the reader can enter its own block and notify.
                synchronized (mSyncObject) {
                    try {
                        // A one-byte reply gets 50 ms and any other reply 1000 ms; on timeout wait
                        // returns, and the caller sees receivedBuffer, which is empty if no reply
                        // arrived since the last clear.
                        int timeout = expectedbytes == 1 ? 50 : 1000;
                        // wait for the response before proceeding
                        mSyncObject.wait(timeout);

                        Log.d(LOG_TAG,
                                String.format("Received buffer length in 'write' method: " + receivedBuffer.length));
                    } catch (InterruptedException e) {
                        GlobalData.writeToLog(getClass().getName() + " error in 'write' method: " + e.getMessage());
                        Log.e(LOG_TAG, "error while writing data to output stream: " + e.getMessage());
                    }
                }
            } catch (IOException e) {
                GlobalData.writeToLog(getClass().getName() + " error in 'write' method: " + e.getMessage());
                Log.e(LOG_TAG, "error while writing data to output stream: " + e.getMessage());
            }
        }

        public void cancel() {
            try {
                // stop is set first; closing the streams and socket then makes the blocked read
                // throw, ending run().
                stop = true;
                mmInStream.close();
                mmOutStream.close();
                mmSocket.close();
            } catch (IOException e) {
                GlobalData.writeToLog(getClass().getName() + " error in 'cancel' method: " + e.getMessage());
                Log.e(LOG_TAG, "error while closing bluetooth socket: " + e.getMessage());
                e.printStackTrace();
            }
        }
    }

    /**
     * Start the ConnectedThread to begin managing a Bluetooth connection
     *
     * @param socket  The BluetoothSocket on which the connection was made
     * @param actions The callbacks to notify about the result
     */
    public synchronized void connected(BluetoothSocket socket, AfterActions actions) {
        try {
            // Start the thread to manage the connection and perform transmissions
            if (mConnectedThread == null) {
                setState(STATE_CONNECTED);
                mConnectedThread = new ConnectedThread(socket);
                mConnectedThread.start();
            }

            if (actions != null)
                actions.OnSuccess(null);
        } catch (Exception e) {
            GlobalData.writeToLog(getClass().getName() + " error in 'connected' method: " + e.getMessage());
            Log.e(LOG_TAG, "connected error" + e.getMessage());
            if (actions != null)
                actions.OnError(e.getMessage());
        }
    }

    /**
     * Return the current connection state.
     */
    public synchronized int getState() {
        return mState;
    }

    /**
     * Ends the WAITING phase after a reply has been handled; it has no effect in any other state.
     */
    public synchronized void goToNormalState() {
        if (mState == STATE_WAITING) {
            setState(STATE_CONNECTED);
        }
    }

    @Override
    public boolean open() {
        // Always reports success; the link itself is opened through connect().
        return true;
    }

    @Override
    public void setETX1(byte etx) {
        etx1 = etx;
    }

    /**
     * Ignored; only the byte from setETX1 is used as a terminator.
     */
    @Override
    public void setETX2(byte etx) {
    }

    @Override
    public void setMode_operation(int mode_operation) {
        this.mode_operation = mode_operation;
    }

    @Override
    public long get_lastReceiveData() {
        return lastDeviceData;
    }

    @Override
    public boolean send(byte[] txDataPacket, Wrapper<String> fullRxData, long timeout, DeviceTypes.DeviceResponse expectedBytes) {
        // The timeout counts loop passes, not milliseconds, because sleep(0) adds no fixed delay;
        // a value of 0 or less becomes 1000 passes.
        if (timeout <= 0)
            timeout = 1000;
        while (!(mState == STATE_CONNECTED || mState == STATE_WAITING) && timeout > 0) {
            try {
                Thread.sleep(0);
                timeout--;
            } catch (InterruptedException e) {
                GlobalData.writeToLog(e.getMessage());
                Log.e(LOG_TAG, e.getMessage());
            }
        }
        // Called even when the passes run out; sendInternal then returns false if the link is
        // still not connected.
        return sendInternal(txDataPacket, fullRxData, expectedBytes);
    }

    private boolean sendInternal(byte[] txDataPacket, Wrapper<String> fullRxData, DeviceTypes.DeviceResponse expectedBytes) {
        boolean received = false;
        if (mState != BluetoothService.STATE_CONNECTED && mState != BluetoothService.STATE_WAITING)
            return false;

        if (txDataPacket.length == 0) {
            return false;
        }

        // ONLY_ONE_BYTE maps to 1 (single-byte reply); every other response kind maps to 0 (reply
        // ends with etx1).
        switch (expectedBytes) {
            case ONLY_ONE_BYTE:
                this.expectedBytes = 1;
                break;
            default:
                this.expectedBytes = 0;
                break;
        }

        // The lock stays held while the reply is decoded, and the wait inside
        // ConnectedThread.write releases it while the reply arrives.
        synchronized (mSyncObject) {
            write(txDataPacket, expectedBytes.equals(DeviceTypes.DeviceResponse.ONLY_ONE_BYTE) ? 1 : 0, etx1);
            // Decoded as Windows-1251, one char per byte; an empty buffer gives an empty string
            // and a false result.
            fullRxData.value = new String(this.getReceivedBuffer(), Charset.forName("WINDOWS-1251"));

            if (fullRxData.value.length() > 0) {
                received = true;
            }
        }
        // Cleared after each exchange so the next send does not return this reply again.
        clearReceivedBuffer();

        return received;
    }

    /**
     * Similar to Socket, but wraps native android.bluetooth.BluetoothSocket or a
     * fallback bluetooth socket.
     */
    public static interface BluetoothSocketWrapper {

        InputStream getInputStream() throws IOException;

        OutputStream getOutputStream() throws IOException;

        String getRemoteDeviceName();

        void connect() throws IOException;

        String getRemoteDeviceAddress();

        void close() throws IOException;

        /**
         * For the native wrapper this is the socket in use; for the fallback it is the original
         * socket, not the connected one.
         */
        BluetoothSocket getUnderlyingSocket();

    }

    /**
     * Passes every call straight to the wrapped socket.
     */
    public static class NativeBluetoothSocket implements BluetoothSocketWrapper {

        private BluetoothSocket socket;

        public NativeBluetoothSocket(BluetoothSocket socket) {
            this.socket = socket;
        }

        @Override
        public InputStream getInputStream() throws IOException {
            return socket.getInputStream();
        }

        @Override
        public OutputStream getOutputStream() throws IOException {
            return socket.getOutputStream();
        }

        @Override
        public String getRemoteDeviceName() {
            return socket.getRemoteDevice().getName();
        }

        @Override
        public void connect() throws IOException {
            socket.connect();
        }

        @Override
        public String getRemoteDeviceAddress() {
            return socket.getRemoteDevice().getAddress();
        }

        @Override
        public void close() throws IOException {
            socket.close();
        }

        @Override
        public BluetoothSocket getUnderlyingSocket() {
            return socket;
        }
    }

    /**
     * Builds a second socket by calling the remote device's createRfcommSocket(int) through
     * reflection with channel 1; streams, connect and close use that socket, while
     * getUnderlyingSocket, name and address still use the original.
     */
    public class FallbackBluetoothSocket extends NativeBluetoothSocket {

        private final BluetoothSocket fallbackSocket;

        public FallbackBluetoothSocket(BluetoothSocket socket) throws FallbackException {
            super(socket);
            try {
                Class<?> cls = socket.getRemoteDevice().getClass();
                Class<?>[] paramTypes = new Class<?>[]{Integer.TYPE};
                Method m = cls.getMethod("createRfcommSocket", paramTypes);
                Object[] params = new Object[]{Integer.valueOf(1)};
                fallbackSocket = (BluetoothSocket) m.invoke(socket.getRemoteDevice(), params);
            } catch (Exception e) {
                // Any reflection failure is reported as FallbackException, which
                // ConnectThread.connect catches.
                throw new FallbackException(e);
            }
        }

        @Override
        public InputStream getInputStream() throws IOException {
            return fallbackSocket.getInputStream();
        }

        @Override
        public OutputStream getOutputStream() throws IOException {
            return fallbackSocket.getOutputStream();
        }

        @Override
        public void connect() throws IOException {
            fallbackSocket.connect();
        }

        @Override
        public void close() throws IOException {
            fallbackSocket.close();
        }
    }

    /**
     * The Class FallbackException.
     */
    public static class FallbackException extends Exception {

        private static final long serialVersionUID = 1L;

        /**
         * Instantiates a new fallback exception.
         *
         * @param e the original exception
         */
        public FallbackException(Exception e) {
            super(e);
        }

    }

    @Override
    public void close() {

    }

    @Override
    public String getExtra() {
        return "";
    }

    @Override
    public IBinder onBind(Intent intent) {
        // Returns null, so clients cannot bind to this service.
        return null;
    }
}
