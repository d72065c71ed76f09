/*
 * Draws each group of the fixed-price menu as a fresh vertical layout holding a bold title and a
 * radio group of its stocks. The chosen stock lives in the dynamicGroupsNstocks object, not in the
 * views, so every getView rebuilds the checks from getSelectedStock. A tap stores the stock in the
 * group and then asks dynamicMenuFixedPriceMain to rebuild the summary of chosen stocks.
 */
package com.weltetia.ysandroid.modules.sale.adapters;

import android.content.Context;
import android.graphics.Typeface;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TextView;

import com.weltetia.ysandroid.application.models.CommentsData;
import com.weltetia.ysandroid.modules.sale.common.dynamicGroupsNstocks;
import com.weltetia.ysandroid.modules.sale.common.dynamicMenuFixedPriceMain;

import java.util.List;

/**
 * One row per menu group: the group name and its stocks as radio buttons. Picking a stock makes it
 * the group's choice and refreshes the summary of chosen stocks.
 */
public class dynamicMenuFixPriceAdapter extends BaseAdapter {
    private final Context context;
    /**
     * The caller's list itself, so changes to it show after notifyDataSetChanged.
     */
    private final List<dynamicGroupsNstocks> groups;

    public dynamicMenuFixPriceAdapter(Context context, List<dynamicGroupsNstocks> groups) {
        this.context = context;
        this.groups = groups;
    }

    @Override
    public int getCount() {
        return groups.size();
    }

    @Override
    public dynamicGroupsNstocks getItem(int position) {
        return groups.get(position);
    }

    @Override
    public long getItemId(int position) {
        return groups.get(position).getId();
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        final dynamicGroupsNstocks group = getItem(position);

        // A new row is built on every call and convertView is ignored, so nothing from another
        // group can linger in it.
        LinearLayout row = new LinearLayout(context);
        row.setOrientation(LinearLayout.VERTICAL);
        row.setPadding(16, 16, 16, 16);

        TextView name = new TextView(context);
        name.setText(group.getName());
        name.setTypeface(null, Typeface.BOLD);
        name.setTextSize(18);
        row.addView(name);

        RadioGroup choices = new RadioGroup(context);
        for (final CommentsData stock : group.getStocks()) {
            RadioButton button = new RadioButton(context);
            button.setText(stock.getComment());
            choices.addView(button);
            // Compared by reference: only the very CommentsData object stored as the choice starts
            // checked, and with no choice no button is checked.
            button.setChecked(stock == group.getSelectedStock());
            button.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // The group is updated before the summary is rebuilt, so the summary reads the
                    // new choice.
                    group.setSelectedStock(stock);
                    dynamicMenuFixedPriceMain.manageSelectedStocksAdapter();
                }
            });
        }
        row.addView(choices);

        return row;
    }
}
