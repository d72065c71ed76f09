/*
 * Runs the revision module screen, keeping its option widgets and a side menu in step with the
 * persisted settings in the RevisionSettings singleton. onCreate loads the settings, attaches
 * listeners, then sets each radio group, spinner and switch from the stored values, so each later
 * user change is written back through the matching setter. It places a RevisionFragment in the
 * content frame and builds the drawer rows from two parallel string arrays. Drawer clicks either
 * confirm and cancel the protocol through that fragment or finish the activity. Message 101 from
 * the Messenger interface opens the drawer.
 */
package com.weltetia.ysandroid.modules.revision;

import android.os.Bundle;
import android.view.Gravity;
import android.view.View;
import android.widget.AdapterView;
import android.widget.CompoundButton;
import android.widget.ListView;
import android.widget.RadioGroup;
import android.widget.Spinner;
import android.widget.Switch;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.drawerlayout.widget.DrawerLayout;

import com.weltetia.ysandroid.R;
import com.weltetia.ysandroid.adapters.AdapterWithDescription;
import com.weltetia.ysandroid.application.dialogs.CustomDialogs;
import com.weltetia.ysandroid.data_types.adapters.RowWithDescription;
import com.weltetia.ysandroid.interfaces.DialogEventListener;
import com.weltetia.ysandroid.interfaces.Messenger;

import java.util.ArrayList;

public class RevisionActivity extends AppCompatActivity implements Messenger,
        AdapterView.OnItemClickListener, RadioGroup.OnCheckedChangeListener,
        CompoundButton.OnCheckedChangeListener, AdapterView.OnItemSelectedListener {

    private ListView menuDrawer = null;
    private DrawerLayout drawerLayout = null;

    private TextView txtModuleName;
    private TextView exit_activity;

    private RadioGroup radioInputMode;
    private Spinner spinnerPrice;
    private Switch switchFilterOperator;
    private Switch switchFilterDeviceName;
    private Switch switchShowOnlyStocksWithDifference;

    @Override
    protected void onStop() {
        super.onStop();
    }

    @Override
    protected void onStart() {
        super.onStart();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.module_revision_activity);

        // init must come before the widget setup below, because every initial value is read from
        // the singleton and the listeners, already attached, may call setters that need the
        // preferences loaded here.
        RevisionSettings.getInstance().init(this);

        txtModuleName = (TextView)findViewById(R.id.revision_module_name);
        txtModuleName.setText(R.string.module_revision_title);

        radioInputMode = (RadioGroup)findViewById(R.id.radioInputMode);
        // The listener is attached before check(), so the initial check can dispatch
        // onCheckedChanged, which writes the stored mode back unchanged.
        radioInputMode.setOnCheckedChangeListener(this);
        radioInputMode.check(RevisionSettings.getInstance().getInputMode() == RevisionSettings.InputMode.STANDARD ? R.id.radioStandardMode : R.id.radioTerminalMode );

        spinnerPrice = (Spinner)findViewById(R.id.spinnerPrice);
        spinnerPrice.setOnItemSelectedListener(this);
        // The selection callback fires after this, and onItemSelected stores the same index again.
        spinnerPrice.setSelection(RevisionSettings.getInstance().getPriceSpinnerIndex());

        switchFilterOperator = (Switch)findViewById(R.id.switchFilterOperator);
        switchFilterOperator.setOnCheckedChangeListener(this);
        switchFilterOperator.setChecked(RevisionSettings.getInstance().isFilterOperator());

        switchFilterDeviceName = (Switch)findViewById(R.id.switchFilterDeviceName);
        switchFilterDeviceName.setOnCheckedChangeListener(this);
        switchFilterDeviceName.setChecked(RevisionSettings.getInstance().isFilterDeviceName());

        switchShowOnlyStocksWithDifference = (Switch)findViewById(R.id.switchShowOnlyStocksWithDifference);
        switchShowOnlyStocksWithDifference.setOnCheckedChangeListener(this);
        // For this switch the callback also refreshes the fragment's stock list, but only when a
        // fragment instance exists.
        switchShowOnlyStocksWithDifference.setChecked(RevisionSettings.getInstance().getShowOnlyStocksWithDifference());

        drawerLayout = (DrawerLayout)findViewById(R.id.revision_drawer_layout);

        menuDrawer = (ListView)findViewById(R.id.revision_menu_drawer);

        exit_activity = (TextView)findViewById(R.id.exit_activity);

        menuDrawer.setOnItemClickListener(this);

        exit_activity.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                finish();

            }
        });

        // replace() leaves exactly one fragment in the frame, even when a restored one is already
        // there after recreation.
        RevisionFragment fragment = new RevisionFragment();
        getFragmentManager().beginTransaction().replace(R.id.revision_menu_frame, fragment).commit();

        setupSideMenu();
    }

    /**
     * Row i pairs titles[i] with text[i]. The description array needs at least as many entries as
     * the titles array, or the loop throws. With two titles, rows 0 and 1 map to the cancel and
     * exit cases in onItemClick.
     */
    private void setupSideMenu() {
        ArrayList<RowWithDescription> menuItems = new ArrayList<>();

        String[] titles = getResources().getStringArray(R.array.module_revision_side_menu);
        String[] text = getResources().getStringArray(R.array.module_revision_side_menu_description);
        for (int i = 0; i < titles.length; i++) {
            menuItems.add(new RowWithDescription(titles[i], text[i], R.drawable.ic_widgets_black_18dp));
        }
        AdapterWithDescription adapterDrawer = new AdapterWithDescription(this, menuItems);
        menuDrawer.setAdapter(adapterDrawer);
    }

    @Override
    public void OnMessageReceived(int message_number, Object object) {
        // Only 101 is acted on; any other number is ignored.
        switch (message_number) {

            // request to open the side menu
            case 101:
                drawerLayout.openDrawer(Gravity.LEFT);
                break;

            default:
                break;
        }
    }

    @Override
    public void onPointerCaptureChanged(boolean hasCapture) {

    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        // This guard limits the handling to clicks from the side menu list.
        if (menuDrawer.getId() == parent.getId()) {
            switch (position) {

                // Row 0 asks for confirmation first. cancelProtocol runs only on the positive
                // answer, and the negative answer does nothing.
                case 0:
                    CustomDialogs.showQuestionDialog(this, "", getString(R.string.protocol_cancel_question), getString(R.string.yes), getString(R.string.no), new DialogEventListener() {
                        @Override
                        public void onPositiveClick(Object data) {

                            RevisionFragment.getInstance().cancelProtocol();

                        }

                        @Override
                        public void onNegativeClick() {

                        }
                    });
                    break;

                // Row 1 finishes the activity, the same as the exit_activity view.
                case 1:
                    finish();
                    break;
            }

            // The drawer closes for every position, including ones with no case, and it does so
            // right after a dialog is shown rather than after it is answered.
            drawerLayout.closeDrawer(Gravity.LEFT);
        }
    }

    @Override
    public void onCheckedChanged(RadioGroup group, int checkedId) {
        // A checked id other than the two mode buttons leaves the stored mode unchanged.
        if (group.getId() == radioInputMode.getId()){
            if (checkedId == R.id.radioStandardMode) {
                RevisionSettings.getInstance().setInputMode(RevisionSettings.InputMode.STANDARD);
            }
            else if (checkedId == R.id.radioTerminalMode) {
                RevisionSettings.getInstance().setInputMode(RevisionSettings.InputMode.TERMINAL);
            }
        }
    }

    @Override
    public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
        // One listener serves all three switches, so the view id selects which setting is written.
        if (buttonView.getId() == switchFilterOperator.getId()) {
            RevisionSettings.getInstance().setFilterOperator(isChecked);
        }
        else if (buttonView.getId() == switchFilterDeviceName.getId()) {
            RevisionSettings.getInstance().setFilterDeviceName(isChecked);
        }
        else if(buttonView.getId() == switchShowOnlyStocksWithDifference.getId()) {
            RevisionSettings.getInstance().setShowOnlyStocksWithDifference(isChecked);

            // The null check covers the case where no fragment instance exists yet, for example
            // when the initial setChecked in onCreate fires this callback.
            if (RevisionFragment.getInstance() != null)
                RevisionFragment.getInstance().refreshStockList();
        }
    }

    @Override
    public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
        if (parent.getId() == spinnerPrice.getId()) {
            // The spinner position is persisted so that the next onCreate restores it through
            // setSelection.
            RevisionSettings.getInstance().setPriceSpinnerIndex(spinnerPrice.getSelectedItemPosition());
        }
    }

    @Override
    public void onNothingSelected(AdapterView<?> parent) {

    }
}
