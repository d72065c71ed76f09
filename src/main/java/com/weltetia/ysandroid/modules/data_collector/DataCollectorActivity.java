/*
 * Hosts the data collector screen: a side drawer menu, a terminal-mode switch saved in shared
 * preferences, and a DataCollectorFragment that does the document work. Everything sent to the
 * fragment passes through sendMessageToFragment as one of the integer codes below plus an optional
 * payload, and the fragment answers through OnMessageReceived. Scanner events arrive from
 * EventManager on the main thread and are forwarded only while the activity is started. onCreate
 * must create the fragment and set messenger before anything reaches it; until then messages are
 * dropped.
 */
package com.weltetia.ysandroid.modules.data_collector;

import android.content.SharedPreferences;
import android.os.Bundle;
import android.util.Log;
import android.view.Gravity;
import android.view.View;
import android.widget.AdapterView;
import android.widget.CompoundButton;
import android.widget.ListView;
import android.widget.Switch;
import android.widget.TextView;
import android.widget.Toast;

import androidx.drawerlayout.widget.DrawerLayout;
import androidx.fragment.app.FragmentActivity;

import com.weltetia.ysandroid.EventManager;
import com.weltetia.ysandroid.R;
import com.weltetia.ysandroid.adapters.AdapterWithDescription;
import com.weltetia.ysandroid.data_types.adapters.RowWithDescription;
import com.weltetia.ysandroid.data_types.data_collector.CollectedItem;
import com.weltetia.ysandroid.fragments.data_collector.DataCollectorFragment;
import com.weltetia.ysandroid.interfaces.Messenger;
import com.weltetia.ysandroid.menus.BasicItemPopupMenu;

import java.util.ArrayList;

import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

public class DataCollectorActivity extends FragmentActivity
        implements AdapterView.OnItemClickListener, Messenger, CompoundButton.OnCheckedChangeListener {

    /**
     * Message codes shared with the fragment; a code can travel either way, e.g. BARCODE_MESSAGE
     * carries a scan event to the fragment and a CollectedItem back.
     */
    public final static int BARCODE_MESSAGE = 100;
    public final static int EDIT_SELECTED_ITEM = 101;
    public final static int DELETE_SELECTED_ITEM = 102;
    public final static int CANCEL_DOCUMENT = 103;
    public final static int TERMINAL_MODE_UPDATED = 105;

    /**
     * Maps a drawer row index to an action, so the order must match the
     * R.array.data_collector_side_menu entries: row 0 cancels, row 1 exits, any other row does
     * nothing.
     */
    private enum MENU_ITEM{
        NONE, CANCEL, EXIT;
        static MENU_ITEM getAsMenuItem(int row) {
            switch (row){
                case 0: return CANCEL;
                case 1: return EXIT;
                default: return NONE;
            }
        }
    }

    private ListView menuDrawer = null;
    private DrawerLayout drawerLayout = null;
    private Switch terminalMode;

    private Messenger messenger = null;

    /**
     * Cleared in onStop while the EventManager subscription lasts until onDestroy, so scans that
     * arrive while the screen is stopped are dropped rather than forwarded.
     */
    private boolean isActivityActive = true;


    @Override
    protected void onStart() {
        super.onStart();
        isActivityActive = true;

        EventManager.Subscribe(this);
    }

    @Override
    protected void onStop() {
        // Persists the switch on every stop so the next onCreate restores it.
        saveSettingsToIni();
        super.onStop();
        isActivityActive = false;
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();

        EventManager.Unsubscribe(this);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.data_collector_activity);

        this.drawerLayout = findViewById(R.id.data_collector_drawer_layout);
        this.menuDrawer = findViewById(R.id.data_collector_menu_drawer);
        this.menuDrawer.setOnItemClickListener(this);
        this.terminalMode = findViewById(R.id.data_collector_terminal_mode);
        this.terminalMode.setOnCheckedChangeListener(this);

        final TextView moduleName = findViewById(R.id.data_collector_module_name);
        moduleName.setText(R.string.DataCollector);

        // The switch listener is already attached, so a restored value that differs from the
        // layout default fires onCheckedChanged; messenger is still null at that point, so that
        // message is discarded. Loading before the intent extra is written means the extra holds
        // the restored value.
        loadSettingsFromIni();

        //save terminal mode to intent data
        getIntent().putExtra("TerminalMode", this.terminalMode.isChecked());

        final DataCollectorFragment fragment = new DataCollectorFragment();
        getFragmentManager()
                .beginTransaction()
                .replace(R.id.data_collector_menu_frame, fragment)
                .commit();

        // From this assignment on, sendMessageToFragment delivers to the fragment instead of
        // ignoring messages.
        try{
            this.messenger = (Messenger) fragment;
        }catch (ClassCastException ex){
            throw new ClassCastException(getLocalClassName() + " must implement Messenger interface");
        }

        setupSideMenu();
    }

    @Override
    public void onItemClick(final AdapterView<?> parent, final View view, final int position, final long id) {
        // Only clicks from the drawer list are handled; after any row, including NONE, the drawer
        // closes.
        if(this.menuDrawer.getId() == parent.getId()){
            switch (MENU_ITEM.getAsMenuItem(position)){
                case EXIT:
                    finish();
                    break;
                case CANCEL:
                    sendMessageToFragment(CANCEL_DOCUMENT, null);
                    break;
            }

            this.drawerLayout.closeDrawer(Gravity.LEFT);
        }
    }

    @Override
    public void onCheckedChanged(final CompoundButton buttonView, final boolean isChecked) {
        // The new switch state goes to the fragment as a Boolean payload.
        if(this.terminalMode.getId() == buttonView.getId()){
            sendMessageToFragment(TERMINAL_MODE_UPDATED, this.terminalMode.isChecked());
        }
    }

    /**
     * Reports to logcat with the stack trace and to the user as a long toast.
     */
    private void logError(Exception ex){
        Log.e("Error", ex.getMessage(), ex);
        Toast.makeText(this, ex.getMessage(), Toast.LENGTH_LONG).show();
    }

    /**
     * EDIT is forwarded only for items with a quantity above zero, so a zero-quantity item can be
     * deleted but not edited from this menu; DELETE is always forwarded.
     */
    private void showPopupMenu(final CollectedItem data){
        final BasicItemPopupMenu popupMenu  = new BasicItemPopupMenu();
        popupMenu.createDialog(getSupportFragmentManager(), "simple_popup", (action) -> {
            switch (action){
                case EDIT:
                    if(data.getQuantity() > 0) {
                        sendMessageToFragment(EDIT_SELECTED_ITEM, data);
                    }
                    break;
                case DELETE:
                    sendMessageToFragment(DELETE_SELECTED_ITEM, data);
                    break;
            }
        });
    }

    private void loadSettingsFromIni(){
        // A missing key defaults to terminal mode on.
        final SharedPreferences prefs = getSharedPreferences(getString(R.string.data_collector_ini), MODE_PRIVATE);
        try{
            this.terminalMode.setChecked(prefs.getBoolean("TERMINAL_MODE", true));
        }catch (Exception ex){
            Log.d("ERROR", "Data collector - load settings: " + ex.getMessage());
        }
    }

    private void saveSettingsToIni(){
        final SharedPreferences prefs = getSharedPreferences(getString(R.string.data_collector_ini), MODE_PRIVATE);
        final SharedPreferences.Editor editor = prefs.edit();
        try {
            editor.putBoolean("TERMINAL_MODE", this.terminalMode.isChecked());
            editor.apply();
        }catch (Exception ex){
            Log.d("ERROR", "Data collector - save settings: " + ex.getMessage());
        }
    }

    private void sendMessageToFragment(final int message, final Object data) {
        if(this.messenger == null) return;

        this.messenger.OnMessageReceived(message, data);
    }

    /**
     * Rows pair captions and descriptions by index, so the description array needs at least as
     * many entries as the caption array; every row gets the same icon.
     */
    private void setupSideMenu() {
        final ArrayList<RowWithDescription> list = new ArrayList<>();
        final String[] captions = getResources().getStringArray(R.array.data_collector_side_menu);
        final String[] descriptions = getResources().getStringArray(R.array.data_collector_side_menu_description);
        for (int i = 0; i < captions.length; i++) {
            list.add(new RowWithDescription(captions[i], descriptions[i], R.drawable.ic_widgets_black_18dp));
        }

        final AdapterWithDescription adapter = new AdapterWithDescription(this, list);
        this.menuDrawer.setAdapter(adapter);
    }


    /**
     * Runs on the main thread, so the fragment may touch views; the whole event is forwarded, not
     * just its barcode.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onBarcodeEvent(final EventManager.BarcodeEvent event){
        //skip when the activity is stopped
        if(!this.isActivityActive) return;

        sendMessageToFragment(BARCODE_MESSAGE, event);
    }

    @Override
    public void OnMessageReceived(final int message, final Object data) {
        try {
            switch (message){
                case BARCODE_MESSAGE:
                    showPopupMenu((CollectedItem) data);
                    break;
                case EDIT_SELECTED_ITEM:
                    drawerLayout.openDrawer(Gravity.LEFT);
                    break;
            }
        }catch (Exception ex){
            logError(ex);
        }
    }
}
