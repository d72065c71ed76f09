/*
 * Shows restaurant orders split by status (0, 1, 2) as tabs over a ViewPager2, with an order count
 * on each tab and a blinking alert on the status 0 tab. On each onResume the activity registers
 * with salesNotificationsChangeObservable, starts order_monitor_module_service, rebuilds the tabs
 * in initData, then clears the static order lists and resets the static requestData cursors. Later
 * events arrive in onIntegerChanged as intent extras that pick one action: refresh counts, start
 * the alert and wake lock, switch tabs, or close. The static lists orders0..orders2 are shared
 * state: fillOrderDataNew appends to them, and getData, setOrderCountInTab and the return-to-tab
 * timer read them. onPause undoes the registration, stops the service and releases the wake lock.
 */
package com.weltetia.ysandroid.modules.order_monitor;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.content.res.AssetFileDescriptor;
import android.content.res.Configuration;
import android.graphics.Color;
import android.media.MediaPlayer;
import android.os.Build;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.os.PowerManager;
import android.view.KeyEvent;
import android.view.WindowManager;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.fragment.app.FragmentActivity;
import androidx.fragment.app.FragmentManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.viewpager2.widget.ViewPager2;

import com.google.android.material.tabs.TabLayout;
import com.weltetia.ysandroid.EmenuOrders;
import com.weltetia.ysandroid.IntegerChangeListener;
import com.weltetia.ysandroid.R;
import com.weltetia.ysandroid.RestaurantOrderMonitors;
import com.weltetia.ysandroid.application.GlobalSettings;
import com.weltetia.ysandroid.interfaces.Messenger;
import com.weltetia.ysandroid.modules.order_monitor.adapters.PageAdapterOrderMonitor;
import com.weltetia.ysandroid.modules.order_monitor.classes.orders;
import com.weltetia.ysandroid.modules.order_monitor.classes.requestData;
import com.weltetia.ysandroid.modules.order_monitor.services.order_monitor_module_service;
import com.weltetia.ysandroid.salesNotificationsChangeObservable;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.concurrent.atomic.AtomicBoolean;

import org.json.JSONObject;

/**
 * Added as an observer in onResume and removed in onPause, so onIntegerChanged receives observable
 * events between those two callbacks.
 */
public class order_monitor_src_activity extends FragmentActivity implements IntegerChangeListener, Messenger,
        Tab1.OnFragmentInteractionListener, Tab2.OnFragmentInteractionListener,
        Tab3.OnFragmentInteractionListener, Tab1.refreshData {
    /**
     * Set in onCreate. The static playSound and wakelockGet and the service intent in onPause all
     * use it, so they need onCreate to have run first.
     */
    public static Context context;
    ViewPager2 viewPager;
    LinearLayout pagerLayour;


    PageAdapterOrderMonitor adapter;
    public boolean isPaused = false;
    private AtomicBoolean working = new AtomicBoolean(true);
    FragmentManager fm = getSupportFragmentManager();

    /**
     * Request cursors, one per status. resetStatuses rebuilds or resets them on each resume, and
     * updateStatus copies values between them.
     */
    public static requestData status0;
    public static requestData status1;
    public static requestData status2;
    static TabLayout tabLayout;

    public AlertDialog.Builder ErrorInfoDialogBuilder;
    public AlertDialog ErrorInfoDialog;

    /**
     * Which status tabs exist. The defaults show status 2 alone. initData overwrites them from
     * settings unless the activity was opened from sells, in which case the current static values
     * are kept.
     */
    public static Boolean isStatus0 = false, isStatus1 = false, isStatus2 = true;
    /**
     * Indexed by status. onResume clears them, fillOrderDataNew appends to them, and their sizes
     * feed the tab badges and the return-to-tab timer.
     */
    public static ArrayList<orders> orders0 = new ArrayList<>();
    public static ArrayList<orders> orders1 = new ArrayList<>();
    public static ArrayList<orders> orders2 = new ArrayList<>();
    public static long timer_deley = 1000;
    public static int times_checked = 0;
    private final boolean recieveMessage = true;
    /**
     * Total countdown in milliseconds for createMoveToTabCounter.
     */
    private final int wait_time_to_move_tab = 10000;

    /**
     * initData stores the lowest active status here, and onTabSelected later stores the tab
     * position.
     */
    public static int tabSelectedId = 0;
    private static final int check_count = 0;


    public static boolean isResume;


    private static PowerManager powerManager;

    /**
     * Static so that wakelockGet can replace it. onPause releases it if it is held.
     */
    private static PowerManager.WakeLock mWakeLock;
    public Boolean isFromSells;

    ArrayList<Integer> activeStatuses;
    ArrayList<String> colors;
    private salesNotificationsChangeObservable observable;
    /**
     * At most one countdown is pending, because createMoveToTabCounter cancels the previous one
     * before starting a new one.
     */
    private CountDownTimer moveToMainTabCountDownTimer;

    public Activity activity;
    private final boolean isOrderInFocus = false;
    long orderId;
    int notification_id;

    /**
     * Events from any other source are ignored. The else-if chain runs only the first extra that
     * is set, in this order: clearTab0Notification, resetSwitchTabCounter, getData, isNewOrder,
     * setOrderCountInTab, onSwipeLeft, onSwipeRight, isFromSells. The intent must carry extras,
     * because getExtras returns null otherwise and the first getBoolean would throw.
     */
    @Override
    public void onIntegerChanged(int newValue, boolean flag, String source, Intent intent) {
        if (!source.equals("is_from_monitor_tab"))
            return;

        // isFromSells is assigned in initData, so this check depends on onResume having run.
        // finish() does not return, so the extras below are still processed.
        if (isFromSells && orders2.size() == 0) {
            this.finish();
        }
        Bundle extras = intent.getExtras();
        // Clears the status 0 blinking even when orders are pending:
        // checkForCanceledAnimation=true bypasses the count check.
        if (extras.getBoolean("clearTab0Notification", false)) {
            activity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    setOrderCountInTab(false, true);
                }
            });
        } else if (extras.getBoolean("resetSwitchTabCounter", false)) {
            createMoveToTabCounter();
        }
        else if (extras.getBoolean("getData", false)) {
            // The thread only posts to the UI thread, where the counts are refreshed and the
            // return timer restarts.
            new Thread(new Runnable() {//updates tabs with the number of orders
                @Override
                public void run() {

                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            setOrderCountInTab(false, false);
                            createMoveToTabCounter();
                        }
                    });
                }
            }).start();

            // If the status 0 tab is already on screen, its alert is cleared because the user is
            // looking at it. When status 0 is not active, the method stops here.
            TabLayout.Tab tab = getTabByStatus(0);
            if (tab == null)
                return;
            if (tab.isSelected()) {
                FrameLayout cardView = (FrameLayout) tab.getCustomView().findViewById(R.id.frameLayout);
                if (cardView.getAnimation() != null) {//clear old
                    cardView.setBackgroundResource(R.color.transparent);
                    cardView.clearAnimation();
                }
            }
        }
        else if (extras.getBoolean("isNewOrder", false)) {
            // The alert starts only when the extra "tab" is 0, and a missing "tab" also counts as
            // 0. The screen wake lock is taken for every new order.
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    setOrderCountInTab(extras.getInt("tab", 0) == 0, false);
                    createMoveToTabCounter();
                    order_monitor_src_activity.wakelockGet();
                }
            });
        } else if (extras.getBoolean("setOrderCountInTab", false))
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    setOrderCountInTab(false, false);

                }
            });
        else if (extras.getBoolean("onSwipeLeft", false)) {
            // Looks the tab up by status tag, not by position. Selecting it fires the tab
            // listeners, and the timer is then restarted again here.
            TabLayout.Tab tab = getTabByStatus(extras.getInt("tab", 0));
            if (tab != null)
                tab.select();
            createMoveToTabCounter();
        } else if (extras.getBoolean("onSwipeRight", false)) {
            TabLayout.Tab tab = getTabByStatus(extras.getInt("tab", 0));
            if (tab != null)
                tab.select();
            createMoveToTabCounter();
        } else if (extras.getBoolean("isFromSells", false) && orders2.size() == 0) {
            this.finish();
        }
    }

    /**
     * Only prepares the context, the power manager and the dialog. Views and tabs are built later,
     * in initData from onResume.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        if (savedInstanceState != null)
            GlobalSettings.ysApp.restoreState(savedInstanceState);

        activity = this;

        //get power manager
        context = this;
        powerManager = (PowerManager) this.getSystemService(Context.POWER_SERVICE);

        ErrorInfoDialogBuilder = new AlertDialog.Builder(this);
        ErrorInfoDialog = ErrorInfoDialogBuilder.create();

        // setTurnScreenOn is available from API 27, so older devices skip it.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O_MR1) {
            activity.setTurnScreenOn(true);
        }
    }

    /**
     * Returns the shared list itself, not a copy. Any other code returns a new empty list that is
     * stored nowhere, so getData(3).add(x) is lost.
     */
    public static ArrayList<orders> getData(int status_code) {

        if (status_code == 0) {
            return orders0;
        } else if (status_code == 1) {
            return orders1;
        } else if (status_code == 2) {
            return orders2;
        }
        return new ArrayList<>();
    }

    /**
     * Clears the lists in place, so objects already handed out by getData stay the same and become
     * empty. A list nulled by nullAll is recreated instead.
     */
    private void resetOrders() {
        if (orders0 != null)
            orders0.clear();
        else
            orders0 = new ArrayList<>();

        if (orders1 != null)
            orders1.clear();
        else
            orders1 = new ArrayList<>();

        if (orders2 != null)
            orders2.clear();
        else
            orders2 = new ArrayList<>();
    }

    /**
     * An existing cursor is mutated in place, keeping its identity. A missing one is constructed,
     * which parses the single-choice work place setting with Integer.valueOf, so a non-numeric
     * value throws NumberFormatException.
     */
    public static void resetStatuses(boolean statusZero, boolean statusOne, boolean statusTwo, boolean fromSells) {
        if (statusZero) {
            if (status0 != null) {
                status0.setFromModule(fromSells);
                status0.setWorkPlaces(GlobalSettings.OrderMonitorSettings.getWorkPlaceStatus0Multichoice());
                status0.setUsers(null);
                status0.setStatus(0);
                status0.setChangeId(0);
                status0.setGenId(0);
                status0.setBuff_size(0);
                // Both time fields are set to the same fixed offset before the current time. They
                // are formatted in the device time zone without fractional seconds.
                status0.setLastCheckTime(new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss").format(new Date(new Date().getTime() - 43200000000L)));
                status0.setTime_ready(new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss").format(new Date(new Date().getTime() - 43200000000L)));
            } else {
                status0 = new requestData(fromSells, 0, 0, 0, (long) Integer.valueOf(GlobalSettings.OrderMonitorSettings.getWorkPlaceStatus0()), 0,
                        new Date(new Date().getTime() - 43200000000L), new Date(new Date().getTime() - 43200000000L), 0, GlobalSettings.OrderMonitorSettings.getWorkPlaceStatus0Multichoice());
            }
        }
        if (statusOne) {
            if (status1 != null) {
                status1.setFromModule(fromSells);
                status1.setWorkPlaces(GlobalSettings.OrderMonitorSettings.getWorkPlaceStatus1Multichoice());
                status1.setUsers(null);
                status1.setStatus(1);
                status1.setChangeId(0);
                status1.setGenId(0);
                status1.setBuff_size(0);
                status1.setLastCheckTime(new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss").format(new Date(new Date().getTime() - 43200000000L)));
                status1.setTime_ready(new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss").format(new Date(new Date().getTime() - 43200000000L)));
            } else {
                status1 = new requestData(fromSells, 1, 0, 0, (long) Integer.valueOf(GlobalSettings.OrderMonitorSettings.getWorkPlaceStatus1()), 0,
                        new Date(new Date().getTime() - 43200000000L), new Date(new Date().getTime() - 43200000000L), 0, GlobalSettings.OrderMonitorSettings.getWorkPlaceStatus1Multichoice());
            }
        }
        if (statusTwo) {
            if (status2 != null) {
                status2.setFromModule(fromSells);
                status2.setWorkPlaces(GlobalSettings.OrderMonitorSettings.getWorkPlaceStatus2Multichoice());
                status2.setUsers(null);
                status2.setStatus(2);
                status2.setChangeId(0);
                status2.setGenId(0);
                status2.setBuff_size(0);
                status2.setLastCheckTime(new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss").format(new Date(new Date().getTime() - 43200000000L)));
                status2.setTime_ready(new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss").format(new Date(new Date().getTime() - 43200000000L)));
            } else {
                status2 = new requestData(fromSells, 2, 0, 0, (long) Integer.valueOf(GlobalSettings.OrderMonitorSettings.getWorkPlaceStatus2()), 0,
                        new Date(new Date().getTime() - 43200000000L), new Date(new Date().getTime() - 43200000000L), 0, GlobalSettings.OrderMonitorSettings.getWorkPlaceStatus2Multichoice());
            }
        }
        // Reset even when all three flags are false.
        times_checked = 0;
    }

    /**
     * Restores the field defaults, with status 2 the only one on.
     */
    private static void resetIsStatusActive() {
        isStatus0 = isStatus1 = false;
        isStatus2 = true;
    }

    /**
     * onResume calls this each time, so the layout, tabs, adapter and listeners are recreated on
     * every resume.
     */
    private void initData() {

        // The shared getData flags are replaced with new false flags only when they already exist.
        // Code holding the old AtomicBoolean keeps its old value.
        if (RestaurantOrderMonitors.getData != null) {
            RestaurantOrderMonitors.getData = new AtomicBoolean(false);
        }
        if (EmenuOrders.getData != null) {
            EmenuOrders.getData = new AtomicBoolean(false);
        }

        // Keeps the screen on while this window is visible, in addition to the wake lock taken for
        // new orders.
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

        isFromSells = getIntent().getBooleanExtra("isFromSells", false);
        orderId = getIntent().getLongExtra("order_id",0);
        notification_id = getIntent().getIntExtra("notification_id",0);
        // In sells mode the flags keep their current static values. On a fresh process that means
        // status 2 alone.
        if (!isFromSells) {
            isStatus0 = GlobalSettings.OrderMonitorSettings.isStatus0();
            isStatus1 = GlobalSettings.OrderMonitorSettings.isStatus1();
            isStatus2 = GlobalSettings.OrderMonitorSettings.isStatus2();
        }


        setContentView(R.layout.order_monitor_activity);
        tabLayout = findViewById(R.id.tablayout);

        activeStatuses = new ArrayList<>();
        colors = new ArrayList<>();

        // Tabs are appended in status order, so activeStatuses is ascending and colors.get(i)
        // matches tab position i. Each tab's tag holds its status.
        if (isStatus0) {
            activeStatuses.add(0);
            colors.add("#6c9df7");
            tabLayout.addTab(tabLayout.newTab().setText("Монитор за поръчки").setTag(0));
        }
        if (isStatus1) {
            activeStatuses.add(1);
            colors.add("#f98e20");
            tabLayout.addTab(tabLayout.newTab().setText("Взети поръчки").setTag(1));
        }
        if (isStatus2) {
            activeStatuses.add(2);
            colors.add("#00bf4c");
            tabLayout.addTab(tabLayout.newTab().setText("Готови за издаване").setTag(2));
        }


        //the lowest active status is the initially selected one

        int min_status = activeStatuses.get(0);
        // activeStatuses is filled in ascending order, so this loop keeps the first entry. For
        // example, statuses 1 and 2 give 1. If no flag is set, the get(0) above throws.
        for (int i = 1; i < activeStatuses.size(); i++) {
            if (activeStatuses.get(i) < min_status)
                min_status = activeStatuses.get(i);
        }
        tabSelectedId = min_status;

        // Starts with the colour of the first active status, which is the tab at position 0.
        tabLayout.setBackgroundColor(Color.parseColor(colors.get(0)));
        // Gives the unselected and the selected text colour.
        tabLayout.setTabTextColors(Color.parseColor("#474D58"), Color.parseColor("#ffffff"));

        tabLayout.setTabGravity(TabLayout.GRAVITY_FILL);

        viewPager = findViewById(R.id.pager);
        pagerLayour = findViewById(R.id.pagerLayour);
        // Page i of the adapter corresponds to tab i because both come from activeStatuses. The
        // order and notification ids taken from the intent are passed through.
        adapter = new PageAdapterOrderMonitor(fm, getLifecycle()
                , tabLayout.getTabCount(), activeStatuses, isFromSells, orderId, notification_id);

        // When the adapter reports a change in sells mode, the activity closes once the status 2
        // list is empty.
        final RecyclerView.AdapterDataObserver observer = new RecyclerView.AdapterDataObserver() {
            @Override
            public void onChanged() {
                super.onChanged();
                if (isFromSells && orders2.size() == 0)
                    finish();
            }

        };

        adapter.registerAdapterDataObserver(observer);

        viewPager.setAdapter(adapter);
        viewPager.setOffscreenPageLimit(ViewPager2.OFFSCREEN_PAGE_LIMIT_DEFAULT);


        // Each callback only forwards to super, so page changes come from the tab listener.
        viewPager.registerOnPageChangeCallback(new ViewPager2.OnPageChangeCallback() {
            @Override

            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
                super.onPageScrolled(position, positionOffset, positionOffsetPixels);
            }

            @Override
            public void onPageSelected(int position) {
                super.onPageSelected(position);
            }

            @Override
            public void onPageScrollStateChanged(int state) {
                super.onPageScrollStateChanged(state);
            }
        });


        tabLayout.addOnTabSelectedListener(new TabLayout.OnTabSelectedListener() {
            @Override
            public void onTabSelected(TabLayout.Tab tab) {

                // Broadcasts the new position to other listeners before the pager moves, so they
                // see tabSelectedId already updated.
                tabSelectedId = tab.getPosition();
                salesNotificationsChangeObservable.notifyListeners(
                        tabSelectedId,
                        true,
                        "notifyAdapterChange_tabs_monitor",
                        null
                );

                viewPager.setCurrentItem(tab.getPosition());

                // Positions before the last one use their own colour, and the last tab uses the
                // last colour. With three tabs, positions 0 and 1 take colors[0] and colors[1],
                // and position 2 falls to the else branch, which is colors[2].
                if (tab.getPosition() < adapter.getItemCount() - 1 && tab.getPosition() < colors.size() - 1)
                    tabLayout.setBackgroundColor(Color.parseColor(colors.get(tab.getPosition())));
                else
                    tabLayout.setBackgroundColor(Color.parseColor(colors.get(colors.size() - 1)));


                // The custom view is set in the loop below. Tabs are added before this listener,
                // so the first callback happens after the custom views exist.
                FrameLayout cardView = tab.getCustomView().findViewById(R.id.frameLayout);
                if (cardView.getAnimation() != null) {
                    cardView.setBackgroundResource(R.color.transparent);
                    cardView.clearAnimation();
                }

            }

            @Override
            public void onTabUnselected(TabLayout.Tab tab) {
                // Every switch away from a tab restarts the return countdown.
                createMoveToTabCounter();
            }

            @Override
            public void onTabReselected(TabLayout.Tab tab) {
            }
        });

        // Each tab gets the layout whose tab_name, oder_count and frameLayout views are read by
        // setOrderCountInTab and the listeners.
        for (int i = 0; i < tabLayout.getTabCount(); i++) {
            tabLayout.getTabAt(i).setCustomView(R.layout.order_monitor_tab_layout);
        }

        // With swiping off, pages move through setCurrentItem in onTabSelected.
        viewPager.setUserInputEnabled(false);//disable swipes on viewpager



        // onResume calls resetOrders after initData, so these first counts show the list sizes
        // left over from before.
        setOrderCountInTab(false, false);
    }

    //after 10 seconds, moves the selection back to the status 0 tab if the selected tab has no orders
    public void createMoveToTabCounter() {
        // Without a status 0 tab, no timer is started.
        final TabLayout.Tab finalTab = getTabByStatus(0);


        if (finalTab == null)
            return;

        if (moveToMainTabCountDownTimer != null)
            moveToMainTabCountDownTimer.cancel();
        // The 1500 ms ticks do nothing, so only onFinish matters after 10000 ms. For example, on
        // the status 1 tab with orders1 empty, the status 0 tab is selected. That fires
        // onTabUnselected, which starts a new timer. If orders0 is also empty ten seconds later,
        // select() on the already selected tab reaches only the empty onTabReselected and no
        // further timer starts.
        moveToMainTabCountDownTimer = (CountDownTimer) new CountDownTimer(wait_time_to_move_tab, 1500) {
                int ordersIntTab = 0;

                @Override
                public void onTick(long millisUntilFinished) {
                }

                @Override
                public void onFinish() {
                    // The list is chosen by the selected tab's tag, which holds its status.
                    // ordersIntTab is a field of the timer and keeps its previous value if no tab
                    // is selected.
                    TabLayout.Tab selectedTab = tabLayout.getTabAt(tabLayout.getSelectedTabPosition());
                    switch (selectedTab == null ? -1 : (int) selectedTab.getTag()) {
                        case 0:
                            ordersIntTab = orders0.size();
                            break;
                        case 1:
                            ordersIntTab = orders1.size();
                            break;
                        case 2:
                            ordersIntTab = orders2.size();
                            break;
                    }
                    if (ordersIntTab == 0)
                        finalTab.select();
                }
            };

        moveToMainTabCountDownTimer.start();
    }

    @Override
    public void onFragmentInteraction(JSONObject myJsonObject, Context context) {

        try {
            Integer tag = myJsonObject.getInt("tab_tag");
            Integer orders = myJsonObject.getInt("order_count");
            Boolean fromSells = myJsonObject.getBoolean("isFromSells");
            Boolean isFromGetData = myJsonObject.getBoolean("isFromGetData");

        } catch (Exception e) {
        }
    }

    /**
     * Tags are Integer objects set in initData and unboxed by the casts. Only the status 0 tab is
     * ever animated. With startNewAnimation false and checkForCanceledAnimation false, existing
     * blinking stays until orders0 is empty. With checkForCanceledAnimation true, it is cleared
     * whatever the count.
     */
    private void setOrderCountInTab(Boolean startNewAnimation, boolean checkForCanceledAnimation) {
        for (int i = 0; i < tabLayout.getTabCount(); i++) {
            TextView tab_name_text_view = tabLayout.getTabAt(i).getCustomView().findViewById(R.id.tab_name);
            TextView orders_count_text_view = tabLayout.getTabAt(i).getCustomView().findViewById(R.id.oder_count);
            FrameLayout cardView = tabLayout.getTabAt(i).getCustomView().findViewById(R.id.frameLayout);
            // Pulses the alpha from 0.2 to 1.0 over 1000 ms, repeating until clearAnimation.
            AlphaAnimation anim = new AlphaAnimation(0.2f, 1.0f);
            anim.setDuration(1000);
            anim.setStartOffset(1);
            anim.setRepeatMode(Animation.RESTART);
            anim.setRepeatCount(Animation.INFINITE);

            if ((int) tabLayout.getTabAt(i).getTag() == 0) {
                tab_name_text_view.setText("Монитор\nза поръчки");
                orders_count_text_view.setText(String.valueOf(orders0.size()));
                if (startNewAnimation) {//new Notification
                    cardView.setBackgroundResource(R.drawable.table_shape_warning);
                    cardView.startAnimation(anim);
                } else if (orders0.size() == 0 || checkForCanceledAnimation) {//clean any leftover blinking from old data
                    if (cardView.getAnimation() != null) {
                        cardView.setBackgroundResource(R.color.transparent);
                        cardView.clearAnimation();
                    }
                }
            } else if ((int) tabLayout.getTabAt(i).getTag() == 1) {
                orders_count_text_view.setText(String.valueOf(orders1.size()));

                tab_name_text_view.setText("Взети\nпоръчки");
            } else if ((int) tabLayout.getTabAt(i).getTag() == 2) {
                tab_name_text_view.setText("Готови\nза издаване");
                orders_count_text_view.setText(String.valueOf(orders2.size()));
            }
        }
    }


    /**
     * Appends without removing duplicates, so callers that reload a status need the lists cleared
     * first. Status values other than 0, 1 and 2 are ignored. Tab counts are not refreshed here,
     * so a separate setOrderCountInTab event is needed.
     */
    public void fillOrderDataNew(ArrayList<orders> orders, int status) {
        if (order_monitor_src_activity.orders0 == null) {
            order_monitor_src_activity.orders0 = new ArrayList<>();
        }
        if (order_monitor_src_activity.orders1 == null) {
            order_monitor_src_activity.orders1 = new ArrayList<>();
        }
        if (order_monitor_src_activity.orders2 == null) {
            order_monitor_src_activity.orders2 = new ArrayList<>();
        }


        if ((int) status == 0) {
            order_monitor_src_activity.orders0.addAll(orders);
        }
        if ((int) status == 1) {
            order_monitor_src_activity.orders1.addAll(orders);
        }

        if ((int) status == 2) {
            order_monitor_src_activity.orders2.addAll(orders);
        }
    }

    public interface onAddTextViewCustomListener {
        void onAddText(String message);
    }

    @Override
    public void OnMessageReceived(int messageID, Object Params) {
    }


    /**
     * Copies the six polling fields only. Work places, users and the module flag of the target are
     * kept. A null target is a no-op. A failure, such as a null source, is rethrown as a plain
     * Exception carrying only the message.
     */
    public static void updateStatus(requestData status_to, requestData status_from) throws Exception {
        if (status_to == null)
            return;

        try {
            status_to.setStatus(status_from.getStatus());
            status_to.setChangeId(status_from.getChangeId());
            status_to.setGenId(status_from.getGenId());
            status_to.setBuff_size(status_from.getBuff_size());
            status_to.setLastCheckTime(status_from.getLastCheckTime());
            status_to.setTime_ready(status_from.getTime_ready());

        } catch (Exception e) {
            throw new Exception(e.getMessage());
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }


    /**
     * Drops references, including the static ones. Afterwards, initData, resetOrders and
     * resetStatuses recreate the views, lists and cursors, but static helpers like getTabByStatus
     * fail until initData runs.
     */
    private void nullAll() {
        viewPager = null;
        pagerLayour = null;
        adapter = null;
        tabLayout = null;
        activeStatuses = null;
        colors = null;

        isFromSells = null;


        ErrorInfoDialog = null;
        ErrorInfoDialogBuilder = null;
        working = null;
        fm = null;
        activity = null;

        isStatus0 = null;
        isStatus1 = null;
        isStatus2 = null;
        status0 = null;
        status1 = null;
        status2 = null;
        orders0 = null;
        orders1 = null;
        orders2 = null;
    }

    /**
     * Counterpart of onResume. The service is stopped and the observer removed, so no more events
     * or polling arrive while the activity is paused.
     */
    protected void onPause() {
        super.onPause();
        working = new AtomicBoolean(false);

        Intent service_intent = new Intent(context, order_monitor_module_service.class);
        stopService(service_intent);

        salesNotificationsChangeObservable.removeObserver(this);

        GlobalSettings.ysApp.UnregisterMessageListener("com.weltetia.ysandroid.MESSAGE_FROM_ADAPTER", context);

        if (mWakeLock != null)
            if (mWakeLock.isHeld()) {
                mWakeLock.release();
            }
    }

    /**
     * Does nothing unless changeTheme is set. Otherwise it relaunches this activity with the same
     * isFromSells and finishes the current one. CLEAR_TOP removes the activity instances above it
     * in the task.
     */
    private void restartActivity(boolean changeTheme) {
        if (changeTheme) {
            Intent intent = new Intent(context, order_monitor_src_activity.class);
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
            intent.putExtra("isFromSells", isFromSells);
            startActivity(intent);
            finish();
        }
    }

    public void onLowMemory() {
        super.onLowMemory();
    }

    public void onTrimMemory(int level) {
        super.onTrimMemory(level);
    }

    /**
     * The order matters. The data flags are reset and the observer registered before the service
     * starts. initData sets the status flags that resetStatuses then reads, and resetOrders
     * empties the lists after the tabs have shown their old counts.
     */
    protected void onResume() {
        super.onResume();

        if (RestaurantOrderMonitors.getData != null) {
            RestaurantOrderMonitors.getData = new AtomicBoolean(false);
        }
        if (EmenuOrders.getData != null) {
            EmenuOrders.getData = new AtomicBoolean(false);
        }

        isResume = true;
        salesNotificationsChangeObservable.addObserver(this);

        Intent message = new Intent();
        message.putExtra("workingNpause", true);
        message.putExtra("paused", false);
        message.setAction("com.weltetia.ysandroid.MESSAGE_FROM_ADAPTER");
        // Tells the task side through the observable that monitoring is running and not paused.
        salesNotificationsChangeObservable.notifyListeners(0, true, "getInfoTaskOrderMonitor", message);

        Intent service_intent = new Intent(this, order_monitor_module_service.class);
        service_intent.putExtra("isFromSells", getIntent().getBooleanExtra("isFromSells", false));
        message.putExtra("workingNpause", true);
        // Android requires a foreground service start on API 26 and above. The service must then
        // call startForeground soon after.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {//foreground service display in status bar
            this.startForegroundService(service_intent);
        } else {
            this.startService(service_intent);
        }
        initData();

        resetOrders();
        resetStatuses(isStatus0, isStatus1, isStatus2, isFromSells);

    }

    /**
     * Application state is saved through ysApp.setState, and onCreate restores it when a saved
     * bundle exists.
     */
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(GlobalSettings.ysApp.setState(outState, -1, ""));
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
    }

    /**
     * Index 1 plays status2.mp3, index 2 plays status3.mp3, and any other value keeps
     * ys_notification.mp3. The default file is opened first and then replaced. Each player
     * releases itself on completion, and errors are only printed.
     */
    static public void playSound(int index_sound_file) {
        AssetFileDescriptor soundFile = null;

        try {
            soundFile = context.getAssets().openFd("ys_notification.mp3");

            if (index_sound_file == 1)
                soundFile = context.getAssets().openFd("status2.mp3");
            if (index_sound_file == 2)
                soundFile = context.getAssets().openFd("status3.mp3");


            if (soundFile != null) {
                final MediaPlayer player = new MediaPlayer();
                player.setDataSource(soundFile.getFileDescriptor(),
                        soundFile.getStartOffset(),
                        soundFile.getLength());
                player.prepare();
                player.start();
                player.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {

                    @Override
                    public void onCompletion(final MediaPlayer player) {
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
     * Each call releases any held lock, creates a new one and overwrites mWakeLock. It wakes the screen and stays held
     * with no timeout until onPause releases it.
     */
    public static void wakelockGet() {
        // The PowerManager is fetched again from the static context, so this works before the
        // activity's own field is set, as long as context exists.
        powerManager = (PowerManager) context.getSystemService(Context.POWER_SERVICE);
        if (mWakeLock != null && mWakeLock.isHeld())
            mWakeLock.release();
        mWakeLock = powerManager.newWakeLock((PowerManager.SCREEN_BRIGHT_WAKE_LOCK | PowerManager.ACQUIRE_CAUSES_WAKEUP),
                "ysAndroid::ysWakeLock_screenon_order_monitor_service");

        if (!mWakeLock.isHeld()) {
            mWakeLock.acquire();
        }
    }


    @Override
    public boolean dispatchKeyEvent(KeyEvent event) {
        return super.dispatchKeyEvent(event);
    }

    @Override
    public void refData(String intent) {
    }

    /**
     * Matches the status tag, not the position. With statuses 0 and 2 active, tag 2 is at position
     * 1. Returns null for an inactive status, and needs tabLayout from initData.
     */
    public static TabLayout.Tab getTabByStatus(int tag) {
        for (int i = 0; i < tabLayout.getTabCount(); i++) {
            if ((int) tabLayout.getTabAt(i).getTag() == tag) {
                return tabLayout.getTabAt(i);
            }
        }
        return null;
    }
}
