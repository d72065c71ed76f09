/*
 * Settings screen for card-terminal credentials. onCreate either closes at once for certain launch
 * intents, or inflates the layout, wires the click listeners and fills the four fields from
 * GlobalSettings. The back button writes the fields into GlobalSettings, persists them and closes
 * the screen. The test button saves without closing and checks that the three credential fields
 * are filled. After the user acknowledges a prompt, it runs a payViaVivaWallet task with a
 * one-unit request, and the task's callbacks hide the progress dialog and report the outcome in a
 * dialog.
 */
package com.weltetia.ysandroid.settings;

import android.content.Intent;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import com.weltetia.ysandroid.R;
import com.weltetia.ysandroid.application.GlobalSettings;
import com.weltetia.ysandroid.application.dialogs.CustomDialogs;
import com.weltetia.ysandroid.application.dialogs.InfoDialog;
import com.weltetia.ysandroid.application.dialogs.ProgressDialog;
import com.weltetia.ysandroid.global_threads.IPrePosActions;
import com.weltetia.ysandroid.modules.sale.ViaVivaWalletRequest;
import com.weltetia.ysandroid.modules.sale.VivaWalletResult;
import com.weltetia.ysandroid.modules.sale.threads.payViaVivaWallet;

import java.util.Locale;
import java.util.UUID;

/**
 * Also declared as a checked-change listener, but its handler is empty and initView registers this
 * activity only as a click listener.
 */
public class VivaWalletSettings extends AppCompatActivity implements View.OnClickListener, CompoundButton.OnCheckedChangeListener {
    EditText uriView;
    EditText clientId, clientSecret, terminalId;
    TextView load_default_uri;
    ImageView btnBack;
    Button test_viva_wallet_settings;


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // A launch that has a data URI containing "settings" finishes before setContentView, so
        // initView and loadSettings never run for it. So does a launch whose extras carry
        // showFloatingNotification=true. Extras are only read when there is no data URI at all.
        Intent intent = getIntent();
        if (intent != null) {
            Uri data = intent.getData();

            if (data != null) {
                String uri = data.toString();
                if (uri.contains("settings")){
                    finish();
                    return;
                }

            } else {
                Bundle extras = intent.getExtras();
                if (extras != null) {
                    Boolean showFloatingNotification = extras.getBoolean("showFloatingNotification", false);
                    if (showFloatingNotification) {
                        finish();
                        return;
                    }
                }
            }
        }
        setContentView(R.layout.viva_wallet_settings_main);

        initView();
        loadSettings();

    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
    }

    @Override
    public void onClick(View view) {


        // Clicks are told apart by comparing view ids, so each branch must match one of the three
        // views registered in initView.
        if (view.getId() == load_default_uri.getId()) {
            // Replaces whatever URL was typed with only the scheme prefix. Nothing is saved until
            // back or test is pressed.
            uriView.setText("https://");
        } else if (view.getId() == test_viva_wallet_settings.getId()) {
            // The match ignores case, so a URL containing "demo-" or "Demo-" also first shows a
            // warning that no money is taken from the card. The test runs only after that dialog
            // is clicked.
            if (uriView.getText().toString().toUpperCase(Locale.ROOT).contains("DEMO-")) {
                CustomDialogs.showInfoMessage(this, "Изполвате демо сметка за плащане с карта и няма да се дръпнат пари от картата!", new InfoDialog.InfoDialogListener() {
                    @Override
                    public void onDialogClick() {
                        testSettings();
                    }
                });
            } else {
                testSettings();
            }
        } else if (view.getId() == btnBack.getId()) {
            // Saves with finish=true, so the screen closes right after the settings are persisted.
            saveSettings(true);
        }

    }

    @Override
    public void onCheckedChanged(CompoundButton button, boolean isChecked) {

    }

    private void initView() {
        uriView = findViewById(R.id.editTextUri);
        clientId = findViewById(R.id.editTextClientId);
        clientSecret = findViewById(R.id.editTextClientSecret);
        terminalId = findViewById(R.id.editTextPerminalId);


        load_default_uri = findViewById(R.id.load_default_uri);
        btnBack = findViewById(R.id.btnBack);

        test_viva_wallet_settings = findViewById(R.id.test_viva_wallet_settings);


        load_default_uri.setOnClickListener(this);
        btnBack.setOnClickListener(this);
        test_viva_wallet_settings.setOnClickListener(this);
    }

    private void loadSettings() {
        uriView.setText(GlobalSettings.VivaWalletSettings.getUrl());
        clientId.setText(GlobalSettings.VivaWalletSettings.getClient_id());
        clientSecret.setText(GlobalSettings.VivaWalletSettings.getClient_secret());
        terminalId.setText(GlobalSettings.VivaWalletSettings.getTerminal_id());


    }

    /**
     * Copies all four fields into GlobalSettings before GlobalSettings.SaveSettings persists them.
     * Passing false keeps the screen open for the test flow.
     */
    private void saveSettings(Boolean finish) {
        GlobalSettings.VivaWalletSettings.setUrl(uriView.getText().toString());
        GlobalSettings.VivaWalletSettings.setClient_id(clientId.getText().toString());
        GlobalSettings.VivaWalletSettings.setClient_secret(clientSecret.getText().toString());
        GlobalSettings.VivaWalletSettings.setTerminal_id(terminalId.getText().toString());
        GlobalSettings.SaveSettings(this);

        if (finish)
            finish();
    }

    private void testSettings() {
            // Saving first means the emptiness check below reads the values currently typed, not
            // the ones loaded in onCreate.
            saveSettings(false);

        ViaVivaWalletRequest req = new ViaVivaWalletRequest();

        // Each test gets a fresh random session id, so repeated tests never reuse one.
        UUID sessionId = UUID.randomUUID();
        // Amount 1 corresponds to the 0.01 that the confirmation prompt shows in the app currency
        // sign.
        req.setAmount(1);
        req.setSessionId(sessionId.toString());

        // The task is only built here. It is started from the confirmation dialog, so if a
        // credential is empty it is created but never executed.
        payViaVivaWallet vivaWalletTjread = new payViaVivaWallet(VivaWalletSettings.class, this, this, req, new IPrePosActions<VivaWalletResult>() {
            @Override
            public void PreAction() {
            }

            @Override
            public void PostAction(VivaWalletResult data) {
                ProgressDialog.hide();
                // On failure, data.getData() is shown as the error text, posted through
                // runOnUiThread like ErrorAction.
                if (data.isSuccess()) {
                    CustomDialogs.showInfoMessage(VivaWalletSettings.this, "Успешна връзка с Viva Wallet терминал.");
                } else {
                    VivaWalletSettings.this.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            CustomDialogs.showErrorMessage(VivaWalletSettings.this, data.getData());
                        }
                    });
                }


            }

            @Override
            public void ErrorAction(String error) {
                ProgressDialog.hide();
                VivaWalletSettings.this.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        CustomDialogs.showErrorMessage(VivaWalletSettings.this, error);
                    }
                });


            }
        });


        // All three credentials must be non-empty before the prompt appears. The URL field is not
        // checked.
        if (!GlobalSettings.VivaWalletSettings.getClient_id().isEmpty() && !GlobalSettings.VivaWalletSettings.getClient_secret().isEmpty() && !GlobalSettings.VivaWalletSettings.getTerminal_id().isEmpty()) {
            CustomDialogs.showInfoMessage(this, "За да се направи тест на терминала ще бъдете пренасочени към приложението Viva Wallet,след което ще бъде направен опит за транзакция на стойност 0.01 " + GlobalSettings.ysApp.getValutaInfo().Sign + " Моля окажете транзакцията, за да не ви бъде таксувана тази сумата по терминала.", new InfoDialog.InfoDialogListener() {
                @Override
                public void onDialogClick() {
                        // Runs on AsyncTask's shared thread pool rather than the default serial
                        // executor, so it does not queue behind other serial tasks.
                        vivaWalletTjread.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
                }
            });

        } else {
            String error = "";

            // The first empty field in the order client id, secret, terminal id decides the
            // message. For example, with both secret and terminal id empty, only the secret
            // message is shown.
            error = GlobalSettings.VivaWalletSettings.getClient_id().isEmpty() ? "Няма попълнено ID на потребителя" : GlobalSettings.VivaWalletSettings.getClient_secret().isEmpty() ? "Няма попълнено парола" : GlobalSettings.VivaWalletSettings.getTerminal_id().isEmpty() ? "Няма попълнено номер на терминала" : "";


            CustomDialogs.showErrorMessage(this, error);
        }


    }


}
