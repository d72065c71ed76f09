/*
 * Shows order-monitor orders as cards in a RecyclerView, each with header text and a nested
 * ListView of its stock lines fed by a stockListAdapter, coloured by the current tab or by the
 * sales scheme. Removing a whole order, removing one stock line or restoring one all call
 * removeOrderItems. Before that call the adapter broadcasts paused=true through
 * salesNotificationsChangeObservable under "getInfoTaskOrderMonitor". On success it schedules a
 * one-shot Timer that, after refreshTaskDelay milliseconds, broadcasts paused=false with getData
 * and notify; on error it sends paused=false straight away. timerList (keyed by stock id) and
 * timerListOrders (keyed by order id) hold those pending timers, and each new action cancels
 * earlier entries before adding its own. The constructor registers the adapter as an observer,
 * which lets it react to "isFromStocklistAdapter" and "order_monitor_tab" events;
 * onDetachedFromRecyclerView unregisters it.
 */
package com.weltetia.ysandroid.modules.order_monitor.adapters;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.TranslateAnimation;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.recyclerview.widget.ItemTouchHelper;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.material.snackbar.Snackbar;
import com.weltetia.ysandroid.IntegerChangeListener;
import com.weltetia.ysandroid.R;
import com.weltetia.ysandroid.application.GlobalSettings;
import com.weltetia.ysandroid.global_threads.IPrePosActions;
import com.weltetia.ysandroid.modules.order_monitor.classes.SwipeToDeleteCallback;
import com.weltetia.ysandroid.modules.order_monitor.classes.orders;
import com.weltetia.ysandroid.modules.order_monitor.classes.stock_item;
import com.weltetia.ysandroid.modules.sale.removeOrderItems;
import com.weltetia.ysandroid.salesNotificationsChangeObservable;
import com.weltetia.ysandroid.types.TimerWithId;
import com.weltetia.ysandroid.types.TimerWithIdLong;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

import org.json.JSONArray;

public class orderArrayAdapter extends RecyclerView.Adapter<orderArrayAdapter.ViewHolder> implements View.OnKeyListener, IntegerChangeListener {
    /**
     * Rows currently shown. getItemCount, every bind and every removal index into this list;
     * whole-order removal deletes from it on the UI thread.
     */
    private final List<orders> ordersList = new ArrayList<>();
    /**
     * Second snapshot of orders, filled only by setDatasetOld and handed out by getOrdersListOld;
     * no rendering reads it.
     */
    private final List<orders> ordersListold = new ArrayList<>();
    /**
     * Ids searched by douseOrderExist.
     */
    private final List<Integer> orderIds = new ArrayList<>();
    Snackbar snackbar; // Store the reference to the Snackbar
    private final boolean isStockActive = false;
    private final LayoutInflater mInflater;
    private final Activity activity;
    private final boolean isFromSales;
    private boolean isFocused = false;
    private int tab;
    /**
     * Position of the keyboard-selected order. It is set by setSelectedItem, used by the
     * key-driven removal in onIntegerChanged, and stepped back by one after a whole order is
     * removed.
     */
    private int selectedItemIndex;
    /**
     * Index of the selected stock inside the focused order. It is reset to 0 after an order
     * removal and lowered by one when the focused row is bound.
     */
    private int selectedItemIndexStocks = 0;
    /**
     * Pending refresh timers for stock-level actions, matched by stock id. Removal and restore
     * cancel other pending entries first, so only the latest action's resume broadcast is expected
     * to fire.
     */
    public List<TimerWithIdLong> timerList = new ArrayList<>();
    /**
     * Pending refresh timers for whole-order removals, matched by order id and managed in the same
     * way as timerList.
     */
    public List<TimerWithId> timerListOrders = new ArrayList<>();
    /**
     * Delay in milliseconds between a successful removal and the broadcast that resumes the
     * monitor with a data reload.
     */
    private final int refreshTaskDelay = 500;
    private final int draggedItemPosition = -1;
    private View draggedItemView;
    private salesNotificationsChangeObservable observable;
    /**
     * Nested adapter built by the most recent bind; every onBindViewHolder call overwrites it, so
     * it belongs to the last bound row only.
     */
    stockListAdapter adapter2;

    /**
     * Copies the given orders into the adapter's own list, so later changes to the caller's list
     * do not change the rows (the order objects themselves are shared). The static addObserver
     * call keeps this adapter reachable until onDetachedFromRecyclerView removes it.
     */
    public orderArrayAdapter(boolean isFromSales, Context context, int selectedItem, ArrayList<orders> orders_3, int tab_, Activity activity_, RecyclerView staffRecyclerView) {
        this.ordersList.addAll(orders_3);
        this.tab = tab_;
        this.mInflater = LayoutInflater.from(context);
        this.activity = activity_;
        this.isFromSales = isFromSales;
        salesNotificationsChangeObservable.addObserver(this);

    }

    public void setTab(int tab) {
        this.tab = tab;
    }

    /**
     * Replaces the contents without notifying, so callers notify after.
     */
    public void setDataset(ArrayList<orders> datarray) {
        this.ordersList.clear();
        this.ordersList.addAll(datarray);
    }

    /**
     * Also swaps both timer lists for new empty ones. Entries in the previous lists are not
     * cancelled here, so any already scheduled still fire, but the cancel loops below no longer
     * see them.
     */
    public void setDatasetOld(List<orders> datarray) {
        this.ordersListold.clear();
        this.ordersListold.addAll(datarray);
        this.timerList = new ArrayList<>();
        this.timerListOrders = new ArrayList<>();

    }

    /**
     * Empties the rows without notifying; the caller must call a notify method before the
     * RecyclerView lays out again.
     */
    public void clearData() {
        this.ordersList.clear();
    }

    /**
     * Sums stock counts over every row whose order id matches ord and whose status equals status,
     * and only when ord itself has that status. Example: two rows for order 7, both status 1, with
     * 3 and 2 stocks; status 1 gives 5, while an ord whose own status is 2 gives 0.
     */
    public int getStocksInOrder(orders ord, int status) {
        List<stock_item> listOfStocks = new ArrayList<>();
        int count = 0;
        for (int i = 0; i < this.ordersList.size(); i++) {
            if (this.ordersList.get(i).getOrderId().equals(ord.getOrderId()) && this.ordersList.get(i).getOrder_status().equals(status) && ord.getOrder_status().equals(status)) {
                count += this.ordersList.get(i).getStocks().size();
            }
        }
        return count;
    }

    /**
     * Rebinds all rows so onBindViewHolder applies the new selection and focus to every card.
     */
    public void setSelectedItem(int mSelectedItem, boolean isFocused_) {
        this.selectedItemIndex = mSelectedItem;
        this.isFocused = isFocused_;
        this.notifyDataSetChanged();

    }

    /**
     * Holds the views of one order_monitor_order_view card; only the remove button gets a click
     * listener.
     */
    public class ViewHolder extends RecyclerView.ViewHolder
            implements View.OnClickListener {

        final boolean touchStarted = false;
        TextView tableName, orderNumber, oderWorkPlace, userName;
        ListView mainBuff;
        ImageView xButton;
        ProgressBar progressBar;
        LinearLayout row;
        private float x, y;

        ViewHolder(View itemView) {
            super(itemView);
            mainBuff = itemView.findViewById(R.id.order_stocks);
            tableName = itemView.findViewById(R.id.tableName);
            orderNumber = itemView.findViewById(R.id.orderNumber);
            oderWorkPlace = itemView.findViewById(R.id.oderWorkPlace);
            userName = itemView.findViewById(R.id.userName);
            xButton = itemView.findViewById(R.id.remove_order);
            progressBar = itemView.findViewById(R.id.progress);
            row = itemView.findViewById(R.id.infoSection);
            xButton.setOnClickListener(this);
        }

        @Override
        public void onClick(View view) {
            // Removes the whole order at the holder's current position. When the holder is no
            // longer bound, getAdapterPosition returns NO_POSITION and removeItem returns without
            // doing anything.
            if (view.getId() == xButton.getId()) {
                orderArrayAdapter.this.removeItem(getAdapterPosition());
            }
        }
    }

    /**
     * Removes an entire order. The list row is dropped on the UI thread before the server result
     * arrives, and removeOrderItems runs on a worker thread. On success, PostAction adjusts the
     * selection, can close a sales screen whose list is now empty, and schedules the delayed
     * resume-and-reload broadcast. On error only paused=false is sent, and the row is not put
     * back.
     */
    public void removeFullOrder(orders order, Integer orderNumber, int order_status_new, int order_status_prev, int posittion) {


        // Sent on the UI thread so listeners of "is_from_monitor_tab" get resetSwitchTabCounter on
        // the thread that owns the views.
        Intent broadcastIntent4 = new Intent(); // Create a new intent
        broadcastIntent4.putExtra("resetSwitchTabCounter", true);
        broadcastIntent4.setAction("com.weltetia.ysandroid.MESSAGE_FROM_ADAPTER");
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                salesNotificationsChangeObservable.notifyListeners(0, true, "is_from_monitor_tab", broadcastIntent4);
            }
        });

        // Pauses the monitor refresh task. The matching paused=false comes later from either the
        // PostAction timer or ErrorAction.
        try {
            Intent broadcastIntent = new Intent();
            broadcastIntent.putExtra("workingNpause", true);
            broadcastIntent.putExtra("paused", true);
            broadcastIntent.setAction("com.weltetia.ysandroid.MESSAGE_FROM_ADAPTER");
            salesNotificationsChangeObservable.notifyListeners(0, true, "getInfoTaskOrderMonitor", broadcastIntent);

            // Cancels and drops every pending order timer except this order's own; PostAction
            // replaces that one once the removal succeeds.
            Iterator<TimerWithId> iterator = timerListOrders.iterator();
            while (iterator.hasNext()) {
                TimerWithId next = iterator.next();
                if (next.id.equals(order.getOrderId())) {
                    continue;
                }
                next.task.cancel();
                next.isRunned = true;
                next.timer.cancel();
                next.timer.purge();
                try {
                    iterator.remove();
                }catch (Exception ex){}
            }
            // Runs the removal request off the calling thread; the list change itself is posted
            // back to the UI thread.
            Thread thtr = new Thread(new Runnable() {
                @Override
                public void run() {
                    activity.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            // The removal uses the position captured at call time. If the list has
                            // already shrunk so that the index is out of range, the exception is
                            // printed and the row stays.
                            try {
                                ordersList.remove(posittion);
                                notifyItemRemoved(posittion);
                            }catch (Exception ex){
                                ex.printStackTrace();
                            }
                        }
                    });

                    removeOrderItems removeItem = new removeOrderItems(new IPrePosActions<String>() {
                        @Override
                        public void PostAction(String data) {
                            // Keeps the selection inside the shorter list. Example: selection 3 in
                            // four rows becomes 2; a selection of 0 stays 0.
                            if (selectedItemIndex > 0) {
                                --selectedItemIndex;
                            }
                            selectedItemIndexStocks = 0;

                            Thread thor = new Thread(new Runnable() {
                                @Override
                                public void run() {
                                    // From the sales screen, removing the last order closes the
                                    // activity; this size check runs on the worker thread.
                                    if (isFromSales == true && getOrdersList().size() == 0) {
                                        activity.finish();
                                    }
                                    // Cancels and removes any earlier timer for this same order,
                                    // so only the one created below remains.
                                    Iterator<TimerWithId> iterator = timerListOrders.iterator();
                                    while (iterator.hasNext()) {
                                        TimerWithId next = iterator.next();
                                        if (next.id.equals(order.getOrderId())) {
                                            next.task.cancel();
                                            next.timer.cancel();
                                            next.timer.purge();
                                            next.isRunned = true;
                                            iterator.remove();
                                        }
                                    }
                                    // One-shot timer. After refreshTaskDelay (500 ms) it resumes
                                    // the monitor and asks it to fetch and show fresh data.
                                    Timer dataUpdateTimer = new Timer();
                                    TimerTask updateData = new TimerTask() {
                                        @Override
                                        public void run() {
                                            // Cancels the first entry for this order, which is
                                            // normally this timer itself. A Timer cancelled from
                                            // inside its own task lets that task finish and then
                                            // ends the timer thread.
                                            for (TimerWithId tm : timerListOrders) {
                                                if (!tm.id.equals(order.getOrderId())) {
                                                    continue;
                                                }
                                                tm.task.cancel();
                                                tm.timer.cancel();
                                                tm.timer.purge();
                                                tm.isRunned = true;
                                                break;
                                            }
                                            Intent broadcastIntent = new Intent();
                                            broadcastIntent.putExtra("workingNpause", true);
                                            broadcastIntent.putExtra("paused", false);
                                            broadcastIntent.putExtra("getData", true);
                                            broadcastIntent.putExtra("notify", true);
                                            broadcastIntent.setAction("com.weltetia.ysandroid.MESSAGE_FROM_ADAPTER");
                                            salesNotificationsChangeObservable.notifyListeners(0, true, "getInfoTaskOrderMonitor", broadcastIntent);
                                        }
                                    };
                                    dataUpdateTimer.schedule(updateData, refreshTaskDelay);
                                    // Registered under the order id so the next whole-order action
                                    // can cancel it.
                                    timerListOrders.add(new TimerWithId(dataUpdateTimer, order.getOrderId(), updateData));
                                }
                            });
                            thor.start();
                        }

                        @Override
                        public void PreAction() {
                        }

                        @Override
                        public void ErrorAction(String errorMessage) {

                            // Failure path: resumes the monitor without asking for a data reload.
                            Intent broadcastIntent = new Intent();
                            broadcastIntent.putExtra("workingNpause", true);
                            broadcastIntent.putExtra("paused", false);
                            broadcastIntent.setAction("com.weltetia.ysandroid.MESSAGE_FROM_ADAPTER");
                            salesNotificationsChangeObservable.notifyListeners(0, true, "getInfoTaskOrderMonitor", broadcastIntent);
                        }
                    });
                    // The whole-order call fills the first argument with the order number and
                    // leaves the next three at 0. The stock calls below do the reverse, passing 0
                    // first and filling the following slots.
                    removeItem.execute(orderNumber.longValue(), 0L, 0L, 0L, (long) order.getOrder_status().intValue(), (long) order_status_new, (long) order_status_prev, 0L, 0L, order.getWork_place_id());
                }
            });
            thtr.start();

        } catch (Exception ex) {
        }
    }

    @Override
    @SuppressWarnings("WeakerAccess")
    public ViewHolder onCreateViewHolder(ViewGroup viewGroup, int i_) {
        // attachToRoot is false because the RecyclerView attaches the item view itself.
        View itemView = mInflater.inflate(R.layout.order_monitor_order_view, viewGroup, false);
        return new orderArrayAdapter.ViewHolder(itemView);
    }

    @Override
    @SuppressWarnings("WeakerAccess")
    public void onBindViewHolder(ViewHolder holder, int position) {
        // Binding indexes by holder.getAdapterPosition() rather than position. Every text size
        // comes from GlobalSettings, so a settings change shows up on the next bind.
        holder.tableName.setText(this.ordersList.get(holder.getAdapterPosition()).getTableName());
        holder.tableName.setTextSize(GlobalSettings.OrderMonitorSettings.getMaxOrderInfoFont());
        holder.orderNumber.setText(this.ordersList.get(holder.getAdapterPosition()).getPrintedDateTime());
        holder.orderNumber.setTextSize(GlobalSettings.OrderMonitorSettings.getMaxOrderInfoFont());
        holder.oderWorkPlace.setText(this.ordersList.get(holder.getAdapterPosition()).getWork_place_name());
        holder.oderWorkPlace.setTextSize(GlobalSettings.OrderMonitorSettings.getMaxOrderInfoFont());
        holder.userName.setText(this.ordersList.get(holder.getAdapterPosition()).getUser_name());
        holder.userName.setTextSize(GlobalSettings.OrderMonitorSettings.getMaxOrderInfoFont());
        // Replaces whatever layout params the inflater gave the card with full width and
        // wrap-content height.
        holder.itemView.setLayoutParams(new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT,
                LinearLayout.LayoutParams.WRAP_CONTENT
        ));


        // Only the selected row, and only while the list has focus, steps the stock selection down
        // by one, never below 0.
        if (selectedItemIndex == position && isFocused == true) {
            if (selectedItemIndexStocks > 0)
                --selectedItemIndexStocks;
        }


        // Colour scheme per tab: 0 blue, 1 orange, 2 green with black text. Any other tab value
        // sets nothing, so a recycled view keeps the colours of the row it showed before.
        switch (this.tab) {
            case 0:
                holder.xButton.setBackgroundResource(R.drawable.blue_rounded_top_right);
                holder.oderWorkPlace.setBackgroundColor(activity.getApplicationContext().getResources().getColor(R.color.monitorStatys0Active));
                holder.oderWorkPlace.setTextColor(activity.getApplicationContext().getResources().getColor(R.color.ys_white));
                break;

            case 1:
                holder.xButton.setBackgroundResource(R.drawable.orange_rounded_top_right);
                holder.oderWorkPlace.setBackgroundColor(activity.getApplicationContext().getResources().getColor(R.color.monitorStatys1Active));
                holder.oderWorkPlace.setTextColor(activity.getApplicationContext().getResources().getColor(R.color.ys_white));
                break;

            case 2:
                holder.xButton.setBackgroundResource(R.drawable.green_rounded_top_right);
                holder.oderWorkPlace.setBackgroundColor(activity.getApplicationContext().getResources().getColor(R.color.monitorStatys2Active));
                holder.oderWorkPlace.setTextColor(activity.getApplicationContext().getResources().getColor(R.color.ys_black));
                break;

        }
        // On the sales screen the tab-2 green scheme always wins, whatever the tab.
        if (isFromSales == true) {
            holder.xButton.setBackgroundResource(R.drawable.green_rounded_top_right);
            holder.oderWorkPlace.setBackgroundColor(activity.getApplicationContext().getResources().getColor(R.color.monitorStatys2Active));
            holder.oderWorkPlace.setTextColor(activity.getApplicationContext().getResources().getColor(R.color.ys_black));
        }


        // A fresh nested adapter per bind, fed with this row's stock list and order object.
        adapter2 = new stockListAdapter(isFromSales, tab, activity.getApplicationContext(), activity, this.ordersList.get(holder.getAdapterPosition()).getStocks(),this.ordersList.get(holder.getAdapterPosition()));


        holder.mainBuff.setAdapter(adapter2);

        adapter2.notifyDataSetChanged();
        // The adapter's own estimate sets the first ListView height. The delayed measurement below
        // then replaces it with the measured sum.
        int totalHeight = adapter2.getTotalHeight();

        holder.mainBuff.getLayoutParams().height = totalHeight;

        holder.progressBar.setVisibility(View.GONE);
        holder.xButton.setVisibility(View.VISIBLE);

        // Waits about 10 ms, then measures on the UI thread. setListViewHeightBasedOnChildren
        // posts once more to the ListView, so the measuring runs after its layout.
        Thread thread = new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    Thread.sleep(10);
                    activity.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {

                            setListViewHeightBasedOnChildren(holder.mainBuff);
                        }
                    });
                } catch (Exception ex) {
                }
            }
        });
        thread.start();
    }

    /**
     * The ListView sits inside a card that wraps its content, so the ListView height is set by
     * hand. Each child is measured at the ListView's exact width with unbounded height, and the
     * results are summed with count-1 dividers. Example: three rows of 40 px with a 2 px divider
     * give 120 + 4 = 124 px. With no rows the sum is 0 and the divider term is minus one divider
     * height. A one-element array holds the running total because the anonymous Runnable cannot
     * assign a captured local.
     */
    public void setListViewHeightBasedOnChildren(ListView listView) {
        final ListAdapter adapter = listView.getAdapter();
        final int[] totalHeight = {0};

        // Using the listView's post method to measure the height after the layout pass
        listView.post(new Runnable() {
            @Override
            public void run() {
                // Loop through the items in the adapter to calculate the total height
                for (int i = 0; i < adapter.getCount(); i++) {
                    View listItem = adapter.getView(i, null, listView);
                    listItem.measure(
                            View.MeasureSpec.makeMeasureSpec(listView.getWidth(), View.MeasureSpec.EXACTLY
                            ),
                            View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED
                            )
                    );
                    totalHeight[0] += listItem.getMeasuredHeight();
                }

                // Adjust the ListView height based on the total height and divider height
                int totalDividersHeight = listView.getDividerHeight() * (adapter.getCount() - 1);
                ViewGroup.LayoutParams params = listView.getLayoutParams();
                params.height = totalHeight[0] + totalDividersHeight;
                listView.setLayoutParams(params);
            }
        });
    }


    /**
     * Slides the view left by its own width over 300 ms. Because fillAfter is set, the view stays
     * off to the left until its animation is cleared.
     */
    public void animateSwipeBack(View viewItem) {
        if (viewItem != null) {
            TranslateAnimation animate = new TranslateAnimation(
                    0, // fromXDelta
                    -viewItem.getWidth(), // toXDelta
                    0, // fromYDelta
                    0 // toYDelta
            );
            animate.setDuration(300); // Set duration of the animation in milliseconds
            animate.setFillAfter(true); // This holds the state of the view after the animation
            viewItem.startAnimation(animate);
        }
    }

    /**
     * Returns false so key events are never consumed here and pass on to other handlers.
     */
    @Override
    public boolean onKey(View v, int keyCode, KeyEvent event) {
        return false;
    }

    /**
     * Counterpart of the constructor's addObserver; without it, the static observable would keep
     * this adapter reachable after detach.
     */
    @Override
    public void onDetachedFromRecyclerView(RecyclerView recyclerView) {
        salesNotificationsChangeObservable.removeObserver(this);
        super.onDetachedFromRecyclerView(recyclerView);
    }

    /**
     * Builds a swipe callback for a stocks list: a right swipe removes the stock at the swiped
     * position, and a left swipe restores it. Tab 0 passes 1000 as its swipe-directions value
     * instead of ItemTouchHelper.LEFT.
     */
    private void enableSwipeToDeleteAndUndo(ViewHolder context, stocksArrayAdapter adapter) {
        int directions;
        if (tab == 0) { // disable swipe on ViewHolder only for this tab
            directions = 1000;
        } else {
            directions = ItemTouchHelper.LEFT;
        }

        SwipeToDeleteCallback swipeToDeleteCallback = new SwipeToDeleteCallback(activity.getApplicationContext(), ItemTouchHelper.RIGHT, directions, tab) {
            @Override
            public void onSwiped(RecyclerView.ViewHolder viewHolder, int direction) {
                // Every swipe pauses the monitor refresh first, before either branch runs.
                Intent broadcastIntent = new Intent();
                broadcastIntent.putExtra("workingNpause", true);
                broadcastIntent.putExtra("paused", true);
                broadcastIntent.setAction("com.weltetia.ysandroid.MESSAGE_FROM_ADAPTER");
                salesNotificationsChangeObservable.notifyListeners(0, true, "getInfoTaskOrderMonitor", broadcastIntent);

                if (direction == ItemTouchHelper.RIGHT) {
                    removeStockFromOrder(viewHolder.getAdapterPosition(), false);

                } else if (direction == ItemTouchHelper.LEFT) {
                    restoreStockFromOrder(viewHolder.getAdapterPosition(), adapter);
                }
            }
        };
        swipeToDeleteCallback.setTab(this.tab);
        new ItemTouchHelper(swipeToDeleteCallback);
    }

    @Override
    public void onViewRecycled(ViewHolder holder) {
        super.onViewRecycled(holder);
    }

    /**
     * Returns the live list rather than a copy, so any change a caller makes alters the rows and
     * needs a notify.
     */
    public List<orders> getOrdersList() {
        return ordersList;
    }

    public List<orders> getOrdersListOld() {
        return ordersListold;
    }

    /**
     * Linear scan. Each Integer is unboxed for ==, so ids are compared by value rather than by
     * reference.
     */
    public boolean douseOrderExist(int orderId) {
        boolean found = false;

        for (int i = 0; i < orderIds.size(); i++) {
            if (orderIds.get(i) == orderId) {
                found = true;
                break;
            }
        }

        return found;
    }

    @Override
    public int getItemCount() {
        return ordersList.size();
    }

    /**
     * On tab 0 this only rebinds the swiped stock row, so nothing is sent to the server. On other
     * tabs it pauses refresh, resets the tab-switch counter and clamps the stock index. It then
     * snapshots the stock, cancels other pending stock timers and sends a restore through
     * removeOrderItems. Success schedules the delayed resume-and-reload; an error resumes at once.
     * Any exception in building the request is swallowed and nothing is sent.
     */
    public void restoreStockFromOrder(int positon, stocksArrayAdapter adapter) {
        try {
            if (this.tab == 0) {
                adapter.notifyItemChanged(positon);
            } else {

                int positon_ = positon;

                Intent broadcastIntent = new Intent();
                broadcastIntent.putExtra("workingNpause", true);
                broadcastIntent.putExtra("paused", true);
                broadcastIntent.setAction("com.weltetia.ysandroid.MESSAGE_FROM_ADAPTER");
                salesNotificationsChangeObservable.notifyListeners(0, true, "getInfoTaskOrderMonitor", broadcastIntent);

                Intent broadcastIntent4 = new Intent(); // Create a new intent
                broadcastIntent4.putExtra("resetSwitchTabCounter", true);
                broadcastIntent4.setAction("com.weltetia.ysandroid.MESSAGE_FROM_ADAPTER");
                activity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        salesNotificationsChangeObservable.notifyListeners(0, true, "is_from_monitor_tab", broadcastIntent4);
                    }
                });

                // The same index selects both the order and the stock inside it, and the stock
                // index is clamped to that order's stock list. Example: with 3 stocks and index 3,
                // stock 2 is used; with 2 stocks and index 3, stock 1 is used; with 5 stocks,
                // index 3 is kept.
                if (ordersList.get(positon).getStocks().size() == positon) {
                    positon_ = positon - 1;
                } else if (ordersList.get(positon).getStocks().size() < positon) {
                    positon_ = ordersList.get(positon).getStocks().size() - 1;
                }
                long order_status_new = ordersList.get(positon).getOrder_status();
                // Copies the stock's fields into a new object, so the callbacks below read fixed
                // values even if ordersList changes before they run.
                stock_item tmpStock = new stock_item(
                        ordersList.get(positon).getStocks().get(positon_).getQuantity(),
                        ordersList.get(positon).getStocks().get(positon_).getName(),
                        new JSONArray(ordersList.get(positon).getStocks().get(positon_).getModificator()),
                        ordersList.get(positon).getStocks().get(positon_).getId(),
                        ordersList.get(positon).getStocks().get(positon_).getSbStkIdNumb(),
                        ordersList.get(positon).getStocks().get(positon_).getStatus1(),
                        ordersList.get(positon).getStocks().get(positon_).getStatus2(),
                        ordersList.get(positon).getStocks().get(positon_).getNecesserytime(),
                        ordersList.get(positon).getStocks().get(positon_).getPrintDate(),
                        ordersList.get(positon).getStocks().get(positon_).getStockQinAllOrders()
                );

                if (snackbar != null) {
                    snackbar.dismiss();
                }

                // Cancels and drops every stock timer that has not yet run and does not belong to
                // this stock; entries that have already run, and this stock's own entry, stay in
                // the list.
                Iterator<TimerWithIdLong> iterator = timerList.iterator();
                while (iterator.hasNext()) {
                    TimerWithIdLong next = iterator.next();
                    if (next.id.equals(ordersList.get(positon).getStocks().get(positon_).getId())) {
                        continue;
                    }
                    if (next.isRunned) {
                        continue;
                    }
                    next.isRunned = true;
                    next.timer.cancel();
                    next.timer.purge();
                    try {
                        iterator.remove();
                    }catch (Exception ex){}
                }

                // Values passed to removeOrderItems, read from the snapshot copy rather than from
                // the live list.
                long quantity = tmpStock.getHasModificator();
                long orderId = tmpStock.getId();
                long deskId = tmpStock.getSbStkIdNumb();
                long orderStatusNew = tmpStock.getStatus1();
                long orderStatusOld = tmpStock.getStatus2();
                final int stockPosition = positon_;
                removeOrderItems removeItem = new removeOrderItems(new IPrePosActions<String>() {
                    @Override
                    public void PostAction(String data) {
                        boolean success = Boolean.parseBoolean(data);
                        try {

                            Thread thr = new Thread(new Runnable() {
                                @Override
                                public void run() {

                                    try {
                                        // Looks the stock up again through ordersList when the
                                        // callback runs. If the order or stock index no longer
                                        // exists, the exception is swallowed and no resume timer
                                        // is scheduled.
                                        Iterator<TimerWithIdLong> iterator = timerList.iterator();
                                        while (iterator.hasNext()) { // find timer and cancel it
                                            TimerWithIdLong next = iterator.next();
                                            if (next.id.equals(ordersList.get(positon).getStocks().get(stockPosition).getId())) {
                                                next.timer.cancel();
                                                next.timer.purge();
                                                next.task.cancel();
                                                next.isRunned = true;
                                                iterator.remove();
                                            }
                                        }

                                        Timer dataUpdateTimer = new Timer();
                                        TimerTask updateData = new TimerTask() {
                                            @Override
                                            public void run() {
                                                // Stops at the first entry that is either for this
                                                // stock or not yet run, and marks it as run.
                                                // Example: entries [A run, B pending, this stock]
                                                // mark B, not this stock.
                                                for (TimerWithIdLong tm : timerList) {
                                                    if (!tm.id.equals(tmpStock.getId()) && tm.isRunned) {
                                                        continue;
                                                    }
                                                    tm.isRunned = true;
                                                    break;
                                                }
                                                Intent broadcastIntent = new Intent();
                                                broadcastIntent.putExtra("workingNpause", true);
                                                broadcastIntent.putExtra("paused", false);
                                                broadcastIntent.putExtra("getData", true);
                                                broadcastIntent.putExtra("notify", true);
                                                broadcastIntent.setAction("com.weltetia.ysandroid.MESSAGE_FROM_ADAPTER");
                                                salesNotificationsChangeObservable.notifyListeners(0, true, "getInfoTaskOrderMonitor", broadcastIntent);

                                            }
                                        };

                                        // Registered under the snapshot's stock id, so the next
                                        // stock action can find and cancel it.
                                        dataUpdateTimer.schedule(updateData, refreshTaskDelay);
                                        timerList.add(new TimerWithIdLong(dataUpdateTimer, tmpStock.getId(), updateData));
                                    } catch (Exception ex) {
                                    }
                                }
                            });
                            thr.start();

                        } catch (Exception ex) {
                        }
                    }

                    @Override
                    public void PreAction() {
                    }

                    @Override
                    public void ErrorAction(String errorMessage) {

                        // Failure path: resumes the monitor without a data reload.
                        Intent broadcastIntent = new Intent();
                        broadcastIntent.putExtra("workingNpause", true);
                        broadcastIntent.putExtra("paused", false);
                        broadcastIntent.setAction("com.weltetia.ysandroid.MESSAGE_FROM_ADAPTER");
                        salesNotificationsChangeObservable.notifyListeners(0, true, "getInfoTaskOrderMonitor", broadcastIntent);
                        changeStockInProgress(tmpStock.getId());
                    }
                });
                removeItem.execute(0L, orderId, quantity, deskId, order_status_new, orderStatusNew, orderStatusOld, 0L, 1L);//1 for restore
            }

        } catch (Exception ex) {
        }
    }

    /**
     * An order with more than one stock loses only the chosen stock, through removeOrderItems. An
     * order with a single stock is removed entirely through removeItem. The index is clamped as in
     * restoreStockFromOrder, and every exception is swallowed.
     */
    public void removeStockFromOrder(int positon, boolean fromlongPress) {
        int positon_ = positon;
        try {
            if (ordersList.get(positon).getStocks().size() == positon) {
                positon_ = positon - 1;
            } else if (ordersList.get(positon).getStocks().size() < positon) {
                positon_ = ordersList.get(positon).getStocks().size() - 1;
            }

            Intent broadcastIntent4 = new Intent(); // Create a new intent
            broadcastIntent4.putExtra("resetSwitchTabCounter", true);
            broadcastIntent4.setAction("com.weltetia.ysandroid.MESSAGE_FROM_ADAPTER");
            activity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    salesNotificationsChangeObservable.notifyListeners(0, true, "is_from_monitor_tab", broadcastIntent4);
                }
            });


            // With two or more stocks only this stock goes; the else branch below handles the last
            // remaining stock.
            if (ordersList.get(positon).getStocks().size() > 1) {
                Iterator<TimerWithIdLong> iterator = timerList.iterator();
                while (iterator.hasNext()) {
                    TimerWithIdLong next = iterator.next();
                    // Leaves this stock's own timer and any already-run timers in place; every
                    // other pending stock timer is cancelled and dropped.
                    if (next.id.equals(ordersList.get(positon).getStocks().get(positon_).getId())) continue;
                    if (next.isRunned) continue;
                    next.isRunned = true;
                    next.timer.cancel();
                    next.timer.purge();
                    try {
                        iterator.remove();
                    }catch (Exception ex){}
                }
                long order_status_new = ordersList.get(positon).getOrder_status();
                stock_item tmpStock = new stock_item(
                        ordersList.get(positon).getStocks().get(positon_).getQuantity(),
                        ordersList.get(positon).getStocks().get(positon_).getName(),
                        new JSONArray(ordersList.get(positon).getStocks().get(positon_).getModificator()),
                        ordersList.get(positon).getStocks().get(positon_).getId(),
                        ordersList.get(positon).getStocks().get(positon_).getSbStkIdNumb(),
                        ordersList.get(positon).getStocks().get(positon_).getStatus1(),
                        ordersList.get(positon).getStocks().get(positon_).getStatus2(),
                        ordersList.get(positon).getStocks().get(positon_).getNecesserytime(),
                        ordersList.get(positon).getStocks().get(positon_).getPrintDate(),
                        ordersList.get(positon).getStocks().get(positon_).getStockQinAllOrders()
                );

                if (snackbar != null) {
                    snackbar.dismiss();
                }

                long quantity = tmpStock.getHasModificator();
                long orderId = tmpStock.getId();
                long deskId = tmpStock.getSbStkIdNumb();
                long orderStatusNew = tmpStock.getStatus1();
                long orderStatusOld = tmpStock.getStatus2();
                activity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                    }
                });
                final int stockPosition = positon_;
                removeOrderItems removeItem = new removeOrderItems(new IPrePosActions<String>() {
                    @Override
                    public void PostAction(String data) {
                        try {
                            // Called before the refresh timer is rescheduled.
                            changeStockInProgress(tmpStock.getId());
                            Thread thr = new Thread(new Runnable() {
                                @Override
                                public void run() {
                                    try {
                                        // Cancels any earlier timer for this stock before adding
                                        // the new one, so at most one entry per stock id is
                                        // created by this path.
                                        Iterator<TimerWithIdLong> iterator = timerList.iterator();
                                        while (iterator.hasNext()) { // find timer and cancel it
                                            TimerWithIdLong next = iterator.next();
                                            if (next.id.equals(tmpStock.getId())) {
                                                next.timer.cancel();
                                                next.timer.purge();
                                                next.task.cancel();
                                                next.isRunned = true;
                                                iterator.remove();
                                            }
                                        }
                                        Timer dataUpdateTimer = new Timer();
                                        TimerTask updateData = new TimerTask() {
                                            @Override
                                            public void run() {
                                                // Same scan as in restoreStockFromOrder; an
                                                // exception while comparing also marks the current
                                                // entry as run and stops the loop.
                                                for (TimerWithIdLong tm : timerList) {
                                                    try {
                                                        if (!tm.id.equals(tmpStock.getId()) && tm.isRunned) {
                                                            continue;
                                                        }
                                                        tm.isRunned = true;
                                                        break;
                                                    } catch (Exception ex) {
                                                        tm.isRunned = true;
                                                        break;
                                                    }
                                                }
                                                Intent broadcastIntent = new Intent();
                                                broadcastIntent.putExtra("workingNpause", true);
                                                broadcastIntent.putExtra("paused", false);
                                                // The second putExtra for the same key replaces the
                                                // first, so the broadcast carries getData=true.
                                                broadcastIntent.putExtra("getData", false);
                                                broadcastIntent.putExtra("getData", true);
                                                broadcastIntent.putExtra("notify", true);
                                                broadcastIntent.setAction("com.weltetia.ysandroid.MESSAGE_FROM_ADAPTER");
                                                salesNotificationsChangeObservable.notifyListeners(0, true, "getInfoTaskOrderMonitor", broadcastIntent);

                                            }
                                        };

                                        dataUpdateTimer.schedule(updateData, refreshTaskDelay);
                                        // The entry's id is read from ordersList when this thread
                                        // runs, not from the snapshot.
                                        timerList.add(new TimerWithIdLong(dataUpdateTimer, ordersList.get(positon).getStocks().get(stockPosition).getId(), updateData));

                                    } catch (Exception ex) {
                                    }

                                }
                            });
                            thr.start();
                        } catch (Exception ex) {
                            // If preparing or starting the worker thread fails, this stock's
                            // timers are cancelled and the monitor resumes without a reload.
                            Iterator<TimerWithIdLong> iterator = timerList.iterator();
                            while (iterator.hasNext()) { // find timer and cancel it
                                TimerWithIdLong next = iterator.next();
                                if (next.id.equals(tmpStock.getId())) {
                                    next.timer.cancel();
                                    next.timer.purge();
                                    next.task.cancel();
                                    next.isRunned = true;
                                    iterator.remove();
                                }
                            }
                            Intent broadcastIntent = new Intent();
                            broadcastIntent.putExtra("workingNpause", true);
                            broadcastIntent.putExtra("paused", false);
                            broadcastIntent.setAction("com.weltetia.ysandroid.MESSAGE_FROM_ADAPTER");
                            salesNotificationsChangeObservable.notifyListeners(0, true, "getInfoTaskOrderMonitor", broadcastIntent);
                        }
                    }

                    @Override
                    public void PreAction() {
                    }

                    @Override
                    public void ErrorAction(String errorMessage) {

                        // Failure path: drops this stock's timers, resumes the monitor without a
                        // reload, then calls changeStockInProgress.
                        Iterator<TimerWithIdLong> iterator = timerList.iterator();
                        while (iterator.hasNext()) { // find timer and cancel it
                            TimerWithIdLong next = iterator.next();
                            if (next.id.equals(tmpStock.getId())) {
                                next.timer.cancel();
                                next.timer.purge();
                                next.task.cancel();
                                next.isRunned = true;
                                iterator.remove();
                            }
                        }

                        Intent broadcastIntent = new Intent();
                        broadcastIntent.putExtra("workingNpause", true);
                        broadcastIntent.putExtra("paused", false);
                        broadcastIntent.setAction("com.weltetia.ysandroid.MESSAGE_FROM_ADAPTER");
                        salesNotificationsChangeObservable.notifyListeners(0, true, "getInfoTaskOrderMonitor", broadcastIntent);
                        changeStockInProgress(tmpStock.getId());
                    }
                });
                // Final argument 0 marks a removal; restoreStockFromOrder passes 1 in that place.
                removeItem.execute(0L, orderId, quantity, deskId, order_status_new, orderStatusNew, orderStatusOld, 0L, 0L);
            } else {

                // Last stock in the order: the whole order is removed instead.
                if (snackbar != null) {
                    snackbar.dismiss();
                }
                removeItem(positon);
            }
        } catch (Exception ex) {
        }
    }

    /**
     * Removes the whole order at a position. NO_POSITION is ignored, and the removal only runs on
     * KITKAT or later.
     */
    public void removeItem(int position) {
        if (position == RecyclerView.NO_POSITION) return;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            try {
                removeFullOrder(ordersList.get(position), ordersList.get(position).getOrderId(), ordersList.get(position).getStatus1(), ordersList.get(position).getStatus2(), position);
            } catch (Exception ex) {
                // Reached when reading the row fails, for example when the position is out of
                // range. It asks the order monitor service to fetch and notify data for this
                // adapter's tab, so the screen is rebuilt from fresh data.
                Intent broadcastIntent = new Intent();
                broadcastIntent.putExtra("getData", true);
                broadcastIntent.putExtra("notify", true);
                broadcastIntent.putExtra("tab", tab);
                broadcastIntent.setAction("com.weltetia.ysandroid.MESSAGE_FROM_ADAPTER");
                salesNotificationsChangeObservable.notifyListeners(0, true, "order_monitor_module_service", broadcastIntent);
            }

        }
    }

    /**
     * Observer callback. state must be non-null, because a Java switch on a null String throws.
     * Both handled states read extras from dataPack, so they need a non-null dataPack.
     */
    @Override
    public void onIntegerChanged(int newValue, boolean status, String state, Intent dataPack) {
        Bundle myBundle;
        if (dataPack != null) {
            myBundle = dataPack.getExtras();
        } else {
            myBundle = null;
        }

        switch (state) {

            // A stock list adapter asks for the stock at "position" to be removed; it goes through
            // removeStockFromOrder.
            case "isFromStocklistAdapter":
                boolean isFromStocklistAdapter = myBundle.getBoolean("removeItem", false);
                if (isFromStocklistAdapter == true) {
                    removeStockFromOrder(myBundle.getInt("position", 0), true);
                }
                break;
            case "order_monitor_tab":
                // Only the adapter whose tab equals tab_id reacts; a missing tab_id reads as -1.
                if (myBundle.getInt("tab_id", -1) == tab) {
                    boolean isOrderInFocus = myBundle.getBoolean("isOrderInFocus", false);
                    if (isOrderInFocus == false) {
                        // With no order in focus, key code 70 removes the selected order; other
                        // key codes are ignored. Exceptions, such as a selection past the end of
                        // the list, are swallowed.
                        int key = myBundle.getInt("keyCode", 0);
                        switch (key) {
                            case 70:
                                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {

                                    try {
                                        removeFullOrder(ordersList.get(selectedItemIndex), ordersList.get(selectedItemIndex).getOrderId(), ordersList.get(selectedItemIndex).getStatus1(), ordersList.get(selectedItemIndex).getStatus2(), selectedItemIndex);
                                    } catch (Exception ex) {
                                    }
                                }

                                break;

                        }
                    } else {
                        // With an order in focus, the same intent is forwarded with the selected
                        // order's id to listeners of "order_monitor_order_adapter_in_focus", with
                        // value 1.
                        dataPack.putExtra("order_id", ordersList.get(selectedItemIndex).getOrderId());
                        salesNotificationsChangeObservable.notifyListeners(1, true, "order_monitor_order_adapter_in_focus", dataPack);
                    }
                }
                break;
        }
    }

    private void changeStockInProgress(long orderId) {
    }

    public interface OnItemSelectedListener {
        void onItemSelected(int position);
    }

}
