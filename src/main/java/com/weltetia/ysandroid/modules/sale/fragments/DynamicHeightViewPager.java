/*
 * ViewPager whose height follows the page handed to measureCurrentView rather than its normal
 * measurement. That call stores the view and requests layout. onMeasure then measures the view
 * with unbounded height and fixes the pager to that height plus padding.
 */
package com.weltetia.ysandroid.modules.sale.fragments;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewpager.widget.ViewPager;

public class DynamicHeightViewPager extends ViewPager {

    private View mCurrentView;

    public DynamicHeightViewPager(@NonNull Context context) {
        super(context);
    }

    public DynamicHeightViewPager(@NonNull Context context, @Nullable AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    public void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // This first pass lets ViewPager measure its children, and its result stands while no
        // current view is set.
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);

        //measure current view only
        if (mCurrentView != null) {
            mCurrentView.measure(widthMeasureSpec,
                    MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED));
            int h = Math.max(0, mCurrentView.getMeasuredHeight()); // keep minimum height visible all time.
            // Adds 10 pixels above and below, so a page measured at 300 gives an exact pager
            // height of 320.
            final int height = h + 10 + 10;
            heightMeasureSpec = MeasureSpec.makeMeasureSpec(height, MeasureSpec.EXACTLY);
            super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        }
        return;
    }

    public void measureCurrentView(View currentView) {
        mCurrentView = currentView;
        requestLayout();
    }
}
