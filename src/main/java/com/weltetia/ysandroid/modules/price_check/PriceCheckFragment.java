/*
 * Shows price, quantity, location and address of a stock item looked up by barcode. A barcode
 * arrives in three ways: scanner events forwarded by the host activity, Enter pressed in the
 * barcode field, or an item picked in StockSearchActivity; the first goes straight to
 * getStockData, the other two pass through onBarCodePopulated. getStockData runs StockInfoThread
 * in the background, whose callbacks clear the view and show the progress bar, then fill in the
 * item or a not-found message. The host must implement Messenger, which opens its side menu, and
 * barcode subscription is tied to onStart and onStop.
 */
package com.weltetia.ysandroid.modules.price_check;

import android.app.Activity;
import android.app.Fragment;
import android.content.Intent;
import android.graphics.Color;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.InputType;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.weltetia.ysandroid.EventManager;
import com.weltetia.ysandroid.R;
import com.weltetia.ysandroid.application.GlobalFuncs;
import com.weltetia.ysandroid.application.GlobalSettings;
import com.weltetia.ysandroid.application.dialogs.InfoDialog;
import com.weltetia.ysandroid.data_types.BarcodeData;
import com.weltetia.ysandroid.data_types.StockInfoSimple;
import com.weltetia.ysandroid.data_types.custom.YsEditText;
import com.weltetia.ysandroid.data_types.global.StockInfoPagedResult;
import com.weltetia.ysandroid.global_threads.IPrePosActions;
import com.weltetia.ysandroid.interfaces.Messenger;
import com.weltetia.ysandroid.shared.stocksearch.StockSearchActivity;
import com.weltetia.ysandroid.threads.StockInfoThread;

public class PriceCheckFragment extends Fragment implements View.OnClickListener, View.OnKeyListener {
    /**
     * Set in onCreateView and cleared in onDestroy. The host activity uses it to pass barcode
     * events here.
     */
    private static PriceCheckFragment instance = null;

    public static PriceCheckFragment getInstance() {
        return instance;
    }

    /**
     * Message id sent to the host's OnMessageReceived to ask it to open its side menu.
     */
    public static final int SHOW_SIDE_MENU = 101;

    /**
     * Request code for the stock search screen; onActivityResult only acts on results carrying
     * this code.
     */
    private static final int REQUEST_CODE_ACTIVITY_STOCK_SEARCH = 300;

    private View fragmentView;

    private Messenger mainActivityMessenger = null;

    private YsEditText txtBarcode;
    private ProgressBar progress;
    private TextView tvStockName, tvStockLocation, tvStockLocationCaption, tvStockAddress, tvStockAddressCaption;
    private TextView tvStockAvailableQuantityCaption, tvStockAvailableQuantity, tvStockActualPriceCaption, tvStockActualPrice;
    private TextView tvPriceDiscountCaption,tvStockBasicPriceCaption,tvStockBasicPrice;

    private Button btnStockSearch;

    private ImageView btnMenu = null;

    @Override
    public void onStop() {
        super.onStop();
        // Subscribes and unsubscribes the host activity rather than this fragment, since the
        // activity holds the subscriber method that forwards barcode events here, so events arrive
        // only between onStart and onStop.
        EventManager.Unsubscribe(getActivity());
    }

    @Override
    public void onStart() {
        super.onStart();
        EventManager.Subscribe(getActivity());
    }

    @Override
    public void onDestroy() {
        EventManager.Unsubscribe(getActivity());
        // Cleared only while it still points to this fragment, so a newer fragment that has
        // already set itself keeps its reference.
        if (instance == this) instance = null;
        super.onDestroy();
    }

    /**
     * Scanner path: the scanned text is parsed, the parsed barcode is shown in the field, and the
     * lookup starts without waiting for Enter.
     */
    public void onBarcodeEvent(EventManager.BarcodeEvent event) {
        BarcodeData barcodeData = GlobalFuncs.ParseBarcode(event.getBarcode());
        txtBarcode.setText(barcodeData.getBarcode());

        getStockData(barcodeData);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        fragmentView = inflater.inflate(R.layout.module_price_check_fragment, container, false);
        prepareView();

        // Set after prepareView, so the activity reaches this fragment only once its views have
        // been found.
        instance = this;

        return fragmentView;
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        try {
            // Fails at attach time with a clear message when the host does not implement
            // Messenger, since the menu button depends on it.
            mainActivityMessenger = (Messenger) activity;
        } catch (ClassCastException e) {
            throw new ClassCastException(activity + " must implement mainActivityMessenger interface");
        }
    }

    private void prepareView() {
        progress = (ProgressBar) fragmentView.findViewById(R.id.progress);

        tvStockName = (TextView) fragmentView.findViewById(R.id.stock_name);
        tvStockLocation = (TextView) fragmentView.findViewById(R.id.stock_location);
        tvStockLocationCaption = (TextView) fragmentView.findViewById(R.id.stock_location_caption);
        tvStockAddress = (TextView) fragmentView.findViewById(R.id.stock_address);
        tvStockAddressCaption = (TextView) fragmentView.findViewById(R.id.stock_address_caption);

        tvStockAvailableQuantityCaption = (TextView) fragmentView.findViewById(R.id.stock_available_quantity_caption);
        tvStockAvailableQuantity = (TextView) fragmentView.findViewById(R.id.stock_available_quantity);
        tvStockActualPriceCaption = (TextView) fragmentView.findViewById(R.id.stock_actual_price_caption);
        tvStockActualPrice = (TextView) fragmentView.findViewById(R.id.stock_actual_price);

        tvPriceDiscountCaption = (TextView)fragmentView.findViewById(R.id.price_discount_caption);
        tvStockBasicPriceCaption = (TextView)fragmentView.findViewById(R.id.stock_basic_price_caption);
        tvStockBasicPrice = (TextView)fragmentView.findViewById(R.id.stock_basic_price);

        // Runs after all the text views above are found, because it touches every one of them; the
        // field and buttons below are not needed for it.
        clearVisualElements();

        txtBarcode = (YsEditText) fragmentView.findViewById(R.id.price_check_barcode);
        // Input type 0 (InputType.TYPE_NULL) keeps the field from acting as a normal text editor
        // until it is tapped, when onClick switches it to numeric input.
        txtBarcode.setInputType(0);
        txtBarcode.setOnClickListener(this);
        txtBarcode.setOnKeyListener(this);

        btnStockSearch = (Button) fragmentView.findViewById(R.id.btnStockSearch);
        btnStockSearch.setOnClickListener(this);

        btnMenu = (ImageView) fragmentView.findViewById(R.id.btn_menu);
        btnMenu.setOnClickListener(this);
    }

    /**
     * Returns the result area to its empty state before each lookup: texts emptied, captions and
     * location and address hidden, and the name colour reset to black, since a not-found message
     * turns it red.
     */
    private void clearVisualElements() {
        tvStockName.setTextColor(Color.BLACK);
        tvStockName.setText("");
        tvStockLocation.setText("");
        tvStockLocation.setVisibility(View.GONE);
        tvStockLocationCaption.setVisibility(View.GONE);
        tvStockAddress.setText("");
        tvStockAddress.setVisibility(View.GONE);
        tvStockAddressCaption.setVisibility(View.GONE);

        tvStockAvailableQuantityCaption.setVisibility(View.GONE);
        tvStockAvailableQuantity.setText("");
        tvStockActualPriceCaption.setVisibility(View.GONE);
        tvStockActualPrice.setText("");

        tvPriceDiscountCaption.setVisibility(View.GONE);
        tvStockBasicPriceCaption.setVisibility(View.GONE);
        tvStockBasicPrice.setText("");
    }

    /**
     * A null item leaves the cleared state as it is.
     */
    private void showStockData(StockInfoSimple stockInfo) {
        if (stockInfo==null)
            return;

        tvStockAvailableQuantityCaption.setVisibility(View.VISIBLE);
        tvStockAvailableQuantity.setText(GlobalFuncs.formatQuantity(stockInfo.getStoreQuantity(), stockInfo.getMeasureUnit()));
        tvStockAddress.setVisibility(View.VISIBLE);
        tvStockAddress.setText(stockInfo.getAddress());
        tvStockAddressCaption.setVisibility(View.VISIBLE);
        tvStockLocation.setVisibility(View.VISIBLE);
        tvStockLocation.setText(stockInfo.getLocation());
        tvStockLocationCaption.setVisibility(View.VISIBLE);
        tvStockActualPriceCaption.setVisibility(View.VISIBLE);
        tvStockName.setText(stockInfo.getStkName());
        // The shown price is the unit price times the quantity carried by the barcode, e.g. 2.50
        // times 3 gives 7.50, which getSumShort formats before the currency sign is appended.
        tvStockActualPrice.setText(GlobalFuncs.getSumShort(stockInfo.getPrice() * stockInfo.getQuantityBarcode()) + " " + stockInfo.getCurrencySign());

        // With an active price list, sell_price1 is shown next to the actual price as the basic
        // price, together with the discount caption; otherwise those three views are hidden.
        if (stockInfo.isActivePriceList()){
            tvPriceDiscountCaption.setVisibility(View.VISIBLE);
            tvStockBasicPriceCaption.setVisibility(View.VISIBLE);

            tvStockBasicPrice.setVisibility(View.VISIBLE);
            tvStockBasicPrice.setText(GlobalFuncs.getSumShort(stockInfo.getSell_price1()) + " " + stockInfo.getCurrencySign());
        }
        else{
            tvPriceDiscountCaption.setVisibility(View.GONE);
            tvStockBasicPriceCaption.setVisibility(View.GONE);
            tvStockBasicPrice.setVisibility(View.GONE);
        }

    }

    /**
     * Shown in red; clearVisualElements sets the colour back for the next lookup.
     */
    private void showStockNAMessage(String barCode) {
        tvStockName.setTextColor(Color.RED);
        tvStockName.setText("Стока с баркод : " + barCode + " не е намерена.".toUpperCase());
    }

    @Override
    public void onClick(View v) {
        if (btnMenu.getId() == v.getId()) {
            mainActivityMessenger.OnMessageReceived(SHOW_SIDE_MENU, null);
        } else if (v.getId() == txtBarcode.getId()) {
            // Tapping the field enables numeric typing for manual entry.
            txtBarcode.setInputType(InputType.TYPE_CLASS_NUMBER | InputType.TYPE_CLASS_PHONE);
        } else if (v.getId() == btnStockSearch.getId()) {
            Intent stockSearchActivity = new Intent(getActivity(), StockSearchActivity.class);
            // Store id 0 is passed to the search screen; the chosen item comes back in
            // onActivityResult.
            stockSearchActivity.putExtra("storeId", 0);
            startActivityForResult(stockSearchActivity, REQUEST_CODE_ACTIVITY_STOCK_SEARCH);
        }
    }

    @Override
    public boolean onKey(View v, int keyCode, KeyEvent event) {
        if (txtBarcode.getId() == v.getId()) {
            if (event.getAction() == KeyEvent.ACTION_UP && KeyEvent.KEYCODE_ENTER == keyCode) {
                onBarCodePopulated();
                return true;
            }
        }

        return false;
    }

    /**
     * Any failure while building or showing the dialog is printed and not rethrown.
     */
    private void showMessage(String msg) {
        try {
            InfoDialog info = new InfoDialog(getActivity());
            info.show(getString(R.string.cap_error), msg, null);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private void getStockData(final BarcodeData barcodeData) {
        // The price index is stored from 0 but sent as a string counted from 1, e.g. spinner
        // position 2 becomes "3".
        StockInfoThread stockInfoThread = new StockInfoThread(getActivity(), barcodeData, GlobalSettings.ysApp.getSubId(), String.valueOf(PriceCheckSettings.getInstance().getPriceSpinnerIndex() + 1), new IPrePosActions<StockInfoSimple>() {
            @Override
            public void PreAction() {
                // PreAction clears the previous result so old data never stays next to a new
                // barcode.
                progress.setVisibility(View.VISIBLE);
                clearVisualElements();
            }

            @Override
            public void PostAction(StockInfoSimple result) {
                progress.setVisibility(View.GONE);

                // A null result means no item matched, so the not-found message names the barcode
                // that was looked up.
                if (result == null) {
                    showStockNAMessage(barcodeData.getBarcode());
                } else {
                    showStockData(result);
                }

                // Selecting the whole text lets the next typed or scanned barcode replace the old
                // one.
                selectAllEditText(txtBarcode);
            }

            @Override
            public void ErrorAction(String message) {
                selectAllEditText(txtBarcode);
                showMessage(getResources().getString(R.string.err_price_check_stock_data));
            }
        });

        // The thread pool executor lets this lookup run alongside other AsyncTasks instead of
        // queuing behind them.
        stockInfoThread.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    /**
     * Path shared by Enter and search results: text that parses to null returns without a lookup.
     */
    private void onBarCodePopulated() {
        BarcodeData barcodeData = GlobalFuncs.ParseBarcode(txtBarcode.getText().toString());
        if (barcodeData == null) return;
        getStockData(barcodeData);
    }

    private void selectAllEditText(YsEditText editText) {
        if (null != editText) {
            editText.selectAll();
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        if (requestCode == REQUEST_CODE_ACTIVITY_STOCK_SEARCH && resultCode == Activity.RESULT_OK) {
            // The search screen returns the picked item as a serializable extra; its barcode is
            // written into the field and the cursor moved to the end before the same lookup as
            // Enter.
            StockInfoPagedResult.StockInfo stockInfo = (StockInfoPagedResult.StockInfo) data.getSerializableExtra("clickedStockInfo");
            txtBarcode.setText(stockInfo.getBarcode());
            txtBarcode.setSelection(txtBarcode.getText().length());

            onBarCodePopulated();
        }
    }
}
