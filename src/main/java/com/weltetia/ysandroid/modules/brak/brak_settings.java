/*
 * Settings screen for one module: it picks a warehouse from a list loaded in the background and
 * two search modes, each stored as 0 or 1, and writes them to GlobalSettings when the back button
 * is pressed. onCreate builds the views and starts the list load. loadSettings runs only from the
 * load callback, so the radio groups and warehouse label are filled after the list arrives.
 * Choices stay in fields until saveSettings persists them and closes the screen, which it does
 * only once a warehouse is chosen.
 */
package com.weltetia.ysandroid.modules.brak;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.graphics.Color;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.RadioGroup;
import android.widget.TextView;
import android.widget.Toast;

import com.weltetia.ysandroid.R;
import com.weltetia.ysandroid.application.GlobalSettings;
import com.weltetia.ysandroid.application.dialogs.CustomDialogs;
import com.weltetia.ysandroid.application.models.SubsData;
import com.weltetia.ysandroid.global_threads.IPrePosActions;
import com.weltetia.ysandroid.global_threads.SubsThread;

import java.util.ArrayList;

public class brak_settings extends Activity implements View.OnClickListener,View.OnKeyListener,RadioGroup.OnCheckedChangeListener {

    private ImageView btnBack, warehouseSetting,warehouseSettingClear;
    private Context context;

    /**
     * Static, so the list is shared by every instance and survives a new screen instance. It stays
     * null until the first load callback, and selectSub ignores taps before then.
     */
    private static ArrayList<SubsData> subObjects;
    private SubsData warehouse;
    private TextView warehouseSetting_text;

    private RadioGroup barcodeSearchType;
    /**
     * 0 selects isStandart and 1 selects isTerminal. onCheckedChanged keeps this in step with the
     * radio group.
     */
    private int barcodeSearchTypeSetting;

    private RadioGroup barcode_or_katnumber_searchRG;
    /**
     * 0 selects barcodeSearch and 1 selects katNumberSearch.
     */
    private int barcode_or_katnumber_searchSetting;



    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.brak_settings_form);
        context = this;

        initView();
        // The load is asynchronous, so the views show layout defaults until PostAction calls
        // loadSettings.
        getSubs();
    }

    private void initView() {

        btnBack = findViewById(R.id.options_back_button);

        warehouseSetting_text = findViewById(R.id.warehouseSetting_text);
        warehouseSetting = findViewById(R.id.warehouseSetting);
        barcode_or_katnumber_searchRG = findViewById(R.id.search_input_type);
        barcodeSearchType = findViewById(R.id.barcodeSearchType);

        warehouseSettingClear = findViewById(R.id.warehouseSettingClear);

        barcodeSearchType.setOnCheckedChangeListener(this);
        barcode_or_katnumber_searchRG.setOnCheckedChangeListener(this);

        warehouseSetting.setOnClickListener(this);
        warehouseSetting_text.setOnClickListener(this);
        btnBack.setOnClickListener(this);
        warehouseSettingClear.setOnClickListener(this);



    }

    private void loadSettings() {

        barcodeSearchTypeSetting = GlobalSettings.BrakSettings.getBarcodeSearchType();
        barcode_or_katnumber_searchSetting = GlobalSettings.BrakSettings.getBarcode_or_katnumber_search();

        // Any stored value other than 0 checks the second button. check() also fires
        // onCheckedChanged, which writes the same 0/1 back into the field.
        barcodeSearchType.check(barcodeSearchTypeSetting == 0 ? R.id.isStandart : R.id.isTerminal);
        barcode_or_katnumber_searchRG.check(barcode_or_katnumber_searchSetting == 0 ? R.id.barcodeSearch : R.id.katNumberSearch);

        try {
            // A stored id of 0 means no warehouse is saved, so the chooser opens at once.
            if (GlobalSettings.BrakSettings.getWarehouseId() == 0) {
                warehouseSetting_text.setTextColor(Color.GRAY);
                warehouseSettingClear.setVisibility(View.INVISIBLE);
                selectSub();
            } else {
                warehouseSettingClear.setVisibility(View.VISIBLE);

                // Linear search by id. If the list is empty or holds no match, warehouse keeps its
                // previous value.
                for (int i = 0; i < subObjects.size(); i++) {
                    if (subObjects.get(i).getId() == GlobalSettings.BrakSettings.getWarehouseId()) {
                        warehouse = subObjects.get(i);
                        break;
                    }
                }

                warehouseSetting_text.setTextColor(Color.BLACK);
                warehouseSetting_text.setText(warehouse.getName());
            }
        } catch (Exception e) {
            Toast.makeText(context, e.getMessage(), Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Runs from the back button. A missing warehouse blocks the save and keeps the screen open
     * with an info message. Otherwise all three values are written, persisted with SaveSettings,
     * and the screen closes.
     */
    private void saveSettings() {

        if (warehouse == null) {
            CustomDialogs.showInfoMessage(context, "Не е избран склад");
            return;
        }
        GlobalSettings.BrakSettings.setBarcodeSearchType(barcodeSearchTypeSetting);
        GlobalSettings.BrakSettings.setBarcode_or_katnumber_search(barcode_or_katnumber_searchSetting);
        GlobalSettings.BrakSettings.setWarehouseId(warehouse.getId());
        GlobalSettings.SaveSettings(this);

        finish();

    }


    private void getSubs() {

        try {

            SubsThread subsThread = new SubsThread(context, new IPrePosActions<ArrayList<SubsData>>() {

                @Override
                public void PreAction() {

                }

                @Override
                public void PostAction(ArrayList<SubsData> subsData) {
                    // A null result becomes an empty list. loadSettings and the chooser then still
                    // work, with nothing to pick.
                    if (subsData == null) {
                        subObjects = new ArrayList<>();
                    } else {
                        subObjects = subsData;
                    }

                    loadSettings();

                }

                @Override
                public void ErrorAction(String errMsg) {
                    Toast.makeText(context, errMsg, Toast.LENGTH_LONG).show();
                }
            });

            subsThread.execute();


        } catch (Exception e) {
            Toast.makeText(context, e.getMessage(), Toast.LENGTH_LONG).show();
        }

    }

    private void selectSub() {

        if (subObjects == null) return;
        CreateSubDialog(subObjects);
    }

    private void CreateSubDialog(final ArrayList<SubsData> subObjects) {
        AlertDialog.Builder mBuilder = new AlertDialog.Builder(this);

        String[] items = new String[subObjects.size()];
        // -1 tells setSingleChoiceItems to check no row. For example, if the current warehouse's
        // id matches entry 2, row 2 opens checked.
        int current_pos = -1;
        for (int i = 0; i < subObjects.size(); i++) {
            if (warehouse != null && subObjects.get(i).getId() == warehouse.getId())
                current_pos = i;

            items[i] = subObjects.get(i).getName();

        }

        mBuilder.setTitle(getString(R.string.txt_warehouse_choice));
        mBuilder.setSingleChoiceItems(items, current_pos, (dialogInterface, i) -> {

            // Changes only the in-memory choice. Nothing is persisted until the back button runs
            // saveSettings.
            warehouse = subObjects.get(i);
            warehouseSetting_text.setTextColor(Color.BLACK);
            warehouseSetting_text.setText(warehouse.getName());

            warehouseSettingClear.setVisibility(View.VISIBLE);

            dialogInterface.dismiss();

        });

        AlertDialog mDialog = mBuilder.create();
        mDialog.show();
    }

    @Override
    public void onClick(View view) {

        if (btnBack.getId() == view.getId()) {
            saveSettings();
        } else if (warehouseSetting.getId() == view.getId() || warehouseSetting_text.getId() == view.getId()) {
            selectSub();
        }else if (warehouseSettingClear.getId() == view.getId()) {
            warehouseSettingClear();
        }


    }

    /**
     * Clears the choice and restores the grey placeholder text, so a save is refused until a new
     * warehouse is picked.
     */
    private void warehouseSettingClear() {
        warehouse = null;
        warehouseSetting_text.setText("Име на склад");

        warehouseSettingClear.setVisibility(View.INVISIBLE);
        warehouseSetting_text.setTextColor(Color.GRAY);
    }


    @Override
    public void onCheckedChanged(RadioGroup radioGroup, int i) {
        if (radioGroup.getId() == barcodeSearchType.getId()) {
            switch (i) {
                case R.id.isStandart:
                    barcodeSearchTypeSetting = 0;
                    break;
                case R.id.isTerminal:
                    barcodeSearchTypeSetting = 1;
                    break;
            }
        } else if (radioGroup.getId() == barcode_or_katnumber_searchRG.getId()) {
            switch (i) {
                case R.id.barcodeSearch:
                    barcode_or_katnumber_searchSetting = 0;
                    break;
                case R.id.katNumberSearch:
                    barcode_or_katnumber_searchSetting = 1;
                    break;
            }
        }

    }

    @Override
    public boolean onKey(View view, int i, KeyEvent keyEvent) {
        // Returning false leaves the key event unconsumed, so default handling continues.
        return false;
    }


}
