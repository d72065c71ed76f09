/*
 * Collects a cash payment. The paid field starts at the order total, and each edit that parses is
 * reported to the host through OnCashDataChange, which onAttach requires the activity to
 * implement. The change field is set once here from the total, and afterwards only through
 * RefreshResto, which takes the figure from its caller. GetPaymentData returns the paid amount and
 * the change as they are shown.
 */
package com.weltetia.ysandroid.modules.sale.fragments;

import android.app.Activity;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import com.weltetia.ysandroid.R;
import com.weltetia.ysandroid.application.GlobalFuncs;
import com.weltetia.ysandroid.modules.sale.data.IPayment;
import com.weltetia.ysandroid.modules.sale.data.PaymentData;

public class sell_f_cash_src extends Fragment implements TextWatcher, View.OnClickListener, IPayment {

    private OnCashDataChange mCallBack;
    private EditText txtPayed;
    private EditText txtReturn;
    /**
     * When true, SetPayed shows 0 in place of a change amount that is not positive.
     */
    private boolean hasClient;
    private TextView lbTotal;


    public interface OnCashDataChange{
        void onSaldoChange(double value);
    }
    /**
     * Fixed at true, so SetPayed always subtracts the total from its argument.
     */
    private final boolean calcResto = true;
    private double total = 0.0d;

    @Override
    public void onClick(View v) {
        // Tapping either the label or the field selects the whole amount so it can be overwritten.
        if(lbTotal.getId() == v.getId()) {
            txtPayed.selectAll();
        }
        else if (txtPayed.getId() == v.getId()){
            txtPayed.selectAll();
        }
    }

    @Override
    public PaymentData GetPaymentData() {
        // Both fields are parsed; a comma in the paid amount is read as a decimal point.
        return new PaymentData(
                Double.parseDouble(txtPayed.getText().toString().replace(',', '.')),
                Double.parseDouble(txtReturn.getText().toString()),
                false
        );
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        View view = inflater.inflate(R.layout.sell_f_cash, container, false);
        this.txtPayed = view.findViewById(R.id.sell_f_cash_payed);
        this.txtReturn = view.findViewById(R.id.sell_f_cash_return);
        this.lbTotal = view.findViewById(R.id.sell_f_cash_payed_label);
        lbTotal.setOnClickListener(this);
        Bundle args = getArguments();
        total = args.getDouble("total", 0.0d);
        // The watcher is added only later, so this initial text is not reported to the host.
        this.txtPayed.setText(GlobalFuncs.getSumShort(total).replace(',','.'));
        // Runs before hasClient is read, so hasClient is still false here; the change field shows
        // total minus total, which is 0.
        SetPayed(total);

        this.hasClient = args.getBoolean("hasClient", false);

        txtPayed.addTextChangedListener(this);
        txtPayed.setSelectAllOnFocus(true);
        txtPayed.requestFocus();
        txtPayed.setOnClickListener(this);

        return view;
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        try
        {
            mCallBack = (OnCashDataChange) activity;
        }
        catch (ClassCastException e)
        {
            throw new ClassCastException(activity.toString() + " must implement OnCashDataChange");
        }
    }

    private void SetPayed(double value) {
        // For example, a total of 40 and a value of 50 give 10 change; with a client, a value of
        // 35 gives -5, which is shown as 0.
        value =  (calcResto ?
                value - total:
                value) ;
        value = GlobalFuncs.round(value, 2);
        if(!hasClient || value > 0) {
            txtReturn.setText(GlobalFuncs.getSumShort(value).replace(',','.'));
        }
        else
        {
            txtReturn.setText("0");
        }
    }

    public void RefreshResto(double sum){
        txtReturn.setText(GlobalFuncs.getSumShort(sum).replace(',','.'));
    };

    @Override
    public void onTextChanged(CharSequence s, int start, int before, int count) {
        // Empty text, and text that still does not parse after comma replacement, are skipped, so
        // partial input such as a lone "," is never reported.
        if (s.toString().isEmpty()) return;
        double value;
        try {
            value = Double.parseDouble(s.toString().replace(',', '.').toString());
        } catch (NumberFormatException e) {
            return;
        }
        // Reports the paid amount itself, not the change.
        mCallBack.onSaldoChange(value);
    }

    @Override
    public void beforeTextChanged(CharSequence s, int start, int count, int after) {}

    @Override
    public void afterTextChanged(Editable s) {}
}
