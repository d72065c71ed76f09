/*
 * Lets list items in a RecyclerView be swiped sideways and paints what sits behind the moving row.
 * getMovementFlags decides from the constructor flags and the current tab whether a row may be
 * swiped at all, and onChildDraw paints a blue background with one icon for a right swipe or a
 * green one with another icon for a left swipe. While a row is being drawn, listeners are notified
 * through salesNotificationsChangeObservable with the same intent each time. The class is abstract
 * because it leaves ItemTouchHelper's onSwiped to subclasses.
 */
package com.weltetia.ysandroid.modules.order_monitor.classes;

import android.content.Context;
import android.content.Intent;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.view.View;

import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.ItemTouchHelper;
import androidx.recyclerview.widget.RecyclerView;

import com.weltetia.ysandroid.R;
import com.weltetia.ysandroid.salesNotificationsChangeObservable;

public abstract class SwipeToDeleteCallback extends ItemTouchHelper.Callback {

    /**
     * One drawable shared by both swipe directions; its colour and bounds are reset on every frame
     * before drawing.
     */
    private final ColorDrawable mBackground;
    private final int backgroundColor , backgroundColorUndo;
    /**
     * CLEAR mode makes drawRect erase pixels to transparent instead of painting them.
     */
    private final Paint mClearPaint;
    private final Drawable deleteDrawable;
    private final Drawable undoDrawable;
    /**
     * Both icons are sized from deleteDrawable's intrinsic size, so undoDrawable is drawn at that
     * size too.
     */
    private final int intrinsicWidth;
    private final int intrinsicHeight;
    Context mContext;
    private final int flag_right , flag_left;
    /**
     * Can be changed later through setTab, and getMovementFlags reads it on each call, so the
     * change affects the next gesture.
     */
    private int tab;

    protected SwipeToDeleteCallback(Context mContext, int flag_right, int flag_left , int tab) {
        this.mContext = mContext;
        mBackground = new ColorDrawable();
        backgroundColor = Color.parseColor("#3F72AF");
        backgroundColorUndo = Color.parseColor("#00de7a");
        mClearPaint = new Paint();
        mClearPaint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.CLEAR));
        deleteDrawable = ContextCompat.getDrawable(this.mContext, R.drawable.lb_ic_fast_forward);
        undoDrawable = ContextCompat.getDrawable(this.mContext, R.drawable.ic_reply_white_36dp2);
        intrinsicWidth = deleteDrawable.getIntrinsicWidth();
        intrinsicHeight = deleteDrawable.getIntrinsicHeight();
        this.flag_right = flag_right;
        this.flag_left = flag_left;
        this.tab = tab;
    }
    public void setTab(int tab)
    {
        this.tab = tab;
    }
    @Override
    public int getMovementFlags(RecyclerView recyclerView, RecyclerView.ViewHolder viewHolder) {
        // Drag flags are always 0 and onMove returns false, so rows can only be swiped. A
        // flag_left of 1000 allows swiping only in the flag_right directions, whatever the tab. A
        // nonzero tab with flag_left equal to LEFT allows both directions. Any other case returns
        // 0, which turns swiping off for the row.
        if(flag_left == 1000)
            return makeMovementFlags(0, flag_right);
        if(tab != 0 && flag_left == ItemTouchHelper.LEFT)
            return makeMovementFlags(0, flag_left | flag_right);
        return 0;
    }

    @Override
    public boolean onMove(RecyclerView recyclerView, RecyclerView.ViewHolder viewHolder, RecyclerView.ViewHolder target) {
        return false;
    }

    @Override
    public void onChildDraw(Canvas c, RecyclerView recyclerView, RecyclerView.ViewHolder viewHolder,
                            float dX, float dY, int actionState, boolean isCurrentlyActive) {

        // The base call moves the item view by dX and dY; the background and icon are then drawn
        // on the canvas behind it.
        super.onChildDraw(c, recyclerView, viewHolder, dX, dY, actionState, isCurrentlyActive);
        View itemView = viewHolder.itemView;
        int itemHeight = itemView.getHeight();

        // A row that has snapped back and is no longer touched reaches here with dX 0; since dX is
        // not above 0, that case takes the else branch.
        boolean isCanceled = dX == 0f && !isCurrentlyActive;

        if (dX > 0) {
            if (isCanceled) {
                // Erases the strip uncovered by the swipe so no coloured background is left behind
                // the row.
                clearCanvas(c, itemView.getLeft() + dX, (float) itemView.getTop(), (float) itemView.getRight(), (float) itemView.getBottom());
                super.onChildDraw(c, recyclerView, viewHolder, dX, dY, actionState, isCurrentlyActive);
                return;
            }

            Intent i=   new Intent();
            i.putExtra("workingNpause", true);
            i.putExtra("paused", false);
            i.setAction("com.weltetia.ysandroid.MESSAGE_FROM_ADAPTER");
            salesNotificationsChangeObservable.notifyListeners(0, true, "getInfoTaskOrderMonitor", i);

            mBackground.setColor(backgroundColor);
            // The background covers the strip from the row's left edge to the point dX pixels to
            // its right.
            mBackground.setBounds(itemView.getLeft() + (int) dX, itemView.getTop(),
                    itemView.getLeft(), itemView.getBottom());
            mBackground.draw(c);

            // The icon is centred vertically. With a row 100 high and a 24x24 icon, top is 38
            // below the row top, the margin is 62, so the icon spans from left + 38 to left + 62,
            // leaving the same 38 px gap from the left edge as from the top.
            int deleteIconTop = itemView.getTop() + (itemHeight - intrinsicHeight) / 2;
            int deleteIconMargin = (itemHeight + intrinsicHeight) / 2;
            int deleteIconLeft = itemView.getLeft() + deleteIconMargin - intrinsicWidth;
            int deleteIconRight = itemView.getLeft() + deleteIconMargin;
            int deleteIconBottom = deleteIconTop + intrinsicHeight;

            deleteDrawable.setBounds(deleteIconLeft, deleteIconTop, deleteIconRight, deleteIconBottom);
            deleteDrawable.draw(c);

            super.onChildDraw(c, recyclerView, viewHolder, dX, dY, actionState, isCurrentlyActive);
        }
        else {
            // Listeners are notified here before the cancel check, so this branch notifies even
            // when the row has snapped back.
            Intent i=   new Intent();
            i.putExtra("workingNpause", true);
            i.putExtra("paused", false);
            i.setAction("com.weltetia.ysandroid.MESSAGE_FROM_ADAPTER");
            salesNotificationsChangeObservable.notifyListeners(0, true, "getInfoTaskOrderMonitor", i);

            if (isCanceled) {
                clearCanvas(c, itemView.getRight() + dX, (float) itemView.getTop(), (float) itemView.getRight(), (float) itemView.getBottom());
                super.onChildDraw(c, recyclerView, viewHolder, dX, dY, actionState, isCurrentlyActive);
                return;
            }


            mBackground.setColor(backgroundColorUndo);
            // Mirrors the right swipe: the strip runs from dX pixels left of the row's right edge
            // up to that edge.
            mBackground.setBounds(itemView.getRight() + (int) dX, itemView.getTop(),
                    itemView.getRight(), itemView.getBottom());
            mBackground.draw(c);

            int deleteIconTop = itemView.getTop() + (itemHeight - intrinsicHeight) / 2;
            // Unlike the right branch, the margin here is (height - iconHeight) / 2. With height
            // 100 and a 24x24 icon it is 38, so the icon spans from right - 62 to right - 38.
            int deleteIconMargin = (itemHeight - intrinsicHeight) / 2;
            int deleteIconLeft = itemView.getRight() - deleteIconMargin - intrinsicWidth;
            int deleteIconRight = itemView.getRight() - deleteIconMargin;
            int deleteIconBottom = deleteIconTop + intrinsicHeight;

            undoDrawable.setBounds(deleteIconLeft, deleteIconTop, deleteIconRight, deleteIconBottom);
            undoDrawable.draw(c);

            super.onChildDraw(c, recyclerView, viewHolder, dX, dY, actionState, isCurrentlyActive);
        }
    }

    /**
     * Besides erasing the area, each call sends the same notification as the draw branches.
     */
    private void clearCanvas(Canvas c, Float left, Float top, Float right, Float bottom) {
        c.drawRect(left, top, right, bottom, mClearPaint);
        Intent i=   new Intent();
        i.putExtra("workingNpause", true);
        i.putExtra("paused", false);
        i.setAction("com.weltetia.ysandroid.MESSAGE_FROM_ADAPTER");
        salesNotificationsChangeObservable.notifyListeners(0, true, "getInfoTaskOrderMonitor", i);
    }

    @Override
    public float getSwipeThreshold(RecyclerView.ViewHolder viewHolder) {
        // A row counts as swiped once it has moved 30% of its width; a shorter swipe snaps back.
        return 0.3f;
    }
}
