/*
 * Drives one saloon's table grid: it sets the column count and handles table taps. In sale mode, a
 * tap opens the table's bill and starts the product-groups screen. If another waiter holds the
 * table, a background server check must pass first, followed by a confirmation question. In
 * settings mode, a tap toggles the table in the e-menu or order-monitor active list. The result
 * goes both to GlobalSettings and to SharedPreferences, and the grid is then rebuilt through
 * FillTables. FillTables builds the adapter on a worker thread, registers it in TablesDictionary
 * under the saloon id, and attaches it to the grid on the main thread.
 */
package com.weltetia.ysandroid.modules.sale;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Handler;
import android.os.Looper;
import android.view.View;
import android.widget.GridView;
import android.widget.Toast;

import com.weltetia.ysandroid.MethodProxy;
import com.weltetia.ysandroid.R;
import com.weltetia.ysandroid.application.GlobalSettings;
import com.weltetia.ysandroid.application.dialogs.CustomDialogs;
import com.weltetia.ysandroid.application.models.TablesData;
import com.weltetia.ysandroid.general_adapters.Adapter_SellTables;
import com.weltetia.ysandroid.interfaces.DialogEventListener;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class Saloons {

    public static SharedPreferences sharedPrefs;
    /**
     * This saloon's own list of tables. The click listener and OpenTable read it.
     */
    private ArrayList<TablesData> tablesData;
    /**
     * Static, so every Saloons instance shares the mode of the one constructed last. A value of -1
     * makes taps open tables; any other value makes OpenTable toggle the active list instead.
     */
    private static int isSettings;
    private final View view;
    private final int saloonId;
    private final Activity currentActivity;
    private final GridView gridView;
    /**
     * Holds the parsed active-table list for the current settings mode. The removal dialog in
     * setActiveTable edits this array, not the copy it builds.
     */
    private JSONArray ActiveTables;
    private int isSavingSettings = 0;//-1-noChanges 0-undefined 1-saving

    public Saloons(View view, ArrayList<TablesData> tablesData, int saloonId, Activity currentActivity) {
        isSettings = SaloonFragment.isSettings;
        if (isSettings == 1) {
            String jsonString = GlobalSettings.RestaurantGeneralSettings.getActiveEmenuTables();
            try {
                ActiveTables = new JSONArray(jsonString);
            } catch (JSONException e) {
                e.printStackTrace();
            }
        } else if (isSettings == 2) {
            String jsonString = GlobalSettings.RestaurantGeneralSettings.getActiveOrderMonitorTables();
            try {
                ActiveTables = new JSONArray(jsonString);
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
        this.view = view;
        this.saloonId = saloonId;
        this.currentActivity = currentActivity;
        gridView = view.findViewById(R.id.sell_tables_listView);
        try {
            // If the configured count cannot be read, the grid falls back to 4 columns.
            gridView.setNumColumns(GlobalSettings.RestaurantGeneralSettings.getTablesColumnsCount());
        } catch (Exception ex) {
            gridView.setNumColumns(4);
        }


        // The listener reads this.tablesData only when a tap happens, so assigning the list at the
        // end of the constructor is enough. Free tables (handler 0) and the user's own tables open
        // at once. Any other owner needs the server check in GetUserAccessThread.
        gridView.setOnItemClickListener((parent1, view1, position, id) -> {

            int handlerId = this.tablesData.get(position).getHandlerId();
            if (handlerId == 0 || handlerId == GlobalSettings.ysApp.getLogin_UserId()) {
                OpenTable(position, view.getContext());
            } else {
                ThreadInputOutputData threadInputOutputData = new ThreadInputOutputData();
                threadInputOutputData.owner_id = handlerId;
                threadInputOutputData.owner_name = this.tablesData.get(position).getHandlerName();
                threadInputOutputData.position = position;
                threadInputOutputData.context = view.getContext();
                GetUserAccessThread
                        nt =
                        new GetUserAccessThread(view.getContext());
                try {
                    // On the thread-pool executor, the check does not wait behind other AsyncTasks
                    // queued on the default serial executor.
                    @SuppressWarnings ("unchecked") AsyncTask<ThreadInputOutputData, Void, ThreadInputOutputData>
                            tsk =
                            nt.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, threadInputOutputData);
                    // The task runs in the background. onPostExecute then runs on the main
                    // thread with the result.
                } catch (Exception e) {
                }
            }

        });


        // Assigned after the listener is set up; it is read only from callbacks.
        this.tablesData = tablesData;
    }

    /**
     * In settings mode this delegates to setActiveTable. In sale mode, a table owned by the user
     * or unowned (handler <= 0) opens directly; a table owned by someone else first asks for
     * confirmation, then opens the same way.
     */
    private void OpenTable(int position, Context context) {

        if (isSettings != -1) {
            setActiveTable(position, context, isSettings);

        } else {
            if (GlobalSettings.ysApp.getLogin_UserId() == tablesData.get(position).getHandlerId() ||
                    tablesData.get(position).getHandlerId() <= 0) {

                // The steps run in a fixed order: select the table in SellData, reset the group
                // navigation stack to its root entry with id -1, and stop listening for table
                // events. Only then is the groups screen started.
                SellData.SetTableData(view.getContext(),
                        tablesData.get(position).getId(),
                        tablesData.get(position).getName(),
                        tablesData.get(position).getHandlerId(),
                        tablesData.get(position).getTotalSum());

                SellData.groupsStack.clear();

                SellData.groupsStack.add(new SellDataInfo(
                        -1,
                        "Групи"));

                GlobalSettings.ysApp.UnregisterMessageListener("com.weltetia.ysandroid.TABLE_EVENTS", context);

                boolean
                        needUpdating =
                        SellData.getTableInfo() == null;

                // The groups screen starts only when table info is present and no refresh is
                // running. Otherwise the tap just selects the table, and no screen is opened here.
                if (!SellData.tableIsUpdating && !needUpdating) {
                    Intent intent = new Intent(context, sell_groups_src.class);
                    currentActivity.startActivity(intent);
                }

            } else {

                // On "ДА" the dialog repeats the direct-open steps for this table. On "НЕ" nothing
                // changes.
                CustomDialogs.showQuestionDialog(context, "Внимание", String.format(
                                context.getString(R.string.war_restaurant_not_ur_table),
                                tablesData.get(
                                        position).getHandlerName()), "ДА", "НЕ", new DialogEventListener() {
                            @Override
                            public void onPositiveClick(Object object) {
                                SellData.SetTableData(view.getContext(),
                                        tablesData.get(position).getId(),
                                        tablesData.get(position).getName(),
                                        tablesData.get(position).getHandlerId(),
                                        tablesData.get(position).getTotalSum());

                                SellData.groupsStack.clear();

                                SellData.groupsStack.add(new SellDataInfo(
                                        -1,
                                        "Групи"));

                                GlobalSettings.ysApp.UnregisterMessageListener("com.weltetia.ysandroid.TABLE_EVENTS", context);

                                boolean
                                        needUpdating =
                                        SellData.getTableInfo() == null;

                                if (!SellData.tableIsUpdating && !needUpdating) {
                                    Intent intent = new Intent(context, sell_groups_src.class);
                                    currentActivity.startActivity(intent);
                                }
                            }

                            @Override
                            public void onNegativeClick() {
                            }
                        }
                );

            }
        }
    }

    /**
     * Toggles a table in the active list of the given mode. A new table is added and saved at
     * once. A table already listed triggers a confirmation dialog, and only a positive answer
     * removes it and saves. Example: list [{5},{7}] and a tap on 9 gives [{5},{9},{7}]; a tap on 7
     * saves nothing and shows the dialog.
     */
    public void setActiveTable(int position, Context context, int isSettings) {
        int
                table_id =
                tablesData.get(position).getId();

        JSONArray newActiveTables = new JSONArray();
        boolean saveChanges = true;
        try {
            // For modes other than 1 and 2 the string stays empty. Parsing then fails, and
            // ActiveTables keeps whatever array it held before.
            String jsonString = "";
            if (isSettings == 1) {
                jsonString = GlobalSettings.RestaurantGeneralSettings.getActiveEmenuTables();
            }
            if (isSettings == 2) {
                jsonString = GlobalSettings.RestaurantGeneralSettings.getActiveOrderMonitorTables();
            }
            try {
                ActiveTables = new JSONArray(jsonString);
            } catch (JSONException e) {
                e.printStackTrace();
            }
            // the new table is inserted once, right after the first entry that is not the table itself
            boolean newTableExist = false;
            for (int i = 0; i < ActiveTables.length(); i++) {
                try {
                    JSONObject tableData = ActiveTables.getJSONObject(i);
                    newActiveTables.put(tableData);
                    int tblId = tableData.getInt("table_id");
                    // A match disables saving for this tap. Any entry already inserted into
                    // newActiveTables is then discarded along with the rest of the copy.
                    if (table_id == tblId) {
                        saveChanges = false;
                        // Effectively-final copy of the index for the dialog listener. A positive
                        // answer removes that index from ActiveTables.
                        int ii = i;
                        DialogInterface.OnClickListener dialogClickListener = new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                switch (which) {
                                    case DialogInterface.BUTTON_POSITIVE:
                                        ActiveTables.remove(ii);
                                        SaveActiveTables(context, ActiveTables, isSettings);
                                        break;

                                    case DialogInterface.BUTTON_NEGATIVE:
                                        //No button clicked
                                        break;
                                }
                            }
                        };

                        AlertDialog.Builder builder = new AlertDialog.Builder(context);
                        builder.setMessage("Сигурни  ли сте, че искате да декативирате тази маса?").setPositiveButton("Да", dialogClickListener)
                                .setNegativeButton("Не", dialogClickListener).show();

                    }
                    // Runs after the first entry is copied, while no match has yet been seen. The
                    // new table therefore lands in second place and is added at most once.
                    if (!newTableExist && saveChanges) {
                        newTableExist = true;
                        JSONObject obj = new JSONObject();
                        obj.put("table_id", table_id);
                        newActiveTables.put(obj);
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        try {
            // With an empty or unparsed list the loop adds nothing, so the tapped table becomes
            // the only entry: tapping 4 on [] saves [{"table_id":4}].
            if (ActiveTables == null || ActiveTables.length() == 0) {
                if (saveChanges) {
                    JSONObject
                            obj =
                            new JSONObject();
                    obj.put("table_id", table_id);
                    newActiveTables.put(obj);
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        if (saveChanges) {
            SaveActiveTables(context, newActiveTables, isSettings);
        }
    }

    /**
     * Writes the list under the preference key for the mode and into the in-memory setting, then
     * redraws the grid with the current tables. Modes other than 1 and 2 produce an empty key and
     * leave GlobalSettings unchanged.
     */
    public void SaveActiveTables(Context context, JSONArray newActiveTables, int isSettings) {
        String jsonKeyDB = "";
        if (isSettings == 1) {
            jsonKeyDB = "ACTIVE_TABLES_EMENU";
        }
        if (isSettings == 2) {
            jsonKeyDB = "ACTIVE_TABLES_ORDER_MONITOR";
        }
        SharedPreferences.Editor sharedPrefs_editor;
        sharedPrefs_editor = context.getSharedPreferences(context.getString(R.string.settings_name), Context.MODE_PRIVATE).edit();

        String json = newActiveTables.toString();
        if (isSettings == 1) {
            GlobalSettings.RestaurantGeneralSettings.setActiveEmenuTables(json);
        }
        if (isSettings == 2) {
            GlobalSettings.RestaurantGeneralSettings.setActiveOrderMonitorTables(json);
        }

        sharedPrefs_editor.putString(jsonKeyDB, json);

        // commit() writes synchronously, so the preference is stored before the grid refresh
        // starts.
        sharedPrefs_editor.commit();
        // Marks a save so that FillTables does not clear the list. The list passed below is the
        // same list.
        isSavingSettings = 1;
        // Passes the list itself, so a clear() inside FillTables would empty the data being
        // shown.
        FillTables(tablesData);
    }

    public int getSaloonId() {
        return saloonId;
    }

    /**
     * Runs on a new thread each call. Consecutive calls may finish in any order, and the last
     * adapter posted is the one the grid shows.
     */
    public void FillTables(ArrayList<TablesData> tablesData) {
        Thread td = new Thread(new Runnable() {
            public void run() {
                // Empties the previous list before switching to the new one. The saving flag skips
                // this, because SaveActiveTables passes the same list it holds.
                if (Saloons.this.tablesData != null && isSavingSettings != 1) {
                    Saloons.this.tablesData.clear();
                }
                // The flag is reset, so the next refresh with a fresh list clears the old one
                // again.
                isSavingSettings = -1;
                Saloons.this.tablesData = tablesData;
                if (gridView != null) {
                    final Adapter_SellTables
                            adapter =
                            new Adapter_SellTables(view.getContext(), R.layout.sell_tables_view, tablesData);
                    // Replaces any adapter previously registered for this saloon, so
                    // TablesDictionary keeps exactly one per saloon id.
                    GlobalSettings.ysApp.TablesDictionary.remove(saloonId);
                    GlobalSettings.ysApp.TablesDictionary.put(saloonId, (Adapter_SellTables) adapter);
                    // The adapter is built off the main thread, but setAdapter must run on the
                    // main looper because it touches views.
                    Handler handler = new Handler(Looper.getMainLooper());
                    handler.post(new Runnable() {
                        @Override
                        public void run() {
                            gridView.setAdapter(adapter);
                            adapter.notifyDataSetChanged();
                        }
                    });

                }
            }
        });
        td.start();
    }

    /**
     * Carries the tap's input (owner id and name, position, context) to the background check, and
     * its output (result, error) back. An empty error means the server call returned.
     */
    private static class ThreadInputOutputData {
        boolean result = false;
        String error = "";
        int owner_id = 0;
        String owner_name;
        int position = 0;
        Context context;
    }

    /**
     * Asks the server whether the logged-in user may take over another user's table, then decides
     * on the main thread whether to open it or explain the refusal.
     */
    private class GetUserAccessThread extends AsyncTask<ThreadInputOutputData, Void, ThreadInputOutputData> {
        private final Context context;
        private ThreadInputOutputData tableOwner;

        GetUserAccessThread(Context context) {
            this.context = context;
        }

        @Override
        protected void onPreExecute() {
        }

        @Override
        protected ThreadInputOutputData doInBackground(ThreadInputOutputData... IO) {
            // Kept so onPostExecute can still name the owner and match the owner's id against the
            // order-monitor user filter.
            tableOwner = IO[0];
            try {
                MethodProxy methodProxy = MethodProxy.GetProxy();
                IO[0].result = methodProxy.canTakeTableFromOther(IO[0].owner_id);
            } catch (Exception v) {
                v.printStackTrace();
                // Falls back to toString when the exception has no message, so a failure normally
                // leaves a non-empty error.
                IO[0].error = v.getMessage() != null ? v.getMessage() : v.toString();
            }
            return IO[0];
        }

        @Override
        protected void onPostExecute(ThreadInputOutputData IO) {

            // On error only a toast is shown, and the table is neither opened nor refused with a
            // dialog.
            if (IO.error.compareTo("") != 0) {
                Toast.makeText(IO.context, IO.error, Toast.LENGTH_LONG).show();
            } else {

                // Becomes true only when the owner's id is in the order-monitor user filter. The
                // break keeps it true, and a failure to read the filter leaves it false.
                boolean allowChangeTableOwner = false;
                try {
                    JSONArray tablesUsersFilterOrderMonitor = GlobalSettings.RestaurantGeneralSettings.getActiveUsersFilterOrderMonitor();
                    for (int i = 0; i < tablesUsersFilterOrderMonitor.length(); i++) {
                        int id = tablesUsersFilterOrderMonitor.getInt(i);
                        if (id == tableOwner.owner_id) {
                            allowChangeTableOwner = true;
                            break;
                        } else {
                            allowChangeTableOwner = false;
                        }
                    }
                } catch (Exception ex) {

                }

                // With the user filter switched off, the refusal below always uses the plain
                // "denied" message rather than the brigade one.
                boolean isUserFilterOrderMonitor = GlobalSettings.RestaurantGeneralSettings.getIsUserFilterOrderMonitor();
                if (!isUserFilterOrderMonitor) {
                    allowChangeTableOwner = true;
                }
                // With permission granted, OpenTable still sees a foreign owner and shows the
                // take-over question in sale mode.
                if (IO.result) {
                    OpenTable(IO.position, IO.context);
                } else {
                    // E-menu settings mode ignores the server answer and toggles the table in its
                    // list. Order-monitor mode (2) falls through to the refusal messages.
                    if (isSettings == 1) {
                        OpenTable(IO.position, IO.context);
                    } else if (!allowChangeTableOwner) {
                        try {
                            CustomDialogs.showInfoMessage(context, context.getString(R.string.txt_account_opened), String.format(
                                    context.getString(R.string.war_restaurant_change_bill_not_in_brigada), tableOwner.owner_name));
                        } catch (Exception ex) {
                            ex.printStackTrace();
                        }
                    } else {
                        try {
                            CustomDialogs.showInfoMessage(context, context.getString(R.string.txt_account_opened), String.format(
                                    context.getString(R.string.war_restaurant_change_bill_denied), tableOwner.owner_name));
                        } catch (Exception ex) {
                            ex.printStackTrace();
                        }
                    }

                }
            }
        }

    }
}
