/*
 * Lists the bank accounts passed in the arguments and returns the chosen one as payment data
 * through IPayment. Account ids and names arrive as parallel arrays, are paired by index into the
 * adapter, and a default account is preselected. The hosting activity must implement
 * OnBankAccountSelected. onAttach casts it, and that callback is handed to the adapter and also
 * called on radio changes.
 */
package com.weltetia.ysandroid.modules.sale.fragments;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.RadioButton;
import android.widget.RadioGroup;

import androidx.fragment.app.Fragment;

import com.weltetia.ysandroid.R;
import com.weltetia.ysandroid.id_name_pair;
import com.weltetia.ysandroid.modules.sale.adapters.bank_accounts_adapter;
import com.weltetia.ysandroid.modules.sale.data.IPayment;
import com.weltetia.ysandroid.modules.sale.data.PaymentData;

import java.util.ArrayList;

public class sell_f_bank_src extends Fragment implements  RadioGroup.OnCheckedChangeListener, IPayment{
    private OnBankAccountSelected mCallBack;

    private ListView bankAccountsList;

    private bank_accounts_adapter adapter;
    private int selectedAccount;

    private int[] bank_id;
    private String[] bank_account;

    public interface OnBankAccountSelected{
        void onBankAccountSelect(int selected);
    }

    @Override
    public PaymentData GetPaymentData() throws Exception {
        // A null adapter means no account ids were supplied, because FillAccounts returns early on
        // an empty id array.
        if (adapter == null) throw new Exception("Няма избрана банкова сметка");
        PaymentData paymentData = adapter.GetPaymentData();
        // A negative bank id from the adapter counts as no selection and is reported with the same
        // message.
        if(paymentData.getBank_id() <0) {
            throw new Exception("Няма избрана банкова сметка");
        }
        return paymentData;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.sell_f_bank, container, false);
        bankAccountsList = view.findViewById(R.id.sell_f_bank_accounts);
        GetArguments();
        FillAccounts(view.getContext());
        return view;
    }

    private void GetArguments() {
        Bundle args = getArguments();
        // Missing arrays become empty ones, so FillAccounts can test their length without a null
        // check; selected_account defaults to -1.
        bank_id = args.getIntArray("bank_id");
        bank_account = args.getStringArray("bank_account");
        selectedAccount = args.getInt("selected_account", -1);

        if(bank_id== null) bank_id= new int[0];
        if(bank_account== null) bank_account= new String[0];
    }

    private void FillAccounts(Context context) {
        if (bank_id.length == 0) return;
        ArrayList<id_name_pair> accounts = new ArrayList<>();
        // Pairs id i with name i; the loop bound is the name array, so the id array must be at
        // least as long.
        for(int i = 0; i< bank_account.length; i++) accounts.add(new id_name_pair(bank_id[i], bank_account[i]));
        adapter  = new bank_accounts_adapter(context, accounts, mCallBack);
        bankAccountsList.setAdapter(adapter);
        // With no stored selection (-1), the first account id becomes the default; for example,
        // ids {7, 9} preselect 7.
        adapter.setDefaultAccount(selectedAccount == -1 ? bank_id[0] : selectedAccount);
    }

    @Override
    public void onCheckedChanged(RadioGroup group, int checkedId) {
        RadioButton button = group.findViewById(checkedId);
        // Stores the checked button's position within the group, or -1 when no button is found,
        // and passes that same index to the host.
        int index = button != null ? group.indexOfChild(button) : -1;
        selectedAccount = index;
        mCallBack.onBankAccountSelect(index);
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        try
        {
            // A host that does not implement the interface fails here at attach time, with a
            // message naming the interface, rather than on first use.
            mCallBack = (OnBankAccountSelected) activity;
        }
        catch (ClassCastException e)
        {
            throw new ClassCastException(activity.toString() + " must implement OnBankAccountSelected");
        }
    }
}
