/*
 * Polls the server for order-monitor orders on each timer tick, splits the parsed result into
 * three per-status tab lists and broadcasts an intent so the monitor screen can refresh. A tick
 * runs run, then getData, which takes wake locks, marks the task paused and sends requestDatas to
 * OrderMonitorGetOrdersAllinOneThread. If the raw reply reports changes,
 * OrderMonitorFormatJSONThread parses it; the status change ids are merged, new orders are
 * detected per work place, the current lists become the old ones and fillDataInTabs notifies
 * listeners. The paused flag is shared by the timer, the request callbacks and incoming
 * notifications, and keeps a second poll from starting while one is in flight. requestDatas holds
 * the same requestData objects as status0 to status2, so in-place updates are carried into the
 * next request.
 */
package com.weltetia.ysandroid.modules.order_monitor.services;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.PowerManager;

import com.weltetia.ysandroid.IntegerChangeListener;
import com.weltetia.ysandroid.application.GlobalSettings;
import com.weltetia.ysandroid.application.dialogs.CustomDialogs;
import com.weltetia.ysandroid.global_threads.IPrePosActions;
import com.weltetia.ysandroid.modules.order_monitor.classes.orders;
import com.weltetia.ysandroid.modules.order_monitor.classes.requestData;
import com.weltetia.ysandroid.modules.order_monitor.classes.returnData;
import com.weltetia.ysandroid.modules.order_monitor.threads.OrderMonitorFormatJSONThread;
import com.weltetia.ysandroid.modules.order_monitor.threads.OrderMonitorGetOrdersAllinOneThread;
import com.weltetia.ysandroid.modules.sale.threads.IManagePosAction;
import com.weltetia.ysandroid.salesNotificationsChangeObservable;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.TimerTask;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.atomic.AtomicBoolean;

/**
 * Registered as an IntegerChangeListener so that notifications of type getInfoTaskOrderMonitor can
 * pause or resume polling from outside the task.
 */
public class timerTaskGetOrdersForMonitor extends TimerTask implements IntegerChangeListener {

    private final Context context;
    private final Activity activity;
    private final Boolean isFromSells;
    /**
     * True while a request is in flight or polling is switched off; run skips the tick while it is
     * set. Writers replace the whole AtomicBoolean rather than calling set on it.
     */
    public AtomicBoolean paused = new AtomicBoolean(false);
    ExecutorService executor;
    ExecutorService executor2;
    public ArrayList<requestData> statuses;
    public ArrayList<ArrayList<orders>> data = new ArrayList<>();
    public PowerManager.WakeLock mWakeLockScreen;
    public PowerManager.WakeLock mWakeLock;
    /**
     * The statuses sent with every request, in the order 0, 1, 2, limited to the enabled ones. Its
     * elements are the status0 to status2 objects themselves, not copies.
     */
    public ArrayList<requestData> requestDatas;
    public int check_count;
    public requestData status;
    public requestData status0;
    public requestData status1;
    public requestData status2;
    public returnData result;
    public ArrayList<orders> orders;
    /**
     * Orders from the latest successful poll, one list per status tab: index 0, 1 and 2 of the
     * parsed data.
     */
    public ArrayList<orders> orders0 = new ArrayList<>();
    public ArrayList<orders> orders1 = new ArrayList<>();
    public ArrayList<orders> orders2 = new ArrayList<>();
    /**
     * The previous poll's lists, filled by resetOrders just before the current lists are cleared
     * and refilled.
     */
    public ArrayList<orders> orders0old = new ArrayList<>();
    public ArrayList<orders> orders1old = new ArrayList<>();
    public ArrayList<orders> orders2old = new ArrayList<>();
    public Boolean isStatus0 = false;
    public Boolean isStatus1 = false;
    public Boolean isStatus2 = true;
    private PowerManager powerManager;
    /**
     * Change id of status0 seen on the last handled poll; 0 means no poll has been handled yet, so
     * new-order detection is skipped for that poll.
     */
    private long genChangeId = 0;
    private ArrayList<requestData> statues;
    private OrderMonitorFormatJSONThread workingJsonThead;
    private OrderMonitorFormatJSONThread jsonReadTheard;
    /**
     * Same role as genChangeId, for status2.
     */
    private long genChangeId2 = 0;
    private OrderMonitorGetOrdersAllinOneThread workingThead;
    private salesNotificationsChangeObservable observable;
    private final int selectedTabId = 0;
    /**
     * Per-tab new-order flags; they stay set across polls until setHasNeworder clears them.
     */
    private boolean hasNewOrder0, hasNewOrder1, hasNewOrder2;


    /**
     * In sells mode only status 2 is enabled, whatever the saved settings say; otherwise the three
     * enable flags come from GlobalSettings. The status objects are built before requestDatas, so
     * each enabled flag adds a non-null object.
     */
    public timerTaskGetOrdersForMonitor(Context context, Activity activity, boolean isFromSells) {

        this.context = context;
        this.activity = activity;
        check_count = 0;
        this.isFromSells = isFromSells;
        // Registers this task with the static observable so onIntegerChanged gets pause and resume
        // notifications.
        salesNotificationsChangeObservable.addObserver(this);

        isStatus0 = GlobalSettings.OrderMonitorSettings.isStatus0();
        isStatus1 = GlobalSettings.OrderMonitorSettings.isStatus1();
        isStatus2 = GlobalSettings.OrderMonitorSettings.isStatus2();

        if (!isFromSells) {
            isStatus0 = GlobalSettings.OrderMonitorSettings.isStatus0();
            isStatus1 = GlobalSettings.OrderMonitorSettings.isStatus1();
            isStatus2 = GlobalSettings.OrderMonitorSettings.isStatus2();
        } else {
            isStatus0 = false;
            isStatus1 = false;
            isStatus2 = true;
        }


        // Builds a fresh requestData for each enabled status (status2 is also built in sells mode)
        // before the list below is filled.
        resetStatuses(
                this.isStatus0,
                this.isStatus1,
                this.isStatus2,
                isFromSells
        );


        requestDatas = new ArrayList<>();

        if (requestDatas.size() == 0) {

            if (isStatus0) {
                requestDatas.add(status0);
            }
            if (isStatus1) {
                requestDatas.add(status1);
            }
            if (isStatus2) {
                requestDatas.add(status2);
            }
        }

        genChangeId = 0;
        genChangeId2 = 0;

    }

    @Override
    public void onIntegerChanged(int id, boolean saved, String msgType, Intent data) {
        // Ignores every other message type, and changes paused only when the extras carry
        // workingNpause set to true; a missing paused extra then resumes polling.
        if (msgType.equals("getInfoTaskOrderMonitor")) {

            Bundle bundle = data.getExtras();
            if (bundle.getBoolean("workingNpause", false)) {

                paused = new AtomicBoolean(bundle.getBoolean("paused", false));
            }


        }
    }

    @Override
    public void run() {
        // A tick that comes while a request is still in flight, or while polling is switched off,
        // is dropped, not queued.
        if (!paused.get()) {
            getData(false, 0);
        }


    }


    /**
     * fromRefresh set to true skips the paused check, so a manual refresh runs even while polling
     * is paused or a request is in flight. selectedTabPosition is not read here.
     */
    public void getData(boolean fromRefresh, int selectedTabPosition) {


        if (!fromRefresh && paused.get()) {
            return;
        }


        // The PowerManager and both wake locks are created lazily on the first poll and reused
        // after that.
        if (powerManager == null) {
            powerManager = (PowerManager)
                    context.getSystemService(Context.POWER_SERVICE);
        }

        if (mWakeLockScreen == null) {
            mWakeLockScreen = powerManager.newWakeLock((PowerManager.SCREEN_BRIGHT_WAKE_LOCK | PowerManager.ACQUIRE_CAUSES_WAKEUP), "MyApp::MyWakeLockTag");
            mWakeLockScreen.setReferenceCounted(false);
        }
        if (mWakeLock == null) {
            mWakeLock = powerManager.newWakeLock((PowerManager.PARTIAL_WAKE_LOCK), "ysAndroid::ysWakeLock_order_monitor_service_2");
            mWakeLock.setReferenceCounted(false);
        }

        // Both locks are not reference-counted, so one release frees them however often they were
        // acquired. Releasing and reacquiring simply re-takes the lock. No timeout is given, so
        // both stay held after each poll until order_monitor_main releases them in onDestroy.
        if (!mWakeLockScreen.isHeld()) {
            mWakeLockScreen.acquire();
        } else {
            if (mWakeLockScreen.isHeld()) {
                mWakeLockScreen.release();
            }
            mWakeLockScreen.acquire();
        }

        if (!mWakeLock.isHeld()) {
            mWakeLock.acquire();
        } else {
            if (mWakeLock.isHeld()) {
                mWakeLock.release();
            }
            mWakeLock.acquire();
        }

        // Set before the request starts so ticks that come meanwhile are skipped; each exit path
        // of the callbacks below clears it.
        paused = new AtomicBoolean(true);


        // With no enabled status there is nothing to request: an info message is shown and the
        // task stays paused, so later ticks do nothing until something clears the flag.
        if (requestDatas.size() == 0) {
            CustomDialogs.showInfoMessage(activity, "Нямате избран статус за поръчки.");
            paused = new AtomicBoolean(true);
            return;
        }



        new OrderMonitorGetOrdersAllinOneThread(new IManagePosAction() {
            @Override
            public void OnSuccess() {

            }

            @Override
            public void OnError(String exception) {
                // A failed request unpauses so the next tick tries again.
                paused = new AtomicBoolean(false);

            }
        }, context, new IPrePosActions<String>() {
            @Override
            public void PreAction() {


            }

            @Override
            public void PostAction(String resultsString) {


                // A plain substring check on the raw JSON: when the server reports no changes,
                // parsing and the UI update are skipped and polling resumes at once.
                if (resultsString.contains("\"has_changes\":false")) {
                    System.gc();
                    paused = new AtomicBoolean(false);
                    return;
                }

                new OrderMonitorFormatJSONThread(new IManagePosAction() {
                    @Override
                    public void OnSuccess() {
                        paused = new AtomicBoolean(false);

                    }

                    @Override
                    public void OnError(String exception) {
                        paused = new AtomicBoolean(false);
                    }
                }, context, new IPrePosActions<returnData>() {
                    @Override
                    public void PreAction() {

                    }

                    @Override
                    public void PostAction(returnData resultOfPost) {


                        // A non-empty error text from the parser is shown on the UI thread, and
                        // the lists and flags stay as they were for this poll.
                        if (!resultOfPost.getError_information().isEmpty()) {

                            activity.runOnUiThread(new Runnable() {
                                @Override
                                public void run() {


                                    CustomDialogs.showErrorMessage(
                                            activity,
                                            resultOfPost.getError_information()
                                    );


                                }
                            });
                            return;
                        }

                        try {


                            // Each returned status is matched to its local object by status code
                            // 0, 1 or 2 and its server fields are copied in place. A code for a
                            // disabled tab leaves that field null, because updateStatus returns
                            // null for a null target.
                            for (int i = 0; i < resultOfPost.getStatues().size(); i++) {

                                if (resultOfPost.getStatues().get(i).getStatus() == 0) {

                                    status0 = updateStatus(status0, resultOfPost.getStatues().get(i));
                                } else if (resultOfPost.getStatues().get(i).getStatus() == 1) {
                                    status1 = updateStatus(status1, resultOfPost.getStatues().get(i));
                                } else if (resultOfPost.getStatues().get(i).getStatus() == 2) {
                                    status2 = updateStatus(status2, resultOfPost.getStatues().get(i));
                                }

                            }

                            Intent intent = new Intent();

                            // This check must run before resetOrders: orders0 still holds the
                            // previous poll's tab-0 list and is compared with the new data at
                            // index 0. Example: genChangeId 57 and a new change id of 58 trigger
                            // the comparison, while an unchanged 57 keeps the earlier flag.
                            if (genChangeId != 0) {
                                if (genChangeId != status0.getChangeId()) {
                                    hasNewOrder0 = isNewOrderForWorkPlace(status0, resultOfPost.getData().get(0), orders0);
                                }
                            }
                            // Same detection for tab 2, against data index 2 and the previous
                            // orders2. Both lookups expect the parsed data to have at least three
                            // entries; otherwise the catch below swallows the exception and this
                            // poll's update is dropped.
                            if (genChangeId2 != 0) {
                                if (genChangeId2 != status2.getChangeId()) {
                                    hasNewOrder2 = isNewOrderForWorkPlace(status2, resultOfPost.getData().get(2), orders2);
                                }
                            }

                            // isInit marks the first handled poll, while either change id is still
                            // 0, so the receiver can tell a first load from new orders.
                            if (genChangeId == 0 || genChangeId2 == 0) {
                                intent.putExtra("isInit", true);
                            }

                            intent.putExtra("status0", hasNewOrder0);
                            // Tab 1 is always reported as true; no new-order detection is done for
                            // it.
                            intent.putExtra("status1", true);
                            intent.putExtra("status2", hasNewOrder2);


                            // The change ids are stored only after detection, so the next poll
                            // compares against this poll's values.
                            if (status0 != null)
                                genChangeId = status0.getChangeId();

                            if (status2 != null)
                                genChangeId2 = status2.getChangeId();

                            // Moves each current list into its old copy and clears it, so the loop
                            // below fills empty lists; data index i goes to tab i and indices
                            // above 2 are ignored.
                            resetOrders();

                            for (int i = 0; i < resultOfPost.getData().size(); i++) {
                                fillOrderData(resultOfPost.getData().get(i), i);
                            }

                            fillDataInTabs(true, intent);


                        } catch (Exception ignore) {

                        }

                        System.gc();

                    }

                    @Override
                    public void ErrorAction(String exception) {
                    }
                }).execute(resultsString, requestDatas);

            }

            @Override
            public void ErrorAction(String exception) {
            }
        }
        ).execute(requestDatas);

    }

    /**
     * Maps a tab index to its current list; any index other than 0, 1 or 2 gives null.
     */
    public ArrayList<orders> getOrders(int tabIndex) {

        switch (tabIndex) {
            case 0:
                return orders0;
            case 1:
                return orders1;
            case 2:
                return orders2;
            default:
                return null;
        }

    }

    /**
     * Same mapping for the previous poll's lists.
     */
    public ArrayList<orders> getOrdersOld(int tabIndex) {

        switch (tabIndex) {
            case 0:
                return orders0old;
            case 1:
                return orders1old;
            case 2:
                return orders2old;
            default:
                return null;
        }

    }

    /**
     * Returns true when a configured work place of this status has an order whose id was not in
     * the previous list; an empty work-place array counts any change as new. Example: old ids {10,
     * 11}, new ids {10, 12} with order 12 at work place 3, and work places [3, 5] give true.
     */
    public boolean isNewOrderForWorkPlace(requestData status, ArrayList<orders> orders, ArrayList<orders> ordersOld) {


        if (status.getWorkPlaces().length() == 0) {
            return true;
        }

        ArrayList<Integer> new_wp_count_ids = new ArrayList<>();
        ArrayList<Long> orders_old_order_ids = new ArrayList<>();
        ArrayList<Long> orders_order_ids = new ArrayList<>();


        for (int i = 0; i < orders.size(); i++) {
            // Ids are compared as long values so the contains checks below compare equal boxed
            // types.
            orders_order_ids.add(orders.get(i).getOrderId().longValue());
        }

        for (int i = 0; i < ordersOld.size(); i++) {
            orders_old_order_ids.add(ordersOld.get(i).getOrderId().longValue());
        }

        for (int i = 0; i < orders_order_ids.size(); i++) {

            if (!orders_old_order_ids.contains(orders_order_ids.get(i))) {
                // The id list and orders share positions, so index i picks the work place of the
                // order that is new.
                new_wp_count_ids.add(orders.get(i).getWork_place_id());
            }
        }


        for (int i = 0; i < status.getWorkPlaces().length(); i++) {
            try {
                // An element that getInt cannot read throws and is skipped, and the scan goes on
                // with the next one.
                if (new_wp_count_ids.contains(status.getWorkPlaces().getInt(i))) {
                    return true;
                }
            } catch (Exception e) {

            }
        }

        return false;

    }

    /**
     * Appends to the tab's list without clearing it first, so resetOrders must run before a full
     * refill.
     */
    public void fillOrderData(ArrayList<orders> _orders, int tabIndex) {

        switch (tabIndex) {
            case 0:
                orders0.addAll(_orders);
                break;
            case 1:
                orders1.addAll(_orders);
                break;
            case 2:
                orders2.addAll(_orders);
                break;
            default:
                break;
        }

    }

    /**
     * The null branches only recreate a list; they leave the old copy as it was.
     */
    private void resetOrders() {

        if (orders0 != null) {
            orders0old.clear();
            orders0old.addAll(orders0);
            orders0.clear();
        } else {
            orders0 = new ArrayList<>();
        }
        if (orders1 != null) {
            orders1old.clear();
            orders1old.addAll(orders1);
            orders1.clear();
        } else {
            orders1 = new ArrayList<>();
        }
        if (orders2 != null) {
            orders2old.clear();
            orders2old.addAll(orders2);
            orders2.clear();
        } else {
            orders2 = new ArrayList<>();
        }

    }

    /**
     * Resumes polling and broadcasts the tab-refresh message with the intent built in getData; the
     * notify argument is not read.
     */
    private void fillDataInTabs(boolean notify, Intent intent) {

        paused = new AtomicBoolean(false);
        salesNotificationsChangeObservable.notifyListeners(0, true, "notifyAdapterChange_tabs_monitor_main", intent);

    }

    /**
     * For each enabled status, creates the requestData or resets an existing one: change id, gen
     * id and buffer size go to 0 and both times are set to a fixed offset before now, so the next
     * request behaves like a first one.
     */
    public void resetStatuses(
            boolean isStatus0,
            boolean isStatus1,
            boolean isStatus2,
            boolean isFromSells
    ) {

        if (isStatus0) {
            if (status0 == null) {
                status0 = new requestData(
                        isFromSells,
                        0,
                        0,
                        0,
                        GlobalSettings.OrderMonitorSettings.getWorkPlaceStatus0(),//work_place_id,
                        0,//user_id
                        new Date(new Date().getTime() - 43200000000L),
                        //last checked time
                        new Date(new Date().getTime() - 43200000000L),
                        0,
                        GlobalSettings.OrderMonitorSettings.getWorkPlaceStatus0Multichoice()

                );
            } else {
                status0.setFromModule(isFromSells);
                status0.setWorkPlaces(GlobalSettings.OrderMonitorSettings.getWorkPlaceStatus0Multichoice());
                status0.setUsers(null);
                status0.setStatus(0);
                status0.setChangeId(0);
                status0.setGenId(0);
                status0.setBuff_size(0);
                // Existing objects get the times as yyyy-MM-dd'T'HH:mm:ss strings, while the
                // constructor above takes Date values for the same offset.
                status0.setLastCheckTime(new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss").format(new Date(new Date().getTime() - 43200000000L)));
                status0.setTime_ready(new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss").format(new Date(new Date().getTime() - 43200000000L)));
            }

        }

        if (isStatus1) {
            if (status1 == null) {
                status1 = new requestData(
                        isFromSells,
                        1,
                        0,
                        0,
                        GlobalSettings.OrderMonitorSettings.getWorkPlaceStatus1(),//work_place_id,
                        0,//user_id
                        new Date(new Date().getTime() - 43200000000L),
                        //last checked time
                        new Date(new Date().getTime() - 43200000000L),
                        0,
                        GlobalSettings.OrderMonitorSettings.getWorkPlaceStatus1Multichoice()
                );
            } else {
                status1.setFromModule(isFromSells);
                status1.setWorkPlaces(GlobalSettings.OrderMonitorSettings.getWorkPlaceStatus1Multichoice());
                status1.setUsers(null);
                status1.setStatus(1);
                status1.setChangeId(0);
                status1.setGenId(0);
                status1.setBuff_size(0);
                status1.setLastCheckTime(new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss").format(new Date(new Date().getTime() - 43200000000L)));
                status1.setTime_ready(new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss").format(new Date(new Date().getTime() - 43200000000L)));
            }

        }

        // Status 2 is always prepared in sells mode, to match the forced flags in the constructor.
        if (isStatus2 || isFromSells) {
            if (status2 == null) {
                status2 = new requestData(
                        isFromSells,
                        2,
                        0,
                        0,
                        GlobalSettings.OrderMonitorSettings.getWorkPlaceStatus2(),//work_place_id,
                        0,//user_id
                        new Date(new Date().getTime() - 43200000000L),
                        //last checked time
                        new Date(new Date().getTime() - 43200000000L),
                        0,
                        GlobalSettings.OrderMonitorSettings.getWorkPlaceStatus2Multichoice()

                );
            } else {

                status2.setFromModule(isFromSells);
                status2.setWorkPlaces(GlobalSettings.OrderMonitorSettings.getWorkPlaceStatus2Multichoice());
                status2.setUsers(null);
                status2.setStatus(2);
                status2.setChangeId(0);
                status2.setGenId(0);
                status2.setBuff_size(0);
                status2.setLastCheckTime(new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss").format(new Date(new Date().getTime() - 43200000000L)));
                status2.setTime_ready(new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss").format(new Date(new Date().getTime() - 43200000000L)));
            }

        }


    }

    /**
     * Copies the six server-side fields into the existing object and returns that same object,
     * which keeps the element in requestDatas up to date. A null target gives null, and any
     * failure is rethrown as a plain Exception that carries only the message.
     */
    public requestData updateStatus(
            requestData status,
            requestData new_status
    ) throws Exception {


        if (status == null) return status;

        try {
            status.setStatus(new_status.getStatus());
            status.setChangeId(new_status.getChangeId());
            status.setGenId(new_status.getGenId());
            status.setBuff_size(new_status.getBuff_size());
            status.setLastCheckTime(new_status.getLastCheckTime());
            status.setTime_ready(new_status.getTime_ready());
            return status;
        } catch (Exception e) {
            throw new Exception(e.getMessage());
        }


    }

    /**
     * Reads a tab's new-order flag; an unknown position gives false.
     */
    public boolean getHasNeworder(int tabPosition) {
        switch (tabPosition) {
            case 0:
                return hasNewOrder0;
            case 1:
                return hasNewOrder1;
            case 2:
                return hasNewOrder2;
            default:
                return false;
        }
    }

    public void setselectedTabId(int selectedTabId) {

    }

    /**
     * Clearing or setting cascades to higher tabs: position 0 sets all three flags, position 1
     * sets flags 1 and 2, position 2 sets only flag 2, and other positions change nothing.
     */
    public void setHasNeworder(int tabPosition, boolean hasNeworder) {

        switch (tabPosition) {
            case 0:
                hasNewOrder0 = hasNeworder;
                hasNewOrder1 = hasNeworder;
                hasNewOrder2 = hasNeworder;
                break;
            case 1:
                hasNewOrder1 = hasNeworder;
                hasNewOrder2 = hasNeworder;
                break;
            case 2:
                hasNewOrder2 = hasNeworder;
                break;
        }

    }


}
