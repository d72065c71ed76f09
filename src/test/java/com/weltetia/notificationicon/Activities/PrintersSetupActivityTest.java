/*
 * Drives the printer setup screen under Robolectric as a user would: it pairs devices on the
 * shadowed Bluetooth adapter, taps rows and dialog items, and sends the host broadcasts the screen
 * listens for. Every helper ends by idling the main looper, so the screen's reactions are applied
 * before the next assertion reads the lists. The first test follows printers through discovery,
 * pairing, choosing a type, unpairing and a restart that reads the saved types back. The second
 * starts with saved types, reaches each printer's menu and checks what the printers receive once
 * the print service runs.
 */
package com.weltetia.notificationicon.Activities;

import android.Manifest;
import android.app.Dialog;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.util.Base64;
import android.view.View;
import android.widget.Button;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import com.weltetia.notificationicon.Constants;
import com.weltetia.notificationicon.DeviceInfo;
import com.weltetia.notificationicon.GlobalData;
import com.weltetia.notificationicon.R;
import com.weltetia.notificationicon.Devices.Enumeration.DeviceList;
import com.weltetia.notificationicon.testing.PrintTestBase;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

import java.util.Arrays;
import java.util.HashSet;
import java.util.Set;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Bluetooth printers: discovery, pairing, the printer type, its menu and the saved list. */
public class PrintersSetupActivityTest extends PrintTestBase {

    /**
     * The row view is built through the adapter rather than taken from the list's children,
     * because an unmeasured ListView in a test may hold none; the id passed is the adapter's own
     * for that position.
     */
    private void tap(ListView list, int position) {
        View row = list.getAdapter().getView(position, null, list);
        list.performItemClick(row, position, list.getItemIdAtPosition(position));
        idle();
    }

    /**
     * Finds the row by Bluetooth address, since the test does not fix the order of rows after
     * pairing; an absent address fails the test here, so no caller ever goes on with a missing
     * row.
     */
    private int rowOf(ListView list, String mac) {
        for (int i = 0; i < list.getAdapter().getCount(); i++)
            if (((DeviceInfo) list.getAdapter().getItem(i)).getBluetoothInfo().getAddress().equals(mac)) return i;
        throw new AssertionError(mac + " not listed");
    }

    /**
     * Reads the type label of the row holding that address; an empty text means no type has been
     * chosen for the printer yet.
     */
    private String typeShown(ListView list, String mac) {
        View row = list.getAdapter().getView(rowOf(list, mac), null, list);
        return ((TextView) row.findViewById(R.id.view_bluetooth_devices_type)).getText().toString();
    }

    /** The host reports a bond change of the device. */
    private void bondChanged(BluetoothDevice device, int previous, int state) {
        // The intent carries the three extras of a real bond-state broadcast, so the screen's
        // receiver can read the device and both the old and the new state.
        Intent intent = new Intent(BluetoothDevice.ACTION_BOND_STATE_CHANGED)
                .putExtra(BluetoothDevice.EXTRA_DEVICE, device)
                .putExtra(BluetoothDevice.EXTRA_PREVIOUS_BOND_STATE, previous)
                .putExtra(BluetoothDevice.EXTRA_BOND_STATE, state);
        // Sent through the application so every registered receiver gets it; idle then runs that
        // receiver on the main looper.
        app().sendBroadcast(intent);
        idle();
    }

    private void chooseType(int item) {
        // Uses the most recently shown alert dialog, which is the type chooser the preceding tap
        // opened.
        ShadowAlertDialog dialog = shadowOf(ShadowAlertDialog.getLatestAlertDialog());
        dialog.clickOnItem(item);
        idle();
    }

    @Test
    public void discoversPairsTypesAndKeepsPrinters() {
        // Bonded before the screen is built, so the first load of the paired list already contains
        // it.
        pair(FISCAL_MAC, "Tremol FP");
        ActivityController<PrintersSetupActivity> c = Robolectric.buildActivity(PrintersSetupActivity.class).setup();
        PrintersSetupActivity screen = c.get();
        ListView paired = screen.findViewById(R.id.paired_devices);
        ListView discovered = screen.findViewById(R.id.discovered_devices);
        assertEquals(1, paired.getAdapter().getCount());
        // No type is saved for this address yet, so the label is empty.
        assertEquals("", typeShown(paired, FISCAL_MAC));

        // Discovery asks for the location permission first.
        Button discover = screen.findViewById(R.id.btDiscoverBTDevices);
        click(discover);
        // The request is checked before any grant; the grant goes to the application shadow and
        // the result callback is called directly, because Robolectric does not answer a permission
        // request on its own.
        assertEquals(Manifest.permission.ACCESS_COARSE_LOCATION, shadowOf(screen).getLastRequestedPermission().requestedPermissions[0]);
        shadowOf(app()).grantPermissions(Manifest.permission.ACCESS_COARSE_LOCATION);
        screen.onRequestPermissionsResult(103, new String[]{Manifest.permission.ACCESS_COARSE_LOCATION}, new int[]{PackageManager.PERMISSION_GRANTED});
        idle();
        // A running discovery shows in three places: the adapter's state, the visible progress bar
        // and the button switched to its stop label.
        assertTrue(BluetoothAdapter.getDefaultAdapter().isDiscovering());
        assertEquals(View.VISIBLE, screen.findViewById(R.id.pbDiscoverBTDevices).getVisibility());
        assertEquals(screen.getString(R.string.printers_setup_discover_devices_stop), discover.getText().toString());

        BluetoothDevice found = BluetoothAdapter.getDefaultAdapter().getRemoteDevice(POS_MAC);
        // ACTION_FOUND puts the device in the discovered list; the DISCOVERY_FINISHED broadcast
        // after it hides the progress bar again.
        app().sendBroadcast(new Intent(BluetoothDevice.ACTION_FOUND).putExtra(BluetoothDevice.EXTRA_DEVICE, found));
        app().sendBroadcast(new Intent(BluetoothAdapter.ACTION_DISCOVERY_FINISHED));
        idle();
        assertEquals(1, discovered.getAdapter().getCount());
        assertEquals(View.GONE, screen.findViewById(R.id.pbDiscoverBTDevices).getVisibility());

        // Tapping the found printer pairs it; once bonded it moves to the paired list.
        tap(discovered, 0);
        // After the tap, the bond is made real on the adapter before the broadcast, so when the
        // screen reloads the bonded set it finds the new printer and drops it from the discovered
        // list.
        BluetoothDevice posPrinter = pair(POS_MAC, "POS 58");
        bondChanged(posPrinter, BluetoothDevice.BOND_BONDING, BluetoothDevice.BOND_BONDED);
        assertEquals(2, paired.getAdapter().getCount());
        assertEquals(0, discovered.getAdapter().getCount());

        // The type of each paired printer: the first choice is fiscal (code 1), the other POS (21).
        tap(paired, rowOf(paired, FISCAL_MAC));
        chooseType(0);
        tap(paired, rowOf(paired, POS_MAC));
        chooseType(1);
        assertEquals(screen.getString(R.string.printer_type_fiscal), typeShown(paired, FISCAL_MAC));
        assertEquals(screen.getString(R.string.printer_type_pos), typeShown(paired, POS_MAC));
        assertEquals(FISCAL_MAC, GlobalData.getFiscalDeviceAddress());
        assertEquals(POS_MAC, GlobalData.getPOSDeviceAddress());

        // Unpairing asks first, then the host drops the bond.
        int row = rowOf(paired, FISCAL_MAC);
        // The long-click listener is called directly, with the row's position passed as both
        // position and id.
        paired.getOnItemLongClickListener().onItemLongClick(paired, paired.getAdapter().getView(row, null, paired), row, row);
        idle();
        AlertDialog confirm = (AlertDialog) ShadowDialog.getLatestDialog();
        confirm.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
        // Confirming clears the saved fiscal address before the host has even dropped the bond.
        assertEquals("", GlobalData.getFiscalDeviceAddress());
        // The shadow adapter keeps its own bonded set, so it is rewritten without the address
        // first; the BOND_NONE broadcast then makes the screen reload and show only the POS
        // printer.
        Set<BluetoothDevice> bonded = new HashSet<>(BluetoothAdapter.getDefaultAdapter().getBondedDevices());
        bonded.removeIf(d -> d.getAddress().equals(FISCAL_MAC));
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setBondedDevices(bonded);
        bondChanged(BluetoothAdapter.getDefaultAdapter().getRemoteDevice(FISCAL_MAC), BluetoothDevice.BOND_BONDED, BluetoothDevice.BOND_NONE);
        assertEquals(1, paired.getAdapter().getCount());
        // Takes the activity through the rest of its life before the restart below.
        c.pause().stop().destroy();

        // After a restart the saved printer comes back with its type.
        GlobalData.deviceList = new DeviceList();
        // A fresh device list and a GlobalData built again from the application act as a new
        // process, so the POS address read back can only come from what was saved.
        GlobalData.data = new GlobalData(app());
        assertEquals(POS_MAC, GlobalData.getPOSDeviceAddress());
        screen = Robolectric.buildActivity(PrintersSetupActivity.class).setup().get();
        paired = screen.findViewById(R.id.paired_devices);
        assertEquals(screen.getString(R.string.printer_type_pos), typeShown(paired, POS_MAC));
    }

    @Test
    public void printerMenuPrintsTestPagesAndOpensSettings() {
        pair(FISCAL_MAC, "Tremol FP");
        pair(POS_MAC, "POS 58");
        GlobalData.deviceList.addDevice(FISCAL_MAC, 1);
        GlobalData.deviceList.addDevice(POS_MAC, 21);
        runPrintService();
        PrintersSetupActivity screen = start(PrintersSetupActivity.class);
        ListView paired = screen.findViewById(R.id.paired_devices);

        // On the POS printer the second menu item prints a test page.
        tap(paired, rowOf(paired, POS_MAC));
        menuItem(1);
        // The sample receipt's bytes, then the line end the POS printing adds.
        byte[] sample = Base64.decode(Constants.POS_TEST_FILE, Base64.DEFAULT);
        byte[] page = Arrays.copyOf(sample, sample.length + 1);
        page[sample.length] = '\n';
        // Printing does not finish within the tap, so the comparison is polled until it matches.
        waitFor("the POS test page", () -> Arrays.equals(page, pos.received()));
        waitForPrintDialog();

        tap(paired, rowOf(paired, FISCAL_MAC));
        menuItem(1);
        // On the fiscal printer the same menu item runs a diagnostic report rather than a page.
        waitFor("the fiscal diagnostic", () -> fiscal.reports.contains("diagnostic"));
        waitForPrintDialog();

        tap(paired, rowOf(paired, FISCAL_MAC));
        // The first menu item opens the fiscal printer's settings screen instead of printing.
        menuItem(0);
        Intent next = shadowOf(screen).getNextStartedActivity();
        assertNotNull(next);
        assertEquals(ActivityPrinterSettingsFiscal.class.getName(), next.getComponent().getClassName());
    }

    /** The user waits for the printing message to close before the next job. */
    private void waitForPrintDialog() {
        waitFor("the printing message to close", () -> !GlobalData.progressDialog.isShowing());
    }

    private void menuItem(int item) {
        // The latest dialog is the menu that the preceding tap opened; its item is clicked through
        // its ListView, with position and id both equal to the item index.
        Dialog menu = ShadowDialog.getLatestDialog();
        ListView items = ((AlertDialog) menu).getListView();
        items.performItemClick(items.getChildAt(item), item, item);
        idle();
    }
}
