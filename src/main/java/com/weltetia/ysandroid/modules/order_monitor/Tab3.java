/*
 * Shows the orders of status 2 (the third monitor tab) in a RecyclerView and keeps them current.
 * getOrders reads the list and request status for status 2 from order_monitor_src_activity and
 * hands them to fillTableFromData. That method copies the list on a background thread, compares
 * its size with orderCount to choose between a new-order and a new-stock notification, and posts
 * the copy to the adapter on the UI thread when the generation or change id moved. The fragment is
 * an observer of salesNotificationsChangeObservable from onCreate until onDestroy. Tab1/Tab2
 * callbacks and the "getData_order_monitor" event both lead to getOrders(false).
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
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.weltetia.ysandroid.IntegerChangeListener;
import com.weltetia.ysandroid.OnSwipeTouchListener;
import com.weltetia.ysandroid.R;
import com.weltetia.ysandroid.modules.order_monitor.adapters.orderArrayAdapter;
import com.weltetia.ysandroid.modules.order_monitor.classes.orders;
import com.weltetia.ysandroid.modules.order_monitor.classes.requestData;
import com.weltetia.ysandroid.salesNotificationsChangeObservable;

import java.util.ArrayList;

import org.json.JSONObject;

/**
 * Both the Tab1/Tab2 interaction callbacks and the observable's integer events end up refreshing
 * this tab's data or its adapter.
 */
public class Tab3 extends Fragment implements Tab2.OnFragmentInteractionListener, Tab1.OnFragmentInteractionListener, IntegerChangeListener {
    
    private ArrayList<orders> orders = new ArrayList<>();
    RecyclerView listView;
    private orderArrayAdapter adapter;
    /**
     * Size of the last snapshot shown; the next snapshot is compared with it to detect newly
     * arrived orders.
     */
    public Integer orderCount = 0;
    /**
     * Chooses the notification path in fillTableFromData: sound plus an isNewOrder intent when
     * false, a TABLE_EVENTS_NOTIFICATIONS intent when true.
     */
    Boolean isFromSells = false;
    private final Integer tab_number = 3;
    /**
     * Set from the request status after each refresh and reset to 0 by the adapter observer and in
     * onDestroy.
     */
    private long genId = 0;
    private long order_id = 0;
    private int notification_id = 0;
    private static final int buff_size = 0;

    
    public Tab3() {
    }

    /**
     * Only isFromSells goes into the arguments, so an instance recreated through the empty
     * constructor gets it back in onCreate, while order_id and notification_id stay 0.
     */
    public Tab3(Boolean isFromSells ,long order_id,int notification_id) {
        this.isFromSells = isFromSells;
        this.order_id = order_id;
        this.notification_id = notification_id;
        Bundle args = new Bundle();
        args.putBoolean("isFromSells", isFromSells);
        setArguments(args);
    }
    
    @Override
    public void onIntegerChanged(int newIntValue, boolean is_top,String reciever,Intent intent) {
        // Events for other receivers are ignored; value 2 matches this tab's status.
        if(reciever.equals("notifyAdapterChange_tabs_monitor")){
            if (newIntValue==2){
                // The event can arrive off the UI thread, so the adapter refresh is posted through
                // the activity captured in onCreate.
                activity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        if(adapter!=null)adapter.notifyDataSetChanged();
                    }
                });
            }
        }else if(reciever.equals("getData_order_monitor")){
            getOrders(false);
        }

    }


    private static final String ARG_PARAM1 = "param1";
    private static final String ARG_PARAM2 = "param2";
    private static final long getId = 0;
    /**
     * These static ids are shared by every Tab3 instance and outlive a single fragment; only
     * genChangeId_sound is reset in onDestroy.
     */
    private static long getId_sound = 0;
    public static boolean getData = true;
    private static long genChangeId = 0;
    private static PowerManager.WakeLock mWakeLock;
    private static long genChangeId_sound = 0;

    private String mParam1;
    private String mParam2;

    private static salesNotificationsChangeObservable observable;

    private static OnFragmentInteractionListener mListener;
    private ArrayList<orders> ordersSales;
    private Context context;
    private Activity activity;

    /**
     * The bundle set here replaces the one the constructor set, so "isFromSells" is absent and
     * onCreate keeps the field's false value.
     */
    public static Tab3 newInstance(String param1, String param2) {
        Tab3 fragment = new Tab3(false,0,0);
        Bundle args = new Bundle();
        args.putString(ARG_PARAM1, param1);
        args.putString(ARG_PARAM2, param2);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Registered before any view exists and removed only in onDestroy, so events also reach
        // this instance while its view is torn down.
        salesNotificationsChangeObservable.addObserver(this);
        ordersSales = null;
        // Context and activity are captured once because the background thread and observer
        // callbacks use them later.
        context = getContext();
        activity=getActivity();
        orders=new ArrayList<>();
        if (getArguments() != null) {
            // The current field value is the default, so a missing key leaves the constructor's
            // value in place.
            isFromSells = getArguments().getBoolean("isFromSells", isFromSells);
            mParam1 = getArguments().getString(ARG_PARAM1);
            mParam2 = getArguments().getString(ARG_PARAM2);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        View view = inflater.inflate(R.layout.order_monitor_tab_fragment, container, false);
        // Tag 2 marks this view as the status-2 tab, the same index used to fetch its data.
        view.setTag(2);
        // Nothing follows this tab, so the right navigator is always hidden; the left one is shown
        // only when tab 0 or tab 1 exists.
        view.findViewById(R.id.navigator_right).setVisibility(View.GONE);

        if(!order_monitor_src_activity.isStatus0 && !order_monitor_src_activity.isStatus1){
            view.findViewById(R.id.navigator_left).setVisibility(View.GONE);
        }else{
            LinearLayout l = (LinearLayout) view.findViewById(R.id.navigator_left);
            l.setOnTouchListener(new OnSwipeTouchListener(context) {
                @Override
                public void onSwipeRight() {
                    Intent i = new Intent();
                    // Swiping right goes to the nearest earlier tab: tab 1 when status 1 exists,
                    // else tab 0. The intent travels through the observable, not as a system
                    // broadcast.
                    if(order_monitor_src_activity.isStatus1) {
                        i.putExtra("tab", 1);
                    }else if(order_monitor_src_activity.isStatus0) {
                        i.putExtra("tab", 0);
                    }
                    i.putExtra("onSwipeRight",true);
                    i.setAction("com.weltetia.ysandroid.MESSAGE_FROM_ADAPTER");
                    salesNotificationsChangeObservable.notifyListeners(0, true, "is_from_monitor_tab", i);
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
        }
        listView =(RecyclerView) view.findViewById(R.id.customListView);
        listView.setLayoutManager(new LinearLayoutManager(context));
        // The adapter starts on the shared orders2 list; fillTableFromData later swaps in its own
        // copy through setDataset.
        adapter = new orderArrayAdapter(isFromSells,getContext(), 0, order_monitor_src_activity.orders2, 2, activity,listView);
        listView.setAdapter(adapter);
        // Only when opened from sales or for a specific order does each adapter change reset genId
        // to 0.
        if(isFromSells || order_id!=0){
            adapter.registerAdapterDataObserver(new RecyclerView.AdapterDataObserver() {
                @Override
                public void onChanged() {
                    genId =0;
                    super.onChanged();
                }
            });
        }
        return view;
    }

    /**
     * Static, so it reads whichever listener the most recently attached instance stored.
     */
    public static void onButtonPressed(Integer orderCount,boolean isFromSells) {
        if (mListener != null) {
            try {
                JSONObject b = new JSONObject();
                b.put("order_count",orderCount);
                b.put("tab_tag",2);
                b.put("isFromSells", isFromSells);
                b.put("isFromGetData", false);
            }catch (Exception e){}
        }
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // The host must implement the interface or attaching fails with a RuntimeException;
        // because mListener is static, onDetach clears it for every instance.
        if (context instanceof OnFragmentInteractionListener) {
            mListener = (OnFragmentInteractionListener) context;
        } else {
            throw new RuntimeException(context
                    + " must implement OnFragmentInteractionListener");
        }
    }

    @Override
    public void onFragmentInteraction(JSONObject uri, Context context) {
        getOrders(false);
    }

    @Override
    public void onDetach() {
        super.onDetach();
        mListener = null;
    }

    public interface OnFragmentInteractionListener {
        void onFragmentInteraction(JSONObject b,Context context);
    }

    /**
     * callNotify asks fillTableFromData for an extra adapter refresh once the snapshot is stored.
     */
    public void getOrders(boolean callNotify){
        fillTableFromData(order_monitor_src_activity.getData(2),order_monitor_src_activity.status2,callNotify);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        genId = 0;
        order_id = 0;
        genChangeId_sound = 0;
        salesNotificationsChangeObservable.removeObserver(this);
    }

    public boolean isRefreshingView = false;

    private void fillTableFromData(final ArrayList<orders> orders, final requestData status, final boolean callNotify) {
        Intent i = new Intent();
        i.putExtra("setOrderCountInTab", true);
        i.setAction("com.weltetia.ysandroid.MESSAGE_FROM_ADAPTER");
        // The tab count update is requested before the null check, so it is sent even when there
        // is no data.
        salesNotificationsChangeObservable.notifyListeners(0, true, "is_from_monitor_tab", i);
        if (orders == null){
            return;
        }
        try {
            // Each call starts its own thread; isRefreshingView is true while that thread runs.
            Thread myThread = new Thread(new Runnable() {
                @Override
                public void run() {
                    isRefreshingView = true;
                    final ArrayList<orders> ordersSales = new ArrayList<>();
                    // A shallow copy: the adapter gets its own list, but the order objects are
                    // shared with the source.
                    ordersSales.addAll(orders);
                    // Example: orderCount 3 and a snapshot of 5 take this branch; a snapshot of 3
                    // or fewer falls through to the per-order stock check.
                    if (orderCount < ordersSales.size()) {
                        Intent i = new Intent();
                        i.putExtra("setOrderCountInTab", true);
                        i.setAction("com.weltetia.ysandroid.MESSAGE_FROM_ADAPTER");
                        salesNotificationsChangeObservable.notifyListeners(0, true, "is_from_monitor_tab", i);
                        if (!isFromSells) {
                            Intent b = new Intent();
                            b.putExtra("isNewOrder", true);
                            b.putExtra("tab", 3);
                            b.setAction("com.weltetia.ysandroid.MESSAGE_FROM_ADAPTER");
                            salesNotificationsChangeObservable.notifyListeners(0, true, "is_from_monitor_tab", b);
                            order_monitor_src_activity.playSound(2);
                        } else {
                            Intent b = new Intent();
                            b.putExtra("tab", 3);
                            b.putExtra("bufSize", buff_size);
                            b.putExtra("hasReadyOrders", false);
                            b.putExtra("isEmenu", false);
                            b.putExtra("isReadyOrders", true);
                            b.putExtra("isFromSells", true);
                            b.setAction("com.weltetia.ysandroid.TABLE_EVENTS_NOTIFICATIONS");
                            salesNotificationsChangeObservable.notifyListeners(0, true, "is_from_monitor_tab", b);
                        }
                    } else {
                        // Every order whose stock list is longer than what the adapter counts for
                        // it in tab 3 sends its own count update and, outside sales, its own
                        // sound, so two grown orders give two sounds.
                        for (int i = 0; i < ordersSales.size(); i++) {
                            if (ordersSales.get(i).getStocks().size() > adapter.getStocksInOrder(ordersSales.get(i), 3)) {
                                Intent i2 = new Intent();
                                i2.putExtra("setOrderCountInTab", false);
                                i2.setAction("com.weltetia.ysandroid.MESSAGE_FROM_ADAPTER");
                                salesNotificationsChangeObservable.notifyListeners(0, true, "is_from_monitor_tab", i2);
                                if (!isFromSells) {
                                    order_monitor_src_activity.playSound(2);
                                }
                            }
                        }
                    }

                    // Refresh the dataset only when the data generation or change id differs
                    if (getId_sound == 0 || getId_sound != status.getGenId() || genChangeId != status.getChangeId()) {
                        // getId_sound 0 means nothing was pushed yet, so the first call always
                        // refreshes. Example: stored generation 7 and change 4 against a status of
                        // 7 and 5 triggers a refresh.
                        try {
                            activity.runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    try {
                                        adapter.setDataset(ordersSales);
                                        // When the tab is not selected the dataset is swapped
                                        // without notifying, so the list shows the new data once
                                        // redrawn.
                                        if (order_monitor_src_activity.getTabByStatus(2).isSelected())
                                            adapter.notifyDataSetChanged();
                                    } catch (Exception e) {
                                        e.printStackTrace();
                                    }
                                }
                            });
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                    // The stored sizes and ids are updated as soon as the UI task is queued, not
                    // after it has run.
                    orderCount = ordersSales.size();
                    orderCount = ordersSales.size();
                    genId = status.getGenId();
                    genChangeId = status.getChangeId();
                    genChangeId_sound = status.getChangeId();
                    getId_sound = status.getGenId();

                    // Posted separately from the dataset swap above, so it can run even when the
                    // ids did not change.
                    if(callNotify){
                        activity.runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                if(adapter!=null){
                                    if (order_monitor_src_activity.getTabByStatus(2).isSelected()) {
                                        adapter.notifyDataSetChanged();
                                    }
                                }
                            }
                        });
                    }
                    isRefreshingView = false;
                }
            });

            myThread.start();
        } catch (Exception e) {
        }
    }

}
