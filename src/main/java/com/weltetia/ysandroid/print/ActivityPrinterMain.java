/*
 * Shows and edits printer settings held in the static PrinterSettings store. onCreate fills the
 * controls from it, onCheckedChanged switches between the Windows panel (type 0) and the Bluetooth
 * panel (type 1) and saves the connection type at once, and onDestroy writes the remaining fields
 * back in a single save. The static init sets up GlobalData and PrinterSettings only on its first
 * call while GlobalData.data is null, and it prepares an intent for ServiceSocket. Buttons open
 * the fiscal-reports and printer-setup screens by class name or toggle a help-picture panel.
 * createNotification builds a notification the user cannot dismiss, which leads to
 * SettingsActivity.
 */
package com.weltetia.ysandroid.print;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.os.Build;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import com.weltetia.notificationicon.Activities.SettingsActivity;
import com.weltetia.notificationicon.GlobalData;
import com.weltetia.notificationicon.ServiceSocket;
import com.weltetia.notificationicon.Settings.PrinterSettings;
import com.weltetia.ysandroid.R;
import com.weltetia.ysandroid.data_types.custom.YsEditText;

public class ActivityPrinterMain extends AppCompatActivity implements View.OnClickListener, CheckBox.OnCheckedChangeListener {

    /**
     * Static, so the intent built by init outlives any single activity instance; it stays null
     * until init has run.
     */
    private static Intent mServiceIntent;

    private RadioButton connectionTypeWindows, connectionTypeBluetooth;
    private LinearLayout desktopPrinterTab;
    private EditText fiscalDeviceNumber;
    private TextView fiscalDeviceTitle;
    private YsEditText finalDocCopiesInput;
    private CheckBox isFiskalPrintActive, printFinalDocCbx, printFinalDocIfFiscalPrintCbx;
    private Button btnFiscalReports, btnPrinterSettings;
    private ImageView btnBack;
    private View bluetoothPrinterTab;
    private LinearLayout showPics, picsLayout, fiscalNumberLayout;

    @Override
    protected void onDestroy() {
        // After the base teardown, settings are written back only while the fiscal-number row is
        // visible, which onCheckedChanged ties to connection type 0; under type 1 this method
        // writes nothing.
        super.onDestroy();
        //save the data
        if(fiscalNumberLayout.getVisibility() == View.VISIBLE) {
            try {
                // A blank or non-numeric entry throws NumberFormatException; it is logged and only
                // this setting is skipped, while the later setters and saveToDisk still run.
                PrinterSettings.setFiscalDeviceNumber(Integer.parseInt(fiscalDeviceNumber.getText().toString()));
            } catch (NumberFormatException e) {
                Log.e("ysAndroid", "Fiscal device number not saved", e);
            }
            PrinterSettings.setIsFiscalPrintActive(isFiskalPrintActive.isChecked());
            PrinterSettings.setPrintFinalDoc(printFinalDocCbx.isChecked());
            PrinterSettings.setDontPrintFinalDocIfFiscalPrint(printFinalDocIfFiscalPrintCbx.isChecked());
            try {
                // Handled like the device number: text such as "2" stores 2 copies, while
                // unparsable text leaves the stored value unchanged and the save goes on.
                PrinterSettings.setPrintFinalDocCopies(Integer.valueOf(finalDocCopiesInput.getText().toString()));
            } catch (NumberFormatException e) {
                Log.e("ysAndroid", "Final document copies not saved", e);
            }
            // One disk write after all setters, so the values above are persisted together.
            PrinterSettings.saveToDisk();
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_printer_main);

        btnBack = findViewById(R.id.btnBack);

        connectionTypeWindows = findViewById(R.id.connectionTypeWindows);
        connectionTypeBluetooth = findViewById(R.id.connectionTypeBluetooth);

        bluetoothPrinterTab = findViewById(R.id.bluetoothPrinterTab);

        btnFiscalReports = findViewById(R.id.btnFiscalReports);
        btnPrinterSettings = findViewById(R.id.btnPrinterSettings);

        fiscalDeviceNumber = findViewById(R.id.fiscalDeviceNumber);
        fiscalDeviceTitle = findViewById(R.id.fiscalDeviceNumberTitle);

        desktopPrinterTab = findViewById(R.id.desktopPrinterTab);

        isFiskalPrintActive = findViewById(R.id.isFiskalPrintActive);
        printFinalDocCbx = findViewById(R.id.printFinalDoc);
        printFinalDocIfFiscalPrintCbx = findViewById(R.id.dontPrintIfFiscalPrint);
        finalDocCopiesInput = findViewById(R.id.finalDocCopies);

        showPics = findViewById(R.id.show_more_pictures);
        picsLayout = findViewById(R.id.help_pics);

        fiscalNumberLayout = findViewById(R.id.fiscalNumberLayout);

        btnBack.setOnClickListener(this);
        btnFiscalReports.setOnClickListener(this);
        btnPrinterSettings.setOnClickListener(this);

        // Radio listeners are attached before the saved connection type is applied below, so
        // checking a radio there already runs onCheckedChanged.
        connectionTypeWindows.setOnCheckedChangeListener(this);
        connectionTypeBluetooth.setOnCheckedChangeListener(this);

        fiscalDeviceNumber.setSelectAllOnFocus(true);
        // This box has no listener; its value is read back only in onDestroy.
        isFiskalPrintActive.setChecked(PrinterSettings.IsFiskalPrintActive());
        // Registered before the saved value is applied, so setChecked runs onCheckedChanged when
        // the state changes, and the copies field and the dependent checkbox follow it.
        printFinalDocCbx.setOnCheckedChangeListener(this);

        showPics.setOnClickListener(this);
        picsLayout.setVisibility(View.GONE);

        printFinalDocCbx.setChecked(PrinterSettings.getPrintFinalDoc());
        printFinalDocIfFiscalPrintCbx.setChecked(PrinterSettings.getDontPrintFinalDocIfFiscalPrint());
        finalDocCopiesInput.setText(String.valueOf(PrinterSettings.getPrintFinalDocCopies()));
        finalDocCopiesInput.setSelectAllOnFocus(true);

        // Type 0 selects Windows and shows the fiscal device number, and type 1 selects Bluetooth;
        // any other value leaves the radios and panels as the layout defines them. The explicit
        // onCheckedChanged call also stores the type again through saveToDisk.
        if (PrinterSettings.getConnectionType() == 0) {
            connectionTypeWindows.setChecked(true);
            onCheckedChanged(connectionTypeWindows, true);
            desktopPrinterTab.setVisibility(View.VISIBLE);
            fiscalNumberLayout.setVisibility(View.VISIBLE);
            fiscalDeviceNumber.setText(String.valueOf(PrinterSettings.getDeviceNumber()));
        }
        else if(PrinterSettings.getConnectionType() == 1)
        {
            connectionTypeBluetooth.setChecked(true);
            desktopPrinterTab.setVisibility(View.GONE);
            fiscalNumberLayout.setVisibility(View.GONE);
            onCheckedChanged(connectionTypeBluetooth, true);
        }
        // setChecked calls the listener only on a change, so if the box was already unchecked the
        // callback never ran; this block disables the dependent inputs in that case.
        if(!PrinterSettings.getPrintFinalDoc()){
            finalDocCopiesInput.setEnabled(false);
            printFinalDocIfFiscalPrintCbx.setEnabled(false);
        }


    }

    /**
     * Guarded by GlobalData.data: the first call creates it, initializes PrinterSettings and
     * builds the service intent, and any later call while it is set only logs an error and
     * returns.
     */
    public static void init(Context context){
        if(GlobalData.data != null){
            Log.e("ysAndroid", "ActivityBluetoothPrinterMain initialized two times!");
            return;
        }else {
            //initialize the data
            GlobalData.data = new GlobalData(context);
        }
        PrinterSettings.init(context);

        //create services intents
        createServiceIntent(context);
    }

    @Override
    public void onClick(View view) {
        try {
            // Ids are matched against the held views, so each branch handles one control and other
            // views are ignored.
            if (view.getId() == btnBack.getId()) {
                finish();
            } else if (view.getId() == btnFiscalReports.getId()) {
                // The target activity is loaded by name at run time; if no class of that name
                // exists, ClassNotFoundException is caught below, the trace is printed and no
                // screen opens.
                startActivity(new Intent(this, Class.forName("com.weltetia.notificationicon.Activities.FiscalReportsActivity")));
            } else if (view.getId() == btnPrinterSettings.getId()) {
                startActivity(new Intent(this, Class.forName("com.weltetia.notificationicon.Activities.PrintersSetupActivity")));
            }else if(view.getId() == showPics.getId()){
                // Toggles the help pictures, which onCreate hides at first.
                if(picsLayout.getVisibility() == View.VISIBLE)
                    picsLayout.setVisibility(View.GONE);
                else
                    picsLayout.setVisibility(View.VISIBLE);
            }
        }catch (ClassNotFoundException e) {
            e.printStackTrace();
        }
    }


    private static void createServiceIntent(Context context){
        mServiceIntent = new Intent(context, ServiceSocket.class);
    }

    private void createNotification(){
        Intent intent = new Intent(this, SettingsActivity.class);
        // FLAG_CANCEL_CURRENT cancels an existing matching PendingIntent with request code 1
        // before a new one is made.
        PendingIntent pendingIntent =
                PendingIntent.getActivity(getApplicationContext(),1,intent,
                        PendingIntent.FLAG_CANCEL_CURRENT);


        Notification.Builder builder =
                new Notification.Builder(this);
        builder
                .setAutoCancel(false)
                .setContentTitle(getString(R.string.app_notification_title))
                .setContentText(getString(R.string.app_notification_text))
                .setSmallIcon(R.drawable.ic_print_white_24dp)
                .setContentIntent(pendingIntent);
        NotificationManager notificationManager =
                (NotificationManager) getApplicationContext().getSystemService(NOTIFICATION_SERVICE);
        // From Android O a notification must name a channel; the channel is registered before
        // setChannelId, and registering an id that already exists has no effect.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            String CHANNEL_ID = "ys_notification_channel_1";
            NotificationChannel notificationChannel =
                    new NotificationChannel(CHANNEL_ID,"ys_notification_channel",
                            NotificationManager.IMPORTANCE_HIGH);
            notificationChannel.setDescription("Yanak Soft notification");
            notificationChannel.enableLights(true);
            notificationChannel.setLightColor(Color.RED);
            notificationChannel.enableVibration(true);
            // Values alternate wait and vibrate durations in milliseconds: wait 100, vibrate 200,
            // wait 300, and so on.
            notificationChannel.setVibrationPattern(
                    new long[]{100,200,300,400,500,400,300,200,400});
            notificationChannel.setShowBadge(false);

            notificationManager.createNotificationChannel(notificationChannel);

            builder.setChannelId(CHANNEL_ID);
        }
        Notification notification = builder.build();
        // The bits are OR-ed into the built notification so the flags already set are kept;
        // together they stop the user from clearing it.
        notification.flags |= Notification.FLAG_NO_CLEAR;
        notification.flags |= Notification.FLAG_ONGOING_EVENT;
        // The id is fixed at 1, so a later call replaces this notification instead of adding a
        // second one.
        notificationManager.notify(1,notification);
    }

    @Override
    public void onCheckedChanged(CompoundButton compoundButton, boolean b) {
        // Checking one radio can uncheck the other, which calls back with b false; requiring b
        // ignores that call. Example: switching to Bluetooth may call with (Windows, false), which
        // matches no branch, and with (Bluetooth, true), which stores 1.
        if(compoundButton.getId() == connectionTypeWindows.getId() && b) {
            bluetoothPrinterTab.setVisibility(View.GONE);
            desktopPrinterTab.setVisibility(View.VISIBLE);
            fiscalNumberLayout.setVisibility(View.VISIBLE);
            //set the connection type
            PrinterSettings.setConnectionType(0);
            // Saved at once, unlike the fields that onDestroy writes.
            PrinterSettings.saveToDisk();
        }else if(compoundButton.getId() == connectionTypeBluetooth.getId() && b){
            bluetoothPrinterTab.setVisibility(View.VISIBLE);
            desktopPrinterTab.setVisibility(View.GONE);
            fiscalNumberLayout.setVisibility(View.GONE);
            //set the connection type
            PrinterSettings.setConnectionType(1);
            PrinterSettings.saveToDisk();
        }else if(compoundButton.getId() == printFinalDocCbx.getId()){
            // The copies field and the dependent checkbox can be used only while final-document
            // printing is checked.
            if(b) {
                finalDocCopiesInput.setEnabled(true);
                printFinalDocIfFiscalPrintCbx.setEnabled(true);
            }
            else {
                finalDocCopiesInput.setEnabled(false);
                printFinalDocIfFiscalPrintCbx.setEnabled(false);
            }
        }
    }

    /**
     * Empty override; pointer capture changes need no handling on this screen.
     */
    @Override
    public void onPointerCaptureChanged(boolean hasCapture) {}
}
