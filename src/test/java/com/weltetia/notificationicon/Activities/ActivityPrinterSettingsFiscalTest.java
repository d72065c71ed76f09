/*
 * Drives the fiscal settings screen like a user would. It ticks every option box, picks two radio
 * choices, types codes and names, and closes the screen. It then checks both
 * PrinterSettings.FiscalSettings and the raw entries in the settings_printer_fiscal preferences. A
 * second run reopens the screen to check that its fields are filled from the saved values. Finally
 * it clears one code to check that an empty number leaves the stored one in place while other
 * fields still save.
 */
package com.weltetia.notificationicon.Activities;

import android.content.SharedPreferences;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.RadioButton;

import com.weltetia.notificationicon.R;
import com.weltetia.notificationicon.Settings.PrinterSettings;
import com.weltetia.notificationicon.testing.PrintTestBase;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

/** Fiscal options of a printer: saved in PrinterSettings when the screen closes. */
public class ActivityPrinterSettingsFiscalTest extends PrintTestBase {
    /**
     * Every check box of the screen; all are set here and all must read back as checked on
     * reopening.
     */
    private static final int[] BOXES = {R.id.printDuplicatesForAll, R.id.printInvoiceInFiscalDocumentPrintDuplicate,
            R.id.printTotalDiscount, R.id.printDiscountPerStock, R.id.printBalanceForClient,
            R.id.printBonusPointsForClient, R.id.printInputControl, R.id.openDrawer};

    /**
     * Writes text straight into an EditText, without key events.
     */
    private static void type(ActivityPrinterSettingsFiscal screen, int id, String text) {
        ((EditText) screen.findViewById(id)).setText(text);
    }

    @Test
    public void savesFiscalOptions() {
        ActivityController<ActivityPrinterSettingsFiscal> c = Robolectric.buildActivity(ActivityPrinterSettingsFiscal.class).setup();
        ActivityPrinterSettingsFiscal screen = c.get();
        for (int id : BOXES) ((CheckBox) screen.findViewById(id)).setChecked(true);
        ((RadioButton) screen.findViewById(R.id.PrintShortUNP_PRINT_SHORT_UNP)).setChecked(true);
        ((RadioButton) screen.findViewById(R.id.PrintInvoice_IN_STANDARD_PRINTER)).setChecked(true);
        type(screen, R.id.automaticInputSum, "50");
        type(screen, R.id.cashlessPaymentCode, "7");
        type(screen, R.id.cashlessPaymentName, "КАРТА");
        type(screen, R.id.cashOnDeliveryCode, "10");
        type(screen, R.id.cashOnDeliveryName, "НАЛ.ПЛАТЕЖ");
        // The asserts follow the pause, stop and destroy calls, so they hold whether the values
        // are written on back or while the activity is torn down.
        click(screen.findViewById(R.id.btnBack));
        assertTrue(screen.isFinishing());
        c.pause().stop().destroy();

        assertTrue(PrinterSettings.FiscalSettings.isPrintDuplicatesForAll());
        assertTrue(PrinterSettings.FiscalSettings.isOpenDrawer());
        // Both radio choices read back as 1; e.g. picking PrintShortUNP_PRINT_SHORT_UNP yields
        // getPrintShortUNP() == 1.
        assertEquals(1, PrinterSettings.FiscalSettings.getPrintShortUNP());
        assertEquals(1, PrinterSettings.FiscalSettings.getPrintInvoice());
        assertEquals(7, PrinterSettings.FiscalSettings.getCashlessPaymentCode());
        assertEquals("НАЛ.ПЛАТЕЖ", PrinterSettings.FiscalSettings.getCashOnDeliveryName());
        // Checks the stored keys too, so what reached the preferences is verified and not only
        // what is held in memory.
        SharedPreferences saved = app().getSharedPreferences("settings_printer_fiscal", 0);
        assertTrue(saved.getBoolean("FISCAL_PRINT_INPUT_CONTROL", false));
        // -1 as the default makes a missing key fail the check instead of passing as 0.
        assertEquals(50, saved.getInt("FISCAL_AUTOMATIC_INPUT_SUM", -1));
        assertEquals(10, saved.getInt("FISCAL_CASH_ON_DELIVERY_CODE", -1));
        assertEquals("КАРТА", saved.getString("FISCAL_CASHLESS_PAYMENT_NAME", ""));

        // Opened again, the screen shows what was saved.
        c = Robolectric.buildActivity(ActivityPrinterSettingsFiscal.class).setup();
        screen = c.get();
        for (int id : BOXES) assertTrue(((CheckBox) screen.findViewById(id)).isChecked());
        // Short UNP was saved as printing, so the do-not-print choice must be off.
        assertFalse(((RadioButton) screen.findViewById(R.id.PrintShortUNP_DO_NOT_PRINT)).isChecked());
        assertTrue(((RadioButton) screen.findViewById(R.id.PrintInvoice_IN_STANDARD_PRINTER)).isChecked());
        assertEquals("КАРТА", ((EditText) screen.findViewById(R.id.cashlessPaymentName)).getText().toString());

        // A cleared code keeps the saved one; the other fields are still saved.
        type(screen, R.id.cashlessPaymentCode, "");
        type(screen, R.id.cashOnDeliveryName, "НАЛОЖЕН");
        // This time the screen closes through teardown alone, without the back button, and the
        // changed name must still be saved.
        c.pause().stop().destroy();
        // The emptied code leaves the earlier 7 in place, while the name changed in the same save
        // is written.
        assertEquals(7, PrinterSettings.FiscalSettings.getCashlessPaymentCode());
        assertEquals("НАЛОЖЕН", saved.getString("FISCAL_CASH_ON_DELIVERY_NAME", ""));
    }
}
