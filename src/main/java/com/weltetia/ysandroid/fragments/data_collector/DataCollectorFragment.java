/*
 * Runs a barcode data-collection screen. Scanned or typed codes are parsed, looked up in the
 * background by StockInfoThread, and merged into a list shown by CollectorItemsAdapter; each item
 * added to that list is also written to the DbDataCollector table. terminalMode decides whether a
 * scan merges straight into the list or first opens the DataCollectorItem editor, whose result
 * returns through request code 111. The OK button asks for a note and starts
 * CreateDataCollectionThread, which sends every listed item as JSON through MethodProxy and clears
 * the list and table when it succeeds. The host activity exchanges numeric message codes with this
 * fragment through the Messenger interface.
 */
package com.weltetia.ysandroid.fragments.data_collector;

import android.app.Activity;
import android.app.Fragment;
import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.Editable;
import android.text.InputType;
import android.text.TextWatcher;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.Toast;

import com.weltetia.ysandroid.EventManager;
import com.weltetia.ysandroid.MethodProxy;
import com.weltetia.ysandroid.R;
import com.weltetia.ysandroid.adapters.data_collector.CollectorItemsAdapter;
import com.weltetia.ysandroid.application.GlobalFuncs;
import com.weltetia.ysandroid.application.GlobalSettings;
import com.weltetia.ysandroid.application.dialogs.CustomDialogs;
import com.weltetia.ysandroid.application.dialogs.InfoDialog;
import com.weltetia.ysandroid.application.dialogs.SelectItemDialog;
import com.weltetia.ysandroid.application.local_database.DbDataCollector;
import com.weltetia.ysandroid.application.local_database.LocalDatabase;
import com.weltetia.ysandroid.application.models.ProxyReturnData;
import com.weltetia.ysandroid.data_types.BarcodeData;
import com.weltetia.ysandroid.data_types.IntentData;
import com.weltetia.ysandroid.data_types.StockInfoSimple;
import com.weltetia.ysandroid.data_types.custom.YsEditText;
import com.weltetia.ysandroid.data_types.data_collector.CollectedItem;
import com.weltetia.ysandroid.global_threads.IPrePosActions;
import com.weltetia.ysandroid.interfaces.DialogEventListener;
import com.weltetia.ysandroid.interfaces.Messenger;
import com.weltetia.ysandroid.modules.data_collector.DataCollectorItem;
import com.weltetia.ysandroid.threads.StockInfoThread;
import com.weltetia.ysandroid.validatorInputQuantity;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class DataCollectorFragment extends Fragment implements View.OnClickListener, View.OnKeyListener, Messenger {
    /**
     * Codes this fragment sends to the host activity. Incoming messages in OnMessageReceived use
     * their own numbering, where 100 and 101 mean something else.
     */
    public static final int SHOW_POPUP_MENU = 100;
    public static final int SHOW_SIDE_MENU = 101;
    private DbDataCollector localDbTable = null;
    private YsEditText txtBarcode;
    private ListView stocksView;
    private ImageView btnMenu = null;
    private View orderView;
    private Messenger mainActivityMessenger = null;
    private ProgressBar progress = null;
    /**
     * When true, a scan is merged directly into the list; when false, the editor opens first. It
     * defaults to true, is read from the intent in onAttach and can be changed by message 105.
     */
    private boolean terminalMode = true;
    private LinearLayout btnOK = null;
    private CollectorItemsAdapter stocks_adapter = null;
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        orderView = inflater.inflate(R.layout.data_collector_fragment, container, false);
        prepareView();

        return orderView;
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        // A missing "TerminalMode" extra leaves terminal mode on.
        terminalMode = activity.getIntent().getBooleanExtra("TerminalMode", true);
        try {
            // The host must implement Messenger; otherwise attaching fails with a
            // ClassCastException naming the activity.
            mainActivityMessenger = (Messenger) activity;
        } catch (ClassCastException e) {
            throw new ClassCastException(activity + " must implement mainActivityMessenger interface");
        }
    }

    /**
     * Must run after orderView is inflated, because every lookup below searches that view.
     */
    private void prepareView() {
        //Подготовка на базата данни
        try {
            // A failure here is only logged, so localDbTable stays null and later table calls run
            // against null.
            this.localDbTable = new DbDataCollector();
        } catch (Exception e) {
            Log.e("ERROR", e.getMessage(), e);
        }

        //Инициализиране на полетата и задаване на събитията
        txtBarcode = (YsEditText) orderView.findViewById(R.id.data_collector_barcode);
        stocksView = (ListView) orderView.findViewById(R.id.data_collector_list);
        btnMenu = (ImageView) orderView.findViewById(R.id.data_collector_menu);
        progress = (ProgressBar) orderView.findViewById(R.id.data_collector_progress);
        btnOK = (LinearLayout) orderView.findViewById(R.id.data_collector_ok_layout);

        // With no input type the soft keyboard stays hidden until the field is clicked, when
        // onClick switches it to phone input.
        txtBarcode.setInputType(InputType.TYPE_NULL);
        txtBarcode.setOnClickListener(this);
        txtBarcode.setOnKeyListener(this);
        btnMenu.setOnClickListener(this);
        btnOK.setOnClickListener(this);

        txtBarcode.addTextChangedListener(new TextWatcher() {
            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // Replaces every '#' with '*' once a '#' is typed, so "12#3" becomes "12*3". The
                // second call through setText finds no '#' and does nothing. Moving the cursor to
                // the end is posted so it runs after the new text is in place.
                if (s.length() > 0 && start < s.length() && s.charAt(start) == ("#").charAt(0)) {
                    String txt = s.toString();
                    txt = txt.replaceAll("[#]", "*");
                    txtBarcode.setText(txt);
                    txtBarcode.post(() -> txtBarcode.setSelection(txtBarcode.getText().length()));
                }
            }

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void afterTextChanged(Editable s) {
            }
        });

        // The adapter receives createPopUpDialog as its item callback, which forwards the chosen
        // item to the host as SHOW_POPUP_MENU.
        stocks_adapter = new CollectorItemsAdapter(
                orderView.getContext(),
                new ArrayList<>(),
                this::createPopUpDialog
        );

        stocksView.setAdapter(stocks_adapter);
        getItemsFromDatabase();
    }

    /**
     * Loads the saved items and refreshes the list once at the end rather than once per item. Any
     * failure is logged and shown as a toast.
     */
    private void getItemsFromDatabase() {
        if (stocks_adapter == null)
            return;

        try {
            for (CollectedItem item : localDbTable.getCollectedItems())
                addItemToAdapter(item);

            stocks_adapter.notifyDataSetChanged();
        } catch (Exception e) {
            logError(e);
        }
    }

    private void addItemToAdapter(CollectedItem item) {
        addItemToAdapter(item, false);
    }

    /**
     * Adds the item to the list and writes it to the table; an exception from either step is
     * logged and toasted. The list refreshes only when notify is true.
     */
    private void addItemToAdapter(CollectedItem item, boolean notify) {
        try {
            stocks_adapter.add(item);
            localDbTable.addItem(item);
        } catch (Exception e) {
            logError(e);
        }
        if (notify)
            stocks_adapter.notifyDataSetChanged();
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // 111 is the request code used by editCollectedItem. On RESULT_OK a missing item is
        // replaced by an empty CollectedItem and merged with keepOld set, so the edited quantity
        // replaces the old one. On RESULT_CANCELED any non-empty "ERROR" extra is shown.
        if (requestCode == 111) {
            if (resultCode == Activity.RESULT_OK) {
                CollectedItem itm = (CollectedItem) IntentData.GetObjectIntentData("COLLECTED_ITEM", data);
                itm = itm == null ? new CollectedItem() : itm;
                manageCollectedItem(itm, true);
            } else if (resultCode == Activity.RESULT_CANCELED) {
                String error = IntentData.GetStringIntentData("ERROR", data, "");
                if (!error.equals(""))
                    showMessage(error);
            }
        }
    }

    /**
     * In non-terminal mode the editor receives the current quantity of the matching line and the
     * scanned quantity separately. For example, with an existing line of 5 and a scan of 2, the
     * item carries 5 and COLLECTED_ITEM_NEW_Q carries 2; with no matching line the current
     * quantity is 0.
     */
    private void manageCollectedItem(CollectedItem itm) {
        if (terminalMode)
            manageCollectedItem(itm, false);
        else {
            double newQ = itm.getQuantity();
            double currQ = 0;

            CollectedItem cItm = getItemFromBuffer(itm.getBarcode(), itm.getConsignment());
            if (cItm != null)
                currQ = cItm.getQuantity();

            editCollectedItem(itm, currQ, newQ);
        }
    }

    /**
     * Overwrites the item's own quantity with currQ before handing it over; the new quantity
     * travels in its own extra.
     */
    private void editCollectedItem(CollectedItem itm, double currQ, double newQ) {
        itm.setQuantity(currQ);
        Intent intent = new Intent(orderView.getContext(), DataCollectorItem.class);
        intent.putExtra("COLLECTED_ITEM", itm);
        intent.putExtra("COLLECTED_ITEM_NEW_Q", newQ);
        startActivityForResult(intent, 111);
    }

    /**
     * A quantity rejected by validatorInputQuantity is shown together with the validator's
     * quantity, and nothing changes. Otherwise an unmatched item becomes a new line. A matched
     * line either takes the new quantity (keepOld, existing 3 and incoming 2 gives 2) or adds to
     * it (3 + 2 = 5). Its name is overwritten in both cases, then the table and list are updated.
     */
    private void manageCollectedItem(CollectedItem itm, boolean keepOld) {
        validatorInputQuantity val = new validatorInputQuantity(itm.getQuantity());
        if (val.error.length() > 0) {
            showMessage(val.error + " \n\rКоличество: " + val.quantity);
        } else {
            CollectedItem cItm = getItemFromBuffer(itm.getBarcode(), itm.getConsignment());
            //Артикулa го няма в таблицата, трцеба да го добавим
            if (cItm == null) {
                addItemToAdapter(itm);
            } else {
                if (keepOld) {
                    cItm.setBarcode(itm.getBarcode());
                    cItm.setQuantity(itm.getQuantity());
                } else
                    cItm.setQuantity(cItm.getQuantity() + itm.getQuantity());
                cItm.setName(itm.getName());

                localDbTable.updateItemQuantity(cItm);
                stocks_adapter.notifyDataSetChanged();
            }
        }
    }

    /**
     * Linear search that returns the first line whose barcode and consignment both equal the given
     * ones, or null when there is none.
     */
    private CollectedItem getItemFromBuffer(String brc, String cons) {
        for (int i = 0; i < stocks_adapter.getCount(); i++) {
            CollectedItem itm = stocks_adapter.getItem(i);
            if (itm.getBarcode().equals(brc) && itm.getConsignment().equals(cons)) {
                return itm;
            }
        }
        return null;
    }

    /**
     * Writes the exception to the log and shows its message as a long toast.
     */
    private void logError(Exception e) {
        Log.e("Error", e.getMessage(), e);
        Toast.makeText(orderView.getContext(), e.getMessage(), Toast.LENGTH_LONG).show();
    }

    private void logError(String error) {
        Log.e("Error", error);
        Toast.makeText(orderView.getContext(), error, Toast.LENGTH_LONG).show();
    }

    private void createPopUpDialog(CollectedItem itm) {
        sendMessageToFragment(DataCollectorFragment.SHOW_POPUP_MENU, itm);
    }

    /**
     * Does nothing when no host messenger was attached.
     */
    private void sendMessageToFragment(int what, Object arg) {
        if (mainActivityMessenger == null) {
            return;
        }
        mainActivityMessenger.OnMessageReceived(what, arg);
    }

    @Override
    public void onClick(View v) {
        // Clicking the barcode field enables phone-style input so the keyboard can appear. The OK
        // button refuses to build a protocol from an empty list.
        if (txtBarcode.getId() == v.getId()) {
            txtBarcode.setInputType(InputType.TYPE_CLASS_PHONE);
        } else if (btnMenu.getId() == v.getId()) {
            sendMessageToFragment(DataCollectorFragment.SHOW_SIDE_MENU, null);
        } else if (btnOK.getId() == v.getId()) {
            if (stocks_adapter.getCount() == 0)
                CustomDialogs.showErrorMessage(orderView.getContext(), getString(R.string.err_buffer_data_na));
            else
                createProtocol();
        }
    }

    @Override
    public boolean onKey(View v, int keyCode, KeyEvent keyEvent) {
        // Only the Enter key release on the barcode field submits the text and is consumed; all
        // other keys return false so normal handling continues.
        if ((txtBarcode.getId() == v.getId()) && (keyEvent.getAction() == KeyEvent.ACTION_UP) && (KeyEvent.KEYCODE_ENTER == keyCode)) {
            addStock(txtBarcode.getText().toString());
            return true;
        }
        return false;
    }

    private void addStock(String code) {
        // Null or empty text is ignored. Otherwise the code is parsed and looked up
        // asynchronously, so the result arrives later in the StockInfoThread callbacks.
        if (code != null && !code.equals("")) {
            BarcodeData barcodeData = GlobalFuncs.ParseBarcode(code);
            getStockFromDb(barcodeData);
        }
    }

    /**
     * Used when the lookup returns no stock: the line is built from only the parsed barcode and
     * quantity, then goes through the normal merge.
     */
    private void addUnknownStock(BarcodeData bcode) {
        CollectedItem itm = new CollectedItem(bcode.getBarcode(), bcode.getQuantity());

        manageCollectedItem(itm);
        txtBarcode.setText("");
    }

    /**
     * While the lookup runs the list is hidden behind the progress bar, and PostAction restores
     * it. A found stock becomes a full item; a null result with parsed data takes the unknown-item
     * path.
     */
    private void getStockFromDb(BarcodeData bcode) {
        new StockInfoThread(orderView.getContext(), bcode, null, 
                             new IPrePosActions<StockInfoSimple>() {
            @Override
            public void PreAction() {
                stocksView.setVisibility(View.GONE);
                progress.setVisibility(View.VISIBLE);
            }
            @Override
            public void PostAction(StockInfoSimple stk) {
                progress.setVisibility(View.GONE);
                stocksView.setVisibility(View.VISIBLE);

                if (stk == null) {
                    if (bcode != null) {
                        addUnknownStock(bcode);
                    }
                } else {
                    CollectedItem itm = new CollectedItem(stk.getMainBarcode(),
                                                          stk.getNativeBarcode(),
                                                          stk.getStkName(),
                                                          stk.getQuantity(),
                                                          stk.getBarcodeMask(),
                                                          stk.isCountable(),
                                                          false,
                                                          stk.getConsignment());
                    manageCollectedItem(itm);
                }

                txtBarcode.setText("");
            }

            @Override
            public void ErrorAction(String err) {
                txtBarcode.setText("");
                // Lookup errors clear the field but are shown only when there was no parsed
                // barcode; otherwise they are dropped without a message.
                if (bcode == null) {
                    showMessage(err);
                }
            }
        }).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    /**
     * The dialog's close callback does nothing; a failure to show it is only printed.
     */
    private void showMessage(String txt) {
        try {
            new InfoDialog(orderView.getContext())
                    .show(getString(R.string.cap_error), txt, () -> {});
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Earlier notes are offered as choices in the dialog; if reading them fails, null is passed
     * instead.
     */
    private void createProtocol() {
        ArrayList<String> notes;
        try {
            notes = LocalDatabase.getNotes();
        } catch (Exception e) {
            e.printStackTrace();
            notes = null;
        }
        new SelectItemDialog(orderView.getContext())
                .show(getString(R.string.protocol_create_caption), notes, getString(R.string.finish), getString(R.string.action_cancel), new DialogEventListener() {
                    @Override
                    public void onPositiveClick(Object txt) {
                        String txt1 = txt.toString();
                        try {
                            // A non-empty note is saved for reuse. An empty note still lets the
                            // protocol be sent.
                            if (!txt1.isEmpty()) {
                                LocalDatabase.addNote(txt1);
                            }
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                        // The items are handed over as a copied list. OK is disabled while the
                        // task runs so a second tap cannot start another send, and the data is
                        // cleared only when PostAction reports success.
                        new CreateDataCollectionThread(stocksView.getContext(), getItemsFromAdapter(), txt1, new IPrePosActions<Boolean>() {
                            @Override
                            public void PreAction() {
                                btnOK.setEnabled(false);
                                stocksView.setVisibility(View.GONE);
                                progress.setVisibility(View.VISIBLE);
                            }

                            @Override
                            public void PostAction(Boolean result) {
                                progress.setVisibility(View.GONE);
                                stocksView.setVisibility(View.VISIBLE);
                                btnOK.setEnabled(true);

                                if (result)
                                    clearProtocolData();
                            }

                            @Override
                            public void ErrorAction(String err) {
                                logError(err);
                            }
                        }).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
                    }

                    @Override
                    public void onNegativeClick() {

                    }
                }, "Забележка");
    }

    /**
     * Copies the adapter's lines into a new list; the CollectedItem objects themselves are shared,
     * not duplicated.
     */
    private ArrayList<CollectedItem> getItemsFromAdapter() {
        ArrayList<CollectedItem> itms = new ArrayList<CollectedItem>();

        for (int i = 0; i < stocks_adapter.getCount(); i++)
            itms.add(stocks_adapter.getItem(i));

        return itms;
    }

    @Override
    public void OnMessageReceived(int source, Object arg) {
        try {
            if (source == 100) {
                onBarcodeEvent((EventManager.BarcodeEvent) arg);
            } else if (source == 101) {
                CollectedItem item = (CollectedItem) arg;
                editCollectedItem(item, item.getQuantity(), 0D);
            } else if (source == 102) {
                deleteSelectedItem((CollectedItem) arg);
            } else if (source == 103) {
                clearProtocolData();
            } else if (source == 105) {
                terminalMode = (boolean) arg;
            }
        } catch (Exception e) {
            logError(e);
        }
    }

    private void onBarcodeEvent(EventManager.BarcodeEvent ev) {
        // The scanned code is appended to whatever is already typed, so a field holding "3*" and a
        // scan of "123" submits "3*123".
        String txt = txtBarcode.getText() + ev.getBarcode();
        addStock(txt);
    }

    private void deleteSelectedItem(CollectedItem ln) {
        // The line is removed from the table first, then from the list, which is then redrawn.
        localDbTable.deleteCollectedItem(ln);
        stocks_adapter.remove(ln);
        stocks_adapter.notifyDataSetChanged();
    }

    /**
     * Clears the field, the list and the table. Table failures are logged and toasted.
     */
    private void clearProtocolData() {
        txtBarcode.setText("");
        if (stocks_adapter != null) {
            stocks_adapter.clear();
            stocks_adapter.notifyDataSetChanged();
        }
        try {
            localDbTable.clearCollectedItems();
        } catch (Exception e) {
            logError(e);
        }
    }

    /**
     * Background task that sends a protocol. The result carries either no error, meaning success,
     * or the exception message.
     */
    public static class CreateDataCollectionThread extends AsyncTask<Void, Void, ProxyReturnData> {
        private final ArrayList<CollectedItem> collectedItems;
        private final String protocolNote;
        private final IPrePosActions<Boolean> actions;
        private final Context context;
        private final JSONObject jObject = new JSONObject();
        public CreateDataCollectionThread(Context context, ArrayList<CollectedItem> collectedItems, String protocolNote, IPrePosActions<Boolean> actions) {
            this.collectedItems = collectedItems;
            this.protocolNote = protocolNote;
            this.actions = actions;
            this.context = context;
        }
        /**
         * Builds the request with pc_name, user_id, note and an items array taken from each item's
         * asJson. A JSONException cancels the task, so AsyncTask skips onPostExecute, and the
         * error goes to ErrorAction.
         */
        private void CreateNewProtocol() {
            JSONArray items = new JSONArray();

            try {
                this.jObject.put("pc_name", GlobalSettings.ysApp.getPcName());

                this.jObject.put("user_id", GlobalSettings.ysApp.getLogin_UserId());
                this.jObject.put("note", this.protocolNote);

                for (CollectedItem itm : this.collectedItems) {
                    items.put(itm.asJson());
                }
                this.jObject.put("items", items);
            } catch (JSONException e) {
                this.cancel(true);
                if (this.actions != null)
                    this.actions.ErrorAction(e.getMessage());
            }
        }

        @Override
        protected void onPreExecute() {

            if (this.actions != null)
                this.actions.PreAction();
        }

        @Override
        protected ProxyReturnData<Boolean> doInBackground(Void... args) {
            try {
                CreateNewProtocol();
                MethodProxy.GetProxy().barcodeProtocolCreate(jObject);
                return new ProxyReturnData<>();
            } catch (Exception e) {
                return new ProxyReturnData<>(e.getMessage());
            }
        }

        @Override
        protected void onPostExecute(ProxyReturnData data) {

            if (this.actions != null) {
                this.actions.PostAction(!data.hasError());
                if (data.hasError()) {
                    this.actions.ErrorAction(data.getError());
                }
            }
        }
    }
}
