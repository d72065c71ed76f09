/*
 * Opens the device registration screen, which shows the device serial and a coloured registration
 * status. It shows the add control only while the device is unregistered. Pressing add sends one
 * registration request named by the serial, switches the status to waiting and hides the add
 * control. A second opening still shows the waiting state and sends no further request. @Before
 * sets the login database settings the screen uses to look up the state.
 */
package com.weltetia.ysandroid.settings.general;

import android.graphics.Color;
import android.view.View;
import android.widget.TextView;

import com.google.gson.JsonArray;
import com.weltetia.ysandroid.R;
import com.weltetia.ysandroid.application.GlobalSettings;
import com.weltetia.ysandroid.testing.AppTestBase;

import org.junit.Before;
import org.junit.Test;

import static org.junit.Assert.assertEquals;

/** Device registration status: shown from the stand-in, and the request puts the device "in registration". */
public class RegistrationSettingsActivityTest extends AppTestBase {
    /**
     * Passed together with the host to SetDbSettings before each test.
     */
    static final String LOGIN_DB = "127.0.0.1:C:\\Program Files (x86)\\Server\\Data\\LOGIN.FDB";

    @Before
    public void loginDatabase() {
        GlobalSettings.LoginSettings.SetDbSettings("127.0.0.1", LOGIN_DB);
    }

    @Test
    public void requestPutsTheDeviceInRegistrationButNeverRegistersIt() {
        RegistrationSettingsActivity screen = start(RegistrationSettingsActivity.class);
        TextView status = screen.findViewById(R.id.device_registration_status);
        View add = screen.findViewById(R.id.add_device_to_registration_scheme);
        assertEquals(app().getDeviceSerial(), ((TextView) screen.findViewById(R.id.device_uuid)).getText().toString());

        String unregistered = screen.getString(R.string.txt_device_unregistered);
        // The unregistered state is shown in red, with the add control visible.
        waitFor("the device state", () -> unregistered.contentEquals(status.getText()));
        assertEquals(Color.RED, status.getCurrentTextColor());
        assertEquals(View.VISIBLE, add.getVisibility());

        click(add);
        String waiting = screen.getString(R.string.txt_device_unregistered_in_scheme);
        waitFor("the request", () -> waiting.contentEquals(status.getText()));
        // After the request the add control is gone, so a second request cannot be sent from this
        // screen.
        assertEquals(View.GONE, add.getVisibility());
        JsonArray requests = server.data.getAsJsonArray("registration_requests");
        assertEquals(1, requests.size());
        // The request's deviceName is the same serial that the screen shows in device_uuid.
        assertEquals(app().getDeviceSerial(), requests.get(0).getAsJsonObject().get("deviceName").getAsString());

        // opened again: still waiting, never registered
        RegistrationSettingsActivity again = start(RegistrationSettingsActivity.class);
        TextView statusAgain = again.findViewById(R.id.device_registration_status);
        waitFor("the device state", () -> waiting.contentEquals(statusAgain.getText()));
        // The count is still 1, so reopening the screen only reads the state and sends nothing.
        assertEquals(1, server.data.getAsJsonArray("registration_requests").size());
    }
}
