/*
 * Shows the tables of one saloon in a grid and reacts to taps in one of two modes, chosen by the
 * static isSettings. With -1 (selling) a tap opens the table for sale through SellData and the
 * sell_groups_src activity. With 1 or 2 a tap toggles the table in a JSON list of active tables,
 * which is saved to GlobalSettings and SharedPreferences. Table lists come from MethodProxy in
 * AsyncTasks and are posted to the adapter on the main looper. Tables held by another user are
 * first checked with the server in GetUserAccessThread. While the fragment is resumed, a broadcast
 * receiver reloads the tables or resets the active list.
 */
package com.weltetia.ysandroid.modules.sale;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Vibrator;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.GridView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.fragment.app.Fragment;

import com.weltetia.ysandroid.EmenuOrders;
import com.weltetia.ysandroid.LoginActivity;
import com.weltetia.ysandroid.MethodProxy;
import com.weltetia.ysandroid.R;
import com.weltetia.ysandroid.application.GlobalSettings;
import com.weltetia.ysandroid.application.dialogs.CustomDialogs;
import com.weltetia.ysandroid.application.dialogs.ProgressDialog;
import com.weltetia.ysandroid.application.models.TablesData;
import com.weltetia.ysandroid.application.models.TablesReturnData;
import com.weltetia.ysandroid.general_adapters.Adapter_SellTables;
import com.weltetia.ysandroid.interfaces.DialogEventListener;
import com.weltetia.ysandroid.modules.sale.common.handleDocStatus3;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class SaloonFragment extends Fragment {
    private static ArrayList<Saloons> saloons;
    /**
     * Static, so it is shared by every instance, and each constructor call overwrites it. -1 means
     * selling mode; 1 and 2 select the e-menu and order-monitor active-table lists.
     */
    public static int isSettings;
    private int saloonId;
    private final int buffSize = 0;
    /**
     * Source list that tap handlers index by grid position, so it must hold the same items in the
     * same order as the adapter.
     */
    private TablesReturnData table_data;
    private SaloonTableAdapter adapter;
    /**
     * Parsed active-table list; each entry is an object with a single "table_id" key.
     */
    private JSONArray ActiveTables;

    private final boolean recieveMessage = true;
    private final boolean isSyncReady = false;
    private int isSavingSettings;
    private GridView tableGrid;
    private Vibrator vibrator;
    private MessageReceiver receiver;
    private View rootView;
    private final int VIBRATION_INTERVAL = 100;
    private Activity mActivity = null;
    /**
     * Copy handed to the adapter; it is refilled together with table_data so positions stay
     * aligned.
     */
    private ArrayList<TablesData> tablesData;

    public SaloonFragment() {
        // Passes the current static mode back in, so a fragment the system recreates keeps the
        // mode, and starts with an empty table list that the next reload fills.
        this(0, isSettings, new TablesReturnData(new ArrayList<>(), ""));
    }

    public SaloonFragment(int selectedId, int isSettings, TablesReturnData tables) {
        this.saloonId = selectedId;
        // Kept in the arguments, so a fragment restored by the system reloads the same saloon.
        Bundle args = new Bundle();
        args.putInt("saloonId", selectedId);
        setArguments(args);
        SaloonFragment.isSettings = isSettings;
        table_data = tables;

    }

    private void updateData() {
        // The server call runs on the thread-pool executor; its result is applied in
        // TablesThread.onPostExecute.
        new TablesThread(rootView.getContext()).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, saloonId);

    }

    private void fillDataFromSaloon() {

        // Called from a worker thread in onCreateView, so it only prepares the list and leaves the
        // adapter work to updateAdapterView.
        tablesData = new ArrayList<>();
        tablesData.addAll(table_data.getData());
        updateAdapterView();

    }

    private void updateAdapterView() {
        // Posts to the main looper because callers can run on worker threads, and the adapter and
        // grid may only be changed on the UI thread.
        Handler mainHandler = new Handler(Looper.getMainLooper());
        Runnable myRunnable = new Runnable() {
            @Override
            public void run() {
                adapter.clear();
                adapter.addAll(tablesData);
                adapter.notifyDataSetChanged();
                tableGrid.invalidate();
            }
        };
        mainHandler.post(myRunnable);
    }

    /**
     * A notification call (true) only resets tablesData; false also clears the position list and
     * starts a server reload. In the settings modes it then rereads the saved active list, so the
     * hint count matches what is stored.
     */
    public void getData(boolean isNotification) {
        tablesData = new ArrayList<>();
        if (!isNotification) {
            // Cleared at once, so taps made before the reload arrives see size 0 and are ignored
            // by the click listener's size check.
            table_data.getData().clear();
            new Thread(new Runnable() {
                @Override
                public void run() {
                    updateData();
                }
            }).start();
        }
        if (isSettings != -1)
            getTablesFromSettings(isSettings);
    }

    /**
     * lastHandlerId is the table's current handler; 0 means nobody holds it. In selling mode the
     * table is opened, and in the settings modes it is toggled in the active list.
     */
    private void OpenTable(final int position, final Context ctx, final int lastHandlerId) {
        if (isSettings == -1) {
            // Tables with document status 3 go to handleDocStatus3 instead; a positive answer
            // reloads the saloon.
            if (table_data.getData().get(position).getClose_document() == 3) {

                handleDocStatus3.handle(ctx, String.valueOf(table_data.getData().get(position).getTotalSum()), table_data.getData().get(position).getId(), table_data.getData().get(position).getDoc_id(), new DialogEventListener() {
                    @Override
                    public void onPositiveClick(Object data) {
                        getData(false);
                    }

                    @Override
                    public void onNegativeClick() {

                    }
                });
                return;
            }
            // Selling needs the product groups loaded at login; until then a toast is shown and
            // the method returns before the progress dialog is hidden.
            if (!LoginActivity.hasGroupsLoaded) {

                Toast.makeText(mActivity, "Синхронизиране на групи и стоки. Моля изчакайте...", Toast.LENGTH_SHORT).show();

                return;
            } else if (GlobalSettings.ysApp.getLogin_UserId() != lastHandlerId && lastHandlerId > 0) {
                String str = String.format(ctx.getString(R.string.war_restaurant_not_ur_table), table_data.getData().get(position).getHandlerName());
                CustomDialogs.showQuestionDialog(ctx, "Внимание", str, "ДА", "НЕ",
                        new DialogEventListener() {
                            @Override
                            public void onPositiveClick(Object data) {
                                // Selects the table in SellData and resets the group stack to the
                                // root entry (-1). The groups activity starts only if SellData now
                                // holds table info.
                                SellData.SetTableData(rootView.getContext(), table_data.getData().get(position).getId(), table_data.getData().get(position).getName(), table_data.getData().get(position).getHandlerId(), table_data.getData().get(position).getTotalSum());
                                SellData.groupsStack.clear();
                                SellData.groupsStack.add(new SellDataInfo(-1, "Групи"));
                                boolean isSellEmpty = SellData.getTableInfo() == null;
                                if (!isSellEmpty) {
                                    ProgressDialog.hide();
                                    Intent tmpIntent = new Intent(ctx, sell_groups_src.class);
                                    startActivity(tmpIntent);
                                }
                            }

                            @Override
                            public void onNegativeClick() {
                            }
                        });
            } else {

                SellData.SetTableData(rootView.getContext(), table_data.getData().get(position).getId(), table_data.getData().get(position).getName(), table_data.getData().get(position).getHandlerId(), table_data.getData().get(position).getTotalSum());
                SellData.groupsStack.clear();
                SellData.groupsStack.add(new SellDataInfo(-1, "Групи"));
                boolean isSellEmpty = SellData.getTableInfo() == null;
                if (!isSellEmpty) {
                    ProgressDialog.hide();
                    Intent tmpIntent = new Intent(ctx, sell_groups_src.class);
                    startActivity(tmpIntent);
                }
            }
            // Runs right after the question dialog is shown, not after the answer.
            ProgressDialog.hide();
        } else {
            // Rereads the saved list first, so the toggle works on the latest stored state and not
            // on a stale copy.
            getTablesFromSettings(isSettings);
            setActiveTable(position, ctx, isSettings);
        }
    }

    public void resetActiveTableSettings() {
        try {
            // Clears the list for the current mode, sets the hint count to 0 and saves the empty
            // array.
            ActiveTables = new JSONArray("[]");
            sell_activity_src.settingsHints(ActiveTables.length());
            SaveActiveTables(rootView.getContext(), ActiveTables, isSettings);
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * Reads the list saved for mode 1 or 2. For any other mode the string is not filled from
     * settings, and parse errors are only logged, leaving ActiveTables as it was.
     */
    public void getTablesFromSettings(int mIsSettings) {
        String activeTables = "";
        if (mIsSettings == 1)
            activeTables = GlobalSettings.RestaurantGeneralSettings.getActiveEmenuTables();
        if (mIsSettings == 2)
            activeTables = GlobalSettings.RestaurantGeneralSettings.getActiveOrderMonitorTables();
        try {
            ActiveTables = new JSONArray(activeTables);
            sell_activity_src.settingsHints(ActiveTables.length());
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * Toggles the tapped table in ActiveTables. Trace with [5,7]: tapping 9 copies 5, inserts 9
     * after it, then copies 7, and saves [5,9,7]. Tapping 5 finds it at index 0, removes it, saves
     * [7] and marks isRemoved false, so the final save is skipped.
     */
    public void setActiveTable(int position, Context ctx, int mIsSettings) {
        int newId = table_data.getData().get(position).getId();
        JSONArray json = new JSONArray();
        boolean isInserted = false;
        boolean isRemoved = true;
        try {
            // Each existing entry is copied into json; a match removes it from ActiveTables and
            // saves the shortened array at once.
            for (int y = 0; y < ActiveTables.length(); y++) {
                try {
                    json.put(ActiveTables.getJSONObject(y));
                    try {
                        if (newId == ActiveTables.getJSONObject(y).getInt("table_id")) {
                            ActiveTables.remove(y);
                            SaveActiveTables(ctx, ActiveTables, mIsSettings);
                            isRemoved = false;
                        }
                        // The new row is added once, on the first pass where no match has been
                        // seen yet, so it lands after the first copied entry.
                        if (!isInserted && isRemoved) {
                            JSONObject row = new JSONObject();
                            row.put("table_id", newId);
                            json.put(row);
                            isInserted = true;
                        }
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }

            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        try {
            // With an empty list the loop never runs, so the row is added here; for an empty list,
            // tapping 9 saves [9].
            if ((ActiveTables == null || ActiveTables.length() == 0) && isRemoved) {
                JSONObject row = new JSONObject();
                row.put("table_id", newId);
                json.put(row);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        // Saves the grown list only when nothing was removed; a removal has already been saved
        // inside the loop.
        if (isRemoved) {
            SaveActiveTables(ctx, json, mIsSettings);
        }


    }


    /**
     * Writes the list into the in-memory GlobalSettings field and into SharedPreferences under the
     * key for the mode. commit() writes synchronously, and the adapter is then redrawn so
     * highlights follow the new list.
     */
    public void SaveActiveTables(Context ctx, JSONArray ActiveTables, int mIsSettings) {

        sell_activity_src.settingsHints(ActiveTables.length());
        String variableName = "";
        if (mIsSettings == 1)
            variableName = "ACTIVE_TABLES_EMENU";
        if (mIsSettings == 2)
            variableName = "ACTIVE_TABLES_ORDER_MONITOR";

        SharedPreferences sharedPref = ctx.getSharedPreferences(ctx.getString(R.string.settings_name), Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = sharedPref.edit();
        String settings = ActiveTables.toString();

        if (mIsSettings == 1)
            GlobalSettings.RestaurantGeneralSettings.setActiveEmenuTables(settings);
        if (mIsSettings == 2)
            GlobalSettings.RestaurantGeneralSettings.setActiveOrderMonitorTables(settings);

        editor.putString(variableName, settings);
        editor.commit();
        isSavingSettings = 1;

        adapter.notifyDataSetChanged();
    }

    @Override
    public void onAttach(@NonNull Context context) {
        super.onAttach(context);
        // Kept as an Activity for toasts and for registering the broadcast receiver in onResume.
        mActivity = (Activity) context;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // A non-null bundle means the fragment is being recreated, so the app-wide state saved in
        // onSaveInstanceState is restored first.
        if (savedInstanceState != null) {
            GlobalSettings.ysApp.restoreState(savedInstanceState);

            LoginActivity.isFirstOpen = false;

        }

        // The saved argument wins; the field value is only the fallback.
        saloonId = getArguments().getInt("saloonId", saloonId);
        rootView = inflater.inflate(R.layout.sell_tables_activity, container, false);
        vibrator = (Vibrator) container.getContext().getSystemService(Context.VIBRATOR_SERVICE);
        receiver = new MessageReceiver();
        initView();
        // Loads the tables passed to the constructor off the UI thread; the adapter refresh is
        // posted back to the main looper.
        new Thread(new Runnable() {
            @Override
            public void run() {
                fillDataFromSaloon();
            }
        }).start();
        return rootView;
    }


    @Override
    public void onSaveInstanceState(@NonNull Bundle outState) {
        // Adds the app-wide state to the bundle that onCreateView later hands to restoreState.
        super.onSaveInstanceState(GlobalSettings.ysApp.setState(outState, -1, ""));

    }

    private void initView() {
        tablesData = new ArrayList<>();

        // The adapter is created once and reused when the view is created again.
        if (adapter == null) {
            adapter = new SaloonTableAdapter(getContext(), 0, tablesData, rootView);
        }
        tableGrid = rootView.findViewById(R.id.sell_tables_listView);
        try {
            // Takes the column count from settings through its string form; any parse or lookup
            // failure falls back to 4 columns.
            tableGrid.setNumColumns(Integer.parseInt(String.valueOf(GlobalSettings.RestaurantGeneralSettings.getTablesColumnsCount())));
        } catch (Exception ex) {
            tableGrid.setNumColumns(4);
        }
        tableGrid.setOnItemClickListener((adapterView, view, position, l) -> {
            // Empty while a reload is pending, so taps are ignored then.
            if (table_data.getData().size() > 0) {
                int handlerId = table_data.getData().get(position).getHandlerId();
                // Free tables and the user's own tables open directly; a table held by someone
                // else first needs server permission.
                if (handlerId == 0 || handlerId == GlobalSettings.ysApp.getLogin_UserId()) {
                    OpenTable(position, rootView.getContext(), handlerId);
                } else {
                    ThreadInputOutputData data = new ThreadInputOutputData();
                    data.owner_id = handlerId;
                    data.owner_name = table_data.getData().get(position).getHandlerName();
                    data.position = position;
                    data.context = rootView.getContext();
                    GetUserAccessThread uat = new GetUserAccessThread(rootView.getContext());
                    uat.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, data);
                }
            }
        });

        tableGrid.setAdapter(adapter);
    }

    /**
     * Carries the tap (owner, position, context) into the background task and the permission
     * result or error back out; an empty error means the call succeeded.
     */
    private static class ThreadInputOutputData {
        boolean result = false;
        String error = "";
        String owner_name;
        int owner_id;
        int position;
        Context context;
    }

    private class GetUserAccessThread extends AsyncTask<ThreadInputOutputData, Void, ThreadInputOutputData> {
        private final Context context;
        private ThreadInputOutputData tableOwner;


        GetUserAccessThread(Context ctx) {
            context = ctx;
        }

        @Override
        protected ThreadInputOutputData doInBackground(ThreadInputOutputData... data) {
            tableOwner = data[0];
            try {
                MethodProxy request = MethodProxy.GetProxy();
                // Asks the server whether the logged-in user may take over a table from this
                // owner.
                data[0].result = request.canTakeTableFromOther(data[0].owner_id);
            } catch (Exception e) {
                e.printStackTrace();
                // The message becomes the error shown as a toast in onPostExecute.
                data[0].error = e.getMessage();
            }
            return data[0];
        }

        @Override
        protected void onPreExecute() {
        }

        @Override
        protected void onPostExecute(ThreadInputOutputData result) {
            if (result.error.compareTo("") != 0) {
                Toast.makeText(result.context, result.error, Toast.LENGTH_LONG).show();
                return;
            }
            // True when the owner is in the order-monitor user filter; read errors leave it false.
            boolean isInBrigada = false;
            try {
                JSONArray activeUsers = GlobalSettings.RestaurantGeneralSettings.getActiveUsersFilterOrderMonitor();
                for (int i = 0; i < activeUsers.length(); i++) {
                    if (activeUsers.getInt(i) == tableOwner.owner_id) {
                        isInBrigada = true;
                        break;
                    }
                }
            } catch (Exception e) {
            }

            //if no brigada is selected do not check for permissions
            if (!GlobalSettings.RestaurantGeneralSettings.getIsUserFilterOrderMonitor()) {
                isInBrigada = true;
            }

            // Allowed and in the filter opens the table, and allowed but outside the filter shows
            // the not-in-brigada message. When the server refuses, the settings modes still toggle
            // the table. Selling mode shows the denied message for users in the filter and the
            // not-in-brigada message otherwise.
            if (result.result) {
                if (isInBrigada) {
                    OpenTable(result.position, result.context, tableOwner.owner_id);
                } else {
                    try {
                        CustomDialogs.showInfoMessage(context, context.getString(R.string.txt_account_opened),
                                String.format(context.getString(R.string.war_restaurant_change_bill_not_in_brigada), tableOwner.owner_name));
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            } else {
                if (isSettings == 1 || isSettings == 2)
                    // this is silently save it into settings
                    OpenTable(result.position, result.context, tableOwner.owner_id);
                else {
                    if (isInBrigada) {
                        try {
                            CustomDialogs.showInfoMessage(context, context.getString(R.string.txt_account_opened),
                                    String.format(context.getString(R.string.war_restaurant_change_bill_denied), tableOwner.owner_name));
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    } else {
                        try {
                            CustomDialogs.showInfoMessage(context, context.getString(R.string.txt_account_opened),
                                    String.format(context.getString(R.string.war_restaurant_change_bill_not_in_brigada), tableOwner.owner_name));
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                }
            }

        }
    }

    /**
     * Handles only the table-events action: selling mode reloads the saloon, and the settings
     * modes clear the active list.
     */
    public class MessageReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context arg0, Intent intent) {
            String messageType = intent.getAction();
            if (messageType.equals(getTableEventsConst())) {
                if (isSettings == -1)
                    getData(false);
                else resetActiveTableSettings();
            }
        }


    }

    /**
     * Registers for table events only while the fragment is resumed, and reloads the tables every
     * time it returns.
     */
    @Override
    public void onResume() {
        super.onResume();
        if (receiver == null)
            receiver = new MessageReceiver();
        if (mActivity != null) {
            GlobalSettings.ysApp.RegisterMessageListener(getTableEventsConst(), receiver, mActivity);
        }
        // Set here and cleared in onPause and onDestroy, so it is true only while this saloon view
        // is resumed.
        EmenuOrders.isFromSaloon = true;
        getData(false);
    }

    @Override
    public void onPause() {
        // Matches the registration in onResume.
        GlobalSettings.ysApp.UnregisterMessageListener(getTableEventsConst(), mActivity);
        EmenuOrders.isFromSaloon = false;
        super.onPause();
    }

    @Override
    public void onDestroy() {
        GlobalSettings.ysApp.UnregisterMessageListener(getTableEventsConst(), mActivity);
        EmenuOrders.isFromSaloon = false;
        super.onDestroy();
    }

    /**
     * The same action string is used to register, to unregister and to filter in the receiver.
     */
    private String getTableEventsConst() {
        return "com.weltetia.ysandroid.TABLE_EVENTS_NOTIFICATIONS_FOR_EMENU_ORDERS";
    }


    /**
     * Turns a socket notification into a partial table update; the saloon id is read from the
     * notification's "saloonId" key.
     */
    class SocketNotificationRunnable implements Runnable {

        private JSONObject jObject = null;

        SocketNotificationRunnable(JSONObject jObject) {
            this.jObject = jObject;
        }

        @Override
        public void run() {

            // Null or empty notifications are ignored; a missing "saloonId" ends in the
            // JSONException handler.
            if (jObject != null && jObject.length() > 0) {
                try {
                    TableInfoNotificationClass ti = new TableInfoNotificationClass(rootView.getContext(), this.jObject.getInt("saloonId"));
                    ti.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, this.jObject);
                } catch (JSONException ex) {
                    ex.printStackTrace();
                } catch (Exception e) {
                    e.printStackTrace();
                    Log.d("Socket_Server", e.getMessage());
                }
            }
        }
    }

    /**
     * Loads the full table list for a saloon id and replaces both lists with it.
     */
    public class TablesThread extends AsyncTask<Integer, Void, TablesReturnData> {
        private final Context context;

        TablesThread(Context context) {
            this.context = context;
        }

        @Override
        protected TablesReturnData doInBackground(Integer... id) {
            try {
                MethodProxy request = MethodProxy.GetProxy();
                return request.tables(id[0], false);
            } catch (Exception e) {
                e.printStackTrace();
                // Failures become a result with no data and the exception message, so
                // onPostExecute shows a toast and does not touch the lists.
                TablesReturnData response = new TablesReturnData(null, e.getMessage());
                return response;
            }
        }

        @Override
        protected void onPreExecute() {

        }

        @Override
        protected void onPostExecute(TablesReturnData result) {
            if (result == null) return;
            if (result.getError().compareTo("") != 0) {
                Toast.makeText(mActivity, result.getError(), Toast.LENGTH_LONG).show();
                return;
            }
            // Both lists are refilled from the same result in the same order, so grid positions
            // keep matching table_data.
            table_data.getData().clear();
            tablesData.clear();
            for (int i = 0; i < result.getData().size(); i++) {
                table_data.getData().add(result.getData().get(i));
                tablesData.add(result.getData().get(i));
            }
            updateAdapterView();

        }
    }

    /**
     * Updates the adapter stored for a saloon in GlobalSettings.ysApp.TablesDictionary in place,
     * instead of reloading the whole saloon.
     */
    public class TableInfoNotificationClass extends AsyncTask<JSONObject, Void, TablesReturnData> {
        private final Context context;
        private int saloonId = 0;

        TableInfoNotificationClass(Context context, int saloonId) {
            this.context = context;
            this.saloonId = saloonId;
        }

        @Override
        protected TablesReturnData doInBackground(JSONObject... objects) {

            try {
                MethodProxy request = MethodProxy.GetProxy();
                return request.tablesExecute(objects[0]);
            } catch (Exception e) {
                Log.d("ERROR", e.getMessage());
            }
            // Reached only on failure; onPostExecute returns on null.
            return null;
        }

        @Override
        protected void onPreExecute() {
        }

        @SuppressLint("NotifyDataSetChanged")
        @Override
        protected void onPostExecute(TablesReturnData result) {
            if (result == null)
                return;
            Adapter_SellTables a = GlobalSettings.ysApp.TablesDictionary.get(saloonId);
            // Each returned table is matched to the adapter item with the same id. Accounts,
            // handler id and handler name are copied only when the handler name or total sum
            // differs.
            for (TablesData td : result.getData()) {
                for (int y = 0; y < a.getCount(); y++) {
                    TablesData b = (TablesData) a.getItem(y);
                    if (b.getId() == td.getId()) {
                        if (b.getHandlerName().compareTo(td.getHandlerName()) != 0 || b.getTotalSum() != td.getTotalSum()) {
                            b.setAccountsData(td.getAccountsData());
                            b.setHandlerId(td.getHandlerId());
                            b.setHandlerName(td.getHandlerName());
                        }
                        break;
                    }
                }
            }
            // Locks the adapter object so this notification does not overlap other code that
            // synchronizes on the same adapter.
            synchronized (a) {
                a.notifyDataSetChanged();
            }
        }

    }

}
