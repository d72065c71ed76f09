/*
 * Replaces Robolectric's BluetoothDevice shadow through the @Config on PrintTestBase, so that
 * opening an RFCOMM socket to a known address connects that socket's streams to the printer object
 * registered in printers under the address. Each call makes a new socket, and the service UUID is
 * not used.
 */
package com.weltetia.notificationicon.testing;

import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothSocket;

import com.weltetia.stub.PrinterStandIn;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowBluetoothDevice;
import org.robolectric.shadows.ShadowBluetoothSocket;

import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

/**
 * The host's Bluetooth device with a printer at the far end: each RFCOMM socket the app opens to
 * an address gets its own streams (Robolectric's socket shadow), served by the stand-in printer
 * placed at that address.
 */
@Implements(BluetoothDevice.class)
public class ShadowPrinterDevice extends ShadowBluetoothDevice {
    /**
     * Static and concurrent: filled on the test thread, read on whatever thread the app opens its
     * socket, cleared after every test.
     */
    public static final Map<String, PrinterStandIn> printers = new ConcurrentHashMap<>();

    /**
     * The real device behind this shadow, which gives the address to look up.
     */
    @RealObject
    private BluetoothDevice device;

    @Implementation
    @Override
    protected BluetoothSocket createRfcommSocketToServiceRecord(UUID uuid) {
        BluetoothSocket socket = Shadow.newInstanceOf(BluetoothSocket.class);
        PrinterStandIn printer = printers.get(device.getAddress());
        // For an address with no printer the socket is still returned, with nothing attached to
        // its streams.
        if (printer != null) {
            ShadowBluetoothSocket link = Shadow.extract(socket);
            // The printer reads what the app writes through the output sink and answers through
            // the input feeder.
            printer.attach(link.getOutputStreamSink(), link.getInputStreamFeeder());
        }
        return socket;
    }
}
