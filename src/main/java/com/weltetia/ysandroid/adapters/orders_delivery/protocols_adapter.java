/*
 * Shows each protocol as one text row in a list. Active protocols get the ys_orange background and
 * all others get ys_text. Rows are inflated once and then reused.
 */
package com.weltetia.ysandroid.adapters.orders_delivery;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import com.weltetia.ysandroid.R;
import com.weltetia.ysandroid.data_types.orders_delivery.protocol_data;

import java.util.List;

public class protocols_adapter extends ArrayAdapter<protocol_data> {

    public protocols_adapter(Context context, List<protocol_data> values)
    {
        super(context, 0, values);
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent)
    {
        // A recycled row is reused as is; only its text and background are reset below.
        if (convertView == null)
            convertView = LayoutInflater.from(getContext()).inflate(R.layout.order_protocols_adapter, parent, false);

        protocol_data protInfo = getItem(position);

        ((TextView)convertView.findViewById(R.id.order_protocol_adapter_text)).setText(String.valueOf(protInfo.getProtocol()));
        // Both branches set the background, so a recycled row never keeps the colour of the row it
        // showed before.
        if(protInfo.isActive())
            convertView.setBackgroundColor(convertView.getResources().getColor(R.color.ys_orange));
        else
            convertView.setBackgroundColor(convertView.getResources().getColor(R.color.ys_text));

        return convertView;
    }
}
