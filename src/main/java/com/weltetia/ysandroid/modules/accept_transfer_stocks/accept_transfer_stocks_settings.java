/*
 * Lets the user choose the sort order and the warehouse for the accept-transfer module, and stores
 * both in GlobalSettings. onCreate binds the views and starts SubsThread. Its PostAction fills the
 * static subObjects list and only then calls loadSettings, which checks the stored order's radio
 * button and finds the warehouse to show. Radio and dialog choices only change fields.
 * saveSettings writes and persists them on the back button and again in onPause.
 */
package com.weltetia.ysandroid.modules.accept_transfer_stocks;

import android.app.AlertDialog;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;
import android.widget.RadioGroup;
import android.widget.TextView;
import android.widget.Toast;

import androidx.fragment.app.FragmentActivity;

import com.weltetia.ysandroid.R;
import com.weltetia.ysandroid.application.GlobalSettings;
import com.weltetia.ysandroid.application.dialogs.CustomDialogs;
import com.weltetia.ysandroid.application.models.SubsData;
import com.weltetia.ysandroid.global_threads.IPrePosActions;
import com.weltetia.ysandroid.global_threads.SubsThread;

import java.util.ArrayList;

public class accept_transfer_stocks_settings extends FragmentActivity implements View.OnClickListener, RadioGroup.OnCheckedChangeListener {
    private RadioGroup orderBy;
    private ImageView btnBack,warehouseSetting;
    private TextView warehouseSetting_text;
    /**
     * 0 means by name, 1 by location and 2 by barcode. It is set from the stored value and on
     * every radio change.
     */
    private int orderByint;
    /**
     * Null until loadSettings finds a match or the user picks one in the dialog.
     */
    private SubsData warehouse;

    /**
     * Static, so a list loaded by an earlier instance is still present. It is null only before the
     * first load finishes.
     */
    private static ArrayList<SubsData> subObjects;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.accept_transfer_stocks_settings);
        // Views must be bound first, because the SubsThread callback calls loadSettings, which
        // writes to them.
        initView();
        getSubs();
    }

    private void initView(){
        this.orderBy = (RadioGroup)findViewById(R.id.orderBy);
        this.orderBy.setOnCheckedChangeListener(this);
        this.btnBack = (ImageView)findViewById(R.id.options_back_button);
        this.btnBack.setOnClickListener(this);
        this.warehouseSetting_text = (TextView)findViewById(R.id.warehouseSetting_text);
        this.warehouseSetting = (ImageView)findViewById(R.id.warehouseSetting);
        this.warehouseSetting.setOnClickListener(this);
        this.warehouseSetting_text.setOnClickListener(this);
    }

    private void loadSettings(){
        try{
            orderByint = GlobalSettings.AcceptStocksTransferSettings.getOrderBy();
            // Checking the button also fires onCheckedChanged, which maps it back to the same
            // orderByint.
            orderBy.check(getorderByRadioId(orderByint));

            for (int i = 0; i < subObjects.size(); i++){
                // A negative stored id means no warehouse has been saved yet, so the app's own sub
                // id is matched instead. For example, with a stored id of -1 and a sub id of 5,
                // the entry with id 5 is chosen.
                if (GlobalSettings.AcceptStocksTransferSettings.getWarehouseId() < 0) {
                    if (subObjects.get(i).getId() == GlobalSettings.ysApp.getSubId()) {
                        warehouse = subObjects.get(i);
                        break;
                    }
                } else {
                    if (subObjects.get(i).getId() == GlobalSettings.AcceptStocksTransferSettings.getWarehouseId()) {
                        warehouse = subObjects.get(i);
                        break;
                    }
                }
            }
            // If nothing matches on the first load, warehouse is still null and this call throws.
            // The catch then shows the exception message as a toast.
            warehouseSetting_text.setText(warehouse.getName());
        }catch (Exception ex){
            Toast.makeText(this,ex.getMessage(),Toast.LENGTH_LONG).show();
        }
    }

    private void saveSettings(){
        // Skipped while warehouse is null, so the stored warehouse id is left as it was.
        if (warehouse != null) GlobalSettings.AcceptStocksTransferSettings.setWarehouseId(warehouse.getId());
        GlobalSettings.AcceptStocksTransferSettings.setOrderBy(orderByint);
        GlobalSettings.SaveSettings(this);
    }

    private void getSubs(){
        try{
            SubsThread subsThr = new SubsThread(this,new IPrePosActions<ArrayList<SubsData>>() {
                @Override
                public void PreAction() {
                }

                @Override
                public void PostAction(ArrayList<SubsData> result) {
                    // A null result becomes an empty list, so loadSettings and the dialog always
                    // have a list to loop over.
                    if (result == null){
                        subObjects = new ArrayList<SubsData>();
                    }else {
                        subObjects = result;
                    }
                    loadSettings();
                }

                @Override
                public void ErrorAction(String error) {
                    Toast.makeText(accept_transfer_stocks_settings.this,error,Toast.LENGTH_LONG).show();
                }
            });
            subsThr.execute();
        }catch (Exception ex){
            Toast.makeText(this,ex.getMessage(),Toast.LENGTH_LONG).show();
        }
    }


    private void selectSub(){
        if (subObjects == null) return;
        CreateSubDialog(subObjects);
    }

    private void CreateSubDialog(final ArrayList<SubsData> subs){
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        final CharSequence[] choiceList = new String[subs.size()];
        // -1 makes setSingleChoiceItems start with no item checked. This happens when no warehouse
        // is set or it is not in the list.
        int selectedIndex = -1;
        for (int i = 0; i < subs.size(); i++){
            if (warehouse != null && subs.get(i).getId() == warehouse.getId()){
                selectedIndex = i;
            }
            choiceList[i] = subs.get(i).getName();
        }
        builder.setTitle(getString(R.string.txt_warehouse_choice));
        // The choice only updates the field and the label. It reaches GlobalSettings on back or on
        // pause.
        builder.setSingleChoiceItems(choiceList, selectedIndex, (dialog, which) -> {
            SubsData selectedSub = subs.get(which);
            warehouse = selectedSub;
            warehouseSetting_text.setText(selectedSub.getName());
            dialog.dismiss();
        });
        AlertDialog alert = builder.create();
        alert.show();
    }

    @Override
    public void onClick(View v) {
        if (this.btnBack.getId() == v.getId()) {
            try{
                // If saving throws, the error dialog is shown and the screen stays open.
                saveSettings();
                finish();
            }catch (Exception ex){
                CustomDialogs.showErrorMessage(this,ex.getMessage());
            }

        } else if (this.warehouseSetting.getId() == v.getId() || this.warehouseSetting_text.getId() == v.getId()){
            selectSub();
        }
    }

    @Override
    public void onCheckedChanged(RadioGroup group, int checkedId) {
        if (group.getId() == orderBy.getId()){
            if (checkedId == R.id.orderByName)
                orderByint = 0;
            else if(checkedId == R.id.orderByLocation)
                orderByint = 1;
            else if(checkedId == R.id.orderByBarcode)
                orderByint = 2;
        }
    }

    @Override
    protected void onPause() {
        // Saving on pause also keeps choices when the screen is left some other way than the back
        // button.
        super.onPause();
        saveSettings();
    }

    private int getorderByRadioId(int order){
        // Orders 1 and 2 map to their own radio buttons, and any other value falls back to sort by
        // name.
        int id = R.id.orderByName;
        switch (order){
            case 1: id = R.id.orderByLocation; break;
            case 2: id = R.id.orderByBarcode; break;
        }
        return id;
    }
}
