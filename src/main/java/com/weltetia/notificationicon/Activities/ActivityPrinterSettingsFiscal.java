/*
 * Lets the user edit the fiscal printer options held in the static PrinterSettings.FiscalSettings.
 * onCreate reads each current value into a checkbox, a radio pair or a text field. onStop writes
 * every control back and then calls PrinterSettings.saveToDisk, so changes are stored whenever the
 * screen stops, whether the back button finished it or the user left it. Each radio pair stands
 * for one integer setting: the first button is 0 and the second is 1.
 */
package com.weltetia.notificationicon.Activities;

import android.os.Bundle;
import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.RadioButton;

import androidx.appcompat.app.AppCompatActivity;

import com.weltetia.notificationicon.R;
import com.weltetia.notificationicon.Settings.PrinterSettings;

/**
 * Class for printer settings fiscal
 */
public class ActivityPrinterSettingsFiscal extends AppCompatActivity implements View.OnClickListener
{
    ///variables for views
    private ImageView btnBack;
    private CheckBox printDuplicatesForAll;
    /**
     * Together with the next button, this maps the short UNP setting: checked here means 0, the
     * next button means 1.
     */
    private RadioButton printShortUNP_DO_NOT_PRINT;
    private RadioButton printShortUNP_PRINT_SHORT_UNP;
    /**
     * Together with the next button, this maps the invoice setting: checked here means 0, the
     * standard printer button means 1.
     */
    private RadioButton printInvoice_IN_FILCAL_DOCUMENT;
    private RadioButton printInvoice_IN_STANDARD_PRINTER;
    private CheckBox printInvoiceInFiscalDocumentPrintDuplicate;
    private CheckBox printTotalDiscount;
    private CheckBox printDiscountPerStock;
    private CheckBox printBalanceForClient;
    private CheckBox printBonusPointsForClient;
    private CheckBox printInputControl;
    private CheckBox openDrawer;
    /**
     * The sum and both payment codes are integers shown as text; the two names are free text.
     */
    private EditText automaticInputSum;
    private EditText cashlessPaymentCode;
    private EditText cashlessPaymentName;
    private EditText cashOnDeliveryCode;
    private EditText cashOnDeliveryName;

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        // The layout must be set before the findViewById calls below, or they find no views.
        setContentView(R.layout.activity_printer_settings_fiscal);

        ///capture ui elements to variables
        btnBack = (ImageView) findViewById(R.id.btnBack);
        printDuplicatesForAll = (CheckBox) findViewById(R.id.printDuplicatesForAll);
        printShortUNP_DO_NOT_PRINT = (RadioButton) findViewById(R.id.PrintShortUNP_DO_NOT_PRINT);
        printShortUNP_PRINT_SHORT_UNP = (RadioButton) findViewById(R.id.PrintShortUNP_PRINT_SHORT_UNP);
        printInvoice_IN_FILCAL_DOCUMENT = (RadioButton) findViewById(R.id.PrintInvoice_IN_FILCAL_DOCUMENT);
        printInvoice_IN_STANDARD_PRINTER = (RadioButton) findViewById(R.id.PrintInvoice_IN_STANDARD_PRINTER);
        printInvoiceInFiscalDocumentPrintDuplicate = (CheckBox) findViewById(R.id.printInvoiceInFiscalDocumentPrintDuplicate);
        printTotalDiscount = (CheckBox) findViewById(R.id.printTotalDiscount);
        printDiscountPerStock = (CheckBox) findViewById(R.id.printDiscountPerStock);
        printBalanceForClient = (CheckBox) findViewById(R.id.printBalanceForClient);
        printBonusPointsForClient = (CheckBox) findViewById(R.id.printBonusPointsForClient);
        printInputControl = (CheckBox) findViewById(R.id.printInputControl);
        openDrawer = (CheckBox) findViewById(R.id.openDrawer);
        automaticInputSum = (EditText) findViewById(R.id.automaticInputSum);
        cashlessPaymentCode = (EditText) findViewById(R.id.cashlessPaymentCode);
        cashlessPaymentName = (EditText) findViewById(R.id.cashlessPaymentName);
        cashOnDeliveryCode = (EditText) findViewById(R.id.cashOnDeliveryCode);
        cashOnDeliveryName = (EditText) findViewById(R.id.cashOnDeliveryName);

        //set the fields with the information for the printer
        printDuplicatesForAll.setChecked(PrinterSettings.FiscalSettings.isPrintDuplicatesForAll());
        // Each button of a pair is checked only for its own code, so a stored value other than 0
        // or 1, such as 2, leaves both buttons unchecked.
        printShortUNP_DO_NOT_PRINT.setChecked(PrinterSettings.FiscalSettings.getPrintShortUNP() == 0);
        printShortUNP_PRINT_SHORT_UNP.setChecked(PrinterSettings.FiscalSettings.getPrintShortUNP() == 1);
        printInvoice_IN_FILCAL_DOCUMENT.setChecked(PrinterSettings.FiscalSettings.getPrintInvoice() == 0);
        printInvoice_IN_STANDARD_PRINTER.setChecked(PrinterSettings.FiscalSettings.getPrintInvoice() == 1);
        printInvoiceInFiscalDocumentPrintDuplicate.setChecked(PrinterSettings.FiscalSettings.isPrintInvoiceInFiscalDocumentPrintDuplicate());
        printTotalDiscount.setChecked(PrinterSettings.FiscalSettings.isPrintTotalDiscount());
        printDiscountPerStock.setChecked(PrinterSettings.FiscalSettings.isPrintDiscountPerStock());
        printBalanceForClient.setChecked(PrinterSettings.FiscalSettings.isPrintBalanceForClient());
        printBonusPointsForClient.setChecked(PrinterSettings.FiscalSettings.isPrintBonusPointsForClient());
        printInputControl.setChecked(PrinterSettings.FiscalSettings.isPrintInputControl());
        openDrawer.setChecked(PrinterSettings.FiscalSettings.isOpenDrawer());
        // Integers are turned into text here and turned back by parseIntOrDefault in onStop.
        automaticInputSum.setText(String.valueOf(PrinterSettings.FiscalSettings.getAutomaticInputSum()));
        cashlessPaymentCode.setText(String.valueOf(PrinterSettings.FiscalSettings.getCashlessPaymentCode()));
        cashlessPaymentName.setText(PrinterSettings.FiscalSettings.getCashlessPaymentName());
        cashOnDeliveryCode.setText(String.valueOf(PrinterSettings.FiscalSettings.getCashOnDeliveryCode()));
        cashOnDeliveryName.setText(PrinterSettings.FiscalSettings.getCashOnDeliveryName());

        ///set onClickListeners to views
        btnBack.setOnClickListener(this);
    }

    @Override
    protected void onStop()
    {
        // onStop runs after the back button's finish and also when the user leaves the screen
        // another way, so saving here covers both routes.
        super.onStop();

        ///save all types of printers settings
        PrinterSettings.FiscalSettings.setPrintDuplicatesForAll(printDuplicatesForAll.isChecked());
        // If neither button of a pair is checked, for example after a stored 2 loaded as two
        // unchecked buttons, no setter runs and the stored value stays.
        if (printShortUNP_DO_NOT_PRINT.isChecked())
            PrinterSettings.FiscalSettings.setPrintShortUNP(0);
        else if (printShortUNP_PRINT_SHORT_UNP.isChecked())
            PrinterSettings.FiscalSettings.setPrintShortUNP(1);
        if (printInvoice_IN_FILCAL_DOCUMENT.isChecked())
            PrinterSettings.FiscalSettings.setPrintInvoice(0);
        else if (printInvoice_IN_STANDARD_PRINTER.isChecked())
            PrinterSettings.FiscalSettings.setPrintInvoice(1);
        PrinterSettings.FiscalSettings.setPrintInvoiceInFiscalDocumentPrintDuplicate(printInvoiceInFiscalDocumentPrintDuplicate.isChecked());
        PrinterSettings.FiscalSettings.setPrintTotalDiscount(printTotalDiscount.isChecked());
        PrinterSettings.FiscalSettings.setPrintDiscountPerStock(printDiscountPerStock.isChecked());
        PrinterSettings.FiscalSettings.setPrintBalanceForClient(printBalanceForClient.isChecked());
        PrinterSettings.FiscalSettings.setPrintBonusPointsForClient(printBonusPointsForClient.isChecked());
        PrinterSettings.FiscalSettings.setPrintInputControl(printInputControl.isChecked());
        PrinterSettings.FiscalSettings.setOpenDrawer(openDrawer.isChecked());
        // The three code fields must hold whole numbers. Empty or non-numeric text keeps the
        // stored value for that field.
        PrinterSettings.FiscalSettings.setAutomaticInputSum(parseIntOrDefault(automaticInputSum.getText().toString(), PrinterSettings.FiscalSettings.getAutomaticInputSum()));
        // Integer.parseInt accepts a sign and leading zeros, so "007" stores 7 and "-5" stores -5,
        // while "12a" or a number above Integer.MAX_VALUE keeps the old code.
        PrinterSettings.FiscalSettings.setCashlessPaymentCode(parseIntOrDefault(cashlessPaymentCode.getText().toString(), PrinterSettings.FiscalSettings.getCashlessPaymentCode()));
        // Names are stored exactly as typed, empty text included.
        PrinterSettings.FiscalSettings.setCashlessPaymentName(cashlessPaymentName.getText().toString());
        PrinterSettings.FiscalSettings.setCashOnDeliveryCode(parseIntOrDefault(cashOnDeliveryCode.getText().toString(), PrinterSettings.FiscalSettings.getCashOnDeliveryCode()));
        PrinterSettings.FiscalSettings.setCashOnDeliveryName(cashOnDeliveryName.getText().toString());

        ///save the information to the hard disk
        PrinterSettings.saveToDisk();
    }

    /**
     * Returns the parsed value, or fallback when Integer.parseInt throws NumberFormatException.
     * The text is not trimmed, so " 5" returns fallback, as does "".
     */
    private static int parseIntOrDefault(String text, int fallback)
    {
        try
        {
            return Integer.parseInt(text);
        }
        catch (NumberFormatException e)
        {
            return fallback;
        }
    }

    /**
     * Empty on purpose: pointer capture changes have no effect on this screen.
     */
    @Override
    public void onPointerCaptureChanged(boolean hasCapture)
    {

    }

    @Override
    public void onClick(View view)
    {
        ///click on back button
        if (view.getId() == btnBack.getId())
        {
            this.finish();
        }
    }
}
