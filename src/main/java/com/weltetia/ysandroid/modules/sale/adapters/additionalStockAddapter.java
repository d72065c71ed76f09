/*
 * Shows the additions of a stock in a list. getView reuses a recycled row when given one and
 * rewrites both text fields from the addition at that position.
 */
package com.weltetia.ysandroid.modules.sale.adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import androidx.annotation.NonNull;

import com.weltetia.ysandroid.R;
import com.weltetia.ysandroid.modules.sale.additionalStocks;

import java.util.ArrayList;

/**
 * Rows of the additions a stock can take: name with price, and the chosen quantity (empty while
 * none is chosen). The list given is the one shown, so changes to it show after
 * notifyDataSetChanged.
 */
public class additionalStockAddapter extends ArrayAdapter<additionalStocks> {
    /**
     * The row layout id is kept because the layout is inflated here rather than by ArrayAdapter's
     * own getView.
     */
    private final int resource;

    public additionalStockAddapter(Context context, int resource, ArrayList<additionalStocks> items) {
        super(context, resource, items);
        this.resource = resource;
    }

    @NonNull
    @Override
    public View getView(int position, View convertView, @NonNull ViewGroup parent) {
        if (convertView == null)
            convertView = LayoutInflater.from(getContext()).inflate(resource, parent, false);

        additionalStocks item = getItem(position);
        TextView name = convertView.findViewById(R.id.Basic4_txtTitle);
        TextView quantity = convertView.findViewById(R.id.Basic4_txtTitle2);
        name.setText(item.toString());
        // Zero writes an empty string rather than leaving the field alone, so a recycled row never
        // keeps the previous item's count; e.g. quantity 2 shows "2", quantity 0 shows nothing.
        quantity.setText(item.getQuantity() > 0 ? String.valueOf(item.getQuantity()) : "");

        return convertView;
    }
}
