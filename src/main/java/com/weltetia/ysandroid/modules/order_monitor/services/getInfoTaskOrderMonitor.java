/*
 * Polls the server for kitchen orders on a timer and writes the results into the static lists and
 * status objects of order_monitor_src_activity. Each tick of run() calls getData. getData keeps
 * screen and CPU wake locks held, builds request data from the status filters enabled in the
 * activity, then runs a fetch task whose JSON result is handed to a parsing task on the thread
 * pool. The paused flag gates the cycle: getData sets it before a fetch, and the fetch error path,
 * the no-change paths and fillDataInTabs clear it, so ticks that arrive mid-fetch do nothing.
 * Other components reach this task through the static salesNotificationsChangeObservable, both to
 * pause it and to receive its refresh notices.
 */
package com.weltetia.ysandroid.modules.order_monitor.services;

import android.app.ActivityManager;
import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.PowerManager;

import com.weltetia.ysandroid.IntegerChangeListener;
import com.weltetia.ysandroid.application.GlobalSettings;
import com.weltetia.ysandroid.global_threads.IPrePosActions;
import com.weltetia.ysandroid.modules.order_monitor.classes.orders;
import com.weltetia.ysandroid.modules.order_monitor.classes.requestData;
import com.weltetia.ysandroid.modules.order_monitor.classes.returnData;
import com.weltetia.ysandroid.modules.order_monitor.order_monitor_src_activity;
import com.weltetia.ysandroid.modules.order_monitor.threads.OrderMonitorFormatJSONThread;
import com.weltetia.ysandroid.modules.order_monitor.threads.OrderMonitorGetOrdersAllinOneThread;
import com.weltetia.ysandroid.modules.sale.threads.IManagePosAction;
import com.weltetia.ysandroid.salesNotificationsChangeObservable;

import java.util.ArrayList;
import java.util.TimerTask;
import java.util.concurrent.atomic.AtomicBoolean;

public class getInfoTaskOrderMonitor extends TimerTask implements IntegerChangeListener {
    public returnData result;
    private final Boolean isFromSells;

    public ArrayList<requestData> statuses;
    public requestData status;
    public ArrayList<requestData> requestDatas;
    public ArrayList<ArrayList<orders>> data;
    public ArrayList<orders> orders;
    public PowerManager.WakeLock mWakeLockScreen;
    public PowerManager.WakeLock mWakeLock;
    /**
     * Counts parsed results that reported no changes; when it reaches 120 the next such result
     * resets the activity's statuses and sets it back to zero.
     */
    public int check_count;
    private final Context context;
    private OrderMonitorFormatJSONThread jsonReadTheard;
    /**
     * True while a fetch is in flight or while the observer has paused polling; run() and getData
     * skip the request when it is true.
     */
    private AtomicBoolean paused = new AtomicBoolean(false);
    private int check_count_memmory;
    private int pause_count;
    private salesNotificationsChangeObservable observable;


    public void getDataMain(boolean isFromTabChangeBool){

    }

    /**
     * Registers with the static observable at once, so the instance keeps getting messages until
     * removeListener is called, even after it is cancelled as a timer task.
     */
    public getInfoTaskOrderMonitor(Context context,boolean isFromSells) {
        this.context = context;
        this.check_count = 0;
        this.check_count_memmory = 0;
        this.pause_count = 0;
        this.isFromSells = isFromSells;

        salesNotificationsChangeObservable.addObserver(this);

    }

    @Override
    public void run() {
        // Entry point on the timer thread; a tick that lands during a pending fetch is dropped,
        // not queued.
        if (!paused.get()){
            getData(false, 0);
        }
    }

    public void removeListener(){
        salesNotificationsChangeObservable.removeObserver(this);
    }
    public void getData(boolean tabChange,int tabPosition) {

        // A tab change first broadcasts a request to clear that tab's notification, with the tab
        // index in the intent extras.
        if(tabChange){
            Intent intent = new Intent();
            intent.putExtra("clearTab0Notification",true);
            intent.putExtra("tab",tabPosition);
            intent.setAction("com.weltetia.ysandroid.MESSAGE_FROM_ADAPTER");
            salesNotificationsChangeObservable.notifyListeners(0,true,"is_from_monitor_tab",intent);

        }



        // On the third call, and only while debug logging is on, the counter returns to zero and
        // system memory use is read in megabytes: 4 GiB total and 1 GiB available give (4294967296
        // - 1073741824) / 1048576 = 3072.
        this.check_count_memmory++;
        if (check_count_memmory == 3 && GlobalSettings.logDebugData) {
            check_count_memmory = 0;
            ActivityManager actManager = (ActivityManager) this.context.getSystemService(Context.ACTIVITY_SERVICE);
            ActivityManager.MemoryInfo memInfo = new ActivityManager.MemoryInfo();
            actManager.getMemoryInfo(memInfo);
            long usedMemory = (memInfo.totalMem - memInfo.availMem) / 1048576L;
            Runtime.getRuntime().totalMemory();
            Runtime.getRuntime().freeMemory();
        }

        PowerManager pm = (PowerManager) this.context.getSystemService(Context.POWER_SERVICE);


        // keep the screen on and the CPU running while orders are being polled
        if (mWakeLockScreen == null) {
            // Created once and kept across calls; with reference counting off, one release frees
            // the lock however many times it was acquired.
            mWakeLockScreen = pm.newWakeLock(PowerManager.SCREEN_BRIGHT_WAKE_LOCK | PowerManager.ACQUIRE_CAUSES_WAKEUP, "MyApp::MyWakeLockTag");
            mWakeLockScreen.setReferenceCounted(false);
        }
        if (mWakeLock == null) {
            mWakeLock = pm.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "ysAndroid::ysWakeLock_order_monitor_service_2");
            mWakeLock.setReferenceCounted(false);
        }
        // A held lock is released and acquired again on each call, so ACQUIRE_CAUSES_WAKEUP can
        // turn the screen on again at every poll.
        if (mWakeLockScreen != null) {
            if (!mWakeLockScreen.isHeld()) {
                mWakeLockScreen.acquire();
            } else {
                if (mWakeLockScreen.isHeld()) {
                    mWakeLockScreen.release();
                }
                mWakeLockScreen.acquire();
            }
        }
        // The partial lock keeps the CPU running between polls and is cycled the same way.
        if (mWakeLock != null) {
            if (!mWakeLock.isHeld()) {
                mWakeLock.acquire();
            } else {
                if (mWakeLock.isHeld())
                    mWakeLock.release();
                mWakeLock.acquire();
            }
        }
        // The wake locks are refreshed even while a fetch is pending; only the new request is
        // skipped.
        if (paused.get()) {
            return;
        }
        int timeout = 5;
        while (paused.get() && pause_count < timeout) {
            try {
                Thread.sleep(500);
                pause_count++;
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
        }

        if (pause_count >= timeout){
            order_monitor_src_activity.resetStatuses(isFromSells,order_monitor_src_activity.isStatus0,order_monitor_src_activity.isStatus1,order_monitor_src_activity.isStatus2);
        }

        pause_count = 0;

        // Marks the fetch as in flight; the callbacks below clear it on the no-change, error and
        // refresh paths.
        paused = new AtomicBoolean(true);

        requestDatas = new ArrayList<>();

        // The request list follows the activity's filters in the order 0, 1, 2; with all three
        // disabled no request is sent.
        if (requestDatas.size() == 0) {

            if (order_monitor_src_activity.isStatus0) {
                requestDatas.add(order_monitor_src_activity.status0);

            }
            if (order_monitor_src_activity.isStatus1) {
                requestDatas.add(order_monitor_src_activity.status1);

            }
            if (order_monitor_src_activity.isStatus2) {
                requestDatas.add(order_monitor_src_activity.status2);
            }
        }

        if (requestDatas.size() == 0) {
            return;
        }



        // The fetch runs as an AsyncTask; its PostAction receives the raw JSON string.
        OrderMonitorGetOrdersAllinOneThread getOrdersThread =  new OrderMonitorGetOrdersAllinOneThread(new IManagePosAction() {
            @Override
            public void OnSuccess() {
            }

            @Override
            public void OnError(String errorStr) {
            }
        }, this.context, new IPrePosActions<String>() {
            @Override
            public void PreAction() {

            }

            @Override
            public void PostAction(String jsonAPIReturn) {

                    // A plain text check skips parsing when the server reports no changes; it
                    // matches only that exact spelling, with no space after the colon.
                    if (jsonAPIReturn.contains("\"has_changes\":false")) {
                        System.gc();
                        paused = new AtomicBoolean(false);
                        return;
                    }

                    // Parsing runs on the shared thread pool and is given both the JSON string and
                    // the same request list.
                    jsonReadTheard = new OrderMonitorFormatJSONThread(new IManagePosAction() {
                        @Override
                        public void OnSuccess() {


                        }

                        @Override
                        public void OnError(String errorStr) {
                            paused = new AtomicBoolean(false);
                        }


                    }, context, new IPrePosActions<returnData>() {
                        @Override
                        public void PreAction() {

                        }

                        @Override
                        public void PostAction(returnData result) {
                                try {
                                    // With check_count at 0 the first no-change result raises it
                                    // to 1; after 120 such results it stands at 120, and the next
                                    // one resets the statuses instead.
                                    if (!result.getHas_changes()) {
                                        if (check_count < 120) {
                                            check_count++;
                                            paused = new AtomicBoolean(false);
                                            return;
                                        } else {
                                            order_monitor_src_activity.resetStatuses(isFromSells,order_monitor_src_activity.isStatus0,order_monitor_src_activity.isStatus1,order_monitor_src_activity.isStatus2);
                                            check_count = 0;
                                            System.gc();
                                            paused = new AtomicBoolean(false);
                                            return;

                                        }
                                    }

                                    // Status objects are updated only when the task is not running
                                    // for sales; each returned status goes to status0, status1 or
                                    // status2 by its status value, and any other value is ignored.
                                    if (!isFromSells) {

                                        for (int i = 0; i < result.getStatues().size(); i++) {
                                            if (result.getStatues().get(i).getStatus() == 0) {
                                                order_monitor_src_activity.updateStatus(order_monitor_src_activity.status0, result.getStatues().get(i));
                                            } else if (result.getStatues().get(i).getStatus() == 1) {
                                                order_monitor_src_activity.updateStatus(order_monitor_src_activity.status1, result.getStatues().get(i));
                                            } else if (result.getStatues().get(i).getStatus() == 2) {
                                                order_monitor_src_activity.updateStatus(order_monitor_src_activity.status2, result.getStatues().get(i));
                                            }

                                        }
                                    }


                                    // The lists are cleared before filling, so each refresh
                                    // replaces the previous orders; the data position picks the
                                    // list, so data[1] fills orders1.
                                    resetOrders();
                                    for (int i = 0; i < result.getData().size(); i++) {
                                        fillOrderData(result.getData().get(i), i);
                                    }
                                    fillDataInTabs(true);


                                } catch (Exception e) {

                                }


                        }

                        @Override
                        public void ErrorAction(String errorStr) {


                        }
                    });
                    jsonReadTheard.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, jsonAPIReturn,requestDatas);



        }

        @Override
        public void ErrorAction(String errorStr) {
            // A failed fetch clears the pause so the next tick tries again.
            paused = new AtomicBoolean(false);
            return;
        }
});
            // execute only queues the fetch; getData returns before any result arrives.
            getOrdersThread.execute(requestDatas);

    }



    /**
     * Appends to one of the activity's three lists by position and ignores indexes other than 0 to
     * 2; callers empty the lists first through resetOrders.
     */
    public void fillOrderData(ArrayList<orders> result, int index) {
        if (index == 0) {
            order_monitor_src_activity.orders0.addAll(result);
        }

        if (index == 1) {
            order_monitor_src_activity.orders1.addAll(result);
        }

        if (index == 2) {
            order_monitor_src_activity.orders2.addAll(result);
        }

    }




    /**
     * Existing list instances are cleared rather than replaced, so anything holding those
     * references sees the emptied lists; a list is created only where the field is null.
     */
    private void resetOrders() {
        if (order_monitor_src_activity.orders0 != null) {
            order_monitor_src_activity.orders0.clear();
        } else {
            order_monitor_src_activity.orders0 = new ArrayList<>();
        }

        if (order_monitor_src_activity.orders1 != null) {
            order_monitor_src_activity.orders1.clear();
        } else {
            order_monitor_src_activity.orders1 = new ArrayList<>();
        }

        if (order_monitor_src_activity.orders2 != null) {
            order_monitor_src_activity.orders2.clear();
        } else {
            order_monitor_src_activity.orders2 = new ArrayList<>();
        }

    }

    /**
     * Clears the pause before notifying, so the next tick may poll; then it asks listeners to
     * reload order monitor data and to refresh the adapter of the selected tab.
     */
    private void fillDataInTabs(boolean refreshAdapter) {

            paused = new AtomicBoolean(false);
        try {

            salesNotificationsChangeObservable.notifyListeners(0, true, "getData_order_monitor", null);
            salesNotificationsChangeObservable.notifyListeners(order_monitor_src_activity.tabSelectedId, true, "notifyAdapterChange_tabs_monitor", null);
        }catch (Exception e){

        }


    }

    @Override
    public void onIntegerChanged(int count, boolean workingBool, String listenerName, Intent intentData) {
        // Only messages named for this task are handled; workingNpause true sets the pause from
        // the paused extra, and false unregisters the task from the observable.
        if(listenerName.equals("getInfoTaskOrderMonitor")){
            Bundle bundle = intentData.getExtras();
            if(bundle.getBoolean("workingNpause",false)){
                paused = new AtomicBoolean(bundle.getBoolean("paused",false));
            }else {
                removeListener();
            }
        }
    }
}
