/*
 * Runs a full-screen order monitor that lists orders in up to three status tabs (0, 1 and 2) and
 * keeps the screen on and bright while it is open. onCreate sets things up in a fixed order.
 * initData finds the views and sets the listeners. getActiveStatuses then picks the enabled tabs
 * and the starting tab, and it needs the layouts already found. Last, a Timer runs a
 * timerTaskGetOrdersForMonitor every second. Refresh notices arrive through onIntegerChanged from
 * salesNotificationsChangeObservable and go through updateAdatapter, which reloads the list for
 * tabSelectedId from that task and then repaints counts, tab colours and new-order alerts. The tab
 * changes on a click, on a swipe over either side navigator, or when a 10-second countdown returns
 * to tab 0 because the current tab is empty. The task's paused flag is shared state: scrolling and
 * onPause set it, while idle scrolling, onResume and data requests clear it.
 */
package com.weltetia.ysandroid.modules.order_monitor;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.res.AssetFileDescriptor;
import android.media.MediaPlayer;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.os.PowerManager;
import android.view.View;
import android.view.WindowManager;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.animation.TranslateAnimation;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.recyclerview.widget.DiffUtil;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.weltetia.ysandroid.EmenuOrders;
import com.weltetia.ysandroid.IntegerChangeListener;
import com.weltetia.ysandroid.OnSwipeTouchListener;
import com.weltetia.ysandroid.R;
import com.weltetia.ysandroid.RestaurantOrderMonitors;
import com.weltetia.ysandroid.application.GlobalSettings;
import com.weltetia.ysandroid.modules.order_monitor.adapters.orderArrayAdapter;
import com.weltetia.ysandroid.modules.order_monitor.classes.MyDiffCallback;
import com.weltetia.ysandroid.modules.order_monitor.services.timerTaskGetOrdersForMonitor;
import com.weltetia.ysandroid.salesNotificationsChangeObservable;

import java.util.ArrayList;
import java.util.Timer;
import java.util.concurrent.atomic.AtomicBoolean;

/**
 * Acts as the IntegerChangeListener that receives refresh notices and as the click listener of the
 * three status tab layouts.
 */
public class order_monitor_main extends AppCompatActivity implements IntegerChangeListener, View.OnClickListener {

    /**
     * Static handle to the running activity. It is set first in onCreate because wakelockGet,
     * initData and the colour lookups read it, and it is set to null at the end of onDestroy's
     * cleanup.
     */
    public static Context context;
    private Activity activity;

    /**
     * Delay before the polling task's first run and period between its runs, in milliseconds.
     */
    private final long timer_deley = 1000;

    private LinearLayout statusMainLayout;
    private FrameLayout status0Layout, status1Layout, status2Layout;
    private TextView status0odercount, status1odercount, status2odercount, status0title;
    private RecyclerView orderList;


    private salesNotificationsChangeObservable observable;

    private Timer timer;

    private timerTaskGetOrdersForMonitor getData;

    /**
     * True when the activity is started with the isFromSells extra. In that case only status 2 is
     * shown, and the activity finishes when it is paused or when its list becomes empty.
     */
    private boolean isFromSells;
    private PowerManager.WakeLock mWakeLock;
    /**
     * Hex colours kept parallel to activeStatuses, one for each enabled status.
     */
    private ArrayList<String> colors;
    /**
     * Which status tabs are enabled. They decide where swipes may go and whether the countdown may
     * return to tab 0.
     */
    private boolean isStatus0, isStatus1, isStatus2;
    private ArrayList<Integer> activeStatuses;


    /**
     * tabSelectedId is the status id (0 to 2) whose orders are listed, and OldtabSelectedId holds
     * the previous id after each tab change.
     */
    public int OldtabSelectedId = 0, tabSelectedId = 0;
    private orderArrayAdapter adapter;


    /**
     * Created on first use by createMoveToTabCounter and restarted on every later call.
     */
    private CountDownTimer moveToMainTabCountDownTimer;


    /**
     * Defaults to status 2 only. getActiveStatuses overwrites these flags during onCreate.
     */
    public order_monitor_main() {
        isStatus0 = false;
        isStatus1 = false;
        isStatus2 = true;
    }

    @Override
    public void onIntegerChanged(int newValue, boolean argumentHasChanged, String name, Intent intent) {
        // Only notices named notifyAdapterChange_tabs_monitor_main are handled. The list refresh
        // goes through runOnUiThread so that the view work runs on the UI thread, whichever thread
        // delivers the notice.
        if (name.equals("notifyAdapterChange_tabs_monitor_main")) {
            Bundle b = intent.getExtras();
            if (argumentHasChanged) {
                activity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        // stuff that updates ui
                        ArrayList<Boolean> selectedTabs = new ArrayList<Boolean>();
                        selectedTabs.add(b.getBoolean("status0", false));
                        selectedTabs.add(b.getBoolean("status1", false));
                        selectedTabs.add(b.getBoolean("status2", false));

                        updateAdatapter(b.getBoolean("isInit", false), selectedTabs);
                    }
                });

            }
            // Independently of argumentHasChanged, a getData extra asks the polling task to fetch
            // the current tab now, with notify read from the extras, and clears its paused flag so
            // polling resumes.
            if (b.getBoolean("getData", false))
                if (getData != null) {
                    getData.getData(b.getBoolean("notify", false), tabSelectedId);
                    getData.paused = new AtomicBoolean(false);

                }
        }

    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // context must be set before wakelockGet and initData, which both read it.
        context = order_monitor_main.this;
        activity = this;
        isFromSells = getIntent().getBooleanExtra("isFromSells", false);

        // initData must run before getActiveStatuses, which changes the visibility of the tab
        // layouts that initData finds. Polling starts last, once the views exist.
        wakelockGet();
        initData();
        getActiveStatuses();
        initTimer();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Unregisters so that later notices no longer reach this activity.
        salesNotificationsChangeObservable.removeObserver(this);

        if (mWakeLock != null && mWakeLock.isHeld()) {
            mWakeLock.release();
        }

        // All teardown runs inside one try whose catch swallows any exception, so a step that
        // throws skips every step after it. For instance, moveToMainTabCountDownTimer stays null
        // until createMoveToTabCounter has run.
        try {
            timer.cancel();
            timer.purge();

            getData.paused = new AtomicBoolean(true);
            // The polling task's own wake locks are let go with the screen.
            if (getData.mWakeLockScreen != null && getData.mWakeLockScreen.isHeld()) getData.mWakeLockScreen.release();
            if (getData.mWakeLock != null && getData.mWakeLock.isHeld()) getData.mWakeLock.release();
            // Stops future runs of the TimerTask itself, in addition to the Timer cancelled above.
            getData.cancel();
            moveToMainTabCountDownTimer.cancel();
            moveToMainTabCountDownTimer = null;
            getData = null;
            timer = null;
            mWakeLock = null;
            context = null;
        } catch (Exception e) {
        }


        System.gc();


    }

    @Override
    protected void onPause() {

        // Polling is paused while the activity is not in the foreground. A monitor opened from
        // sells closes itself instead of waiting to be resumed.
        if (getData != null) {
            getData.paused = new AtomicBoolean(true);
            if (isFromSells) {

                finish();
            }
        }

        super.onPause();
    }


    /**
     * Each call restarts a 10-second countdown: an existing timer is cancelled and started again
     * from 10000 ms, so the fall-back fires only after 10 s with no scroll change or list refresh.
     * Example: on tab 2 with status 0 enabled, if tab 2 still has 0 orders when the 10 s run out,
     * onFinish clicks tab 0. If tab 2 has orders, or status 0 is disabled, nothing changes.
     */
    public void createMoveToTabCounter() {
        if (moveToMainTabCountDownTimer != null) {
            moveToMainTabCountDownTimer.cancel();
        } else {
            moveToMainTabCountDownTimer = new CountDownTimer(10000, 1500) {
                int ordersIntTab = 0;

                // The 1.5-second ticks do nothing; only the finish acts.
                @Override
                public void onTick(long l) {
                }

                @Override
                public void onFinish() {
                    // Exceptions, such as getData being null after onDestroy, are caught and
                    // ignored.
                    try {
                        switch (tabSelectedId) {
                            case 0:
                                ordersIntTab = getData.getOrders(0).size();
                                break;
                            case 1:
                                ordersIntTab = getData.getOrders(1).size();
                                break;
                            case 2:
                                ordersIntTab = getData.getOrders(2).size();
                                break;
                        }
                        // switch to initial status if there are not any orders
                        if (ordersIntTab == 0 && isStatus0)
                            status0Layout.callOnClick();
                    } catch (Exception e) {

                    }
                }
            };
        }
        moveToMainTabCountDownTimer.start();

    }

    /**
     * Creates a screen-bright lock that also turns the screen on when acquired. It is held with no
     * timeout until onDestroy releases it.
     */
    public void wakelockGet() {
        PowerManager pm = (PowerManager) context.getSystemService(Context.POWER_SERVICE);
        mWakeLock = pm.newWakeLock(
                PowerManager.SCREEN_BRIGHT_WAKE_LOCK | PowerManager.ACQUIRE_CAUSES_WAKEUP
                , "ysAndroid::ysWakeLock_screenon_order_monitor_service");
        if (!mWakeLock.isHeld()) {
            mWakeLock.acquire();
        }
    }

    @Override
    protected void onResume() {
        // Clears the paused flag set in onPause so that polling resumes.
        if (getData != null) {
            getData.paused = new AtomicBoolean(false);
        }
        super.onResume();
    }

    /**
     * Picks a sound by status id: 1 plays status2.mp3, 2 plays status3.mp3, and 0 or any other id
     * keeps ys_notification.mp3. Each call uses a new MediaPlayer, which is stopped and released
     * when playback completes. Asset or player errors are printed and skipped.
     */
    public void playSound(int status_id) {
        try {

            AssetFileDescriptor tmpFileDescriptor = context.getAssets().openFd("ys_notification.mp3");
            if (status_id == 1)
                tmpFileDescriptor = context.getAssets().openFd("status2.mp3");
            if (status_id == 2)
                tmpFileDescriptor = context.getAssets().openFd("status3.mp3");

            if (tmpFileDescriptor != null) {
                final MediaPlayer player = new MediaPlayer();
                player.setDataSource(tmpFileDescriptor.getFileDescriptor(), tmpFileDescriptor.getStartOffset(), tmpFileDescriptor.getLength());
                player.prepare();
                player.start();
                player.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
                    @Override
                    public void onCompletion(MediaPlayer mp) {
                        player.stop();
                        player.release();
                    }
                });
            }

        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Statuses are added in ascending order, so index i of colors matches index i of
     * activeStatuses, not the status id. With none enabled, tab 0 is selected and no tab is
     * shown.
     */
    private void getActiveStatuses() {
        activeStatuses = new ArrayList<Integer>();
        colors = new ArrayList<String>();
        if (!isFromSells) {
            isStatus0 = GlobalSettings.OrderMonitorSettings.isStatus0();
            isStatus1 = GlobalSettings.OrderMonitorSettings.isStatus1();
            isStatus2 = GlobalSettings.OrderMonitorSettings.isStatus2();
        } else {// from sells, show only status 2
            isStatus0 = false;
            isStatus1 = false;
            isStatus2 = true;
        }

        if (isStatus0) {
            activeStatuses.add(0);
            colors.add("#4278f5");
        }
        if (isStatus1) {
            activeStatuses.add(1);
            colors.add("#f98e20");
        }
        if (isStatus2) {
            activeStatuses.add(2);
            colors.add("#00bf4c");
        }
        // open start tab with the small status number
        int firstStatusNumber = activeStatuses.isEmpty() ? 0 : activeStatuses.get(0);
        // Statuses are added in ascending order, so the first element is already the smallest and
        // this loop keeps it. For example, with statuses 1 and 2 enabled, activeStatuses is [1,
        // 2], colors holds orange then green, and tab 1 opens.
        for (int i = 1; i < activeStatuses.size(); i++) {
            if (activeStatuses.get(i) < firstStatusNumber) {
                firstStatusNumber = activeStatuses.get(i);
            }
        }

        this.tabSelectedId = firstStatusNumber;
        // Only the layouts of enabled statuses are made visible. The others keep the visibility
        // set in the layout file.
        for (int i = 0; i < activeStatuses.size(); i++) {
            if (activeStatuses.get(i) == 0)
                status0Layout.setVisibility(View.VISIBLE);
            if (activeStatuses.get(i) == 1)
                status1Layout.setVisibility(View.VISIBLE);
            if (activeStatuses.get(i) == 2)
                status2Layout.setVisibility(View.VISIBLE);
        }

    }

    private void initData() {
        // Registers for refresh notices; onDestroy removes the registration.
        salesNotificationsChangeObservable.addObserver(this);
        // Replaces the static getData flags of RestaurantOrderMonitors and EmenuOrders with false,
        // but only where they are already non-null.
        if (RestaurantOrderMonitors.getData != null)
            RestaurantOrderMonitors.getData = new AtomicBoolean(false);
        if (EmenuOrders.getData != null)
            EmenuOrders.getData = new AtomicBoolean(false);

        // Keeps the display on while this window is shown, alongside the wake lock.
        this.getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        setContentView(R.layout.order_monitor_main);

        statusMainLayout = (LinearLayout) findViewById(R.id.statusMainLayout);


        status0title = (TextView) findViewById(R.id.titleTab0);

        status0Layout = (FrameLayout) findViewById(R.id.status0);
        status1Layout = (FrameLayout) findViewById(R.id.status1);
        status2Layout = (FrameLayout) findViewById(R.id.status2);


        // order count titles
        status0odercount = (TextView) findViewById(R.id.status0odercount);
        status1odercount = (TextView) findViewById(R.id.status1odercount);
        status2odercount = (TextView) findViewById(R.id.status2odercount);

        status0Layout.setOnClickListener(this);
        status1Layout.setOnClickListener(this);
        status2Layout.setOnClickListener(this);


        orderList = (RecyclerView) findViewById(R.id.ordersList);


        orderList.setLayoutManager(new LinearLayoutManager(context));

        // The adapter starts with an empty list on tab 0, and updateAdatapter fills it later.
        adapter = new orderArrayAdapter(isFromSells, context, 0, new ArrayList<>(), 0, activity, orderList);
        orderList.setAdapter(adapter);

        orderList.addOnScrollListener(new RecyclerView.OnScrollListener() {
            private final boolean isLoading = false;

            @Override
            public void onScrollStateChanged(RecyclerView recyclerView, int newState) {
                super.onScrollStateChanged(recyclerView, newState);
                // Any scroll state change restarts the 10-second fall-back countdown.
                createMoveToTabCounter();
                // pause order polling while the list is scrolling
                if (newState == RecyclerView.SCROLL_STATE_IDLE) {
                    // Dragging and settling both pause polling; only the idle state resumes it.
                    if (getData != null)
                        getData.paused = new AtomicBoolean(false);
                } else if (getData != null) {
                    getData.paused = new AtomicBoolean(true);
                }

            }
        });
        // navigation left

        LinearLayout navigator_left = (LinearLayout) findViewById(R.id.navigator_left);
        // A right swipe on the left navigator goes to the nearest enabled tab with a lower id. Tab
        // 2 goes to tab 1, or to tab 0 if tab 1 is off. Tab 1 goes to tab 0 only if tab 0 is on.
        // Tab 0 stays. Moves use callOnClick, so they follow the onClick path.
        navigator_left.setOnTouchListener(new OnSwipeTouchListener(context) {

            @Override
            public void onSwipeRight() {
                switch (order_monitor_main.this.tabSelectedId) {
                    case 0:
                        break;
                    case 1:
                        if (isStatus0)
                            status0Layout.callOnClick();
                        break;
                    case 2:
                        if (isStatus1)
                            status1Layout.callOnClick();
                        else if (isStatus0)
                            status0Layout.callOnClick();

                        break;
                }
            }

            @Override
            public void onSwipeLeft() {
            }

            @Override
            public void onSwipeBottom() {
            }

            @Override
            public void onSwipeTop() {
            }
        });
        // navigation right

        LinearLayout navigator_right = (LinearLayout) findViewById(R.id.navigator_right);
        // A left swipe on the right navigator goes to the nearest enabled tab with a higher id.
        // Tab 0 goes to tab 1, or to tab 2 if tab 1 is off. Tab 1 goes to tab 2 if it is enabled.
        // Tab 2 stays.
        navigator_right.setOnTouchListener(new OnSwipeTouchListener(context) {


            public void onSwipeRight() {
            }

            public void onSwipeLeft() {
                switch (order_monitor_main.this.tabSelectedId) {
                    case 0:
                        if (isStatus1)
                            status1Layout.callOnClick();
                        else if (isStatus2)
                            status2Layout.callOnClick();
                        break;
                    case 1:
                        if (isStatus2)
                            status2Layout.callOnClick();
                        break;
                    case 2:
                        break;
                }
            }

            public void onSwipeTop() {
            }

            public void onSwipeBottom() {
            }
        });

    }

    /**
     * Hides the list, then slides it in over 250 ms from one own width to the right and one own
     * height down. The list is shown again when the animation starts, so it never appears in place
     * first. The two tab ids passed in do not change the animation.
     */
    private void switchPages(int oldTabId, int newTabId) {
        orderList.setVisibility(View.GONE);

        TranslateAnimation transAnimation = new TranslateAnimation(Animation.RELATIVE_TO_SELF, 1.0f,
                Animation.RELATIVE_TO_SELF, 0.0f,
                Animation.RELATIVE_TO_SELF, 1.0f,
                Animation.RELATIVE_TO_SELF, 0.0f
        );
        transAnimation.setDuration(250);
        transAnimation.setAnimationListener(new Animation.AnimationListener() {
            @Override
            public void onAnimationStart(Animation animation) {
                orderList.setVisibility(View.VISIBLE);
            }

            @Override
            public void onAnimationEnd(Animation animation) {

            }

            @Override
            public void onAnimationRepeat(Animation animation) {

            }
        });
        orderList.startAnimation(transAnimation);
    }


    /**
     * getData(false, 0) is called once before scheduling. After that the Timer runs the task on
     * its own thread, first after timer_deley and then every timer_deley (1000 ms).
     */
    private void initTimer() {
        timer = new Timer();
        getData = new timerTaskGetOrdersForMonitor(getApplicationContext(), activity, isFromSells);
        getData.getData(false, 0);
        timer.schedule(getData, timer_deley, timer_deley);

    }

    /**
     * Restarts the fall-back countdown, then reloads the list for tabSelectedId from the polling
     * task. The current list is saved with setDatasetOld and the adapter is cleared and notified.
     * The adapter is then given the task's current orders, with a range change over their count.
     * From sells, an empty list closes the activity.
     */
    private void updateAdatapter(boolean isInit, ArrayList<Boolean> selectedTabs) {
        createMoveToTabCounter();
        if (adapter != null) {
            if (getData != null) {

                System.gc();
                // Retain the values and build a callback to compare the dataset
                final DiffUtil.DiffResult diffSurveys = DiffUtil.calculateDiff(new MyDiffCallback(adapter.getOrdersList(), getData.getOrders(tabSelectedId)));
                adapter.setDatasetOld(adapter.getOrdersList());
                adapter.clearData();

                adapter.notifyDataSetChanged();
                adapter.setDataset(getData.getOrders(tabSelectedId));
                adapter.notifyItemRangeChanged(0, getData.getOrders(tabSelectedId).size());
                if (isFromSells)
                    if (adapter.getOrdersList().size() == 0) {
                        this.finish();
                    }
            }
        } else {
            if (getData != null) {

                adapter = new orderArrayAdapter(isFromSells, context, 0, getData.getOrders(tabSelectedId), tabSelectedId, activity, orderList);

            }
        }

        // hasNewOrder runs after updateSeledTabColor, so its red background and blink on tab 0
        // survive this pass. On the next pass, updateSeledTabColor repaints tab 0 and, because
        // hasNewOrder cleared the flag, cancels the blink.
        updateOrderCount();
        updateSeledTabColor();
        hasNewOrder();
    }

    /**
     * Shows the order count of all three statuses, including disabled ones.
     */
    private void updateOrderCount() {
        if (getData != null) {
            status0odercount.setText(String.valueOf(getData.getOrders(0).size()));
            status1odercount.setText(String.valueOf(getData.getOrders(1).size()));
            status2odercount.setText(String.valueOf(getData.getOrders(2).size()));
        }

    }


    /**
     * For each enabled status whose new-order flag is set, plays that status's sound and then
     * clears the flag, so one flag gives one sound. Only status 0 also gets a red tab, a white
     * title and an endless one-second blink.
     */
    private void hasNewOrder() {
        if (getData != null)
            for (int i = 0; i < activeStatuses.size(); i++) {
                if (getData.getHasNeworder(activeStatuses.get(i))) {
                    Animation blink = new AlphaAnimation(0.2f, 1); // Change alpha from faded to fully visible
                    blink.setDuration(1000); // duration - one second
                    blink.setStartOffset(1);
                    blink.setRepeatMode(Animation.RESTART);
                    blink.setRepeatCount(Animation.INFINITE); // Repeat animation infinitely
                    if (activeStatuses.get(i) == 0) {// new incoming order on tab 0
                        status0Layout.setBackgroundColor(context.getColor(R.color.ys_cancel));
                        status0title.setTextColor(context.getColor(R.color.ys_white));

                        status0Layout.setAnimation(blink);
                    }
                    if (true) {// new incoming order
                        playSound(activeStatuses.get(i));
                    }
                    getData.setHasNeworder(activeStatuses.get(i), false);
                }
            }

    }


    /**
     * Paints the main strip gray, gives the selected tab its active colour and makes the other two
     * tabs transparent. The tab 0 blink is cancelled and its title set back to black once the task
     * reports no new order for status 0.
     */
    private void updateSeledTabColor() {
        if (getData != null) {

            String nextCollor = colors.get(0);
            String currentCollor;
            if (tabSelectedId < activeStatuses.size() - 1 && tabSelectedId < colors.size() - 1)
                currentCollor = colors.get(tabSelectedId);
            else
                currentCollor = colors.get(colors.size() - 1);


            statusMainLayout.setBackgroundColor(context.getColor(R.color.plate_oder_monitor_gray));
            if ((status0Layout.getAnimation() != null) && (!getData.getHasNeworder(0))) {
                status0Layout.getAnimation().cancel();
                status0title.setTextColor(context.getColor(R.color.ys_black));
            }
            switch (tabSelectedId) {
                case 0:
                    status0Layout.setBackgroundColor(context.getColor(R.color.monitorStatys0Active));
                    status1Layout.setBackgroundColor(context.getColor(R.color.transparent));
                    status2Layout.setBackgroundColor(context.getColor(R.color.transparent));
                    break;
                case 1:
                    status1Layout.setBackgroundColor(context.getColor(R.color.monitorStatys1Active));
                    status0Layout.setBackgroundColor(context.getColor(R.color.transparent));
                    status2Layout.setBackgroundColor(context.getColor(R.color.transparent));
                    break;
                case 2:
                    status2Layout.setBackgroundColor(context.getColor(R.color.monitorStatys2Active));
                    status0Layout.setBackgroundColor(context.getColor(R.color.transparent));
                    status1Layout.setBackgroundColor(context.getColor(R.color.transparent));
                    break;
            }
        }
    }


    @Override
    public void onClick(View view) {
        // A click on a tab other than the selected one animates the list, records the old tab and
        // sets tabSelectedId. It then asks the task to fetch that tab with notify true, reloads
        // the adapter and scrolls to the top. tabSelectedId must change before updateAdatapter,
        // which reads it. A click on the tab already selected skips all of this.
        if (view.getId() == status0Layout.getId()) {
            if (tabSelectedId != 0) {
                switchPages(tabSelectedId, OldtabSelectedId);
                OldtabSelectedId = tabSelectedId;
                tabSelectedId = 0;// switch to initial status
                if (getData != null)
                    getData.getData(true, 0);
                ArrayList<Boolean> selectedTabs = new ArrayList<Boolean>();
                selectedTabs.add(true);
                selectedTabs.add(false);
                selectedTabs.add(false);
                updateAdatapter(false, selectedTabs);
                this.orderList.scrollToPosition(0);

            }

        } else if (view.getId() == status1Layout.getId()) {
            if (tabSelectedId != 1) {
                switchPages(tabSelectedId, OldtabSelectedId);
                OldtabSelectedId = tabSelectedId;
                tabSelectedId = 1;
                if (getData != null)
                    getData.getData(true, 1);
                ArrayList<Boolean> selectedTabs = new ArrayList<Boolean>();
                selectedTabs.add(false);
                selectedTabs.add(true);
                selectedTabs.add(false);
                updateAdatapter(false, selectedTabs);
                this.orderList.scrollToPosition(0);
            }

        } else if (view.getId() == status2Layout.getId()) {
            if (tabSelectedId != 2) {
                switchPages(tabSelectedId, OldtabSelectedId);
                OldtabSelectedId = tabSelectedId;
                tabSelectedId = 2;
                if (getData != null)
                    getData.getData(true, 2);
                ArrayList<Boolean> selectedTabs = new ArrayList<Boolean>();
                selectedTabs.add(false);
                selectedTabs.add(false);
                selectedTabs.add(true);
                updateAdatapter(false, selectedTabs);
                this.orderList.scrollToPosition(0);
            }
        }
        // Runs on every click, including a click on the selected tab, so the adapter and the
        // polling task end with the same tab id.
        if (adapter != null)
            adapter.setTab(tabSelectedId);
        if (getData != null)
            getData.setselectedTabId(tabSelectedId);
    }
}
