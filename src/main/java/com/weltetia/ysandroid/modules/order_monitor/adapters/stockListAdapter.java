/*
 * Binds order-monitor stock rows. Each row gets tab-dependent quantity colours, a countdown from
 * the item's print time and required minutes, and its modifiers in a nested RecyclerView. A tap
 * calls removeItem and a confirmed long press calls restoreItem. Both broadcast paused=true,
 * cancel other stock ids' pending timers, animate the row and run removeOrderItems. On completion
 * a Timer fires after refreshTaskDelay to drop items, notify listeners and refresh. On error they
 * broadcast paused=false. timerList links these steps by stock id and is read and changed from the
 * UI thread, background threads, Timer threads and ErrorActionRunnable.
 */
package com.weltetia.ysandroid.modules.order_monitor.adapters;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.res.ColorStateList;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.os.AsyncTask;
import android.os.Build;
import android.os.CountDownTimer;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AccelerateInterpolator;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.animation.TranslateAnimation;
import android.widget.ArrayAdapter;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.core.widget.TextViewCompat;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.weltetia.ysandroid.R;
import com.weltetia.ysandroid.application.GlobalSettings;
import com.weltetia.ysandroid.application.dialogs.CustomDialogs;
import com.weltetia.ysandroid.global_threads.IPrePosActions;
import com.weltetia.ysandroid.interfaces.DialogEventListener;
import com.weltetia.ysandroid.modules.order_monitor.classes.orders;
import com.weltetia.ysandroid.modules.order_monitor.classes.stock_item;
import com.weltetia.ysandroid.modules.order_monitor.order_monitor_main;
import com.weltetia.ysandroid.modules.sale.removeOrderItems;
import com.weltetia.ysandroid.salesNotificationsChangeObservable;
import com.weltetia.ysandroid.types.TimerWithIdLong;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.TimeUnit;

public class stockListAdapter extends ArrayAdapter<stock_item> {
    /**
     * Holds one entry per scheduled post-removal refresh, keyed by stock id; isRunned marks
     * entries whose timer was cancelled or whose refresh already handled them.
     */
    public List<TimerWithIdLong> timerList = new ArrayList<>();
    orders order;
    Activity activity;
    List<stock_item> mItems;
    /**
     * Delay in milliseconds before a refresh task scheduled after a completed removal or restore
     * runs.
     */
    private final int refreshTaskDelay = 500;
    /**
     * Picks the quantity colours in getView (0, 1 or 2); long-press restore is also only offered
     * when this is not 0.
     */
    private final int tab;
    private final Context context;
    /**
     * When true, getView applies the tab-2 colours after the tab switch, so it wins over any tab
     * value.
     */
    private final boolean isFromSales;

    /**
     * ArrayAdapter keeps this list as its backing store, so remove() calls also shrink mItems,
     * which getTotalHeight iterates.
     */
    public stockListAdapter(boolean isFromSales, int tab, Context context, Activity activity, List<stock_item> list, orders oder) {
        super(context, 0, list);
        this.mItems = list;
        this.order = oder;
        this.activity=activity;
        this.context=context;
        this.tab=tab;
        this.isFromSales = isFromSales;
    }
    @SuppressLint("SetTextI18n")
    @Override
    public View getView(int position, final View convertView, ViewGroup parent) {


        final stock_item stock = getItem(position);
        View view = convertView;
        if (view == null) {
            view = LayoutInflater.from(getContext()).inflate(R.layout.order_monitor_stock, parent, false);
        }


        view.setTag(position);
        // Only used as the base for the minimum auto-size in the overdue state.
        int stock_font = GlobalSettings.OrderMonitorSettings.getMinGoodsFont();
        final int maxFont = GlobalSettings.OrderMonitorSettings.getMaxGoodsFont();

        LinearLayout stockNQ = view.findViewById(R.id.infoSection);
        final TextView stockName = view.findViewById(R.id.stockName);
        final TextView stockQuantity = view.findViewById(R.id.stocks_quantity);
        final TextView stockQuantityInAllOrders = view.findViewById(R.id.stocks_quantity_in_all_orders);
        final RecyclerView commentName = view.findViewById(R.id.stock_comment);
        final TextView textTimer = view.findViewById(R.id.timer);
        final ProgressBar progressBar = view.findViewById(R.id.progress);
        LinearLayout rowItem = view.findViewById(R.id.stockClick);
        LinearLayout row = view.findViewById(R.id.row);


        view.setTag(position);

        // Any other tab value sets nothing here, leaving the colours the view already had.
        switch (tab) {
            case 0:
                stockQuantity.setBackgroundColor(activity.getApplicationContext().getResources().getColor(R.color.monitorStatys0));
                stockQuantity.setTextColor(activity.getApplicationContext().getResources().getColor(R.color.ys_white));
                break;
            case 1:
                stockQuantity.setBackgroundColor(activity.getApplicationContext().getResources().getColor(R.color.monitorStatys1));
                stockQuantity.setTextColor(activity.getApplicationContext().getResources().getColor(R.color.ys_white));
                break;
            case 2:
                stockQuantity.setBackgroundColor(activity.getApplicationContext().getResources().getColor(R.color.monitorStatys2));
                stockQuantity.setTextColor(activity.getApplicationContext().getResources().getColor(R.color.ys_black));
                break;
        }
        if (isFromSales){
            stockQuantity.setBackgroundColor(activity.getApplicationContext().getResources().getColor(R.color.monitorStatys2));
            stockQuantity.setTextColor(activity.getApplicationContext().getResources().getColor(R.color.ys_black));
        }

        // The row actually returned, inflated or recycled, captured for the swipe animations run
        // by the handlers below.
        final View finalConvertView = view;
        // position is captured at bind time, so the handler uses the index of this bind.
        rowItem.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                removeItem(stock, progressBar, stockQuantity, finalConvertView, position);
            }
        });
        row.setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View v) {
                if (tab!=0) {
                    int color;
                    int color2;
                    // Tab 1 resolves to monitorStatys1Active; for tab 2, color is
                    // monitorStatys0Active but color2 becomes monitorStatys2Active, which is what
                    // gets painted.
                    color = tab == 1 ? R.color.monitorStatys1Active : R.color.monitorStatys0Active;

                    color2 = tab == 2 ? R.color.monitorStatys2Active : color;

                    row.setBackgroundColor(activity.getApplicationContext().getResources().getColor(color2));
                // Both dialog answers reset the row highlight; only the positive one goes on to
                // restoreItem.
                CustomDialogs.showQuestionDialog(order_monitor_main.context, stock.getName(),"Сигурни ли сте, че желаете да върнете избраната стоката в предишния статус?","ДА", "НЕ", new DialogEventListener() {
                    @Override
                    public void onPositiveClick(Object data) {
                        row.setBackgroundColor(activity.getApplicationContext().getResources().getColor(R.color.plate_oder_monitor_white));
                        restoreItem(stock, progressBar, stockQuantity, finalConvertView, position);
                    }

                    @Override
                    public void onNegativeClick() {
                        row.setBackgroundColor(activity.getApplicationContext().getResources().getColor(R.color.plate_oder_monitor_white));
                    }
                });}
                return false;
            }
        });
        stockName.setText(stock.getName());
        stockName.setTextSize(GlobalSettings.OrderMonitorSettings.getMaxGoodsFont());
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
        }

        stockQuantity.setText(stock.getQuantity().toString());
        stockQuantity.setTextSize(GlobalSettings.OrderMonitorSettings.getMaxGoodsFont());
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
        }

        // With maxFont 20 this gives 20 - round(4.0) = 16; with 18 it gives 18 - round(3.6) = 14.
        stockQuantityInAllOrders.setText(stock.getStockQinAllOrders().toString());
        //because this table column should be 20% smaller
        stockQuantityInAllOrders.setTextSize(maxFont - (int) Math.round(maxFont / 100.0 * 20.0));
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
        }

        // A recycled view can still carry the countdown from its previous item; cancelling it
        // stops that timer from writing text or the overdue state onto this row.
        Object oldTimer = textTimer.getTag(R.id.timer);
        if (oldTimer instanceof CountDownTimer) {
            ((CountDownTimer) oldTimer).cancel();
        }
        // Stops the infinite blink an earlier onFinish may have set on this view.
        textTimer.clearAnimation();
        // Undoes the orange backgrounds, white text and auto-size that onFinish may have applied;
        // on a freshly inflated view these calls record the defaults instead.
        restoreDefaultState(stockNQ);
        restoreDefaultState(stockQuantityInAllOrders);
        restoreDefaultState(stockName);
        restoreDefaultState(textTimer);
        // necessary time is in minutes; 0 means the item has no timer and the timer view is
        // hidden.
        if (stock.getNecesserytime() != 0) {
            textTimer.setVisibility(View.VISIBLE);
            long timeInMilliseconds = 0L;
            long timeFromStart = 0L;
            String curTime = stock.getPrintDate();
            String future = getDateTime();
            Integer necessaryTime = stock.getNecesserytime()*60000;
            try {
                // Both strings are time-of-day only, so they parse onto the same base day.
                // Example: printed 10:00:00, now 10:03:30, 5 minutes needed gives 300000 - 210000
                // = 90000 ms, shown as 01:30. If parsing fails, timeInMilliseconds stays 0.
                Date date1 = new SimpleDateFormat("HH:mm:ss").parse(curTime);
                Date date2 = new SimpleDateFormat("HH:mm:ss").parse(future);
                timeFromStart = date2.getTime() - date1.getTime();
                timeInMilliseconds = necessaryTime - timeFromStart;
            } catch (Exception e) {
            }
            // A zero or negative remaining time makes CountDownTimer call onFinish straight after
            // start, so overdue or unparsable items go directly to the overdue state.
            CountDownTimer cdt = new CountDownTimer(timeInMilliseconds, 1000) {
                @SuppressLint("DefaultLocale")
                public void onTick(long millisUntilFinished) {
                    // Minutes are taken modulo 60, so hours drop out: 3700000 ms is 61 min 40 s
                    // and shows as 01:40.
                    String text = String.format(Locale.getDefault(), "%02d:%02d",
                            TimeUnit.MILLISECONDS.toMinutes(millisUntilFinished) % 60,
                            TimeUnit.MILLISECONDS.toSeconds(millisUntilFinished) % 60);
                    textTimer.setText(text);
                    // Half the maximum font, e.g. 20 - round(10.0) = 10.
                    textTimer.setTextSize(maxFont - (int) Math.round(maxFont / 100.0 * 50.0));

                }

                public void onFinish() {
                        // Both branches set the same orange, so the modifier list does not change
                        // the colour.
                        if (commentName.getAdapter() != null && commentName.getAdapter().getItemCount() > 0) {
                            stockNQ.setBackgroundResource(R.color.ys_orange);
                        } else {
                            stockNQ.setBackgroundResource(R.color.ys_orange);
                        }
                        stockQuantityInAllOrders.setBackgroundResource(R.color.transparent);
                        textTimer.setBackgroundResource(R.color.ys_orange);
                        textTimer.setText("!!!");
                        textTimer.setTextSize(maxFont);
                        // The minimum is 30% of the minimum goods font, rounded: for 14 it is 14 -
                        // round(9.8) = 4 sp, growing in 1 sp steps up to maxFont.
                        TextViewCompat.setAutoSizeTextTypeUniformWithConfiguration(
                                textTimer,
                                stock_font - (int) Math.round(stock_font / 100.0 * 70.0),
                                maxFont,
                                1,
                                TypedValue.COMPLEX_UNIT_SP);
                        textTimer.setTextColor(Color.WHITE);

                        // Fades from opaque to clear over 300 ms after a 300 ms offset and
                        // reverses forever, so the "!!!" blinks.
                        Animation ani = new AlphaAnimation(1, 0);
                        ani.setDuration(300);
                        ani.setStartOffset(300);
                        ani.setRepeatMode(Animation.REVERSE);
                        ani.setRepeatCount( Animation.INFINITE);
                        textTimer.setAnimation(ani);
                        stockName.setBackgroundResource(R.color.transparent);
                    }

            }.start();
            // Stored under R.id.timer so the next bind of this view can cancel it.
            textTimer.setTag(R.id.timer, cdt);

        } else {
            textTimer.setVisibility(View.GONE);
        }
        // A new commentsArrayAdapter and layout manager are set on every bind.
        if (stock.getModificator().size() == 0) {
            commentName.setVisibility(View.GONE);
        } else {
            commentName.setVisibility(View.VISIBLE);
            RecyclerView list = commentName;
            final commentsArrayAdapter adapter = new commentsArrayAdapter(getContext(), 0, stock.getModificator());
            list.setLayoutManager(new LinearLayoutManager(getContext()));
            list.setAdapter(adapter);
            list.setClickable(false);
        }
        // Undoes the spinner state removeItem sets, so rows rebound after notifyDataSetChanged
        // show the quantity again.
        progressBar.setVisibility(View.GONE);
        stockQuantity.setVisibility(View.VISIBLE);

        return view;
    }
    /**
     * Keeps the state a freshly inflated view had on its first bind, and puts it back on later
     * binds of the recycled view.
     */
    private void restoreDefaultState(View v) {
        // The snapshot lives in the view's tag under R.id.stockClick: background, then for text
        // views also text colours and the auto-size type.
        Object[] saved = (Object[]) v.getTag(R.id.stockClick);
        if (saved == null) {
            // This first call must come before the view is changed, which getView ensures by
            // calling it before the countdown is set up.
            v.setTag(R.id.stockClick, v instanceof TextView
                    ? new Object[]{v.getBackground(), ((TextView) v).getTextColors(), TextViewCompat.getAutoSizeTextType((TextView) v)}
                    : new Object[]{v.getBackground()});
        } else {
            v.setBackground((Drawable) saved[0]);
            if (v instanceof TextView) {
                ((TextView) v).setTextColor((ColorStateList) saved[1]);
                // Auto-size is only switched off when it was off originally; otherwise the current
                // auto-size settings stay as they are.
                if ((Integer) saved[2] == TextViewCompat.AUTO_SIZE_TEXT_TYPE_NONE) {
                    TextViewCompat.setAutoSizeTextTypeWithDefaults((TextView) v, TextViewCompat.AUTO_SIZE_TEXT_TYPE_NONE);
                }
            }
        }
    }
    /**
     * Returns the current time of day in the same HH:mm:ss form getView uses to parse the print
     * date.
     */
    private String getDateTime() {
        // Set the date format
        SimpleDateFormat dateFormat = new SimpleDateFormat(
                "HH:mm:ss");

        Date date = new Date();
        return dateFormat.format(date);
    }
    /**
     * Builds a fresh row for every item (no convertView, no parent) and sums their unconstrained
     * measured heights; each call runs the full bind, including starting countdowns for timed
     * items.
     */
    public int getTotalHeight() {
        int totalHeight=0;

        for (int i = 0; i < mItems.size(); i++) {
            View view = getView(i, null, null);
            view.measure(View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED), View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED));
            totalHeight += view.getMeasuredHeight();
        }

        return totalHeight;
    }

    /**
     * Slides the view left by its own width over 300 ms and keeps it there (fill after); it does
     * not post to the UI thread, so it must be called on it.
     */
    public void animateSwipeBack(View view) {
        if (view != null) {
            TranslateAnimation animation = new TranslateAnimation(0, -view.getWidth(), 0, 0);
            animation.setDuration(300);
            animation.setFillAfter(true);
            view.startAnimation(animation);
        }

    }

    /**
     * Posts to the UI thread, so it can be called from any thread; slides the view right by its
     * width over 500 ms and holds the end position.
     */
    public void animateSwipeAway(final View view) {
        if (view != null) {
            activity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    TranslateAnimation animation = new TranslateAnimation(0, view.getWidth(), 0, 0);
                    animation.setDuration(500);
                    animation.setFillAfter(true);
                    view.startAnimation(animation);
                }

            });
        }
    }
    /**
     * Returns a stock item to its previous status: removes the row when the left slide ends, then
     * asks removeOrderItems to act with a last argument of 1.
     */
    public void restoreItem(final stock_item tmpStock, final ProgressBar progressBar, final TextView tv, final View view, final int position) {
        try {
            // These values, with the order status, form the removeOrderItems arguments below.
            final long stockOBJ = tmpStock.getHasModificator();
            final long stockID = tmpStock.getId();
            final long sbStkIdNumb = tmpStock.getSbStkIdNumb();
            final long sbStkStatus = tmpStock.getStatus1();
            final long sbStkVal2 = tmpStock.getStatus2();

            // Sends paused=true on getInfoTaskOrderMonitor before the request; ErrorAction sends
            // the matching paused=false.
            final Intent intent = new Intent();
            intent.putExtra("workingNpause", true);
            intent.putExtra("paused", true);
            intent.setAction("com.weltetia.ysandroid.MESSAGE_FROM_ADAPTER");
            salesNotificationsChangeObservable.notifyListeners(0, true, "getInfoTaskOrderMonitor", intent);

                // Timers of other stock ids that have not run yet are cancelled and removed, which
                // also discards their scheduled tasks; entries for this id are left for PostAction
                // to handle.
                Iterator<TimerWithIdLong> iterator = timerList.iterator();
                while (iterator.hasNext()) {
                    TimerWithIdLong t = iterator.next();
                    if (!t.id.equals(tmpStock.getId()))
                        if (!t.isRunned) {
                            t.isRunned = true;
                            t.timer.cancel();
                            t.timer.purge();
                            try {
                                iterator.remove();
                            } catch (Exception e) {
                            }
                        }
                }

            // Slides left, the opposite direction to removeItem, over 600 ms with an accelerating
            // curve.
            Animation anim = new TranslateAnimation(0, -view.getWidth(), 0, 0);
            anim.setDuration(600);
            anim.setInterpolator(new AccelerateInterpolator());
            anim.setAnimationListener(new Animation.AnimationListener() {
                @Override
                public void onAnimationStart(Animation animation) {

                }

                @Override
                public void onAnimationEnd(Animation animation) {
                    // Clean up the state of the view that was swiped
                    remove(tmpStock);
                    view.clearAnimation();
                    view.setTranslationX(1);
                    view.layout(view.getLeft() + view.getWidth() - view.getWidth(),
                            view.getTop(), -1,
                            view.getBottom());
                    // Removes a further entry equal to tmpStock if the list still holds one;
                    // otherwise it changes nothing.
                    remove(tmpStock);
                    notifyDataSetChanged();
                }

                @Override
                public void onAnimationRepeat(Animation animation) {

                }
            });
            view.startAnimation(anim);

            removeOrderItems RemoveOrderItems = new removeOrderItems(new IPrePosActions<String>() {
                @Override
                public void PreAction() {

                }

                @Override
                public void PostAction(String result) {
                    try {
                        // The result is parsed but not checked, so PostAction goes on to the
                        // refresh whatever string it receives.
                        boolean rez=Boolean.parseBoolean(result);
                        if (true) {
                            new Thread(new Runnable() {
                                public void run() {
                                    try {
                                        // Runs on a new thread: first cancels and drops any timer
                                        // already held for this id, so only the one scheduled
                                        // below remains.
                                        Iterator<TimerWithIdLong> iterator = timerList.iterator();
                                        while (iterator.hasNext()) {
                                            TimerWithIdLong t = iterator.next();
                                            if (t.id.equals(tmpStock.getId())) {
                                                t.timer.cancel();
                                                t.timer.purge();
                                                t.task.cancel();
                                                t.isRunned = true;
                                                iterator.remove();
                                            }
                                        }

                                        final Timer timer = new Timer();
                                        TimerTask task = new TimerTask() {
                                            public void run() {
                                                // mark the first timer that belongs to this stock or is still pending
                                                for (TimerWithIdLong item : timerList) {
                                                    try {
                                                        // Example: with entries [other id, already run],
                                                        // [other id, pending], [this id], the first is
                                                        // skipped, the second is marked and the loop stops,
                                                        // leaving this id's entry unmarked.
                                                        if (!item.id.equals(tmpStock.getId()) && item.isRunned) {
                                                            continue;
                                                        }
                                                        item.isRunned = true;
                                                    } catch (Exception e) {
                                                        item.isRunned = true;
                                                    }
                                                    break;
                                                }

                                                // After marking, it asks the main monitor tabs to
                                                // reload, then removes the item again on the UI
                                                // thread and refreshes the list.
                                                final Intent intent = new Intent();

                                                intent.putExtra("getData", true);
                                                intent.putExtra("notify", true);
                                                salesNotificationsChangeObservable.notifyListeners(0, true, "notifyAdapterChange_tabs_monitor_main", intent);
                                                activity.runOnUiThread(new Runnable() {
                                                    @Override
                                                    public void run() {
                                                        remove(tmpStock);
                                                        notifyDataSetChanged();
                                                    }
                                                });

                                            }
                                        };
                                        // Recording the timer lets a later tap on another item
                                        // cancel it before it fires.
                                        timer.schedule(task, refreshTaskDelay);  // delay
                                        timerList.add(new TimerWithIdLong(timer, tmpStock.getId(), task));
                                    } catch (Exception e) {
                                    }
                                }
                            }).start();
                        }
                    }
                    catch (Exception e){}
                }

                // Only sends paused=false; the row removed when the animation ended is not put
                // back here.
                @Override
                public void ErrorAction(String result) {

                    final Intent intent = new Intent();
                    intent.putExtra("workingNpause", true);
                    intent.putExtra("paused", false);
                    intent.setAction("com.weltetia.ysandroid.MESSAGE_FROM_ADAPTER");
                    salesNotificationsChangeObservable.notifyListeners(0, true, "getInfoTaskOrderMonitor", intent);
                }
            });
            // Arguments are 0, stock id, modificator flag, sub-stock number, order status, both
            // statuses, 0 and a final 1 (removeItem sends 0). execute() runs on AsyncTask's serial
            // executor, unlike removeItem's thread pool.
            RemoveOrderItems.execute((long) 0, stockID, stockOBJ, sbStkIdNumb, ((long) order.getOrder_status()), sbStkStatus, sbStkVal2, 0L, (long) 1);
        } catch (Exception e) {
        }
    }

    /**
     * Advances a stock item: shows a spinner, slides the row right and back, runs removeOrderItems
     * with a final 0 and, on completion, schedules a refresh that removes every item still listed
     * in timerList.
     */
    public void removeItem(final stock_item tmpStock, final ProgressBar progressBar, final TextView tv, final View view, final int position) {


            final long stockOBJ = tmpStock.getHasModificator();
            final long stockID = tmpStock.getId();
            final long sbStkIdNumb = tmpStock.getSbStkIdNumb();
            final long sbStkStatus = tmpStock.getStatus1();
            final long sbStkVal2 = tmpStock.getStatus2();
            // The spinner stays until ErrorAction swaps it back or a rebind after
            // notifyDataSetChanged hides it.
            progressBar.setVisibility(View.VISIBLE);
            tv.setVisibility(View.GONE);

        final Intent intent = new Intent();
        intent.putExtra("workingNpause", true);
        intent.putExtra("paused", true);
        intent.setAction("com.weltetia.ysandroid.MESSAGE_FROM_ADAPTER");
        salesNotificationsChangeObservable.notifyListeners(0, true, "getInfoTaskOrderMonitor", intent);
        // Unlike restoreItem, entries are only cancelled and marked run here, not removed, so the
        // next refresh task still removes their items. Example: tap A, its timer is scheduled; tap
        // B within 500 ms cancels A's timer; B's task then removes both A and B and sends one
        // notify.
        for (TimerWithIdLong item : timerList) {
            if (!item.id.equals(tmpStock.getId()))
                if (!item.isRunned) {
                    item.isRunned = true;
                    item.timer.cancel();
                    item.timer.purge();
                }
        }
            // At the end the row is only reset to its place; it is removed later by the refresh
            // task.
            Animation anim = new TranslateAnimation(0, view.getWidth(), 0, 0);
            anim.setDuration(600);
            anim.setInterpolator(new AccelerateInterpolator());
            anim.setAnimationListener(new Animation.AnimationListener() {
                @Override
                public void onAnimationStart(Animation animation) {

                }

                @Override
                public void onAnimationEnd(Animation animation) {
                    // Clean up the state of the view that was swiped
                    view.clearAnimation();
                    view.setTranslationX(0);
                    view.layout(view.getLeft(),
                            view.getTop(), 0,
                            view.getBottom());

                }

                @Override
                public void onAnimationRepeat(Animation animation) {

                }
            });
            view.startAnimation(anim);
        removeOrderItems RemoveOrderItems = new removeOrderItems(new IPrePosActions<String>() {
                @Override
                public void PreAction() {

                }

                @Override
                public void PostAction(String result) {
                    try {

                        // Any timer already held for this id is cancelled and dropped, so only the
                        // new one below refreshes it.
                        Iterator<TimerWithIdLong> iterator = timerList.iterator();
                        while (iterator.hasNext()) {
                            TimerWithIdLong t = iterator.next();
                            if(t.id.equals(tmpStock.getId())) {
                                t.timer.cancel();
                                t.timer.purge();
                                t.task.cancel();
                                t.isRunned = true;
                                iterator.remove();
                            }
                        }
                        final Timer timer = new Timer();
                        TimerTask task = new TimerTask() {
                            public void run() {
                                // Works on a copy of timerList; the notify broadcast goes out for
                                // this id's entry and any entry not yet run, but every listed item
                                // is removed below.
                                for (TimerWithIdLong item : new ArrayList<>(timerList)) {
                                    try {
                                        if (item.id.equals(tmpStock.getId()) || !item.isRunned) {

                                            final Intent intent = new Intent();

                                            intent.putExtra("getData", true);
                                            intent.putExtra("notify", true);
                                            salesNotificationsChangeObservable.notifyListeners(0, true, "notifyAdapterChange_tabs_monitor_main", intent);
                                            item.isRunned = true;
                                        }
                                        activity.runOnUiThread(new Runnable() {
                                            @Override
                                            public void run() {
                                                // Each entry's stock is looked up by id in the order
                                                // and removed on the UI thread, whatever its flag.
                                                remove(order.getStockById(item.id));
                                            }
                                        });
                                    }catch (Exception e){
                                        item.isRunned=true;
                                    }
                                }
                                // Posted after all the removes from this thread, so the UI thread
                                // runs them first and then refreshes once.
                                activity.runOnUiThread(new Runnable() {
                                    @Override
                                    public void run() {
                                        notifyDataSetChanged();

                                    }
                                });
                                // Clears entries of every id, including ones cancelled by other
                                // taps, since their items were just removed.
                                timerList.clear();
                            }
                        };

                        timer.schedule(task, refreshTaskDelay);  // delay
                        timerList.add(new TimerWithIdLong(timer,tmpStock.getId(),task));
                    } catch (Exception e) {
                    }


                }

                // Drops this id's timers, brings back the quantity and sends paused=false; the row
                // stays in the list.
                @Override
                public void ErrorAction(String result) {

                    Iterator<TimerWithIdLong> iterator = timerList.iterator();
                    while (iterator.hasNext()) {
                        TimerWithIdLong t = iterator.next();
                        if(t.id.equals(tmpStock.getId())) {
                            t.timer.cancel();
                            t.timer.purge();
                            t.task.cancel();
                            t.isRunned = true;
                            iterator.remove();
                        }
                    }
                    progressBar.setVisibility(View.GONE);
                    tv.setVisibility(View.VISIBLE);

                    final Intent intent = new Intent();
                    intent.putExtra("workingNpause", true);
                    intent.putExtra("paused", false);
                    intent.setAction("com.weltetia.ysandroid.MESSAGE_FROM_ADAPTER");
                    salesNotificationsChangeObservable.notifyListeners(0, true, "getInfoTaskOrderMonitor", intent);
                }


            });
            // Runs on the thread pool, so removal requests for several rows can be in flight
            // together.
            RemoveOrderItems.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR,0L, stockID, stockOBJ, sbStkIdNumb, ((long) order.getOrder_status()), sbStkStatus, sbStkVal2, 0L, 0L);

        }


        private void stopDragging ( int pos){

        }

        private void startDragging ( int pos){
        }


        private void runYourFunction () {
        }

        /**
         * Lists one item's modifiers: name and, when non-zero, quantity, both 2 sp below the
         * minimum goods font; rows inflate through the outer adapter's context.
         */
        public class commentsArrayAdapter extends RecyclerView.Adapter<commentsArrayAdapter.ViewHolder> {
            private final List<stock_item.stock_item_comment> comments;
            private final Context context2;

            LayoutInflater inflater;

            // data is passed into the constructor
            public commentsArrayAdapter(Context context, int tab, ArrayList<stock_item.stock_item_comment> data1) {
                this.context2 = context;
                this.comments = data1;
            }

            // inflates the row layout from xml when needed
            @Override
            public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
                View view = LayoutInflater.from(getContext()).inflate(R.layout.listview_basic_left_qunaity, parent, false);
                return new ViewHolder(view);
            }

            // binds the data to the TextView in each row
            @Override
            public void onBindViewHolder(ViewHolder holder, int position) {
                // Reads from holder.getAdapterPosition() for each field rather than the position
                // argument.
                holder.commentName.setText(comments.get(holder.getAdapterPosition()).getName());
                holder.commentName.setTextSize(GlobalSettings.OrderMonitorSettings.getMinGoodsFont() - 2);
                if (comments.get(holder.getAdapterPosition()).getQuantity() != 0) {
                    String qv = String.valueOf((int) comments.get(holder.getAdapterPosition()).getQuantity());
                    holder.commentQ.setText(qv);
                    holder.commentQ.setTextSize(GlobalSettings.OrderMonitorSettings.getMinGoodsFont() - 2);
                } else {
                    holder.commentQ.setVisibility(View.GONE);
                }


            }

            // total number of rows
            @Override
            public int getItemCount() {
                // A null modifier list counts as zero rows.
                return comments==null?0:comments.size();
            }


            // stores and recycles views as they are scrolled off screen
            public class ViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener {
                TextView commentName;
                TextView commentQ;


                ViewHolder(View itemView) {
                    super(itemView);
                    // text1 holds the modifier name and text2 its quantity.
                    commentName = itemView.findViewById(R.id.text1);
                    commentQ = itemView.findViewById(R.id.text2);
                }

                @Override
                public void onClick(View view) {

                }

                }
            }



    public interface ItemClickListener{
        void onItemClick(View view,int position);
    }
}
