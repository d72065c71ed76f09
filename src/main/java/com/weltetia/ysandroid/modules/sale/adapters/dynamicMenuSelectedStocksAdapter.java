/*
 * Lists the chosen stocks of a dynamic menu next to the group each belongs to, pairing two
 * caller-owned lists by position; ArrayAdapter shows the stocks list directly.
 */
package com.weltetia.ysandroid.modules.sale.adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import androidx.annotation.NonNull;

import com.weltetia.ysandroid.application.models.CommentsData;

import java.util.ArrayList;

/**
 * Summary of the dynamic menu: for each group (in group order) the stock that goes with the menu
 * and the group's name. It shows the lists it is given, so clear() empties the shared list.
 */
public class dynamicMenuSelectedStocksAdapter extends ArrayAdapter<CommentsData> {
    /**
     * Parallel to the stocks list: entry i names the group of stock i.
     */
    private final ArrayList<String> groupNames;

    public dynamicMenuSelectedStocksAdapter(Context context, ArrayList<CommentsData> stocks, ArrayList<String> groupNames) {
        super(context, android.R.layout.simple_list_item_2, stocks);
        this.groupNames = groupNames;
    }

    @NonNull
    @Override
    public View getView(int position, View convertView, @NonNull ViewGroup parent) {
        // text1 gets the stock's comment text and text2 the group name at the same position. text2
        // is left empty when the names list is shorter than the stocks list, instead of going out
        // of range.
        if (convertView == null)
            convertView = LayoutInflater.from(getContext()).inflate(android.R.layout.simple_list_item_2, parent, false);

        ((TextView) convertView.findViewById(android.R.id.text1)).setText(getItem(position).getComment());
        ((TextView) convertView.findViewById(android.R.id.text2)).setText(position < groupNames.size() ? groupNames.get(position) : "");

        return convertView;
    }
}
