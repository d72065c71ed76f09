/*
 * Keeps the chosen bank account as an id in selectedId and draws it as the checked row of a
 * single-choice list. A tap on a row calls setDefaultAccount, which redraws the list so only the
 * tapped row is checked, and then notifies the listener. GetPaymentData later turns the id back
 * into an account by searching the list.
 */
package com.weltetia.ysandroid.modules.sale.adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.CheckedTextView;

import com.weltetia.ysandroid.id_name_pair;
import com.weltetia.ysandroid.modules.sale.data.PaymentData;
import com.weltetia.ysandroid.modules.sale.fragments.sell_f_bank_src;

import java.util.ArrayList;

/**
 * Single-choice list of bank accounts. A tap chooses the account and hands its id to the listener;
 * GetPaymentData gives the chosen one, or bank id -1 when none is chosen.
 */
public class bank_accounts_adapter extends BaseAdapter {
    private final Context context;
    private final ArrayList<id_name_pair> accounts;
    private final sell_f_bank_src.OnBankAccountSelected listener;
    /**
     * -1 means no choice; it stands for no account only as long as no account has id -1.
     */
    private int selectedId = -1;

    public bank_accounts_adapter(Context context, ArrayList<id_name_pair> accounts, sell_f_bank_src.OnBankAccountSelected listener) {
        this.context = context;
        this.accounts = accounts;
        this.listener = listener;
    }

    /**
     * Also the way to preselect an account; an id that is not in the list leaves every row
     * unchecked.
     */
    public void setDefaultAccount(int id) {
        selectedId = id;
        notifyDataSetChanged();
    }

    /**
     * Linear search over the accounts; with duplicate ids the first account carrying the id is
     * returned.
     */
    public PaymentData GetPaymentData() {
        for (id_name_pair account : accounts) {
            if (account.getId() == selectedId)
                return new PaymentData(account.getId(), account.getName());
        }
        return new PaymentData(-1, "");
    }

    @Override
    public int getCount() {
        return accounts.size();
    }

    @Override
    public id_name_pair getItem(int position) {
        return accounts.get(position);
    }

    @Override
    public long getItemId(int position) {
        return accounts.get(position).getId();
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        if (convertView == null)
            convertView = LayoutInflater.from(context).inflate(android.R.layout.simple_list_item_single_choice, parent, false);

        final id_name_pair account = getItem(position);
        CheckedTextView text = (CheckedTextView) convertView;
        text.setText(account.getName());
        // Rows are recycled, so the check state is set on every call rather than left over from a
        // previous account.
        text.setChecked(account.getId() == selectedId);
        // The listener is replaced on each bind so a recycled row reports the account it now
        // shows, not the one it showed before.
        text.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                setDefaultAccount(account.getId());
                listener.onBankAccountSelect(account.getId());
            }
        });

        return convertView;
    }
}
