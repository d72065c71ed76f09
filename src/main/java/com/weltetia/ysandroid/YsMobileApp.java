/*
 * Holds process-wide application state for the app: device serial, registration flag, login
 * credentials, subscription data, currency info, fiscal UIDs and an encrypted-at-rest saved
 * password. onCreate stores the application context in a static field and sets
 * GlobalSettings.ysApp, which most accessors and the static helpers then use. setState and
 * restoreState move a subset of that state in and out of a Bundle using matching keys. It also
 * keeps JSON records and broadcast receivers keyed by message name. activeServerConfig shows one
 * ongoing notification that says whether the main or the backup server is connected.
 */
package com.weltetia.ysandroid;

import android.app.Activity;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.Resources;
import android.graphics.Color;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.util.TypedValue;
import android.widget.Toast;

import androidx.core.app.NotificationCompat;

import com.weltetia.notificationicon.ApplicationSpecifics;
import com.weltetia.notificationicon.ServiceSocket;
import com.weltetia.ysandroid.application.GlobalSettings;
import com.weltetia.ysandroid.application.dialogs.CustomDialogs;
import com.weltetia.ysandroid.application.local_database.LocalDatabase;
import com.weltetia.ysandroid.application.models.SubsData;
import com.weltetia.ysandroid.general_adapters.Adapter_SellTables;
import com.weltetia.ysandroid.print.ActivityPrinterMain;
import com.weltetia.ysandroid.registration.Device;
import com.weltetia.ysandroid.settings.SecurityManager;
import com.weltetia.ysandroid.types.IdNamePair;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * GlobalSettings.ysApp is only assigned when still null, so the first instance to run onCreate is
 * the one that the GlobalSettings-based accessors below read.
 */
public class YsMobileApp extends ApplicationSpecifics  {
    private String deviceSerial;
    public String getDeviceSerial() {return deviceSerial;}
    public void setDeviceSerial(String ds) {this.deviceSerial = ds;}

    /**
     * Static although its getter and setter are instance methods, so the flag is shared by every
     * instance of the class.
     */
    private static boolean isRegistered = false;
    public boolean isRegistered() {return isRegistered;}
    public void setRegistered(boolean isRegistered) {YsMobileApp.isRegistered = isRegistered;}

    public static int connectedServer = 0; // 0 - no server, 1 - main server, 2 - backup server

    /**
     * Once true, activeServerConfig returns right after its clearing step and posts no new
     * notification; nothing in this class sets it back to false.
     */
    public static boolean isConnectionServerSet = false;

    private void createSocketServer() {
        Intent i = new Intent(this, ServiceSocket.class);
        startService(i);
    }
    /**
     * Each call constructs a fresh HttpService and returns its Server() result.
     */
    public ApiService Server() {
        return (new HttpService()).Server();
    }

    private String regData = "";
    public String getRegData() { return this.regData; }
    public void setRegData(String regData) { this.regData = regData; }

    /**
     * Each value is restored inside its own try block, so a missing key or a failing setter skips
     * only that value; a null bundle makes every block fail quietly. Bundle.getInt returns 0 for
     * an absent key, and getString returns null.
     */
    public void restoreState(Bundle savedInstanceState) {
        try { GlobalSettings.ysApp.setValidateData(savedInstanceState.getString("getValidateData")); } catch (Exception ex) { }
        try { GlobalSettings.ysApp.setSubData(savedInstanceState.getInt("getSubId"), savedInstanceState.getString("getSubName"), savedInstanceState.getInt("getSafeAccounts")); } catch (Exception ex) { }
        try {
            // The password is restored as an empty string because setState never writes it to the
            // bundle.
            LogInCredentials loginData = new LogInCredentials(
                savedInstanceState.getInt("getLogin_UserId"),
                savedInstanceState.getString("getLogin_UserName"),
                ""
            );
            GlobalSettings.ysApp.setLoginData(loginData);
        } catch (Exception ex) { }
        try { GlobalSettings.ysApp.Server().SetUri(savedInstanceState.getString("GetUri")); } catch (Exception ex) { }
        // Runs even if every earlier restore failed, because each failure is caught separately.
        try { GlobalSettings.LoadSettings(GlobalSettings.ysApp.getApplicationContext()); } catch (Exception ex) { }
    }
    /**
     * Writes the same keys that restoreState reads, plus currentGrId and currentGrName, which
     * restoreState does not read. getSubId and getSubName may trigger GlobalSettings.LoadSettings
     * when no subscription data is held yet. The same bundle is returned.
     */
    public Bundle setState(Bundle savedInstanceState, Integer CurrentGroup, String CurrentMenuTitel) {
        savedInstanceState.putString("getValidateData", GlobalSettings.ysApp.getValidateData());
        savedInstanceState.putInt("getSubId", GlobalSettings.ysApp.getSubId());
        savedInstanceState.putString("getSubName", GlobalSettings.ysApp.getSubName());
        savedInstanceState.putInt("getSafeAccounts", GlobalSettings.ysApp.getSafeAccounts());
        savedInstanceState.putInt("getLogin_UserId", GlobalSettings.ysApp.getLogin_UserId());
        savedInstanceState.putString("getLogin_UserName", GlobalSettings.ysApp.getLogin_UserName());
        savedInstanceState.putString("GetUri", GlobalSettings.ysApp.Server().GetUri());
        // GetUri marks a connection test under way (no failover); saving the state is none
        GlobalSettings.ysApp.Server().SetUri(savedInstanceState.getString("GetUri"));


        // CurrentGroup is auto-unboxed here, so a null Integer throws NullPointerException.
        savedInstanceState.putInt("currentGrId", CurrentGroup);
        savedInstanceState.putString("currentGrName", CurrentMenuTitel);

        return savedInstanceState;
    }

    /**
     * Static, so the value is shared across instances, like the fiscal UIDs below.
     */
    private static String validateData = "";
    public String getValidateData() { return (YsMobileApp.validateData); }
    public void   setValidateData(String validateData) { YsMobileApp.validateData = validateData; }

    private valutaInfoObj valutasInfo;
    /**
     * Created lazily with the default constructor, so callers never get null unless setValutasInfo
     * was given null.
     */
    public valutaInfoObj getValutaInfo() {
        if (this.valutasInfo == null) {
            this.valutasInfo = new valutaInfoObj();
        }
        return(this.valutasInfo);
    }
    public void setValutasInfo(valutaInfoObj value) { this.valutasInfo = value; }
    public static class valutaInfoObj {
        /**
         * Fields are read in order, and the first missing or mistyped key ends the block quietly,
         * so the remaining fields keep Java defaults (0 or null). Sign gets a leading space, for
         * example "EUR" becomes " EUR", while the default constructor stores its sign without that
         * space.
         */
        public valutaInfoObj(JSONObject values) {
            try {
                this.Id                 = values.getInt("Id");
                this.Name               = values.getString("Name");
                this.Sign               = " " + values.getString("Sign");
                this.DeliveryPrice      = values.getDouble("DeliveryPrice");
                this.SalePrice          = values.getDouble("SalePrice");
            } catch (Exception ex) { }
        }
        /**
         * Id 0 and both prices 1, so a price multiplied by these rates is left unchanged.
         */
        public valutaInfoObj() {
            this.Id                 = 0;
            this.Name               = "Български лев";
            this.Sign               = "лв.";
            this.DeliveryPrice      = 1d;
            this.SalePrice          = 1d;
        }
        public int Id;
        public String Name;
        public String Sign;
        public double DeliveryPrice;
        public double SalePrice;
    }

    //// фискална памет
    private static String FiscalMemoryUID = "";
    private static String FiscalDeviceUID = "";

    public String getFiscalMemoryUID() { return FiscalMemoryUID; } // UID на фискалната памет
    public String getFiscalDeviceUID() { return FiscalDeviceUID; } // UID на ФУ

    public void setFiscalDeviceUID(String UID) { FiscalDeviceUID = UID; }
    public void setFiscalMemoryUID(String UID) { FiscalMemoryUID = UID; }

    public String getLogin_UserName () {
        // Returns "" rather than null when no credentials are held.
        return loginData == null ? "" : loginData.getUser();
    }
    /**
     * Replaces the whole credentials object through the two-argument constructor, and, unlike
     * setLoginData, does not call GlobalSettings.SaveUserData.
     */
    public void setLogin_UserName (String username) {
        loginData = new LogInCredentials(username, "");
    }

    public int getLogin_UserId () {
        // Returns 0 when no credentials are held.
        return loginData == null ? 0 : loginData.getUserID();
    }


    private LogInCredentials loginData = null;
    /**
     * The field is assigned before SaveUserData is called, so the save runs with the new
     * credentials already in place.
     */
    public void setLoginData(LogInCredentials loginData) {
        this.loginData = loginData;
        GlobalSettings.SaveUserData(getApplicationContext());
    }

    private boolean deliveryOnlyWithProtocol = false;
    public void setDeliveryOnlyWithProtocol(boolean deliveryOnlyWithProtocol) {
        this.deliveryOnlyWithProtocol = deliveryOnlyWithProtocol;
    }
    public boolean getDeliveryOnlyWithProtocol() { return this.deliveryOnlyWithProtocol; }


    private SubsData subData = null;

    /**
     * When no subscription data is held, this calls GlobalSettings.LoadSettings and expects it to
     * fill subData; if it does not, subData.getId() throws NullPointerException. getSubName
     * follows the same path.
     */
    public int getSubId() {
        if (subData == null)
            GlobalSettings.LoadSettings(GlobalSettings.ysApp.getApplicationContext());
        return subData.getId();
    }
    public String getSubName() {
        if (subData == null)
            GlobalSettings.LoadSettings(GlobalSettings.ysApp.getApplicationContext());
        return subData.getName();
    }
    public int getSafeAccounts() {
            return subData.getAccounts();
    }
    public void setSubData(int subId, String subName, int safeAccounts) {
        subData = new SubsData(subId, subName, safeAccounts);
    }
    /**
     * After this, the next getSubId or getSubName call reloads the settings.
     */
    public void nullSubData() {
        subData = null;
    }

    private int columnsPerRow;
    public int getColumnsPerRow() {
        return this.columnsPerRow;
    }
    public void setColumnsPerRow(int columnsPerRow) {
        this.columnsPerRow = columnsPerRow;
    }

    private String pcName = "";
    public String getPcName() {
        return this.pcName;
    }
    public void setPcName(String name) {
        this.pcName = name;
    }

    /**
     * Counterpart of saveSavedPass: the encrypted form goes in and the plain password is held in
     * memory.
     */
    public void loadSavedPass (String pass) {
        this.savedPass = SecurityManager.DecryptData(pass);
    }
    /**
     * Returns the encrypted form of the in-memory password; loadSavedPass reverses it.
     */
    public String saveSavedPass () {
        return SecurityManager.EncryptData(this.savedPass);
    }
    private String savedPass = "";
    public String getSavedPass () {
        return this.savedPass;
    }
    public void setSavedPass (final String pass) {
        this.savedPass = pass;
    }

    public final Map<Integer, Adapter_SellTables> TablesDictionary = new HashMap<>();
    /**
     * Maps a message name to record id to a private copy of that record's JSON, filled by
     * RegisterMessageData.
     */
    public final HashMap<String, HashMap<Integer, JSONObject>> MessageData = new HashMap<>();
    /**
     * Pairs of message name and receiver; because RegisterMessageListener first unregisters that
     * name, this path keeps at most one entry per name.
     */
    private final ArrayList<IdNamePair<String, BroadcastReceiver>> MessageListeners = new ArrayList<>();

    /**
     * Set in onCreate; getResString and activeServerConfig read it, so they depend on onCreate
     * having run.
     */
    private static Context context;
    public static Context getContext() { return YsMobileApp.context; }
    private static Activity activity;

    @Override
    public void onCreate() {
        // The printer data is set up first, so the printing part's onCreate (super) reuses it.
        ActivityPrinterMain.init(this);
        super.onCreate();

        // Assigned before the serial lookup below, which takes this context.
        context = this.getApplicationContext();
        this.deviceSerial = Device.getSerialNumber(context);
        // Keeps the first instance if GlobalSettings.ysApp was already set.
        if (GlobalSettings.ysApp == null) {
            GlobalSettings.ysApp = this;
        }
    }

    /**
     * Any failure while creating the database is caught, its stack trace printed and its message
     * shown in an error dialog instead of being thrown to the caller.
     */
    public void CreateLocalDB(boolean forceDropCreate) {
        try {

            LocalDatabase.CreateDatabase(getBaseContext(), forceDropCreate);
        } catch (Exception ex) {
            ex.printStackTrace();
            CustomDialogs.showErrorMessage(this.context, ex.getMessage());
        }
    }

    @Override
    protected void finalize() throws Throwable {
        super.finalize();
    }

    @Override
    public void onLowMemory() {
        Toast.makeText(getBaseContext(),"Device memory is LOW !",Toast.LENGTH_LONG).show();
        super.onLowMemory();
    }

    @Override
    public void onTerminate() {
        // Closes the local database before handing control to the superclass.
        LocalDatabase.closeDatabase();
        super.onTerminate();
    }

    /**
     * Rounds to the nearest pixel by adding 0.5 before truncation: 16 dp at density 2.0 gives
     * 32.5, which becomes 32; 15 dp at density 1.5 gives 23.0, which becomes 23.
     */
    public int getPixelsFromDP (int dpConstant) {
        return (int) (dpConstant * this.getResources().getDisplayMetrics().density + 0.5f);
    }

    /**
     * Unlike getPixelsFromDP, this applies the sp unit, which includes the user's font scale, and
     * the cast truncates without rounding. A null sp throws when unboxed.
     */
    public int getPixelsFromSp(final Context context, final Integer sp) {
        final Resources r = context.getResources();
        return (int) TypedValue.applyDimension(
                TypedValue.COMPLEX_UNIT_SP,
                sp,
                r.getDisplayMetrics()
        );
    }

     /**
      * Creates the inner map for a new message name, drops any earlier entry for the record, then
      * stores a copy parsed from data.toString(), so later changes to the caller's object do not
      * reach the stored record. If parsing throws JSONException the record is not stored, and a
      * null data throws NullPointerException.
      */
     public void RegisterMessageData(final String messageName,final int recordid, final JSONObject data)
     {
         if (!this.MessageData.containsKey(messageName))
         {
            this.MessageData.put(messageName, new HashMap<Integer,JSONObject>());
         }
        this.UnregisterMessageData(messageName, recordid);

        HashMap<Integer, JSONObject> dataList= this.MessageData.get(messageName);
             try {
                 dataList.put(recordid, new JSONObject(data.toString()));
             } catch (JSONException e) {
                 e.printStackTrace();
             }
         this.MessageData.put(messageName, dataList);
     }

    private void UnregisterMessageData(final String messageName,final int recordId)
    {
        if (this.MessageData.containsKey(messageName))
        {
            HashMap<Integer,JSONObject> dataList = this.MessageData.get(messageName);
            if (dataList.containsKey(recordId))
            {
                this.MessageData.remove(recordId);
            }
            this.MessageData.put(messageName, dataList);
        }
    }

    /**
     * Removes every receiver already registered under this name, then records the new pair and
     * registers it on this application for intents whose action equals messageName. Failures are
     * logged under the tag "MessageListener".
     */
    public void RegisterMessageListener(final String messageName, final BroadcastReceiver receiver, final Context context) {
        this.UnregisterMessageListener(messageName, context);
        try {
            this.MessageListeners.add(new IdNamePair<>(messageName, receiver));
            registerReceiver(receiver, new IntentFilter(messageName));
        } catch (Exception ex) { Log.d("MessageListener", ex.getMessage()); }

    }

    public void UnregisterMessageListener(final String messageName, final Context context) {
        try {
            // Walks backwards so that removing index i does not shift entries not yet visited; an
            // exception stops the loop, leaving the remaining entries in place.
            for (int i = MessageListeners.size() - 1; i >= 0; i--) {
                IdNamePair<String, BroadcastReceiver> nameValue = MessageListeners.get(i);
                // compareTo equal to 0 means the names are identical strings.
                if (nameValue.getId().compareTo(messageName) == 0) {
                    unregisterReceiver(nameValue.getValue());
                    MessageListeners.remove(i);
                }
            }
        } catch (Exception ex) { Log.d("MessageListener", ex.getMessage()); }
    }

    public static String getResString(int resId) {
        // Returns "" before onCreate has set the static context.
        if (context == null) return "";
        return context.getResources().getString(resId);
    }

    /**
     * Returns the public Documents directory on KitKat and later, otherwise external storage plus
     * "/Documents". Unlike getDownloadPath, the result has no trailing separator.
     */
    public static String getLogFilePath(){
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            return Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOCUMENTS).getPath();
        } else {
            return Environment.getExternalStorageDirectory() + "/Documents";
        }
    }

    /**
     * Both branches end with File.separator, so callers can append a file name directly.
     */
    public static String getDownloadPath() {

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            String downloadsPath =
                    Environment.getExternalStoragePublicDirectory(
                            Environment.DIRECTORY_DOWNLOADS).getPath() + File.separator;
            return downloadsPath;
        } else {
            String downloadsPath =
                    Environment.getExternalStorageDirectory()
                            + "/Download" + File.separator;
            return downloadsPath;
        }
    }

    /**
     * Uses the static context, so it requires onCreate to have run. On Android O and later the old
     * status notifications are cleared when the connection is lost (forceSkip); before O, every call
     * clears them.
     */
    public static void activeServerConfig(Boolean isMainServerActive, Boolean isBackUpServerActive, Boolean forceSkip)
     {
         // Clear Old Notification
         NotificationManager notificationManager =
                 (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);

         if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
             if (forceSkip) {
                 notificationManager.deleteNotificationChannel("example.permanence.isMainServerActive_1");
                 notificationManager.deleteNotificationChannel("example.permanence.isBackUpServerActive_1");
             }
         } else {
             notificationManager.cancelAll();
         }
        // After the clearing step, a forceSkip call or any call after a server was already
        // recorded ends here without posting anything.
        if (forceSkip || isConnectionServerSet) return;

        // The backup channel and text are the defaults; the main-server branch overrides both.
        String CHANNEL_ID = "example.permanence.isBackUpServerActive_1";
        String ColorText = "Свързан с резервен сървър";
        String ConnectionUri;

        // Switching to the main server removes the backup channel on O and later, or cancels all
        // notifications on older versions, so only one status stays visible.
        if (isMainServerActive) {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                String channelId = "example.permanence.isBackUpServerActive_1";

                notificationManager.deleteNotificationChannel(channelId);
            } else {
                notificationManager.cancelAll();
            }

            CHANNEL_ID = "example.permanence.isMainServerActive_1";
            ColorText = "Свързан с основен сървър";
            ConnectionUri = GlobalSettings.ServerSettings.getIpAddress() + ":" + GlobalSettings.ServerSettings.getPort();
        } else {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                String channelId = "example.permanence.isMainServerActive_1";

                notificationManager.deleteNotificationChannel(channelId);
            } else {
                notificationManager.cancelAll();
            }
            ConnectionUri = GlobalSettings.ServerSettings.getIpAddressBackup() + ":" + GlobalSettings.ServerSettings.getPortBackup();
        }
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            // The status text is appended to the channel's name and description, so each of the
            // two channel IDs carries its own label in the system settings.
            CharSequence name = "ys_notification_channel" + ColorText;
            String description = "Example Vendor notification" + ColorText;
            int importance = NotificationManager.IMPORTANCE_DEFAULT;
            NotificationChannel mChannel = new NotificationChannel(CHANNEL_ID, name, importance);
            mChannel.setDescription(description);
            mChannel.enableLights(true);
            mChannel.setLightColor(Color.RED);
            mChannel.enableVibration(true);
            mChannel.setVibrationPattern(new long[]{100, 200, 300, 400, 400, 500, 200, 200, 400});
            mChannel.setShowBadge(true);
            notificationManager.createNotificationChannel(mChannel);
        }


        Notification notification = null;
        // The two builders differ only in their small icon.
        if (isMainServerActive) {
            notification = new NotificationCompat.Builder(context, CHANNEL_ID)
                    .setOngoing(true)
                    .setColorized(true)
                    .setSmallIcon(R.drawable.network_connectivity)
                    .setContentTitle(ColorText)
                    .setContentText(ConnectionUri)
                    .setCategory(Notification.CATEGORY_SERVICE)
                    .setPriority(NotificationCompat.PRIORITY_MAX)
                    .build();
        } else {
            notification = new NotificationCompat.Builder(context, CHANNEL_ID)
                    .setOngoing(true)
                    .setColorized(true)
                    .setSmallIcon(R.drawable.network_connectivity2)
                    .setContentTitle(ColorText)
                    .setContentText(ConnectionUri)
                    .setCategory(Notification.CATEGORY_SERVICE)
                    .setPriority(NotificationCompat.PRIORITY_MAX)
                    .build();
        }
        try {
            // Nothing is posted when both flags are false, and connectedServer and
            // isConnectionServerSet then stay unchanged. The fixed id 20025 makes each new post
            // replace the previous one.
            if (isMainServerActive || isBackUpServerActive) {
                if (isMainServerActive) {
                    connectedServer = 1;
                } else {
                    connectedServer = 2;
                }
                isConnectionServerSet = true;
                notificationManager.notify(20025, notification);
            }
        }catch (Exception ex)
        { Handler handler = new Handler(Looper.getMainLooper());

            handler.postAtFrontOfQueue(new Runnable() {
                @Override
                    public void run () {
                        try {
                            Toast.makeText(context, ex.getMessage(), Toast.LENGTH_LONG).show();
                        } catch (Exception exx) {
                        }
                    }

                });
        }
    }
}
