/*
 * Collects a card payment that may be split with cash. The cashless field starts at the order
 * total, and the cash field holds the remainder; the cash panel is visible only while that
 * remainder is nonzero. The two text watchers chain: editing the cashless amount rewrites the cash
 * amount, and that edit reports cash plus cashless to the host through OnCardDataChange while the
 * panel is visible. The host can push a change amount back through RefreshResto. GetPaymentData
 * returns the document type picked from resource arrays together with both amounts.
 */
package com.weltetia.ysandroid.modules.sale.fragments;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.res.Resources;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.GridLayout;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import com.weltetia.ysandroid.R;
import com.weltetia.ysandroid.application.GlobalFuncs;
import com.weltetia.ysandroid.application.GlobalSettings;
import com.weltetia.ysandroid.modules.sale.data.IPayment;
import com.weltetia.ysandroid.modules.sale.data.PaymentData;

public class sell_f_card_src extends Fragment implements View.OnClickListener, IPayment {

    private OnCardDataChange mCallBack;

    private TextView paymentType;
    private EditText edBeznalichno;
    private EditText edPayed;
    private EditText txtReturn;
    private GridLayout paymentPanel;

    private double total;
    /**
     * Index into the parallel resource arrays payment_id and payment_name; it starts at the first
     * entry.
     */
    private int paymentIndex = 0;
    private int[] payment_id;
    private String[] payment_name;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.sell_f_card, container, false);
        paymentType = view.findViewById(R.id.sell_f_card_payment);
        edBeznalichno = view.findViewById(R.id.sell_f_card_beznalichno);
        edPayed = view.findViewById(R.id.sell_f_card_payed);
        txtReturn = view.findViewById(R.id.sell_f_card_return);
        paymentPanel = view.findViewById(R.id.sell_f_card_cash_panel);
        paymentType.setOnClickListener(this);
        // Listeners are attached before GetArguments writes the total, so that write runs
        // SetBeznalichno once: the panel hides, cash is set to 0, and nothing is reported to the
        // host.
        AddTextListeners();
        // Resources load first so that payment_name exists before the selection dialog can be
        // opened.
        GetResources(view.getContext());
        GetArguments();
        ((TextView)view.findViewById(R.id.cashless_currency_sign)).setText(GlobalSettings.ysApp.getValutaInfo().Sign);
        ((TextView)view.findViewById(R.id.cash_currency_sign)).setText(GlobalSettings.ysApp.getValutaInfo().Sign);
        ((TextView)view.findViewById(R.id.resto_currency_sign)).setText(GlobalSettings.ysApp.getValutaInfo().Sign);
        return view;
    }

    @Override
    public PaymentData GetPaymentData() {
        // Takes the document id at the chosen index plus the cashless and cash amounts as they
        // appear in the two fields.
        return new PaymentData(
                payment_id[paymentIndex],
                Double.parseDouble(edBeznalichno.getText().toString()),
                Double.parseDouble(edPayed.getText().toString()),
                0.0
        );
    }

    public interface OnCardDataChange{
        void onCardSaldoChange(double value);
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        try
        {
            mCallBack = (OnCardDataChange) activity;
        }
        catch (ClassCastException e)
        {
            throw new ClassCastException(activity.toString() + " must implement OnCashDataChange");
        }
    }

    private void GetResources(Context context) {
        Resources res = context.getResources();
        payment_id = res.getIntArray(R.array.sell_card_payment_id);
        payment_name = res.getStringArray(R.array.sell_card_payment_name);
    }

    private void GetArguments()
    {
        Bundle args = getArguments();
        total = args.getDouble("total", 0.0d);
        // Commas in the formatted sum become dots so that Double.parseDouble in the watchers and
        // in GetPaymentData can read the text.
        edBeznalichno.setText(GlobalFuncs.getSumShort(total).replace(',', '.'));
    }

    @Override
    public void onClick(View v) {
        if(v.getId() == paymentType.getId()){ SelectPayment(v.getContext());}
        else if(v.getId() == edPayed.getId()){ }
    }

    private void SelectPayment(Context context) {
        AlertDialog.Builder bld = new AlertDialog.Builder(context);
        bld.setTitle("Избор на документ");
        // The dialog opens on the current choice; picking a row stores its index, shows its name
        // and closes the dialog.
        bld.setSingleChoiceItems(payment_name, paymentIndex, (dialog, pos) -> {
            paymentIndex = pos;
            paymentType.setText(payment_name[pos]);
            dialog.dismiss();
        });
        bld.create().show();
    }

    private void AddTextListeners() {
        AddBeznalichnoTextListener();
        AddPayedTextListener();
    }
    private void AddBeznalichnoTextListener(){
        edBeznalichno.addTextChangedListener(new TextWatcher(){
            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            // Empty or partial input that does not parse, such as a lone "-", is ignored instead
            // of resetting the split.
            if (s.toString().isEmpty())return;
            double value;
            try { value = Double.parseDouble(s.toString()); } catch (NumberFormatException e) { return; }
            SetBeznalichno(value);
            }
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {}
            @Override
            public void afterTextChanged(Editable s) {}
        });
    }

    private void SetBeznalichno(double value){
        // A cashless amount above the total is replaced by the total; that write fires this
        // watcher again with a value that passes the check.
        if(value > total){
            edBeznalichno.setText(GlobalFuncs.getSumShort(total).replace(',', '.'));
            return;
        }

        // The cash share is the remainder. With a total of 50 and 30 cashless, the panel shows and
        // cash becomes 20; with 50 cashless, the panel hides and cash becomes 0.
        paymentPanel.setVisibility(value != total ? View.VISIBLE : View.GONE);
        double payed = total-value;
        edPayed.setText(GlobalFuncs.getSumShort(payed).replace(',', '.'));
    }

    private void AddPayedTextListener(){
        edPayed.addTextChangedListener(new TextWatcher(){
            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                if (s.toString().isEmpty()) return;
                double cash, cashless;
                // Both fields must parse, and the sum is reported only while the panel is visible,
                // that is, while the payment is actually split.
                try { cash = Double.parseDouble(s.toString()); cashless = Double.parseDouble(edBeznalichno.getText().toString()); } catch (NumberFormatException e) { return; }
                if (paymentPanel.getVisibility() == View.VISIBLE)
                mCallBack.onCardSaldoChange(cash + cashless);
            }
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {}
            @Override
            public void afterTextChanged(Editable s) {}
        });
    }

    /**
     * Shows the change amount supplied by the caller, in the same dot-decimal format.
     */
    public void RefreshResto(double sum){
        txtReturn.setText(GlobalFuncs.getSumShort(sum).replace(',', '.'));
    }

    private void SetPayed(double sum){

    }
}
