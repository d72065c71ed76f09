/*
 * Runs the final payment step of a sale for the table held in SellData.getTableInfo(). It shows
 * the total and lets the user pick one of the pay types enabled in the general settings, each with
 * its own fragment, plus a client fragment when the table has a client. The fragments report
 * amounts and client rules back through the listener interfaces, and the activity recomputes
 * change and client balance from them. OK reads the payment data from the active fragment and
 * sends it to the server through FinishThread, which for pay type 2 can first run the card payment
 * thread. After a successful finish the table account is reloaded, and the document is either
 * given its final status or printed as a fiscal receipt before the activity closes with RESULT_OK.
 */
package com.weltetia.ysandroid.modules.sale;

import android.animation.AnimatorSet;
import android.animation.ArgbEvaluator;
import android.animation.ObjectAnimator;
import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.graphics.Paint;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.InputType;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;

import com.weltetia.notificationicon.Settings.PrinterSettings;
import com.weltetia.ysandroid.MethodProxy;
import com.weltetia.ysandroid.R;
import com.weltetia.ysandroid.RestaurantOrderMonitors;
import com.weltetia.ysandroid.application.GlobalFuncs;
import com.weltetia.ysandroid.application.GlobalSettings;
import com.weltetia.ysandroid.application.dialogs.CustomDialogs;
import com.weltetia.ysandroid.application.dialogs.InfoDialog;
import com.weltetia.ysandroid.application.dialogs.ProgressDialog;
import com.weltetia.ysandroid.application.models.BankAccountsData;
import com.weltetia.ysandroid.application.models.BankAccountsReturnData;
import com.weltetia.ysandroid.application.models.ClientData;
import com.weltetia.ysandroid.global_threads.AccessThread;
import com.weltetia.ysandroid.global_threads.IPrePosActions;
import com.weltetia.ysandroid.global_threads.TableAccountInitThread;
import com.weltetia.ysandroid.interfaces.AsyncTaskActions;
import com.weltetia.ysandroid.interfaces.DialogEventListener;
import com.weltetia.ysandroid.modules.sale.common.handleDocStatus3;
import com.weltetia.ysandroid.modules.sale.data.IPayment;
import com.weltetia.ysandroid.modules.sale.data.PaymentData;
import com.weltetia.ysandroid.modules.sale.fragments.sell_f_bank_src;
import com.weltetia.ysandroid.modules.sale.fragments.sell_f_card_src;
import com.weltetia.ysandroid.modules.sale.fragments.sell_f_cash_src;
import com.weltetia.ysandroid.modules.sale.fragments.sell_f_client_src;
import com.weltetia.ysandroid.modules.sale.fragments.sell_f_raznos_src;
import com.weltetia.ysandroid.modules.sale.models.SellFinishReturnData;
import com.weltetia.ysandroid.modules.sale.threads.payViaVivaWallet;
import com.weltetia.ysandroid.modules.sale.threads.printFiscalBonFromServerThread;
import com.weltetia.ysandroid.modules.sale.threads.setDocumentStatus0Thread;

import java.util.ArrayList;
import java.util.Locale;
import java.util.UUID;
import java.util.concurrent.atomic.AtomicBoolean;

import org.json.JSONArray;

/**
 * Implements the callbacks of the cash, bank, client and card fragments, so those fragments push
 * their values into this activity rather than being polled.
 */
public class sell_finish_src extends FragmentActivity implements
        View.OnClickListener, sell_f_cash_src.OnCashDataChange, sell_f_bank_src.OnBankAccountSelected
        , sell_f_client_src.OnClientDataChange, sell_f_card_src.OnCardDataChange {

    /**
     * Called by the bank fragment when an account is picked; the id is stored so the choice can be
     * handed back through the "selected_account" argument when the fragment is rebuilt.
     */
    @Override
    public void onBankAccountSelect(int id) {

        selectedBankAccount = id;
    }

    /**
     * Holds -1 until the bank fragment reports a choice.
     */
    private int selectedBankAccount = -1;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Some intents only need this activity to close: a data URI containing "finish", or a true
        // "showFloatingNotification" extra. In both cases it finishes before any layout is
        // inflated.
        super.onCreate(savedInstanceState);

        Intent intent = getIntent();
        if (intent != null) {
            Uri data = intent.getData();
            if (data != null)
            {
                if (data.toString().contains("finish"))
                {
                    finish();
                    return;
                }
            }
            else {
                Bundle params = intent.getExtras();
                if (params != null)
                {
                    if (params.getBoolean("showFloatingNotification",false)){
                        finish();
                        return;
                    }
                }
            }
        }

        // A new false flag replaces the shared monitor flag while this screen is up; onDestroy
        // replaces it again with a true one.
        RestaurantOrderMonitors.getData = new AtomicBoolean(false);
        setContentView(R.layout.sell_finish);

        context = this;

        txtTotal = findViewById(R.id.sell_finish_total);
        btnCash = findViewById(R.id.sell_finish_btn_cash);
        btnBank = findViewById(R.id.sell_finish_btn_bank);
        btnCard = findViewById(R.id.sell_finish_btn_card);
        btnRaznos = findViewById(R.id.sell_finish_btn_raznos);
        txtCash = findViewById(R.id.sell_finish_txt_cash);
        txtBank = findViewById(R.id.sell_finish_txt_bank);
        txtCard = findViewById(R.id.sell_finish_txt_card);
        txtRaznos = findViewById(R.id.sell_finish_txt_raznos);
        btnOK = findViewById(R.id.sell_finish_ok_layout);
        btnCancel = findViewById(R.id.sell_finish_cancel_layout);

        layoutCash = findViewById(R.id.sell_finish_layout_cash);
        layoutBank = findViewById(R.id.sell_finish_layout_bank);
        layoutCard = findViewById(R.id.sell_finish_layout_card);
        layoutRaznos = findViewById(R.id.sell_finish_layout_raznos);


        btnCash.setOnClickListener(this);
        btnBank.setOnClickListener(this);
        btnCard.setOnClickListener(this);
        btnRaznos.setOnClickListener(this);
        btnOK.setOnClickListener(this);
        btnCancel.setOnClickListener(this);

        // The total label becomes a fiscal on/off toggle only when fiscal printing is active and
        // the connection type is not 1. The same test is repeated at each place fiscal state is
        // decided.
        if (PrinterSettings.getConnectionType() == 1?false:PrinterSettings.IsFiskalPrintActive())
            txtTotal.setOnClickListener(this);

        JSONArray paySettings = new JSONArray();
        try
        {
            // Each code in the active pay types shows its layout: 0 cash, 1 bank, 2 card, 3
            // Raznos. Codes outside 0–3 are skipped. If a code equals the table's order pay type,
            // it becomes the forced default. For example, active [0, 2] with order type 2 shows
            // cash and card and forces card.
            paySettings = GlobalSettings.RestaurantGeneralSettings.getActivePayTypes();
            for (int i = 0; i < paySettings.length(); i++)
            {
                if (paySettings.getInt(i) == 0) {
                    if (SellData.getTableInfo() != null)
                        if (paySettings.getInt(i) == SellData.getTableInfo().getOrder_ex_pay_type())
                        {
                            isFromOrderPayTypeForces = SellData.getTableInfo().getOrder_ex_pay_type();
                        };

                    layoutCash.setVisibility(View.VISIBLE);
                }
                else if (paySettings.getInt(i) == 1)
                {
                    if (SellData.getTableInfo() != null)
                        if (paySettings.getInt(i) == SellData.getTableInfo().getOrder_ex_pay_type()){
                            isFromOrderPayTypeForces = SellData.getTableInfo().getOrder_ex_pay_type();
                        };

                    layoutBank.setVisibility(View.VISIBLE);
                }
                else if (paySettings.getInt(i) == 2) {
                    if (SellData.getTableInfo() != null)
                        if (paySettings.getInt(i) == SellData.getTableInfo().getOrder_ex_pay_type())
                        {
                            isFromOrderPayTypeForces = SellData.getTableInfo().getOrder_ex_pay_type();
                        };
                    layoutCard.setVisibility(View.VISIBLE);

                }
                else if (paySettings.getInt(i) == 3) {
                    if (SellData.getTableInfo() != null)
                        if (paySettings.getInt(i) == SellData.getTableInfo().getOrder_ex_pay_type())
                        {
                            isFromOrderPayTypeForces = SellData.getTableInfo().getOrder_ex_pay_type();
                        };
                    layoutRaznos.setVisibility(View.VISIBLE);
                }
            }
        }
        catch (Exception e)
        {
            // A failure while reading the settings shows its message and closes the activity.
            Toast.makeText(this, e.getMessage(), Toast.LENGTH_LONG).show();
            finish();
        }

        if (savedInstanceState == null) {
            // Fiscal mode is stored as the underline flag on the total label, so an underlined
            // total means the receipt will be fiscal. On a fresh start it begins underlined
            // whenever fiscal printing is available.
            if (PrinterSettings.getConnectionType() == 1?false:PrinterSettings.IsFiskalPrintActive())
                txtTotal.setPaintFlags(txtTotal.getPaintFlags() | Paint.UNDERLINE_TEXT_FLAG);
            loadData(isFromOrderPayTypeForces);
            // payed starts equal to total, so the first recalculation gives zero change.
            total = SellData.getTableInfo().GetTotal(true, true);
            payed = total;
            txtTotal.setText(GlobalFuncs.getSumBasicFormat(total));
            txtTotal.setInputType(InputType.TYPE_CLASS_NUMBER);
            GlobalFuncs.hideKeyboard(txtTotal, this);
        }
        else {
            // After a restore, the saved underline and pay mode are applied before loadData, so
            // the fragment built there matches the restored mode.
            restoreInstanceState(savedInstanceState);
            loadData(isFromOrderPayTypeForces);
            total = SellData.getTableInfo().GetTotal(true, true);
            payed = total;
            GlobalFuncs.hideKeyboard(txtTotal, this);
        }

    }


    /**
     * Selects the starting pay tab. A negative value falls back to the general default pay type.
     */
    private void setDefaultPayPosition(int payType)
    {
        if (payType < 0) payType =
                GlobalSettings.RestaurantGeneralSettings.getDefaultPayType();

        // callOnClick goes through onClick, so the highlight and the fragment switch happen just
        // as on a tap. Asking for cash while payMode is already Cash changes nothing, because
        // AnimateView rejects a switch to the same view.
        if (payType == 0) btnCash.callOnClick();
        else if (payType == 1) btnBank.callOnClick();
        else if (payType == 2) btnCard.callOnClick();
        else if (payType == 3) btnRaznos.callOnClick();
    }

    /**
     * The parameter is not read. The fragment for the current payMode is shown at once, and the
     * default tab is chosen later, when the bank accounts arrive.
     */
    private void loadData(int isFromOrderPayType)
    {
        clientInfo = SellData.getTableInfo().getClientInfo();
        ActivateFragment();

        // Runs on the thread pool, so it can run alongside the other AsyncTasks started by this
        // screen.
        new BankThread().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    /**
     * Loads the bank account list off the UI thread, then fills the arrays the bank fragment
     * needs.
     */
    private class BankThread extends AsyncTask<Void, Void, BankAccountsReturnData>
    {
        @Override
        protected void onPreExecute() {

        }

        @Override
        protected BankAccountsReturnData doInBackground(Void... voids) {
            try {
                // Any exception is turned into a result that carries only its message, so
                // onPostExecute sees one error path.
                return MethodProxy.GetProxy().getBankAccounts();
            }
            catch (Exception e)
            {
                return new BankAccountsReturnData(e.getMessage());
            }
        }

        @Override
        protected void onPostExecute(BankAccountsReturnData result) {
            // Only a result without an error reaches PrepareBankAccounts. On error a toast is
            // shown and no default tab is selected.
            if (result.getError() == null)
            {

                PrepareBankAccounts(result.getData());

            }
            else
                try {
                    Toast.makeText(sell_finish_src.this, result.getError(), Toast.LENGTH_LONG).show();
                } catch (Exception e) {
                    e.printStackTrace();
                }
        }
    }

    /**
     * Bundle keys for the saved underline flags and the saved pay mode value.
     */
    private static final String STATE_FISCAL = "fiscalPayment";
    private static final String STATE_TYPE = "paymentType";

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        // The whole paint flag set is stored, and the fiscal underline travels with it.
        outState.putInt(STATE_FISCAL, txtTotal.getPaintFlags());
        outState.putInt(STATE_TYPE, payMode.getValue());
        // call superclass to save any view hierarchy
        super.onSaveInstanceState(GlobalSettings.ysApp.setState(outState, -1, ""));
    }

    /**
     * Finds the pay mode whose value equals the saved one. If none matches, payMode keeps its
     * default of Cash.
     */
    private void restoreInstanceState(Bundle savedInstanceState)
    {
        txtTotal.setPaintFlags(savedInstanceState.getInt(STATE_FISCAL));
        for (PaymentData.PayMode mode : PaymentData.PayMode.values())
            if (mode.getValue() == savedInstanceState.getInt(STATE_TYPE)) payMode = mode;
    }

    /**
     * A single listener serves the four pay-type buttons, the total label, OK and Cancel, told
     * apart by view id.
     */
    @Override
    public void onClick(View view) {

        // Each pay-type branch changes payMode and the fragment only when AnimateView accepts the
        // switch. Tapping the active tab does nothing.
        if (view.getId() == btnCash.getId())
        {
            if (AnimateView(GetActiveView(), layoutCash, GetActiveInfo(), txtCash)) {
                payMode = PaymentData.PayMode.Cash;
                ActivateFragment();
            }
        }
        else if (view.getId() == btnBank.getId())
        {
            if (AnimateView(GetActiveView(), layoutBank, GetActiveInfo(), txtBank)) {
                payMode = PaymentData.PayMode.Bank;
                ActivateFragment();
            }
        }
        else if (view.getId() == btnCard.getId())
        {
            if (AnimateView(GetActiveView(), layoutCard, GetActiveInfo(), txtCard)) {
                payMode = PaymentData.PayMode.Card;
                ActivateFragment();
            }
        }
        else if (view.getId() == btnRaznos.getId())
        {
            if (AnimateView(GetActiveView(), layoutRaznos, GetActiveInfo(), txtRaznos)) {
                payMode = PaymentData.PayMode.Raznos;
                ActivateFragment();
            }
        }
        else if (view.getId() == txtTotal.getId()) {
            // Flips the fiscal underline: it is set with OR when absent and cleared with XOR when
            // present.
            if ((txtTotal.getPaintFlags() & Paint.UNDERLINE_TEXT_FLAG) == 0)
                txtTotal.setPaintFlags(txtTotal.getPaintFlags() | Paint.UNDERLINE_TEXT_FLAG);
            else
                txtTotal.setPaintFlags(txtTotal.getPaintFlags() ^ Paint.UNDERLINE_TEXT_FLAG);
        }
        else if (view.getId() == btnOK.getId())
        {
            final FinishThread thread = new FinishThread();
            try {

                // The container fragment must implement IPayment. If it does not, the
                // ClassCastException falls into the catch below and is shown as a toast.
                IPayment paymentFragment = ((IPayment)getSupportFragmentManager().findFragmentById(R.id.sell_buff_fragment_container));

                PaymentData data = paymentFragment.GetPaymentData();

                // Payment type 4 needs a client with a positive id. Without one an error dialog is
                // shown, its button closes the activity, and the return stops the payment.
                if (paymentFragment.GetPaymentData().getPaymentType() == 4) {
                    if (clientInfo == null || clientInfo.getId() <= 0) {
                        InfoDialog clientDialog = new InfoDialog(this);
                        clientDialog.show(getString(R.string.cap_error),
                                "За да оформите отложено плащане трябва да изберете контрагент! "
                                , new InfoDialog.InfoDialogListener() {
                                    @Override
                                    public void onDialogClick() {
                                        finish();
                                    }
                                });
                        return;
                    }
                }

                boolean fiscal = (PrinterSettings.getConnectionType() == 1?false:PrinterSettings.IsFiskalPrintActive());

                // The payment is fiscal only if the total is underlined and fiscal printing is
                // available.
                data.setFiscal((txtTotal.getPaintFlags() & Paint.UNDERLINE_TEXT_FLAG) > 0 && fiscal);

                // Every payment type except 2 goes straight to the server finish. Type 2 is first
                // sent to the card payment thread.
                if (paymentFragment.GetPaymentData().getPaymentType() != 2)
                {
                    thread.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, data);
                }
                else {
                    ViaVivaWalletRequest pPa = new ViaVivaWalletRequest();
                    // Each attempt gets a fresh random session id.
                    UUID uuid = UUID.randomUUID();
                    // Converts to minor units, rounded to the nearest unit, so 12.349 becomes
                    // 1235.
                    pPa.setAmount((int) Math.round(data.getCardPaySum() * 100));
                    pPa.setSessionId(uuid.toString());

                    // The callbacks below disable OK and Cancel while the card request runs and
                    // enable them again when it ends, by result or by error.
                    final payViaVivaWallet vivaWalletTjread = new payViaVivaWallet(sell_finish_src.class, this, this, pPa, new IPrePosActions<VivaWalletResult>() {

                        @Override
                        public void PreAction() {
                            btnOK.setEnabled(false);
                            btnCancel.setEnabled(false);
                        }

                        @Override
                        public void PostAction(final VivaWalletResult vivaResult) {
                            btnOK.setEnabled(true);
                            btnCancel.setEnabled(true);
                            // On success a plain thread waits until isVivaWalletInProgress drops,
                            // which happens in onResume, polling every 100 ms. It then waits
                            // another 200 ms before the finish is started.
                            if (vivaResult.isSuccess()) {
                                Thread waitVivaWalletFinish = new Thread(new Runnable() {
                                    @Override
                                    public void run() {
                                        while (isVivaWalletInProgress)
                                            try {
                                                Thread.sleep(100);
                                            } catch (Exception e) {

                                            }
                                        try {
                                            Thread.sleep(200);
                                        } catch (Exception e) {

                                        }
                                        // AsyncTask execution has to start on the UI thread, so
                                        // the finish call is posted back to it.
                                        runOnUiThread(new Runnable() {
                                            @Override
                                            public void run() {
                                                ProgressDialog.hide();
                                                thread.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, data);
                                            }
                                        });
                                    }
                                });
                                waitVivaWalletFinish.start();
                            } else {
                                // A failed card result shows its data as an error and never
                                // reaches the server finish.
                                ProgressDialog.hide();
                                runOnUiThread(new Runnable() {
                                    @Override
                                    public void run() {
                                        CustomDialogs.showErrorMessage(context, vivaResult.getData());
                                    }
                                });
                            }
                        }

                        @Override
                        public void ErrorAction(final String err) {
                            // On an error the buttons come back and the message is shown on the UI
                            // thread.
                            btnOK.setEnabled(true);
                            btnCancel.setEnabled(true);
                            ProgressDialog.hide();
                            runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    CustomDialogs.showErrorMessage(context, err);
                                }
                            });
                        }
                    });
                    // When no card client id is configured, the card payment step is skipped and
                    // the sale is finished directly.
                    if (!GlobalSettings.VivaWalletSettings.getClient_id().isEmpty()) {
                        // Set before the card thread starts, so the wait loop blocks until the
                        // activity resumes.
                        isVivaWalletInProgress = true;
                        // The URL is upper-cased with Locale.ROOT, so a lower-case "demo-" also
                        // matches. In that case a notice is shown first, and the card thread
                        // starts only when it is dismissed.
                        if (pPa.getUrl().toUpperCase(Locale.ROOT).contains("DEMO-"))
                            CustomDialogs.showInfoMessage(context, "Изполвате демо сметка за плащане с карта и няма да се дръпнат пари от картата!", new InfoDialog.InfoDialogListener() {
                                @Override
                                public void onDialogClick() {
                                    vivaWalletTjread.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
                                }
                            });
                        else
                            vivaWalletTjread.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
                    } else {
                        thread.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, data);
                    }
                }
            }
            catch (Exception e)
            {
                e.printStackTrace();
                Toast.makeText(this, e.getMessage(), Toast.LENGTH_LONG).show();
            }
        }
        else if (view.getId() == btnCancel.getId())
        {
            setResult(RESULT_CANCELED);
            finish();
        }else if (view.getId() == txtTotal.getId()) {
            GlobalFuncs.hideKeyboard(txtTotal, this);
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Every resume clears the card flag, and this releases the wait loop started after a
        // successful card result.
        isVivaWalletInProgress = false;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();

        // Swaps in a true flag once this screen is gone, matching the false flag set in onCreate.
        RestaurantOrderMonitors.getData = new AtomicBoolean(true);

    }

    /**
     * Asks the access check "urAllowFiscalChange" whether fiscal mode may change. Only a true
     * answer toggles the underline; an error is shown as a toast.
     */
    private void ManageFiscalPrint() {
        AccessThread accessThread = new AccessThread("urAllowFiscalChange", new IPrePosActions<Boolean>() {
            @Override
            public void PreAction() {

            }

            @Override
            public void PostAction(Boolean result) {
                //проверка за фискално
                if (result) {
                    if ((txtTotal.getPaintFlags() & Paint.UNDERLINE_TEXT_FLAG) == 0) {
                        txtTotal.setPaintFlags(txtTotal.getPaintFlags() | Paint.UNDERLINE_TEXT_FLAG);
                    } else {
                        txtTotal.setPaintFlags(txtTotal.getPaintFlags() ^ Paint.UNDERLINE_TEXT_FLAG);
                    }
                }
            }

            @Override
            public void ErrorAction(String error) {
                Toast.makeText(sell_finish_src.this, error, Toast.LENGTH_SHORT).show();
            }
        });
        accessThread.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    /**
     * Maps payMode to its layout. Any mode not listed returns null, and AnimateView then refuses
     * the switch.
     */
    private View GetActiveView()
    {
        switch (payMode)
        {
            case Cash: return layoutCash;
            case Bank: return layoutBank;
            case Card: return layoutCard;
            case Raznos: return layoutRaznos;
        }
        return null;
    }

    /**
     * Same mapping as GetActiveView, but to the caption text of each pay type.
     */
    private View GetActiveInfo()
    {
        switch (payMode)
        {
            case Cash: return txtCash;
            case Bank: return txtBank;
            case Card: return txtCard;
            case Raznos: return txtRaznos;

        }
        return null;
    }

    /**
     * Bank and Raznos never show the client panel, so it is removed for them. For other modes an
     * already attached client fragment is kept as is.
     */
    private void ManageClient() {

        if (payMode == PaymentData.PayMode.Bank || payMode == PaymentData.PayMode.Raznos)
        {
            if (clientFragment != null)
                getSupportFragmentManager().beginTransaction().remove(clientFragment).commit();
            return;
        }
        else
        if (clientFragment != null && getSupportFragmentManager().findFragmentById(clientFragment.getId()) != null) return;

        // The panel is built only for a client with a positive id. One fragment instance is reused
        // and its arguments are refreshed each time.
        if (clientInfo != null &&  clientInfo.getId() > 0) {
            if (clientFragment == null) clientFragment = new sell_f_client_src();
            Bundle args = new Bundle();
            args.putString("name", clientInfo.getName());
            // The document type id of the table is turned into a caption through the resource
            // arrays.
            args.putString("docType", getDocumentTypeText(SellData.getTableInfo().getDocumentInfo().getId()));
            args.putDouble("saldo",clientInfo.getSaldo());
            clientFragment.setArguments(args);

            getSupportFragmentManager().beginTransaction().
                    replace(R.id.sell_buff_fragment_client, clientFragment).commit();
        }
    }

    /**
     * sell_doc_ids and sell_doc_text are parallel arrays. The index of the matching id picks the
     * text, for example ids {1, 3, 5} with type 3 give index 1. An id with no match falls back to
     * index 0, the first text.
     */
    private String getDocumentTypeText(int documentType)
    {
        Resources res = getResources();
        int [] ids = res.getIntArray(R.array.sell_doc_ids);
        String[] names = res.getStringArray(R.array.sell_doc_text);
        int index = 0;
        for (int i = 0; i < ids.length; i++)
        {
            if (documentType == ids[i])
            {
                index = i;
                break;
            }
        }
        return names[index];
    }

    /**
     * Builds a new fragment for payMode with its arguments and puts it in the payment container.
     * Cash and card get the current total, and cash also gets whether a client is set.
     */
    private void ActivateFragment()
    {
        Fragment fragment = null;
        Bundle args = new Bundle();
        switch (payMode)
        {
            case Cash:
                fragment = new sell_f_cash_src();

                args.putDouble("total", SellData.getTableInfo().GetTotal(true, true));
                // hasClient is true only when the client is not null and its id is not 0.
                args.putBoolean("hasClient",
                        !((SellData.getTableInfo().getClientInfo() == null
                        || SellData.getTableInfo().getClientInfo().getId() == 0)));

                break;
            case Bank:
                fragment = new sell_f_bank_src();

                // The bank arrays stay null until BankThread has filled them, and the fragment
                // then receives null arrays.
                args.putIntArray("bank_id", bank_id);
                args.putStringArray("bank_account", bank_account);
                args.putInt("selected_account", selectedBankAccount);
                break;
            case Card:
                fragment = new sell_f_card_src();


                args.putDouble("total", SellData.getTableInfo().GetTotal(true, true));
                break;
            case Raznos:
                fragment = new sell_f_raznos_src();
                args.putDouble("total", SellData.getTableInfo().GetTotal(true, true));
                break;
        }
        // A mode without a fragment leaves the screen as it is, and even the client panel is not
        // touched.
        if (fragment == null) return;

        // The client panel is updated before the payment fragment is replaced, both in separate
        // transactions.
        ManageClient();

        fragment.setArguments(args);

        getSupportFragmentManager().beginTransaction().
                replace(R.id.sell_buff_fragment_container, fragment).commit();
    }

    private boolean AnimateView(View viewActive, View viewToActive, View infoActive, View infoToActive)
    {
        // Refuses, and returns false, when a view is missing or the target is already active.
        // Callers update payMode only on true.
        if (viewActive == null || viewToActive == null || viewActive == viewToActive ||
        infoActive == null || infoToActive == null) return false;

        // Swap the backgrounds
        Drawable colorDrawableActive = viewActive.getBackground();
        // The highlight moves by swapping the two layouts' backgrounds, not by loading new
        // drawables.
        viewActive.setBackground(viewToActive.getBackground());
        viewToActive.setBackground(colorDrawableActive);

        // Animate the text color
        ObjectAnimator textColorAnim1 = ObjectAnimator.ofObject(infoActive, "textColor", new ArgbEvaluator(),
                getResources().getColor(R.color.new_text_color),
                getResources().getColor(R.color.new_background_color));
        // Over 300 ms the old caption fades from text color to background color while the new
        // caption fades the other way.
        ObjectAnimator textColorAnim2 = ObjectAnimator.ofObject(infoToActive, "textColor", new   ArgbEvaluator(),
                getResources().getColor(R.color.new_background_color),
                getResources().getColor(R.color.new_text_color));
        textColorAnim1.setDuration(300);
        textColorAnim2.setDuration(300);

        AnimatorSet as = new AnimatorSet();
        as.play(textColorAnim1).with(textColorAnim2);
        as.start();

        return true;
    }

    //////////////////////////////////////////////////////////////////////////////
    ////////////////////////////Private members
    //////////////////////////////////////////////////////////////////////////////
    private ClientData clientInfo;
    private Context context;
    private LinearLayout layoutCash;
    private LinearLayout layoutBank;
    private LinearLayout layoutCard;
    private LinearLayout layoutRaznos;
    /**
     * Parallel arrays filled by PrepareBankAccounts; the same index gives an account's id and its
     * text.
     */
    private int[] bank_id;
    private String[] bank_account;
    private TextView txtTotal;
    /**
     * Table total read on create; recalcData compares payed against it.
     */
    private double total;
    /**
     * Amount last reported by the cash or card fragment.
     */
    private  double payed;
    private ImageView btnCash;
    private ImageView btnBank;
    private ImageView btnCard;
    private ImageView btnRaznos;
    private TextView txtCash;
    private TextView txtBank;
    private TextView txtCard;
    private TextView txtRaznos;
    private LinearLayout btnOK;
    private LinearLayout btnCancel;
    /**
     * Kept across tab switches so ManageClient can tell whether it is still attached.
     */
    private Fragment clientFragment = null;
    /**
     * Client rules from the client fragment, read by recalcData.
     */
    private boolean clientOldPayment = false;
    private boolean clientPrePay = false;
    /**
     * Pay type code matched from the table's order, or -1 to use the general default.
     */
    private int isFromOrderPayTypeForces = -1;
    private PaymentData.PayMode payMode = PaymentData.PayMode.Cash;

    /**
     * True from the start of a card request until the next onResume.
     */
    private boolean isVivaWalletInProgress = false;

    //////////////////////////////////////////////////////////////////////////////
    ////////////////////////////Init threads
    //////////////////////////////////////////////////////////////////////////////
    private class FinishThread
            extends AsyncTask<PaymentData, Void, SellFinishReturnData> {
        /**
         * Disables OK and Cancel and shows a progress dialog until the server answers.
         */
        @Override
        protected void onPreExecute() {
            btnOK.setEnabled(false);
            btnCancel.setEnabled(false);
            ProgressDialog.show(sell_finish_src.this, "Приключване на сметка...");
        }

        @Override
        protected SellFinishReturnData doInBackground(PaymentData... data) {
            // The result starts with empty strings and the payment's fiscal flag, so a null
            // payment still returns an error result.
            SellFinishReturnData result = new SellFinishReturnData("", "", data[0].isFiscal());

            if (data[0] == null)
            {
                ProgressDialog.hide();
                result.setError(getString(R.string.err_document_init));
                return result;
            }

            try {
                // On success, a table that is marked locked gets its lock state refreshed from the
                // proxy.
                MethodProxy mp = MethodProxy.GetProxy();
                result = mp.sellFinish(data[0]);
                if (result.getError().isEmpty())
                    if (SellData.getTableInfo().isLocked()) SellData.getTableInfo().setLocked(mp.tableIsLocked());
            }
            catch (Exception e)
            {
                ProgressDialog.hide();
                // The exception message becomes the error, and onPostExecute takes the error
                // branch.
                result.setError(e.getMessage());
            }

            return result;
        }



        @Override
        protected void onPostExecute(final SellFinishReturnData result) {
            // The buttons are enabled again whatever the outcome.
            btnOK.setEnabled(true);
            btnCancel.setEnabled(true);

            // An empty error means the sale was accepted. The table drops its client and document,
            // and it stores the new document id, which the later steps use.
            if (result.getError().isEmpty()) {
                SellData.getTableInfo().setClientInfo(null);
                SellData.getTableInfo().setDocumentInfo(null);
                SellData.getTableInfo().setDoc_id(result.getDocId());

                // Reloads the table account. On success it chains either the status update or the
                // fiscal print, depending on the server result.
                new TableAccountInitThread(sell_finish_src.this, new IPrePosActions() {
                    @Override
                    public void PreAction() {
                        ProgressDialog.hide();
                        ProgressDialog.show(sell_finish_src.this, "Моля изчакайте...");
                    }

                    @Override
                    public void PostAction(Object res) {
                        if (!result.isPrintFiskalBon()) {
                            ProgressDialog.hide();
                            ProgressDialog.show(sell_finish_src.this, "Финализиране на документа...");
                            // For a non-fiscal receipt the document status is set with an empty
                            // receipt number and a sum of "0.00", then the activity closes with
                            // RESULT_OK.
                            new setDocumentStatus0Thread(context, SellData.getTableInfo().getDoc_id(), 1, SellData.getTableInfo().getTableId(), "", "0.00",
                                    new AsyncTaskActions<String>() {
                                        @Override
                                        public void PreAction() {
                                        }

                                        @Override
                                        public void PostAction(String result) {
                                            ProgressDialog.hide();
                                            setResult(RESULT_OK);
                                            finish();
                                        }
                                    }).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, 0);
                        } else {
                            ProgressDialog.hide();
                            ProgressDialog.show(sell_finish_src.this, "Разпечатване на фискален бон...");
                            // For a fiscal receipt the server print runs first, and the status is
                            // set from its outcome.
                            new printFiscalBonFromServerThread(context, SellData.getTableInfo().getDoc_id(),
                                    1, SellData.getTableInfo().getTableId(), new AsyncTaskActions<SellFinishReturnData>() {
                                @Override
                                public void PreAction() {

                                }

                                @Override
                                public void PostAction(SellFinishReturnData printResult) {
                                    ProgressDialog.hide();

                                    // A print error is shown first. When it is dismissed, a
                                    // document id of 0 only opens another error dialog, and any
                                    // other id goes to handleDocStatus3.
                                    if (printResult.getError().length() > 0) {

                                        CustomDialogs.showErrorMessage(context, printResult.getError(), new InfoDialog.InfoDialogListener() {
                                            @Override
                                            public void onDialogClick() {
                                                if (SellData.getTableInfo().getDoc_id() == 0) {
                                                    InfoDialog errorDialog = new InfoDialog(sell_finish_src.this);
                                                    errorDialog.show(getString(R.string.cap_error), result.getError(), new InfoDialog.InfoDialogListener() {
                                                        @Override
                                                        public void onDialogClick() {
                                                            return;
                                                        }
                                                    });
                                                    return;
                                                }
                                                // Only the positive choice closes the activity; the
                                                // negative one leaves it open.
                                                handleDocStatus3.handle(context, String.valueOf(SellData.getTableInfo().getTableSum()), SellData.getTableInfo().getTableId(),SellData.getTableInfo().getDoc_id(), new DialogEventListener() {
                                                    @Override
                                                    public void onPositiveClick(Object params) {
                                                        setResult(RESULT_OK);
                                                        finish();
                                                    }

                                                    @Override
                                                    public void onNegativeClick() {
                                                    }
                                                });
                                            }
                                        });
                                    }
                                    else {
                                        ProgressDialog pdWaitFinish = new ProgressDialog(context);
                                        pdWaitFinish.show(context, "Финализиране на документа..");
                                        // After a good print the status is set with the fiscal
                                        // receipt number and the table sum, then the activity
                                        // closes with RESULT_OK.
                                        new setDocumentStatus0Thread(context, printResult.getDocId(), 1, SellData.getTableInfo().getTableId(), String.valueOf(printResult.getFiscalReceiptNumber()), String.valueOf(SellData.getTableInfo().getTableSum()),
                                                new AsyncTaskActions<String>() {
                                                    @Override
                                                    public void PreAction() {
                                                    }

                                                    @Override
                                                    public void PostAction(String result) {
                                                        ProgressDialog.hide();
                                                        setResult(RESULT_OK);
                                                        finish();
                                                    }
                                                }).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, 0);
                                    }
                                    }
                                }).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, 0);
                        }
                    }

                    @Override
                    public void ErrorAction(String error) {
                        ProgressDialog.hide();
                        // A failed table reload shows a toast and leaves the activity open.
                        Toast.makeText(sell_finish_src.this, error, Toast.LENGTH_LONG).show();
                    }
                }).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
            } else {

                try {
                    ProgressDialog.hide();
                    // An error with document id 0 is checked for the text saying the document is
                    // already closed. Only that case goes to handleDocStatus3; other errors show a
                    // dialog and keep the activity open.
                    if (result.getDocId() == 0) {
                        if (result.getError().contains("Документът е приключен"))
                        {
                            handleDocStatus3.handle(context, String.valueOf(SellData.getTableInfo().getTableSum()), SellData.getTableInfo().getTableId(),
                                    SellData.getTableInfo().getDoc_id(),
                                    new DialogEventListener() {
                                        @Override
                                        public void onPositiveClick(Object params) {
                                            setResult(RESULT_OK);
                                            finish();
                                            return;
                                        }

                                        @Override
                                        public void onNegativeClick() {

                                        }
                                    });
                        }
                        else
                        {
                            InfoDialog errorDialog = new InfoDialog(sell_finish_src.this);
                            errorDialog.show(getString(R.string.cap_error), result.getError(), new InfoDialog.InfoDialogListener() {
                                @Override
                                public void onDialogClick() {

                                }
                            });
                        }
                    } else {
                        // An error with a non-zero document id goes to handleDocStatus3, and
                        // either answer closes the activity with RESULT_OK.
                        handleDocStatus3.handle(context, String.valueOf(SellData.getTableInfo().getTableSum()), SellData.getTableInfo().getTableId(),SellData.getTableInfo().getDoc_id(), new DialogEventListener() {
                            @Override
                            public void onPositiveClick(Object params) {
                                setResult(RESULT_OK);
                                finish();
                            }

                            @Override
                            public void onNegativeClick() {
                                setResult(RESULT_OK);
                                finish();
                            }
                        });
                    }

                }
                catch (Exception e)
                {
                    e.printStackTrace();
                }
            }
        }
    }

    /**
     * Client balance changes from the client fragment are ignored here, since recalcData computes
     * the balance itself.
     */
    @Override
    public void onClientSaldoChange(double saldo) {

    }

    /**
     * The cash and card fragments report the amount paid; each report recomputes change and client
     * balance.
     */
    @Override
    public void onSaldoChange(double saldo) {
        payed = saldo;
        managePayment();
    }

    @Override
    public void onCardSaldoChange(double saldo) {
        payed = saldo;
        managePayment();
    }

    /**
     * Stores the client's two payment rules and recomputes with them.
     */
    @Override
    public void onClientRulesChange(boolean allowOldPayments, boolean allowPrePayment) {
        clientOldPayment = allowOldPayments;
        clientPrePay = allowPrePayment;
        managePayment();
    }

    /**
     * Looks up only the fragments that the current mode and client can have showing, and casts
     * only when the mode matches the container's fragment type.
     */
    private void managePayment()
    {
        sell_f_cash_src cashFragment = null;
        if (payMode == PaymentData.PayMode.Cash)
            cashFragment = (sell_f_cash_src) (getSupportFragmentManager().
                findFragmentById(R.id.sell_buff_fragment_container));

        sell_f_card_src cardFragment = null;
        if (payMode == PaymentData.PayMode.Card)
            cardFragment = (sell_f_card_src) (getSupportFragmentManager().
                findFragmentById(R.id.sell_buff_fragment_container));

        sell_f_client_src clientPaymentFragment = null;
        if (clientInfo != null && clientInfo.getId() > 0)
            clientPaymentFragment = (sell_f_client_src) (getSupportFragmentManager().
                findFragmentById(R.id.sell_buff_fragment_client));

        // Stops when nothing is showing that could take a refreshed value.
        if (cashFragment == null && cardFragment == null && clientPaymentFragment == null) return;

        recalcData(cashFragment, cardFragment, clientPaymentFragment);
    }

    /**
     * Computes change (resto) and the client's balance from payed, total and the client rules.
     * With no client, total 50 and payed 60 give resto 10.
     */
    private void recalcData(sell_f_cash_src cashFragment, sell_f_card_src cardFragment, sell_f_client_src clientPaymentFragment)
    {

        double resto = 0.0;
        if (payed > total)
            resto = payed - total;

        double clientSaldo = 0.0;
        if (clientInfo != null && clientInfo.getId() > 0) {

            clientSaldo = clientInfo.getSaldo();
            if (clientOldPayment) {
                clientSaldo = clientInfo.getSaldo();
                clientSaldo = payed - total + clientSaldo;
                resto = 0.0;
            }

            // With old payments but no prepayment, an overpayment first clears the debt and the
            // rest becomes change. Balance -20, total 50 and payed 80 give clientSaldo 10, which
            // becomes 0, and resto 80 - 50 - 20 = 10.
            if (clientOldPayment && !clientPrePay &&  clientSaldo >= clientInfo.getSaldo() && clientSaldo > 0.0)
            {
                if (clientInfo.getSaldo() > 0.0) {
                    clientSaldo = clientInfo.getSaldo();
                    resto = payed - total;
                } else {
                    clientSaldo = 0.0;
                    resto = payed - total + clientInfo.getSaldo();
                }
            }

            // With neither rule, an underpayment is added to the balance: balance 0, total 50 and
            // payed 30 give -20.
            if (!clientOldPayment && !clientPrePay && payed <= total) {
                clientSaldo = clientInfo.getSaldo();
                clientSaldo = payed - total + clientSaldo;
            }
        }

        // The same change is pushed to whichever of the cash and card fragments is present.
        if (cashFragment != null)
            cashFragment.RefreshResto(resto);
        if (cardFragment != null)
            cardFragment.RefreshResto(resto);

        if (clientPaymentFragment != null)
            clientPaymentFragment.RefreshSaldo(clientSaldo);

    }



    /**
     * Fills bank_id and bank_account as parallel arrays, so the same index gives the id and the
     * account text. selectedBankAccount holds the chosen account's id.
     */
    private void PrepareBankAccounts(ArrayList<BankAccountsData> data) {
        // An empty list gives empty arrays.
        bank_id = new int[data.size()];
        bank_account = new String[data.size()];
        for (int i = 0; i < data.size(); i++) {
            bank_id[i] = data.get(i).getId();
            bank_account[i] = data.get(i).getAccount();
        }


        // The default tab is chosen only here, after the bank list has loaded, so a bank default
        // opens with filled arrays.
        setDefaultPayPosition(isFromOrderPayTypeForces);
    }

}
