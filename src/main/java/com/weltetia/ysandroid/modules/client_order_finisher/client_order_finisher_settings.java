/*
 * Lets the user choose the warehouse, the kasa and the sort order for the order finisher, then
 * stores them in the global order-finisher settings. onCreate shows a progress dialog and loads
 * the warehouse list, with its kasas, on a background executor. When that returns, loadSettings
 * selects the stored choices, falling back to defaults. The warehouse and kasa are changed through
 * single-choice dialogs. The sort order is changed through a radio group. Settings are saved when
 * the back button is pressed, and also on pause if a warehouse and a kasa are both set.
 */
package com.weltetia.ysandroid.modules.client_order_finisher;

import android.app.AlertDialog;
import android.content.Context;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;
import android.widget.RadioGroup;
import android.widget.TextView;
import android.widget.Toast;

import androidx.fragment.app.FragmentActivity;

import com.weltetia.ysandroid.R;
import com.weltetia.ysandroid.SubsAndKasa;
import com.weltetia.ysandroid.application.GlobalSettings;
import com.weltetia.ysandroid.application.dialogs.CustomDialogs;
import com.weltetia.ysandroid.application.dialogs.ProgressDialog;
import com.weltetia.ysandroid.global_threads.IPrePosActions;
import com.weltetia.ysandroid.global_threads.SubsKasaThread;
import com.weltetia.ysandroid.kasadescr_info;

import java.util.ArrayList;

public class client_order_finisher_settings extends FragmentActivity implements View.OnClickListener, RadioGroup.OnCheckedChangeListener {

    /**
     * A static reference to the current activity, set in onCreate, which the progress dialog and
     * the loader callbacks use.
     */
    public static Context context;

    //View objecs
    private TextView warehouseSetting_text, kasaSetting_text;
    private ImageView btnBack, warehouseSetting,kasaSetting;
    private ProgressDialog progressDialog;
    private RadioGroup orderBy;

    /**
     * Filled only when the loader succeeds. Until then, opening the warehouse or kasa dialog has
     * no list to work with.
     */
    private static ArrayList<SubsAndKasa> subObjects;
    private static ArrayList<kasadescr_info> kasaObjects;
    private SubsAndKasa warehouse;
    private kasadescr_info kasa;
    private int orderByint;


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.client_order_finisher_settings);
        context = this;

        progressDialog = new ProgressDialog(context);
        initView();
        getSubs();

    }

    private void initView(){

        orderBy = findViewById(R.id.orderBy);
        orderBy.setOnCheckedChangeListener(this);

        btnBack = findViewById(R.id.options_back_button);
        btnBack.setOnClickListener(this);

        warehouseSetting_text = findViewById(R.id.warehouseSetting_text);
        warehouseSetting = findViewById(R.id.warehouseSetting);

        kasaSetting_text = findViewById(R.id.kasaSetting_text);
        kasaSetting = findViewById(R.id.kasaSetting);

        warehouseSetting.setOnClickListener(this);
        warehouseSetting_text.setOnClickListener(this);
        kasaSetting.setOnClickListener(this);
        kasaSetting_text.setOnClickListener(this);

    }

    private void getSubs() {
        try {

            // The callbacks run in the order PreAction, then PostAction or ErrorAction. Only
            // PostAction goes on to loadSettings, so after an error nothing is selected.
            new SubsKasaThread(this, new IPrePosActions<ArrayList<SubsAndKasa>>() {
                @Override
                public void PreAction() {
                    ProgressDialog.show(context, "Зареждане, моля изчакайте ...");
                }

                @Override
                public void PostAction(ArrayList<SubsAndKasa> objects) {
                    subObjects = objects;
                    ProgressDialog.hide();
                    loadSettings();
                }

                @Override
                public void ErrorAction(String error) {
                    ProgressDialog.hide();
                    Toast.makeText(client_order_finisher_settings.this, error, Toast.LENGTH_LONG).show();
                }
            }).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);

        } catch (Exception e) {
            Toast.makeText(this, e.getMessage(), Toast.LENGTH_LONG).show();
        }
    }

    private void loadSettings(){
     try {

         // The stored sort order must be read before check(), because the listener may overwrite
         // orderByint when the radio changes.
         orderByint = GlobalSettings.ClientOrderFinisherSettings.getOrderBy();
         orderBy.check(getorderByRadioId(orderByint));

         for (int i = 0; i < subObjects.size(); i++) {

             // A negative stored warehouse id means none has been saved, so the app's current sub
             // id is used instead. Otherwise the stored id is matched.
             if (GlobalSettings.ClientOrderFinisherSettings.getWarehouseId() < 0)
             {
                 if (subObjects.get(i).getId() == GlobalSettings.ysApp.getSubId()) {
                     warehouse = subObjects.get(i);
                     break;
                 }
             }else {
                 if (subObjects.get(i).getId() == GlobalSettings.ClientOrderFinisherSettings.getWarehouseId()) {
                     warehouse = subObjects.get(i);
                     break;
                 }
             }
         }

         // If no warehouse matched, warehouse is null here. The resulting exception is caught
         // below and shown as a toast.
         warehouseSetting_text.setText(warehouse.getName());
         setKasaText();

     }catch (Exception e){
         Toast.makeText(this, e.getMessage(), Toast.LENGTH_LONG).show();
     }
    }

    private void setKasaText(){

        // Stores the kasa list of the chosen warehouse so that the kasa dialog offers only that
        // warehouse's kasas.
        kasaObjects = warehouse.getKasadescr_info();

        for (int i = 0; i < warehouse.getKasadescr_info().size(); i++) {
            // With no stored kasa (a negative id), a kasa's getId is compared with the app's sub
            // id. With a stored kasa, the stored id is matched against getStk_id.
            if (GlobalSettings.ClientOrderFinisherSettings.getKasaId() < 0) {
                if (warehouse.getKasadescr_info().get(i).getId() == GlobalSettings.ysApp.getSubId()) {
                    kasa = warehouse.getKasadescr_info().get(i);
                    break;
                }
            }else {
                if (warehouse.getKasadescr_info().get(i).getStk_id() == GlobalSettings.ClientOrderFinisherSettings.getKasaId()) {
                    kasa = warehouse.getKasadescr_info().get(i);
                    break;
                }
            }
        }
        // Uses the first kasa when nothing matched. If the warehouse has no kasas, kasa stays null
        // and the text is left blank.
        if (kasa == null && !warehouse.getKasadescr_info().isEmpty())
            kasa = warehouse.getKasadescr_info().get(0);
        kasaSetting_text.setText(kasa != null ? kasa.getName() : "");
    }

    /**
     * Needs both warehouse and kasa to be non-null. When called from the back button, a missing
     * value throws, the error dialog shows and the screen stays open.
     */
    private void saveSettings(){

        //save on Storage
        GlobalSettings.ClientOrderFinisherSettings.setWarehouseId(warehouse.getId());
        GlobalSettings.ClientOrderFinisherSettings.setKasaId(kasa.getStk_id());
        // Saves the name shown in the text view, which setKasaText or selectKasa filled.
        GlobalSettings.ClientOrderFinisherSettings.setKasaName(kasaSetting_text.getText().toString());
        GlobalSettings.ClientOrderFinisherSettings.setOrderBy(orderByint);
        GlobalSettings.SaveSettings(this);
    }

    private void selectSub(ArrayList<SubsAndKasa> subObjects) {

        AlertDialog.Builder builder = new AlertDialog.Builder(this);

        String[] options = new String[subObjects.size()];
        // Defaults to the first entry when the current warehouse is not in the list.
        int selectedIndex = 0;

        for (int j = 0; j < subObjects.size(); j++) {
            if(subObjects.get(j).getId() == warehouse.getId())
                selectedIndex = j;
            options[j] = subObjects.get(j).getName();
        }

        builder.setTitle(getString(R.string.txt_warehouse_choice));
        builder.setSingleChoiceItems(options, selectedIndex, (di, i) -> {
            warehouse = subObjects.get(i);
            warehouseSetting_text.setText(warehouse.getName());
            // Clears the old kasa so that setKasaText picks one from the new warehouse rather than
            // keeping one from the previous warehouse.
            kasa = null;
            setKasaText();
            di.dismiss();

        });
        builder.create().show();
    }

    private void selectKasa(ArrayList<kasadescr_info> kasaObjects) {

        AlertDialog.Builder builder = new AlertDialog.Builder(this);

        String[] options = new String[kasaObjects.size()];
        int selectedIndex = 0;

        for (int j = 0; j < kasaObjects.size(); j++) {
            // Marks the current kasa by stock id. When no kasa is set, the first entry is marked.
            if(kasa != null && kasaObjects.get(j).getStk_id() == kasa.getStk_id())
                selectedIndex = j;
            options[j] = kasaObjects.get(j).getName();
        }

        builder.setTitle(getString(R.string.txt_warehouse_choice));
        builder.setSingleChoiceItems(options, selectedIndex, (di, i) -> {
            kasa = kasaObjects.get(i);
            kasaSetting_text.setText(kasa.getName());
            di.dismiss();

        });
        builder.create().show();
    }

    @Override
    public void onClick(View view) {
        // The back button saves first and closes only if the save succeeds.
        if (btnBack.getId() == view.getId()) {
            try {
                saveSettings();
                this.finish();
            } catch (Exception e) {
                CustomDialogs.showErrorMessage(this,e.getMessage());
            }
        }
        else if(warehouseSetting.getId() == view.getId() || warehouseSetting_text.getId() == view.getId()){
            selectSub(subObjects);
        }else  if (kasaSetting.getId() == view.getId() || kasaSetting_text.getId() == view.getId()){
            selectKasa(kasaObjects);
        }
    }


    @Override
    public void onCheckedChanged(RadioGroup radioGroup, int i) {
        if (radioGroup.getId() == orderBy.getId()) {
            // Maps each radio to its stored sort code: insert 3, name 0, location 1, group 4.
            // getorderByRadioId maps the codes back the other way.
            if (i == R.id.orderByInsert){
                orderByint = 3;
            }else  if (i == R.id.orderByName){
                orderByint = 0;
            }else if (i == R.id.orderByLocation){
                orderByint = 1;
            }else  if (i == R.id.orderByGroup){
                orderByint = 4;
            }
        }
    }


    @Override
    protected void onPause() {
        super.onPause();
        // Settings are saved whenever the screen pauses once a warehouse and kasa are set, so
        // changes persist even without the back button.
        if (warehouse != null && kasa != null)
            saveSettings();
    }


    private int getorderByRadioId(int i)
    {
        // Reverses onCheckedChanged. Codes without a radio of their own, such as 2, fall through
        // to the group radio.
        switch (i)
        {
            case 0:
            {
                return R.id.orderByName;
            }
            case 1:
            {
                return R.id.orderByLocation;
            }
            case 3:
            {
                return R.id.orderByInsert;
            }
            case 4:
            {
                return R.id.orderByGroup;
            }
        }
        return R.id.orderByGroup;
    }
}
