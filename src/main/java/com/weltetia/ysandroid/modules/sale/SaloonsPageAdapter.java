/*
 * Supplies one SaloonFragment per saloon to a view pager, titled with the saloon's name and built
 * with its tables and the current settings mode. When a page becomes primary, the adapter records
 * that saloon's id and name in SellData.
 */
package com.weltetia.ysandroid.modules.sale;

import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentStatePagerAdapter;

import com.weltetia.ysandroid.id_name_pair;

import java.util.ArrayList;

class SaloonsPageAdapter extends FragmentStatePagerAdapter {
    private ArrayList<id_name_pair> data;
    private int isSettings;

    public SaloonsPageAdapter(FragmentManager fm) {
        super(fm);
    }

    /**
     * Must be called before the pager queries the adapter, since getCount reads the list. The list
     * is kept as passed, so it must not be changed without notifying the adapter.
     */
    public void setSaloons(ArrayList<id_name_pair> data, int isSettings) {
        this.data = data;
        this.isSettings = isSettings;
    }

    @Override
    public void setPrimaryItem(@NonNull ViewGroup container, int position,
                               @NonNull Object object) {
        // Runs whenever the pager settles on a page, keeping SellData's active saloon in step with
        // the visible tab.
        SellData.ActiveSallonId = data.get(position).getId();
        SellData.activeSaloonName = data.get(position).getName();
        super.setPrimaryItem(container, position, object);
    }

    @Override
    public Fragment getItem(int position) {
        // Each call builds a new fragment. The state adapter may destroy and recreate fragments as
        // pages scroll away and back.
        return new SaloonFragment(data.get(position).getId(), isSettings, data.get(position).getTablesData());
    }

    @Override
    public int getCount() {
        return data.size();
    }

    @Override
    public CharSequence getPageTitle(int position) {
        return data.get(position).getName();
    }
}
