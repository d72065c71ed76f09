/*
 * Shows the second order-monitor tab (status 1) as a RecyclerView over the shared
 * order_monitor_src_activity.orders1 list. The fragment registers with
 * salesNotificationsChangeObservable in onCreate and removes itself in onDestroy; broadcasts
 * either request a redraw or trigger getOrders. getOrders passes the status-1 data and request ids
 * to fillTableFromData. On a worker thread, that method uses the last seen gen and change ids to
 * decide whether to swap the adapter dataset, and posts every swap and redraw to the UI thread.
 * The tracking ids are static, so all Tab2 instances share them, and no sound is played here.
 */
package com.weltetia.ysandroid.modules.order_monitor;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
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

public class Tab2 extends Fragment implements IntegerChangeListener {
    private static final String ARG_PARAM1 = "param1";
    private static final String ARG_PARAM2 = "param2";
    /**
     * Static, so one host listener is shared by all Tab2 instances; set in onAttach and cleared in
     * onDetach.
     */
    private static OnFragmentInteractionListener mListener;
    private orderArrayAdapter adapter;
    private Context context;
    private Activity activity;
    private String mParam1;
    private String mParam2;
    /**
     * Size of the last dataset handled by fillTableFromData; it is set to 0 when an empty list
     * arrives.
     */
    public static Integer orderCount = 0;
    private final Integer tab_number = 2;
    private static salesNotificationsChangeObservable observable;

    /**
     * Static tracking ids shared across instances and recreations; genId is reset to 0 in onResume
     * and onDestroy, while getId_sound and genChangeId decide whether rows are replaced.
     */
    private static long genId = 0;
    private static long genChangeId = 0;
    private static long genChangeId_sound = 0;
    private static long getId_sound = 0;
    private static final long getId = 0;
    private static final JSONObject JSONobjec = new JSONObject();

    public static boolean getData = true;

    /**
     * True while a fillTableFromData worker thread is running.
     */
    public boolean isRefreshingView = false;
    RecyclerView listView;
    /**
     * Passed to every orderArrayAdapter this fragment creates.
     */
    private final boolean isFromSalls;
    public Tab2() {
        this(false);
    }

    public Tab2(boolean isFromSalls) {
        this.isFromSalls = isFromSalls;
    }

    /**
     * Redraw requests apply here only when the value is 1, and a null adapter skips them; a
     * refresh request reloads without forcing the extra redraw.
     */
    @Override
    public void onIntegerChanged(int newValue, boolean newStatusFlag, String action, Intent data) {
        /**
         * This method is called when notifyListeners method from {@link salesNotificationsChangeObservable} class is fired
         * */
        if (action.equals("notifyAdapterChange_tabs_monitor")) {
            if (newValue == 1) {
                activity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        if (adapter != null)
                            adapter.notifyDataSetChanged();
                    }
                });
            }
        } else if (action.equals("getData_order_monitor")) {
           getOrders(false);
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        // Registered before the view exists, so a broadcast can arrive before adapter is set.
        salesNotificationsChangeObservable.addObserver(Tab2.this);
        context = getContext();
        activity = getActivity();
        if (getArguments() != null) {
            mParam1 = getArguments().getString(ARG_PARAM1);
            mParam2 = getArguments().getString(ARG_PARAM2);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState)
    {
        View view = inflater.inflate(R.layout.order_monitor_tab_fragment, container, false);
        // Tag 1 marks this view as the status-1 tab.
        view.setTag(1);

        // The right navigator shows only when a status-2 tab exists; swiping left on it asks the
        // host for tab 2.
        if (!order_monitor_src_activity.isStatus2) {
            view.findViewById(R.id.navigator_right).setVisibility(View.GONE);
        } else {
            LinearLayout v = view.findViewById(R.id.navigator_right);

            v.setOnTouchListener(new OnSwipeTouchListener(context) {
                public void onSwipeTop() {}

                public void onSwipeRight() {}

                public void onSwipeLeft() {
                    Intent intent = new Intent();
                    intent.putExtra("onSwipeLeft", true);
                    intent.putExtra("tab", 2);
                    intent.setAction("com.weltetia.ysandroid.MESSAGE_FROM_ADAPTER");
                    salesNotificationsChangeObservable.notifyListeners(0, true, "is_from_monitor_tab", intent);
                }

                public void onSwipeBottom() {}
            });
        }
        // The left navigator shows only when a status-0 tab exists; swiping right on it asks the
        // host for tab 0.
        if (!order_monitor_src_activity.isStatus0) {
            view.findViewById(R.id.navigator_left).setVisibility(View.GONE);
        } else {
            LinearLayout v = view.findViewById(R.id.navigator_left);

            v.setOnTouchListener(new OnSwipeTouchListener(context) {
                public void onSwipeTop() {}

                public void onSwipeRight() {
                    Intent intent = new Intent();
                    intent.putExtra("onSwipeRight", true);
                    intent.putExtra("tab", 0);
                    intent.setAction("com.weltetia.ysandroid.MESSAGE_FROM_ADAPTER");
                    salesNotificationsChangeObservable.notifyListeners(0, true, "is_from_monitor_tab", intent);
                }

                public void onSwipeLeft() {}

                public void onSwipeBottom() {}
            });
        }

        // When status 2 exists, the right navigator gets the same swipe-left handler again,
        // replacing the one set above.
        if (order_monitor_src_activity.isStatus2) {
            LinearLayout v = view.findViewById(R.id.navigator_right);

            v.setOnTouchListener(new OnSwipeTouchListener(context) {
                public void onSwipeTop() {}

                public void onSwipeRight() {}

                public void onSwipeLeft() {
                    Intent intent = new Intent();
                    intent.putExtra("onSwipeLeft", true);
                    intent.putExtra("tab", 2);
                    intent.setAction("com.weltetia.ysandroid.MESSAGE_FROM_ADAPTER");
                    salesNotificationsChangeObservable.notifyListeners(0, true, "is_from_monitor_tab", intent);
                }

                public void onSwipeBottom() {}
            });
        }

        //Initiation of the Components and references in the Main View
        listView = (RecyclerView) view.findViewById(R.id.customListView);
        listView.setLayoutManager(new LinearLayoutManager(context));

        // The adapter works directly on the shared orders1 list, with status index 1.
        adapter = new orderArrayAdapter(isFromSalls, getContext(), 0, order_monitor_src_activity.orders1, 1, activity, listView);
        listView.setAdapter(adapter);

        return view;
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        if (context instanceof OnFragmentInteractionListener) {
            mListener = (OnFragmentInteractionListener) context; // context casted as a listener
        } else {
            throw new RuntimeException(context + " must implement OnFragmentInteractionListener");
        }
    }

    @Override
    public void onDetach() {
        super.onDetach();
        // Clears the static listener so it no longer references the detached host.
        mListener = null;
    }

    public interface OnFragmentInteractionListener {
        void onFragmentInteraction(JSONObject orde, Context ctx);
    }


    /**
     * Reads the status-1 orders and the status1 request ids; forceRequest adds a redraw after the
     * dataset is handled.
     */
    public void getOrders(boolean forceRequest) {
        fillTableFromData(order_monitor_src_activity.getData(1), order_monitor_src_activity.status1, forceRequest);
    }

    private void fillTableFromData(ArrayList<orders> data_relayed, final requestData status, final boolean forceRequest) {
        // The count request goes out before the null check, so it is sent even when there is no
        // data.
        Intent intent = new Intent();
        intent.putExtra("setOrderCountInTab", true);
        intent.setAction("com.weltetia.ysandroid.MESSAGE_FROM_ADAPTER");
        salesNotificationsChangeObservable.notifyListeners(0, true, "is_from_monitor_tab", intent);

        if (data_relayed == null) return;
        // Fallback adapter over the shared orders1 list when the view was never built.
        if (adapter == null)
            adapter = new orderArrayAdapter(isFromSalls, context, 0, order_monitor_src_activity.orders1, 1, activity, listView);
        final ArrayList<orders> data_n = data_relayed;
        try {

            new Thread(new Runnable() {
                @Override
                public void run() {
                    isRefreshingView = true;
                    System.gc();

                    // Fresh list handed to the adapter, so later changes to the list behind data_n
                    // don't alter it.
                    final ArrayList<orders> new_data = new ArrayList<>();
                    new_data.addAll(data_n);

                    // Unlike Tab1, empty data always clears the rows and sets the count to 0.
                    // getId_sound goes back to 0, so the next non-empty fill replaces the cleared
                    // rows even when it comes with the same ids as before.
                    if (new_data.size() == 0) {
                        genId = status.getGenId();
                        getId_sound = 0;
                        orderCount = new_data.size();
                        activity.runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                adapter.setDataset(new_data);
                                if (order_monitor_src_activity.getTabByStatus(1).isSelected())
                                    adapter.notifyDataSetChanged();
                            }
                        });
                        isRefreshingView = false;
                        return; //skip changes if no new data
                    }

                    // Rows are replaced on the first fill after start or after an empty list
                    // (getId_sound 0), on a new gen id, or on a new change id. Example: with
                    // stored gen 4 and change 7, a status with gen 4 and change 7 keeps the rows,
                    // while gen 5 replaces them.
                    if (getId_sound == 0 || getId_sound != status.getGenId() || genChangeId != status.getChangeId()) {
                        try {
                            System.gc();

                            activity.runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    adapter.setDataset(new_data);
                                    if (order_monitor_src_activity.getTabByStatus(1).isSelected())
                                        adapter.notifyDataSetChanged();
                                }
                            });
                        } catch (Exception e) {
                            e.printStackTrace();
                        }

                    }

                    // Recorded after the check, so the next call compares against this status; the
                    // static fields carry these values to any later Tab2 instance.
                    orderCount = new_data.size();
                    genId = status.getGenId();
                    genChangeId = status.getChangeId();
                    genChangeId_sound = status.getChangeId();
                    getId_sound = status.getGenId();

                    // Extra redraw for forced refreshes, only while the status-1 tab is selected.
                    if (forceRequest) {
                        activity.runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                if (adapter != null && order_monitor_src_activity.getTabByStatus(1).isSelected())
                                    adapter.notifyDataSetChanged();
                            }
                        });
                    }
                    isRefreshingView = false;
                }
            }).start();
        } catch (Exception ex) {
        }
    }

    /**
     * Unregisters from the observable and resets genId; the other static ids keep their values for
     * the next Tab2.
     */
    @Override
    public void onDestroy() {
        super.onDestroy();
        salesNotificationsChangeObservable.removeObserver(Tab2.this);
        genId = 0;
    }

    @Override
    public void onResume() {
        super.onResume();
        genId = 0;
    }
}
