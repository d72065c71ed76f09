/*
 * Lists the fiscal reports that GlobalData loads for the current fiscal device code. Tapping one
 * looks up its printer command bytes and display name and stores them in fields. X, Z and
 * duplicate-check reports are then sent at once. The two monthly reports first open
 * FiscalReportMonthActivity. When it returns, onActivityResult appends the period to the stored
 * command and sends it. Cancel-check aborts the open check and uses no command bytes.
 */
package com.weltetia.notificationicon.Activities;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

import com.weltetia.notificationicon.Adapters.FiscalReportItemAdapter;
import com.weltetia.notificationicon.Constants;
import com.weltetia.notificationicon.Dialogs.CustomDialogs;
import com.weltetia.notificationicon.FiscalReportsData;
import com.weltetia.notificationicon.GlobalData;
import com.weltetia.notificationicon.PrinterController;
import com.weltetia.notificationicon.R;
import com.weltetia.notificationicon.WS_Server;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;

public class FiscalReportsActivity extends AppCompatActivity implements AdapterView.OnItemClickListener
{
    private ListView lvFiscalReports;
    private ArrayList<FiscalReportsData> listFiscalReports;

    /**
     * Set in onItemClick and read in executeOperation, which for monthly reports runs only after
     * the date screen returns. These fields carry the selection across that round trip.
     */
    private byte[] fiscalData = new byte[0];
    private String fiscalReportName = "";
    private int fiscalDeviceCode = 0;

    /**
     * Request code that links the date screen's result to the monthly report flow in
     * onActivityResult.
     */
    private static final int REQUEST_FISCAL_MONTH_REPORT = 100;

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_fiscal_reports);

        fiscalDeviceCode = GlobalData.getFiscalDeviceCode();

        lvFiscalReports = (ListView) findViewById(R.id.list_fiscal_reports);
        lvFiscalReports.setOnItemClickListener(this);

        listFiscalReports = GlobalData.loadFiscalReports(this, fiscalDeviceCode);
        FiscalReportItemAdapter fiscalReportItemAdapter = new FiscalReportItemAdapter(this, listFiscalReports);
        lvFiscalReports.setAdapter(fiscalReportItemAdapter);
    }

    private void executeOperation()
    {
		/*
		Show the printing message for the selected report
		*/
        GlobalData.showPrintDialog(this, fiscalReportName);

		/*
		send the command to the printer
		*/
        GlobalData.sendDataToPrinter(this, WS_Server.globalWsServer.prepareData(true, fiscalData, ""));
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        super.onActivityResult(requestCode, resultCode, data);

		/*
		For a monthly report, take the two dates from the returned intent, append them to the command and execute it
		*/
        if ((requestCode == REQUEST_FISCAL_MONTH_REPORT) && (resultCode == RESULT_OK) && (data != null))
        {

            // Each date becomes six digits, day, month and two-digit year, so the appended text is
            // 13 characters: 6 + ";" + 6.
            SimpleDateFormat sdf = new SimpleDateFormat("ddMMyy");
            Date firstDate = (Date) data.getSerializableExtra("FirstDate");
            Date lastDate = (Date) data.getSerializableExtra("LastDate");

            if (firstDate == null)
            {
                Toast.makeText(this, R.string.err_fiscal_report_month_first_date_invalid, Toast.LENGTH_LONG).show();
                return;
            }

            if (lastDate == null)
            {
                Toast.makeText(this, R.string.err_fiscal_report_month_last_date_invalid, Toast.LENGTH_LONG).show();
                return;
            }

            // after() is strict, so a first date equal to the last date passes this check.
            if (firstDate.after(lastDate))
            {
                Toast.makeText(this, R.string.err_fiscal_report_month_date_period_invalid, Toast.LENGTH_LONG).show();
                return;
            }

            String infoStr = sdf.format(firstDate) + ";" + sdf.format(lastDate);

            ByteArrayOutputStream outputStream = new ByteArrayOutputStream();
            try
            {
                // The period text is written after the command bytes. Digits and ";" encode the
                // same in common charsets.
                outputStream.write(fiscalData);
                outputStream.write(infoStr.getBytes());
            }
            catch (IOException e)
            {
                GlobalData.writeToLog("Unable to write data to ByteArrayOutputStream: " + e.getMessage());
            }

            // The extended command replaces the stored one. It does not grow across requests,
            // because each tap in onItemClick looks up the command again.
            fiscalData = outputStream.toByteArray();

            executeOperation();
        }
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id)
    {
        try
        {
            GlobalData.isBluetoothEnabled(this);

			/*
			Get the information for the selected report from the adapter and its ID
			*/
            FiscalReportsData fiscalReportsData = (FiscalReportsData) parent.getItemAtPosition(position);
            int fiscalReportId = fiscalReportsData.getFiscalReportID();

			/*
			Depending on the ID of the report, we take the relevant control command
			*/
            try
            {
                fiscalData = PrinterController.getPrinterCommand(Constants.FiscalOperation.get(fiscalReportId));
            }
            catch (Exception e)
            {
                e.printStackTrace();
            }

            // Report IDs start at 1, so ID 1 takes entry 0 of the name array. An ID beyond the
            // array throws, and the outer catch reports it.
            fiscalReportName = getResources().getStringArray(R.array.device_fiscal_reports)[fiscalReportId - 1].toString();

			/*
			X, Z and duplicate reports are executed at once, monthly reports first ask for the period
			*/
            Intent intent;
            // Operations with no case here do nothing after the lookup.
            switch (Constants.FiscalOperation.get(fiscalReportsData.getFiscalReportID()))
            {
                case FISCAL_REPORT_MONTH_DETAILED:
                case FISCAL_REPORT_MONTH_SUMMARY:
                    intent = new Intent(FiscalReportsActivity.this, FiscalReportMonthActivity.class);
                    startActivityForResult(intent, REQUEST_FISCAL_MONTH_REPORT);
                    break;

                case FISCAL_REPORT_X:
                case FISCAL_REPORT_Z:
                case FISCAL_REPORT_DUPLICATE_CHECK:
                    executeOperation();
                    break;

                // Cancel-check uses its own message and abort call, not the stored command bytes.
                case FISCAL_REPORT_CANCEL_CHECK:
                    GlobalData.showPrintDialog(this, R.string.msg_device_abort_check);
                    GlobalData.abortCheck(this);
                    break;
            }
        }
        catch (Exception e)
        {
            e.printStackTrace();
            // Any exception from the handling above, such as a bad array index, is shown to the
            // user in an error dialog.
            CustomDialogs.showErrorMessage(this, e.getMessage());
        }
    }
}
