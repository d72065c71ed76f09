/*
 * Lets the user manage Bluetooth printers: it lists bonded devices, discovers nearby ones, pairs
 * and unpairs them, gives each bonded device a device code and sends a test print. onCreate wires
 * up the two lists and the button, then registers three broadcast receivers for adapter state,
 * discovery results and bond state, which onDestroy unregisters. Those receivers refresh the two
 * BTDeviceAdapter lists as the system reports changes. onResume reloads shared preferences and the
 * bonded list, and onPause saves preferences with the bonded count. Discovery starts from the
 * button through startBTDevicesDiscoveryRequest, which may first ask to enable Bluetooth or for
 * location permission and then resumes from onActivityResult or onRequestPermissionsResult.
 */
package com.weltetia.notificationicon.Activities;

import android.Manifest;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.util.Base64;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import com.weltetia.notificationicon.Adapters.BTDeviceAdapter;
import com.weltetia.notificationicon.DeviceInfo;
import com.weltetia.notificationicon.GlobalData;
import com.weltetia.notificationicon.PrinterController;
import com.weltetia.notificationicon.R;
import com.weltetia.notificationicon.SocketData;
import com.weltetia.notificationicon.WS_Server;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Set;

public class PrintersSetupActivity extends AppCompatActivity implements View.OnClickListener, AdapterView.OnItemLongClickListener, AdapterView.OnItemClickListener {
    /**
     * Request codes route results back to this activity: 102 is the enable-Bluetooth prompt and
     * 104 is a result carrying a device code and a list index, both handled in onActivityResult.
     */
    private static final int REQUEST_CODE_BINDING_BLUETOOTH_DEVICE = 102;
    private static final int REQUEST_CODE_BTDEVICES_ACCESS_COARSE_LOCATION = 103;
    private static final int REQUEST_CODE_GET_PRINTER_SETUP_REQUEST = 104;
    /**
     * Handled together with 103 in onRequestPermissionsResult; both lead to the same discovery
     * start once every permission is granted.
     */
    private static final int REQUEST_CODE_BTDEVICES_PERMISSIONS = 100;
    /**
     * Checked and, if needed, requested on API 23 and later before a scan starts.
     */
    private static final String PERMISSION_ACCESS_COARSE_LOCATION = Manifest.permission.ACCESS_COARSE_LOCATION;
    
    /**
     * Stays null on hardware without Bluetooth; loadPairedDevices and
     * startBTDevicesDiscoveryRequest return early in that case.
     */
    private BluetoothAdapter mBluetoothAdapter = null;
    private Button btDiscoverBTDevices;
    private ProgressBar pbDiscoverBTDevices;
    /**
     * Snapshot of bonded devices taken by the latest loadPairedDevices call.
     */
    Set<BluetoothDevice> pairedDevices;
    
    /**
     * Created on the first successful discovery start and cleared on each later start, so it is
     * null until a scan has begun.
     */
    private BTDeviceAdapter adapterDiscoveredBTDevices = null;
    /**
     * Created by loadPairedDevices only when at least one bonded device exists, and cleared and
     * refilled on every reload; its positions are the indexes that saveDeviceData receives.
     */
    private BTDeviceAdapter adapterPairedBTDevices = null;
    
    private ListView lvPairedBTDevices = null;
    private ListView lvDiscoveredBTDevices = null;
    
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_printers_setup);
        // One try block covers all setup, so an exception in any step skips the steps after it,
        // including receiver registration.
        try {
            lvPairedBTDevices = findViewById(R.id.paired_devices);
            lvPairedBTDevices.setOnItemClickListener(this);
            lvPairedBTDevices.setOnItemLongClickListener(this);
            
            lvDiscoveredBTDevices = findViewById(R.id.discovered_devices);
            lvDiscoveredBTDevices.setOnItemClickListener(this);
            
            btDiscoverBTDevices = findViewById(R.id.btDiscoverBTDevices);
            btDiscoverBTDevices.setOnClickListener(this);
            
            pbDiscoverBTDevices = findViewById(R.id.pbDiscoverBTDevices);
            // Hidden until a scan starts and hidden again when the scan ends or is cancelled.
            pbDiscoverBTDevices.setVisibility(View.GONE);
            
            mBluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
            btDiscoverBTDevices.setEnabled(mBluetoothAdapter != null);
            
            // With no adapter, the method returns before registering receivers, so the unregister
            // calls in onDestroy throw and are swallowed there.
            if (mBluetoothAdapter == null) {
                Toast.makeText(PrintersSetupActivity.this , R.string.printers_setup_bluetooth_adapter_na, Toast.LENGTH_LONG ).show();
                return;
            }
            
            // Adapter on/off changes enable or disable the button and reload the bonded list.
            IntentFilter receiverIntentFilter = new IntentFilter(BluetoothAdapter.ACTION_STATE_CHANGED);
            registerReceiver(mBTModuleStatusReceiver, receiverIntentFilter);
            
            // One receiver collects found devices and also restores the button and progress bar
            // when the scan ends.
            IntentFilter mFilter = new IntentFilter();
            mFilter.addAction(BluetoothDevice.ACTION_FOUND);
            mFilter.addAction(BluetoothAdapter.ACTION_DISCOVERY_FINISHED);
            registerReceiver(mDiscoverBTDevicesReceiver, mFilter);
            
            // Bond changes refresh the lists after a pairing, an unpairing or a failed pairing.
            IntentFilter mFilterPairingDevice = new IntentFilter(BluetoothDevice.ACTION_BOND_STATE_CHANGED);
            registerReceiver(mPairBTDevicesReceiver, mFilterPairingDevice);
        }catch(Exception e){
            e.printStackTrace();
        }
    }
    
    @Override
    protected void onDestroy(){
        try {
            // Unregistering a receiver that was never registered throws IllegalArgumentException;
            // because all three calls share one try, the first failure skips the rest.
            unregisterReceiver(mBTModuleStatusReceiver);
            unregisterReceiver(mDiscoverBTDevicesReceiver);
            unregisterReceiver(mPairBTDevicesReceiver);
        }catch(Exception e){
        
        }
        super.onDestroy();
    }
    
    @Override
    protected void onPause(){
        super.onPause();
        // Stores the current number of bonded devices, or 0 when there is no adapter.
        GlobalData.data.saveSharedPrefs(mBluetoothAdapter == null ? 0 : mBluetoothAdapter.getBondedDevices().size());
    }
    
    /**
     * Sets the code on the row at index, records address to code in GlobalData.deviceList, then
     * redraws so the row shows the new code; index must be a valid position in
     * adapterPairedBTDevices.
     */
    private void saveDeviceData(int index, int deviceCode){
        DeviceInfo pairedDevice = adapterPairedBTDevices.getItem(index);
        pairedDevice.setDeviceCode(deviceCode);
        GlobalData.deviceList.addDevice(pairedDevice.getBluetoothInfo().getAddress(), deviceCode);
        adapterPairedBTDevices.notifyDataSetChanged();
    }
    
    @Override
    protected void onActivityResult(final int requestCode, int resultCode, Intent data){
        super.onActivityResult(requestCode, resultCode, data);
        switch (requestCode){
            // The user answered the enable-Bluetooth prompt; on RESULT_OK discovery is retried,
            // posted to the main looper so it runs after this callback returns.
            case REQUEST_CODE_BINDING_BLUETOOTH_DEVICE:
                if(resultCode == RESULT_OK){
                    new Handler().post(new Runnable() {
                        @Override
                        public void run() {
                            startBTDevicesDiscoveryRequest();
                        }
                    });
                }
            break;
            case REQUEST_CODE_GET_PRINTER_SETUP_REQUEST:{
                if(resultCode == RESULT_OK){
                    // Both extras default to -1 when absent.
                    final int deviceCode = data.getIntExtra("DeviceCode", -1);
                    final int selectedDeviceIndex = data.getIntExtra("SelectedDeviceIndex", -1);
                    // The result can arrive before the list has been built, so it is loaded here
                    // first; if Bluetooth is off or nothing is bonded it stays null and the result
                    // is dropped.
                    if(adapterPairedBTDevices == null){
                        loadPairedDevices();
                    }
                    // Example: DeviceCode=21 and SelectedDeviceIndex=0 with two bonded devices
                    // store code 21 on the first row.
                    if(adapterPairedBTDevices != null && adapterPairedBTDevices.getCount() > 0) {
                        new Handler().post(new Runnable() {
                            @Override
                            public void run() {
                                saveDeviceData(selectedDeviceIndex, deviceCode);
                            }
                        });
                    }
                }
            }
            break;
        }
    }
    
    @Override
    protected void onResume(){
        super.onResume();
        GlobalData.data.loadSharedPrefs();

        // Rebuilds the bonded list each time the activity returns, picking up pairings made
        // outside it.
        loadPairedDevices();
    }
    
    @Override
    public void onClick(View view) {
        // The same button both starts and cancels a scan; startBTDevicesDiscoveryRequest decides
        // which.
        if(view.getId() == btDiscoverBTDevices.getId()){
            startBTDevicesDiscoveryRequest();
        }
    }
    
    @Override
    public void onItemClick(final AdapterView<?> parent, View view, final int position, long id) {
        try {
            // Tapping a discovered device replaces its MAC text with a pairing label and starts
            // bonding; the bond receiver later moves it into the paired list.
            if(parent.getId() == R.id.discovered_devices){
                DeviceInfo deviceItem = (DeviceInfo)lvDiscoveredBTDevices.getItemAtPosition(position);
                if(deviceItem == null){
                    return;
                }
                TextView tvDiscoveredBluetoothDeviceMAC = view.findViewById(R.id.view_bluetooth_devices_mac);
                tvDiscoveredBluetoothDeviceMAC.setText(R.string.printers_setup_pairing);
                pairDevice(deviceItem.getBluetoothInfo());
            }
            else if(parent.getId() == R.id.paired_devices){
                DeviceInfo item = (DeviceInfo) lvPairedBTDevices.getItemAtPosition(position);
                // A device with no type yet goes straight to the type picker; a typed one gets the
                // settings menu.
                if(item.getDeviceType() == DeviceInfo.DeviceType.NA) {
                    selectDeviceType(position);
                }else {
                    showSelectedPrinterMenu(item, position);
                }
            }
        }catch (Exception e){
            e.printStackTrace();
        }
    }
    
    /**
     * Builds a menu whose items come from an array resource chosen by device type; for any type
     * other than POS or FISCAL the method returns without showing a dialog.
     */
    private void showSelectedPrinterMenu(final DeviceInfo device, final int itemIndex){
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle(R.string.printers_setup_device_settings_title);
        builder.setIcon(android.R.drawable.ic_menu_info_details);
        builder.setNegativeButton(R.string.printers_setup_device_settings_close, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
            }
        });
        
        int settingsList = -1;
        switch (device.getDeviceType()){
            case POS: settingsList = R.array.printers_setup_device_pos_settings;
            break;
            case FISCAL: settingsList = R.array.printers_setup_device_fiscal_settings;
            break;
            default: return;
        }
        
        builder.setItems(getResources().getStringArray(settingsList), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                // Positions are handled the same for both arrays: 0 opens the settings screen, 1
                // sends a test print and 2 reopens the type picker.
                switch (which){
                    case 0:{
                        Intent intent = new Intent(PrintersSetupActivity.this, ActivityPrinterSettingsFiscal.class);
                        startActivity(intent);
                    }
                    break;
                    case 1:{
                        byte[] printData = new byte[0];
                        
                        int strMessage = -1;
                        DeviceInfo.DeviceType deviceType = device.getDeviceType();
                        switch (deviceType){
                            case POS: strMessage = R.string.printers_setup_device_test_pos; break;
                            case FISCAL: strMessage = R.string.printers_setup_device_test_fiscal; break;
                            default: return;
                        }
                        // The print dialog is shown before the data is handed to
                        // sendDataToPrinter.
                        GlobalData.showPrintDialog(PrintersSetupActivity.this, strMessage);
    
                        switch (deviceType){
                            case POS: {
                                String printStr = "ICAgICAgICAgICAgICAgMSAgICAgICAgICAgICAgICANCiAgICAgICAgICAgICAgIDEgICAgICAgICAgICAgICAgDQogICAgICAgICAgINDl8fLu8ODt8iAgICAgICAgICAgIA0KICAgICAgICAgICAgyMQuIE46MSAgICAgICAgICAgICANCiAgICAgICAgICAgIMTE0SBOOjEgICAgICAgICAgICAgDQogICAgICAgICAgICAgICAgICAgICAgICAgICAgICAgIA0KzuHx6/Pm4uAg4ug6IGFkbWluICAgICAgICAgICAgICANCsHl6+Xm6uAgTjogMSAgICAgICBOOiAwMDAwMDAwMjk3DQrH4Orw6PLgIPEt6uA6IDIyLjExLjE2IDAwOjAwICAgIA0KLS0tLS0tLS0tLS0tLS0tLS0tLS0tLS0tLS0tLS0tLS0NCiAgICAgICAgyOzlICAgICAgICA6yi3i7iA6INbl7eAgDQotLS0tLS0tLS0tLS0tLS0tLS0tLS0tLS0tLS0tLS0tLQ0KMSDh8C4gzODw8+vgICAgICAgIDogICAgMTogIDAsMDENCi0tLS0tLS0tLS0tLS0tLS0tLS0tLS0tLS0tLS0tLS0tDQrK8ODp7eAg8fPs4DogICAgICAgICAgICAgIDAsMDHr4g0KICAgICAgICAgICAgICAgICAgICAgICAgICAgICAgICANCs/QyMrL3tfFzSDBzs0gIHd3dy55YW5ha3NvZnQuY29tDQo=";
                                // The POS test receipt is kept as Base64 text and sent as its
                                // decoded raw bytes, with the first prepareData flag false.
                                byte[] decodedPrintData = Base64.decode(printStr, Base64.DEFAULT);
                                SocketData data = WS_Server.globalWsServer.prepareData(false, decodedPrintData, "");
                                GlobalData.sendDataToPrinter(PrintersSetupActivity.this, data);
                            }break;
                            case FISCAL: {
                                try {
                                    // The fiscal test sends one byte, the diagnostic command; if
                                    // fetching it throws, printData stays the empty array and an
                                    // empty payload is still sent.
                                    printData = new byte[] {PrinterController.getPrinterDiagnosticCommand()};
                                }catch (Exception ex){
                                    ex.printStackTrace();
                                }
    
                                // Fiscal data is prepared with the first flag true, unlike the POS
                                // branch.
                                SocketData data = WS_Server.globalWsServer.prepareData(true, printData, "");
                                GlobalData.sendDataToPrinter(PrintersSetupActivity.this, data);
                            }break;
                        }
                    }
                    break;
                    case 2: {
                       selectDeviceType(itemIndex);
                    }
                    break;
                }
            }
        });
        
        AlertDialog devDialog = builder.create();
        devDialog.show();
    }
    
    /**
     * Uses the framework AlertDialog with no item preselected (-1); choosing the first entry saves
     * code 1 and any other entry saves 21, then the dialog closes.
     */
    private void selectDeviceType(final int selectedDeviceIndex){
        android.app.AlertDialog.Builder builder = new android.app.AlertDialog.Builder(this);
        builder.setTitle(R.string.title_select_printer_type);
        builder.setSingleChoiceItems(R.array.select_printer_type, -1,
                new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        // Example: picking the second entry (which=1) stores 21 for the device at
                        // selectedDeviceIndex.
                        saveDeviceData(selectedDeviceIndex, which == 0 ? 1 : 21);
                        dialog.dismiss();
                    }
                }
        );
        builder.create().show();
    }
    
    @Override
    public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {
        try{
            // Only the paired list registers this listener, so position always indexes
            // lvPairedBTDevices.
            final DeviceInfo device = (DeviceInfo) lvPairedBTDevices.getItemAtPosition(position);
            new AlertDialog.Builder(PrintersSetupActivity.this)
                    .setTitle(R.string.printers_setup_paired_devices)
                    .setMessage(String.format(getResources().getString(R.string.printers_setup_unpairing), device.getBluetoothInfo().getName()))
                    .setPositiveButton(R.string.printers_setup_unpairing_confirm, new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int which) {
                            unpairDevice(device.getBluetoothInfo());
                            // Saves preferences with the bonded count straight after asking for
                            // the bond to be removed.
                            GlobalData.data.saveSharedPrefs(mBluetoothAdapter == null ? 0 : mBluetoothAdapter.getBondedDevices().size());
                        }
                    })
                    .setNegativeButton(R.string.printers_setup_unpairing_cancel, new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int which) {
                            // do nothing
                        }
                    })
                    .setIcon(android.R.drawable.ic_delete)
                    .show();
            // Returning true consumes the long press, so no item click follows it.
            return true;
        }catch(Exception e){
            e.printStackTrace();
            return false;
        }
    }
    
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        switch (requestCode){
            case REQUEST_CODE_BTDEVICES_PERMISSIONS:
            case REQUEST_CODE_BTDEVICES_ACCESS_COARSE_LOCATION:{
                // Discovery starts only when every requested permission was granted; an empty
                // result array does nothing.
                if (grantResults.length > 0) {
                    for (int i : grantResults) {
                        if(i != PackageManager.PERMISSION_GRANTED)
                            return;
                    }
                    new Handler().post(new Runnable() {
                        @Override
                        public void run() {
                            startBTDevicesDiscovery();
                        }
                    });
                }
            }break;
        }
    }

    //region DEVICE SEARCHING AND PAIRING WITH BT MODULES
    private void loadPairedDevices(){
        // Nothing is listed while the adapter is off, and any existing rows are left as they are.
        if(mBluetoothAdapter == null || !mBluetoothAdapter.isEnabled()){
            return;
        }
    
        // Any running scan is cancelled on every reload, which also runs from onResume and from
        // bond changes.
        mBluetoothAdapter.cancelDiscovery();
        pairedDevices = mBluetoothAdapter.getBondedDevices();
        if(adapterPairedBTDevices != null){
            // Cleared before the empty check, so unpairing the last device leaves an empty list
            // instead of stale rows.
            adapterPairedBTDevices.clear();
        }
        if(pairedDevices == null || pairedDevices.size() == 0)
            return;
    
        ArrayList<DeviceInfo> btDevices = new ArrayList<>();
        if(adapterPairedBTDevices == null){
            adapterPairedBTDevices = new BTDeviceAdapter(PrintersSetupActivity.this , btDevices);
            ListView lvPairedDevices = findViewById(R.id.paired_devices);
            lvPairedDevices.setAdapter(adapterPairedBTDevices);
        }
        for(BluetoothDevice bt : pairedDevices) {
            DeviceInfo deviceItem = new DeviceInfo(bt);
            // Restores each device's saved code by looking up its address in
            // GlobalData.deviceList.
            deviceItem.setDeviceCode(GlobalData.deviceList.getDeviceCodeByAddress(deviceItem.getBluetoothInfo().getAddress()));
            adapterPairedBTDevices.add(deviceItem);
        }
    }
    
    private void startBTDevicesDiscovery(){
        // The discovered list is reset and the UI switched to its stop state only when
        // startDiscovery returns true; callers reach this only after checking the adapter.
        if(mBluetoothAdapter.startDiscovery()){
            if(adapterDiscoveredBTDevices == null){
                ArrayList<DeviceInfo> btDevices = new ArrayList<>();
                adapterDiscoveredBTDevices = new BTDeviceAdapter(getApplicationContext() , btDevices);
                ListView lvPairedDevices = findViewById(R.id.discovered_devices);
                lvPairedDevices.setAdapter(adapterDiscoveredBTDevices);
            }else {
                adapterDiscoveredBTDevices.clear();
            }
            pbDiscoverBTDevices.setVisibility(View.VISIBLE);
            btDiscoverBTDevices.setText(R.string.printers_setup_discover_devices_stop);
        }
    }
    
    /**
     * Chooses by state: adapter off asks to enable it (result 102); a running scan is cancelled;
     * otherwise API 23 and later check coarse location and either start or request it (result
     * 103), and older versions start directly.
     */
    private void startBTDevicesDiscoveryRequest(){
        if(mBluetoothAdapter == null){
            return;
        }
        if(!mBluetoothAdapter.isEnabled()){
            Intent enableBluetoothIntent = new Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE);
            startActivityForResult(enableBluetoothIntent, REQUEST_CODE_BINDING_BLUETOOTH_DEVICE);
        }
        else {
            if (mBluetoothAdapter.isDiscovering()) {
                // The UI is reset only if the cancel succeeds; the discovery-finished broadcast
                // also resets it.
                if (mBluetoothAdapter.cancelDiscovery()) {
                    pbDiscoverBTDevices.setVisibility(View.GONE);
                    btDiscoverBTDevices.setText(R.string.printers_setup_search_bluetooth_devices);
                }
            } else {
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                    int hasLocationPermission = ContextCompat.checkSelfPermission(getBaseContext(), PERMISSION_ACCESS_COARSE_LOCATION);
                    switch (hasLocationPermission) {
                        case PackageManager.PERMISSION_GRANTED:
                            startBTDevicesDiscovery();
                            break;
                        case PackageManager.PERMISSION_DENIED:
                            if (ContextCompat.checkSelfPermission(getBaseContext(), PERMISSION_ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
                                ActivityCompat.requestPermissions(this, new String[]{PERMISSION_ACCESS_COARSE_LOCATION}, REQUEST_CODE_BTDEVICES_ACCESS_COARSE_LOCATION);
                            }
                            break;
                    }
                }
                else {
                    startBTDevicesDiscovery();
                }
            }
        }
    }

    private void pairDevice(BluetoothDevice device) {
        if(device == null){
            return;
        }
        try {
            // Calls createBond through reflection; the outcome arrives later through
            // mPairBTDevicesReceiver, and exceptions are only printed.
            Method method = device.getClass().getMethod("createBond", (Class[]) null);
            method.invoke(device, (Object[]) null);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private void unpairDevice(BluetoothDevice device) {
        if(device == null){
            return;
        }
        try {
            // removeBond is called through reflection; the saved device code is removed only if
            // the call does not throw.
            Method method = device.getClass().getMethod("removeBond", (Class[]) null);
            method.invoke(device, (Object[]) null);
            GlobalData.removeDeviceFromList(device.getAddress());
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
    
    private boolean isDiscoveredBTDevice(BluetoothDevice findDevice){
        boolean discovered = false;
        // Linear scan using BluetoothDevice.equals, which compares addresses; returns false for a
        // null device or a missing or empty list.
        if(findDevice != null && adapterDiscoveredBTDevices != null && adapterDiscoveredBTDevices.getCount() != 0){
            for(int i = 0; i < adapterDiscoveredBTDevices.getCount(); i++){
                DeviceInfo element = (DeviceInfo)adapterDiscoveredBTDevices.getItem(i);
                if(element.getBluetoothInfo().equals(findDevice)){
                    discovered = true;
                    break;
                }
            }
        }
        return discovered;
    }
    
    private boolean isPairedWithBTDevice(BluetoothDevice findDevice){
        boolean isPaired = false;
        // Same scan as isDiscoveredBTDevice but over the bonded list.
        if(findDevice != null && adapterPairedBTDevices != null && adapterPairedBTDevices.getCount() != 0){
            for(int i = 0; i < adapterPairedBTDevices.getCount(); i++){
                DeviceInfo element = (DeviceInfo)adapterPairedBTDevices.getItem(i);
                if(element.getBluetoothInfo().equals(findDevice)){
                    isPaired = true;
                    break;
                }
            }
        }
        return isPaired;
    }
    
    private void cannotPairWithDevice(BluetoothDevice cannotPairDevice){
        // After a failed bond it only redraws the discovered list; the device stays in that list.
        if(cannotPairDevice != null && adapterDiscoveredBTDevices != null && adapterDiscoveredBTDevices.getCount() != 0){
            adapterDiscoveredBTDevices.notifyDataSetChanged();
        }
    }
    
    private void removePairedDeviceFromDiscoveryList(BluetoothDevice pairedDevice){
        // Removes at most the first matching entry, then stops.
        if(pairedDevice != null && adapterDiscoveredBTDevices != null && adapterDiscoveredBTDevices.getCount() != 0){
            for(int i = 0; i < adapterDiscoveredBTDevices.getCount(); i++){
                DeviceInfo currDev = (DeviceInfo) adapterDiscoveredBTDevices.getItem(i);
                if(currDev.getBluetoothInfo().equals(pairedDevice)){
                    adapterDiscoveredBTDevices.remove(currDev);
                    break;
                }
            }
        }
    }
    
    private final BroadcastReceiver mDiscoverBTDevicesReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            try {
                String action = intent.getAction();
                if (action.equals(BluetoothDevice.ACTION_FOUND)) {
                    BluetoothDevice device = intent.getParcelableExtra(BluetoothDevice.EXTRA_DEVICE);
                    // Skips devices already bonded or already listed, so a device reported several
                    // times in one scan appears once.
                    if (!isPairedWithBTDevice(device) && !isDiscoveredBTDevice(device)) {
                        DeviceInfo deviceItem = new DeviceInfo(device);
                        adapterDiscoveredBTDevices.add(deviceItem);
                    }
                }
                // The scan ended on its own or after a cancel, so the progress bar hides and the
                // button returns to its search label.
                if (action.equals(BluetoothAdapter.ACTION_DISCOVERY_FINISHED)) {
                    pbDiscoverBTDevices.setVisibility(View.GONE);
                    btDiscoverBTDevices.setText(R.string.printers_setup_search_bluetooth_devices);
                }
            }catch (Exception e){
                e.printStackTrace();
            }
        }
    };
    
    private final BroadcastReceiver mBTModuleStatusReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            try {
                final String action = intent.getAction();
                if (action.equals(BluetoothAdapter.ACTION_STATE_CHANGED)) {
                    // A missing state extra defaults to STATE_OFF, which disables the button.
                    int state = intent.getIntExtra(BluetoothAdapter.EXTRA_STATE, BluetoothAdapter.STATE_OFF);
                    if (state == BluetoothAdapter.STATE_ON){
                        loadPairedDevices();
                    }
                    // The button is enabled only in STATE_ON; turning-on and turning-off states
                    // disable it.
                    btDiscoverBTDevices.setEnabled(state == BluetoothAdapter.STATE_ON);
                }
            }catch (Exception e){
                e.printStackTrace();
            }
        }
    };
    
    private final BroadcastReceiver mPairBTDevicesReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            final String action = intent.getAction();
            if (BluetoothDevice.ACTION_BOND_STATE_CHANGED.equals(action)) {
                final int state = intent.getIntExtra(BluetoothDevice.EXTRA_BOND_STATE, BluetoothDevice.ERROR);
                final int prevState = intent.getIntExtra(BluetoothDevice.EXTRA_PREVIOUS_BOND_STATE, BluetoothDevice.ERROR);
                final BluetoothDevice cdevice = intent.getParcelableExtra(BluetoothDevice.EXTRA_DEVICE);
                
                // Reacts to three transitions, BONDING to BONDED, BONDED to NONE and BONDING to
                // NONE; all others are ignored.
                if (state == BluetoothDevice.BOND_BONDED && prevState == BluetoothDevice.BOND_BONDING) {
                    loadPairedDevices();
                    removePairedDeviceFromDiscoveryList(cdevice);
                } else if (state == BluetoothDevice.BOND_NONE && prevState == BluetoothDevice.BOND_BONDED) {
                    //device removed
                    loadPairedDevices();
                } else if (state == BluetoothDevice.BOND_NONE && prevState == BluetoothDevice.BOND_BONDING) {
                    //cannot pair with device
                    cannotPairWithDevice(cdevice);
                }
            }
        }
    };
    //endregion
}
