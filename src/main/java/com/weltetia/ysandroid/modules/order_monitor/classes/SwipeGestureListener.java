/*
 * Turns a horizontal fling into a left or right swipe callback; subclasses override onSwipeRight
 * and onSwipeLeft, which do nothing here.
 */
package com.weltetia.ysandroid.modules.order_monitor.classes;

import android.view.GestureDetector;
import android.view.MotionEvent;

public  class SwipeGestureListener extends GestureDetector.SimpleOnGestureListener {

    /**
     * Distance in pixels between the fling's down and up events; velocity in pixels per second as
     * GestureDetector reports it.
     */
    private static final int SWIPE_MIN_DISTANCE = 120;
    private static final int SWIPE_THRESHOLD_VELOCITY = 200;

    @Override
    public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
        float diffX = e2.getX() - e1.getX();
        float diffY = e2.getY() - e1.getY();

        // Mostly vertical flings fall through and return false. For example, diffX -150, diffY 40
        // and velocityX -500 pass both limits and call onSwipeLeft.
        if (Math.abs(diffX) > Math.abs(diffY)) {
            if (Math.abs(diffX) > SWIPE_MIN_DISTANCE && Math.abs(velocityX) > SWIPE_THRESHOLD_VELOCITY) {
                if (diffX > 0) {
                    onSwipeRight();
                } else {
                    onSwipeLeft();
                }
                return true;
            }
        }

        return false;
    }

    public void onSwipeRight() {}

    public void onSwipeLeft() {}
}
