/*
 * Lists DeviceItemData items in the platform's one-line row layout, where each row shows the
 * item's toString() text.
 */
package com.weltetia.notificationicon.Adapters;

import android.content.Context;
import android.widget.ArrayAdapter;

import com.weltetia.notificationicon.DeviceItemData;

import java.util.ArrayList;

public class DeviceTypeAdapter extends ArrayAdapter<DeviceItemData> {
    public DeviceTypeAdapter(Context context, ArrayList<DeviceItemData> deviceItems) {
        super(context, android.R.layout.simple_list_item_1, deviceItems);
    }
}
