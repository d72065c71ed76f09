/*
 * Prepares each test with the printing part as a fresh process would have it, while static fields
 * survive from test to test. Before a test it closes any Bluetooth link left open, resets printer
 * settings and GlobalData, initialises printing through ActivityPrinterMain, grants the Bluetooth
 * permissions, enables the adapter and places the fiscal and POS printer objects at their
 * addresses for ShadowPrinterDevice. After a test it destroys the service, closes the link and the
 * printers and clears the shared map, so nothing carries into the next test. runPrintService and
 * pair are the steps tests call in between.
 */
package com.weltetia.notificationicon.testing;

import android.Manifest;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.Intent;

import com.weltetia.notificationicon.GlobalData;
import com.weltetia.notificationicon.ServiceSocket;
import com.weltetia.notificationicon.WS_Server;
import com.weltetia.notificationicon.Settings.PrinterSettings;
import com.weltetia.notificationicon.Devices.Enumeration.DeviceList;
import com.weltetia.stub.PosPrinterStandIn;
import com.weltetia.stub.PrinterStandIn;
import com.weltetia.stub.TremolPrinterStandIn;
import com.weltetia.ysandroid.print.ActivityPrinterMain;
import com.weltetia.ysandroid.testing.AppTestBase;

import org.junit.After;
import org.junit.Before;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.annotation.Config;

import java.util.HashSet;
import java.util.Set;

import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

/**
 * The printing part as the app starts it, with Bluetooth printers at the far end of the host's
 * links: a Tremol fiscal printer and a POS printer (stand-ins) at their own addresses.
 */
@Config(shadows = ShadowPrinterDevice.class)
public abstract class PrintTestBase extends AppTestBase {
    /**
     * One address per printer; tests pair, type and find rows by them.
     */
    protected static final String FISCAL_MAC = "00:11:22:33:44:01";
    protected static final String POS_MAC = "00:11:22:33:44:02";

    /**
     * JUnit builds the class anew for each test, so every test gets fresh printer objects.
     */
    protected final TremolPrinterStandIn fiscal = new TremolPrinterStandIn("ZK100001", "50100001", 41);
    protected final PosPrinterStandIn pos = new PosPrinterStandIn();
    private ServiceController<ServiceSocket> service;

    @Before
    public void startPrintingPart() {
        // A new application per test while static state stays: the printing part starts afresh,
        // as the application's onCreate starts it in a new process.
        closeBluetoothLink();
        // The link from an earlier test is closed first, then settings and GlobalData are reset
        // before init reads them.
        defaultPrinterSettings();
        GlobalData.deviceList = new DeviceList();
        GlobalData.data = null;
        ActivityPrinterMain.init(app());
        // Granted before the adapter is enabled and before any screen or service of the test can
        // check them.
        shadowOf(app()).grantPermissions(Manifest.permission.BLUETOOTH_CONNECT, Manifest.permission.BLUETOOTH_SCAN);
        BluetoothAdapter.getDefaultAdapter().enable();
        // ShadowPrinterDevice serves these entries when the app opens a socket to either address.
        ShadowPrinterDevice.printers.put(FISCAL_MAC, fiscal);
        ShadowPrinterDevice.printers.put(POS_MAC, pos);
    }

    @After
    public void stopPrintingPart() {
        if (service != null) service.destroy();
        closeBluetoothLink();
        // The map is static and shared by all tests, so each printer is closed and the map
        // emptied.
        for (PrinterStandIn printer : ShadowPrinterDevice.printers.values()) printer.close();
        ShadowPrinterDevice.printers.clear();
        defaultPrinterSettings();
    }

    /** The settings in memory as a new process has them, before its saved ones are read. */
    private static void defaultPrinterSettings() {
        // The ConnectionType constants serve as the defaults, set at the start and at the end of
        // every test.
        PrinterSettings.setConnectionType(PrinterSettings.ConnectionType.WINDOWS);
        PrinterSettings.setFiscalDeviceNumber(PrinterSettings.ConnectionType.FISCAL_DEVICE_NUMBER);
        PrinterSettings.setIsFiscalPrintActive(PrinterSettings.ConnectionType.IS_FISKAL_PRINT_ACTIVE);
        PrinterSettings.setPrintFinalDoc(PrinterSettings.ConnectionType.PRINT_FINAL_DOC);
        PrinterSettings.setDontPrintFinalDocIfFiscalPrint(PrinterSettings.ConnectionType.DONT_PRINT_FINAL_DOC_IF_FISCAL_PRINT);
        PrinterSettings.setPrintFinalDocCopies(PrinterSettings.ConnectionType.PRINT_FINAL_DOC_COPIES);
    }

    private static void closeBluetoothLink() {
        // Runs only when a link service exists; its field is set to null afterwards, so a second
        // call does nothing.
        if (WS_Server.mService != null) {
            GlobalData.deviceList = new DeviceList();
            WS_Server.mService.disconnect(false);
            WS_Server.mService = null;
        }
    }

    /** Runs the print service the application started (the host creates it). */
    protected void runPrintService() {
        Intent started;
        // The application may have started other services too; each call takes one intent off the
        // queue, until the ServiceSocket one or the end.
        do {
            started = shadowOf(app()).getNextStartedService();
        } while (started != null && !ServiceSocket.class.getName().equals(started.getComponent().getClassName()));
        // A null here means the queue ran out with no ServiceSocket intent.
        assertNotNull("the application did not start the print service", started);
        // The started intent is reused so the service sees its extras; startCommand(0, 1) passes
        // flags 0 and start id 1, and the controller is kept for destroy after the test.
        service = Robolectric.buildService(ServiceSocket.class, started).create().startCommand(0, 1);
    }

    /** A device paired with the phone (the host's list of bonded devices). */
    protected BluetoothDevice pair(String mac, String name) {
        BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
        BluetoothDevice device = adapter.getRemoteDevice(mac);
        shadowOf(device).setName(name);
        // The current bonded set is copied and extended, so earlier pairings stay; BluetoothDevice
        // equality goes by address, so pairing an address twice leaves one entry.
        Set<BluetoothDevice> bonded = new HashSet<>(adapter.getBondedDevices());
        bonded.add(device);
        shadowOf(adapter).setBondedDevices(bonded);
        return device;
    }
}
