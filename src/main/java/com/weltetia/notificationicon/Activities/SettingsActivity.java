/*
 * Shows a settings screen with five tappable rows plus the app's version and last-update time.
 * onCreate inflates the layout, binds the rows and the two labels, makes this activity the click
 * listener for every row, then fills in the version text. onClick matches the clicked view's id
 * against each row: three rows open other screens, minimize closes this one, and exit starts
 * ActivityClean.
 */
package com.weltetia.notificationicon.Activities;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.view.MotionEvent;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.weltetia.notificationicon.ActivityClean;
import com.weltetia.notificationicon.GlobalData;
import com.weltetia.notificationicon.R;

import java.text.SimpleDateFormat;
import java.util.Date;

public class SettingsActivity extends Activity implements View.OnClickListener, View.OnTouchListener {
    /**
     * These labels are bound in onCreate and filled by showAppVersion.
     */
    private TextView appVersion, appLastUpdate;
    /**
     * These rows are bound in onCreate; onClick reads their ids, so it relies on onCreate having
     * run first.
     */
    private LinearLayout fiscalReports, printerButton, errorButton, minimizeButton, exitButton;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_settings);

        fiscalReports = findViewById(R.id.settings_tasks_fiscal_reports);
        printerButton = findViewById(R.id.settings_tasks_printer);
        errorButton = findViewById(R.id.settings_tasks_error);
        minimizeButton = findViewById(R.id.settings_tasks_minimize);
        exitButton = findViewById(R.id.settings_tasks_exit);

        appVersion = findViewById(R.id.tvAppVersion);
        appLastUpdate = findViewById(R.id.tvAppLastUpdate);

        // All five rows share one listener, and onClick tells them apart by view id.
        fiscalReports.setOnClickListener(this);
        printerButton.setOnClickListener(this);
        errorButton.setOnClickListener(this);
        minimizeButton.setOnClickListener(this);
        exitButton.setOnClickListener(this);

        // This call must stay after the labels are bound, because showAppVersion writes into them.
        showAppVersion();
    }

    @Override
    public boolean onTouch(View v, MotionEvent event) {
        // Returning false leaves each event unconsumed, so normal touch handling continues.
        return false;
    }

    @Override
    public void onClick(View v) {
        // Each row's id is tested in turn, and a click that matches none of them does nothing.
        if (v.getId() == fiscalReports.getId()) {
            startActivity(new Intent(this, FiscalReportsActivity.class));
        }
        if (v.getId() == printerButton.getId()) {
            startActivity(new Intent(this, PrintersSetupActivity.class));
        }
        if (v.getId() == errorButton.getId()) {
            startActivity(new Intent(this, ErrorActivity.class));
        }
        if (v.getId() == minimizeButton.getId()) {
            // Minimize only finishes this activity, so the screen below it in the back stack shows
            // again.
            finish();
        }
        if (v.getId() == exitButton.getId()) {
            startActivity(new Intent(this, ActivityClean.class));
        }

    }

    private void showAppVersion() {
        try {
            PackageInfo pInfo = getPackageManager().getPackageInfo(getPackageName(), 0);
            // The pattern gives day.month.year and a 24-hour time, rendered in the device's
            // default time zone.
            SimpleDateFormat sdf = new SimpleDateFormat("dd.MM.yyyy HH:mm:ss");
            String strRelease = getResources().getString(R.string.txt_release);

            appVersion.setText("Application version: " + pInfo.versionCode + ", Build: " + strRelease);
            appLastUpdate.setText("Last update: " + sdf.format(new Date(pInfo.lastUpdateTime)));
        } catch (PackageManager.NameNotFoundException e) {
            // If package info can't be read, the error is logged and both labels keep their layout
            // text.
            GlobalData.writeToLog(e.getMessage());
        }
    }
}
