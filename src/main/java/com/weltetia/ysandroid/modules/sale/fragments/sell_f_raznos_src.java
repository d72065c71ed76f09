/*
 * Payment fragment for a card sale that hands the payment type and the sale total to its caller
 * through IPayment. onCreateView loads the payment id and name arrays from resources and reads the
 * "total" argument. GetPaymentData builds its result from these, so it must not be called before
 * the view is created.
 */
package com.weltetia.ysandroid.modules.sale.fragments;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.res.Resources;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.fragment.app.Fragment;

import com.weltetia.ysandroid.R;
import com.weltetia.ysandroid.modules.sale.data.IPayment;
import com.weltetia.ysandroid.modules.sale.data.PaymentData;

public class sell_f_raznos_src extends Fragment implements View.OnClickListener, IPayment {

    private double total;
    private int paymentIndex = 0;
    private String[] payment_name;
    private int[] payment_id;

    public sell_f_raznos_src() {
    }

    private OnCardDataChange mCallBack;

    public interface OnCardDataChange {
       void onCardSaldoChange(double new_saldo);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.sell_f_raznos, container, false);

        AddTextListeners();

        GetResources(v.getContext());

        GetArguments();

        return v;
    }

    @Override
    public PaymentData GetPaymentData() {
        // paymentIndex starts at 0, so the first resource id is used until a choice is made. For
        // example, total 58.40 with id 3 gives PaymentData(3, 0.0, 0.0, 58.40).
        int type_id = payment_id[paymentIndex];
        return new PaymentData( type_id, 0.0, 0.0, total);
    }

    @Override
    public void onClick(View view) {

    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
    }

    private void GetResources(final Context context) {
        Resources res = context.getResources();
        // The two arrays are used together: the dialog picks a position in payment_name, and
        // GetPaymentData reads payment_id at that same position. They therefore need the same
        // length and order.
        payment_id = res.getIntArray(R.array.sell_card_payment_id);
        payment_name = res.getStringArray(R.array.sell_card_payment_name);
    }

    private void GetArguments() {
        Bundle bundle = getArguments();
        total = bundle.getDouble("total", 0);
    }

    private void SelectPayment(final Context context) {
        AlertDialog.Builder builder = new AlertDialog.Builder(context);
        builder.setTitle("Избор на документ");
        // Preselects the current choice. Picking an item stores its index and closes the dialog.
        builder.setSingleChoiceItems(payment_name, paymentIndex, (dialogInterface, i) -> {
            paymentIndex = i;
            dialogInterface.dismiss();
        });

        AlertDialog alert = builder.create();
        alert.show();
    }

    private void AddTextListeners() {
        AddBeznalichnoTextListener();
        AddPayedTextListener();
    }

    private void AddBeznalichnoTextListener() {
    }

    private void AddPayedTextListener() {
    }

    private void SetBeznalichno(double d_sum) {
    }

    private void SetPayed(double d_sum) {
    }

    public void RefreshResto(double new_saldo) {
    }


}
