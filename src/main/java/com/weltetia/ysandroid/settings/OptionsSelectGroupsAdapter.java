/*
 * Pager adapter with one page per PageData. getItem passes the page's data through
 * DummyOptionsHelper's static slot instead of fragment arguments. setGroupsData must run before
 * the pager calls getCount or getPageTitle.
 */
package com.weltetia.ysandroid.settings;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentStatePagerAdapter;

import com.weltetia.ysandroid.global_threads.PageData;
import com.weltetia.ysandroid.settings.module.sale.SaleActiveGroupsFragment;

import java.util.ArrayList;

public class OptionsSelectGroupsAdapter extends FragmentStatePagerAdapter 
{
	public OptionsSelectGroupsAdapter(FragmentManager fm) 
	{
		super(fm);
	}

	public void setGroupsData(ArrayList<PageData> data) { this.data = data; }
	
	@Override
    public Fragment getItem(int pos) 
	{
		// Set immediately before the fragment is constructed, so the slot holds this page's data
		// at that moment.
		DummyOptionsHelper.setPage_data(data.get(pos));
		return new SaleActiveGroupsFragment();
    }

	@Override 
	public int getCount() { return data.size(); }

	@Override
	public CharSequence getPageTitle(int position) { return data.get(position).getName(); }
	
	// --- members region --------------------------------------------
	private ArrayList<PageData> data;
}
