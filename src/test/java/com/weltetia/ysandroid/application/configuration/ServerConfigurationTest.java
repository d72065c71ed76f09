/*
 * Runs the server address screen for either the main or the backup server, chosen by an intent
 * extra. The first test runs a connection test and then saves. It checks that a test alone stores
 * nothing, that an empty port is saved as the default, and that reloading the settings returns the
 * saved backup address without changing the main one. The second test checks that the Wi-Fi
 * address link fills the address field and leaves the keyboard open. The third test checks that a
 * failed test changes nothing stored and that saving an empty address is refused.
 */
package com.weltetia.ysandroid.application.configuration;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.text.Spanned;
import android.text.style.ClickableSpan;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.TextView;

import com.weltetia.stub.StubServer;
import com.weltetia.ysandroid.R;
import com.weltetia.ysandroid.application.GlobalSettings;
import com.weltetia.ysandroid.testing.AppTestBase;

import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowWifiInfo;

import java.net.InetAddress;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The server address screen: test, save, and the next start reads the saved address back. */
public class ServerConfigurationTest extends AppTestBase {

    /**
     * Returns the message text of the most recent dialog, or null when there is no dialog, it is
     * no longer showing, or it has no message view.
     */
    static String dialogMessage() {
        Dialog d = ShadowDialog.getLatestDialog();
        if (d == null || !d.isShowing()) return null;
        TextView message = d.findViewById(android.R.id.message);
        return message == null ? null : message.getText().toString();
    }

    /**
     * The boolean extra isBackUpSettings makes the screen edit the backup server instead of the
     * main one.
     */
    private server_configuration_src open(boolean backup) {
        Intent intent = new Intent(app(), server_configuration_src.class).putExtra("isBackUpSettings", backup);
        return start(server_configuration_src.class, intent);
    }

    @Test
    public void testsAndSavesTheBackupServerAndTheNextStartReadsIt() {
        server_configuration_src screen = open(true);
        EditText ip = screen.findViewById(R.id.txtIpAddressConf);
        EditText portField = screen.findViewById(R.id.txtPortConf);
        ip.setText("127.0.0.1");
        // Points the backup at the same port as the running test server, so the connection test
        // succeeds.
        portField.setText(String.valueOf(port));

        click(screen.findViewById(R.id.btnServerTestConf));
        String ok = screen.getString(R.string.server_connection_successful);
        waitFor("the Echo answer", () -> ok.equals(dialogMessage()));
        ShadowDialog.getLatestDialog().dismiss();
        // a test alone stores nothing
        assertEquals("", GlobalSettings.ServerSettings.getIpAddressBackup());

        // Clearing the port before saving shows the default being filled in: the field reads 11080
        // after the click.
        portField.setText("");
        click(screen.findViewById(R.id.btnServerSaveConf));
        assertEquals("11080", portField.getText().toString());
        assertEquals(Activity.RESULT_OK, shadowOf(screen).getResultCode());
        assertTrue(screen.isFinishing());

        // the next start reads what was saved
        GlobalSettings.ServerSettings.SetServerSettingsBackup("", "");
        // The backup values in memory were cleared just before, so values read back here prove
        // they were saved and not just kept in memory.
        GlobalSettings.LoadSettings(app());
        assertEquals("127.0.0.1", GlobalSettings.ServerSettings.getIpAddressBackup());
        assertEquals("11080", GlobalSettings.ServerSettings.getPortBackup());
        // the main server is untouched
        assertEquals(String.valueOf(port), GlobalSettings.ServerSettings.getPort());
    }

    @Test
    public void theWifiAddressLinkFillsTheAddressAndKeepsTheKeyboardUp() throws Exception {
        WifiInfo wifi = ShadowWifiInfo.newInstance();
        shadowOf(wifi).setInetAddress(InetAddress.getByAddress(new byte[]{(byte) 192, (byte) 168, 1, 42}));
        shadowOf(wifi).setSSID("shop");
        shadowOf((WifiManager) app().getSystemService(Context.WIFI_SERVICE)).setConnectionInfo(wifi);
        server_configuration_src screen = open(false);
        EditText ip = screen.findViewById(R.id.txtIpAddressConf);
        // Focus and the soft keyboard are set up before the link is tapped, so the last check
        // shows the tap keeps the keyboard open.
        ip.requestFocus();
        InputMethodManager imm = (InputMethodManager) screen.getSystemService(Context.INPUT_METHOD_SERVICE);
        imm.showSoftInput(ip, 0);

        TextView link = screen.findViewById(R.id.lbDefaultLocalNetworkIPAddress);
        Spanned text = (Spanned) link.getText();
        // The link is a ClickableSpan in the label's text; its first span is clicked directly.
        text.getSpans(0, text.length(), ClickableSpan.class)[0].onClick(link);
        assertEquals("192.168.1.42", ip.getText().toString());
        // The cursor lands at index 10, right after "192.168.1." and before the final "42", ready
        // for the host number to be edited.
        assertEquals(10, ip.getSelectionStart());
        assertTrue(shadowOf(imm).isSoftInputVisible());
    }

    @Test
    public void failedTestKeepsTheStoredServerAndMainNeedsAnAddress() throws Exception {
        // Starting a server on port 0 and stopping it at once gives a real port with nothing
        // listening on it.
        StubServer gone = new StubServer();
        int deadPort = gone.start(0);
        gone.stop();

        server_configuration_src screen = open(false);
        EditText ip = screen.findViewById(R.id.txtIpAddressConf);
        EditText portField = screen.findViewById(R.id.txtPortConf);
        // The screen opens with the stored main address already filled in.
        assertEquals("127.0.0.1", ip.getText().toString());
        portField.setText(String.valueOf(deadPort));

        click(screen.findViewById(R.id.btnServerTestConf));
        String failed = screen.getString(R.string.server_connection_failed);
        waitFor("the failed test", () -> failed.equals(dialogMessage()));
        // A failed test leaves the stored port as it was.
        assertEquals(String.valueOf(port), GlobalSettings.ServerSettings.getPort());
        ShadowDialog.getLatestDialog().dismiss();

        // Emptying the address and saving brings up the missing-address message; the screen stays
        // open and the stored address is unchanged.
        click(screen.findViewById(R.id.clearIp));
        click(screen.findViewById(R.id.btnServerSaveConf));
        assertEquals(screen.getString(R.string.err_server_address_na), dialogMessage());
        assertFalse(screen.isFinishing());
        assertEquals("127.0.0.1", GlobalSettings.ServerSettings.getIpAddress());
    }
}
