/*
 * Shows a client's name, document type and starting balance during a sale, and updates the
 * displayed new balance as the sale changes. The host activity must implement OnClientDataChange.
 * onAttach keeps it as mCallBack, and each click on either checkbox reports the payment rules to
 * it. onCreateView reads the arguments, keeps the balance in saldo and starts a background task
 * that sets the checkboxes from the sell settings. CalcClientSaldo and RefreshSaldo write to
 * newSaldo, so they need onCreateView to have run first.
 */
package com.weltetia.ysandroid.modules.sale.fragments;

import android.app.Activity;
import android.content.Context;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import com.weltetia.ysandroid.MethodProxy;
import com.weltetia.ysandroid.application.GlobalFuncs;
import com.weltetia.ysandroid.id_name_pair;

import java.util.ArrayList;

public class sell_f_client_src extends Fragment implements View.OnClickListener {

    private EditText newSaldo;
    private CheckBox chbPrePay;
    private CheckBox chbOldPayment;
    private double saldo;
    private double clientOldSaldo;
    private Context context;

    public sell_f_client_src() {
    }

    private OnClientDataChange mCallBack;

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        try {
            // The cast fails early when the host does not implement the callback, and the
            // exception is rethrown with a message naming the activity.
            mCallBack = (OnClientDataChange) activity;
        } catch (ClassCastException e) {
            throw new ClassCastException(activity + " must implement OnClientDataChange");
        }
    }

    public interface OnClientDataChange {
        void onClientSaldoChange(double new_saldo);

        void onClientRulesChange(boolean can_pay_old, boolean can_prepay);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View v = inflater.inflate(com.weltetia.ysandroid.R.layout.sell_f_client, container, false);

        context = v.getContext();
        TextView tvName = (TextView) v.findViewById(com.weltetia.ysandroid.R.id.sell_f_client_name);
        TextView docType = (TextView) v.findViewById(com.weltetia.ysandroid.R.id.current_document_type);
        EditText oldSaldo = (EditText) v.findViewById(com.weltetia.ysandroid.R.id.sell_f_client_old_saldo);
        newSaldo = (EditText) v.findViewById(com.weltetia.ysandroid.R.id.sell_f_client_new_saldo);
        chbOldPayment = (CheckBox) v.findViewById(com.weltetia.ysandroid.R.id.sell_f_client_pay_old);
        chbPrePay = (CheckBox) v.findViewById(com.weltetia.ysandroid.R.id.sell_f_client_prepay);

        chbOldPayment.setOnClickListener(this);
        chbPrePay.setOnClickListener(this);
        // Arguments must be set before the view is created, because b is used without a null
        // check. A missing "saldo" gives 0, which also hides the old-payment checkbox.
        Bundle b = getArguments();
        tvName.setText(b.getString("name", ""));
        docType.setText(b.getString("docType", ""));

        saldo = b.getDouble("saldo", 0);
        clientOldSaldo = saldo;
        oldSaldo.setText(GlobalFuncs.getSumShort(saldo));
        newSaldo.setText(GlobalFuncs.getSumShort(saldo));
        // Paying off old debt only makes sense when the client owes money
        if (saldo >= 0) {
            chbOldPayment.setVisibility(View.GONE);
        }

        FillSellSettings fillSellSettings = new FillSellSettings();
        // Runs on the shared thread pool, so it is not queued behind other AsyncTasks on the
        // default serial executor.
        fillSellSettings.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);


        return v;
    }

    /**
     * Shows saldo plus the sale sum: for example, saldo -20 and sum_sell 35 show 15. saldo stays
     * the starting balance, so each call replaces the previous result rather than adding to it.
     */
    public void CalcClientSaldo(double sum_sell) {
        double new_saldo = saldo + sum_sell;
        newSaldo.setText(GlobalFuncs.getSumShort(new_saldo));
    }

    @Override
    public void onClick(View view) {
        if ((view.getId() == chbOldPayment.getId())
                || (view.getId() == chbPrePay.getId())) {
            // can_pay_old is true when the box is ticked or the starting balance is positive. With
            // saldo 12.5 the box is hidden and true is still sent; with saldo -40 the value
            // follows the box.
            mCallBack.onClientRulesChange(chbOldPayment.isChecked() || (this.clientOldSaldo > 0), chbPrePay.isChecked());
        }
    }

    private class FillSellSettings extends AsyncTask<Void, Void, ArrayList<id_name_pair>> {

        @Override
        protected ArrayList<id_name_pair> doInBackground(Void... voids) {
            ArrayList<id_name_pair> list = new ArrayList<>();
            // Any exception is swallowed and the empty list is returned, which leaves the
            // checkboxes untouched.
            try {
                list = MethodProxy.GetProxy().getSellSettings();
            } catch (Exception ex) {
            }

            return list;
        }

        @Override
        protected void onPreExecute() {

        }

        @Override
        protected void onPostExecute(ArrayList<id_name_pair> id_name_pairs) {
            if (id_name_pairs == null)
                return;
            for (id_name_pair data : id_name_pairs) {
                // Settings are matched by exact name, and an id of 1 means on. The first two set
                // the checked state, and the third sets whether old payment can be toggled.
                // setChecked does not fire the click listener, so mCallBack is not called from
                // here.
                if (data.getName().compareTo("VkluchiNadplatenaSumaVRestoto") == 0)
                    chbOldPayment.setChecked(data.getId() == 1);
                else if (data.getName().compareTo("RazreshavaAvansovoPlashtane") == 0)
                    chbPrePay.setChecked(data.getId() == 1);
                else if (data.getName().compareTo("AllowChangeCloseDocumentOptions") == 0)
                    chbOldPayment.setEnabled(data.getId() == 1);
            }
        }
    }

    public void RefreshSaldo(double r) {
        newSaldo.setText(GlobalFuncs.getSumShort(r));
    }


}
