/*
 * Lets the user choose a report period and returns it to the calling screen. The period starts as
 * the first and last day of the current month. Each date button opens a DatePickerDialog whose
 * result updates the matching Date field and its label. The print button puts both Dates into the
 * launching intent as "FirstDate" and "LastDate" and finishes with RESULT_OK, without checking the
 * order of the dates.
 */
package com.weltetia.notificationicon.Activities;

import android.app.DatePickerDialog;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.DatePicker;
import android.widget.ImageButton;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import com.weltetia.notificationicon.Constants;
import com.weltetia.notificationicon.GlobalData;
import com.weltetia.notificationicon.R;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;

public class FiscalReportMonthActivity extends AppCompatActivity implements View.OnClickListener
{
    /**
     * The starting values keep the current time of day, because only the day is changed on the
     * calendar. Dates chosen in the dialog are parsed with no time, so they fall at midnight.
     */
    private Date fiscalReportFirstDate;
    private Date fiscalReportLastDate;

    private ImageButton btSelectFirstDate = null;
    private ImageButton btSelectLastDate = null;
    private Button btPrintFiscalReport = null;
    private TextView tvFirstDate = null;
    private TextView tvLastDate = null;


    //on create()
    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_fiscal_report_month);

        btSelectFirstDate = (ImageButton) findViewById(R.id.bt_device_fiscal_report_month_first_date1);
        btSelectFirstDate.setOnClickListener(this);

        btSelectLastDate = (ImageButton) findViewById(R.id.bt_device_fiscal_report_month_last_date1);
        btSelectLastDate.setOnClickListener(this);

        btPrintFiscalReport = (Button) findViewById(R.id.bt_device_fiscal_report_month_print);
        btPrintFiscalReport.setOnClickListener(this);

		/*
		Set the first and last day of the current month as initial values
		*/
        Calendar cal = Calendar.getInstance();
        SimpleDateFormat sdf = new SimpleDateFormat("dd.MM.yyyy");

        tvFirstDate = (TextView) findViewById(R.id.tv_device_fiscal_report_month_first_date);
        // Moving to day 1 keeps the calendar in the current month, so the getActualMaximum below
        // is that month's length: 30 for a 30-day month.
        cal.set(Calendar.DATE, 1);
        fiscalReportFirstDate = cal.getTime();
        tvFirstDate.setText(sdf.format(fiscalReportFirstDate));

        // The calendar is already at day 1, so this gives the last day of the same month, for
        // example 29 in a 29-day February.
        cal.set(Calendar.DATE, cal.getActualMaximum(Calendar.DAY_OF_MONTH));
        fiscalReportLastDate = cal.getTime();

        tvLastDate = (TextView) findViewById(R.id.tv_device_fiscal_report_month_last_date);
        tvLastDate.setText(sdf.format(fiscalReportLastDate));
    }

    //method onClick()
    @Override
    public void onClick(View v)
    {
        int buttonID = v.getId();
        if (buttonID == R.id.bt_device_fiscal_report_month_first_date1)
        {
			/*
			Button for selecting the first date of the report period
			*/

            showDateDialog(Constants.DayOfMonth.FIRST_DAY_OF_MONTH);

        }
        else if (buttonID == R.id.bt_device_fiscal_report_month_last_date1)
        {
			/*
			Button for selecting the last date of the report period
			*/

            showDateDialog(Constants.DayOfMonth.LAST_DAY_OF_MONTH);

        }
        else if (buttonID == R.id.bt_device_fiscal_report_month_print)
        {
			/*
			Print button: return the selected period to the calling screen
			*/

            Intent intent = getIntent();
            // Date is Serializable, so these are stored as serializable extras and must be read
            // with getSerializableExtra.
            intent.putExtra("FirstDate", fiscalReportFirstDate);
            intent.putExtra("LastDate", fiscalReportLastDate);
            setResult(RESULT_OK, intent);
            finish();

        }
    }

    //Select Date dialog
    public void showDateDialog(Constants.DayOfMonth day)
    {
        // The dialog always opens on the current month's first or last day, whatever date was
        // chosen before.
        Calendar calendar = Calendar.getInstance();
        int year = calendar.get(Calendar.YEAR);
        int month = calendar.get(Calendar.MONTH);
        int dayOfMonth;
        switch (day)
        {
            case FIRST_DAY_OF_MONTH:
                dayOfMonth = calendar.getActualMinimum(Calendar.DAY_OF_MONTH);
                break;
            case LAST_DAY_OF_MONTH:
                dayOfMonth = calendar.getActualMaximum(Calendar.DAY_OF_MONTH);
                break;
            default:
                dayOfMonth = calendar.get(Calendar.DAY_OF_MONTH);
        }

        // Turns the choice into 1, 2 or 3 so the listener below can capture it as a final int.
        // Code 3 matches neither case there, so the picked date is dropped.
        final int finalSelectedDate = day == Constants.DayOfMonth.FIRST_DAY_OF_MONTH ? 1 : (day == Constants.DayOfMonth.LAST_DAY_OF_MONTH ? 2 : 3);

        DatePickerDialog datePickerDialog = new DatePickerDialog(this, new DatePickerDialog.OnDateSetListener()
        {
            @Override
            public void onDateSet(DatePicker view, int year, int month, int dayOfMonth)
            {
                try
                {
                    // The picker's month is 0-based, so it is raised by one. Month 2, day 5
                    // becomes "5/3/<year>", which parses as the fifth of March.
                    Date date = new SimpleDateFormat("dd/MM/yyyy").parse(dayOfMonth + "/" + (month + 1) + "/" +
                            year);
                    SimpleDateFormat sdf = new SimpleDateFormat("dd.MM.yyyy");
                    switch (finalSelectedDate)
                    {
                        case 1:
                            fiscalReportFirstDate = date;
                            tvFirstDate.setText(sdf.format(date));
                            break;
                        case 2:
                            fiscalReportLastDate = date;
                            tvLastDate.setText(sdf.format(date));
                            break;
                    }
                }
                catch (Exception ex)
                {
                    // On a parse failure only the message is logged; the field and its label keep
                    // their earlier values.
                    GlobalData.writeToLog(ex.getMessage());
                }
            }
        }, year, month, dayOfMonth);
        datePickerDialog.show();
    }

    //get set methods
    public Date getFiscalReportFirstDate()
    {
        return fiscalReportFirstDate;
    }

    /**
     * The setters change only the fields; the date labels are not updated.
     */
    public void setFiscalReportFirstDate(Date fiscalReportFirstDate)
    {
        this.fiscalReportFirstDate = fiscalReportFirstDate;
    }

    public Date getFiscalReportLastDate()
    {
        return fiscalReportLastDate;
    }

    public void setFiscalReportLastDate(Date fiscalReportLastDate)
    {
        this.fiscalReportLastDate = fiscalReportLastDate;
    }
}
