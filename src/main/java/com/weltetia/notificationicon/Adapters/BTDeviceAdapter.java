package com.weltetia.notificationicon.Adapters;

import android.content.Context;
import android.graphics.Color;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import com.weltetia.notificationicon.DeviceInfo;
import com.weltetia.notificationicon.R;

import java.util.ArrayList;

/**
 * One row per Bluetooth device. The resource id 0 passed to super is never used, because getView
 * inflates its own row layout.
 */
public class BTDeviceAdapter extends ArrayAdapter<DeviceInfo> {
    public BTDeviceAdapter(Context context, ArrayList<DeviceInfo> devices) {
        super(context, 0, devices);
    }
    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        // Get the data item for this position
        DeviceInfo user = getItem(position);
        // Check if an existing view is being reused, otherwise inflate the view
        if (convertView == null) {
            convertView = LayoutInflater.from(getContext()).inflate(R.layout.view_bluetooth_devices, parent, false);
        }
        // Lookup view for data population
        TextView tvName = (TextView) convertView.findViewById(R.id.view_bluetooth_devices_name);
        // Despite its name, this view shows the device's MAC address.
        TextView tvHome = (TextView) convertView.findViewById(R.id.view_bluetooth_devices_mac);
        TextView tvType = (TextView) convertView.findViewById(R.id.view_bluetooth_devices_type);

        // Populate the data into the template view using the data object
        tvName.setText(user.getBluetoothInfo().getName());
        tvHome.setText(user.getBluetoothInfo().getAddress());

        // Text and colour are reset on every call because rows are recycled. A device that is
        // neither POS nor FISCAL therefore gets an empty label in black, not the previous row's
        // label.
        int iTextColor = Color.BLACK;
        String strText = "";

        switch (user.getDeviceType()) {
            case POS:
                strText = convertView.getResources().getString(R.string.printer_type_pos);
                iTextColor = Color.rgb(0, 100, 0);
                break;
            case FISCAL:
                strText = convertView.getResources().getString(R.string.printer_type_fiscal);
                iTextColor = Color.parseColor("#76a9fc");
                break;
            default:
                break;
        }

        tvType.setText(strText);
        tvType.setTextColor(iTextColor);

        // Return the completed view to render on screen
        return convertView;
    }
}
