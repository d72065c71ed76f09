/*
 * Edits the application server address and port for the main or the backup server, chosen by the
 * isBackUpSettings intent extra. Fields are filled from GlobalSettings in onCreate; saving copies
 * them back, persists and closes, while the database button also saves and then opens
 * DatabaseSettingsActivity in the same mode. The connection test writes the form values into
 * GlobalSettings just before testing and restores the previous values afterwards. A link label
 * fills the address from the current Wi-Fi connection when that is a private network address.
 */
package com.weltetia.ysandroid.application.configuration;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import com.weltetia.ysandroid.MethodProxy;
import com.weltetia.ysandroid.R;
import com.weltetia.ysandroid.application.GlobalFuncs;
import com.weltetia.ysandroid.application.GlobalSettings;
import com.weltetia.ysandroid.application.dialogs.CustomDialogs;
import com.weltetia.ysandroid.application.dialogs.ProgressDialog;

public class server_configuration_src extends Activity implements View.OnClickListener
{

    private EditText txtIp;
    private EditText txtPort;
    private Button btnTest;
    private Button btnSave;
    private Button btnDbSettings;
    private TextView textViewSettingsName;
    private ImageView clearIp;
    private TextView tvDefaultIPAddress;
    private boolean isBackUpSettings;

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.server_configuration);

        findViewById(R.id.bbBackArrowConf).setOnClickListener(this);
        textViewSettingsName = (TextView)findViewById(R.id.bbBackTextConf);
        txtIp = (EditText) findViewById(R.id.txtIpAddressConf);
        txtPort = (EditText) findViewById(R.id.txtPortConf);
        clearIp = (ImageView) findViewById(R.id.clearIp);
        btnTest = (Button) findViewById(R.id.btnServerTestConf);
        btnSave = (Button) findViewById(R.id.btnServerSaveConf);
        btnDbSettings = (Button) findViewById(R.id.btnDbSettings);
        btnTest.setOnClickListener(this);
        btnSave.setOnClickListener(this);
        btnDbSettings.setOnClickListener(this);
        clearIp.setOnClickListener(this);

        tvDefaultIPAddress = (TextView)findViewById(R.id.lbDefaultLocalNetworkIPAddress);

        txtPort.setSelectAllOnFocus(true);
        txtIp.setSelectAllOnFocus(true);
        GlobalFuncs.setTextAsLink(this, tvDefaultIPAddress, view -> setDefaultLocalServerIPAddress());
        isBackUpSettings = getIntent().getBooleanExtra("isBackUpSettings", false);
        if (isBackUpSettings) {
            textViewSettingsName.setText(getString(R.string.settings) + " на резервен сървър");
        } else {
            textViewSettingsName.setText(getString(R.string.settings) + " на основен сървър");
        }

        GetServerSettingsLocal();
    }

    /**
     * Reads the device's Wi-Fi IPv4 address; 0 or an empty SSID is treated as no usable Wi-Fi
     * connection.
     */
    private void setDefaultLocalServerIPAddress() {

        WifiManager manager = (WifiManager) getApplicationContext().getSystemService(Context.WIFI_SERVICE);
        WifiInfo info = manager.getConnectionInfo();
        int ipAddress = info.getIpAddress();
        if (ipAddress != 0 && !info.getSSID().isEmpty()) {
            // getIpAddress keeps the first octet in the lowest byte, so each shift and mask takes
            // one octet: 0x0A01A8C0 gives 192.168.1.10. The & 0xff also drops the sign bits that
            // >> copies in when the last octet is above 127.
            String privateNetworkIpAddress = String.format("%d.%d.%d.%d",
                    (ipAddress & 0xff),
                    (ipAddress >> 8 & 0xff),
                    (ipAddress >> 16 & 0xff),
                    (ipAddress >> 24 & 0xff));
            boolean isPrivateNetworkAddress = GlobalFuncs.isPrivateNetworkAddress(privateNetworkIpAddress);
            if (isPrivateNetworkAddress) {
                txtIp.setText(privateNetworkIpAddress);
                String pAddress = privateNetworkIpAddress;
                if (pAddress.length() > 0) {
                    String lastOctet = String.format("%d", (ipAddress >> 24 & 0xff));
                    txtIp.setSelection(pAddress.length() - lastOctet.length(), pAddress.length());
                    GlobalFuncs.showKeyboard(this);
                }
            } else {
                CustomDialogs.showInfoMessage(this, getString(R.string.msg_not_private_network));
            }
        } else {
            CustomDialogs.showInfoMessage(this, getString(R.string.msg_wifi_network_na));
        }
    }

    @Override
    public void onClick(View v)
    {
        if (v.getId() == btnTest.getId())
        {
            CheckConnectivityThread checkConnectivityThread = new CheckConnectivityThread();
            checkConnectivityThread.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, isBackUpSettings);
        }
        else if (v.getId() == btnSave.getId())
        {
            // Only the main server requires an address; the backup one may be saved empty.
            if (txtIp.getText().toString().isEmpty() && !isBackUpSettings) {
                CustomDialogs.showErrorMessage(this, getString(R.string.err_server_address_na));
            } else {
                SetServerSettingsLocal();
                GlobalSettings.SaveSettings(this);
                setResult(RESULT_OK);
                finish();
            }
        }  else if (v.getId() == btnDbSettings.getId())
        {
            if (txtIp.getText().toString().isEmpty()) {
                CustomDialogs.showErrorMessage(this, getString(R.string.err_server_address_na));
            } else {
                // The address is required here, and the form is saved before
                // DatabaseSettingsActivity opens in the same main or backup mode under request
                // code 103.
                SetServerSettingsLocal();
                GlobalSettings.SaveSettings(this);
                Intent i = new Intent(this, DatabaseSettingsActivity.class);
                i.putExtra("isBackUpSettings", isBackUpSettings);
                startActivityForResult(i, 103);
            }
        } else if (v.getId() == clearIp.getId()) {
            txtIp.setText("");
        }
        else
        {
            finish();
        }
    }


    /////////////////////Settings /////////////////
    private void SetServerSettingsLocal()
    {
        // An empty port becomes 11080 in the field itself, so the default also shows on screen and
        // is what gets stored.
        if(txtPort.getText().toString().isEmpty())
        {
            txtPort.setText("11080");
        }

        if (isBackUpSettings) {
            GlobalSettings.ServerSettings.SetServerSettingsBackup(txtIp.getText().toString(), txtPort.getText().toString());
        }
        else {
            // The main server call passes an extra true that the backup variant does not take.
            GlobalSettings.ServerSettings.SetServerSettings(txtIp.getText().toString(), txtPort.getText().toString(), true);
        }
    }

    private void GetServerSettingsLocal()
    {
        if (isBackUpSettings) {
            txtIp.setText(GlobalSettings.ServerSettings.getIpAddressBackup());
            txtPort.setText(GlobalSettings.ServerSettings.getPortBackup());
        } else {
            txtIp.setText(GlobalSettings.ServerSettings.getIpAddress());
            txtPort.setText(GlobalSettings.ServerSettings.getPort());
        }
        // Focus lands on the address, and setSelectAllOnFocus from onCreate makes typing replace
        // the whole value.
        txtIp.requestFocus();
    }

    /**
     * The Boolean parameter is isBackUpSettings, passed on as the first argument of
     * testServerConnection; the result string is empty on success and holds an error text
     * otherwise.
     */
    private class CheckConnectivityThread extends AsyncTask<Boolean, Void, String> {


        private String ip;
        private String port;
        /**
         * Captures the stored address and port before SetServerSettingsLocal overwrites them with
         * the form values, so onPostExecute can put them back; reversing these steps would lose
         * the stored values.
         */
        @Override
        protected void onPreExecute() {
            // Before running code in separate thread
            if (isBackUpSettings) {
                ip = GlobalSettings.ServerSettings.getIpAddressBackup();
                port = GlobalSettings.ServerSettings.getPortBackup();
                SetServerSettingsLocal();
            } else {
                ip = GlobalSettings.ServerSettings.getIpAddress();
                port = GlobalSettings.ServerSettings.getPort();
                SetServerSettingsLocal();
            }
            ProgressDialog.show(server_configuration_src.this, getString(R.string.check_connection));
        }

        @Override
        protected String doInBackground(Boolean... params) { // Note that varargs
            // parameters is just an
            // Object[], wrapped for
            // convenience

            String netError = "";
            try {
                // An exception yields its message as the error, so a thrown failure is reported as
                // a failed connection.
                netError = MethodProxy.GetProxy().testServerConnection(params[0], false);
            }
            catch (Exception e) {
                e.printStackTrace();
                netError = e.getMessage();
            }
            return netError;
        }

        @Override
        protected void onPostExecute(String netError) {
            // close progress dialog.
            ProgressDialog.hide();
            // You can perform UI operations here
            try {
                if (netError.length() == 0 )
                   CustomDialogs.showInfoMessage(server_configuration_src.this, getString(R.string.check_connection),
                                                 getString(R.string.server_connection_successful));
                else
                    CustomDialogs.showErrorMessage(server_configuration_src.this,
                            getString(R.string.server_connection_failed));
            } catch (Exception e) {
                e.printStackTrace();
            } finally {
                // Restore the settings that were in effect before the test
                if (isBackUpSettings) {
                    // Runs even when showing the dialog throws, so after the test GlobalSettings
                    // holds the values captured in onPreExecute again, while the fields keep what
                    // was typed, including a filled-in default port.
                    GlobalSettings.ServerSettings.SetServerSettingsBackup(ip, port);
                } else {
                    GlobalSettings.ServerSettings.SetServerSettings(ip, port, true);
                }
            }
        }
    }

}
