/*
 * Shows two tabs, fiscal and POS, with pages from FragmentAdapter in a ViewPager. The caller gets
 * back the chosen device code. The activity passes itself to the adapter and implements
 * OnDeviceSelectedListener. onDeviceSelected adds the code to the launching intent, returns it
 * with RESULT_OK and closes the screen.
 */
package com.weltetia.notificationicon.Activities;

import android.content.Intent;
import android.os.Bundle;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.viewpager.widget.ViewPager;

import com.google.android.material.tabs.TabLayout;
import com.weltetia.notificationicon.Adapters.FragmentAdapter;
import com.weltetia.notificationicon.OnDeviceSelectedListener;
import com.weltetia.notificationicon.R;

public class DeviceTypeActivity extends AppCompatActivity implements OnDeviceSelectedListener
{
    Toolbar toolbar;
    TabLayout tabLayout;
    ViewPager viewPager;
    FragmentAdapter fragmentAdapter;

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_device_type);

        //Assign variable
        toolbar = findViewById(R.id.toolbar1);
        tabLayout = findViewById(R.id.tab_layout1);
        viewPager = findViewById(R.id.pager1);

        setTitle(R.string.title_select_printer_type);
        //add the tabs
        tabLayout.addTab(tabLayout.newTab().setText(R.string.printer_type_fiscal));
        tabLayout.addTab(tabLayout.newTab().setText(R.string.printer_type_pos));

        // The adapter below is built from getTabCount, so both tabs must be added before it. Here
        // that gives two pages; tabs added later would have no page.
        tabLayout.setTabGravity(TabLayout.GRAVITY_FILL);
        //Initialize adapter
        fragmentAdapter = new FragmentAdapter(getSupportFragmentManager(),
                DeviceTypeActivity.this, tabLayout.getTabCount());
        //set adapter
        viewPager.setAdapter(fragmentAdapter);
        //keep tabs and pages in sync
        viewPager.addOnPageChangeListener(new TabLayout.TabLayoutOnPageChangeListener(tabLayout));
        tabLayout.setOnTabSelectedListener(
                new TabLayout.OnTabSelectedListener()
                {
                    @Override
                    public void onTabSelected(TabLayout.Tab tab)
                    {
                        //Set current item
                        viewPager.setCurrentItem(tab.getPosition());
                    }

                    @Override
                    public void onTabUnselected(TabLayout.Tab tab)
                    {

                    }

                    @Override
                    public void onTabReselected(TabLayout.Tab tab)
                    {

                    }
                }
        );

    }

    @Override
    public void onDeviceSelected(int result)
    {
        // Reuses the launching intent, so the caller gets back its own extras as well as the new
        // code.
        Intent myIntent = getIntent();
        myIntent.putExtra("DeviceCode", result);
        // Writes the index back under its own key. If the caller sent none, the result still
        // carries the key, with the value -1.
        myIntent.putExtra("SelectedDeviceIndex", myIntent.getIntExtra("SelectedDeviceIndex", -1));
        this.setResult(RESULT_OK, myIntent);
        this.finish();
    }
}
