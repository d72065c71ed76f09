/*
 * Shows the first order-monitor tab (status 0) as a RecyclerView bound to the shared
 * order_monitor_src_activity.orders0 list. The fragment registers with
 * salesNotificationsChangeObservable in onCreate and unregisters in onDestroy. Broadcast actions
 * either request a redraw, trigger getOrders, or carry key and focus events that move the
 * highlighted row. getOrders hands the status-0 data and request ids to fillTableFromData. That
 * method compares them on a worker thread against the last seen gen and change ids, swaps the
 * adapter dataset on the UI thread, and plays a sound when new orders arrive.
 */
package com.weltetia.ysandroid.modules.order_monitor;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.PowerManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.weltetia.ysandroid.IntegerChangeListener;
import com.weltetia.ysandroid.OnSwipeTouchListener;
import com.weltetia.ysandroid.R;
import com.weltetia.ysandroid.interfaces.Messenger;
import com.weltetia.ysandroid.modules.order_monitor.adapters.orderArrayAdapter;
import com.weltetia.ysandroid.modules.order_monitor.classes.orders;
import com.weltetia.ysandroid.modules.order_monitor.classes.requestData;
import com.weltetia.ysandroid.salesNotificationsChangeObservable;

import java.util.ArrayList;
import java.util.concurrent.atomic.AtomicBoolean;

import org.json.JSONObject;

public class Tab1 extends Fragment implements Messenger, IntegerChangeListener {
    private static final String ARG_PARAM1 = "tag2";
    private static final String ARG_PARAM2 = "tag2";
    /**
     * Static, so it is shared by every Tab1 instance; set in onAttach and cleared in onDetach.
     */
    private static refreshData mCallback;
    /**
     * Size of the last dataset handled by fillTableFromData, written from its worker thread; it
     * stays unchanged when an empty refresh is skipped.
     */
    public static Integer orderCount = 0;
    private static PowerManager.WakeLock mWakeLock;
    private orderArrayAdapter adapter;
    private ArrayList<orders> orders = new ArrayList<>();
    private Activity activity;
    private Context context;
    private View view;
    /**
     * Gen and change ids from the last status seen by fillTableFromData; getId_sound stays 0 until
     * the first fill, which marks that fill as initial so it swaps data without playing a sound.
     */
    private long getId = 0;
    private long genChangeId = 0;
    private long genChangeId_sound = 0;
    private long getId_sound = 0;
    private final JSONObject JSONobjec = new JSONObject();
    private AtomicBoolean working = new AtomicBoolean(true);
    private String mParam1;
    private String mParam2;
    private salesNotificationsChangeObservable observable;

    /**
     * Row highlighted by key navigation; navigateUp and navigateDown keep it between 0 and
     * orders0.size() - 1.
     */
    private int selectedItemIndex = 0;
    /**
     * Passed straight to every orderArrayAdapter this fragment builds.
     */
    private final boolean isFromSells;

    public Tab1() {
        this(false);
    }

    public Tab1(boolean isFromSells) {
        this.isFromSells = isFromSells;
    }

    /**
     * True while a fillTableFromData worker thread runs; it is set and cleared only there.
     */
    public boolean isRefreshingView = false;

    /**
     * Dispatches on the action string; value 0 in a redraw request selects this tab, while Tab2
     * answers to 1. A null adapter, before onCreateView or after onDestroy, turns the redraw into
     * a no-op.
     */
    @Override
    public void onIntegerChanged(int newValue, boolean newStatusFlag, final String action, Intent data) {
        /**
         * This method is called when notifyListeners method from {@link salesNotificationsChangeObservable} class is fired
        * */
        if (action.equals("notifyAdapterChange_tabs_monitor")) {
            if (newValue == 0) {
                activity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        if (adapter != null)
                            adapter.notifyDataSetChanged();
                    }
                });
            }
        } else if (action.equals("getData_order_monitor")) {
            // Reloads with forceRequest false, so the extra redraw at the end of fillTableFromData
            // is skipped.
            getOrders(false);
        } else if (action.equals("order_monitor_src_activity")) {
            Bundle extra = data.getExtras();
            // A focus change only repaints the current row with the new focus flag and scrolls to
            // it; the key code is ignored in that case.
            Boolean isOrderInFocusChange = extra.getBoolean("isOrderInFocusChange", false);
            if (isOrderInFocusChange) {
                adapter.setSelectedItem(selectedItemIndex, extra.getBoolean("isOrderInFocus", false));
                listView.smoothScrollToPosition(selectedItemIndex);
            } else {
                int keyCode = extra.getInt("keyCode", 0);

                // Key 15 moves the highlight up and 12 moves it down while no order is in focus;
                // with an order in focus, and always for 70, the intent is passed on as
                // "order_monitor_tab" with value 1 so other listeners handle it.
                switch (keyCode) {
                case 15:
                    if (!extra.getBoolean("isOrderInFocus", false))
                        navigateUp();
                    else
                        salesNotificationsChangeObservable.notifyListeners(1, true, "order_monitor_tab", data);
                    break;
                case 12:
                    if (!extra.getBoolean("isOrderInFocus", false))
                        navigateDown();
                    else
                        salesNotificationsChangeObservable.notifyListeners(1, true, "order_monitor_tab", data);
                    break;
                case 70:
                    salesNotificationsChangeObservable.notifyListeners(1, true, "order_monitor_tab", data);
                    break;
                }
            }
        }
    }

    RecyclerView listView;

    FragmentManager fm;

    /**
     * Stops at row 0; each step repaints the highlight without focus and scrolls the list to it.
     */
    private void navigateUp() {
        if (selectedItemIndex > 0) {
            selectedItemIndex--;
            adapter.setSelectedItem(selectedItemIndex, false);
            listView.smoothScrollToPosition(selectedItemIndex);
        }
    }

    private void navigateDown() {
        // Bounded by the shared orders0 list, not by the adapter. With an empty list the limit is
        // -1 and index 0 never moves; with 3 orders the index stops at 2.
        if (selectedItemIndex < order_monitor_src_activity.orders0.size() - 1) {
            selectedItemIndex++;
            adapter.setSelectedItem(selectedItemIndex, false);
            listView.smoothScrollToPosition(selectedItemIndex);
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Registered before any view exists, so broadcasts can arrive while adapter and listView
        // are still null; onDestroy removes the registration.
        salesNotificationsChangeObservable.addObserver(Tab1.this);
        context = getContext();
        activity = getActivity();
        orders = new ArrayList<>();
        fm = getFragmentManager();
        if (getArguments() != null) {
            mParam1 = getArguments().getString(ARG_PARAM1);
            mParam2 = getArguments().getString(ARG_PARAM2);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {

        view = inflater.inflate(R.layout.order_monitor_tab_fragment, container, false);
        // Tag 0 marks this view as the status-0 tab.
        view.setTag(0);
        // No tab lies to the left of status 0, so the left navigator is always hidden.
        view.findViewById(R.id.navigator_left).setVisibility(View.GONE);
        // The right navigator shows only when a status-1 or status-2 tab exists to swipe to.
        if (!(order_monitor_src_activity.isStatus1 || order_monitor_src_activity.isStatus2)) {
            view.findViewById(R.id.navigator_right).setVisibility(View.GONE);
        } else {
            LinearLayout v = view.findViewById(R.id.navigator_right);

            v.setOnTouchListener(new OnSwipeTouchListener(context) {
                public void onSwipeTop() {
                }

                public void onSwipeRight() {

                }

                public void onSwipeLeft() {

                    Intent intent = new Intent();

                    // Swiping left asks the host for the next existing tab: 1 if status 1 is
                    // present, else 2.
                    if (order_monitor_src_activity.isStatus1) {
                        intent.putExtra("tab", 1);
                    } else if (order_monitor_src_activity.isStatus2) {
                        intent.putExtra("tab", 2);
                    }
                    intent.putExtra("onSwipeLeft", true);
                    intent.setAction("com.weltetia.ysandroid.MESSAGE_FROM_ADAPTER");
                    salesNotificationsChangeObservable.notifyListeners(0, true, "is_from_monitor_tab", intent);
                }

                public void onSwipeBottom() {
                }
            });
        }

        //Initiation of the Components and references in the Main View
        listView = (RecyclerView) view.findViewById(R.id.customListView);
        listView.setLayoutManager(new LinearLayoutManager(context));

        // The adapter works directly on the shared orders0 list, with 0 as its status index.
        adapter = new orderArrayAdapter(isFromSells, getContext(), 0, order_monitor_src_activity.orders0, 0, activity, listView);
        listView.setAdapter(adapter);
        listView.requestFocus();

        return view;
    }

    /**
     * Reads the status-0 orders and the matching status0 request ids from the activity;
     * forceRequest adds a redraw once the dataset is handled.
     */
    public void getOrders(boolean forceRequest) {
        fillTableFromData(order_monitor_src_activity.getData(0), order_monitor_src_activity.status0, forceRequest);
    }

    private void fillTableFromData(ArrayList<orders> data_peday, final requestData status, final boolean forceRequest) {

        // Sent first, so the tab-count request goes out even when the data is null and nothing
        // else happens.
        Intent intent = new Intent();
        intent.putExtra("setOrderCountInTab", true);
        intent.setAction("com.weltetia.ysandroid.MESSAGE_FROM_ADAPTER");
        salesNotificationsChangeObservable.notifyListeners(0, true, "is_from_monitor_tab", intent);

        // Fallback adapter on an empty list when the view was never built, so the worker thread
        // has an adapter to compare against and update.
        if (adapter == null) {
            ArrayList<orders> list = new ArrayList<>();
            adapter = new orderArrayAdapter(isFromSells, context, 0, list, 0, activity, listView);
        }

        if (data_peday == null) return;
        final ArrayList<orders> data_n = data_peday;

        try {

            // Comparison runs off the UI thread, and dataset replacement and every redraw are
            // posted back through runOnUiThread.
            new Thread(new Runnable() {
                @Override
                public void run() {
                    isRefreshingView = true;
                    // True if any incoming order id is not yet in the adapter; it is checked
                    // before the dataset is replaced, so it compares against the rows currently
                    // shown.
                    Boolean isNewOrder = false;
                    for (int i = 0; i < data_n.size(); i++) {
                        if (!adapter.douseOrderExist(data_n.get(i).getOrderId())) {
                            isNewOrder = true;
                            break;
                        }
                    }
                    System.gc();
                    // Fresh list handed to the adapter, so later changes to the list behind data_n
                    // don't alter the dataset.
                    final ArrayList<orders> new_data = new ArrayList<>();
                    new_data.addAll(data_n);

                    // An empty list with an unchanged change id counts as nothing new: the ids are
                    // recorded and the shown rows stay. An empty list with a new change id falls
                    // through and clears the rows.
                    if (new_data.size() == 0 && genChangeId == status.getChangeId()) {
                        getId = status.getGenId();
                        genChangeId = status.getChangeId();
                        genChangeId_sound = status.getChangeId();
                        getId_sound = status.getGenId();
                        isRefreshingView = false;
                        return; //skip changes if no new data
                    }

                    // Rows are replaced on the first fill (getId_sound 0), on a new gen id, or on
                    // a new change id. Example: with last ids gen 5 and change 2, a status with
                    // gen 5 and change 3 replaces the rows.
                    if (getId_sound == 0 || getId_sound != status.getGenId() || genChangeId != status.getChangeId()) {
                        try {
                            System.gc();
                            activity.runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    if (adapter != null) {
                                        adapter.setDataset(new_data);
                                        // Redraws only while the status-0 tab is selected;
                                        // otherwise the data is swapped without a notify.
                                        if (order_monitor_src_activity.getTabByStatus(0).isSelected())
                                            adapter.notifyDataSetChanged();
                                    }
                                    order_monitor_src_activity.isResume = false;
                                }
                            });
                        } catch (Exception e) {
                            e.printStackTrace();
                        }

                    }

                    // The sound and the isNewOrder broadcast need a previous fill, a changed gen
                    // id and at least one unseen order id. Example: with getId_sound 5, status gen
                    // 6 and one id missing from the adapter, the sound plays; on the first fill
                    // getId_sound is 0, so no sound plays.
                    if (getId_sound != 0 && getId_sound != status.getGenId() && isNewOrder) {
                        Intent intent = new Intent();
                        intent.putExtra("isNewOrder", true);
                        intent.putExtra("tab", 0);
                        intent.setAction("com.weltetia.ysandroid.MESSAGE_FROM_ADAPTER");
                        salesNotificationsChangeObservable.notifyListeners(0, true, "is_from_monitor_tab", intent);

                        order_monitor_src_activity.playSound(0);
                    }

                    // Ids are recorded after the checks above, so the next call compares against
                    // this status.
                    orderCount = new_data.size();
                    getId = status.getGenId();
                    genChangeId = status.getChangeId();
                    genChangeId_sound = status.getChangeId();
                    getId_sound = status.getGenId();

                    // Extra redraw for forced refreshes, again only while the status-0 tab is
                    // selected.
                    if (forceRequest && adapter != null) {
                        activity.runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                if (adapter != null && order_monitor_src_activity.getTabByStatus(0).isSelected())
                                    adapter.notifyDataSetChanged();
                            }
                        });
                    }
                    isRefreshingView = false;
                }
            }).start();
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    /**
     * The host must implement both OnFragmentInteractionListener and refreshData; otherwise
     * attaching throws.
     */
    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        if (context instanceof Tab1.OnFragmentInteractionListener) {
        } else {
            throw new RuntimeException(context + " must implement OnFragmentInteractionListener");
        }
        try {
            mCallback = (Tab1.refreshData) context;
        } catch (ClassCastException e) {
            throw new ClassCastException(context + " must implement TextClicked");
        }
    }

    @Override
    public void onDetach() {
        // Clears the static callback so it no longer references the detached host.
        mCallback = null;
        super.onDetach();
    }

    /**
     * Empty; incoming messages are ignored.
     */
    public void OnMessageReceived(int newItemValueIndex, Object newItemValue) {
    }
    
    /**
     * Nulling adapter makes the pending UI-thread redraws, which check for null, and later redraw
     * broadcasts skip their work; the observer is removed last.
     */
    @Override
    public void onDestroy() {
        super.onDestroy();
        adapter = null;
        working = new AtomicBoolean(false);
        genChangeId = 0;
        salesNotificationsChangeObservable.removeObserver(Tab1.this);
    }

    /**
     * The host must implement this, and onAttach checks it.
     */
    public interface OnFragmentInteractionListener {
        void onFragmentInteraction(JSONObject jsonObject, Context ctx);
    }

    /**
     * Also required from the host; onAttach casts the context to it and keeps it in mCallback.
     */
    public interface refreshData {
        void refData(String str);
    }

}
