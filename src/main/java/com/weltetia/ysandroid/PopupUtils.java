package com.weltetia.ysandroid;

import android.app.Activity;
import android.content.Context;
import android.graphics.Color;
import android.os.Handler;
import android.os.Looper;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.PopupWindow;
import android.widget.TextView;

/**
 * Shows a short message in a popup over the given view for a while, then closes it and runs the
 * given action on the UI thread.
 */
public class PopupUtils
{
    private PopupWindow popupWindow = null;

    public void showPopup(final Activity activity, final Context context, final View parentView, final String message, final int durationMs, final Runnable afterAction)
    {
        activity.runOnUiThread(new Runnable()
        {
            @Override
            public void run()
            {
                TextView messageView = new TextView(context);
                messageView.setText(message);
                messageView.setTextSize(22);
                messageView.setTextColor(Color.WHITE);
                messageView.setBackgroundColor(Color.parseColor("#CC000000"));
                messageView.setGravity(Gravity.CENTER);
                messageView.setPadding(40, 40, 40, 40);

                popupWindow = new PopupWindow(messageView, ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
                popupWindow.setAnimationStyle(R.style.PopupAnimation);
                try
                {
                    popupWindow.showAtLocation(parentView, Gravity.CENTER, 0, 0);
                }
                catch (Exception ignored)
                {
                    // The window of the view is gone; the action still runs.
                }

                new Handler(Looper.getMainLooper()).postDelayed(new Runnable()
                {
                    @Override
                    public void run()
                    {
                        if (popupWindow != null && popupWindow.isShowing())
                            popupWindow.dismiss();

                        if (afterAction != null)
                            afterAction.run();
                    }
                }, durationMs);
            }
        });
    }
}
