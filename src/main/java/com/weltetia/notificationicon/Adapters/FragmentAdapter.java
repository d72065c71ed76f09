/*
 * Supplies the pages of a tabbed pager. Position 0 is a FiscalDevicesFragment and position 1 is a
 * POSDevicesFragment. Each fragment gets a device list built from nested string-array resources,
 * with every inner array becoming one DeviceItemData. The page count is whatever the caller passes
 * in, and positions other than 0 and 1 yield null.
 */
package com.weltetia.notificationicon.Adapters;

import android.content.Context;
import android.content.res.Resources;
import android.content.res.TypedArray;
import android.util.Log;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentStatePagerAdapter;

import com.weltetia.notificationicon.DeviceItemData;
import com.weltetia.notificationicon.Fragments.FiscalDevicesFragment;
import com.weltetia.notificationicon.Fragments.POSDevicesFragment;
import com.weltetia.notificationicon.R;

import java.util.ArrayList;

public class FragmentAdapter extends FragmentStatePagerAdapter {
    /**
     * This is the number of pages reported to the pager, fixed at construction.
     */
    private final int TabCount;
    private final Context context;

    public FragmentAdapter(FragmentManager fm, Context context, int TabCount) {
        super(fm);
        this.context = context;
        this.TabCount = TabCount;
    }

    @Override
    public Fragment getItem(int position) {
        // A new fragment is built on each call, so its device list is read from resources again
        // whenever the pager recreates a page.
        switch (position) {
            case 0: return new FiscalDevicesFragment(getFiscalDeviceList());
            case 1: return new POSDevicesFragment(getPOSDeviceList());
            default: return null;
        }
    }

    @Override
    public int getCount() {
        return TabCount;
    }

    // Здесь е списъка с фискалните устройства(принтери)
    private ArrayList<DeviceItemData> getFiscalDeviceList() {
        ArrayList<DeviceItemData> deviceItems = new ArrayList<>();

        try {
            Resources res = context.getResources();
            // Each entry of this outer array points to another string array that describes one
            // fiscal device.
            TypedArray deviceArray = res.obtainTypedArray(R.array.devices_fiscal_array);

            for (int i = 0; i < deviceArray.length(); i++) {
                // An entry that is not a resource reference gives the default 0 and is skipped.
                // For example, three entries with a plain string in the middle yield two items.
                int id = deviceArray.getResourceId(i, 0);
                if (id > 0) {
                    deviceItems.add(new DeviceItemData(context, res.getStringArray(id)));
                }
            }

            // The TypedArray is released here once reading ends and must not be used afterwards.
            deviceArray.recycle();

            return deviceItems;
        } catch (Exception e) {
            // On any failure the partial list is dropped and the method returns null, so the
            // fragment receives null.
            Log.d("GlobalSettings", "getFiscalDeviceList: " + e.getMessage());
        }

        return null;
    }

    // Здесь е списъка с POS(терминали) устройства
    private ArrayList<DeviceItemData> getPOSDeviceList() {
        ArrayList<DeviceItemData> deviceItems = new ArrayList<>();

        try {
            Resources res = context.getResources();
            // The same nested-array reading as the fiscal list is applied here to the POS device
            // resources.
            TypedArray deviceArray = res.obtainTypedArray(R.array.devices_pos_array);

            for (int i = 0; i < deviceArray.length(); i++) {
                int id = deviceArray.getResourceId(i, 0);
                if (id > 0) {
                    deviceItems.add(new DeviceItemData(context, res.getStringArray(id)));
                }
            }

            deviceArray.recycle();

            return deviceItems;
        } catch (Exception e) {
            Log.d("GlobalSettings", "getPOSDeviceList: " + e.getMessage());
        }

        return null;
    }
}
