/*
 * Main menu screen shown after login. It lists the user's active modules and shows up to three
 * blinking notification buttons driven by two background services. A tap on a module first makes
 * sure a store (sub) is chosen, fetching the store list when it is not, then asks the server
 * through GetAllowModuleExtraSettingsThread whether the module may open, and only then starts the
 * module's activity. Notification flags arrive through onIntegerChanged while the activity is
 * registered with salesNotificationsChangeObservable, between onResume and onPause. Cross-screen
 * state lives in static fields of GlobalSettings and LoginActivity, such as the first-open flags
 * and the group-loading flag.
 */
package com.weltetia.ysandroid;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Resources;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.View;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.weltetia.ysandroid.application.GlobalSettings;
import com.weltetia.ysandroid.application.barcode_scanners.BarcodeScanner;
import com.weltetia.ysandroid.application.dialogs.CustomDialogs;
import com.weltetia.ysandroid.application.dialogs.InfoDialog;
import com.weltetia.ysandroid.application.dialogs.ProgressDialog;
import com.weltetia.ysandroid.application.models.SubsData;
import com.weltetia.ysandroid.data_types.active_modules.ActiveModulesItemData;
import com.weltetia.ysandroid.global_threads.GetAllowModuleExtraSettingsThread;
import com.weltetia.ysandroid.global_threads.IPrePosActions;
import com.weltetia.ysandroid.global_threads.SubsThread;
import com.weltetia.ysandroid.interfaces.DialogEventListener;
import com.weltetia.ysandroid.interfaces.ICallBack_Object;
import com.weltetia.ysandroid.modules.accept_transfer_stocks.accept_transfer_stocks_activity;
import com.weltetia.ysandroid.modules.brak.brak_main_activity;
import com.weltetia.ysandroid.modules.client_order_finisher.client_order_finisher_main;
import com.weltetia.ysandroid.modules.data_collector.DataCollectorActivity;
import com.weltetia.ysandroid.modules.document_checker.document_checker_src_activity;
import com.weltetia.ysandroid.modules.edit_documents_module.edit_docs_activity;
import com.weltetia.ysandroid.modules.edit_stock_locations.edit_stock_location_activity;
import com.weltetia.ysandroid.modules.order_monitor.order_monitor_main;
import com.weltetia.ysandroid.modules.orders_delivery.OrderDelivery;
import com.weltetia.ysandroid.modules.price_check.PriceCheckActivity;
import com.weltetia.ysandroid.modules.revision.RevisionActivity;
import com.weltetia.ysandroid.modules.sale.sell_activity_src;
import com.weltetia.ysandroid.modules.sale.threads.IManagePosAction;
import com.weltetia.ysandroid.modules.sale.threads.syncGroupsStocks;
import com.weltetia.ysandroid.modules.transfer_stock.TransferStockActivity;
import com.weltetia.ysandroid.settings.MultiChoiceRestaurantDialog;
import com.weltetia.ysandroid.settings.module.common.ModuleSettingsActivity;
import com.weltetia.ysandroid.settings.module.common.SubModuleSettings;
import com.weltetia.ysandroid.threads.getAllUsersWithTablePermisionsThread;

import java.util.ArrayList;
import java.util.concurrent.atomic.AtomicBoolean;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Implements three listener roles: IntegerChangeListener receives tagged true/false notification
 * flags, the item-click listener handles taps on the module list, and the click listener handles
 * the settings and exit icons.
 */
public class MainActivity extends Activity implements IntegerChangeListener, AdapterView.OnItemClickListener, View.OnClickListener
{
    /**
     * Holds this activity so anonymous callbacks, worker threads and dialogs can use it as their
     * Context.
     */
    private Context context;
    /**
     * Container for the notification buttons. It is set to GONE only when neither the e-menu nor
     * the order monitor is active, so it takes no space in that case.
     */
    private LinearLayout notificationButtons;

    /**
     * The three notification buttons. Each one is either VISIBLE and blinking or INVISIBLE with
     * its animation cleared.
     */
    private Button emenuNotificationB, ordersReadyB, emenuNotificationClientCall;
    /**
     * A single static animation object shared by all three buttons. onCreate configures it on
     * every creation to fade from 0.2 to 1.0 alpha over 1000 ms and repeat forever.
     */
    public static Animation anim = new AlphaAnimation(0.2f, 1.0f);

    private ImageView settingsImage, exitApp;
    private ListView mainOps, secondaryOps;
    /**
     * Adapter built by FillMainOps. runActivity reads the tapped ActiveModulesItemData from it by
     * position, so it must be refreshed whenever the list contents change.
     */
    private ListAdapter itemsAdapter;

    /**
     * Always false. It serves only as the starting value of isEmenuActive and isOrderMonitorActive
     * before startNotificationServices reads the real settings.
     */
    private final Boolean haveEmenuOrders = false;

    /**
     * Last applied state for each notification tag: 0 for off, 1 for on. onResume sets all three
     * to 3, which matches neither value, so the next flag received for each tag is always applied.
     */
    private int emenuNotificationStatus = 0,
            emenuStatus = 0,
            orderStatus = 0;

    private salesNotificationsChangeObservable observable;

    /**
     * Replaced on every onResume by the e-menu module setting in startNotificationServices.
     */
    Boolean isEmenuActive = haveEmenuOrders;
    /**
     * Static so it outlives a recreated activity. It is true only while a syncGroupsStocks task is
     * running, which stops syncGroups from starting a second sync.
     */
    private static boolean isGettingGroups = false;

    Boolean isOrderMonitorActive = haveEmenuOrders;

    /**
     * Sets up the screen. It restores global app state when the activity is being recreated,
     * configures the shared blink animation, starts the barcode scanner, binds the views and wires
     * all click listeners. Services and the module list are handled in onResume, not here.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        context = this;

        // A non-null bundle means the activity is being recreated. The app state saved in
        // onSaveInstanceState is reloaded, and isFirstOpen is cleared so syncGroups does not run
        // the initial group sync again.
        if (savedInstanceState != null)
        {
            GlobalSettings.ysApp.restoreState(savedInstanceState);
            LoginActivity.isFirstOpen = false;
        }

        // Duration 1000 ms, a 1 ms start offset, restart mode and infinite repeat make the buttons
        // blink until clearAnimation is called.
        anim.setDuration(1000);
        anim.setStartOffset(1);
        anim.setRepeatMode(Animation.RESTART);
        anim.setRepeatCount(Animation.INFINITE);

        setContentView(R.layout.main_activity);

        // Started before the views are bound. A missing scanner class is only logged, so the
        // screen still opens without a scanner.
        ActivateBarcodeScanner();

        settingsImage = findViewById(R.id.main_activity_settings);
        exitApp = findViewById(R.id.exit_activity);
        mainOps = findViewById(R.id.main_basicOps);
        TextView loggedUser = findViewById(R.id.main_activity_logged_user);

        notificationButtons = findViewById(R.id.notification_buttons);
        ordersReadyB = findViewById(R.id.orders_ready);
        emenuNotificationB = findViewById(R.id.emenu_notifications);
        emenuNotificationClientCall = findViewById(R.id.emenu_notifications_from_client);

        // Opens the order monitor with isFromSells set to true, unlike the module-list entry,
        // which passes false.
        ordersReadyB.setOnClickListener(v ->
        {
            Intent myIntent = new Intent(MainActivity.this, order_monitor_main.class);
            myIntent.putExtra("isFromSells", true);
            startActivity(myIntent);
        });

        // Both e-menu buttons open the same notifications dialog, with the category "ORDER" or
        // "NOTIFICATIONS". Both pass emenuNotificationB as the button argument.
        emenuNotificationB.setOnClickListener(v ->
                EmenuOrders.openNotificationsDialog(MainActivity.this, this, "ORDER", mainOps, emenuNotificationB));
        emenuNotificationClientCall.setOnClickListener(v ->
                EmenuOrders.openNotificationsDialog(MainActivity.this, this, "NOTIFICATIONS", mainOps, emenuNotificationB));

        // Guards against a null global app object. If it is null, the logged-user label keeps its
        // layout text.
        if (GlobalSettings.ysApp != null)
            loggedUser.setText(GlobalSettings.ysApp.getLogin_UserName());

        // Only the module list gets the item listener. onItemClick also compares the parent id
        // with mainOps before acting.
        mainOps.setOnItemClickListener(this);

        settingsImage.setOnClickListener(this);
        exitApp.setOnClickListener(this);
    }

    /**
     * Can be called from a non-UI thread, so each view change is posted with runOnUiThread. For
     * each known tag the incoming boolean is turned into 1 or 0 and compared with that tag's
     * stored status. Only a change, and only on Lollipop or later, updates the status and redraws
     * the button. Example: after onResume emenuStatus is 3; a true flag gives 1, which differs
     * from 3, so the status becomes 1 and the button starts blinking; a second true gives 1 == 1
     * and is ignored. The integer and data arguments are not used, and unknown tags do nothing.
     */
    @Override
    public void onIntegerChanged(int integer, boolean value, String tag, Intent data)
    {
        if ("EMENU_NOTICE".equals(tag))
        {
            if (emenuStatus != (value ? 1 : 0) && Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP)
            {
                emenuStatus = value ? 1 : 0;

                // Views may only be touched on the UI thread. The status field is written first,
                // on the calling thread, so a repeat flag arriving before this runs is already
                // filtered out.
                runOnUiThread(new Runnable()
                {
                    @Override
                    public void run()
                    {
                        checkEmenuOrdersNotification(value);
                    }
                });
            }
        } else if ("EMENU_CLIENT_CALL".equals(tag))
        {
            // Same change filter as the order tag, but for the client-call button, using
            // emenuNotificationStatus.
            if (emenuNotificationStatus != (value ? 1 : 0) && Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP)
            {
                emenuNotificationStatus = value ? 1 : 0;

                runOnUiThread(new Runnable()
                {
                    @Override
                    public void run()
                    {
                        checkEmenuOrdersNotificationClientCall(value);
                    }
                });
            }
        } else if ("ORDER_KITCHEN_MONITOR".equals(tag))
        {

            // Same change filter, for the kitchen order-ready button, using orderStatus.
            if (orderStatus != (value ? 1 : 0) && Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP)
            {
                orderStatus = value ? 1 : 0;

                runOnUiThread(new Runnable()
                {
                    @Override
                    public void run()
                    {
                        checkOrderReadyNotification(value);
                    }
                });
            }
        }
    }

    /**
     * On true, shows the e-menu order button and starts the shared blink. On false, hides it and
     * stops any running animation. Exceptions are printed and not passed on.
     */
    private void checkEmenuOrdersNotification(boolean hasOrder)
    {
        try
        {
            if (hasOrder)
            {

                emenuNotificationB.setVisibility(View.VISIBLE);
                emenuNotificationB.startAnimation(anim);
            } else
            {
                // INVISIBLE keeps the button's space in the row, so the other notification buttons
                // do not shift when it is hidden.
                emenuNotificationB.setVisibility(View.INVISIBLE);

                if (emenuNotificationB.getAnimation() != null)
                    emenuNotificationB.clearAnimation();
            }
        } catch (Exception e)
        {
            e.printStackTrace();
        }
    }

    /**
     * Same show/blink or hide/stop logic, for the client-call button.
     */
    private void checkEmenuOrdersNotificationClientCall(boolean hasOrder)
    {
        try
        {
            if (hasOrder)
            {

                emenuNotificationClientCall.setVisibility(View.VISIBLE);
                emenuNotificationClientCall.startAnimation(anim);
            } else
            {
                emenuNotificationClientCall.setVisibility(View.INVISIBLE);

                if (emenuNotificationClientCall.getAnimation() != null)
                    emenuNotificationClientCall.clearAnimation();
            }
        } catch (Exception e)
        {
            e.printStackTrace();
        }
    }

    /**
     * Same logic for the orders-ready button. Here the animation is cleared before hiding rather
     * than after, which has the same end result.
     */
    private void checkOrderReadyNotification(boolean hasOrder)
    {
        try
        {
            if (hasOrder)
            {
                ordersReadyB.setVisibility(View.VISIBLE);
                ordersReadyB.startAnimation(anim);
            } else
            {
                if (ordersReadyB.getAnimation() != null)
                    ordersReadyB.clearAnimation();

                ordersReadyB.setVisibility(View.INVISIBLE);
            }
        } catch (Exception e)
        {
            e.printStackTrace();
        }
    }

    /**
     * Each return to the menu registers for notifications, starts or stops the two services to
     * match the current settings, and rebuilds the module list. It then asks both services for
     * fresh counters and resets the three statuses to 3, so the next reported flags redraw the
     * buttons. Finally it hides any progress dialog left from a module launch. Any exception here
     * is shown in an error dialog rather than closing the screen.
     */
    @Override
    protected void onResume()
    {
        super.onResume();

        // Paired with removeObserver in onPause and onDestroy, so flags are received only while
        // the activity is in the foreground.
        salesNotificationsChangeObservable.addObserver(this);
        try
        {
            startNotificationServices();
            FillMainOps();

            // Called after startNotificationServices, so the services have already been asked to
            // start by the time their counters are refreshed.
            EmenuOrders.refreshCounters();
            EmenuOrders.getOrderResponse();

            RestaurantOrderMonitors.refreshCounters();

            // 3 matches neither 0 nor 1, so the change check in onIntegerChanged passes for the
            // next value of each tag, even if it equals the value seen before leaving the screen.
            emenuNotificationStatus = 3;
            emenuStatus = 3;
            orderStatus = 3;

            // Closes the wait dialog that onItemClick opened before launching a module.
            ProgressDialog.hide();
        } catch (Exception e)
        {
            CustomDialogs.showErrorMessage(context, e.getMessage());
        }
    }

    /**
     * Turns off the scanner started in ActivateBarcodeScanner and makes sure the observer is
     * removed even if onPause was skipped.
     */
    @Override
    protected void onDestroy()
    {
        super.onDestroy();

        BarcodeScanner.disableScanner();

        salesNotificationsChangeObservable.removeObserver(this);
    }

    @Override
    public void onPause()
    {
        super.onPause();

        salesNotificationsChangeObservable.removeObserver(this);
    }

    /**
     * GlobalSettings.ysApp.setState writes the app state into the outgoing bundle and returns the
     * bundle to save. onCreate passes it back to restoreState. This assumes ysApp is non-null at
     * that point.
     */
    @Override
    protected void onSaveInstanceState(Bundle outState)
    {
        Bundle newBundle = GlobalSettings.ysApp.setState(outState, -1, "");
        super.onSaveInstanceState(newBundle);
    }

    /**
     * Left empty: the result of the settings screen (request code 108) is not read here. onResume
     * rebuilds services and modules after returning anyway.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data)
    {
    }

    /**
     * Initialises the barcode scanner. A ClassNotFoundException is logged under the tag "ERROR"
     * and otherwise ignored.
     */
    private void ActivateBarcodeScanner()
    {
        try
        {
            BarcodeScanner.initScanner();
        } catch (ClassNotFoundException e)
        {
            Log.e("ERROR", e.getMessage());
        }
    }

    /**
     * Starts or stops the two notification services to match the restaurant settings. With both
     * modules off, the button row is hidden and both services are stopped. Otherwise the row is
     * shown, and each module independently starts its service or hides its button and stops its
     * service. Example: e-menu on and order monitor off starts EmenuOrders, stops
     * RestaurantOrderMonitors and hides the orders-ready button.
     */
    private void startNotificationServices()
    {
        isEmenuActive = GlobalSettings.RestaurantGeneralSettings.isActiveEmenuModul();
        isOrderMonitorActive = GlobalSettings.RestaurantGeneralSettings.isActiveOrderMonitor();

        if (!isEmenuActive && !isOrderMonitorActive)
        {
            notificationButtons.setVisibility(View.GONE);

            if (emenuNotificationB.getAnimation() != null)
                emenuNotificationB.clearAnimation();

            emenuNotificationB.setVisibility(View.INVISIBLE);

            if (ordersReadyB.getAnimation() != null)
                ordersReadyB.clearAnimation();

            ordersReadyB.setVisibility(View.INVISIBLE);

            // Stopping a service that is not running is harmless, so both are stopped without
            // checking their state.
            stopService(new Intent(this, EmenuOrders.class));
            stopService(new Intent(this, RestaurantOrderMonitors.class));
        } else
        {
            notificationButtons.setVisibility(View.VISIBLE);

            if (isOrderMonitorActive)
            {
                Intent orderIntent = new Intent(this, RestaurantOrderMonitors.class);

                // From Android O on, services are started with startForegroundService. Older
                // versions use a plain startService.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O)
                    startForegroundService(orderIntent);
                else
                    startService(orderIntent);
            } else
            {
                if (ordersReadyB.getAnimation() != null)
                    ordersReadyB.clearAnimation();

                ordersReadyB.setVisibility(View.INVISIBLE);
                stopService(new Intent(this, RestaurantOrderMonitors.class));
            }

            if (isEmenuActive)
            {
                Intent emenuIntent = new Intent(this, EmenuOrders.class);

                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O)
                    startForegroundService(emenuIntent);
                else
                    startService(emenuIntent);
            } else
            {
                if (emenuNotificationB.getAnimation() != null)
                    emenuNotificationB.clearAnimation();

                emenuNotificationB.setVisibility(View.INVISIBLE);

                stopService(new Intent(this, EmenuOrders.class));
            }
        }
    }

    /**
     * Loads the active modules from GlobalSettings, binds them to the main list through
     * SimpleAdapter1, stores the adapter for runActivity, and calls
     * setListViewHeightBasedOnChildren on the list. If the modules include SALES, a product-group
     * sync is scheduled.
     */
    private void FillMainOps()
    {
        ArrayList<ActiveModulesItemData> ops = GlobalSettings.loadActiveModules(this);

        ListAdapter adapter = new SimpleAdapter1(this, R.layout.listview_basic1, ops);
        mainOps.setAdapter(adapter);
        itemsAdapter = adapter;
        GlobalSettings.setListViewHeightBasedOnChildren(mainOps, 0);

        // Stops at the first SALES entry, so at most one sync is scheduled per call.
        // hasGroupsLoaded is cleared first so other code sees the groups as not yet loaded.
        for (int i = 0; i < ops.size(); i++)
        {
            if (ops.get(i).getModuleID() == ActiveModulesItemData.MODULE.SALES)
            {
                LoginActivity.hasGroupsLoaded = false;

                // The 0 ms post runs syncGroups on the main thread after the current onResume
                // finishes, not inside it.
                new Handler().postDelayed(new Runnable()
                {
                    @Override
                    public void run()
                    {
                        syncGroups();
                    }
                }, 0);

                break;
            }
        }
    }

    /**
     * Starts the group and stock sync only when no sync is running and this is the first open
     * after login. isFirstOpen is cleared before the task starts, so later resumes skip it. The
     * task's PreAction sets isGettingGroups; both PostAction and ErrorAction set hasGroupsLoaded
     * and clear isGettingGroups, so a failure does not leave the app waiting forever. In every
     * other case hasGroupsLoaded is set to true at once.
     */
    private void syncGroups()
    {
        if (!isGettingGroups)
        {
            if (LoginActivity.isFirstOpen)
            {
                try
                {
                    LoginActivity.isFirstOpen = false;
                    LoginActivity.hasGroupsLoaded = false;

                    new syncGroupsStocks(new IPrePosActions<String>()
                    {
                        @Override
                        public void PreAction()
                        {
                            isGettingGroups = true;
                        }

                        @Override
                        public void PostAction(String result)
                        {
                            LoginActivity.hasGroupsLoaded = true;
                            isGettingGroups = false;
                        }

                        @Override
                        public void ErrorAction(String msg)
                        {
                            // The error text is shown, but the groups are still marked as loaded,
                            // so code that waits on hasGroupsLoaded continues.
                            Toast.makeText(MainActivity.this, msg, Toast.LENGTH_LONG).show();

                            LoginActivity.hasGroupsLoaded = true;
                            isGettingGroups = false;
                        }
                    }, context).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, true);
                } catch (Exception e)
                {
                }
            } else
            {
                // Not a first open: earlier loading is treated as complete, which undoes the reset
                // made in FillMainOps.
                LoginActivity.hasGroupsLoaded = true;
            }
        } else
        {
            // A sync started by an earlier instance is running. The flag is set to true here even
            // though that task will set it again when it finishes.
            LoginActivity.hasGroupsLoaded = true;
        }
    }

    /**
     * Builds the secondary list from two resource arrays. Entry i takes text texts[i], icon
     * resIDs[i], and type SubModuleSettings.values()[ids[i]]. resIDs holds a single icon, so the
     * text array may have at most one entry, and every ids value must be a valid SubModuleSettings
     * ordinal.
     */
    private void FillSecondaryOps()
    {
        ArrayList<GenericTypeAdapterRow> ops = new ArrayList<>();
        ops.clear();

        Resources res = getResources();
        String[] texts = res.getStringArray(R.array.secondary_ops_menu);
        int[] resIDs = new int[]{R.drawable.exit};
        int[] ids = res.getIntArray(R.array.secondary_ops_types);

        for (int i = 0; i < texts.length; i++)
        {
            ops.add(new GenericTypeAdapterRow(texts[i], resIDs[i], SubModuleSettings.values()[ids[i]]));
        }

        GenericTypeAdapter adapter = new GenericTypeAdapter(this, R.layout.listview_basic2, ops);
        secondaryOps.setAdapter(adapter);
        GlobalSettings.setListViewHeightBasedOnChildren(secondaryOps, 0);
    }

    /**
     * Each of the three starters below opens its module screen without extra data.
     */
    private void startEditStockLocation()
    {
        Intent myIntent = new Intent(this, edit_stock_location_activity.class);
        startActivity(myIntent);
    }

    private void startBrak()
    {
        Intent myIntent = new Intent(this, brak_main_activity.class);
        startActivity(myIntent);
    }

    private void startEditDocsInfo()
    {
        Intent myIntent = new Intent(this, edit_docs_activity.class);
        startActivity(myIntent);
    }

    /**
     * Opens the accept-transfer screen only when a store id is set. Otherwise the store list is
     * fetched on the thread pool. If it is null or has more than one entry, an error dialog is
     * shown, and its dismissal opens module settings so the user can pick a store. If it has
     * exactly one entry, that store is saved and the method calls itself; this relies on setSub
     * making getSubId positive. An empty list matches neither branch and does nothing.
     */
    private void startAcceptTransferStocks()
    {
        if (GlobalSettings.ysApp.getSubId() > 0)
        {
            Intent myIntent = new Intent(this, accept_transfer_stocks_activity.class);
            startActivity(myIntent);
        } else
        {
            new SubsThread(this, new IPrePosActions<ArrayList<SubsData>>()
            {
                @Override
                public void PreAction()
                {
                }

                @Override
                public void PostAction(ArrayList<SubsData> list)
                {
                    if (list == null || list.size() > 1)
                    {
                        showMessage(getString(R.string.cap_error), getString(R.string.err_store_na), o ->
                        {
                            Intent intent = new Intent(MainActivity.this, ModuleSettingsActivity.class);
                            startActivity(intent);
                        });
                    }

                    // A separate check rather than an else, because a null list has already been
                    // handled above and an empty list must fall through with no action.
                    if (list != null && list.size() == 1)
                    {
                        GlobalSettings.setSub(list.get(0));
                        startAcceptTransferStocks();
                    }
                }

                @Override
                public void ErrorAction(String msg)
                {
                    Toast.makeText(MainActivity.this, msg, Toast.LENGTH_LONG).show();
                }
            }).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
        }
    }

    /**
     * Opens the sale screen once a store is known, resolving the store the same way as
     * startAcceptTransferStocks. On the first sales open after login, with the order-monitor user
     * filter enabled, it first fetches the users who have table permissions, and may ask which of
     * them are active before opening the screen. isFirstOpen2 is cleared as soon as that fetch
     * starts, so later calls open the sale screen directly.
     */
    private void startSellActivity()
    {
        if (GlobalSettings.ysApp.getSubId() > 0)
        {
            if (LoginActivity.isFirstOpen2
                    && GlobalSettings.RestaurantGeneralSettings.getIsUserFilterOrderMonitor())
            {
                new getAllUsersWithTablePermisionsThread(new IManagePosAction()
                {
                    @Override
                    public void OnSuccess()
                    {
                    }

                    @Override
                    public void OnError(String msg)
                    {
                    }
                }, this, new IPrePosActions<String>()
                {
                    @Override
                    public void PreAction()
                    {
                    }

                    @Override
                    public void PostAction(String result)
                    {
                        // Any exception while parsing or building the dialog is caught here, and
                        // in that case no sale screen opens.
                        try
                        {
                            //get all active users
                            JSONArray users = new JSONArray(result);

                            JSONArray selectedUsers = new JSONArray();

                            // A stored selection that cannot be read falls back to an empty array,
                            // so the dialog starts with nothing checked.
                            try
                            {
                                selectedUsers = GlobalSettings.RestaurantGeneralSettings.getActiveUsersFilterOrderMonitor();
                            } catch (Exception e)
                            {
                                try
                                {
                                    selectedUsers = new JSONArray("[]");
                                } catch (Exception ignored)
                                {
                                }
                            }

                            // The arrays have one slot fewer than the user list and are filled at
                            // i - 1, skipping the entry with id 0. This requires exactly one id-0
                            // entry, at index 0. Example: ids [0, 5, 7] give filtedUserList [5, 7]
                            // and the matching two names.
                            int[] filtedUserList = new int[users.length() - 1];
                            String[] nameList = new String[users.length() - 1];

                            for (int i = 0; i < users.length(); i++)
                            {
                                int id = users.getJSONObject(i).getInt("id");

                                if (id != 0)
                                {
                                    filtedUserList[i - 1] = id;
                                    nameList[i - 1] = users.getJSONObject(i).getString("name");
                                }
                            }

                            // Shows the multi-choice dialog (type 3) only when the settings ask
                            // for active users. Its positive button opens the sale screen; its
                            // negative button stays on the menu.
                            if (GlobalSettings.RestaurantGeneralSettings.getAskActiveUsersFilterOrderMonitor())
                            {
                                MultiChoiceRestaurantDialog multiChoiceDialog = new MultiChoiceRestaurantDialog();
                                multiChoiceDialog.createMultiChoiceDialog(MainActivity.this, "Активни оператори за работа в бригада", filtedUserList, nameList, selectedUsers, 3, new DialogEventListener()
                                {
                                    @Override
                                    public void onPositiveClick(Object data)
                                    {
                                        Intent myIntent = new Intent(getApplicationContext(), sell_activity_src.class);
                                        startActivity(myIntent);
                                    }

                                    @Override
                                    public void onNegativeClick()
                                    {
                                    }
                                });
                            } else
                            {
                                Intent myIntent = new Intent(getApplicationContext(), sell_activity_src.class);
                                startActivity(myIntent);
                            }
                        } catch (Exception ignored)
                        {
                        }
                    }

                    @Override
                    public void ErrorAction(String msg)
                    {
                    }
                }, true).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);

                // Cleared right after the fetch is queued, not when it finishes, so tapping again
                // quickly does not run a second user prompt.
                LoginActivity.isFirstOpen2 = false;
            } else
            {
                Intent myIntent = new Intent(getApplicationContext(), sell_activity_src.class);
                startActivity(myIntent);
            }
        } else
        {
            new SubsThread(this, new IPrePosActions<ArrayList<SubsData>>()
            {
                @Override
                public void PreAction()
                {
                }

                @Override
                public void PostAction(ArrayList<SubsData> list)
                {
                    if (list == null || list.size() > 1)
                    {
                        showMessage(getString(R.string.cap_error), getString(R.string.err_store_na), o ->
                        {
                            Intent intent = new Intent(MainActivity.this, ModuleSettingsActivity.class);
                            startActivity(intent);
                        });
                    }

                    if (list != null && list.size() == 1)
                    {
                        GlobalSettings.setSub(list.get(0));
                        startSellActivity();
                    }
                }

                @Override
                public void ErrorAction(String msg)
                {
                    Toast.makeText(MainActivity.this, msg, Toast.LENGTH_LONG).show();
                }
            }).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
        }
    }

    /**
     * Builds a multi-choice dialog over parallel ids and items arrays, pre-checking every id found
     * in checkedIds. newSelectedIds starts with each matching saved value, once per match.
     * Checking an item appends its id; unchecking removes the first matching entry. The remove
     * happens only from KitKat on, because JSONArray.remove needs API 19. OK saves the selection
     * when type_of_spinner is 3, then opens the sale screen. Values that are not Integer make the
     * cast throw, and those entries are skipped.
     */
    public void createMultiChoiceDialog(Context context, String title, int[] ids, String[] items, JSONArray checkedIds, int type_of_spinner)
    {
        boolean[] checkedValues;
        JSONArray newSelectedIds = new JSONArray();

        checkedValues = new boolean[ids.length];

        // Nested scan, about ids.length × checkedIds.length steps. Example: ids [5, 7] and
        // checkedIds [7] give checkedValues [false, true] and a starting selection of [7].
        for (int i = 0; i < ids.length; i++)
        {
            for (int j = 0; j < checkedIds.length(); j++)
            {
                int selectedUserId;

                try
                {
                    selectedUserId = (int) checkedIds.get(j);

                    if (selectedUserId == ids[i])
                    {
                        checkedValues[i] = true;
                        newSelectedIds.put(checkedIds.get(j));
                    }
                } catch (Exception e)
                {
                    Toast.makeText(this, e.getMessage(), Toast.LENGTH_LONG);
                }
            }
        }

        AlertDialog.Builder builder = new AlertDialog.Builder(context);
        builder.setTitle(title);

        builder.setMultiChoiceItems(items, checkedValues, new DialogInterface.OnMultiChoiceClickListener()
        {
            @Override
            public void onClick(DialogInterface dialogInterface, int i, boolean b)
            {
                if (b)
                {
                    newSelectedIds.put(ids[i]);
                } else
                {
                    // Only the first occurrence is removed before the break, so an id that was
                    // added twice needs to be unchecked twice to disappear fully.
                    for (int j = 0; j < newSelectedIds.length(); j++)
                    {
                        try
                        {
                            int selectedUserId = (int) newSelectedIds.get(j);

                            if (selectedUserId == ids[i])
                            {
                                if (android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT)
                                {
                                    newSelectedIds.remove(j);
                                }
                                break;
                            }
                        } catch (Exception ignored)
                        {
                        }
                    }
                }
            }
        });

        builder.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener()
        {
            public void onClick(DialogInterface dialog, int id)
            {
                // Only type 3 writes the order-monitor user filter. The sale screen opens on OK
                // for any type.
                if (type_of_spinner == 3)
                    GlobalSettings.RestaurantGeneralSettings.setActiveUsersFilterOrderMonitor(newSelectedIds);
                Intent myIntent = new Intent(getApplicationContext(), sell_activity_src.class);
                startActivity(myIntent);
            }
        });


        AlertDialog dialog = builder.create();
        dialog.show();
    }

    /**
     * Shows an InfoDialog. When it is dismissed, the optional callback is called with null, so
     * callers may pass null to skip follow-up work. Exceptions are printed.
     */
    private void showMessage(String title, String msg, ICallBack_Object callback)
    {
        try
        {
            InfoDialog dialog = new InfoDialog(this);
            dialog.show(title, msg, () ->
            {
                if (callback != null)
                    callback.CallMe(null);
            });
        } catch (Exception e)
        {
            e.printStackTrace();
        }
    }

    /**
     * Handles taps on the module list only. A wait dialog is posted to the UI thread, so it
     * appears after this handler returns. Then, if a store id is set, runActivity is called
     * directly. Otherwise the stores are fetched first: exactly one store is saved and the module
     * is run; null or several stores show an error whose dismissal opens settings with
     * open_sub_settings set; an error hides the wait dialog and shows a toast.
     */
    @Override
    public void onItemClick(final AdapterView<?> parent, View view, final int position, long id)
    {
        if (parent.getId() == mainOps.getId())
        {
            // The worker thread only hands the show call back to the UI thread. Its effect is to
            // delay the dialog until after the current click handling.
            new Thread(new Runnable()
            {

                @Override
                public void run()
                {
                    runOnUiThread(new Runnable()
                    {
                        @Override
                        public void run()
                        {
                            ProgressDialog.show(context, "Моля изчакайте...");
                        }
                    });
                }
            }).start();

            if (GlobalSettings.ysApp.getSubId() > 0)
            {
                runActivity(position);
            } else
            {
                new SubsThread(this, new IPrePosActions<ArrayList<SubsData>>()
                {
                    @Override
                    public void PreAction()
                    {
                    }

                    @Override
                    public void PostAction(ArrayList<SubsData> list)
                    {
                        if (list == null || list.size() > 1)
                        {
                            showMessage(getString(R.string.cap_error), getString(R.string.err_store_na), o ->
                            {
                                Intent intent = new Intent(MainActivity.this, ModuleSettingsActivity.class);
                                intent.putExtra("open_sub_settings", true);
                                startActivity(intent);
                            });
                        }

                        if (list != null && list.size() == 1)
                        {
                            GlobalSettings.setSub(list.get(0));
                            runActivity(position);
                        }
                    }

                    @Override
                    public void ErrorAction(String msg)
                    {
                        ProgressDialog.hide();
                        Toast.makeText(MainActivity.this, msg, Toast.LENGTH_LONG).show();
                    }
                }).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
            }
        }
    }

    /**
     * Maps the tapped module to the numeric id sent in the server permission request. SALES and
     * any unlisted module send 0. Example: REVISION sends 5 and BRAK sends 12. The reply must
     * contain a boolean "allow"; only true opens the module, and false shows a no-access notice
     * with the module's name. A null reply, or one without "allow", just hides the wait dialog.
     */
    private void runActivity(int position)
    {
        Integer moduleID;

        switch (((ActiveModulesItemData) itemsAdapter.getItem(position)).getModuleID())
        {
            case ORDER_MONITOR:
                moduleID = 1;
                break;
            case ORDER_DELIVERY:
                moduleID = 2;
                break;
            case DATA_COLLECTOR:
                moduleID = 3;
                break;
            case PRICE_CHECK:
                moduleID = 4;
                break;
            case REVISION:
                moduleID = 5;
                break;
            case DOCUMENT_CHECKER:
                moduleID = 6;
                break;
            case TRANSFER_STOCK:
                moduleID = 7;
                break;
            case ACCEPT_TRANSFER_STOCKS:
                moduleID = 8;
                break;
            case EDIT_DOCS_INFO:
                moduleID = 9;
                break;
            case EDIT_STOCK_LOCATION:
                moduleID = 10;
                break;
            case ORDER_FINISHER:
                moduleID = 11;
                break;
            case BRAK:
                moduleID = 12;
                break;
            default:
                moduleID = 0;
                break;
        }

        GetAllowModuleExtraSettingsThread modulExtraSettings = new GetAllowModuleExtraSettingsThread(context, new IPrePosActions<JSONObject>()
        {
            @Override
            public void PreAction()
            {

            }

            @Override
            public void PostAction(JSONObject result)
            {
                // The wait dialog is hidden through runOnUiThread before the result is examined,
                // so it closes whatever the outcome.
                new Thread(new Runnable()
                {

                    @Override
                    public void run()
                    {
                        runOnUiThread(new Runnable()
                        {
                            @Override
                            public void run()
                            {
                                ProgressDialog.hide();
                            }
                        });
                    }
                }).start();

                if (result != null)
                    try
                    {
                        boolean isAllowing = result.getBoolean("allow");

                        if (isAllowing)
                        {
                            // The module is read from the adapter again at this point. If
                            // FillMainOps replaced the list in the meantime, the position refers
                            // to the new list.
                            switch (((ActiveModulesItemData) itemsAdapter.getItem(position)).getModuleID())
                            {
                                // SALES goes through startSellActivity, so the store check and the
                                // optional user prompt still apply after permission is granted.
                                case SALES:
                                    startSellActivity();
                                    break;
                                case ORDER_MONITOR:
                                    Intent myIntent2 = new Intent(context, order_monitor_main.class);
                                    myIntent2.putExtra("isFromSells", false);
                                    startActivity(myIntent2);
                                    break;
                                case ORDER_DELIVERY:
                                    // For every module except SALES and ORDER_MONITOR, each
                                    // service's static getData field is replaced with a new
                                    // AtomicBoolean set to false, but only when that field is
                                    // already non-null.
                                    if (RestaurantOrderMonitors.getData != null)
                                        RestaurantOrderMonitors.getData = new AtomicBoolean(false);

                                    if (EmenuOrders.getData != null)
                                        EmenuOrders.getData = new AtomicBoolean(false);

                                    Intent myIntent = new Intent(context, OrderDelivery.class);
                                    startActivity(myIntent);
                                    break;
                                case DATA_COLLECTOR:
                                    if (RestaurantOrderMonitors.getData != null)
                                        RestaurantOrderMonitors.getData = new AtomicBoolean(false);

                                    if (EmenuOrders.getData != null)
                                        EmenuOrders.getData = new AtomicBoolean(false);

                                    Intent myIntent3 = new Intent(context, DataCollectorActivity.class);
                                    startActivity(myIntent3);
                                    break;
                                case PRICE_CHECK:
                                    if (RestaurantOrderMonitors.getData != null)
                                        RestaurantOrderMonitors.getData = new AtomicBoolean(false);

                                    if (EmenuOrders.getData != null)
                                        EmenuOrders.getData = new AtomicBoolean(false);

                                    Intent myIntent4 = new Intent(context, PriceCheckActivity.class);
                                    startActivity(myIntent4);
                                    break;
                                case REVISION:
                                    if (RestaurantOrderMonitors.getData != null)
                                        RestaurantOrderMonitors.getData = new AtomicBoolean(false);

                                    if (EmenuOrders.getData != null)
                                        EmenuOrders.getData = new AtomicBoolean(false);

                                    Intent myIntent5 = new Intent(MainActivity.this, RevisionActivity.class);
                                    startActivity(myIntent5);
                                    break;
                                case DOCUMENT_CHECKER:
                                    if (RestaurantOrderMonitors.getData != null)
                                        RestaurantOrderMonitors.getData = new AtomicBoolean(false);

                                    if (EmenuOrders.getData != null)
                                        EmenuOrders.getData = new AtomicBoolean(false);

                                    Intent myIntent6 = new Intent(MainActivity.this, document_checker_src_activity.class);
                                    startActivity(myIntent6);
                                    break;
                                case TRANSFER_STOCK:
                                    if (RestaurantOrderMonitors.getData != null)
                                        RestaurantOrderMonitors.getData = new AtomicBoolean(false);

                                    if (EmenuOrders.getData != null)
                                        EmenuOrders.getData = new AtomicBoolean(false);

                                    Intent myIntent7 = new Intent(MainActivity.this, TransferStockActivity.class);
                                    startActivity(myIntent7);
                                    break;
                                case ACCEPT_TRANSFER_STOCKS:
                                    if (RestaurantOrderMonitors.getData != null)
                                        RestaurantOrderMonitors.getData = new AtomicBoolean(false);

                                    if (EmenuOrders.getData != null)
                                        EmenuOrders.getData = new AtomicBoolean(false);

                                    // Goes through startAcceptTransferStocks, so the store check
                                    // runs again even though it already passed in onItemClick.
                                    startAcceptTransferStocks();
                                    break;
                                case EDIT_DOCS_INFO:
                                    if (RestaurantOrderMonitors.getData != null)
                                        RestaurantOrderMonitors.getData = new AtomicBoolean(false);

                                    if (EmenuOrders.getData != null)
                                        EmenuOrders.getData = new AtomicBoolean(false);

                                    startEditDocsInfo();
                                    break;
                                case EDIT_STOCK_LOCATION:
                                    if (RestaurantOrderMonitors.getData != null)
                                        RestaurantOrderMonitors.getData = new AtomicBoolean(false);

                                    if (EmenuOrders.getData != null)
                                        EmenuOrders.getData = new AtomicBoolean(false);

                                    startEditStockLocation();
                                    break;
                                case ORDER_FINISHER:
                                    if (RestaurantOrderMonitors.getData != null)
                                        RestaurantOrderMonitors.getData = new AtomicBoolean(false);

                                    if (EmenuOrders.getData != null)
                                        EmenuOrders.getData = new AtomicBoolean(false);

                                    Intent myIntent8 = new Intent(MainActivity.this, client_order_finisher_main.class);
                                    startActivity(myIntent8);
                                    break;
                                case BRAK:
                                    if (RestaurantOrderMonitors.getData != null)
                                        RestaurantOrderMonitors.getData = new AtomicBoolean(false);

                                    if (EmenuOrders.getData != null)
                                        EmenuOrders.getData = new AtomicBoolean(false);

                                    startBrak();
                                    break;
                            }
                        } else
                        {
                            // Shown when the server says the module is not allowed. Closing the
                            // dialog does nothing more.
                            CustomDialogs.showInfoMessage(context, "Нямате достъп до  модул " + ((ActiveModulesItemData) itemsAdapter.getItem(position)).getModuleName(), new InfoDialog.InfoDialogListener()
                            {
                                @Override
                                public void onDialogClick()
                                {
                                }
                            });
                        }
                    } catch (Exception ignored)
                    {
                    }
            }

            @Override
            public void ErrorAction(String msg)
            {
                // On request failure the wait dialog is hidden the same way as on success, and the
                // error text is shown with no follow-up action.
                new Thread(new Runnable()
                {

                    @Override
                    public void run()
                    {
                        runOnUiThread(new Runnable()
                        {
                            @Override
                            public void run()
                            {
                                ProgressDialog.hide();
                            }
                        });
                    }
                }).start();

                showMessage("Грешка", msg, null);
            }
        });
        // moduleID is passed as the task's only parameter and is sent to the server.
        modulExtraSettings.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, moduleID);
    }

    /**
     * The settings icon opens module settings with request code 108. The exit icon stops both
     * notification services before finishing, so they do not keep running after the menu closes
     * this way.
     */
    @Override
    public void onClick(View v)
    {
        if (v.getId() == settingsImage.getId())
        {
            startActivityForResult(new Intent(MainActivity.this, ModuleSettingsActivity.class), 108);
        } else if (v.getId() == exitApp.getId())
        {
            stopService(new Intent(this, RestaurantOrderMonitors.class));
            stopService(new Intent(this, EmenuOrders.class));

            finish();
        }
    }
}
