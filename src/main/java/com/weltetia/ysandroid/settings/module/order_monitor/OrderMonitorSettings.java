/*
 * Lets the user edit the order monitor settings held in GlobalSettings: three order status
 * checkboxes, a work place per status chosen through a spinner and through a multi-choice dialog,
 * and two maximum font sizes. On creation, initView fetches the work place list on a background
 * task and waits on the UI thread until it returns. It then builds the spinners and the parallel
 * id and name arrays from that list, and loadOrderMonitorSettings fills the widgets from the
 * stored values. Spinner listeners and checkbox clicks keep the fields and enabled states in step,
 * while the multi-choice dialogs write their JSON id arrays straight to GlobalSettings on OK.
 * Everything else is saved, and all settings persisted, each time the activity pauses.
 */
package com.weltetia.ysandroid.settings.module.order_monitor;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.Spinner;
import android.widget.Toast;

import androidx.fragment.app.FragmentActivity;

import com.weltetia.ysandroid.MethodProxy;
import com.weltetia.ysandroid.R;
import com.weltetia.ysandroid.application.GlobalSettings;
import com.weltetia.ysandroid.application.dialogs.CustomDialogs;
import com.weltetia.ysandroid.application.dialogs.InfoDialog;
import com.weltetia.ysandroid.interfaces.ICallBack_Object;
import com.weltetia.ysandroid.settings.work_place;

import java.util.ArrayList;
import java.util.Objects;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Acts as the click listener for the back button, the three checkboxes and the three work place
 * buttons; onClick tells them apart by view id.
 */
public class OrderMonitorSettings extends FragmentActivity implements View.OnClickListener {
    private ImageView btnBack;
    private EditText goodsFontSize;
    private EditText orderInfoFontSize;
    private Spinner spnrWorkPlaceStatus0;
    private Spinner spnrWorkPlaceStatus1;
    private Spinner spnrWorkPlaceStatus2;
    private Button btnWorkPlaceStatus0;
    private Button btnWorkPlaceStatus1;
    private Button btnWorkPlaceStatus2;
    private CheckBox chbOrderStatus0;
    private CheckBox chbOrderStatus1;
    private CheckBox chbOrderStatus2;

    /**
     * One adapter per spinner, all backed by the same workPlaces list, so a given position means
     * the same entry in each spinner.
     */
    private ArrayAdapter<work_place> workPlaceAdapter0;
    private ArrayAdapter<work_place> workPlaceAdapter1;
    private ArrayAdapter<work_place> workPlaceAdapter2;

    /**
     * Holds the id 0 entry at index 0, followed by the fetched work places in the order they were
     * received.
     */
    private ArrayList<work_place> workPlaces;
    /**
     * Id of the work place each status spinner currently shows. The spinner listeners and
     * loadOrderMonitorSettings set it, and saveOrderMonitorSettings writes it back.
     */
    private Integer workPlaceStatus0;
    private Integer workPlaceStatus1;
    private Integer workPlaceStatus2;
    /**
     * Parallel arrays: index k holds the id and the name of the same fetched work place. They feed
     * the multi-choice dialogs and the button captions.
     */
    int[] workpaceIds;
    String[] workpaceNames;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.order_monitor_settings);
        // initView must run first, because loadOrderMonitorSettings reads the adapters and the
        // workPlaces list that it creates.
        initView();
        loadOrderMonitorSettings();
    }

    private void initView() {
        btnBack = findViewById(R.id.options_back_button);

        chbOrderStatus0 = findViewById(R.id.oprder_monitor_status_0);
        chbOrderStatus1 = findViewById(R.id.oprder_monitor_status_1);
        chbOrderStatus2 = findViewById(R.id.oprder_monitor_status_2);

        spnrWorkPlaceStatus0 = findViewById(R.id.status_0_spinner);
        spnrWorkPlaceStatus1 = findViewById(R.id.status_1_spinner);
        spnrWorkPlaceStatus2 = findViewById(R.id.status_2_spinner);

        btnWorkPlaceStatus0 = findViewById(R.id.status_0_button);
        btnWorkPlaceStatus1 = findViewById(R.id.status_1_button);
        btnWorkPlaceStatus2 = findViewById(R.id.status_2_button);

        goodsFontSize = findViewById(R.id.goods_max_font_size);
        orderInfoFontSize = findViewById(R.id.order_ifno_max_font_size);

        // Blocks until the fetch ends; the list always holds at least the id 0 entry, so both
        // arrays below have a length of zero or more.
        workPlaces = getWorkPlaces();

        // Ids and names of the work places, without the leading "all work places" entry
        workpaceIds = new int[workPlaces.size() - 1];
        workpaceNames = new String[workPlaces.size() - 1];
        // Index i - 1 relies on the id 0 entry being at index 0. With ids [0, 3, 7] in the list,
        // workpaceIds becomes [3, 7].
        for (int i = 0; i < workPlaces.size(); i++) {
            if (workPlaces.get(i).getId() != 0) {
                workpaceIds[i - 1] = workPlaces.get(i).getId();
                workpaceNames[i - 1] = workPlaces.get(i).getName();
            }
        }

        // Създайте адаптер за масив
        workPlaceAdapter0 = new ArrayAdapter<work_place>(this, android.R.layout.simple_spinner_dropdown_item, workPlaces);
        spnrWorkPlaceStatus0.setAdapter(workPlaceAdapter0);

        workPlaceAdapter1 = new ArrayAdapter<work_place>(this, android.R.layout.simple_spinner_dropdown_item, workPlaces);
        spnrWorkPlaceStatus1.setAdapter(workPlaceAdapter1);

        workPlaceAdapter2 = new ArrayAdapter<work_place>(this, android.R.layout.simple_spinner_dropdown_item, workPlaces);
        spnrWorkPlaceStatus2.setAdapter(workPlaceAdapter2);

        btnBack.setOnClickListener(this);
        btnWorkPlaceStatus0.setOnClickListener(this);
        btnWorkPlaceStatus1.setOnClickListener(this);
        btnWorkPlaceStatus2.setOnClickListener(this);

        // Each button caption comes from the JSON id array stored for its status. A stored string
        // that does not parse stops this block, so that button and any later ones keep their
        // layout text.
        try {
            SetWorkPlaceButtonText(new JSONArray(GlobalSettings.OrderMonitorSettings.getWorkPlaceStatus0Multichoice()), btnWorkPlaceStatus0);
            SetWorkPlaceButtonText(new JSONArray(GlobalSettings.OrderMonitorSettings.getWorkPlaceStatus1Multichoice()), btnWorkPlaceStatus1);
            SetWorkPlaceButtonText(new JSONArray(GlobalSettings.OrderMonitorSettings.getWorkPlaceStatus2Multichoice()), btnWorkPlaceStatus2);
        } catch (Exception e) {
        }

        chbOrderStatus0.setOnClickListener(this);
        chbOrderStatus1.setOnClickListener(this);
        chbOrderStatus2.setOnClickListener(this);


        // Selecting all on focus lets a new size be typed straight over the old one.
        goodsFontSize.setSelectAllOnFocus(true);
        orderInfoFontSize.setSelectAllOnFocus(true);

        spnrWorkPlaceStatus0.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                // The position indexes workPlaces directly because the adapter shows that same
                // list.
                workPlaceStatus0 = workPlaces.get(position).getId();
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {
            }
        });

        spnrWorkPlaceStatus1.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                workPlaceStatus1 = workPlaces.get(position).getId();
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {
            }
        });

        spnrWorkPlaceStatus2.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                workPlaceStatus2 = workPlaces.get(position).getId();
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {
            }
        });

    }

    /**
     * Builds a caption from the names of the ids in array, joined by " / " in workpaceNames order
     * rather than array order; ids missing from workpaceIds are skipped. With ids [3, 7, 9], names
     * [A, B, C] and array [9, 3], the text is "A / C". An empty array, or one holding only 0,
     * shows the all work places label. Any exception leaves the caption unchanged.
     */
    private void SetWorkPlaceButtonText(JSONArray array, Button button) {
        String result = "";

        try {
            if (array.length() == 0) {
                button.setText("Всички работни места");
            } else {
                for (int i = 0; i < workpaceNames.length; i++) {
                    for (int j = 0; j < array.length(); j++) {
                        if (workpaceIds[i] == array.getInt(j)) {
                            if (result != "") {
                                result += " / " + workpaceNames[i];
                            } else {
                                result += workpaceNames[i];
                            }
                            // Stops at the first match, so a repeated id in array adds its name
                            // only once.
                            break;
                        }
                    }
                }
                // A lone 0 is the id of the all work places entry, which has no slot in
                // workpaceIds, so result would be empty here.
                if (array.length() == 1 && array.getInt(0) == 0) {
                    button.setText("Всички работни места");
                } else {
                    button.setText(result);
                }


            }
        } catch (Exception e) {
        }
    }

    /**
     * Fetches the work place list as a JSON string in the background. getWorkPlaces waits on it
     * with get(), so the result is read there rather than in onPostExecute.
     */
    public class getWorkingPlaces extends AsyncTask<Long, Void, String> {

        private Exception exception;

        @Override
        protected String doInBackground(Long... params) {
            try {
                MethodProxy mt = MethodProxy.GetProxy();

                return mt.getWorkingPlaces();

            } catch (Exception e) {
                // On failure the exception is kept, and null is returned to the caller of get().
                this.exception = e;

                return null;
            }
        }

        @Override
        protected void onPostExecute(String result) {

        }
    }

    private ArrayList<work_place> getWorkPlaces() {
        ArrayList<work_place> result = new ArrayList<work_place>();
        // The id 0 entry is always first, also when the fetch fails. initView and
        // loadOrderMonitorSettings rely on it being at index 0.
        result.add(new work_place("Всички работни мест", 0));

        try {
            // execute().get() blocks the calling thread until the fetch finishes. Any failure,
            // including a null result, leaves only the id 0 entry.
            String jsonArrayString = new getWorkingPlaces().execute().get();

            if (jsonArrayString != "") {
                JSONArray placeArray = new JSONArray(jsonArrayString);
                // Each element must be an object with a string "name" and an int "id". A bad
                // element throws out of the loop, and the entries added before it stay in the
                // list.
                for (int i = 0; i < placeArray.length(); i++) {
                    JSONObject jbt = placeArray.getJSONObject(i);
                    result.add(new work_place(jbt.getString("name"), jbt.getInt("id")));
                }
            }
        } catch (Exception e) {

        }
        return result;
    }

    private void loadOrderMonitorSettings() {
        chbOrderStatus0.setChecked(GlobalSettings.OrderMonitorSettings.isStatus0());
        chbOrderStatus1.setChecked(GlobalSettings.OrderMonitorSettings.isStatus1());
        chbOrderStatus2.setChecked(GlobalSettings.OrderMonitorSettings.isStatus2());

        orderInfoFontSize.setText( String.valueOf(GlobalSettings.OrderMonitorSettings.getMaxOrderInfoFont()));
        goodsFontSize.setText(String.valueOf(GlobalSettings.OrderMonitorSettings.getMaxGoodsFont()));

        // A status that is off starts with its spinner disabled; onClick enables the spinner again
        // when the checkbox is ticked.
        if (!chbOrderStatus0.isChecked()) {
            spnrWorkPlaceStatus0.setEnabled(false);
        }

        if (!chbOrderStatus1.isChecked()) {
            spnrWorkPlaceStatus1.setEnabled(false);
        }

        if (!chbOrderStatus2.isChecked()) {
            spnrWorkPlaceStatus2.setEnabled(false);
        }

        Integer workPlaceStatus0Id = GlobalSettings.OrderMonitorSettings.getWorkPlaceStatus0();
        Integer workPlaceStatus1Id = GlobalSettings.OrderMonitorSettings.getWorkPlaceStatus1();
        Integer workPlaceStatus2Id = GlobalSettings.OrderMonitorSettings.getWorkPlaceStatus2();

        // Index 0 is selected first, so a stored id with no match, or a null one, leaves the
        // spinner on the all work places entry. workPlaceAdapter0 works for all three spinners
        // because the adapters share one list.
        spnrWorkPlaceStatus0.setSelection(workPlaceAdapter0.getPosition(workPlaces.get(0)));
        spnrWorkPlaceStatus1.setSelection(workPlaceAdapter0.getPosition(workPlaces.get(0)));
        spnrWorkPlaceStatus2.setSelection(workPlaceAdapter0.getPosition(workPlaces.get(0)));

        // Objects.equals compares the boxed ids by value, so a null stored id never matches. A
        // match sets the field directly instead of waiting for the listener.
        for (int i = 0; i < workPlaces.size(); i++) {
            if (Objects.equals(workPlaces.get(i).getId(), workPlaceStatus0Id)) {
                this.workPlaceStatus0 = workPlaces.get(i).getId();
                spnrWorkPlaceStatus0.setSelection(workPlaceAdapter0.getPosition(workPlaces.get(i)));
            }
            if (Objects.equals(workPlaces.get(i).getId(), workPlaceStatus1Id)) {
                this.workPlaceStatus1 = workPlaces.get(i).getId();
                spnrWorkPlaceStatus1.setSelection(workPlaceAdapter0.getPosition(workPlaces.get(i)));
            }
            if (Objects.equals(workPlaces.get(i).getId(), workPlaceStatus2Id)) {
                this.workPlaceStatus2 = workPlaces.get(i).getId();
                spnrWorkPlaceStatus2.setSelection(workPlaceAdapter0.getPosition(workPlaces.get(i)));
            }

        }

    }

    /**
     * Copies the checkbox states and the spinner-selected ids into the in-memory GlobalSettings;
     * onPause persists them afterwards.
     */
    private void saveOrderMonitorSettings() {
        GlobalSettings.OrderMonitorSettings.setStatus0(chbOrderStatus0.isChecked());
        GlobalSettings.OrderMonitorSettings.setStatus1(chbOrderStatus1.isChecked());
        GlobalSettings.OrderMonitorSettings.setStatus2(chbOrderStatus2.isChecked());

        GlobalSettings.OrderMonitorSettings.setWorkPlaceStatus0(workPlaceStatus0);
        GlobalSettings.OrderMonitorSettings.setWorkPlaceStatus1(workPlaceStatus1);
        GlobalSettings.OrderMonitorSettings.setWorkPlaceStatus2(workPlaceStatus2);

        // Font sizes are parsed last. Text that is not an integer keeps the stored font size.
        try {
            GlobalSettings.OrderMonitorSettings.setMaxGoodsFont(Integer.valueOf(goodsFontSize.getText().toString()));
        } catch (NumberFormatException e) {
        }
        try {
            GlobalSettings.OrderMonitorSettings.setMaxOrderInfoFont(Integer.valueOf(orderInfoFontSize.getText().toString()));
        } catch (NumberFormatException e) {
        }

    }

    /**
     * Shows an InfoDialog and, when the dialog invokes its callback, calls onClick with null if a
     * callback was given. A failure to show the dialog is only printed.
     */
    private void showMessage(String message_title, String message_text, final ICallBack_Object onClick) {
        try {

            InfoDialog id = new InfoDialog(this);
            id.show(message_title, message_text, () -> {
                if (onClick != null) {
                    onClick.CallMe(null);
                }
            });

        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public void onClick(View view) {
        // Views are told apart by id. Each checkbox enables or disables its own spinner to match
        // its new checked state.
        if (btnBack.getId() == view.getId()) {
            try {
                this.finish();
            } catch (Exception ex) {
                CustomDialogs.showErrorMessage(this, ex.getMessage());
            }
        } else if (view.getId() == chbOrderStatus0.getId()) {
            spnrWorkPlaceStatus0.setEnabled(chbOrderStatus0.isChecked());
        } else if (view.getId() == chbOrderStatus1.getId()) {
            spnrWorkPlaceStatus1.setEnabled(chbOrderStatus1.isChecked());
        } else if (view.getId() == chbOrderStatus2.getId()) {
            spnrWorkPlaceStatus2.setEnabled(chbOrderStatus2.isChecked());
        } else if (btnWorkPlaceStatus0.getId() == view.getId()) {
            try {
                // The last argument, 4, 5 or 6, tells the OK handler which status's stored array
                // and button to update. If the stored string fails to parse, no dialog opens.
                createMultiChoiceDialog(this, "Работни места",
                        workpaceIds, workpaceNames, new JSONArray(GlobalSettings.OrderMonitorSettings.getWorkPlaceStatus0Multichoice()), 4);
            } catch (Exception e) {
            }
        } else if (btnWorkPlaceStatus1.getId() == view.getId()) {
            try {
                createMultiChoiceDialog(this, "Работни места",
                        workpaceIds, workpaceNames, new JSONArray(GlobalSettings.OrderMonitorSettings.getWorkPlaceStatus1Multichoice()), 5);
            } catch (Exception e) {
            }
        } else if (btnWorkPlaceStatus2.getId() == view.getId()) {
            try {
                createMultiChoiceDialog(this, "Работни места",
                        workpaceIds, workpaceNames, new JSONArray(GlobalSettings.OrderMonitorSettings.getWorkPlaceStatus2Multichoice()), 6);
            } catch (Exception e) {
            }
        }
    }

    /**
     * Shows names as checkable items, pre-checks those whose id is in selected, and keeps the live
     * choice in newSelectedIds. With ids [3, 7, 9] and selected [7, 12], only 7 starts checked and
     * newSelectedIds starts as [7], so a stored id that is not in ids is dropped on OK. OK stores
     * the array for the status given by type_of_spinner and refreshes its button; Cancel leaves
     * the stored value as it was.
     */
    public void createMultiChoiceDialog(Context context, String title,
                                        final int[] ids, String[] names,
                                        JSONArray selected,
                                        int type_of_spinner){

        final JSONArray newSelectedIds = new JSONArray();
        boolean[] initItems = new  boolean[ids.length];

        for (int i = 0; i < ids.length; i++){
            for (int j = 0; j < selected.length(); j++) {
                try {
                    // The cast needs each stored element to be an Integer; any other value throws
                    // and is skipped.
                    if ((int) selected.get(j) == ids[i]) {
                        initItems[i] = true;
                        newSelectedIds.put(selected.get(j));
                    }
                } catch (Exception e) {
                    Toast.makeText(this,e.getMessage(), Toast.LENGTH_LONG);
                }
            }


        }

        AlertDialog.Builder builder = new AlertDialog.Builder(context);
        builder.setTitle(title);
        builder.setMultiChoiceItems(names, initItems,
                new DialogInterface.OnMultiChoiceClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which,
                                        boolean isChecked) {
                        if(isChecked){
                            // If the user checked the item, add it to the selected items
                            newSelectedIds.put(ids[which]);
                        } else if (newSelectedIds.length() != 0 ){
                            // Else, if the item is already in the array, remove it
                            for (int j=0; j< newSelectedIds.length(); j++) {
                                try{
                                    // Only the first occurrence of the unchecked id is removed.
                                    if ((int)newSelectedIds.get(j) == ids[which] ){
                                        // JSONArray.remove is available from API 19 (KITKAT);
                                        // below that level the id stays in the array.
                                        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.KITKAT) {
                                            newSelectedIds.remove(j);
                                        }
                                        break;
                                    }
                                } catch (Exception ex){

                                }
                            }

                        }
                    }
                });

        builder.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener(){
            @Override
            public void onClick(DialogInterface dialog, int id){
                // Pressing OK with nothing checked stores "[]", which SetWorkPlaceButtonText shows
                // as the all work places label.
                if (type_of_spinner == 4) {
                    GlobalSettings.OrderMonitorSettings.setWorkPlaceStatus0Multichoice(newSelectedIds.toString());
                    SetWorkPlaceButtonText(newSelectedIds, btnWorkPlaceStatus0);
                } else if (type_of_spinner == 5) {
                    GlobalSettings.OrderMonitorSettings.setWorkPlaceStatus1Multichoice(newSelectedIds.toString());
                    SetWorkPlaceButtonText(newSelectedIds, btnWorkPlaceStatus1);
                } else if (type_of_spinner == 6) {
                    GlobalSettings.OrderMonitorSettings.setWorkPlaceStatus2Multichoice(newSelectedIds.toString());
                    SetWorkPlaceButtonText(newSelectedIds, btnWorkPlaceStatus2);
                }
            } });

        builder.setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener(){
            @Override
            public void onClick(DialogInterface dialog, int id){} });

        AlertDialog dialog = builder.create();
        dialog.show();
    }

    @Override
    protected void onPause() {
        super.onPause();

        saveOrderMonitorSettings();
        GlobalSettings.SaveSettings(OrderMonitorSettings.this);
    }


}
