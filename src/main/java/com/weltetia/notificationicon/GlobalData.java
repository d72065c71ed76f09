/*
 * Keeps app-wide static state (the saved device list, log file, Bluetooth adapter, progress dialog
 * and receipt validator) and static helpers built on it. The constructor must run first: it stores
 * the context, adapter and log file, then reloads saved devices into deviceList, and the log
 * helpers and preference methods rely on that. A print job checks Bluetooth with
 * isBluetoothEnabled, then asks WS_Server.globalWsServer to activate Bluetooth with a callback. On
 * success that callback sends the data or abort, deactivates Bluetooth, closes the dialog and
 * posts any error message to the UI thread. Device lookups delegate to deviceList, whose contents
 * saveSharedPrefs and loadSharedPrefs persist.
 */
package com.weltetia.notificationicon;

import android.app.Activity;
import android.app.DatePickerDialog;
import android.app.ProgressDialog;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.content.res.TypedArray;
import android.util.Log;
import android.widget.DatePicker;
import android.widget.Toast;

import com.weltetia.notificationicon.Devices.Enumeration.BluetoothPrintingDevice;
import com.weltetia.notificationicon.Devices.Enumeration.DeviceList;
import com.weltetia.notificationicon.Devices.Print.Fiscal.Common.FiscalReceiptValidator;
import com.weltetia.notificationicon.Dialogs.CustomDialogs;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;

public class GlobalData {

    public static GlobalData data;
    /**
     * Set only by the constructor and read by saveSharedPrefs and loadSharedPrefs; each new
     * instance overwrites it.
     */
    private static Context context;

    /**
     * Created when the class loads, so lookups work before the constructor, though the list is
     * empty until loadSharedPrefs fills it.
     */
    public static DeviceList deviceList = new DeviceList();
    /**
     * Null until the constructor runs; the log helpers dereference it without a check.
     */
    private static LogFile logFile;
    public static WS_Server dataServer = null;
    /**
     * Holds only the most recently shown dialog; closePrintDialog dismisses that one.
     */
    public static ProgressDialog progressDialog = null;
    /**
     * Stays null before construction and on hardware without Bluetooth, where getDefaultAdapter
     * returns null; isBluetoothEnabled reports that case.
     */
    public static BluetoothAdapter bluetoothAdapter = null;

    public static FiscalReceiptValidator fiscalReceiptValidator = null;


    /**
     * The context must be stored before loadSharedPrefs, which reads it to open the preferences,
     * and logFile must exist before anything logs.
     */
    public GlobalData(Context context){
        GlobalData.context = context;
        bluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
        fiscalReceiptValidator = new FiscalReceiptValidator();

        logFile = new LogFile(context);
        this.loadSharedPrefs();
    }

    /**
     * Shows an indeterminate dialog (the true argument) with a fixed message and the given title,
     * which the user can cancel. Replacing progressDialog means an earlier dialog still on screen
     * is no longer reachable by closePrintDialog.
     */
    public static void showPrintDialog(Context context, String title){
        progressDialog = ProgressDialog.show(context, title,
                context.getString(R.string.printers_setup_device_print), true);
        progressDialog.setCancelable(true);
        new Thread(new Runnable() {
            @Override
            public void run(){
            }
        }).start();
    }

    /**
     * Resolves the title from a string resource ID, then delegates.
     */
    public static void showPrintDialog(Context context, int title_ID){
        String title = context.getString(title_ID);
        showPrintDialog(context, title);
    }

    /**
     * Does nothing when no dialog was ever shown or the last one is already gone, so callers may
     * call it on every exit path.
     */
    public static void closePrintDialog(){
        if(progressDialog != null){
            if(progressDialog.isShowing()){
                progressDialog.dismiss();
            }
        }
    }

    /**
     * Preselects today's year and month with the day chosen by dayOfMonth: the first day, the last
     * day (28 to 31 depending on the month), or today's day for any other value. The returned
     * one-element array is the holder the listener writes into; it holds null until a date is set.
     */
    public static Date[] showDateDialog(Context context, Constants.DayOfMonth dayOfMonth){
        final Date[] result = {null};
        final Calendar c = Calendar.getInstance();
        int mYear = c.get(Calendar.YEAR);
        int mMonth = c.get(Calendar.MONTH);
        int mDay = c.get(Calendar.DAY_OF_MONTH);
        switch(dayOfMonth){
            case FIRST_DAY_OF_MONTH:
                mDay = c.getActualMinimum(Calendar.DAY_OF_MONTH);
                break;
            case LAST_DAY_OF_MONTH:
                mDay = c.getActualMaximum(Calendar.DAY_OF_MONTH);
                break;
            default:
                break;
        }
        DatePickerDialog datePickerDialog = new DatePickerDialog(context, new DatePickerDialog.OnDateSetListener() {
            @Override
            public void onDateSet(DatePicker view, int year, int monthOfYear, int dayOfMonth) {
                try {
                    SimpleDateFormat sdf = new SimpleDateFormat("dd/MM/yyyy");
                    // The picker's month is zero-based, so monthOfYear 2 becomes 3 in the
                    // dd/MM/yyyy text.
                    String dateFromPicker = dayOfMonth+"/"+(monthOfYear+1)+"/"+year;
                    result[0] = sdf.parse(dateFromPicker);
                }catch(Exception e){
                    GlobalData.writeToLog(e.getMessage());
                }
            }
        }, mYear, mMonth, mDay);
        datePickerDialog.show();
        return result;
    }

    /**
     * The true passed to activateBluetooth is the same flag sendDataToPrinter passes for fiscal
     * data. Any exception from the Bluetooth check or activation is only printed, without logging
     * or a message to the user.
     */
    public static void abortCheck(Activity activity){
        try {
            GlobalData.isBluetoothEnabled(activity);

            WS_Server.globalWsServer.activateBluetooth(true, new AfterActions() {
                @Override
                public void OnSuccess(final Object response) {

                    Boolean returnValue = WS_Server.globalWsServer.abortCheck(activity);
                    // Bluetooth is released whether the abort succeeded or not, before the result
                    // is checked.
                    WS_Server.globalWsServer.deactivateBluetooth();

                    closePrintDialog();
                    if(!returnValue){
                        // Dialogs must be shown on the UI thread, so the error message is posted
                        // there whatever thread runs this callback.
                        activity.runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                CustomDialogs.showErrorMessage(activity,
                                        WS_Server.getlastErrorMessage());
                            }
                        });
                    }
                }
                @Override
                public void OnError(String error) {
                    // On activation failure the error goes to the log file and logcat; no dialog
                    // is shown to the user.
                    closePrintDialog();
                    GlobalData.writeToLog(error);
                    Log.e("ERROR", error);
                }
            });
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Sends prepared data the same way abortCheck sends an abort, choosing the fiscal or
     * non-fiscal device through preparedFile.isFiscal(). Empty data is only logged and nothing is
     * sent.
     */
    public static void sendDataToPrinter(final Activity activity, final SocketData preparedFile){
        try {
            GlobalData.isBluetoothEnabled(activity);
            String[] byteCode =  preparedFile.getData();

            if(byteCode.length > 0) {
                WS_Server.globalWsServer.activateBluetooth(preparedFile.isFiscal(), new AfterActions() {
                    @Override
                    public void OnSuccess(Object response) {

                        // A false result is treated as failure and shown with the text from
                        // WS_Server.getlastErrorMessage.
                        Boolean returnValue = WS_Server.globalWsServer.processData(preparedFile, activity);
                        WS_Server.globalWsServer.deactivateBluetooth();

                        closePrintDialog();
                        if(!returnValue){
                            activity.runOnUiThread(new Runnable() {
                                public void run() {
                                    CustomDialogs.showErrorMessage(activity,
                                            WS_Server.getlastErrorMessage());
                                }
                            });
                        }
                    }
                    @Override
                    public void OnError(String error) {
                        closePrintDialog();
                        GlobalData.writeToLog(error);
                        Log.e("ERROR", error);
                    }
                });
            }else{
                Log.e("ERROR", "Can not convert sbyte stream into an array!");
                GlobalData.writeToLog("Can not convert sbyte stream into an array!");
            }
        }catch (Exception e){
            GlobalData.writeToLog(e.getMessage());
            closePrintDialog();
            activity.runOnUiThread(new Runnable() {
                public void run() {
                    CustomDialogs.showErrorMessage(activity, e.getMessage());
                }
            });
        }
    }

    /**
     * Returns normally only when an adapter exists and is enabled; otherwise it throws with a
     * localized message, which callers surface as the failure reason.
     */
    public static void isBluetoothEnabled(Context context) throws Exception {
        if(GlobalData.bluetoothAdapter == null)
            throw new Exception(context.getString(R.string.printers_setup_bluetooth_adapter_na));
        if(!GlobalData.bluetoothAdapter.isEnabled())
            throw new Exception(context.getString(R.string.printers_setup_bluetooth_adapter_disabled));
    }

    /**
     * This and the next two helpers need a constructed GlobalData, since logFile is null before
     * that.
     */
    public static void clearLogFile(){
        logFile.clearLog();
    }

    public static void writeToLog(String logContent){
        logFile.writeToLog(logContent);
    }

    public static String readLog(){
        String result = logFile.readLog();
        return result;
    }

    /**
     * getRemoteDevice rejects a malformed address with IllegalArgumentException. That, or a null
     * adapter, is caught, logged and shown as a toast when a context is given, and null is
     * returned.
     */
    public static BluetoothDevice getBluetoothDevice (String address, Context context){
        BluetoothDevice bluetoothDevice = null;
        try {
            bluetoothDevice = GlobalData.bluetoothAdapter.getRemoteDevice(address);
        }catch (Exception e){
            GlobalData.writeToLog(e.getMessage());
            if(context != null){
                Toast.makeText(context, e.getMessage(), Toast.LENGTH_LONG).show();
            }
        }
        return bluetoothDevice;
    }

    /**
     * Returns whatever deviceList.removeDevice reports; the saved preferences stay unchanged until
     * saveSharedPrefs runs.
     */
    public static boolean removeDeviceFromList(String deviceAddress){
        boolean result = deviceList.removeDevice(deviceAddress);
        return result;
    }

    /**
     * Builds one entry per resource in the device_fiscal_reports array, with a one-based ID equal
     * to its position. Entries whose resource ID is 0 are skipped but still use up a position: for
     * items [A, none, B] the IDs are 1 and 3. Returns null, not an empty list, if reading the
     * resources throws.
     */
    public static ArrayList<FiscalReportsData> loadFiscalReports(Context context, int deviceCode){
        ArrayList<FiscalReportsData> result = new ArrayList<>();
        TypedArray nResId;
        Resources resource;
        try{
            resource = context.getResources();
            nResId = resource.obtainTypedArray(R.array.device_fiscal_reports);

            for (int i = 0; i < nResId.length(); i++) {
                int stringID = nResId.getResourceId(i, 0);
                if (stringID > 0) {
                    result.add(new FiscalReportsData(deviceCode, i+1, resource.getString(stringID)));
                }
            }
            // A TypedArray must be recycled once its values are read.
            nResId.recycle();
        }
        catch (Exception ex)
        {
            GlobalData.writeToLog("Error in GlobalData.loadFiscalReports: "+ex.getMessage());
            result = null;
        }

        return result;
    }

    /**
     * Each of these four getters returns data of the first device of that kind in deviceList.
     */
    public static String getPOSDeviceAddress(){
        return deviceList.getFirstPOSDeviceAddress();
    }
    public static int getPOSDeviceCode(){
        return deviceList.getFirstPOSDeviceCode();
    }

    public static String getFiscalDeviceAddress(){
        return deviceList.getFirstFiscalDeviceAddress();
    }
    public static int getFiscalDeviceCode(){
        return deviceList.getFirstFiscalDeviceCode();
    }

    /**
     * isFiscal true selects the first fiscal device's code, false the first POS device's.
     */
    public static int getDeviceCode(boolean isFiscal){
        if(isFiscal){
            return getFiscalDeviceCode();
        }
        else{
            return getPOSDeviceCode();
        }
    }

    public static Constants.DeviceType getDeviceType(String deviceAddress){
        return deviceList.getDeviceType(deviceAddress);
    }

    /**
     * True only when exactly one device is known; with zero, two or more it returns false.
     */
    public static boolean keepBluetoothConnection(){
        return deviceList.size() == 1;
    }


    /**
     * Writes nothing when devicesFoundCount is 0, so the previously saved list survives a search
     * that found no devices.
     */
    public void saveSharedPrefs(int devicesFoundCount){

        //Saving the device list to shared preferences
        if(devicesFoundCount != 0){
            if(deviceList != null){
                String PrinterInformationDb = context.getString(R.string.PrinterInformationDb);
                SharedPreferences settings = context.getSharedPreferences(PrinterInformationDb, 0);
                // Clearing and committing first removes keys from an earlier, longer list; three
                // saved devices followed by two would otherwise leave DeviceAddress_3 behind.
                settings.edit().clear().commit();
                SharedPreferences.Editor editor = settings.edit();
                editor.putInt("PairedDevicesCount", deviceList.size());

                int i = 0;
                for (BluetoothPrintingDevice device : deviceList) {
                    // Incremented before use, so keys run from _1 to _N, the range loadSharedPrefs
                    // reads.
                    i++;
                    editor.putString("DeviceAddress_" + i, device.getBluetoothAddress());
                    editor.putInt("DeviceCode_" + i, device.getCode());
                }
                // commit writes synchronously and blocks until the write finishes.
                editor.commit();
            }
        }
    }

    /**
     * Appends the saved entries to deviceList in saved order, using the count written by
     * saveSharedPrefs; a missing key yields an empty address and code 0.
     */
    public void loadSharedPrefs(){

        //Loading the device list saved by saveSharedPrefs
        String PrinterInformationDb = context.getString(R.string.PrinterInformationDb);
        SharedPreferences settings = context.getSharedPreferences(PrinterInformationDb, 0);
        int count = settings.getInt("PairedDevicesCount", 0);
        for (int i = 1; i <= count; i++) {
            deviceList.addDevice(settings.getString("DeviceAddress_" + i, ""), settings.getInt("DeviceCode_" + i, 0));
        }
    }

}
