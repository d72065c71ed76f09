/*
 * Lists candidate stock items, each row showing the item's name, main barcode and catalog number.
 */
package com.weltetia.ysandroid.modules.document_checker.adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import com.weltetia.ysandroid.R;
import com.weltetia.ysandroid.modules.document_checker.classes.stocks_item;

import java.util.ArrayList;

public class multipleStocksFoundAdapter extends ArrayAdapter<stocks_item> {
    private final Context context;
    private final ArrayList<stocks_item> stocksList;
    private final Integer resouce;

    public multipleStocksFoundAdapter(Context context, int resouce, ArrayList<stocks_item> list) {
        super(context, resouce, list);
        this.resouce = resouce;
        this.context = context;
        stocksList = list;


    }

    /**
     * in this method we can design our list and manipulate the data in every row
     */
    @Override
    public View getView(int position, View arg1, ViewGroup arg2) {
        final stocks_item Item = stocksList.get(position);

        // Every call inflates a fresh row with a null parent and ignores the recycled view in
        // arg1.
        View v = ((LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE)).inflate(resouce, null);

        //get view reference for each component on design

        TextView name = (TextView) v.findViewById(R.id.name);
        TextView barcode = (TextView) v.findViewById(R.id.code);
        TextView katNumber = (TextView) v.findViewById(R.id.katNumber);

        // The three fields are set directly from the item's getters, with no formatting or
        // fallback values.
        name.setText(Item.getStock_name());
        barcode.setText(Item.getMain_barcode());
        katNumber.setText(Item.getStock_katNumber());

        return v;
    }
}
