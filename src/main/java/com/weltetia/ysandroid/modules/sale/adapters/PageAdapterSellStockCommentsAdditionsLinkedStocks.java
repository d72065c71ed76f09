/*
 * Builds the ViewPager2 pages of the stock editor. The tabs list maps each page position to a tab
 * kind, and createFragment makes a new fragment for that kind whenever the adapter asks for the
 * page.
 */
package com.weltetia.ysandroid.modules.sale.adapters;

import androidx.annotation.NonNull;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.lifecycle.Lifecycle;
import androidx.viewpager2.adapter.FragmentStateAdapter;

import com.weltetia.ysandroid.application.models.GroupsDataServerB;
import com.weltetia.ysandroid.modules.sale.fragments.sell_additional_stocks_fragment;
import com.weltetia.ysandroid.modules.sale.fragments.sell_comments_fragment;

import java.util.ArrayList;

/**
 * Pages of the stock editor, one per tab: tab kind 0 shows the stock's comments (modifiers), tab
 * kind 1 its additions.
 */
public class PageAdapterSellStockCommentsAdditionsLinkedStocks extends FragmentStateAdapter {
    private final int count;
    /**
     * Must hold at least count entries, since createFragment indexes it by position up to count -
     * 1.
     */
    private final ArrayList<Integer> tabs;
    private final GroupsDataServerB stock;

    public PageAdapterSellStockCommentsAdditionsLinkedStocks(FragmentManager fm, Lifecycle lifecycle, int count, ArrayList<Integer> tabs, GroupsDataServerB stock) {
        super(fm, lifecycle);
        this.count = count;
        this.tabs = tabs;
        this.stock = stock;
    }

    @NonNull
    @Override
    public Fragment createFragment(int position) {
        // Any kind other than 1, not only 0, falls through to the comments page; the additions
        // page gets only the stock id while the comments page gets the whole stock.
        if (tabs.get(position) == 1)
            return new sell_additional_stocks_fragment(stock.getId());

        return new sell_comments_fragment(stock);
    }

    @Override
    public int getItemCount() {
        return count;
    }
}
