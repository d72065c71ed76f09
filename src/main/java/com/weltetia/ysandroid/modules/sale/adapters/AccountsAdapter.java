/*
 * Feeds a list view with bill buttons and keeps the selected bill in SellData's table info.
 * getView draws each button from the bills list and compares its id with the table's current bill
 * id. onClick writes the tapped id back and calls notifyDataSetChanged, so every button redraws
 * with the new highlight.
 */
package com.weltetia.ysandroid.modules.sale.adapters;

import android.content.Context;
import android.graphics.Color;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;

import androidx.core.content.ContextCompat;

import com.weltetia.ysandroid.R;
import com.weltetia.ysandroid.application.GlobalFuncs;
import com.weltetia.ysandroid.application.models.BillsAccountsData;
import com.weltetia.ysandroid.modules.sale.SellData;

import java.util.ArrayList;

/**
 * One button per bill of the current table, showing its number and total; the current bill is
 * highlighted. A tap makes that bill current and notifies the adapter's observers.
 */
public class AccountsAdapter extends BaseAdapter implements View.OnClickListener {
    private final Context context;
    private final ArrayList<BillsAccountsData> bills;

    public AccountsAdapter(Context context, ArrayList<BillsAccountsData> bills) {
        this.context = context;
        this.bills = bills;
    }

    @Override
    public int getCount() {
        return bills.size();
    }

    @Override
    public BillsAccountsData getItem(int position) {
        return bills.get(position);
    }

    @Override
    public long getItemId(int position) {
        // The bill id doubles as the row id.
        return bills.get(position).getId();
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        View view = LayoutInflater.from(context).inflate(R.layout.accounts_view, parent, false);
        BillsAccountsData item = getItem(position);

        Button button = view.findViewById(R.id.accounts_view_btn);
        button.setText(item.getId() + "\n" + GlobalFuncs.getSumBasicFormat(item.getTotal()));
        // The tag carries the bill id to onClick, which unboxes it back to an int.
        button.setTag(item.getId());
        button.setOnClickListener(this);

        // With no table info, no bill is highlighted.
        if (SellData.getTableInfo() != null && SellData.getTableInfo().getBillId() == item.getId()) {
            button.setTextColor(Color.WHITE);
            button.setBackground(ContextCompat.getDrawable(context, R.drawable.tables_shape_focused));
        } else {
            button.setTextColor(Color.BLACK);
            button.setBackground(ContextCompat.getDrawable(context, R.drawable.tables_selector));
        }

        return view;
    }

    @Override
    public void onClick(View v) {
        int billId = (int) v.getTag();
        // A tap with no table, or on the bill that is already current, changes nothing and skips
        // the redraw. For example, if bill 1 is current and bill 2 is tapped, the bill id becomes
        // 2 and the redraw moves the white-on-focused style to button 2.
        if (SellData.getTableInfo() == null || SellData.getTableInfo().getBillId() == billId)
            return;

        SellData.getTableInfo().setBillId(billId);
        notifyDataSetChanged();
    }
}
