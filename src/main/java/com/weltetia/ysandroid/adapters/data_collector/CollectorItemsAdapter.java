/*
 * Shows collected items as quantity, name and barcode rows and passes a long-pressed item to a
 * caller-supplied callback. getView stores each row's position as the view tag, and onLongClick
 * reads a tag back to find the item. Items with unknown stock get their name in red.
 */
package com.weltetia.ysandroid.adapters.data_collector;

import android.content.Context;
import android.graphics.Color;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.weltetia.ysandroid.R;
import com.weltetia.ysandroid.data_types.data_collector.CollectedItem;
import com.weltetia.ysandroid.interfaces.ICallBack_Object;

import java.util.List;

public class CollectorItemsAdapter extends ArrayAdapter<CollectedItem> implements View.OnLongClickListener {
    /**
     * May be null, and then long presses are not consumed.
     */
    private final ICallBack_Object<CollectedItem> longClickAction;

    public CollectorItemsAdapter(@NonNull Context context,
                                 List<CollectedItem> items,
                                 ICallBack_Object<CollectedItem> longClickAction) {

        super(context, 0, items);
        this.longClickAction = longClickAction;
    }

    @NonNull
    @Override
    public View getView(int position, @Nullable View convertView, @NonNull ViewGroup parent) {

        if (convertView == null) {
            convertView = LayoutInflater.from(getContext()).inflate(R.layout.collector_items_adapter, parent, false);
            // The long-click listener is attached only when a row is first inflated, because
            // recycled rows already carry it.
            View mainLayout = convertView.findViewById(R.id.collector_item_main);
            mainLayout.setOnLongClickListener(this);
        }

        CollectedItem item = getItem(position);
        if (item == null)
            return convertView;

        TextView tvQuantity = convertView.findViewById(R.id.collector_item_quantity);
        TextView tvItemName = convertView.findViewById(R.id.collector_item_name);
        TextView tvBarcode = convertView.findViewById(R.id.collector_item_barcode);

        tvBarcode.setText(String.valueOf(item.getBarcode()));
        tvItemName.setText(String.valueOf(item.getName()));
        tvQuantity.setText(String.valueOf(item.getQuantity()));

        // An empty name hides the name view, so the row shrinks to quantity and barcode.
        tvItemName.setVisibility(tvItemName.getText().equals("") ? View.GONE : View.VISIBLE);

        if (item.isUnknownStock())
            tvItemName.setTextColor(Color.RED);
        else
            tvItemName.setTextColor(Color.BLACK);

        // The position is set again on every bind, so a recycled row points at its current item
        // and not the one it showed first.
        convertView.setTag(position);

        return convertView;
    }

    @Override
    public boolean onLongClick(View view) {
        if (longClickAction != null) {
            // The tag is cast to int, and the callback gets the item at that position. Returning
            // true consumes the press so no ordinary click follows.
            longClickAction.CallMe(getItem((int) view.getTag()));
            return true;
        }

        return false;
    }
}
