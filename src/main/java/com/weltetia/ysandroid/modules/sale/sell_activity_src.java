/*
 * Sale screen that shows the restaurant's saloons as pages of a ViewPager, plus blinking buttons
 * for ready orders, eMenu orders and client calls. onCreate builds the views around an empty
 * adapter, then starts SaloonsThread from a background thread, and its result replaces the adapter
 * once the saloons arrive. While resumed, the activity is registered with
 * salesNotificationsChangeObservable. onIntegerChanged routes each notification by its metadata to
 * a method that shows or hides the matching button on the UI thread. The isSettings value from the
 * launching intent switches between normal sale mode (-1) and a settings mode that changes the
 * refresh button and the hint text.
 */
package com.weltetia.ysandroid.modules.sale;

import android.app.ActionBar;
import android.app.Activity;
import android.app.FragmentTransaction;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.drawable.Drawable;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.view.View;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.fragment.app.FragmentActivity;
import androidx.viewpager.widget.ViewPager;

import com.weltetia.ysandroid.EmenuOrders;
import com.weltetia.ysandroid.IntegerChangeListener;
import com.weltetia.ysandroid.LoginActivity;
import com.weltetia.ysandroid.MethodProxy;
import com.weltetia.ysandroid.R;
import com.weltetia.ysandroid.RestaurantOrderMonitors;
import com.weltetia.ysandroid.application.GlobalSettings;
import com.weltetia.ysandroid.application.dialogs.CustomDialogs;
import com.weltetia.ysandroid.application.dialogs.ProgressDialog;
import com.weltetia.ysandroid.application.models.SaloonsReturnData;
import com.weltetia.ysandroid.global_threads.IPrePosActions;
import com.weltetia.ysandroid.modules.order_monitor.order_monitor_main;
import com.weltetia.ysandroid.modules.sale.threads.syncGroupsStocks;
import com.weltetia.ysandroid.salesNotificationsChangeObservable;

import java.util.ArrayList;

public class sell_activity_src extends FragmentActivity implements IntegerChangeListener {

    /**
     * Set in onCreate after super.onCreate; TableEventsDialogListener sends its broadcast through
     * this reference.
     */
    Activity mActivity = null;
    SaloonsPageAdapter adapter;
    private Button ordersReadyB;
    private Button emenuNotificationB;
    private Button emenuNotificationClientCall;
    /**
     * Read once in onCreate from the restaurant general settings, together with the next flag;
     * showNotificationButtons shows the button row only if either flag is true.
     */
    Boolean isEmenuActive;
    Boolean isOrderMonitorActive;
    private ImageView backBtn, refresh_table_data;
    /**
     * Static so that settingsHints can reach it without an instance; it points to the view set by
     * the most recent onCreate.
     */
    private static TextView settingsAllactive;
    private LinearLayout popUpView, notificationButtons;
    private ViewPager mViewPager;
    private ProgressBar loadDataProgress;
    private TextView textLoadDataProgress;
    private salesNotificationsChangeObservable observable;
    /**
     * Blink animation shared by all notification buttons and all instances: opacity goes from 0.2
     * to full. It is configured in onCreate and cancelled in onPause and onDestroy.
     */
    public static Animation anim = new AlphaAnimation(0.20f, 1.0f);

    public static Cursor groupsCursorCache;

    /**
     * Holds -1 when the intent has no settingsModule extra, which means normal sale mode. Any
     * other value is passed to the page adapter and makes the refresh button ask before
     * broadcasting.
     */
    private int isSettings;

    public static Boolean isSynced = false;
    private ProgressDialog ProgressDialog_2;

    @Override
    protected void onCreate(Bundle savedInstanceState) {

        // A non-null bundle means the activity is being re-created after onSaveInstanceState. The
        // application state is restored before super.onCreate recreates any fragments.
        if (savedInstanceState != null) {
            GlobalSettings.ysApp.restoreState(savedInstanceState);
            LoginActivity.isFirstOpen = false;
        }

        // Runs only while groups are not yet loaded: the dialog covers the screen while a plain
        // thread polls the static flag.
        if(!LoginActivity.hasGroupsLoaded) {
            ProgressDialog_2 = new ProgressDialog(this);
            ProgressDialog_2.show(this,"Синхронизиране. Моля изчакайте...");

            // Wait for the groups to load (giving up after about 4 seconds), then hide the progress dialog
            new Thread(new Runnable() {
                public void run() {
                    int i = 0;
                    while(!LoginActivity.hasGroupsLoaded){
                        try {
                            Thread.sleep(100);
                        }catch (Exception e){};
                        i++;
                        // After 41 polls of 100 ms (about 4.1 s), the flag is forced to true,
                        // which ends the loop and stays set for any later check of the flag.
                        if(i > 40) LoginActivity.hasGroupsLoaded = true;
                    }
                    try {
                        // A further second passes before the dialog is hidden, so in the timeout
                        // case it stays up for about 5 s in all.
                        Thread.sleep(1000);
                    }catch (Exception e){};

                    // Dialogs must be changed on the UI thread, so the polling thread hands the
                    // hide call back to it.
                    runOnUiThread(new Runnable() {
                        @Override public void run() {
                            ProgressDialog_2.hide();
                        }});
                }
            }).start();
        }

        // The extras are read before the views are built, because isSettings decides the refresh
        // behaviour and the adapter mode below.
        Bundle extras = getIntent().getExtras();
        if (extras != null) {
            this.isSettings = extras.getInt("settingsModule", -1);
        } else {
            this.isSettings = -1;
        }

        super.onCreate(savedInstanceState);
        mActivity = this;

        setContentView(R.layout.sell_activity);

        loadDataProgress = findViewById(R.id.load_data_progress);
        textLoadDataProgress = findViewById(R.id.text_load_data_progress);

        this.mViewPager = (ViewPager) findViewById(R.id.saloon_pager);
        this.notificationButtons = (LinearLayout) findViewById(R.id.notification_buttons);

        isEmenuActive = GlobalSettings.RestaurantGeneralSettings.isActiveEmenuModul();
        isOrderMonitorActive = GlobalSettings.RestaurantGeneralSettings.isActiveOrderMonitor();

        this.ordersReadyB = (Button) findViewById(R.id.orders_ready);
        this.emenuNotificationB = (Button) findViewById(R.id.emenu_notifications);
        this.emenuNotificationClientCall = (Button) findViewById(R.id.emenu_notifications_from_client);

        this.backBtn = (ImageView) findViewById(R.id.saloons_back_button);
        this.settingsAllactive = (TextView) findViewById(R.id.settings_allactive);
        this.refresh_table_data= (ImageView) findViewById(R.id.refresh_table_data);

        // Both buttons start hidden, and only a blink notification passed to the check methods
        // makes them visible.
        ordersReadyB.setVisibility(View.INVISIBLE);
        emenuNotificationB.setVisibility(View.INVISIBLE);

        // Opens the order monitor and tells it that it was opened from the sale screen.
        this.ordersReadyB.setOnClickListener((View v) -> {
            Intent intent = new Intent(this, order_monitor_main.class);
            intent.putExtra("isFromSells", true);
            startActivity(intent);
        });

        this.emenuNotificationB.setOnClickListener((View v) -> {
            // Both eMenu buttons open the same dialog, each with a different type (ORDER or
            // NOTIFICATIONS) and the button that dialog should update.
            EmenuOrders.openNotificationsDialog(this, this, "ORDER", emenuNotificationB, emenuNotificationB);
        });

        this.emenuNotificationClientCall.setOnClickListener((View v) -> {
            EmenuOrders.openNotificationsDialog(this, this, "NOTIFICATIONS", emenuNotificationB, emenuNotificationClientCall);
        });

        this.backBtn.setOnClickListener((View  v) -> {
            finish();
        });


        this.refresh_table_data.setOnClickListener((View  v) -> {
            // Normal mode broadcasts the table-events action and resyncs the groups. Settings mode
            // asks for confirmation first; on a positive answer, TableEventsDialogListener sends
            // the same broadcast but does not resync.
            if( this.isSettings == -1){

                Intent intent = new Intent();
                intent.setAction("com.weltetia.ysandroid.TABLE_EVENTS_NOTIFICATIONS_FOR_EMENU_ORDERS");
                sendBroadcast(intent);
                syncGroups();

            }else
                CustomDialogs.showQuestionDialog(this,getString(R.string.confirm),"Желаете ли да върнете настройките по подразбиране?", getString(R.string.yes), getString(R.string.no),new TableEventsDialogListener(this));
        });


        anim.setDuration(1000); //You can manage the blinking time with this parameter
        anim.setStartOffset(1);
        // Restarting forever with a 1 s duration makes a button fade in from 20% opacity once a
        // second until its animation is cleared.
        anim.setRepeatMode(Animation.RESTART);
        anim.setRepeatCount(Animation.INFINITE);

        this.mViewPager.setOnPageChangeListener(new ViewPager.SimpleOnPageChangeListener() {
            @Override
            public void onPageSelected(int position) {
            }
        });

        ActionBar.TabListener tabListener = new ActionBar.TabListener() {
            @Override
            public void onTabSelected(ActionBar.Tab tab, FragmentTransaction ft) {
                mViewPager.setCurrentItem(tab.getPosition());
            }

            @Override
            public void onTabUnselected(ActionBar.Tab tab, FragmentTransaction ft) {
            }

            @Override
            public void onTabReselected(ActionBar.Tab tab, FragmentTransaction ft) {
            }
        };

        // An empty saloon list gives the pager an adapter straight away; SaloonsThread later swaps
        // in a new adapter holding the real data.
        this.adapter = new SaloonsPageAdapter(getSupportFragmentManager());
        this.adapter.setSaloons(new ArrayList<>(), this.isSettings);
        this.adapter.notifyDataSetChanged();
        this.mViewPager.setAdapter(this.adapter);

        // Loading happens off the UI thread. loadDataFromServer only starts the AsyncTask, and
        // that task's onPostExecute handles the result.
        Thread thread = new Thread(new Runnable() {
            @Override
            public void run() {
                loadDataFromServer();
            }
        });
        thread.start();

        sell_activity_src.isSynced = true;

        // Both fiscal identifiers on the application object are reset each time this screen is
        // created.
        GlobalSettings.ysApp.setFiscalDeviceUID("");
        GlobalSettings.ysApp.setFiscalMemoryUID("");
    }

    @Override
    public void onIntegerChanged(int newValue, boolean shouldBlink, String metaData, Intent intent) {

        // Each matched branch uses runOnUiThread so the button update runs on the UI thread,
        // whichever thread the observable calls from. Below API 21 nothing happens, and unmatched
        // metadata is ignored.
        if(metaData == "EMENU_NOTICE") {

            if ( android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        checkEmenuOrdersNotification(shouldBlink);
                    }
                });
            }
        }else if(metaData == "EMENU_CLIENT_CALL") {

            if ( android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        checkEmenuOrdersNotificationClientCall(shouldBlink);
                    }
                });
            }
        }else if(metaData == "ORDER_KITCHEN_MONITOR") {

            if ( android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        checkOrderReadyNotification(shouldBlink);
                    }
                });
            }
        }
    }

    /**
     * Shows a progress dialog and runs syncGroupsStocks with filterByUser set to true. The dialog
     * is hidden on success or on error, and an error message is also shown as a long toast.
     */
    private void syncGroups()
    {
        boolean filterByUser =  true;
        sell_activity_src.isSynced = true;

        this.ProgressDialog_2 = new ProgressDialog(this);
        this.ProgressDialog_2.show(this,"Синхронизиране. Моля изчакайте...");
        syncGroupsStocks syncGroups = new syncGroupsStocks(new IPrePosActions<String>() {
            @Override
            public void PreAction() { }

            @Override
            public void PostAction(String param) {
                ProgressDialog_2.hide();
            }

            @Override
            public void ErrorAction(String param) {
                Toast.makeText(sell_activity_src.this, param, Toast.LENGTH_LONG).show();
                ProgressDialog_2.hide();
            }
        }, this);

        // THREAD_POOL_EXECUTOR lets this task run in parallel with other AsyncTasks instead of
        // queueing behind them on the default serial executor.
        syncGroups.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, filterByUser);
    }

    /**
     * Called from each onResume, and only acts in normal mode. It hides the settings hint and, if
     * the eMenu or the order monitor is active, refreshes both counter sources and shows the
     * button row, so counters are re-read on every resume.
     */
    public void showNotificationButtons() {
        if( this.isSettings == -1){
            this.settingsAllactive.setVisibility(View.GONE);
            if (this.isEmenuActive || this.isOrderMonitorActive) {
                EmenuOrders.refreshCounters();
                EmenuOrders.getOrderResponse();
                RestaurantOrderMonitors.refreshCounters();
                this.notificationButtons.setVisibility(View.VISIBLE);
            }
        }
    }

    /**
     * Static so it can be called without the activity instance, and it uses the view stored by the
     * latest onCreate. A positive count selects the message saying notifications come only from
     * the selected tables. Zero or a negative count selects the message saying all tables will
     * notify.
     */
    public static void settingsHints(int activeHall_){

        settingsAllactive.setVisibility(View.VISIBLE);

        if(activeHall_ > 0){
            settingsAllactive.setText("Ще получвата известия само от избраните маси.");
        }else{
            settingsAllactive.setText("Няма активни маси! Ще получавате известия от всички маси.");
        }

    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * Only a hidden button is shown and started, so repeated blink notifications do not restart
     * the animation. A false flag hides the button and stops any blink that is running.
     */
    private void checkOrderReadyNotification(boolean shouldBlink)
    {
        try {
            if (shouldBlink) {
                if (this.ordersReadyB.getVisibility() != View.VISIBLE) {
                    this.ordersReadyB.setVisibility(View.VISIBLE);
                    this.ordersReadyB.startAnimation(anim);
                }
            } else {
                this.ordersReadyB.setVisibility(View.INVISIBLE);
                if (this.ordersReadyB.getAnimation() != null) {
                    this.ordersReadyB.clearAnimation();
                }
            }
        }catch (Exception e){
            e.printStackTrace();
        }
    }

    /**
     * Uses the same show-once logic as checkOrderReadyNotification, and also sets the eMenu icon
     * on the left each time the button appears.
     */
    private void checkEmenuOrdersNotification(boolean shouldBlink)
    {
        try {
            if (shouldBlink) {
                if (this.emenuNotificationB.getVisibility() != View.VISIBLE) {
                    this.emenuNotificationB.setVisibility(View.VISIBLE);
                    Drawable img = getResources().getDrawable( R.drawable.emenu );
                    this.emenuNotificationB.setCompoundDrawablesWithIntrinsicBounds( img, null, null, null );
                    this.emenuNotificationB.startAnimation(anim);
                }
            } else {
                this.emenuNotificationB.setVisibility(View.INVISIBLE);
                if (this.emenuNotificationB.getAnimation() != null) {
                    this.emenuNotificationB.clearAnimation();
                }
            }
        }catch (Exception e){
            e.printStackTrace();
        }
    }
    
    /**
     * Uses the same show-once logic for the client-call button, which gets the notification bell
     * icon on the left when it appears.
     */
    private void checkEmenuOrdersNotificationClientCall(boolean shouldBlink)
    {
        try {
            if (shouldBlink) {
                if (this.emenuNotificationClientCall.getVisibility() != View.VISIBLE) {
                    this.emenuNotificationClientCall.setVisibility(View.VISIBLE);
                    Drawable img = getResources().getDrawable( R.drawable.ic_baseline_notifications );
                    this.emenuNotificationClientCall.setCompoundDrawablesWithIntrinsicBounds( img, null, null, null );
                    this.emenuNotificationClientCall.startAnimation(anim);
                }
            } else {
                this.emenuNotificationClientCall.setVisibility(View.INVISIBLE);
                if (this.emenuNotificationClientCall.getAnimation() != null) {
                    this.emenuNotificationClientCall.clearAnimation();
                }
            }
        }catch (Exception e){
            e.printStackTrace();
        }
    }

    private void loadDataFromServer() {
        this.getSaloons();
    }

    private void getSaloons() {
        SaloonsThread saloonsThread = new SaloonsThread(getApplicationContext());
        saloonsThread.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    @Override
    public void onDestroy()
    {
        super.onDestroy();
        // Because anim is static, cancelling it here also stops the blink for any other instance
        // that still shows it.
        anim.cancel();

        salesNotificationsChangeObservable.removeObserver(this);
    }

    /**
     * The shared animation is cancelled and the observer removed here as well as in onDestroy, so
     * button updates stop as soon as the screen leaves the foreground.
     */
    @Override
    public void onPause()
    {
        super.onPause();
        anim.cancel();
        salesNotificationsChangeObservable.removeObserver(this);
    }

    @Override
    protected void onSaveInstanceState(Bundle savedInstanceState) {
        // The application object writes its state into the bundle before super saves it, and
        // onCreate reads it back through restoreState.
        savedInstanceState = GlobalSettings.ysApp.setState(savedInstanceState, -1,"");
        super.onSaveInstanceState(savedInstanceState);
    }

    @Override
    protected void onResume()
    {
        super.onResume();
        showNotificationButtons();

        // This registration is paired with the removal in onPause, so each resume adds the
        // observer again after the previous pause removed it.
        salesNotificationsChangeObservable.addObserver(this);
    }

    /**
     * Fetches the saloon list from the server proxy off the UI thread and installs it in the
     * pager.
     */
    private class SaloonsThread extends AsyncTask<Void, Void, SaloonsReturnData> {
        final Context context;

        SaloonsThread(Context context) {
            this.context = context;
        }

        @Override
        protected void onPreExecute() {
        }

        @Override
        protected SaloonsReturnData doInBackground(Void... unused) {
            try {
                return MethodProxy.GetProxy().saloons();
            } catch (Exception e) {
                e.printStackTrace();
                // An exception becomes a result with null data and the exception message as its
                // error, so onPostExecute reports it rather than the task failing.
                return new SaloonsReturnData(null, e.getMessage());
            }
        }

        @Override
        protected void onPostExecute(final SaloonsReturnData result) {

            // A null result ends silently. A non-empty error shows a toast and stops, and an empty
            // list shows the no-saloons message while keeping the empty adapter. Otherwise a new
            // adapter replaces the old one.
            if(result == null) return;

            if (result.getError().compareTo("") != 0) {
                Toast.makeText(sell_activity_src.this, result.getError(), Toast.LENGTH_LONG).show();
                return;
            } else if (result.getData().size() == 0) {
                Toast.makeText(this.context, R.string.err_store_saloons_na, Toast.LENGTH_LONG).show();
            } else {
                // onPostExecute already runs on the UI thread, so runOnUiThread executes this
                // block at once; a fresh adapter is built instead of updating the existing one.
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        adapter = new SaloonsPageAdapter(getSupportFragmentManager());
                        adapter.setSaloons(result.getData(), isSettings);
                        adapter.notifyDataSetChanged();
                        mViewPager.setAdapter(adapter);
                    }
                });
            }
        }
    }
}
