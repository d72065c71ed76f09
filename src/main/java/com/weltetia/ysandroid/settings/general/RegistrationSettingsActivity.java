/*
 * Shows this device's serial and whether the server has registered it. On creation, initView must
 * run before initData, because the check task sends deviceSerial and its callbacks write to the
 * views that initView binds. A DeviceCheckRegistrationTask and a DeviceRegisterTask both hand
 * their result to showDeviceRegistrationStatus, which picks a colored status text and shows the
 * add-to-scheme button only for an unregistered device. Clicking that button starts the register
 * task, and its result redraws the status the same way.
 */
package com.weltetia.ysandroid.settings.general;

import android.graphics.Color;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import com.weltetia.ysandroid.R;
import com.weltetia.ysandroid.application.GlobalFuncs;
import com.weltetia.ysandroid.application.GlobalSettings;
import com.weltetia.ysandroid.application.dialogs.CustomDialogs;
import com.weltetia.ysandroid.application.models.CheckRegistrationReturnData;
import com.weltetia.ysandroid.application.tasks.DeviceCheckRegistrationTask;
import com.weltetia.ysandroid.application.tasks.DeviceRegisterTask;
import com.weltetia.ysandroid.global_threads.IPrePosActions;
import com.weltetia.ysandroid.registration.DeviceRegistration;

import java.security.InvalidParameterException;

public class RegistrationSettingsActivity extends AppCompatActivity implements View.OnClickListener {

    private TextView deviceRegistrationStatus;
    private Button addDeviceToRegistrationScheme;
    /**
     * The serial is read once in initView and is then sent to both the check task and the register
     * task.
     */
    private String deviceSerial;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.registration_settings_activity);
        initView();
        initData();
    }


    private void initView() {
        deviceSerial = GlobalSettings.ysApp.getDeviceSerial();
        TextView deviceUuid = findViewById(R.id.device_uuid);
        deviceUuid.setText(deviceSerial);
        deviceRegistrationStatus = findViewById(R.id.device_registration_status);
        addDeviceToRegistrationScheme = findViewById(R.id.add_device_to_registration_scheme);
        addDeviceToRegistrationScheme.setOnClickListener(this);
        // The button starts hidden and becomes visible only when a result reports the device as
        // unregistered.
        addDeviceToRegistrationScheme.setVisibility(View.GONE);
    }

    private void showDeviceRegistrationStatus(CheckRegistrationReturnData returnData) {
        // A non-empty error string is shown as a dialog; the status text stays blank, because the
        // task's PreAction cleared it.
        if (!returnData.getError().isEmpty()) {
            CustomDialogs.showErrorMessage(this, returnData.getError());
        } else {
            // Each true flag adds 1, so the sum runs from 0 to 2 and is used as an index into
            // DeviceRegistration.values(). For example, registered but not in the scheme gives 1,
            // the same as in the scheme but not registered. The enum's declaration order therefore
            // decides which case each sum selects.
            int status = GlobalFuncs.boolToInt(returnData.isDeviceRegistered()) + GlobalFuncs.boolToInt(returnData.isDeviceInRegistrationScheme());

            int textColor;
            String text;

            switch (DeviceRegistration.values()[status]) {
                case UNREGISTERED:
                    textColor = Color.RED;
                    text = getBaseContext().getString(R.string.txt_device_unregistered);
                    addDeviceToRegistrationScheme.setVisibility(View.VISIBLE);
                    break;
                case IN_REGISTRATION_SCHEME:
                    // Orange is shown for the in-scheme state; RED is used for unregistered and a
                    // green shade for registered.
                    textColor = Color.rgb(255, 136, 0);
                    text = getBaseContext().getString(R.string.txt_device_unregistered_in_scheme);
                    addDeviceToRegistrationScheme.setVisibility(View.GONE);
                    break;
                case REGISTERED:
                    textColor = Color.rgb(80, 182, 53);
                    text = getBaseContext().getString(R.string.txt_device_registered);
                    addDeviceToRegistrationScheme.setVisibility(View.GONE);
                    break;
                default:
                    // Any DeviceRegistration constant other than the three handled ones throws
                    // instead of leaving the text and color unassigned.
                    throw new InvalidParameterException();
            }

            deviceRegistrationStatus.setTextColor(textColor);
            deviceRegistrationStatus.setText(text);
        }
    }

    private void initData() {
        DeviceCheckRegistrationTask checkRegistrationTask;
        checkRegistrationTask = new DeviceCheckRegistrationTask(new IPrePosActions<CheckRegistrationReturnData>() {
            @Override
            public void PreAction() {
                // The old status is cleared before the check runs, so a stale value is not shown
                // while the result is pending.
                deviceRegistrationStatus.setText("");
            }

            @Override
            public void PostAction(CheckRegistrationReturnData result) {
                showDeviceRegistrationStatus(result);
            }

            @Override
            public void ErrorAction(String message) {
                CustomDialogs.showErrorMessage(RegistrationSettingsActivity.this, message);
            }
        });
        // The serial read in initView is the task's only argument.
        checkRegistrationTask.execute(deviceSerial);
    }

    // ========================================================================================================================
    @Override
    public void onClick(View v) {
        // Only the add-to-scheme button has this listener, so every click starts a register
        // request for this device's serial. The returned status is drawn again, and the button
        // hides once the device is no longer unregistered.
        DeviceRegisterTask registerTask;
        registerTask = new DeviceRegisterTask(new IPrePosActions<CheckRegistrationReturnData>() {
            @Override
            public void PreAction() {
                deviceRegistrationStatus.setText("");
            }

            @Override
            public void PostAction(CheckRegistrationReturnData result) {
                showDeviceRegistrationStatus(result);
            }

            @Override
            public void ErrorAction(String message) {
                CustomDialogs.showErrorMessage(RegistrationSettingsActivity.this, message);
            }
        });
        registerTask.execute(deviceSerial);
    }
}
