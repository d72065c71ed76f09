/*
 * Builds the stock-transfer screen. onCreate loads saved settings into the TransferStockSettings
 * singleton and binds two radio groups to it. It then blocks on GetAllowModuleExtraSettingsThread
 * for a JSON reply whose "extras" entries set urOrder (id 0) and urDirect (id 1); an error reply,
 * a failure or a lack of both rights shows a dialog and stops setup. Otherwise it picks the
 * close-method radio from the saved value and those rights, places TransferStockFragment and fills
 * the side menu. onCheckedChanged writes choices back, refusing close methods the user lacks, and
 * message 101 opens the drawer.
 */
package com.weltetia.ysandroid.modules.transfer_stock;

import android.app.Fragment;
import android.app.FragmentTransaction;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Log;
import android.view.Gravity;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.RadioGroup;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.drawerlayout.widget.DrawerLayout;

import com.weltetia.ysandroid.R;
import com.weltetia.ysandroid.adapters.AdapterWithDescription;
import com.weltetia.ysandroid.application.dialogs.CustomDialogs;
import com.weltetia.ysandroid.application.dialogs.InfoDialog;
import com.weltetia.ysandroid.data_types.adapters.RowWithDescription;
import com.weltetia.ysandroid.global_threads.GetAllowModuleExtraSettingsThread;
import com.weltetia.ysandroid.interfaces.DialogEventListener;
import com.weltetia.ysandroid.interfaces.Messenger;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

public class TransferStockActivity extends AppCompatActivity implements AdapterView.OnItemClickListener, Messenger, RadioGroup.OnCheckedChangeListener {

    private ListView menuDrawer = null;
    private DrawerLayout drawerLayout = null;

    private RadioGroup radioInputMode;
    private RadioGroup radioCloseMethod;

    /**
     * Set from extras id 0 and id 1; onCheckedChanged lets the REQUEST close method be kept only
     * when urOrder is true and DIRECT only when urDirect is true.
     */
    private boolean urOrder = false;
    private boolean urDirect = false;

    /**
     * Stays true until the permission checks in onCreate succeed, so the startup radio checks
     * revert forbidden choices silently instead of showing the no-access dialog; an early return
     * leaves it true.
     */
    private boolean firstEnter = true;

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
        setContentView(R.layout.module_transfer_stock_activity);

        // Must run before the radio setup, because getInputMode and getCloseMethod read the values
        // init loads from preferences.
        TransferStockSettings.getInstance().init(this);

        radioInputMode = findViewById(R.id.radioInputMode);
        // The listener is attached before check, so the initial selection passes through
        // onCheckedChanged and is stored again.
        radioInputMode.setOnCheckedChangeListener(this);
        radioInputMode.check((TransferStockSettings.getInstance().getInputMode() == TransferStockSettings.InputMode.STANDARD) ? R.id.radioStandardMode : R.id.radioTerminalMode);

        radioCloseMethod = findViewById(R.id.radioCloseMethod);
        // Attached before the checks below, so every programmatic selection is filtered by the
        // permission flags.
        radioCloseMethod.setOnCheckedChangeListener(this);

        try {
            AsyncTask task = new GetAllowModuleExtraSettingsThread(this, null).execute(7);
            // get() blocks the UI thread until the task ends. Any exception in this block,
            // including a null result, is caught by the outer catch, which shows it and closes
            // the screen.
            String result = (String) task.get();
            // An empty reply skips all permission handling, leaving both flags false, and setup
            // continues to the fragment and menu.
            if (result.length() != 0) {
                JSONObject resultJSON;
                try {
                    //converting the result of AsyncTask to JSONObject
                    resultJSON = new JSONObject(result);
                    // A reply without an "error" key throws here and lands in the catch below,
                    // which shows the raw reply but does not finish the activity.
                    if (resultJSON.getString("error").length() > 0) {
                        CustomDialogs.showInfoMessage(this, resultJSON.getString("error"), new InfoDialog.InfoDialogListener() {
                            @Override
                            public void onDialogClick() {
                                TransferStockActivity.this.finish();
                            }
                        });
                        return;
                    }
                } catch (Exception ex) {
                    CustomDialogs.showErrorMessage(this, result);
                    return;
                }
                // An entry whose "value" is false leaves its flag false; ids other than 0 and 1
                // are ignored here.
                JSONArray extras = resultJSON.getJSONArray("extras");
                for (int i = 0; i < extras.length(); i++) {
                    JSONObject item = extras.getJSONObject(i);
                    if (item.getInt("id") == 0) {
                        if (item.getBoolean("value")) {
                            urOrder = true;
                        }
                    } else if (item.getInt("id") == 1) {
                        if (item.getBoolean("value")) {
                            urDirect = true;
                        }
                    }
                }

                if (!urOrder && !urDirect) {
                    CustomDialogs.showInfoMessage(this, "Нямате достъп за прехвърляне на стоки.", () -> TransferStockActivity.this.finish());
                    return;
                }
                else  {
                    // Each check re-enters onCheckedChanged, which can both revert the choice and
                    // rewrite the saved setting mid-loop. Example: saved DIRECT, extras [{id 0,
                    // true}, {id 1, false}]: id 0 checks Direct, which is reverted to Request and
                    // saved as REQUEST. Then id 1 sees REQUEST, checks Direct, and is reverted
                    // again, so Request ends selected.
                    for (int i = 0; i < extras.length(); i++) {
                        JSONObject item = extras.getJSONObject(i);
                        if (item.getInt("id") == 0) {
                            if ((TransferStockSettings.getInstance().getCloseMethod() == TransferStockSettings.CloseMethod.REQUEST) && item.getBoolean("value")) {
                                radioCloseMethod.check(R.id.radioCloseMethodRequest);
                                break;
                            }
                            else {
                                radioCloseMethod.check(R.id.radioCloseMethodDirect);
                            }
                        }
                        else if (item.getInt("id") == 1) {
                            if (TransferStockSettings.getInstance().getCloseMethod() == TransferStockSettings.CloseMethod.DIRECT && item.getBoolean("value")) {
                                radioCloseMethod.check(R.id.radioCloseMethodDirect);
                                break;
                            }
                            else {
                                radioCloseMethod.check(R.id.radioCloseMethodDirect);
                            }
                        }
                        else {
                            // Ids other than 0 and 1 select straight from the saved close method,
                            // still subject to the permission filter.
                            radioCloseMethod.check(TransferStockSettings.getInstance().getCloseMethod() == TransferStockSettings.CloseMethod.DIRECT ? R.id.radioCloseMethodDirect : R.id.radioCloseMethodRequest);
                        }
                    }
                }
            }
        } catch (Exception ignored) {
            // The exception's string form is shown and the activity finishes when the dialog is
            // dismissed; the drawer fields stay null.
            CustomDialogs.showInfoMessage(this, String.valueOf(ignored), () -> TransferStockActivity.this.finish());
            return;
        }

        // From here on, a refused close-method choice shows a dialog to the user.
        firstEnter = false;

        drawerLayout = findViewById(R.id.transfer_stock_drawer_layout);
        menuDrawer = findViewById(R.id.transfer_stock_menu_drawer);
        menuDrawer.setOnItemClickListener(this);

        TextView titleTextView = findViewById(R.id.transfer_stock_module_name);
        titleTextView.setText(R.string.TransferStock);

        // Create new fragment and transaction
        Fragment transferStockFragment = new TransferStockFragment();
        FragmentTransaction transaction = getFragmentManager().beginTransaction();
        // Replace whatever is in the fragment container view with this fragment
        transaction.replace(R.id.transfer_stock_menu_frame, transferStockFragment);
        // Commit the transaction
        transaction.commit();

        setupSideMenu();
    }

    /**
     * Pairs each title with the description at the same index, so the description array must be at
     * least as long as the titles array. Row order matters: onItemClick treats position 0 as
     * cancel-protocol and 1 as close.
     */
    private void setupSideMenu() {
        ArrayList<RowWithDescription> array = new ArrayList<>();
        String[] menuItemsStr = getResources().getStringArray(R.array.transfer_stock_side_menu);
        String[] menuDescriptionsStr = getResources().getStringArray(R.array.transfer_stock_side_menu_description);
        for (int i = 0; i < menuItemsStr.length; i++) {
            array.add(new RowWithDescription(menuItemsStr[i], menuDescriptionsStr[i], Integer.valueOf(R.drawable.ic_widgets_black_18dp)));
        }
        AdapterWithDescription adapter = new AdapterWithDescription(this, array);
        menuDrawer.setAdapter(adapter);
    }

    @Override
    public void onCheckedChanged(RadioGroup group, int checkedId) {
        if (group.getId() == radioInputMode.getId()) {
            if (checkedId == R.id.radioStandardMode) {
                TransferStockSettings.getInstance().setInputMode(TransferStockSettings.InputMode.STANDARD);
            }
            else if (checkedId == R.id.radioTerminalMode) {
                TransferStockSettings.getInstance().setInputMode(TransferStockSettings.InputMode.TERMINAL);
            }
        }
        else if (group.getId() == radioCloseMethod.getId()) {
            // Refusing a method moves the check to the other button, which re-enters this method
            // for it; nothing is stored for the refused choice.
            if (checkedId == R.id.radioCloseMethodDirect) {
                if (!urDirect) {
                    radioCloseMethod.check(R.id.radioCloseMethodRequest);
                    if (!firstEnter) {
                        CustomDialogs.showInfoMessage(this, "Нямате достъп до тази настройка.");
                    }
                }
                else {
                    TransferStockSettings.getInstance().setCloseMethod(TransferStockSettings.CloseMethod.DIRECT);
                }
            }
            else if (checkedId == R.id.radioCloseMethodRequest) {
                if (!urOrder) {
                    radioCloseMethod.check(R.id.radioCloseMethodDirect);
                    if (!firstEnter) {
                        CustomDialogs.showInfoMessage(this, "Нямате достъп до тази настройка.");
                    }
                }
                else {
                    TransferStockSettings.getInstance().setCloseMethod(TransferStockSettings.CloseMethod.REQUEST);
                }
            }
        }
    }

    //onItemClick Method for the Listview

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        // Position 0 asks for confirmation, then cancels through the fragment's static instance;
        // position 1 closes the screen. The drawer is closed in either case.
        if (menuDrawer.getId() == parent.getId()) {
            switch (position) {
                case 0: {
                    CustomDialogs.showQuestionDialog(this,
                            "",
                            this.getString(R.string.protocol_cancel_question),
                            this.getString(R.string.yes),
                            this.getString(R.string.no),
                            new DialogEventListener() {
                                @Override
                                public void onPositiveClick(Object data) {
                                    TransferStockFragment.getInstance().cancelProtocol();
                                }

                                @Override
                                public void onNegativeClick() {

                                }
                            });
                    break;
                }
                case 1: {
                    finish();
                    break;
                }
            }
            drawerLayout.closeDrawer(Gravity.LEFT);
        }
    }

    private void logError(Exception ex) {
        Log.e("Error", ex.getMessage(), ex);
        Toast.makeText(this, ex.getMessage(), Toast.LENGTH_LONG).show();
    }

    @Override
    public void OnMessageReceived(int messageSource, Object message) {
        // 101: request to open the side menu
        if (messageSource == 101) {
            // drawerLayout is still null when onCreate returned early, so the failure is logged
            // and toasted rather than thrown.
            try {
                drawerLayout.openDrawer(Gravity.LEFT);
            } catch (Exception e) {
                logError(e);
            }
        }
    }
}
