package com.weltetia.notificationicon.Adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import com.weltetia.notificationicon.DeviceItemData;
import com.weltetia.notificationicon.R;

import java.util.ArrayList;

/**
 * One row per device item. The resource id 0 is unused because getView inflates view_fiscal_device
 * itself.
 */
public class DeviceItemAdapter extends ArrayAdapter<DeviceItemData> {
    public DeviceItemAdapter(Context context, ArrayList<DeviceItemData> deviceItems) {
        super(context, 0, deviceItems);
    }
    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        // Get the data item for this position
        DeviceItemData devItem = getItem(position);
        // Check if an existing view is being reused, otherwise inflate the view
        if (convertView == null) {
            convertView = LayoutInflater.from(getContext()).inflate(R.layout.view_fiscal_device, parent, false);
        }
        // Lookup view for data population
        TextView tvDeviceName = convertView.findViewById(R.id.item_fiscal);
        // The device code travels as the view's tag. It is set on every bind, so a recycled row
        // never keeps a previous item's code.
        tvDeviceName.setTag(devItem.getDeviceCode());
        tvDeviceName.setText(devItem.getDeviceName());
        // Return the completed view to render on screen
        return convertView;
    }
}
