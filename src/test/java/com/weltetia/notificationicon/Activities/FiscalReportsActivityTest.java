/*
 * Tests the fiscal reports screen against a paired fiscal device that is registered in GlobalData
 * and served by the print service set up in fiscalPrinterReady. Each list row starts one report.
 * run taps a row and waits for the progress dialog. Period reports go through
 * FiscalReportMonthActivity: confirmPeriod builds it from the recorded intent and hands its result
 * back, because Robolectric only records started activities. The assertions read the device's
 * recorded reports and commands.
 */
package com.weltetia.notificationicon.Activities;

import android.app.Activity;
import android.app.DatePickerDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.widget.ListView;

import com.weltetia.notificationicon.GlobalData;
import com.weltetia.notificationicon.R;
import com.weltetia.notificationicon.testing.PrintTestBase;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.text.SimpleDateFormat;
import java.util.Calendar;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Fiscal reports on the fiscal printer: Z, X, period reports, duplicate, cancel of an open receipt. */
public class FiscalReportsActivityTest extends PrintTestBase {
    private FiscalReportsActivity screen;
    private ListView rows;

    /**
     * Runs before each test, so every test starts with the device paired, listed and served, and
     * with the reports screen open.
     */
    @Before
    public void fiscalPrinterReady() {
        pair(FISCAL_MAC, "Tremol FP");
        GlobalData.deviceList.addDevice(FISCAL_MAC, 1);
        runPrintService();
        screen = start(FiscalReportsActivity.class);
        rows = screen.findViewById(R.id.list_fiscal_reports);
    }

    /** Taps a report and waits, as the user does, until its printing message closes. */
    private void run(int row) {
        shadowOf(rows).performItemClick(row);
        idle();
        // The report ends asynchronously, so the dialog state is polled until it closes rather
        // than read once.
        waitFor("the printing message to close", () -> !GlobalData.progressDialog.isShowing());
    }

    /** The period screen the reports screen opened, confirmed by the user; its answer goes back. */
    private void confirmPeriod(Calendar firstDate) {
        // Takes the intent the screen started for a result and checks that it targets the period
        // screen.
        Intent asked = shadowOf(screen).getNextStartedActivityForResult().intent;
        assertEquals(FiscalReportMonthActivity.class.getName(), asked.getComponent().getClassName());
        FiscalReportMonthActivity period = Robolectric.buildActivity(FiscalReportMonthActivity.class, asked).setup().get();
        // null keeps the period screen's default dates; in the first test that is the current
        // month from its first to its last day.
        if (firstDate != null) {
            click(period.findViewById(R.id.bt_device_fiscal_report_month_first_date1));
            DatePickerDialog picker = (DatePickerDialog) ShadowDialog.getLatestDialog();
            picker.updateDate(firstDate.get(Calendar.YEAR), firstDate.get(Calendar.MONTH), firstDate.get(Calendar.DAY_OF_MONTH));
            picker.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
            idle();
        }
        click(period.findViewById(R.id.bt_device_fiscal_report_month_print));
        assertEquals(Activity.RESULT_OK, shadowOf(period).getResultCode());
        // The period screen's result is delivered to the reports screen by hand, as a started
        // activity's answer would be.
        shadowOf(screen).receiveResult(asked, Activity.RESULT_OK, shadowOf(period).getResultIntent());
        idle();
    }

    @Test
    public void runsReportsOnTheFiscalPrinter() {
        // Six rows. The taps below show their order: 0 Z, 1 X, 2 detailed period, 3 period with
        // date checks, 4 duplicate, 5 closing an open receipt.
        assertEquals(6, rows.getAdapter().getCount());
        run(1);
        run(0);
        run(4);
        // Reports are recorded in tap order: X first, then Z, then the duplicate.
        assertEquals("[X, Z, duplicate]", fiscal.reports.toString());

        shadowOf(rows).performItemClick(2);
        idle();
        confirmPeriod(null);
        // The fourth recorded report is the period one, after the three above.
        waitFor("the period report", () -> fiscal.reports.size() == 4);
        Calendar month = Calendar.getInstance();
        SimpleDateFormat ddMMyy = new SimpleDateFormat("ddMMyy");
        // The expected range runs from the first to the last day of the current month in ddMMyy;
        // e.g. in a 30-day month the second date has day 30.
        month.set(Calendar.DATE, 1);
        String first = ddMMyy.format(month.getTime());
        month.set(Calendar.DATE, month.getActualMaximum(Calendar.DAY_OF_MONTH));
        assertEquals("detailed " + first + ";" + ddMMyy.format(month.getTime()), fiscal.reports.get(3));

        // A receipt left open on the printer is paid off and closed.
        fiscal.openReceipt("ZK100001-0001-0000042", 12.50);
        // With a receipt open, row 5 must leave no fiscal receipt open and must have sent the
        // expected command text.
        run(5);
        assertFalse(fiscal.isFiscalReceiptOpen());
        assertTrue(fiscal.commands.contains("50;0;\""));
    }

    @Test
    public void refusesAWrongPeriodAndShowsPrinterErrors() {
        shadowOf(rows).performItemClick(3);
        idle();
        Calendar nextYear = Calendar.getInstance();
        nextYear.add(Calendar.YEAR, 1);
        // A first date a year ahead is refused, so the screen shows the invalid-period toast
        // instead of printing.
        confirmPeriod(nextYear);
        assertEquals(screen.getString(R.string.err_fiscal_report_month_date_period_invalid), ShadowToast.getTextOfLatestToast());

        // With the paper flag set, the X report fails and the device's error text must appear in
        // an alert.
        fiscal.noPaper = true;
        run(1);
        waitFor("the error message", () -> ShadowAlertDialog.getLatestAlertDialog() != null
                && "Фискалното устройство НЯМА хартия!".equals(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString()));
        // Neither the refused period nor the failed X report reached the device's report list.
        assertTrue(fiscal.reports.isEmpty());
    }
}
