/*
 * Shows a list of module settings screens built from three parallel resource arrays, and opens the
 * matching settings activity or a warehouse choice dialog when a row is tapped. Each row's type is
 * an integer index into the ModuleSettings enum, which onItemClick switches on. While the screen
 * is visible, the static EmenuOrders and RestaurantOrderMonitors getData flags are replaced with
 * false. onPause saves global settings and then sets both flags back to true. The warehouse list
 * is loaded once on a background SubsThread and cached in subObjects, and later requests reuse it
 * for the dialog.
 */
package com.weltetia.ysandroid.settings.module.common;

import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

import com.weltetia.ysandroid.EmenuOrders;
import com.weltetia.ysandroid.R;
import com.weltetia.ysandroid.RestaurantOrderMonitors;
import com.weltetia.ysandroid.activities_ys.settings.ActiveModulesActivity;
import com.weltetia.ysandroid.adapters.options.OptionsAdapter;
import com.weltetia.ysandroid.adapters.options.OptionsAdapterRow;
import com.weltetia.ysandroid.application.GlobalSettings;
import com.weltetia.ysandroid.application.dialogs.CustomDialogs;
import com.weltetia.ysandroid.application.models.SubsData;
import com.weltetia.ysandroid.global_threads.IPrePosActions;
import com.weltetia.ysandroid.global_threads.SubsThread;
import com.weltetia.ysandroid.print.ActivityPrinterMain;
import com.weltetia.ysandroid.settings.VivaWalletSettings;
import com.weltetia.ysandroid.settings.module.document_checker.DocumentCheckerSettings;
import com.weltetia.ysandroid.settings.module.order_monitor.OrderMonitorSettings;
import com.weltetia.ysandroid.settings.module.sale.SaleGeneralSettingsActivity;

import java.util.ArrayList;
import java.util.concurrent.atomic.AtomicBoolean;

public class ModuleSettingsActivity extends AppCompatActivity implements AdapterView.OnItemClickListener, View.OnClickListener {

    private ListView optionsList;
    private ImageView imgBack;
    private TextView txtCaption;

    private Context mContext;

    private OptionsAdapter optionsAdapter;
    /**
     * Cached warehouse list: null means it has not been loaded yet, while an empty list means the
     * load returned null, so the thread is not started again.
     */
    private ArrayList<SubsData> subObjects = null;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.module_settings_activity);
        initView();
        initData();

        // Cleared before the optional warehouse dialog opens, so the flags are already false
        // whenever this screen is up.
        EmenuOrders.getData = new AtomicBoolean(false);
        RestaurantOrderMonitors.getData = new AtomicBoolean(false);

        // When started with open_sub_settings set to true, the warehouse dialog opens at once, the
        // same as tapping the STORE row.
        if(getIntent().getBooleanExtra("open_sub_settings", false)) {
            selectSub();
        }
    }

    private void initView() {
        optionsList = findViewById(R.id.options_MainList);
        txtCaption = findViewById(R.id.options_caption);
        imgBack = findViewById(R.id.options_back);

        optionsList.setOnItemClickListener(this);

        imgBack.setOnClickListener(this);
        txtCaption.setOnClickListener(this);
    }

    private void initData() {
        ArrayList<OptionsAdapterRow> optionList = new ArrayList<>();
        Resources resources = getResources();
        String[] optionNames = resources.getStringArray(R.array.module_settings_menu);
        String[] optionDescription = resources.getStringArray(R.array.module_settings_description);
        int[] optionTypes = resources.getIntArray(R.array.module_settings_type);
        for(int i = 0; i < optionNames.length; i++) {
            // The arrays are read in parallel by index, so the description and type arrays must be
            // at least as long as the names array. Each type must be a valid enum ordinal; for
            // example, 4 maps to ORDER_MONITOR (STORE is 0, SALES 1, ACTIVE_MODULES 2, PRINT 3).
            optionList.add(new OptionsAdapterRow(optionNames[i], optionDescription[i], ModuleSettings.values()[optionTypes[i]]));
        }

        optionsAdapter = new OptionsAdapter(this, R.layout.options_adapter_view, optionList);
        optionsList.setAdapter(optionsAdapter);
    }

    @Override
    protected void onResume() {
        super.onResume();

        // Repeated on every return, so the flags go back to false after onPause set them to true
        // when a child settings screen was opened.
        EmenuOrders.getData = new AtomicBoolean(false);
        RestaurantOrderMonitors.getData = new AtomicBoolean(false);
    }

    @Override
    protected void onPause() {
        // Saving before super.onPause stores changes made here or in the dialog each time the
        // screen leaves the foreground.
        GlobalSettings.SaveSettings(this);
        super.onPause();

        EmenuOrders.getData = new AtomicBoolean(true);
        RestaurantOrderMonitors.getData = new AtomicBoolean(true);
    }

    @Override
    public void onItemClick(AdapterView<?> adapterView, View view, int i, long l) {
        // Only clicks from the options list are handled; the adapter turns the row position into
        // its enum value.
        if(adapterView.getId() == optionsList.getId())
            switch (optionsAdapter.getSetting(i)) {
                case SALES:
                    showRestaurantGeneralSettings();
                    break;
                case ACTIVE_MODULES:
                    startActivity(new Intent(this, ActiveModulesActivity.class));
                    break;
                case PRINT:
                    startActivity(new Intent(this, ActivityPrinterMain.class));
                    break;
                case STORE:
                    selectSub();
                    break;
                case ORDER_MONITOR: {
                    showOrderMonitorSettings();
                    break;
                }
                case DOCUMENT_CHECKER: {
                    showDocumentCheckerSettings();
                    break;
                }
                case VIVA_WALLET:
                    showVivaWalletSettings();
                    break;
                // Every current enum value has its own case, so only a constant added later
                // without a case ends up here.
                default:
                    CustomDialogs.showErrorMessage(this, getBaseContext().getString(R.string.err_unsupported_option));
                    break;
            }
    }

    private void showOrderMonitorSettings() {
        startActivity(new Intent(this, OrderMonitorSettings.class));
    }

    private void showDocumentCheckerSettings() {
        startActivity(new Intent(this, DocumentCheckerSettings.class));
    }

    private void showVivaWalletSettings() {
        startActivity(new Intent(this, VivaWalletSettings.class));
    }

    private void showRestaurantGeneralSettings() {
        startActivity(new Intent(this, SaleGeneralSettingsActivity.class));
    }

    // IO Start
    // loads the warehouse list once, then shows the selection dialog
    private void selectSub() {
        // The first call starts the load, and PostAction calls selectSub again, which then takes
        // the else branch because subObjects is no longer null.
        if (subObjects == null) {

            new SubsThread(this, new IPrePosActions<ArrayList<SubsData>>() {

                @Override
                public void PreAction() {
                }

                @Override
                public void PostAction(ArrayList<SubsData> result) {

                    if (result == null)
                        subObjects = new ArrayList<>();
                    else
                        subObjects = result;
                    selectSub();
                }

                @Override
                public void ErrorAction(String errorMessage) {
                    // On error subObjects stays null, so the next request retries the load.
                    Toast.makeText(ModuleSettingsActivity.this, errorMessage, Toast.LENGTH_LONG).show();
                }
            }).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);

        } else {
            CreateSubDialog(subObjects);
        }
    }

    private void CreateSubDialog(final ArrayList<SubsData> objects) {
        final AlertDialog.Builder alertDialog = new AlertDialog.Builder(this);

        // A value of -1 leaves no row checked when the current sub id matches none of the loaded
        // entries; with duplicate ids, the last match wins.
        int checked = -1;
        String[] contentCompanies = new String[objects.size()];
        for (int i = 0; i < objects.size(); i++) {
            if (objects.get(i).getId() == GlobalSettings.ysApp.getSubId())
                checked = i;

            contentCompanies[i] = objects.get(i).getName();
        }

        alertDialog.setTitle(getString(R.string.txt_warehouse_choice));
        // Picking a row stores that SubsData globally and closes the dialog; there are no buttons,
        // so dismissing it any other way leaves the sub unchanged.
        alertDialog.setSingleChoiceItems(contentCompanies, checked, (dialog, which) -> {
            GlobalSettings.setSub(objects.get(which));
            dialog.dismiss();
        });

        alertDialog.create().show();
    }
    // IO End

    @Override
    public void onClick(View view) {
        // Both the back arrow and the caption close the screen, which runs onPause and its
        // settings save.
        if (imgBack.getId() == view.getId() || txtCaption.getId() == view.getId()) {
            finish();
        }
    }

}
