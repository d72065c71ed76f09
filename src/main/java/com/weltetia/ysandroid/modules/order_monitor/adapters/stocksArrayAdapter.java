/*
 * Shows the stock items of one order as RecyclerView rows: name, quantity, quantity across all
 * orders, an optional countdown and a nested list of modifiers drawn by the inner
 * commentsArrayAdapter. The constructor registers the adapter with
 * salesNotificationsChangeObservable, and onDetachedFromRecyclerView removes it. While registered,
 * onIntegerChanged takes key events meant for this tab and order, moves selectedItemIndex up or
 * down, or fires the click listener. Row clicks and long clicks show a progress bar and call the
 * listener on a new thread. selectedItemIndex is shared by key navigation, setSelectedItem and
 * binding, which highlights the matching row.
 */
package com.weltetia.ysandroid.modules.order_monitor.adapters;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.os.Build;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.core.content.ContextCompat;
import androidx.core.widget.TextViewCompat;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.weltetia.ysandroid.IntegerChangeListener;
import com.weltetia.ysandroid.OnSwipeTouchListener;
import com.weltetia.ysandroid.R;
import com.weltetia.ysandroid.application.GlobalSettings;
import com.weltetia.ysandroid.modules.order_monitor.classes.orders;
import com.weltetia.ysandroid.modules.order_monitor.classes.stock_item;
import com.weltetia.ysandroid.salesNotificationsChangeObservable;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.TimeUnit;

public class stocksArrayAdapter extends RecyclerView.Adapter<stocksArrayAdapter.ViewHolder> implements IntegerChangeListener {

    private ItemClickListener itemOnClickListener;
    private ItemClickListener itemOnLongClickListener;
    private final LayoutInflater mInflater;
    /**
     * The constructor copies the given data into this list, so later changes to the caller's list
     * do not show up. setDataset instead adopts the caller's list by reference.
     */
    public List<stock_item> stocksList = new ArrayList<>();
    private final Context context;
    private final orders order;
    private final RecyclerView listView;
    private salesNotificationsChangeObservable observable;
    private View view;
    /**
     * Combined with the order id, this tab number decides which key events onIntegerChanged acts
     * on.
     */
    private final int tab;
    /**
     * -1 means no row is highlighted; onBindViewHolder compares each bound position against this
     * value.
     */
    public int selectedItemIndex = -1;
    private Activity activity;

    // data is passed into the constructor
    public stocksArrayAdapter(Context context, Activity activity, List<stock_item> data, orders order, int tab, RecyclerView listView, int selectedItemIndex) {
        this.context = context;
        this.activity = activity;
        this.activity = activity;
        this.stocksList.addAll(data);
        this.order = order;
        this.mInflater = LayoutInflater.from(context);

        this.tab = tab;
        this.listView = listView;
        this.selectedItemIndex = selectedItemIndex;

        // Registration starts here and lasts until onDetachedFromRecyclerView removes this adapter
        // again.
        salesNotificationsChangeObservable.addObserver(this);
    }

    // receives click events on items
    public interface ItemClickListener {
        void onItemClick(View view, int position);
    }

    public interface OnItemClickListener {
        void onItemClick(stocksArrayAdapter view);
    }

    public interface ItemTouchListener {
        void onItemTouch(OnSwipeTouchListener onSwipeTouchListener);
    }


    public void setSelectedItem(int position, boolean smoothScroll) {
        selectedItemIndex = position;

        // Rebinds every row, because the adapter does not keep the previous index and both the old
        // and new highlighted rows must redraw.
        notifyDataSetChanged();
    }

    // allows clicks events to be caught
    void setOnClickListener(ItemClickListener itemClickListener) {
        this.itemOnClickListener = itemClickListener;
    }

    // allows clicks events to be caught
    void setOnLongClickListener(ItemClickListener itemClickListener) {
        this.itemOnLongClickListener = itemClickListener;
    }

    // stores and recycles views as they are scrolled off screen
    public class ViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener, View.OnLongClickListener {
        TextView stockName;
        TextView stockQuantity;
        TextView stockQuantityInAllOrders;
        RecyclerView commentName;
        TextView textTimer;
        ProgressBar progressBar;
        LinearLayout stockNQ;
        LinearLayout stockClick;
        LinearLayout row;
        CountDownTimer timer;

        ViewHolder(View itemView) {
            super(itemView);

            stockNQ = itemView.findViewById(R.id.infoSection);
            stockName = itemView.findViewById(R.id.stockName);
            stockQuantity = itemView.findViewById(R.id.stocks_quantity);
            stockQuantityInAllOrders = itemView.findViewById(R.id.stocks_quantity_in_all_orders);
            commentName = itemView.findViewById(R.id.stock_comment);
            textTimer = itemView.findViewById(R.id.timer);
            progressBar = itemView.findViewById(R.id.progress);
            stockClick = itemView.findViewById(R.id.stockClick);
            row = itemView.findViewById(R.id.row);
            row.setOnLongClickListener(this);
            stockClick.setOnClickListener(this);
        }


        @Override
        public void onClick(View view) {
            // Swaps the quantity for a spinner until the row is rebound; onBindViewHolder resets
            // both views.
            if(view.getId() == stockClick.getId() && itemOnClickListener != null){
                stockQuantity.setVisibility(View.GONE);
                progressBar.setVisibility(View.VISIBLE);

                // The listener runs on a fresh thread, so any view changes it makes have to be
                // posted back to the main thread.
                Thread thread = new Thread(new Runnable() {
                    @Override
                    public void run() {
                        // The position is read when the thread runs, not at click time, so it
                        // reflects any changes made to the adapter in between.
                        itemOnClickListener.onItemClick(null, getAdapterPosition());
                    }
                });
                thread.start();
            }
        }

        @Override
        public boolean onLongClick(View view) {
            if (itemOnLongClickListener != null) {
                progressBar.setVisibility(View.VISIBLE);
                stockQuantity.setVisibility(View.GONE);

                Thread thread = new Thread(new Runnable() {
                    @Override
                    public void run() {
                        itemOnLongClickListener.onItemClick(null, getAdapterPosition());
                    }
                });
                thread.start();
            }

            // Returns false, so the long click is reported as not consumed.
            return false;
        }
    }

    @Override
    public void onIntegerChanged(int value, boolean force, String process, Intent intent) {
        // Notifications for any other process name are ignored.
        if (process.equals("order_monitor_order_adapter_in_focus")){

            Bundle bundle = intent.getExtras();

                int tabID = bundle.getInt("tab_id", -1);
                int orderID = bundle.getInt("order_id", 0);

                // if tab id and order id aren't equal with my tab and my order, ignore them
                if (tab != tabID || orderID != order.getOrderId().intValue()) {
                    return;
                }

                // Up and down navigation happens only when isOrderInFocus is true. Key code 70
                // calls the click listener with the current selectedItemIndex even when
                // isOrderInFocus is false, on the calling thread rather than on a new one.
                int pressedKeycode = bundle.getInt("keyCode", 0);

                switch (pressedKeycode) {
                    case 12:
                        if (bundle.getBoolean("isOrderInFocus", false)) {
                            navigateDown();
                        }
                        break;

                    case 15:
                        if (bundle.getBoolean("isOrderInFocus", false)) {
                            navigateUp();
                        }
                        break;

                    case 70:
                        // The index is passed as is, so it is -1 when no row has been selected
                        // yet.
                        itemOnClickListener.onItemClick(null, selectedItemIndex);
                        break;
                }

        }
    }

    public void clearDataset() {
        // Recreates the list first because setDataset may have put null here.
        if (stocksList == null) {
            stocksList = new ArrayList<>();
        }

        stocksList.clear();

        notifyDataSetChanged();
    }

    /**
     * Replaces the list without notifying, so the caller must trigger a refresh itself.
     */
    public void setDataset(List<stock_item> orderItemsDataset) {
        stocksList = orderItemsDataset;
    }

    /**
     * Returns only the time of day, in the same HH:mm:ss pattern that onBindViewHolder uses to
     * parse the item's print date.
     */
    private String getDateTime() {
        DateFormat dateFormat = new SimpleDateFormat("HH:mm:ss");
        Date date = new Date();
        return dateFormat.format(date);
    }



    // inflates the row layout from xml when needed
    @NonNull
    @Override
    public ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {

        // The shared view field ends up holding the last row inflated by either this adapter or
        // the inner one.
        view = mInflater.inflate(R.layout.order_monitor_stock, parent, false);
        return new ViewHolder(view);
    }

    // binds the data to the TextView in each row
    @Override
    public void onBindViewHolder(@NonNull ViewHolder viewHolder, final int i) {
        // The font limits are read on every bind, so a setting change takes effect the next time a
        // row is rebound.
        final int minGoodsFont = GlobalSettings.OrderMonitorSettings.getMinGoodsFont();
        final int maxGoodsFont = GlobalSettings.OrderMonitorSettings.getMaxGoodsFont();

        viewHolder.stockName.setText(stocksList.get(viewHolder.getAdapterPosition()).getName());
        viewHolder.stockName.setTextSize(GlobalSettings.OrderMonitorSettings.getMaxGoodsFont());
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            viewHolder.stockName.setMinHeight(viewHolder.stockName.getAutoSizeMaxTextSize());
        }

        viewHolder.stockQuantity.setText(stocksList.get(viewHolder.getAdapterPosition()).getQuantity().toString());
        viewHolder.stockQuantity.setTextSize(GlobalSettings.OrderMonitorSettings.getMaxGoodsFont());
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            viewHolder.stockQuantity.setMinHeight(viewHolder.stockQuantity.getAutoSizeMaxTextSize());
        }

        viewHolder.stockQuantityInAllOrders.setText(stocksList.get(viewHolder.getAdapterPosition()).getStockQinAllOrders().toString());
        // Makes the all-orders quantity 20% smaller than the name: with max 30, 30 - round(6.0) =
        // 24 sp.
        viewHolder.stockQuantityInAllOrders.setTextSize(maxGoodsFont - (int)Math.round((maxGoodsFont / (double) 100) * 20));
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            viewHolder.stockQuantityInAllOrders.setMinHeight(viewHolder.stockQuantityInAllOrders.getAutoSizeMaxTextSize());
        }

        // Holders are recycled, so a timer left over from a previous item must be stopped.
        // Otherwise it would keep writing into a row that now shows another item.
        if (viewHolder.timer != null) {
            viewHolder.timer.cancel();
            viewHolder.timer = null;
        }

        // The necessary time is in minutes, and 0 means the item gets no countdown.
        if (stocksList.get(viewHolder.getAdapterPosition()).getNecesserytime() != 0) {
            String printDate = stocksList.get(viewHolder.getAdapterPosition()).getPrintDate();
            String currentDate = getDateTime();

            // Converts minutes to milliseconds, for example 5 becomes 300000.
            Integer passedFromPrintingTime = stocksList.get(viewHolder.getAdapterPosition()).getNecesserytime() * 60 * 1000;

            Long Qremmining_time_millis;

                try {
                    Date d1 = new SimpleDateFormat("HH:mm:ss").parse(printDate);
                    Date d2 = new SimpleDateFormat("HH:mm:ss").parse(currentDate);

                    // Example: printed at 12:00:00, now 12:03:30, so 210000 ms have passed; with 5
                    // minutes needed, 300000 - 210000 = 90000 ms remain and the timer starts at
                    // 01:30. A parse failure sets 0, and a zero or negative remainder makes
                    // CountDownTimer go straight to onFinish.
                    long different_in_millis = d2.getTime() - d1.getTime();

                    Qremmining_time_millis = passedFromPrintingTime - different_in_millis;
                } catch (Exception e) {
                    Qremmining_time_millis = 0L;
                }

            viewHolder.textTimer.setVisibility(View.VISIBLE);
            viewHolder.timer = new CountDownTimer(Qremmining_time_millis, 1000) {
                public void onTick(long millisUntilFinished) {

                    // Formats as mm:ss, with minutes taken modulo 60: 3725000 ms is 62 min 5 s and
                    // shows as 02:05.
                    String hms = String.format(Locale.getDefault(), "%02d:%02d", TimeUnit.MILLISECONDS.toMinutes(millisUntilFinished) % TimeUnit.HOURS.toMinutes(1), TimeUnit.MILLISECONDS.toSeconds(millisUntilFinished) % TimeUnit.MINUTES.toSeconds(1));
                    viewHolder.textTimer.setText(hms);
                    // The timer text is half the maximum font, for example 15 from 30. The
                    // auto-size range runs from the minimum minus 70% (10 gives 3) up to that
                    // half, in 1 sp steps.
                    viewHolder.textTimer.setTextSize(maxGoodsFont - (int)Math.round((maxGoodsFont / (double) 100) * 50));
                    TextViewCompat.setAutoSizeTextTypeUniformWithConfiguration(viewHolder.textTimer, minGoodsFont - (int)Math.round((minGoodsFont / (double) 100) * 70), maxGoodsFont - (int)Math.round((maxGoodsFont / (double) 100) * 50), 1, TypedValue.COMPLEX_UNIT_SP);
                }

                public void onFinish() {
                    // The rounded-bottom drawable is used only when the row has no visible
                    // modifiers and is the last one; in every other case the square orange colour
                    // is used.
                    if (viewHolder.commentName.getAdapter() != null && viewHolder.commentName.getAdapter().getItemCount() > 0) {
                        viewHolder.stockNQ.setBackgroundResource(R.color.ys_orange);
                    } else if (stocksList.size() != viewHolder.getAdapterPosition() + 1) {
                        viewHolder.stockNQ.setBackgroundResource(R.color.ys_orange);
                    } else {
                        viewHolder.stockNQ.setBackgroundResource(R.drawable.orange_bottom_radius);
                    } // check, if last stock in list (if that, adding bottom radius)

                    viewHolder.stockQuantityInAllOrders.setBackgroundResource(R.color.transparent);
                    viewHolder.textTimer.setBackgroundResource(R.color.ys_orange);
                    // Once time runs out, the countdown is replaced by a white, blinking "!!!" at
                    // full maximum size.
                    viewHolder.textTimer.setText("!!!");
                    viewHolder.textTimer.setTextSize(maxGoodsFont);
                    TextViewCompat.setAutoSizeTextTypeUniformWithConfiguration(viewHolder.textTimer, minGoodsFont - (int)Math.round((minGoodsFont / (double) 100) * 70), maxGoodsFont, 1, TypedValue.COMPLEX_UNIT_SP);
                    viewHolder.textTimer.setTextColor(Color.WHITE);
                    // Fades alpha from 1 to 0 over 300 ms after a 300 ms offset, then reverses,
                    // repeating forever to make the blink.
                    Animation anim = new AlphaAnimation(1.0f, 0.0f);
                    anim.setDuration(300); //You can manage the blinking time with this parameter
                    anim.setStartOffset(300);
                    anim.setRepeatMode(Animation.REVERSE);
                    anim.setRepeatCount(Animation.INFINITE);
                    viewHolder.textTimer.setAnimation(anim);
                    viewHolder.stockName.setBackgroundResource(R.color.transparent);

                }
            }.start();

        } else {
            viewHolder.textTimer.setVisibility(View.GONE);
        }

        // An empty modifier list hides the nested list; otherwise a new nested adapter is built on
        // every bind.
        if (stocksList.get(viewHolder.getAdapterPosition()).getModificator().size() == 0) {
            viewHolder.commentName.setVisibility(View.GONE);
        } else {
            viewHolder.commentName.setVisibility(View.VISIBLE);
            commentsArrayAdapter Comments = new commentsArrayAdapter(context, 0, stocksList.get(viewHolder.getAdapterPosition()).getModificator());
            viewHolder.commentName.setLayoutManager(new LinearLayoutManager(context));
            viewHolder.commentName.setAdapter(Comments);
            viewHolder.commentName.setClickable(false);

            // Every modifier list except the last row's gets the yellow background.
            if (stocksList.size() != viewHolder.getAdapterPosition() + 1) {
                viewHolder.commentName.setBackgroundResource(R.color.ys_mild_yellow);
            }
        }

        // Clears the loading state a click may have left on this holder.
        viewHolder.progressBar.setVisibility(View.GONE);
        viewHolder.stockQuantity.setVisibility(View.VISIBLE);

        // Compares against the bind position i; the colour 0 is fully transparent.
        if (selectedItemIndex == i){
            viewHolder.itemView.setBackgroundColor(ContextCompat.getColor(viewHolder.itemView.getContext(), R.color.new_accent_color_alpha));
        } else {
            viewHolder.itemView.setBackgroundColor(0);
        }
    }

    @Override
    public void onDetachedFromRecyclerView(@NonNull RecyclerView recyclerView) {
        // Unregisters before the superclass call so no key events reach a detached adapter.
        salesNotificationsChangeObservable.removeObserver(this);
        super.onDetachedFromRecyclerView(recyclerView);
    }

    /**
     * Stops at index 0. When nothing is selected (-1), moving up does nothing.
     */
    private void navigateUp(){
        if (selectedItemIndex > 0){
            selectedItemIndex--;

            scrollToPosition(selectedItemIndex);
            setSelectedItem(selectedItemIndex, false);
        }
    }

    /**
     * From -1 this selects row 0 if the list is not empty. At the last index, for example 2 of 3,
     * the selection stays put.
     */
    private void navigateDown(){
        if (selectedItemIndex < stocksList.size() - 1){
            selectedItemIndex++;

            scrollToPosition(selectedItemIndex);
            setSelectedItem(selectedItemIndex, false);
        }
    }

    public void scrollToPosition(int pos){
        // pos only gates the scroll, which must fall within 0 to getItemCount()-1. The scroll
        // target is selectedItemIndex, which both callers pass in as pos.
        if (pos >= 0 && pos < getItemCount()) {
            listView.smoothScrollToPosition(selectedItemIndex);
        }
    }

    // total number of rows
    @Override
    public int getItemCount() {
        // Checks for null because setDataset can store a null list.
        return stocksList == null ? 0 : stocksList.size();
    }

    /**
     * position must lie between 0 and the list size; the insert notification then animates the new
     * row in.
     */
    public void restoreItem(stock_item item, int position) {
        stocksList.add(position, item);
        // notify item added by position
        notifyItemInserted(position);
    }
    /**
     * Removes the first element equal to item but notifies at the given position, so callers
     * should pass that element's actual index.
     */
    public void removeItem(stock_item item, int position) {
        stocksList.remove(item);
        // notify item removed by position
        notifyItemRemoved(position);
    }

    /**
     * This inner class uses the outer adapter's inflater and view field, so it needs an enclosing
     * stocksArrayAdapter.
     */
    public class commentsArrayAdapter extends RecyclerView.Adapter<commentsArrayAdapter.ViewHolder> {

        private final List<stock_item.stock_item_comment> comments;
        private final Context itemContext;
        LayoutInflater inflater;

        /**
         * Keeps the caller's modifier list by reference instead of copying it.
         */
        public commentsArrayAdapter(Context context, int resource, ArrayList<stock_item.stock_item_comment> modificators) {
            itemContext = context;
            comments = modificators;
        }

        // stores and recycles views as they are scrolled off screen
        public class ViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener {
            TextView commentName, commentQ;

            ViewHolder(View itemView) {
                super(itemView);
                commentName = itemView.findViewById(R.id.text1);
                commentQ = itemView.findViewById(R.id.text2);
            }

            @Override
            public void onClick(View view) {
            }
        }

        @NonNull
        @Override
        public ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
            // Inflates with the outer mInflater and overwrites the outer view field.
            view = mInflater.inflate(R.layout.listview_basic_left_qunaity, parent, false);
            ViewHolder commentViewHolder = new ViewHolder(view);

            return commentViewHolder;
        }

        @Override
        public void onBindViewHolder(@NonNull ViewHolder commentViewHolder, int commentIndex) {
            commentViewHolder.commentName.setText(comments.get(commentViewHolder.getAdapterPosition()).getName());
            // Modifier text is 2 sp below the minimum goods font, for example 10 when the minimum
            // is 12.
            commentViewHolder.commentName.setTextSize(GlobalSettings.OrderMonitorSettings.getMinGoodsFont() - 2);

            // A quantity of 0 hides the count; any other value is shown cast to int.
            if (comments.get(commentViewHolder.getAdapterPosition()).getQuantity() != 0){
                commentViewHolder.commentQ.setText(String.valueOf((int)comments.get(commentViewHolder.getAdapterPosition()).getQuantity()));
            } else {
                commentViewHolder.commentQ.setVisibility(View.GONE);
            }
        }

        // total number of rows
        @Override
        public int getItemCount() {
            // Checks for null because the constructor stores whatever list it is given.
            return comments == null ? 0 : comments.size();
        }
    }
}
