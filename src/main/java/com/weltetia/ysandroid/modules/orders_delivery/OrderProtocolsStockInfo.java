/*
 * Screen for checking one stock line of an order protocol. It reads the stock, an added quantity,
 * the protocol id and a new-stock flag from the launching intent. It shows the ordered, delivered
 * and entered quantities and colours the difference between them. A barcode typed or scanned into
 * the barcode field and confirmed with Enter is looked up on a background task. If it matches this
 * stock's id, it is stored in the local database and appended to the scanned-items list. Every
 * list change re-sums the rows into the quantity field. OK returns the stock to the caller as the
 * activity result, while Back (button or key) closes without a result.
 */
package com.weltetia.ysandroid.modules.orders_delivery;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.database.DataSetObserver;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.Editable;
import android.text.InputType;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

import com.weltetia.ysandroid.EventManager;
import com.weltetia.ysandroid.R;
import com.weltetia.ysandroid.application.GlobalFuncs;
import com.weltetia.ysandroid.application.GlobalSettings;
import com.weltetia.ysandroid.application.barcode_scanners.BarcodeScanner;
import com.weltetia.ysandroid.application.dialogs.CustomDialogs;
import com.weltetia.ysandroid.application.local_database.LocalDatabase;
import com.weltetia.ysandroid.data_types.BarcodeData;
import com.weltetia.ysandroid.data_types.StockInfoSimple;
import com.weltetia.ysandroid.data_types.orders_delivery.protocol_stock_data;
import com.weltetia.ysandroid.global_threads.IPrePosActions;
import com.weltetia.ysandroid.interfaces.DialogEventListener;
import com.weltetia.ysandroid.orders_delivery.DeliveryScannedItem;
import com.weltetia.ysandroid.orders_delivery.DeliveryScannedItemsAdapter;
import com.weltetia.ysandroid.threads.StockInfoThread;

import java.util.ArrayList;

import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

/**
 * A single instance serves as touch, text, key, click and long-click listener for several views,
 * so each callback tells its source apart by comparing view ids.
 */
public class OrderProtocolsStockInfo extends AppCompatActivity implements View.OnTouchListener, TextWatcher, View.OnKeyListener, View.OnClickListener, AdapterView.OnItemLongClickListener {

    //DATA
    private protocol_stock_data stock_info;
    /**
     * Keys the scanned rows in the local database together with the stock id; stays 0 when the
     * intent carries no "ProtocolID".
     */
    private int protocolID = 0;
    /**
     * When true, leaving through Back deletes this stock's stored scanned rows for the protocol
     * before closing.
     */
    private boolean newStock = false;
    private DeliveryScannedItemsAdapter adapter;
    private ArrayList<DeliveryScannedItem> scannedItemsList;

    //CONTROLS
    private EditText txtBarcode = null;
    private EditText txtQuantity = null;
    private EditText txtDifference = null;
    private LinearLayout btnBack = null;
    private LinearLayout btnOK = null;
    private ListView lvScannedItems = null;
    private ProgressBar progress = null;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.order_protocols_stock_info);

        try {//Try to get the stock passed by the calling window
            // The incoming "Quantity" is added to the stock's own quantity, e.g. stock quantity 2
            // plus extra 1.5 gives 3.5.
            stock_info = (protocol_stock_data) getIntent().getSerializableExtra("Stock");
            double quantity = getIntent().getDoubleExtra("Quantity", 0);
            protocolID = getIntent().getIntExtra("ProtocolID", 0);
            newStock = getIntent().getBooleanExtra("NewStock", false);
            stock_info.setQuantity(stock_info.getQuantity() + quantity);

        } catch (Exception ignored) {
            Toast.makeText(OrderProtocolsStockInfo.this, getString(R.string.err_get_input_data), Toast.LENGTH_LONG).show();
        }

        //Get references to controls
        txtBarcode = findViewById(R.id.order_protocol_stock_info_barcode);
        EditText txtOrdered = findViewById(R.id.order_protocol_stock_info_ordered);
        EditText txtDelivered = findViewById(R.id.order_protocol_stock_info_delivered);

        txtDifference = findViewById(R.id.order_protocol_stock_info_difference);
        txtQuantity = findViewById(R.id.order_protocol_stock_info_quantity);

        btnBack = findViewById(R.id.order_protocol_stock_info_back);
        btnOK = findViewById(R.id.order_protocol_stock_info_ok);
        progress = findViewById(R.id.progressBarLoadStock);
        progress.setVisibility(View.GONE);

        //Show stock name
        TextView txtStockName = findViewById(R.id.order_protocol_stock_info_name);
        txtStockName.setText(stock_info.getStkName());

        //Show stock barcode
        TextView barcode = findViewById(R.id.order_protocol_stock_info_barcode);
        // The field starts empty and only hints at the main barcode, so Enter parses whatever the
        // user or scanner typed.
        barcode.setHint("Баркод : " + stock_info.getMainBarcode());

        //Set events to controls

        //select quantity text on touch
        txtQuantity.setOnTouchListener(this);
        // Registering the text watcher makes every edit of the quantity recompute the difference
        // immediately.
        txtQuantity.addTextChangedListener(this);
        txtQuantity.setOnKeyListener(this);

        //ok, cancel buttons
        btnBack.setOnTouchListener(this);
        btnOK.setOnTouchListener(this);

        // The phone input type brings up a numeric keypad for barcode entry.
        txtBarcode.setInputType(InputType.TYPE_CLASS_PHONE);
        txtBarcode.setOnClickListener(this);//change input type to phone on click
        txtBarcode.setOnKeyListener(this);
        txtBarcode.setOnTouchListener(this);


        txtQuantity.setText(GlobalSettings.FormatFloat(stock_info.getQuantity()));
        txtDelivered.setText(GlobalSettings.FormatFloat(stock_info.getDeliveredQuantity()));
        txtOrdered.setText(GlobalSettings.FormatFloat(stock_info.getOrderedQuantity()));
        // With no ordered quantity there is nothing to compare against, so the layout with that
        // section is hidden.
        if (stock_info.getOrderedQuantity() == 0) {
            findViewById(R.id.order_protocol_stock_info_main_layout).setVisibility(View.GONE);
        }

        // Make sure the barcode scanner object is created
        BarcodeScanner.getScanner();

        //Focus the barcode field
        txtBarcode.requestFocus();

        //Fill the scanned items list *****************************************************************************************************
        lvScannedItems = findViewById(R.id.order_protocol_scanned_items);
        scannedItemsList = new ArrayList<>();
        adapter = new DeliveryScannedItemsAdapter(OrderProtocolsStockInfo.this, scannedItemsList);
        // Runs on each notifyDataSetChanged and makes the quantity equal the sum of all listed
        // rows, e.g. rows 1.5 and 2 give 3.5. Writing the field also fires onTextChanged.
        adapter.registerDataSetObserver(new DataSetObserver() {
            @Override
            public void onChanged() {
                double sumQuantity = 0.0;
                for (DeliveryScannedItem item : adapter.itemList) {
                    sumQuantity += item.getQuantity();
                }
                //update selection
                lvScannedItems.setSelection(adapter.getCount() - 1);

                //Show summarized
                txtQuantity.setText(GlobalFuncs.formatQuantity(sumQuantity));
                // Parsing the formatted text back, instead of storing sumQuantity directly, keeps
                // the stored quantity identical to what is displayed.
                stock_info.setQuantity(GlobalFuncs.parseQuantity(txtQuantity.getText().toString()));
                manageQuantities();
            }
        });

        lvScannedItems.setAdapter(adapter);
        lvScannedItems.setOnItemLongClickListener(this);

        // fill scanned items
        try {
            fillScannedItems();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
    //------------------------------------------------------------------------------------------------
    private void fillScannedItems() throws Exception {
        // Notifying right after clearing lets the observer reset the quantity before reloading, so
        // the shown total is rebuilt from the stored rows only.
        adapter.clearData();
        adapter.notifyDataSetChanged();
        // Loads the rows saved for this protocol and this stock id.
        ArrayList<DeliveryScannedItem> items = LocalDatabase.getOrderProtocolScannedItems(protocolID, stock_info.getStkId());

        if (items.isEmpty())
            return;

        for (DeliveryScannedItem item : items) {
            // Each added row notifies the adapter, so the total and selection are refreshed once
            // per row.
            addScannedItemsTableRow(item);
        }

        // Scroll the table to the last item
        if (adapter.getCount() > 0)
            lvScannedItems.setSelection(adapter.getCount() - 1);
    }

    @Override
    protected void onStart() {
        super.onStart();
        // Event subscription lasts only while the screen is visible. onStop and onDestroy both
        // unsubscribe.
        EventManager.Subscribe(this);
    }

    @Override
    protected void onDestroy() {
        EventManager.Unsubscribe(this);
        super.onDestroy();
    }

    @Override
    protected void onStop() {
        super.onStop();
        EventManager.Unsubscribe(this);
    }

    @Override
    public boolean onTouch(View v, MotionEvent event) {
        // Touching the quantity selects all text on release so a new value replaces the old.
        // Returning false lets the field still place the cursor and open the keyboard.
        if (txtQuantity.getId() == v.getId()) {
            if (event.getAction() == MotionEvent.ACTION_UP) {
                txtQuantity.selectAll();
            }
        } else {
            // Both buttons act on ACTION_DOWN and consume the event, so a touch triggers them at
            // most once.
            if (btnOK.getId() == v.getId() && event.getAction() == MotionEvent.ACTION_DOWN) {
                sendDataBack();
                return true;
            } else if (btnBack.getId() == v.getId() && event.getAction() == MotionEvent.ACTION_DOWN) {
                if (newStock) {
                    try {
                        LocalDatabase.deleteOrderProtocolScannedItem(protocolID, stock_info.getStkId());
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }

                //Close current form
                finish();
                return true;
            }
        }
        return false;
    }

    @Override
    public boolean onKey(View v, int keyCode, KeyEvent event) {
        // Only Enter released in the barcode field starts a lookup. If parsing yields null, the
        // key is consumed and the field keeps its text.
        if (event.getAction() == KeyEvent.ACTION_UP) {
            if (txtBarcode.getId() == v.getId() && KeyEvent.KEYCODE_ENTER == keyCode) {
                BarcodeData bcodeData = GlobalFuncs.ParseBarcode(txtBarcode.getText().toString());
                if (bcodeData == null) {
                    return true;
                }

                // The scanned barcode is kept on the stock so that updateScannedItemsTable can
                // store it once the background lookup finishes.
                stock_info.setScannedBarcode(bcodeData.getBarcode());
                // get stock data
                addScannedItem(bcodeData);
                txtBarcode.setText("");
                return true;
            }
        } else {
            // Back is handled on the key-down action, and only when it is delivered to the barcode
            // or quantity field's listener.
            if (keyCode == KeyEvent.KEYCODE_BACK) {
                if (newStock) {
                    try {
                        LocalDatabase.deleteOrderProtocolScannedItem(protocolID, stock_info.getStkId());
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
                //Close current form
                finish();
                return true;
            }
        }
        return false;
    }
    //------------------------------------------------------------------------------------------------
    private void addScannedItem(BarcodeData barcodeData) {
        // PreAction shows the progress bar and PostAction hides it. A null result means the
        // barcode is unknown. A different stock id is rejected with both names in upper case. Only
        // a match is stored and listed.
        new StockInfoThread(OrderProtocolsStockInfo.this, barcodeData, null, new IPrePosActions<StockInfoSimple>() {
            @Override
            public void PreAction() {
                progress.setVisibility(View.VISIBLE);
            }
            @Override
            public void PostAction(StockInfoSimple stockInfoSimple) {
                progress.setVisibility(View.GONE);

                if (stockInfoSimple == null) {
                    CustomDialogs.showErrorMessage(OrderProtocolsStockInfo.this, "Стока с баркод : " + barcodeData.getBarcode() + " не е намерена.");
                }else if(stock_info.getStkId() != stockInfoSimple.getStkId()){
                    CustomDialogs.showErrorMessage(OrderProtocolsStockInfo.this, String.format(getResources().getString(R.string.err_different_stock), stockInfoSimple.getStkName().toUpperCase(), stock_info.getStkName().toUpperCase()));
                }
                else{
                    stockInfoSimple.setBarcode(barcodeData.getBarcode());
                    updateScannedItemsTable(stockInfoSimple);
                }
            }
            @Override
            public void ErrorAction(String errDescription) {
                // On lookup failure the field is cleared so the next scan starts empty.
                txtBarcode.setText("");
                CustomDialogs.showErrorMessage(OrderProtocolsStockInfo.this, errDescription);
            }
        }).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    /**
     * Scanner events delivered while subscribed cause no action here; barcodes arrive through the
     * barcode field's Enter key instead.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onBarcodeEvent(EventManager.BarcodeEvent event) {
    }

    private void enableScanner() {
        // getScanner may return null, so reading is started only when a scanner object exists.
        if (BarcodeScanner.getScanner() != null)
            BarcodeScanner.getScanner().read();
    }

    private void disableScanner() {
        // Same null guard as enableScanner before cancelling the read.
        if (BarcodeScanner.getScanner() != null)
            BarcodeScanner.getScanner().cancelReading();
    }

    private void updateScannedItemsTable(StockInfoSimple stock) {
        //Insert record in the local database
        long correspLoseID = 0;
        try {
            // If the insert throws, the id stays 0 and the row is still shown in the list.
            correspLoseID = LocalDatabase.addOrderProtocolScannedItem(protocolID, stock_info.getStkId(), stock_info.getScannedBarcode(), stock.getQuantity());
        } catch (Exception e) {
            e.printStackTrace();
        }

        // The displayed barcode is set to the one actually scanned rather than the one returned by
        // the lookup.
        stock.setBarcode(stock_info.getScannedBarcode());

        addScannedItemsTableRow(stock, correspLoseID);
    }
    //------------------------------------------------------------------------------------------------
    private void addScannedItemsTableRow(DeliveryScannedItem item) {
        // Used when reloading rows that already carry their database id.
        scannedItemsList.add(item);
        adapter.notifyDataSetChanged();
    }

    private void addScannedItemsTableRow(StockInfoSimple stock, long correspLossID) {
        //add the scanned item to UI
        scannedItemsList.add(new DeliveryScannedItem(correspLossID, stock.getMainBarcode(), GlobalFuncs.round(stock.getQuantity(), 3)));
        adapter.notifyDataSetChanged();
    }
    //------------------------------------------------------------------------------------------------
    private void manageQuantities() {
        try {

            // Example: entered 3 plus delivered 2 gives total 5; with 4 ordered the difference is
            // 1 and gets the over colour.
            double totalQty = GlobalFuncs.round(stock_info.getQuantity() + stock_info.getDeliveredQuantity(), 3);
            double difference = totalQty - stock_info.getOrderedQuantity();
            txtDifference.setText(GlobalSettings.FormatFloat(difference));

            // Exact match uses the ok colour, more than ordered uses the over colour, and less
            // uses the cancel colour.
            if (stock_info.getOrderedQuantity() == totalQty) {
                txtDifference.setTextColor(getResources().getColor(R.color.ys_ok));
            } else if (stock_info.getOrderedQuantity() < totalQty) {
                txtDifference.setTextColor(getResources().getColor(R.color.ys_over));
            } else {
                txtDifference.setTextColor(getResources().getColor(R.color.ys_cancel));
            }
        } catch (Exception e) {
            Toast.makeText(OrderProtocolsStockInfo.this, e.getMessage(), Toast.LENGTH_LONG).show();
        }
    }

    @Override
    public void beforeTextChanged(CharSequence s, int start, int count, int after) {

    }

    @Override
    public void onTextChanged(CharSequence s, int start, int before, int count) {
        // count is the number of characters just inserted. A bulk replacement longer than six,
        // e.g. "123.456" set by the observer, skips recomputing, while "12.500" (six) still
        // recomputes.
        if (count > 6)
            return;
        double quantity = GlobalFuncs.parseQuantity(txtQuantity.getText().toString());
        stock_info.setQuantity(quantity);
        manageQuantities();
        // Keeps the cursor at the end after each edit.
        txtQuantity.setSelection(txtQuantity.getText().length());
    }

    @Override
    public void afterTextChanged(Editable s) {

    }

    private void sendDataBack() {
        //Close the keyboard
        View view = this.getCurrentFocus();
        if (view != null) {
            view.clearFocus();
            InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
            imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
        }

        Intent returnIntent = new Intent();
        // The caller receives the stock, including the quantity and scanned barcode, under "Stock"
        // with RESULT_OK.
        returnIntent.putExtra("Stock", stock_info);
        setResult(Activity.RESULT_OK, returnIntent);
        finish();
    }

    @Override
    public void onClick(View v) {
        if (v.getId() == txtBarcode.getId()) {
            // The input type is reset on every click, then the text is selected so a new barcode
            // overwrites it.
            txtBarcode.setInputType(InputType.TYPE_CLASS_PHONE);
            txtBarcode.selectAll();
        }
    }

    @Override
    public boolean onItemLongClick(final AdapterView<?> parent, View view, final int position, long id) {
        // The confirmation text is taken from the row's displayed views, so it shows exactly what
        // the user sees.
        String itemNo = ((TextView) view.findViewById(R.id.order_delivery_scanned_item_no)).getText().toString();
        String barcode = ((TextView) view.findViewById(R.id.order_delivery_scanned_item_barcode)).getText().toString();
        String qty = ((TextView) view.findViewById(R.id.order_delivery_scanned_item_quantity)).getText().toString();
        CustomDialogs.showQuestionDialog(OrderProtocolsStockInfo.this, getString(R.string.stock_delete), getString(R.string.question_delete_stock) + "\n\n" + getString(R.string.number_sign_dots) + " " + itemNo + "\n"
                + getString(R.string.barcode_dots) + " " + barcode + "\n"
                + getString(R.string.quantity_dots) + " " + qty, getString(R.string.action_delete), getString(R.string.action_cancel), new DialogEventListener() {
            @Override
            public void onPositiveClick(Object extra) {
                try {
                    // Deletes by the row's database id, then reloads all rows, which recomputes
                    // the total quantity through the observer.
                    LocalDatabase.deleteOrderProtocolScannedItem(((DeliveryScannedItem) parent.getItemAtPosition(position)).getId());
                    fillScannedItems();
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }

            @Override
            public void onNegativeClick() {
            }
        });
        // Returning false leaves the long click unconsumed.
        return false;
    }
}
