/*
 * Same height-following logic as DynamicHeightViewPager. measureCurrentView records a page and
 * requests layout, and onMeasure sizes the pager to that page's unbounded height plus 20 pixels of
 * padding.
 */
package com.weltetia.ysandroid.modules.sale.fragments;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewpager.widget.ViewPager;

public class DynamicHeightViewPagerStocks extends ViewPager {

    private View mCurrentView;

    public DynamicHeightViewPagerStocks(@NonNull Context context) {
        super(context);
    }

    public DynamicHeightViewPagerStocks(@NonNull Context context, @Nullable AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    public void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);

        //measure current view only
        if (mCurrentView != null) {
            mCurrentView.measure(widthMeasureSpec,
                    MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED));
            int h = mCurrentView.getMeasuredHeight();
            // Here the zero floor is applied after the padding is added: a page measured at 0
            // gives 20, and one measured at 300 gives 320.
            final int height = Math.max(0, h + 10 + 10); // keep minimum height visible all time.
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
