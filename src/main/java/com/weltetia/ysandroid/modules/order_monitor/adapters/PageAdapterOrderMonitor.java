/*
 * Supplies the fragments for a ViewPager2 with a tab count fixed at construction. Each position
 * maps to one of three tab fragments, but only if the matching status number is in activeStatuses;
 * otherwise the switch falls through to the next status. Every tab gets the isFromSalls flag, and
 * only the third tab also gets the order and notification ids.
 */
package com.weltetia.ysandroid.modules.order_monitor.adapters;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.lifecycle.Lifecycle;
import androidx.viewpager2.adapter.FragmentStateAdapter;

import com.weltetia.ysandroid.modules.order_monitor.Tab1;
import com.weltetia.ysandroid.modules.order_monitor.Tab2;
import com.weltetia.ysandroid.modules.order_monitor.Tab3;

import java.util.ArrayList;
import java.util.List;

public class PageAdapterOrderMonitor extends FragmentStateAdapter {

    private List<Fragment> fragmentList;
    private final androidx.fragment.app.FragmentManager ffm;
    int mNoOfTabs;
    ArrayList<Integer> activeStatuses;
    Boolean isFromSalls;
    long order_id = 0;
    int notification_id = 0;

    /**
     * Stores everything the tabs will need; order_id and notification_id are used only when the
     * third tab is created.
     */
    public PageAdapterOrderMonitor(androidx.fragment.app.FragmentManager fm, Lifecycle lifecycle, int NumOfTabs, ArrayList<Integer> activeStatuses, boolean isFromSalls, long order_id, int notification_id) {
        super(fm, lifecycle);
        this.ffm = fm;
        this. mNoOfTabs = NumOfTabs;
        this.activeStatuses = activeStatuses;
        this.isFromSalls = isFromSalls;
        this.order_id = order_id;
        this.notification_id = notification_id;
    }

    /**
     * This method should create a new Fragment for a given position.
     * <p>
     * If the status for the requested position is not active, the next active status is used.
     *
     * @param position The position of the Fragment that should be created.
     */
    @Override
    public Fragment createFragment(int position) {
        // The cases have no break, so a missing status falls through to the next case. With
        // activeStatuses [1, 2], position 0 finds no 0, drops into case 1 and returns Tab2. With
        // [0, 1], position 2 finds no 2 and reaches default, which returns null.
        switch (position) {

            case 0:
                // Linear scan over the status list: its order does not matter, and duplicates only
                // stop the scan earlier.
                for (int i = 0; i< activeStatuses.size(); i++) {
                    if (activeStatuses.get(i) == 0) {
                        return new Tab1(isFromSalls);
                    }
                }
            case 1:
                for (int i = 0; i< activeStatuses.size(); i++) {
                    if (activeStatuses.get(i) == 1) {
                        return new Tab2(isFromSalls);
                    }
                }
            case 2:
                for (int i = 0; i< activeStatuses.size(); i++) {
                    if (activeStatuses.get(i) == 2) {
                        return new Tab3(isFromSalls, order_id, notification_id);
                    }
                }
            default:
                return null;
        }
    }

    public int getCount() {
        return mNoOfTabs;
    }

    @Override
    public int getItemCount() {
        return mNoOfTabs;
    }

}
