/*
 * Opens ActivityPrinterMain three times in one test. Each time it checks what the screen shows and
 * what it wrote to the settings_printer_fiscal preferences. The first opening sets Windows mode
 * with the fiscal and final-document options and saves them on teardown. The second reloads them
 * and switches to Bluetooth, which is saved on the click itself. The third opens in Bluetooth mode
 * and checks that leaving keeps the stored device number in PrinterSettings.
 */
package com.weltetia.ysandroid.print;

import android.content.SharedPreferences;
import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;

import com.weltetia.notificationicon.Activities.FiscalReportsActivity;
import com.weltetia.notificationicon.Activities.PrintersSetupActivity;
import com.weltetia.notificationicon.Settings.PrinterSettings;
import com.weltetia.notificationicon.testing.PrintTestBase;
import com.weltetia.ysandroid.R;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Printer settings: connection type, fiscal device number, fiscal print and final document options. */
public class ActivityPrinterMainTest extends PrintTestBase {

    @Test
    public void savesSettingsAndLeavesBluetoothModeWithoutNumber() {
        // setup() takes the activity through create, start and resume, so its views hold the
        // loaded settings.
        ActivityController<ActivityPrinterMain> c = Robolectric.buildActivity(ActivityPrinterMain.class).setup();
        ActivityPrinterMain screen = c.get();
        click(screen.findViewById(R.id.connectionTypeWindows));
        assertEquals(View.VISIBLE, screen.findViewById(R.id.fiscalNumberLayout).getVisibility());
        ((EditText) screen.findViewById(R.id.fiscalDeviceNumber)).setText("3");
        ((CheckBox) screen.findViewById(R.id.isFiskalPrintActive)).setChecked(true);
        CheckBox printFinalDoc = screen.findViewById(R.id.printFinalDoc);
        // finalDocCopies follows the printFinalDoc checkbox: unchecking disables it and checking
        // enables it again.
        printFinalDoc.setChecked(false);
        assertFalse(screen.findViewById(R.id.finalDocCopies).isEnabled());
        printFinalDoc.setChecked(true);
        assertTrue(screen.findViewById(R.id.finalDocCopies).isEnabled());
        ((CheckBox) screen.findViewById(R.id.dontPrintIfFiscalPrint)).setChecked(true);
        ((EditText) screen.findViewById(R.id.finalDocCopies)).setText("2");
        // Settings are read back only after destroy, which shows the screen saves them as it goes
        // away.
        c.pause().stop().destroy();

        SharedPreferences saved = app().getSharedPreferences("settings_printer_fiscal", 0);
        // Windows is stored as 0 here and Bluetooth as 1, as the later check shows.
        assertEquals(0, saved.getInt("CONNECTION_TYPE", -1));
        assertEquals(3, saved.getInt("FISCAL_DEVICE_NUMBER", -1));
        assertTrue(saved.getBoolean("IS_FISKAL_PRINT_ACTIVE", false));
        // Three of these keys end in a space, and the lookups must match them character for
        // character.
        assertTrue(saved.getBoolean("PRINT_FINAL_DOC ", false));
        assertTrue(saved.getBoolean("DONT_PRINT_FINAL_DOC ", false));
        assertEquals(2, saved.getInt("PRINT_FINAL_DOC_COPIES ", -1));

        // Bluetooth: the printer buttons instead of the computer's options, saved at once.
        c = Robolectric.buildActivity(ActivityPrinterMain.class).setup();
        screen = c.get();
        // The second opening shows the device number 3 that was saved on the first teardown.
        assertEquals("3", ((EditText) screen.findViewById(R.id.fiscalDeviceNumber)).getText().toString());
        click(screen.findViewById(R.id.connectionTypeBluetooth));
        assertEquals(View.VISIBLE, screen.findViewById(R.id.bluetoothPrinterTab).getVisibility());
        assertEquals(View.GONE, screen.findViewById(R.id.desktopPrinterTab).getVisibility());
        // The Bluetooth choice is already in the preferences before the activity is torn down.
        assertEquals(1, saved.getInt("CONNECTION_TYPE", -1));
        c.pause().stop().destroy();

        // Opened in Bluetooth mode the number stays empty, and leaving does not read it.
        c = Robolectric.buildActivity(ActivityPrinterMain.class).setup();
        screen = c.get();
        // In Bluetooth mode the number field is left empty even though 3 is stored.
        assertEquals("", ((EditText) screen.findViewById(R.id.fiscalDeviceNumber)).getText().toString());
        click(screen.findViewById(R.id.btnFiscalReports));
        assertEquals(FiscalReportsActivity.class.getName(), shadowOf(screen).getNextStartedActivity().getComponent().getClassName());
        click(screen.findViewById(R.id.btnPrinterSettings));
        assertEquals(PrintersSetupActivity.class.getName(), shadowOf(screen).getNextStartedActivity().getComponent().getClassName());
        c.pause().stop().destroy();
        // After the third teardown the device number is still 3, so the empty field was not saved
        // over it.
        assertEquals(1, PrinterSettings.getConnectionType());
        assertEquals(3, PrinterSettings.getDeviceNumber());
    }
}
