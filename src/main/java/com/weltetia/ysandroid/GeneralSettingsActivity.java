/*
 * Shows a list of general settings entries and opens the screen that matches the tapped entry.
 * onCreate runs initView, which makes the three back controls finish the activity and sends list
 * taps to onItemClick. It then runs initData, which fills the row list from a string and an
 * integer resource array and attaches it through a GenericTypeAdapter. onItemClick reads the enum
 * type stored in the tapped row and starts the matching activity; two of them are started for a
 * result, which onActivityResult does nothing with.
 */
package com.weltetia.ysandroid;

import android.app.Activity;
import android.content.Intent;
import android.content.res.Resources;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.ProgressBar;

import com.weltetia.ysandroid.application.configuration.DatabaseSettingsActivity;
import com.weltetia.ysandroid.application.configuration.server_configuration_src;
import com.weltetia.ysandroid.application.dialogs.CustomDialogs;
import com.weltetia.ysandroid.settings.general.AdminSettingsActivity;
import com.weltetia.ysandroid.settings.general.GeneralSettings;
import com.weltetia.ysandroid.settings.general.RegistrationSettingsActivity;

import java.util.ArrayList;

public class GeneralSettingsActivity extends Activity implements View.OnClickListener, AdapterView.OnItemClickListener {

    private ListView list;

    /**
     * Passed by reference to the adapter, so the position in onItemClick indexes the same rows the
     * list shows.
     */
    private ArrayList<GenericTypeAdapterRow<GeneralSettings>> generalSettingsAdapter;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        this.setContentView(R.layout.general_settings_activity);
        initView();
        // Must follow initView, because initData sets the adapter on list, which initView assigns.
        initData();
    }

    private void initView() {
        ((View) findViewById(R.id.bbBackArrowSet)).setOnClickListener(this);
        ((View) findViewById(R.id.bbBackIcoSet)).setOnClickListener(this);
        ((View) findViewById(R.id.bbBackTextSet)).setOnClickListener(this);

        final ProgressBar tpb = (ProgressBar) findViewById(R.id.diagnostic_pb);

        list = findViewById(R.id.listView_Diagnostic);

        list.setOnItemClickListener(this);
    }

    private void initData() {
        GetSettings();
        list.setAdapter(new GenericTypeAdapter<GeneralSettings>(this, R.layout.listview_basic2, generalSettingsAdapter));
    }

    private void showRegistrationSettings()
    {
        startActivity(new Intent(this, RegistrationSettingsActivity.class));
    }

    private void openAdminSettings() {
        startActivity(new Intent(this, AdminSettingsActivity.class));
    }

    @Override
    public void onClick(View view) {
        // Reached only from the three back views registered in initView.
        finish();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
    }

    private void SetServerSettings(boolean isBackUp) {
        Intent intent = new Intent(this, server_configuration_src.class);
        // Both server entries open the same screen; SERVER2 passes true so that it edits the
        // backup settings.
        intent.putExtra("isBackUpSettings", isBackUp);
        startActivityForResult(intent, 102);
    }

    private void SetDbSettings() {
        Intent intent = new Intent(this, DatabaseSettingsActivity.class);
        startActivityForResult(intent, 103);
    }

    private void GetSettings() {
        if (generalSettingsAdapter == null) {
            generalSettingsAdapter = new ArrayList<GenericTypeAdapterRow<GeneralSettings>>();
        }
        // Cleared before refilling, so a second call rebuilds the rows instead of adding
        // duplicates.
        generalSettingsAdapter.clear();
        // Indexed in step with itemNames. The menu and types arrays must be the same length, with
        // no more entries than images, or the loop throws.
        int[] images = new int[]{R.drawable.network_connectivity, R.drawable.network_connectivity2, R.drawable.admin_settings_64,R.drawable.client_profile, R.drawable.network_connectivity};

        final Resources res = getResources();
        final String[] itemNames = res.getStringArray(R.array.general_settings_menu);
        final int[] itemTypes = res.getIntArray(R.array.general_settings_types);

        for (int i = 0; i < itemNames.length; i++)
        {
            // Each type value is used as an ordinal of GeneralSettings: a value of 2 picks the
            // third constant, and a value outside the enum throws ArrayIndexOutOfBoundsException.
            generalSettingsAdapter.add(new GenericTypeAdapterRow<GeneralSettings>(itemNames[i], images[i], GeneralSettings.values()[itemTypes[i]]));
        }
    }

    @Override
    public void onItemClick(AdapterView<?> adapterView, View view, int position, long l) {
        final GeneralSettings type = generalSettingsAdapter.get(position).getType();
        switch (type)
        {
            case SERVER:
                SetServerSettings(false);
                break;
            case SERVER2:
                SetServerSettings(true);
                break;
            case DATABASE:
                SetDbSettings();
                break;
            case ADMINISTRATION:
                openAdminSettings();
                break;
            case REGISTRATION:
                showRegistrationSettings();
                break;
            default:
                // Taken for enum constants with no case above; it shows an error dialog instead of
                // opening a screen.
                CustomDialogs.showErrorMessage(this, getBaseContext().getString(R.string.err_unsupported_option));
        }
    }
}
