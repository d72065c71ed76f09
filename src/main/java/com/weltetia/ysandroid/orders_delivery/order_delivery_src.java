/*
 * Runs the order-delivery screen. The user picks a client and a protocol, scans or searches stocks
 * into a list, adjusts quantities, and finally posts the collected rows to the server to create a
 * delivery protocol. A barcode goes from addStock to findStockInProtocol. That method looks the
 * stock up on a background StockInfoThread, checks it against the loaded protocol items and passes
 * it through prepareStockAndAdd to EditStock, which either opens the quantity activity or adds the
 * parsed quantity at once. The host activity and the fragment exchange integer message ids through
 * the Messenger interface in both directions. The protocol id, number and client survive restarts
 * through SharedPreferences, and the list rows are mirrored in a local table that
 * recalculateQuantities rebuilds the adapter from.
 */
package com.weltetia.ysandroid.orders_delivery;

import android.app.Activity;
import android.app.Fragment;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.DataSetObserver;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.Editable;
import android.text.InputType;
import android.text.TextWatcher;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.weltetia.ysandroid.ClientsListActivity;
import com.weltetia.ysandroid.EventManager;
import com.weltetia.ysandroid.MethodProxy;
import com.weltetia.ysandroid.QuestionDialog;
import com.weltetia.ysandroid.R;
import com.weltetia.ysandroid.adapters.orders_delivery.protocol_item_adapter;
import com.weltetia.ysandroid.application.GlobalFuncs;
import com.weltetia.ysandroid.application.GlobalSettings;
import com.weltetia.ysandroid.application.barcode_scanners.BarcodeScanner;
import com.weltetia.ysandroid.application.barcode_scanners.ScannerController;
import com.weltetia.ysandroid.application.dialogs.CustomDialogs;
import com.weltetia.ysandroid.application.dialogs.InfoDialog;
import com.weltetia.ysandroid.application.dialogs.SelectItemDialog;
import com.weltetia.ysandroid.application.local_database.DbOrderProtocols;
import com.weltetia.ysandroid.application.local_database.LocalDatabase;
import com.weltetia.ysandroid.application.models.ProxyReturnData;
import com.weltetia.ysandroid.data_types.BarcodeData;
import com.weltetia.ysandroid.data_types.StockInfoSimple;
import com.weltetia.ysandroid.data_types.custom.YsEditText;
import com.weltetia.ysandroid.data_types.global.StockInfoPagedResult;
import com.weltetia.ysandroid.data_types.orders_delivery.protocol_data;
import com.weltetia.ysandroid.data_types.orders_delivery.protocol_stock_data;
import com.weltetia.ysandroid.global_threads.GetAllowModuleExtraSettingsThread;
import com.weltetia.ysandroid.global_threads.IPrePosActions;
import com.weltetia.ysandroid.interfaces.BasicStockInfo;
import com.weltetia.ysandroid.interfaces.DialogEventListener;
import com.weltetia.ysandroid.interfaces.Messenger;
import com.weltetia.ysandroid.modules.orders_delivery.OrderDelivery;
import com.weltetia.ysandroid.modules.orders_delivery.OrderProtocol;
import com.weltetia.ysandroid.modules.orders_delivery.OrderProtocolPreview;
import com.weltetia.ysandroid.modules.orders_delivery.OrderProtocolSelect;
import com.weltetia.ysandroid.modules.orders_delivery.OrderProtocolsQuantity;
import com.weltetia.ysandroid.shared.stocksearch.StockSearchActivity;
import com.weltetia.ysandroid.threads.StockInfoThread;
import com.weltetia.ysandroid.threads.orders_delivery.ProtocolDataInfoThread;
import com.weltetia.ysandroid.threads.orders_delivery.ProtocolsInfoThread;
import com.weltetia.ysandroid.validatorInputQuantity;

import java.text.DateFormat;
import java.text.DecimalFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.List;

import org.greenrobot.eventbus.EventBus;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class order_delivery_src extends Fragment implements
        View.OnClickListener, View.OnKeyListener, View.OnTouchListener, Messenger {

    /**
     * Request codes for startActivityForResult, matched in onActivityResult.
     * REQUEST_CODE_ACTIVITY_CLIENTLIST shares the value 102 with PROTOCOL_SELECTED, but the two
     * never meet: one is a request code and the other an outgoing Messenger id.
     */
    private static final int REQUEST_CODE_ACTIVITY_CLIENTLIST = 102;
    private static final int REQUEST_CODE_ACTIVITY_SCAN_QTY = 112;
    private static final int REQUEST_CODE_ACTIVITY_PROTOCOLLIST = 110;
    /**
     * Outgoing Messenger ids sent to the host through sendMessageToFragment. OnMessageReceived
     * reuses some of the same numbers for incoming messages with other meanings; for example, an
     * incoming 100 is a barcode event, not a popup request.
     */
    public static final int SHOW_POPUP_MENU = 100;
    private static final int REQUEST_CODE_ACTIVITY_STOCK_SEARCH = 300;
    public static final int SHOW_SIDE_MENU = 101;

    public static final int PROTOCOL_SELECTED = 102;



    private LinearLayout btnScan = null;
    private LinearLayout btnCreateProtocol = null;
    private YsEditText txtBarcode;

    /**
     * Local table that mirrors the rows shown in the list and the loaded protocol items;
     * recalculateQuantities rebuilds the adapter from its order items.
     */
    private DbOrderProtocols localDbProtocolTable = null;

    private ImageView btnMenu = null;




    private View orderView;

    /**
     * Host activity, cast in onAttach; every sendMessageToFragment call goes to it.
     */
    private Messenger mainActivityMessenger = null;

    private TextView protocolNumberView = null;
    private TextView clientNameView = null;
    private LinearLayout protocolInfoPanel;

    private ImageView btnCancelProtocol = null;
    private TextView txtStocksCount = null;
    private Button stockSearch = null;
    private ImageView stockSearchEnterClick = null;
    private ListView stocksView;
    private TextView deliverySum = null;
    private LinearLayout lastBuyPriceSumLayout = null;
    private ProgressBar progressBar;
    /**
     * Lines of the selected protocol, taken from the last selection event. When this list is
     * empty, recalculateQuantities shows every local row with an ordered quantity of zero. The
     * preview activity receives this list, not the adapter rows.
     */
    private ArrayList<protocol_stock_data> protocol_items = null;
    /**
     * Rows shown in the ListView. These, not protocol_items, are what CreateProtocolThread sends
     * to the server.
     */
    private protocol_item_adapter stocks_adapter = null;

    /**
     * Server id of the selected protocol, 0 when none is selected. It is saved to preferences, and
     * a non-zero saved value makes loadProtocolFromIni reload the protocol from the server.
     */
    private long protocol_id = 0;
    private boolean isFirstLoad;
    private long protocol_number = 0;

    /**
     * Last protocol id passed to loadProtocol. loadClientProtocols compares it with a client's
     * single protocol to set isOld.
     */
    private long old_protocol_id = 0;
    private int client_id = 0;
    private Activity activity_;
    /**
     * Passed as clearAllData to clearProtocolData in protocolFromClientPick. True wipes the local
     * list and buffer; false only recalculates the list.
     */
    private boolean isOld;

    /**
     * When true, a barcode that carries a non-zero quantity is added without a dialog. When false,
     * the quantity activity always opens. It comes from the launching intent and can be changed
     * later by incoming message 109.
     */
    private boolean terminalMode = true;

    /**
     * Text of the last submitted barcode, forwarded to the quantity activity as ScannedBarcode.
     */
    private String ScannedBarcode = "";

    public order_delivery_src() {}

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // isFirstLoad is reset each time the view is created. A prepareView failure is only
        // printed, so the inflated view is still returned.
        orderView = inflater.inflate (R.layout.order_delivery_view, container, false);
        isFirstLoad = true;
        try {
            prepareView();
        } catch (Exception ex) {
            ex.printStackTrace();
        }
        return orderView;
    }

    @Override
    public void onDestroy() {
        // Saves before the base class tears down. saveProtocolToIni reads orderView and
        // clientNameView, so it relies on onCreateView having run.
        saveProtocolToIni();
        super.onDestroy();
    }

    @Override
    public void onAttach(Activity activity) {
        // TerminalMode defaults to true when the launching intent has no such extra. A host that
        // does not implement Messenger fails here with a rethrown ClassCastException that names
        // the required interface.
        super.onAttach(activity);
        Intent intent = activity.getIntent();
        terminalMode = intent.getBooleanExtra("TerminalMode", true);
        try {
            mainActivityMessenger = (Messenger) activity;
        } catch (ClassCastException e) {
            throw new ClassCastException(activity + " must implement mainActivityMessenger interface");
        }
        activity_ = activity;
    }

    private void prepareView() throws Exception{
        // A failing table constructor is only logged and leaves localDbProtocolTable null.
        try {

            localDbProtocolTable = new DbOrderProtocols();
        } catch (Exception ex) {
            Log.e("ERROR", ex.getMessage(), ex);
        }
        deliverySum = orderView.findViewById(R.id.deliverySum);
        txtBarcode = orderView.findViewById(R.id.order_delivery_barcode);
        protocolInfoPanel = orderView.findViewById(R.id.order_delivery_client_info);
        btnScan = orderView.findViewById(R.id.order_delivery_scan);
        btnCreateProtocol = orderView.findViewById(R.id.order_delivery_ok_layout);
        stocksView = orderView.findViewById(R.id.order_delivery_list);

        progressBar = orderView.findViewById(R.id.order_delivery_progress);

        btnMenu = orderView.findViewById(R.id.order_delivery_menu);
        protocolNumberView = orderView.findViewById(R.id.order_delivery_client_info_id);
        clientNameView = orderView.findViewById(R.id.order_delivery_client_info_client);
        btnCancelProtocol = orderView.findViewById(R.id.order_delivery_protocol_cancel);
        txtStocksCount = orderView.findViewById(R.id.order_delivery_stocks_count);
        stockSearch = orderView.findViewById(R.id.order_delivery_stocks_search);
        stockSearchEnterClick = orderView.findViewById(R.id.order_delivery_stocks_search_enter_click);
        lastBuyPriceSumLayout = orderView.findViewById(R.id.lastBuyPriceSumLayout);

        // The second setInputType call replaces the first, so the field ends up with the type
        // passed last.
        txtBarcode.setInputType(InputType.TYPE_NULL);
        txtBarcode.setInputType(524289);

        // The fragment is the listener for all of these views and tells them apart by view id. The
        // scan and create buttons get touch listeners so that onTouch can react to the press
        // itself; the scan button also uses the release.
        txtBarcode.setOnClickListener(this);
        txtBarcode.setOnKeyListener(this);
        txtBarcode.setOnTouchListener(this);
        btnScan.setOnTouchListener(this);
        btnCreateProtocol.setOnTouchListener(this);
        btnMenu.setOnClickListener(this);
        btnCancelProtocol.setOnClickListener(this);
        stockSearch.setOnClickListener(this);
        stockSearchEnterClick.setOnClickListener(this);

        // '#' typed into the barcode field is replaced with '*'
        txtBarcode.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int cuont) {
                // Only the character where the change starts is checked. When it is '#', every '#'
                // in the text is replaced and the text is set again. That re-enters this watcher,
                // but the new text holds no '#', so it stops after one round. Example: typing '#'
                // after '12' gives start 2, and the field becomes '12*'.
                if ((s != null) && (s.length() > 0)) {
                    if ((start < s.length()) && (s.charAt(start) == "#".charAt(0))) {
                        String mS = s.toString().replaceAll("[#]", "*");
                        txtBarcode.setText(mS);
                        // The caret move is posted so that it runs after setText and this callback
                        // have finished, leaving the cursor at the end of the rewritten text.
                        txtBarcode.post(new Runnable() {
                            @Override
                            public void run() {
                                txtBarcode.setSelection(txtBarcode.getText().length());
                            }
                        });
                    }
                }
            }

            @Override
            public void afterTextChanged(Editable s) {}
        });

        protocol_items = new ArrayList<>();
        // The adapter starts empty; rows arrive later through recalculateQuantities and
        // updateAdapter. Its row callback forwards the tapped stock to the host as
        // SHOW_POPUP_MENU.
        stocks_adapter = new protocol_item_adapter(
                orderView.getContext(),
                new ArrayList<protocol_stock_data>(),
                true,
                stock -> createPopUpDialog(stock));
        // Each notifyDataSetChanged refreshes the row count label and the document sum, which is
        // formatted with two decimals; a sum of 12.5 shows as 12.50.
        stocks_adapter.registerDataSetObserver(new DataSetObserver() {
            @Override
            public void onChanged() {
                txtStocksCount.setText(getResources().getText(R.string.stocks_count) + " " + String.valueOf(stocks_adapter.getCount()));
                DecimalFormat decim = new DecimalFormat("0.00");
                deliverySum.setText(decim.format(stocks_adapter.getDocumentSum()));
            }
        });

        stocksView.setAdapter(stocks_adapter);

        ScannerController.BaseScanner scanner = BarcodeScanner.getScanner();
        // The scan button's parent is shown only when a scanner exists and its type is not BASIC.
        orderView.findViewById(R.id.order_delivery_scan_parent).
                setVisibility((scanner == null || scanner.getScannerType() == BarcodeScanner.ScannerManufacturer.BASIC) ? View.GONE : View.VISIBLE);

        // The protocol number stays hidden until a selection event shows it.
        protocolNumberView.setVisibility(View.GONE);

        // Restores the saved client and protocol. If this fails, an error is shown and the user
        // restrictions are not fetched.
        try {
            loadProtocolFromIni();
        } catch (Exception e) {
            CustomDialogs.showErrorMessage (orderView.getContext(), e.getMessage());
            return;
        }
        getUserRestictions();
    }

    /**
     * Fetches the extra settings for module 2 and applies one of them to the last-buy-price-sum
     * layout. get.get() waits for the task to finish on the calling thread, which here is the
     * thread running onCreateView. An empty reply leaves the layout as defined in XML, a reply
     * that is not JSON is shown as an error, and any other exception is dropped.
     */
    private void getUserRestictions() {
        try {
            final int pronalModuleId = 2;
            GetAllowModuleExtraSettingsThread get = new GetAllowModuleExtraSettingsThread(orderView.getContext(),null);
            get.execute(pronalModuleId);
            final String retString = get.get();

            if (retString.length()== 0) return;

            JSONObject jObject;
            try {
                jObject = new JSONObject(retString);
            } catch (Exception e) {
                CustomDialogs.showErrorMessage (orderView.getContext(), retString);
                return;
            }

            JSONArray jArray = jObject.getJSONArray("extras");

            // extra setting 4 controls the visibility of the last buy price sum
            for (int i = 0; i < jArray.length(); ++i) {
                JSONObject bazaW = jArray.getJSONObject(i);
                int id = bazaW.getInt("id");
                // The loop stops at the first entry with id 4. Without such an entry, the layout
                // keeps its XML visibility.
                if (id != 4) continue;
                boolean value = bazaW.getBoolean("value");
                if (value) {
                    lastBuyPriceSumLayout.setVisibility(View.VISIBLE);
                }
                else {
                    lastBuyPriceSumLayout.setVisibility(View.GONE);
                }
                break;
            }
        } catch (Exception e) {
        }
    }

    /**
     * Missing keys default to 0 and an empty name. A known client makes the info panel visible. A
     * saved protocol id reloads that protocol from the server; with no saved id, the list is
     * rebuilt from the local table instead. Load and save use the same preferences file, named by
     * a string resource.
     */
    private void loadProtocolFromIni() throws Exception {
        final SharedPreferences prefs = orderView.getContext().getSharedPreferences(getString(R.string.order_protocols_custom_data),0);
        try {
            protocol_id = prefs.getLong("PROTOCOL_ID", 0);
            protocol_number = prefs.getLong("PROTOCOL_NUMBER", 0);
            client_id = prefs.getInt("CLIENT_ID", 0);
            clientNameView.setText(prefs.getString("CLIENT_NAME",""));
        }
        catch (Exception e) {
            Log.d("ERROR", "OrderProtocols - load settings: " + e.getMessage());
        }
        if (client_id > 0) protocolInfoPanel.setVisibility(View.VISIBLE);
        if( protocol_id > 0){
            // Recording the id before loadProtocol keeps old_protocol_id equal to the restored
            // protocol. A later pick of the same protocol then sets isOld.
            old_protocol_id = protocol_id;
            loadProtocol(protocol_id);
        } else{
            getItemsFromDatabase();
        }
    }

    /**
     * apply() stores the values in memory at once and writes them to disk in the background.
     * Exceptions are only logged, so a failed save leaves the previous values in place.
     */
    private void saveProtocolToIni() {
        final SharedPreferences prefs = orderView.getContext().getSharedPreferences(getString(R.string.order_protocols_custom_data),0);
        SharedPreferences.Editor editor = prefs.edit();
        try {
            editor.putLong("PROTOCOL_ID", protocol_id);
            editor.putLong("PROTOCOL_NUMBER", protocol_number);
            editor.putInt("CLIENT_ID", client_id);
            editor.putString("CLIENT_NAME", clientNameView.getText().toString());
            editor.apply();
        }
        catch (Exception e) {
            Log.d("ERROR", "OrderProtocols - save settings: " + e.getMessage());
        }
    }

    /**
     * Each row's popup request from the adapter ends here and goes to the host as SHOW_POPUP_MENU
     * with the stock attached.
     */
    private void createPopUpDialog(protocol_stock_data stock) {
        sendMessageToFragment(SHOW_POPUP_MENU, stock);
    }

    @Override
    public void onClick(View view) {
        // Tapping the barcode field changes its input type, replacing the type set in prepareView.
        if (view.getId() == txtBarcode.getId()) {
            txtBarcode.setInputType(3);
        } else if (btnMenu.getId() == view.getId()) {
            sendMessageToFragment(SHOW_SIDE_MENU, null);
        } else if (btnCancelProtocol.getId() == view.getId()) {
            // With a client but no protocol id and no number, only the client is cleared, after a
            // question. In every other case with a client, the whole protocol is cancelled.
            // Without a client, cancel acts only when both the protocol id and the number are
            // positive.
            if (client_id > 0) {
                if ((protocol_id == 0) && (protocol_number == 0)) {
                    cancelClient(false);
                } else {
                    cancelProtocol();
                }
            } else {
                if ((protocol_id > 0) && (protocol_number > 0)) {
                    cancelProtocol();
                }
            }
        } else if (stockSearch.getId() == view.getId()) {
            // The search activity is limited to the current store id. Its chosen stock returns
            // under REQUEST_CODE_ACTIVITY_STOCK_SEARCH and is submitted like a scan.
            Intent stockSearchIntent = new Intent(getActivity(), StockSearchActivity.class);
            stockSearchIntent.putExtra("storeId", GlobalSettings.ysApp.getSubId());
            startActivityForResult(stockSearchIntent, REQUEST_CODE_ACTIVITY_STOCK_SEARCH);

        } else if (stockSearchEnterClick.getId() == view.getId()) {
            // The enter button submits the field text, the same way the Enter key does in onKey.
            ScannedBarcode = txtBarcode.getText().toString();
            addStock(ScannedBarcode);
        }
    }

    /**
     * Asks for confirmation. On yes, the host's protocol number is reset to 0, and
     * clearProtocolData(true, false) empties the list, deletes the scanned buffer, zeroes the
     * protocol fields and clears the client.
     */
    private void cancelProtocol(){
        (new QuestionDialog(getActivity())).show(getString(R.string.protocol_cancel_caption), getString(R.string.protocol_cancel_question), new QuestionDialog.NoticeDialogListener() {
            @Override
            public void onDialogPositiveClick() {
                ((OrderDelivery) getActivity()).setProtocolNumber(0);
                clearProtocolData(true, false);
            }
            @Override
            public void onDialogNegativeClick() {}
        });
    }

    /**
     * Clears only the client fields and hides the info panel; the protocol fields and the list are
     * left as they are.
     */
    private void clearClientData() {
            client_id = 0;
            clientNameView.setText("");
            protocolInfoPanel.setVisibility(View.GONE);
        }

    /**
     * With init true the client is cleared at once, as clearProtocolData does during a full reset.
     * With false, the user is asked first, as the cancel button does.
     */
    private void cancelClient(Boolean init) {
        if (init){
            clearClientData();
        } else {
            (new QuestionDialog(getActivity())).show(getString(R.string.client_cancel_caption), getString(R.string.client_cancel_question), new QuestionDialog.NoticeDialogListener() {
                @Override
                public void onDialogPositiveClick() {
                    clearClientData();
                }
                @Override
                public void onDialogNegativeClick() {}
            });
        }
    }

    @Override
    public boolean onKey(View v, int keyCode, KeyEvent event) {
        // Acts only on the key-up of Enter, so one press is submitted once and not again on
        // key-down. The field text takes priority. When the field is empty, the key event's
        // characters are used with newlines removed. Returning true consumes the Enter key.
        if ((txtBarcode.getId() == v.getId()) && (event.getAction() == KeyEvent.ACTION_UP) && (KeyEvent.KEYCODE_ENTER == keyCode)) {
            String barcode = "";
            if (!txtBarcode.getText().toString().isEmpty())
                barcode = txtBarcode.getText().toString();
            else {
                if (event.getCharacters() != null)
                    barcode = event.getCharacters().replaceAll("\n", "");
            }
            ScannedBarcode = barcode;
            addStock(barcode);
            return true;
        }
        return false;
    }

    @Override
    public boolean onTouch(View v, MotionEvent event) {
        // Pressing highlights the button and starts reading; releasing restores the color and
        // cancels reading. Without a scanner, or for any other touch action, the method falls
        // through and returns false.
        if (btnScan.getId() == v.getId()) {
            if (BarcodeScanner.getScanner() != null) {
                if (event.getAction() == MotionEvent.ACTION_DOWN) {
                    btnScan.setBackgroundColor(getResources().getColor(R.color.ys_mild_yellow));
                    enableScanner();
                    return true;
                }
                else if (event.getAction() == MotionEvent.ACTION_UP) {
                    btnScan.setBackgroundColor(getResources().getColor(R.color.ys_text));
                    disableScanner();
                    return true;
                }
            }
        } else if ((btnCreateProtocol.getId() == v.getId()) && (event.getAction() == MotionEvent.ACTION_DOWN)) {
            if (stocks_adapter.getCount() == 0) {
                CustomDialogs.showErrorMessage (orderView.getContext(), getString(R.string.err_buffer_data_na));
                return false;
            }
            ArrayList<String> notes = null;
            // Stored notes are offered as choices in the dialog. If loading them fails, the dialog
            // receives null.
            try {
                notes = LocalDatabase.getNotes();
            } catch (Exception e) {
                e.printStackTrace();
            }

            (new SelectItemDialog(orderView.getContext())).show(getString(R.string.protocol_create_caption), notes, getString(R.string.finish), getString(R.string.action_cancel), new DialogEventListener() {
                @Override
                public void onPositiveClick(Object res) {
                    // A non-empty note is stored for later use before the creation task starts on
                    // the thread pool. An empty note is still sent as the note field.
                    String mNote = res.toString();

                    try {
                        if (!mNote.isEmpty()) {
                            LocalDatabase.addNote(mNote);
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }

                    CreateProtocolThread thread = new CreateProtocolThread(orderView.getContext(), mNote);
                    thread.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
                }
                @Override
                public void onNegativeClick() {}
            }, "Забележка");

            return true;
        }
        return false;
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // An exception from any of the handlers below is logged and shown as a toast.
        try {
            switch (requestCode) {
                case REQUEST_CODE_ACTIVITY_CLIENTLIST: {
                    if (resultCode == Activity.RESULT_OK) {
                        // A chosen client is wrapped into a ClientEvent and takes the same path as
                        // incoming message 102.
                        onClientEvent(new EventManager.ClientEvent(data.getIntExtra("client_id", 0), data.getStringExtra("client_name")));
                    }
                    break;
                }
                case REQUEST_CODE_ACTIVITY_PROTOCOLLIST: {
                    if (resultCode == Activity.RESULT_OK) {
                        // The selected protocol goes to the host first and is then applied
                        // locally.
                        EventManager.ProtocolSelectionEvent evt = (EventManager.ProtocolSelectionEvent) data.getSerializableExtra("PROTOCOL");

                        sendMessageToFragment(PROTOCOL_SELECTED, evt);
                        onProtocolSelectionEvent(evt);

                    }
                    break;
                }
                // Request code 109 is handled the same way as the quantity result. The barcode
                // field is cleared even when the user cancelled. The editMode extra tells
                // updateAdapter whether to add to the row's quantity or replace it.
                case 109:
                case REQUEST_CODE_ACTIVITY_SCAN_QTY: {
                    txtBarcode.setText("");

                    if (resultCode == Activity.RESULT_OK) {
                        try {
                            updateAdapter(
                                    (protocol_stock_data) data.getSerializableExtra("Stock"),
                                    data.getBooleanExtra("editMode", false));
                        } catch (Exception ex) {
                            Log.e("ERROR", ex.getMessage(), ex);
                            Toast.makeText(orderView.getContext(), getString(R.string.stock_info_error), Toast.LENGTH_SHORT).show();
                        }
                    }

                    break;
                }

                case REQUEST_CODE_ACTIVITY_STOCK_SEARCH:

                    if (resultCode == Activity.RESULT_OK) {
                        // The field is cleared before the append, so it ends up holding just the
                        // chosen stock's barcode. It is then submitted like a scan.
                        StockInfoPagedResult.StockInfo result = (StockInfoPagedResult.StockInfo) data.getSerializableExtra("clickedStockInfo");
                        txtBarcode.setText("");
                        txtBarcode.setText(txtBarcode.getText().toString() + result.getBarcode());
                        txtBarcode.setSelection(txtBarcode.getText().length());
                        ScannedBarcode = txtBarcode.getText().toString();
                        addStock(ScannedBarcode);

                    }
                    break;
            }
        } catch (Exception ex) {
            logError(ex);
        }
    }

    private void selectClient() {
        // The chosen client comes back under REQUEST_CODE_ACTIVITY_CLIENTLIST.
        startActivityForResult (new Intent(orderView.getContext(), ClientsListActivity.class), REQUEST_CODE_ACTIVITY_CLIENTLIST);
    }

    /**
     * Starts a read on the current scanner when one exists, and otherwise does nothing;
     * disableScanner below cancels the read the same way.
     */
    private void enableScanner () {
        if (BarcodeScanner.getScanner() != null)
        BarcodeScanner.getScanner().read();
    }

    private void disableScanner () {
        if (BarcodeScanner.getScanner() != null)
        BarcodeScanner.getScanner().cancelReading();
    }


    /**
     * Looks up the parsed barcode in the background and decides in PostAction what happens to it.
     * A stock forbidden for delivery is refused. The first protocol item with the same stock id
     * receives the scan details. When delivery requires a protocol, a stock that matches no
     * protocol item is refused. Otherwise an existing list row is preferred, then the protocol
     * item, then a new row.
     */
    private void findStockInProtocol (final BarcodeData barcode_data) {
        IPrePosActions<StockInfoSimple> ipa = new IPrePosActions<StockInfoSimple>() {
            @Override
            public void PreAction() {
                // The list is hidden behind the progress bar while the lookup runs; PostAction
                // swaps them back.
                stocksView.setVisibility(View.GONE);
                progressBar.setVisibility(View.VISIBLE);
            }

            @Override
            public void PostAction(StockInfoSimple result) {
                progressBar.setVisibility(View.GONE);
                stocksView.setVisibility(View.VISIBLE);

                BarcodeData mBarcodeData = null;
                protocol_stock_data protocolItem = null;
                int cnt = 0; // protocol items that don't match the scanned stock

                if (result != null) {
                    // A refused scan leaves its text selected in the focused field, so the next
                    // scan overwrites it.
                    if (result.getDelivery_forbiden() == 1) {
                        showMessage("Стока :  \n ' " + result.getStkName() + " ' \n е забранена за доставка. ");
                        txtBarcode.selectAll();
                        txtBarcode.requestFocus();
                        return;
                    }

                    // The barcode data is rebuilt from the server result. Quantity, consignment
                    // and dates come from the lookup, and only the barcode text is kept from the
                    // scan.
                    mBarcodeData = new BarcodeData(barcode_data.getBarcode(), result.getBarcodeMask(), result.getQuantity(), result.getConsignment(), result.getExpirationDate(), result.getManufactureDate());

                    for (protocol_stock_data item : protocol_items) {
                        if (item.getStkId() == result.getStkId()) {
                            item.setScannedBarcode(barcode_data.getBarcode());
                            item.setExpiration_date_from_file(result.getExpiration_date_from_file());
                            item.setActive_partida(result.getActive_partida());
                            item.setActive_vhodiashtcontrol(result.getActive_vhodiashtcontrol());
                            item.setQuantity_in_small_pack(result.getQuantity_in_small_pack());
                            item.setDelivery_forbiden(result.getDelivery_forbiden());

                            protocolItem = item;
                            break;
                        } else {
                            // cnt grows only when the setting is on, and the loop breaks at the
                            // first match. So cnt equals the list size only when nothing matched.
                            // Example: three protocol items with other stock ids give cnt 3, and
                            // the scan is refused. An empty protocol list gives 0 == 0, which also
                            // refuses the scan.
                            if (GlobalSettings.ysApp.getDeliveryOnlyWithProtocol()){cnt++;}
                        }
                    }

                    if (cnt == protocol_items.size() && GlobalSettings.ysApp.getDeliveryOnlyWithProtocol()) {
                        showMessage("Стока :  \n ' " + result.getStkName() + " ' \n не е част от избрания протокол. ");
                        txtBarcode.selectAll();
                        txtBarcode.requestFocus();
                        return;
                    }

                }

                if ((result != null) && (protocolItem != null)) {
                    // The row lookup uses the protocol item's consignment. A list row with the
                    // same stock and consignment is updated in place; without one, the protocol
                    // item itself is added.
                    protocol_stock_data mStockInfo = getItemFromStocksAdapter(protocolItem.getStkId(), protocolItem.getConsignment());
                    if (mStockInfo != null) {
                        mStockInfo.setScannedBarcode(barcode_data.getBarcode());
                        mStockInfo.setExpiration_date_from_file(result.getExpiration_date_from_file());
                        mStockInfo.setActive_partida(result.getActive_partida());
                        mStockInfo.setActive_vhodiashtcontrol(result.getActive_vhodiashtcontrol());
                        mStockInfo.setQuantity_in_small_pack(result.getQuantity_in_small_pack());
                        prepareStockAndAdd(mStockInfo, mBarcodeData == null ? barcode_data : mBarcodeData);
                    } else {
                        prepareStockAndAdd(protocolItem, mBarcodeData == null ? barcode_data : mBarcodeData);
                    }
                }else {
                    // With no result, the row lookup uses stock id -1 and an empty consignment.
                    protocol_stock_data mStockInfo = getItemFromStocksAdapter((result != null) ? result.getStkId() : -1, (result != null) ? result.getConsignment() : "");
                    if (mStockInfo != null) {
                        mStockInfo.setScannedBarcode(barcode_data.getBarcode());
                        mStockInfo.setExpiration_date_from_file(result.getExpiration_date_from_file());
                        mStockInfo.setActive_partida(result.getActive_partida());
                        mStockInfo.setActive_vhodiashtcontrol(result.getActive_vhodiashtcontrol());
                        mStockInfo.setQuantity_in_small_pack(result.getQuantity_in_small_pack());
                        prepareStockAndAdd(mStockInfo, mBarcodeData == null ? barcode_data : mBarcodeData);
                    } else if (result == null) {
                        // Nothing was found for the barcode. Its text stays selected and a
                        // not-found message names it.
                        txtBarcode.selectAll();
                        txtBarcode.requestFocus();
                        showMessage("Стока с баркод : " + barcode_data.getBarcode() + " не е намерена.");
                    } else {
                        // A stock found on the server but in neither the protocol nor the list
                        // becomes a new row through updateAdapter(BasicStockInfo).
                        updateAdapter(result);
                    }
                }
            }

            @Override
            public void ErrorAction(String errMessage) {
                // On a lookup error, the field is emptied and the error text is shown in a dialog.
                txtBarcode.setText("");
                showMessage(errMessage);
            }
        };

        StockInfoThread mClientThread = new StockInfoThread(orderView.getContext(), barcode_data, null, ipa);
        // Runs on the shared thread pool, so it does not wait behind other AsyncTasks on the
        // serial executor.
        mClientThread.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    private void EditStock(protocol_stock_data result, double dQuantity, boolean isEditMode){
        // The fragment unsubscribes from EventManager first. The quantity activity opens when
        // terminal mode is off, or when the barcode carried no quantity (0.0). Otherwise the
        // quantity is applied right away.
        EventManager.Unsubscribe(orderView.getContext());
        if ((!terminalMode) || (dQuantity == 0.0)) {
            Intent qtyScan = new Intent(orderView.getContext(), OrderProtocolsQuantity.class);
            qtyScan.putExtra("Stock", result);
            qtyScan.putExtra("Quantity", dQuantity);
            qtyScan.putExtra("ProtocolID", protocol_id);
            qtyScan.putExtra("EditMode", isEditMode);
            // The activity receives the stock, the parsed quantity, the protocol id, the edit flag
            // and the raw barcode. It returns the stock under REQUEST_CODE_ACTIVITY_SCAN_QTY.
            qtyScan.putExtra("ScannedBarcode", ScannedBarcode);
            startActivityForResult(qtyScan, REQUEST_CODE_ACTIVITY_SCAN_QTY);
        }else{
            // The quantity is added to the object itself, and then updateAdapter writes that total
            // into the matching row. When result already is that row, a row holding 3 that gets a
            // scanned 2 ends at 5. Failures to record the scan locally are only printed.
            result.addQuantity(dQuantity);
            try {
                LocalDatabase.addOrderProtocolScannedItem(protocol_id, result, dQuantity);
            } catch (Exception e) {
                e.printStackTrace();
            }
            updateAdapter(result);
            txtBarcode.setText("");
        }
    }

    /**
     * Linear search by stock id plus an equal consignment, so the same stock with another
     * consignment counts as a different row. Returns null when nothing matches.
     */
    private protocol_stock_data getItemFromStocksAdapter (int stk_id, String partida) {
        protocol_stock_data item = null;
        for (int i = 0; i < stocks_adapter.getCount(); i++) {
            item = stocks_adapter.getItem (i);
            if ((item.getStkId() == stk_id) && ((item.getConsignment()).equals(partida)))
                return item;
        }
        return item = null;
    }

    /**
     * Prints the index and the row to standard output before returning the row at that position.
     */
    private protocol_stock_data getItemFromStocksAdapterByIndex (int index){
        System.out.println(index);
        System.out.println((protocol_stock_data)stocks_adapter.getItem(index));
        return (protocol_stock_data)stocks_adapter.getItem(index);
    }

    private void updateAdapter (protocol_stock_data newItem, boolean edit_mode) {
        // The quantity is validated first. A validation error is shown with the quantity, the
        // field text is selected, and the list is left unchanged. On success, the validated
        // quantity replaces the item's own quantity.
        validatorInputQuantity validator = new validatorInputQuantity(newItem.getQuantity());

        if (validator.error.length() > 0) {
            showMessage(validator.error + " \n\r" + "Количество: " + validator.quantity);
            txtBarcode.selectAll();
            txtBarcode.requestFocus();
            return;
        }
        newItem.setQuantity(validator.quantity);

        protocol_stock_data protocol_item = null;
        // A rowId above -1 means the item came from a list row, so that position is tried first.
        // If the row there holds another stock, the code falls back to the stock-and-consignment
        // search, which also handles items that never had a row.
        if (newItem.getRowId() > -1) {
            protocol_item = getItemFromStocksAdapterByIndex(newItem.getRowId());
            if (newItem.getStkId() != protocol_item.getStkId()) {
                protocol_item = getItemFromStocksAdapter (newItem.getStkId(), newItem.getConsignment());
            }
        }
        else {
            protocol_item = getItemFromStocksAdapter (newItem.getStkId(), newItem.getConsignment());
        }

        try {
            if (protocol_item == null) {
                // A new item is stored in the local table first, then added to the adapter, made
                // the active row and scrolled into view.
                localDbProtocolTable.addOrderItem(newItem);
                stocks_adapter.add(newItem);
                stocks_adapter.notifyDataSetChanged();
                stocks_adapter.setActiveItem(newItem);
                stocksView.setSelection(stocks_adapter.getPosition(newItem));
            }
            else {
                double newQuantity = normalizeQuantity(newItem.getQuantity());
                protocol_stock_data oldItem = getItemFromStocksAdapter(protocol_item.getStkId(), protocol_item.getConsignment());

                // In edit mode the new quantity is added to the row's quantity. Otherwise it
                // replaces it; both branches of the inner check set the same value.
                if (edit_mode) {
                    protocol_item.addQuantity(newQuantity);
                } else {
                    if (oldItem != null) {
                        protocol_item.setQuantity(newQuantity);
                    } else {
                        protocol_item.setQuantity(newQuantity);
                    }
                }

                // Consignment and dates always follow the incoming item, and the local table is
                // then updated from the row.
                protocol_item.setConsignment(newItem.getConsignment());
                protocol_item.setExpirationDate(newItem.getExpirationDate());
                protocol_item.setManufactureDate(newItem.getManufactureDate());

                localDbProtocolTable.updateOrderItemQuantity(protocol_item);
                stocks_adapter.notifyDataSetChanged();
                stocks_adapter.setActiveItem(protocol_item);
                stocksView.setSelection(stocks_adapter.getPosition(protocol_item));
            }
        }
        catch (Exception ex) {
            logError(ex);
        }
    }

    /**
     * Rebuilds the list from the local table. Any failure, including a missing adapter, is logged,
     * shown as a toast and rethrown with the same message.
     */
    private void getItemsFromDatabase() throws Exception {
        try {
            if (stocks_adapter == null) throw new Exception("stocks_adapter = null");
            recalculateQuantities();
        }
        catch (Exception ex) {
            logError(ex);
            throw new Exception(ex.getMessage());
        }
    }

    /**
     * Logs the exception with its stack trace and shows its message as a long toast.
     */
    private void logError (Exception ex) {
        Log.e("Error", ex.getMessage(), ex);
        Toast.makeText(orderView.getContext(), ex.getMessage(), Toast.LENGTH_LONG).show();
    }

    private void updateAdapter (protocol_stock_data newItem) {
        // Replaces the row's quantity; this is the non-edit path used after a direct terminal-mode
        // add.
        updateAdapter(newItem, false);
    }

    /**
     * A null stock is ignored. The barcode data is built from the stock's main barcode and
     * quantity. The new row starts at 0, so EditStock adds that quantity exactly once. The field
     * is cleared after the row is handed on.
     */
    private void updateAdapter (BasicStockInfo stock) {
        if (stock == null) return;
        BarcodeData brcData = new BarcodeData(stock.getMainBarcode(), stock.getBarcodeMask(), stock.getQuantity(), stock.getConsignment(), stock.getExpirationDate(), stock.getManufactureDate());
        protocol_stock_data newItem = new protocol_stock_data(stock);
        newItem.setQuantity(0.0);
        newItem.setScannedBarcode(stock.getMainBarcode());
        prepareStockAndAdd(newItem, brcData);
        txtBarcode.setText("");
    }

    private void addStock(String barcode) {
        // Null or empty input is ignored. When delivery requires a protocol and none is selected,
        // the scan is refused with the text left selected.
        if ((barcode != null) && (!barcode.equals(""))) {

            if (GlobalSettings.ysApp.getDeliveryOnlyWithProtocol() && (protocol_id == 0)) {
                showMessage("Трябва да изберете протокол за да маркирате стока.");
                txtBarcode.selectAll();
                return;
            }

            // The raw text is parsed into barcode data, which carries the quantity, consignment
            // and dates used later, before the server lookup starts.
            BarcodeData brcData = GlobalFuncs.ParseBarcode(barcode);
            findStockInProtocol(brcData);
        }
    }

    private void prepareStockAndAdd (protocol_stock_data stock, BarcodeData brcData) {
        // normalizeQuantity currently returns its input unchanged. The expiration date is replaced
        // only when the barcode has one, while the manufacture date is always replaced, even with
        // null. EditStock then runs in add mode.
        double Quantity = normalizeQuantity(brcData.getQuantity());
        stock.setConsignment(brcData.getConsignment());
        if (brcData.getExpirationDate() != null)
            stock.setExpirationDate(brcData.getExpirationDate());
        stock.setManufactureDate(brcData.getManufactureDate());
        stock.setConsignment(brcData.getConsignment());
        EditStock(stock, Quantity, false);
    }


    /**
     * Every message uses the error caption, and the dialog's close callback does nothing. Failures
     * to show the dialog are only printed.
     */
    private void showMessage(String msgText) {
        try {
            InfoDialog dlg = new InfoDialog(orderView.getContext());
            dlg.show(getString(R.string.cap_error), msgText, () -> {
            });
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private void clearProtocolData(boolean clearAllData, boolean omitClientInfo) {
        // The protocol number view is hidden on both paths. With clearAllData true, everything is
        // reset; otherwise the list is only rebuilt from the local table.
        protocolNumberView.setVisibility(View.GONE);

        if (clearAllData) {
            protocol_items.clear();
            txtBarcode.setText("");
            txtBarcode.requestFocus();
            try {
                // The scanned buffer is deleted before protocol_id is zeroed below, so the delete
                // targets the protocol being cleared. The local table is cleared in its own try,
                // so a failure there does not skip the resets that follow.
                LocalDatabase.deleteOrderProtocolScannedItems(protocol_id);

                if (stocks_adapter != null) {
                    stocks_adapter.clear();
                    stocks_adapter.notifyDataSetChanged();
                }

                try {
                    localDbProtocolTable.clearAllItems();
                } catch (Exception ex) {
                    logError(ex);
                }
            } catch (Exception e) {
                e.printStackTrace();
            }

            protocol_id = 0;
            protocol_number = 0;
            // The client is cleared without asking, because the user already confirmed the whole
            // reset.
            cancelClient(true);
        } else {
            recalculateQuantities();
        }
    }

    private void recalculateQuantities (){
        try {
            // The adapter is emptied and refilled from the local order items.
            stocks_adapter.clear();
            List<protocol_stock_data> all_items = localDbProtocolTable.getOrderItems();
            // Without protocol lines, each local row is shown with an ordered quantity of 0.
            if (protocol_items.size()== 0 )
             { for (int i = 0; i < all_items.size(); i++) {
                 all_items.get(i).setOrdered_quantity(0);
                }
                stocks_adapter.addAll(all_items);
            }else {
                // Each local row is added at most once, checked by stock id against the rows
                // already in the adapter, so rows outside the protocol still appear. For a
                // matching pair, the protocol item takes the local quantity and the local row
                // takes the ordered and delivered quantities. Example: protocol lines A and B with
                // local rows A and C give the list A, C.
                for (int i = 0; i < protocol_items.size(); i++) {
                    for (int j = 0; j < all_items.size(); j++) {
                        if (protocol_items.get(i).getStkId() == all_items.get(j).getStkId()) {
                            protocol_items.get(i).setQuantity(all_items.get(j).getQuantity());
                            all_items.get(j).setOrdered_quantity(protocol_items.get(i).getOrderedQuantity());
                            all_items.get(j).setDelivered_quantity(protocol_items.get(i).getDeliveredQuantity());
                            boolean mNew = true;
                            if (stocks_adapter.getCount() != 0){
                                for (int tt = 0; tt < stocks_adapter.getCount(); tt++) {
                                   if(stocks_adapter.getItem(tt).getStkId() == all_items.get(j).getStkId()){
                                       mNew = false;
                                       break;
                                   }
                                }
                                if (mNew) {stocks_adapter.add(all_items.get(j));}
                            }else{
                                stocks_adapter.add(all_items.get(j));
                            }
                        } else {
                            boolean mNew = true;
                            if (stocks_adapter.getCount() != 0) {
                                for (int tt = 0; tt < stocks_adapter.getCount(); tt++) {
                                    if (stocks_adapter.getItem(tt).getStkId() == all_items.get(j).getStkId()) {
                                        mNew = false;
                                        break;
                                    }
                                }
                                if (mNew) {
                                    stocks_adapter.add(all_items.get(j));
                                }
                            }else{
                                stocks_adapter.add(all_items.get(j));
                            }
                        }
                    }
                }
            }

            // A single notify at the end refreshes the count and sum labels through the observer.
            stocks_adapter.notifyDataSetChanged();
        } catch (Exception e) {
            e.getMessage();
        }
    }

    private void loadClientProtocols (final int client_id, final String client_name) {
        // protocol_id is zeroed before the query. The result then decides: one protocol is loaded
        // directly, several open a list for the user, and none only recalculates and shows the
        // client panel.
        protocol_id = 0;
        IPrePosActions<ProxyReturnData<ArrayList<protocol_data>>> ipa = new IPrePosActions<ProxyReturnData<ArrayList<protocol_data>>>() {
            @Override
            public void PreAction() {
                stocksView.setVisibility(View.GONE);
                progressBar.setVisibility(View.VISIBLE);
            }

            @Override
            public void PostAction(ProxyReturnData<ArrayList<protocol_data>> result) {
                progressBar.setVisibility(View.GONE);
                stocksView.setVisibility(View.VISIBLE);

                if (result.getData().size() == 1) {
                    protocol_data protocol = result.getData().get(0);
                    // isOld is true when the client's only protocol is the one loaded last, which
                    // later makes protocolFromClientPick wipe the local list.
                    isOld = (old_protocol_id == protocol.getId());
                    loadProtocol (protocol.getId());
                }
                else if (result.getData().size() > 1){
                    // The user picks from several protocols; the pick returns under
                    // REQUEST_CODE_ACTIVITY_PROTOCOLLIST.
                    Intent protocolListIntent = new Intent(orderView.getContext(), OrderProtocol.class);
                    protocolListIntent.putExtra("CLIENT_ID", client_id);
                    protocolListIntent.putExtra("CLIENT_NAME", client_name);
                    startActivityForResult(protocolListIntent, REQUEST_CODE_ACTIVITY_PROTOCOLLIST);
                }
                else {
                    clearProtocolData(false, true);
                    protocolInfoPanel.setVisibility(View.VISIBLE);
                }
            }

            @Override
            public void ErrorAction(String errMessage) {
                progressBar.setVisibility(View.GONE);
                stocksView.setVisibility(View.VISIBLE);
                Toast.makeText(orderView.getContext(), errMessage, Toast.LENGTH_LONG).show();
            }
        };

        ProtocolsInfoThread mClientThread = new ProtocolsInfoThread(orderView.getContext(), ProtocolsInfoThread.ProtocolQueryMode.Client, ipa);
        mClientThread.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, String.valueOf(client_id));
    }

    public void loadProtocol (final long protocolId) {
        // Queries the protocol by id. On success, its lines are fetched by loadProtocolData, and
        // an event built from the local protocol items is posted to the EventBus right away. The
        // event with the server lines is posted later, when that fetch finishes.
        old_protocol_id = protocolId;
        IPrePosActions<ProxyReturnData<ArrayList<protocol_data>>> ipa = new IPrePosActions<ProxyReturnData<ArrayList<protocol_data>>>() {
            @Override
            public void PreAction() {
                stocksView.setVisibility(View.GONE);
                progressBar.setVisibility(View.VISIBLE);
            }

            @Override
            public void PostAction(ProxyReturnData<ArrayList<protocol_data>> result) {
                progressBar.setVisibility(View.GONE);
                stocksView.setVisibility(View.VISIBLE);
                try {
                    // An error result or an empty list is turned into an exception, so both end in
                    // ErrorAction.
                    if (result.hasError())throw new Exception(result.getError());
                    else if (result.getData().size()==0)throw new Exception(getResources().getString(R.string.protocol_not_found_error));
                    loadProtocolData(result.getData().get(0),false);
                    try {
                        ArrayList<protocol_stock_data> items = localDbProtocolTable.getProtocolItems();
                        EventManager.ProtocolSelectionEvent protocol = new EventManager.ProtocolSelectionEvent (protocolId, result.getData().get(0).getProtocol(), items, false);
                        protocol.setClient_Info(client_id,clientNameView.getText().toString());

                        EventBus.getDefault().post(protocol);
                    } catch (Exception ex) { logError(ex);}
                }catch (Exception e){
                    ErrorAction(e.getMessage());
                }
            }

            @Override
            public void ErrorAction(String errMessage) {
                progressBar.setVisibility(View.GONE);
                stocksView.setVisibility(View.VISIBLE);
                Toast.makeText(orderView.getContext(), errMessage, Toast.LENGTH_LONG).show();
                try {
                    ArrayList<protocol_stock_data> items = localDbProtocolTable.getProtocolItems();
                    EventManager.ProtocolSelectionEvent protocol = new EventManager.ProtocolSelectionEvent (protocolId, protocol_number, items, false);
                    protocol.setClient_Info(client_id,clientNameView.getText().toString());
                    EventBus.getDefault().post(protocol);
                } catch (Exception ex) { logError(ex);}
            }
        };

        ProtocolsInfoThread mClientThread = new ProtocolsInfoThread(orderView.getContext(), ProtocolsInfoThread.ProtocolQueryMode.Id, ipa);
        mClientThread.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, String.valueOf(protocolId));
    }

    /**
     * Fetches the protocol's stock lines. The resulting selection event is applied here through
     * protocolFromClientPick and only then posted. The single call in this class passes
     * clearStockData false.
     */
    private void loadProtocolData(final protocol_data protocol, boolean clearStockData){
        IPrePosActions<ProxyReturnData<ArrayList<protocol_stock_data>>> ipa = new IPrePosActions<ProxyReturnData<ArrayList<protocol_stock_data>>>() {
            @Override
            public void PreAction() {
                stocksView.setVisibility(View.GONE);
                progressBar.setVisibility(View.VISIBLE);
            }

            @Override
            public void PostAction(ProxyReturnData<ArrayList<protocol_stock_data>> result) {
                progressBar.setVisibility(View.GONE);
                stocksView.setVisibility(View.VISIBLE);
                EventManager.ProtocolSelectionEvent event = new EventManager.ProtocolSelectionEvent (
                        protocol.getId(), protocol.getProtocol(), result.getData(), clearStockData);
                event.setClient_Info(client_id, clientNameView.getText().toString());
                protocolFromClientPick(event);
                EventBus.getDefault().post(event);
            }

            @Override
            public void ErrorAction(String errMessage) {
                progressBar.setVisibility(View.GONE);
                stocksView.setVisibility(View.VISIBLE);
                Toast.makeText(orderView.getContext(), errMessage, Toast.LENGTH_LONG).show();
            }
        };

        ProtocolDataInfoThread mClientThread = new ProtocolDataInfoThread(orderView.getContext(), ipa);
        mClientThread.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, protocol.getId());
    }

    private void sendMessageToFragment(int messageId, Object value) {
        // Messages are dropped until onAttach has stored the host.
        if (mainActivityMessenger == null)
            return;
        this.mainActivityMessenger.OnMessageReceived(messageId, value);
    }

    @Override
    public void OnMessageReceived(int messageId, Object value) {
        try {
            if (messageId == 100) {
                onBarcodeEvent((EventManager.BarcodeEvent) value);
            }
            else if (messageId == 102) {
                onClientEvent((EventManager.ClientEvent) value);
            }
            else if (messageId == 101) {
                onProtocolSelectionEvent((EventManager.ProtocolSelectionEvent) value);
            }
            else if (messageId == 103) {
                editSelectedItem((protocol_stock_data) value);
            }
            else if (messageId == 104) {
                deleteSelectedItem((protocol_stock_data) value);
            }
            else if (messageId == 105) {
                selectClient();
            }
            else if (messageId == 106) {
                // The fragment unsubscribes from EventManager before the protocol picker opens;
                // the pick returns under REQUEST_CODE_ACTIVITY_PROTOCOLLIST.
                EventManager.Unsubscribe(orderView.getContext());
                Intent protocolListIntent = new Intent(orderView.getContext(), OrderProtocolSelect.class);
                startActivityForResult(protocolListIntent, REQUEST_CODE_ACTIVITY_PROTOCOLLIST);
            }
            else if (messageId == 107) {
                clearProtocolData (true, false);
            }
            else if (messageId == 108) {
                // With the info panel hidden, the number is reset to 0 and the name blanked, so
                // the preview receives no protocol number or client.
                if (protocolInfoPanel.getVisibility() == View.GONE) {
                    protocol_number = 0;
                    clientNameView.setText("");
                }

                Intent previewIntent = new Intent(orderView.getContext(), OrderProtocolPreview.class);

                previewIntent.putExtra("PROTOCOL_NUMBER", protocol_number);
                previewIntent.putExtra("CLIENT_NAME", clientNameView.getText());
                previewIntent.putExtra("ITEMS", protocol_items);
                startActivity(previewIntent);
            }
            else if (messageId == 109) {
                terminalMode= (boolean) value;
            }
        } catch (Exception ex) {
            logError(ex);
        }
    }

    private void onBarcodeEvent (EventManager.BarcodeEvent evt) {
        // The event's barcode is appended to whatever is typed in the field; '12' plus '345'
        // submits '12345'.
        addStock(txtBarcode.getText() + evt.getBarcode());
    }

    private void onClientEvent (EventManager.ClientEvent evt) {
        // The previous protocol lines are dropped before the new client's protocols are queried.
        protocol_items.clear();
        client_id = evt.getClientId();
        clientNameView.setText(evt.getClientName());
        isFirstLoad = false;
        loadClientProtocols (evt.getClientId(), evt.getClientName());
    }

    public void onProtocolSelectionEvent(EventManager.ProtocolSelectionEvent evt) {
        try {
            // Id and number are stored before the guard, so an event with id 0 still resets them
            // and then returns without touching the view.
            protocol_id = evt.getId();
            protocol_number = evt.getNumber();
            if (protocol_id <= 0) return;
            // With the clear flag, the list is rebuilt first. addProtocolItemsToDb then replaces
            // the local protocol items and rebuilds the list again.
            if (evt.isClearStocksActive()) {
                isFirstLoad = false;
                clearProtocolData(false, true);
            }
            protocol_items = evt.getItems();
            if (protocol_items == null) protocol_items = new ArrayList<>();
            addProtocolItemsToDb();

            protocolNumberView.setVisibility(View.VISIBLE);
            protocolNumberView.setText(getString(R.string.number_sign) + " " + protocol_number);
            protocolInfoPanel.setVisibility(View.VISIBLE);

            // The number and client are taken from the event after the view is updated.
            protocol_number = evt.getNumber();
            client_id = evt.getClientId();
            clientNameView.setText(evt.getClientName());

        }
        catch (Exception ex) {
            Toast.makeText(orderView.getContext(), ex.getMessage(), Toast.LENGTH_LONG).show();
        }
    }

    public void protocolFromClientPick(EventManager.ProtocolSelectionEvent evt) {
        ((OrderDelivery) getActivity()).setProtocolNumber(evt.getNumber());

        try {
            protocol_id = evt.getId();
            protocol_number = evt.getNumber();
            if (protocol_id <= 0) return;
            // isOld chooses between a full reset and a plain recalculation before the new lines
            // are stored.
            clearProtocolData(isOld, true);
            protocol_items = evt.getItems();
            if (protocol_items == null) protocol_items = new ArrayList<>();
            addProtocolItemsToDb();
            protocolNumberView.setVisibility(View.VISIBLE);
            protocolNumberView.setText(getString(R.string.number_sign) + " " + evt.getNumber());
            protocolInfoPanel.setVisibility(View.VISIBLE);
            client_id = evt.getClientId();
            clientNameView.setText(evt.getClientName());
        } catch (Exception ex) {
            Toast.makeText(orderView.getContext(), ex.getMessage(), Toast.LENGTH_LONG).show();
        }
    }

    private void addProtocolItemsToDb() {
        try {
            // Runs only with a network connection: the local protocol items are replaced with
            // protocol_items and the list is rebuilt. Without a connection, an exception is
            // logged, shown as a toast and a dialog, and the local table keeps its old items.
            if (GlobalFuncs.isNetworkConnectionAvailable(orderView.getContext())) {
                localDbProtocolTable.clearProtocolItems();
                for (protocol_stock_data stock : protocol_items) {
                    localDbProtocolTable.addProtocolItem(stock);
                }
                recalculateQuantities();
            }
            else
                throw new Exception("No network connection");
        }
        catch (Exception ex) {
            logError(ex);
            showMessage (ex.getMessage());
        }
    }

    private void editSelectedItem(protocol_stock_data stock) {
        // A quantity of 0 forces the quantity activity in edit mode, whatever terminal mode is set
        // to.
        EditStock(stock, 0.0, true);
    }

    private void deleteSelectedItem(protocol_stock_data stock) {
        // The row is removed from the local table and the adapter, its quantity is zeroed, and its
        // scanned records for this protocol and stock id are deleted. Failures of that last delete
        // are only printed.
        localDbProtocolTable.deleteOrderItem(stock);
        stocks_adapter.remove(stock);
        stock.setQuantity (0.0);
        stocks_adapter.notifyDataSetChanged();
        try {
            LocalDatabase.deleteOrderProtocolScannedItem(protocol_id, stock.getStkId());
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    /**
     * Builds the request on the UI thread in onPreExecute, sends it in doInBackground, and handles
     * the reply on the UI thread. As an inner class, it reads the fragment's fields directly.
     */
    class CreateProtocolThread extends AsyncTask<Void, Void, ProxyReturnData<Integer>> {
        private final Context context;
        private final String protocolNote;
        /**
         * Filled in onPreExecute and read in doInBackground; AsyncTask finishes onPreExecute
         * before doInBackground starts.
         */
        private final JSONObject jObject = new JSONObject();

        CreateProtocolThread(Context ctx, String notes) {
            this.context = ctx;
            protocolNote = notes;
        }

        private void CreateNewProtocol () {
            // The payload holds protocol_id, client_id, note and an items array with one entry per
            // adapter row.
            JSONArray trArray = new JSONArray();
            try {
                jObject.put("protocol_id", protocol_id);
                jObject.put("client_id", client_id);
                jObject.put("note", protocolNote);

                for (int i = 0; i < stocks_adapter.getCount(); i++) {
                    protocol_stock_data item = stocks_adapter.getItem(i);
                    JSONObject tr = new JSONObject();
                    protocol_stock_data exists = null;

                    for (int j = 0; j < protocol_items.size(); j++) {
                        exists = protocol_items.get(j);
                        if (item.getId() == exists.getId()) {
                            break;
                        }
                    }
                    if ((item != null) || (exists != null)){
                        // Each entry carries the row's own quantities and consignment (partida)
                        // plus the protocol-wide number.
                        tr.put("serviz_zaiavka_id", item.getId());
                        tr.put("stk_id", item.getStkId());
                        tr.put("barcode", item.getMainBarcode());
                        tr.put("quantity", item.getQuantity());
                        tr.put("quantity_ordered", item.getOrderedQuantity());
                        tr.put("protocol_numb", protocol_number);
                        tr.put("partida",item.getConsignment());

                        // The expiration date is sent as day.month.year with two-digit day and
                        // month, or as JSON null when absent.
                        DateFormat df = new SimpleDateFormat("dd.MM.yyyy");
                        tr.put("best_before", item.getExpirationDate() == null ? JSONObject.NULL : df.format(item.getExpirationDate()));
                        trArray.put(tr);
                    }
                }

                jObject.put("items", trArray);
            }
            catch (JSONException je){
                // A JSON error cancels the task and shows the message.
                cancel(true);
                showMessage (je.getMessage());
            }
        }

        @Override
        protected void onPreExecute() {
            // The create button is disabled while the request runs and re-enabled in
            // onPostExecute.
            btnCreateProtocol.setEnabled(false);
            progressBar.setVisibility(View.VISIBLE);
            CreateNewProtocol();
        }

        @Override
        protected ProxyReturnData<Integer> doInBackground(Void... params) {
            try {
                // Any exception becomes an error result that carries its message.
                return MethodProxy.GetProxy().protocolCreate(jObject);
            }
            catch (Exception e) {
                return new ProxyReturnData<Integer>(e.getMessage());
            }
        }
        @Override
        protected void onPostExecute(ProxyReturnData<Integer> result) {
            progressBar.setVisibility(View.GONE);
            btnCreateProtocol.setEnabled(true);

            if (result.hasError())
                showMessage (result.getError());
            else {
                // A non-zero id means the protocol was created: the list, the buffer and the
                // client are cleared. A zero id leaves everything in place and asks the user to
                // try again.
                if (result.getData()!=0){
                    clearProtocolData(true, false);
                    try {
                        LocalDatabase.deleteOrderProtocolScannedItems(protocol_id);
                    } catch (Exception e) {
                        showMessage("Възникна грешка при изтриване на буфера в локалната база данни.");
                    }

                }else {
                    showMessage("Протокол за доставка не беше създаден успешно. Моля опитайте отново.");
                }


            }
        }
    }

    /**
     * Returns its input unchanged, so 2.5 stays 2.5. Both the barcode path and the row update pass
     * quantities through it.
     */
    private double normalizeQuantity(double quantity) {
        return quantity;
    }


}
