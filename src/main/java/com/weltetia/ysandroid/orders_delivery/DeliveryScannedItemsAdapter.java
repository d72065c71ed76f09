/*
 * Lists scanned delivery items as rows showing a 1-based row number, the barcode and the formatted
 * quantity. Its data comes straight from the caller's list object, not from the base ArrayAdapter
 * storage: super gets resource 0 and no items, while getCount, getItem and getView all read
 * itemList. Row views are recycled, and each row keeps a ViewHolder in its tag.
 */
package com.weltetia.ysandroid.orders_delivery;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import com.weltetia.ysandroid.R;
import com.weltetia.ysandroid.application.GlobalFuncs;

import java.util.ArrayList;

public class DeliveryScannedItemsAdapter extends ArrayAdapter {
    private final Context context;
    /**
     * Holds the caller's list itself, not a copy, so changes made by the caller or by clearData
     * are seen on both sides.
     */
    public final ArrayList<DeliveryScannedItem> itemList;

    public DeliveryScannedItemsAdapter(Context context, ArrayList<DeliveryScannedItem> itemList) {
        super(context, 0);
        this.context = context;
        this.itemList = itemList;
    }


    @Override
    public int getCount() {
        return itemList.size();
    }

    @Override
    public Object getItem(int position) {
        return itemList.get(position);
    }

    public void clearData() {
        itemList.clear();
    }

    @Override
    public View getView(int position, View rowView, ViewGroup parent) {
        ViewHolder viewHolder = null;
        if (rowView == null) {
            LayoutInflater inflater = LayoutInflater.from(context);
            // Runs only when no recycled row is offered; the ViewHolder stored in the tag spares
            // later calls the findViewById lookups.
            rowView = inflater.inflate(R.layout.order_protocol_scanned_item_adapter,null);

            viewHolder = new DeliveryScannedItemsAdapter.ViewHolder();
            viewHolder.mNo = (TextView)(rowView.findViewById(R.id.order_delivery_scanned_item_no));
            viewHolder.mBarcode = (TextView)(rowView.findViewById(R.id.order_delivery_scanned_item_barcode));
            viewHolder.mQuantity = (TextView)(rowView.findViewById(R.id.order_delivery_scanned_item_quantity));

            rowView.setTag(viewHolder);
        }
        else
            viewHolder = (DeliveryScannedItemsAdapter.ViewHolder)rowView.getTag();

        DeliveryScannedItem scannedItem = itemList.get(position);

        // Numbering is 1-based, so position 0 shows "1".
        viewHolder.mNo.setText(String.valueOf(position + 1));
        viewHolder.mBarcode.setText(scannedItem.getBarcode());
        viewHolder.mQuantity.setText(GlobalFuncs.formatQuantity(scannedItem.getQuantity()));

        return rowView;
    }

    @Override
    public long getItemId(int position) {
        // Ids equal positions, so they shift when items are removed or reordered.
        return position;
    }

    private static class ViewHolder {
        TextView mNo, mQuantity, mBarcode;
    }

}
