/*
 * Feeds a ViewPager with ready-made grid views. instantiateItem attaches the grid at a position to
 * the pager and returns the grid itself as the page key. destroyItem detaches it, and
 * getItemPosition makes every page be rebuilt after notifyDataSetChanged.
 */
package com.weltetia.ysandroid.modules.sale.adapters;

import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.leanback.widget.HorizontalGridView;
import androidx.viewpager.widget.PagerAdapter;

import java.util.ArrayList;
import java.util.List;

/**
 * One pager page per grid. The list handed to addGridData is kept, not copied, so the fragment's
 * clear of its list followed by notifyDataSetChanged empties the pager.
 */
public class SalePagerAdapter extends PagerAdapter
{
    private List<HorizontalGridView> gridData = new ArrayList<>();

    public void addGridData(List<HorizontalGridView> data)
    {
        this.gridData = data;
        notifyDataSetChanged();
    }

    public List<HorizontalGridView> getGridData()
    {
        return gridData;
    }

    @Override
    public int getCount()
    {
        return gridData.size();
    }

    @Override
    public boolean isViewFromObject(@NonNull View view, @NonNull Object object)
    {
        // Holds because instantiateItem returns the grid view itself as the page object.
        return view == object;
    }

    @NonNull
    @Override
    public Object instantiateItem(@NonNull ViewGroup container, int position)
    {
        HorizontalGridView grid = gridData.get(position);
        // A grid can still be attached to an earlier parent after a reload. addView throws
        // IllegalStateException for a view that already has a parent, so the grid is detached
        // first.
        if (grid.getParent() instanceof ViewGroup)
            ((ViewGroup) grid.getParent()).removeView(grid);
        container.addView(grid);
        return grid;
    }

    @Override
    public void destroyItem(@NonNull ViewGroup container, int position, @NonNull Object object)
    {
        container.removeView((View) object);
    }

    @Override
    public int getItemPosition(@NonNull Object object)
    {
        // Pages are rebuilt on every reload, so old page views are always dropped.
        return POSITION_NONE;
    }
}
