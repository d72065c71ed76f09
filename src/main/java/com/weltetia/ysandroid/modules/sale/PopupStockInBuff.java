/*
 * Shows a popup over the sale screen with one buffer item's name, its quantity times unit price,
 * the line total and its comments. showPopup dims the screen with an overlay added to the
 * activity's content view, anchors the window below the given view and schedules an automatic
 * close after 20 seconds. The OK button, a touch outside the window and the timer all go through
 * cancelPopup, which dismisses the window and removes the pending timer callback. Dismissing the
 * window in turn hides the overlay.
 */
package com.weltetia.ysandroid.modules.sale;

import android.app.Activity;
import android.content.Context;
import android.graphics.Color;
import android.os.Build;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.weltetia.ysandroid.R;
import com.weltetia.ysandroid.application.GlobalFuncs;
import com.weltetia.ysandroid.application.GlobalSettings;
import com.weltetia.ysandroid.application.models.CommentsData;
import com.weltetia.ysandroid.application.models.SellBuffData;
import com.weltetia.ysandroid.modules.sale.adapters.CommentsInBuffAdapter;

import java.text.DecimalFormat;
import java.util.ArrayList;

public class PopupStockInBuff
{
    /**
     * These fields hold the latest popup and its timer, so each showPopup call replaces them and
     * cancelPopup acts on the latest one.
     */
    private Handler timerHandler = null;
    private Runnable timerRunnable = null;
    private PopupWindow popupWindow = null;

    /**
     * context must be an Activity, because it is cast to reach the window's content view, and the
     * call must run on a thread with a Looper for the Handler below.
     */
    public void showPopup(Context context, View layout, SellBuffData item, ArrayList<CommentsData> buffComments)
    {

        LayoutInflater inflater = LayoutInflater.from(context);
        View popupView = inflater.inflate(R.layout.popup_stock_in_buff, null);

        // Create a shadow overlay view
        View shadowOverlay = new View(context);
        shadowOverlay.setBackgroundColor(Color.parseColor("#80000000")); // Semi-transparent black

        // Add the shadow overlay to the main content view
        ViewGroup mainContent = ((Activity) context).getWindow().getDecorView().findViewById(android.R.id.content);
        mainContent.addView(shadowOverlay);

        // Set elevation for shadow effect on the popup view
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            popupView.setElevation(10);
        }

        // qf shows up to three decimals and drops trailing zeros, while cf always shows two; for
        // quantity 1.5 and price 2.4 the line reads "1.5 x 2.40" and the total of 3.6 prints as
        // "3.60".
        DecimalFormat qf = new DecimalFormat("#.###");
        DecimalFormat cf = new DecimalFormat("0.00");

        double bprice = item.getPrice() * item.getQuantity();
        bprice = GlobalFuncs.round(bprice, 2);

        TextView nameTextView = popupView.findViewById(R.id.popup_message);

        TextView priceTextView = popupView.findViewById(R.id.sell_buff_price);
        TextView totalPriceTextView = popupView.findViewById(R.id.sell_buff_total_price);
        ListView commentsListView = popupView.findViewById(R.id.comments);
        LinearLayout okButton = popupView.findViewById(R.id.ok_button);
        nameTextView.setText(item.getName());
        priceTextView.setText(qf.format(item.getQuantity()).trim() + " x " + cf.format(item.getPrice()).trim() + " " + GlobalSettings.ysApp.getValutaInfo().Sign);
        totalPriceTextView.setText(cf.format(bprice) + " " + GlobalSettings.ysApp.getValutaInfo().Sign);

        CommentsInBuffAdapter adapter = new CommentsInBuffAdapter(context, buffComments);
        commentsListView.setAdapter(adapter);

        okButton.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                cancelPopup();
            }
        });

        // Create the popup window with dynamic height
        popupWindow = new PopupWindow(popupView, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
        popupWindow.setAnimationStyle(R.style.PopupAnimation);
        // Outside touches must be enabled so the interceptor below receives ACTION_OUTSIDE events.
        popupWindow.setOutsideTouchable(true);

        // Dismiss listener to hide the shadow overlay
        popupWindow.setOnDismissListener(new PopupWindow.OnDismissListener()
        {
            @Override
            public void onDismiss()
            {
                shadowOverlay.setVisibility(View.GONE);
            }
        });

        // Calculate the height of the popup based on comments
        int height = 500;
        int layout_height = layout.getHeight() / 3;
        height += layout_height;
        for (int i = 0; i < adapter.getCount(); i++)
            height += 100;

        popupWindow.setHeight(height);

        popupWindow.setTouchInterceptor(new View.OnTouchListener()
        {
            @Override
            public boolean onTouch(View v, MotionEvent event)
            {
                if (event.getAction() == MotionEvent.ACTION_OUTSIDE)
                {
                    cancelPopup();
                    // Returning true consumes the outside touch after closing; any other touch is
                    // left to the popup's own views.
                    return true;
                }

                return false;
            }
        });

        // Show the popup window anchored to the given view
        popupWindow.showAsDropDown(layout);

        // The no-argument Handler posts to the calling thread's looper, so the automatic close
        // runs on that thread.
        timerHandler = new Handler();
        timerRunnable = new Runnable()
        {
            @Override
            public void run()
            {
                cancelPopup();
            }
        };
        timerHandler.postDelayed(timerRunnable, 20000); // 20 seconds
    }

    /**
     * Removing the callback stops the timer from firing after a manual close; if showPopup never
     * ran, both checks skip and nothing happens.
     */
    private void cancelPopup()
    {
        if (popupWindow != null)
            popupWindow.dismiss();

        if (timerHandler != null && timerRunnable != null)
            timerHandler.removeCallbacks(timerRunnable);
    }
}
