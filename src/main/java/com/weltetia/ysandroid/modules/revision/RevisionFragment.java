/*
 * Drives a store stock-revision (count) screen: it loads the store list into a spinner, fetches
 * the selected store's revision lines from the server and shows each line's before, available and
 * difference quantities with prices. Scanned or typed barcodes, stock-search picks and the stock
 * details screen all lead to an add request, then a reload of the list. Long-tapping a row lists
 * its batches or deletes the line, and the finalize button closes the revision after confirmation.
 * Every server call runs as a background task whose PreAction, PostAction and ErrorAction
 * callbacks toggle the progress bar and report errors in a dialog. Most calls read the selected
 * store's id as stores.get(spinner position), so the store list must be loaded before they run.
 */
package com.weltetia.ysandroid.modules.revision;

import android.app.Activity;
import android.app.Fragment;
import android.content.Intent;
import android.graphics.Color;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.Editable;
import android.text.InputType;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.Spinner;
import android.widget.TextView;

import com.weltetia.ysandroid.R;
import com.weltetia.ysandroid.application.GlobalFuncs;
import com.weltetia.ysandroid.application.GlobalSettings;
import com.weltetia.ysandroid.application.dialogs.CustomDialogs;
import com.weltetia.ysandroid.application.dialogs.InfoDialog;
import com.weltetia.ysandroid.application.models.SubsData;
import com.weltetia.ysandroid.data_types.BarcodeData;
import com.weltetia.ysandroid.data_types.custom.YsEditText;
import com.weltetia.ysandroid.data_types.global.BatchInfo;
import com.weltetia.ysandroid.data_types.global.StockInfoPagedResult;
import com.weltetia.ysandroid.data_types.module_revision.RevisionData;
import com.weltetia.ysandroid.data_types.module_revision.RevisionStockListEntry;
import com.weltetia.ysandroid.data_types.module_transfer_stock.TransferStockInfo;
import com.weltetia.ysandroid.global_threads.IPrePosActions;
import com.weltetia.ysandroid.global_threads.SubsThread;
import com.weltetia.ysandroid.interfaces.DialogEventListener;
import com.weltetia.ysandroid.interfaces.ICallBack_Object;
import com.weltetia.ysandroid.interfaces.Messenger;
import com.weltetia.ysandroid.menus.CustomizablePopupMenu;
import com.weltetia.ysandroid.shared.stocksearch.StockSearchActivity;
import com.weltetia.ysandroid.threads.module_revision.RevisionAddThread;
import com.weltetia.ysandroid.threads.module_revision.RevisionBatchInfoThread;
import com.weltetia.ysandroid.threads.module_revision.RevisionCancelThread;
import com.weltetia.ysandroid.threads.module_revision.RevisionCloseThread;
import com.weltetia.ysandroid.threads.module_revision.RevisionDataThread;
import com.weltetia.ysandroid.threads.module_revision.RevisionDeleteThread;
import com.weltetia.ysandroid.threads.module_transfer_stock.TransferStockInfoThread;
import com.weltetia.ysandroid.validatorInputQuantity;

import java.util.ArrayList;

public class RevisionFragment extends Fragment implements View.OnClickListener, AdapterView.OnItemSelectedListener, View.OnKeyListener, AdapterView.OnItemLongClickListener {
    // Static fields
    public static final int SHOW_SIDE_MENU = 101;
    /**
     * Request code for the stock search screen; onActivityResult uses it to tell that result apart
     * from the details screen's.
     */
    private static final int REQUEST_CODE_ACTIVITY_STOCK_SEARCH = 300;

    // Helper fields
    private Messenger activityMessenger = null;
    /**
     * Host activity saved in onAttach; used as the Context for dialogs, adapters and intents.
     */
    private Activity context;
    private View revisionFragmentView;
    private ImageView btnMenu = null;
    private Spinner spinnerStore;

    // Stock list
    public ArrayList<RevisionStockListEntry> stockListEntries = new ArrayList<>();
    private ListView stockList;
    private ArrayAdapter<ArrayList<RevisionStockListEntry>> stockListAdapter;
    /**
     * Holds the stores in the same order as the spinner's names, so the spinner position doubles
     * as an index here. It stays empty until the store task returns.
     */
    private ArrayList<SubsData> stores = new ArrayList<>();

    // UI elements
    private ImageView btnRefresh;
    private YsEditText txtBarcode;
    private TextView txtOnlyDifferencesAreShown;
    private ProgressBar progress;
    private Button btnStockSearch;
    private LinearLayout btnFinalize;


    // Instance
    private static RevisionFragment instance;
    /**
     * Returns the fragment whose view was created most recently, or null if none has been created
     * yet.
     */
    public static RevisionFragment getInstance(){
        return  instance;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        revisionFragmentView = inflater.inflate(R.layout.module_revision_fragment, container, false);
        prepareView();
        // Set only after prepareView has wired every view, so callers of getInstance never see a
        // fragment whose views are unset.
        instance = this;
        return revisionFragmentView;
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        this.context = activity;
        try {
            // The host must implement Messenger, because the menu button forwards SHOW_SIDE_MENU
            // through it. Any other host fails here with a ClassCastException.
            activityMessenger = (Messenger) activity;
        } catch (ClassCastException e) {
            throw new ClassCastException(activity + " must implement mainActivityMessenger interface");
        }
    }

    private void prepareView() {
        //Load menu button
        btnMenu = revisionFragmentView.findViewById(R.id.revision_menu);
        btnMenu.setOnClickListener(this);

        // Refresh button
        btnRefresh = revisionFragmentView.findViewById(R.id.btnRefresh);
        btnRefresh.setOnClickListener(this);

        // Finalize button
        btnFinalize = revisionFragmentView.findViewById(R.id.revision_ok_layout);
        btnFinalize.setOnClickListener(this);

        // Store spinner
        spinnerStore = revisionFragmentView.findViewById(R.id.spinnerStore);
        spinnerStore.setOnItemSelectedListener(this);

        // Barcode text box
        txtBarcode = revisionFragmentView.findViewById(R.id.txtBarcode);
        // A phone-type keypad is used; it offers digits plus the '*' and '#' keys, and the watcher
        // below turns '#' into '*'.
        txtBarcode.setInputType(InputType.TYPE_CLASS_PHONE);
        txtBarcode.setOnKeyListener(this);
        txtBarcode.setOnClickListener(this);
        txtBarcode.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // Reacts only when the first changed character is '#', but then replaces every '#'
                // in the text. Typing "3#" becomes "3*". The setText call re-enters this method,
                // but no '#' is left, so it stops there. The cursor move is posted because setText
                // has just reset the selection.
                if (s.length() > 0)
                    if (start < s.length())
                        if (s.charAt(start) == "#".charAt(0)) {
                            String temp = s.toString();
                            temp = temp.replaceAll("[#]", "*");
                            txtBarcode.setText(temp);
                            txtBarcode.post(() -> {
                                txtBarcode.setSelection(txtBarcode.getText().length());
                            });
                        }
            }

            @Override
            public void afterTextChanged(Editable s) {
            }
        });

        // Stock search button
        btnStockSearch = revisionFragmentView.findViewById(R.id.btnStockSearch);
        btnStockSearch.setOnClickListener(this);

        // "Only stocks with difference are shown" textview
        txtOnlyDifferencesAreShown = revisionFragmentView.findViewById(R.id.txtOnlyDifferencesAreShown);
        // Sets the initial state of the label from the saved setting; refreshStockList sets it
        // again after each load in case the setting changed.
        txtOnlyDifferencesAreShown.setVisibility(RevisionSettings.getInstance().getShowOnlyStocksWithDifference() ? View.VISIBLE : View.GONE);

        // Stock list
        stockList = revisionFragmentView.findViewById(R.id.stock_list);

        // Progress bar
        progress = (ProgressBar) revisionFragmentView.findViewById(R.id.progress);

        // Stock list adapter
        stockListAdapter = new ArrayAdapter(context, R.layout.module_revision_listview_stock_entry, R.id.txtTitle, stockListEntries) {
            @Override
            public View getView(final int position, View convertView, ViewGroup parent) {
                // The base adapter inflates or reuses the row layout and fills txtTitle with the
                // entry's toString; the title is then overwritten with the stock name below.
                View v = super.getView(position, convertView, parent);
                RevisionStockListEntry currentEntry = stockListEntries.get(position);

                // UI elements
                LinearLayout layRow = (LinearLayout) v.findViewById(R.id.row);
                TextView tvTitle = (TextView) v.findViewById(R.id.txtTitle);
                TextView tvQuantityBefore = (TextView) v.findViewById(R.id.txtQuantityBefore);
                TextView tvQuantityAvailable = (TextView) v.findViewById(R.id.txtQuantityAvailable);
                TextView tvQuantityDifference = (TextView) v.findViewById(R.id.txtQuantityDifference);
                TextView tvPrice = (TextView) v.findViewById(R.id.txtPrice);
                TextView tvSumPrice = (TextView) v.findViewById(R.id.txtSumPrice);

                // Bind data
                tvTitle.setText(currentEntry.getStockName());
                // Quantities use the app-wide decimal format, while prices below use "%.2f", which
                // follows the device locale, followed by the currency string.
                tvQuantityBefore.setText(GlobalSettings.getDecimalFormat().format(currentEntry.getQuantityBeforeRevision()));
                tvQuantityAvailable.setText(GlobalSettings.getDecimalFormat().format(currentEntry.getQuantityAvailable()));
                tvQuantityDifference.setText(GlobalSettings.getDecimalFormat().format(currentEntry.getQuantityDifference()));
                tvPrice.setText(String.format("%.2f %s", currentEntry.getPrice(), getResources().getString(R.string.currency)));
                tvSumPrice.setText(String.format("%.2f %s", currentEntry.getSumPrice(), getResources().getString(R.string.currency)));

                // Set background color
                if (currentEntry.getQuantityDifference() == 0)
                    layRow.setBackgroundColor(Color.parseColor("#fafafa"));
                else if (currentEntry.getQuantityDifference() > 0)
                    layRow.setBackgroundColor(Color.parseColor("#ccffcc"));
                else if (currentEntry.getQuantityDifference() < 0)
                    layRow.setBackgroundColor(Color.parseColor("#ffcccc"));

                return v;
            }

        };
        stockList.setAdapter(stockListAdapter);
        stockList.setOnItemLongClickListener(this);

        // Populate store spinner
        new SubsThread(getActivity(), new IPrePosActions<ArrayList<SubsData>>() {
            @Override
            public void PreAction() {
            }

            @Override
            public void PostAction(ArrayList<SubsData> _stores) {
                // Replaces the store list with the server's result; the spinner adapter below is
                // built from the same list in the same order.
                stores = _stores;
                ArrayList<String> storeNames = new ArrayList<>();
                int index = 0;
                // Falls back to position 0 when no store was saved (id -1 or lower) or when the
                // saved id is not in the list. For example, with ids [5, 8, 12] and a saved id of
                // 8, the loop picks position 1.
                int lastSelectedIndex = 0;
                for (SubsData subsData : _stores) {
                    storeNames.add(subsData.getName());
                    if (RevisionSettings.getInstance().getLastSelectedStoreId() > -1)
                        if (RevisionSettings.getInstance().getLastSelectedStoreId() == subsData.getId())
                            lastSelectedIndex = index;
                    index++;
                }
                spinnerStore.setAdapter(new ArrayAdapter(context, android.R.layout.simple_spinner_dropdown_item, storeNames));
                spinnerStore.setSelection(lastSelectedIndex);
                // Loads the revision lines of the store that was just selected.
                refreshStockList();
            }

            @Override
            public void ErrorAction(String description) {
                showMessage(getString(R.string.cap_error), description);
            }
        }).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    private void showMessage(String title, String text) {
        try {
            InfoDialog infoDialog = new InfoDialog(context);
            // The dialog's close action is empty; any exception while showing it, for example
            // after the activity has gone, is printed and then dropped.
            infoDialog.show(title, text, () -> {
            });
        } catch (Exception ignored) {
            ignored.printStackTrace();
        }
    }

    // Scanner
    private void onBarCodePopulated() {
        // Parse the barcode
        BarcodeData barcode = GlobalFuncs.ParseBarcode(txtBarcode.getText().toString());
        // Text that GlobalFuncs.ParseBarcode cannot parse is ignored, and the text box keeps what
        // was typed.
        if (barcode == null)
            return;

        String barcodeString = barcode.getBarcode();
        Double quantity = barcode.getQuantity();
        // Reads the store from the spinner position; this needs the store list to be loaded and a
        // position selected.
        Integer subsId = stores.get(spinnerStore.getSelectedItemPosition()).getId();

        // Get stock info from the barcode
        new TransferStockInfoThread(barcodeString, -1, subsId, 0, getSelectedPriceId(), new IPrePosActions<TransferStockInfo>() {
            @Override
            public void PreAction() {
                //Start progress
                progress.setVisibility(View.VISIBLE);
            }

            @Override
            public void PostAction(TransferStockInfo stockInfo) {
                //Stop progress
                progress.setVisibility(View.GONE);

                // Check if stock is received
                if (stockInfo == null) {
                    // When the server finds no stock, the box is cleared so that the next scan
                    // starts empty.
                    txtBarcode.setText("");
                    return;
                }

                // Open revision details activity
                if (RevisionSettings.getInstance().getInputMode() != RevisionSettings.InputMode.STANDARD && stockInfo.getWorksWithBatches() == false) {
                    if (RevisionSettings.getInstance().getInputMode() == RevisionSettings.InputMode.TERMINAL) {
                        txtBarcode.setText("");
                        // TERMINAL mode adds the quantity parsed from the barcode times the server's
                        // quantity per barcode, with no batch name and batch id 0, then reloads the list.
                        addStockToList(stockInfo.getStockId(), quantity * stockInfo.getQuantity(), "", new ICallBack_Object() {
                            @Override
                            public void CallMe(Object result) {
                                refreshStockList();
                            }
                        }, 0);
                    }
                } else
                    openStockDetailsActivity(stockInfo);
            }

            @Override
            public void ErrorAction(String description) {
                //Stop progress
                progress.setVisibility(View.GONE);

                showMessage(getString(R.string.cap_error), description);
            }
        }).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    // Actions
    private void addStockToList(int stockId, final double quantity, String batchName, final ICallBack_Object callback, Integer partidaId) {
        // Checks the quantity before sending it; a non-empty error text stops the add and shows
        // the error with the checked quantity, and no request is made.
        validatorInputQuantity qnt = new validatorInputQuantity(quantity);
        if (qnt.error.length() > 0) {
            showMessage("Внимание", qnt.error + " \n\rКоличество: " + qnt.quantity);
            return;
        }
        // The store, the operator and device-name filter flags, and partidaId are sent together,
        // so the line is recorded under the same filter scope that refreshStockList later reads
        // with.
        new RevisionAddThread(stores.get(spinnerStore.getSelectedItemPosition()).getId(), stockId, quantity, batchName, RevisionSettings.getInstance().isFilterOperator(), RevisionSettings.getInstance().isFilterDeviceName(), partidaId, new IPrePosActions<Boolean>() {
            @Override
            public void PreAction() {
            }

            @Override
            public void PostAction(final Boolean result) {
                // The callback receives the server's Boolean as-is; each caller in this code
                // reloads the list whatever that value is.
                callback.CallMe(result);
            }

            @Override
            public void ErrorAction(String description) {
                showMessage(getString(R.string.cap_error), description);
            }
        }).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    /**
     * Deletes a single revision line by its id. Errors show a dialog and skip the callback, so the
     * list is not reloaded after a failure.
     */
    final void deleteStockFromList(int revisionLineId, final ICallBack_Object callback) {
        new RevisionDeleteThread(revisionLineId, new IPrePosActions<Boolean>() {
            @Override
            public void PreAction() {
            }

            @Override
            public void PostAction(final Boolean result) {
                callback.CallMe(result);
            }

            @Override
            public void ErrorAction(String description) {
                showMessage(getString(R.string.cap_error), description);
            }
        }).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    /**
     * Reloads the selected store's revision lines with the current price type and filter flags. If
     * the call fails, only ErrorAction runs, so the rows on screen stay as they were.
     */
    public void refreshStockList() {
        new RevisionDataThread(stores.get(spinnerStore.getSelectedItemPosition()).getId(), getSelectedPriceId(), RevisionSettings.getInstance().isFilterOperator(), RevisionSettings.getInstance().isFilterDeviceName(), new IPrePosActions<RevisionData>() {
            @Override
            public void PreAction() {
                //Start progress
                progress.setVisibility(View.VISIBLE);
            }

            @Override
            public void PostAction(RevisionData revisionData) {
                //Stop progress
                progress.setVisibility(View.GONE);

                // Clear listview
                stockListEntries.clear();

                if (revisionData != null) {
                    ArrayList<RevisionStockListEntry> stockList = new ArrayList<>();

                    // With the difference-only setting, lines whose difference is exactly zero are
                    // dropped. For example, differences [0, 2, -1] show two rows. Without it, the
                    // server's list is taken whole. The local stockList here shadows the ListView
                    // field.
                    if (RevisionSettings.getInstance().getShowOnlyStocksWithDifference()) {
                        for (int i = 0; i < revisionData.getStockListEntries().size(); i++) {
                            RevisionStockListEntry entry = revisionData.getStockListEntries().get(i);
                            if (entry.getQuantityDifference() != 0)
                                stockList.add(entry);
                        }
                    } else
                        stockList = revisionData.getStockListEntries();

                    // Copies the entries into the adapter's own list instead of handing the
                    // adapter a new one.
                    stockListEntries.addAll(stockList);
                }

                // Refresh stock list
                stockListAdapter.notifyDataSetChanged();

                // Change visibility of "Only stocks with difference are shown" text
                txtOnlyDifferencesAreShown.setVisibility(RevisionSettings.getInstance().getShowOnlyStocksWithDifference() ? View.VISIBLE : View.GONE);
            }

            @Override
            public void ErrorAction(String description) {
                //Stop progress
                progress.setVisibility(View.GONE);

                showMessage(getString(R.string.cap_error), description);
            }
        }).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    /**
     * Cancels the selected store's revision under the current filter flags; the list is reloaded
     * only when the server answers true, while false or null leaves the screen as it is.
     */
    public void cancelProtocol() {
        new RevisionCancelThread(stores.get(spinnerStore.getSelectedItemPosition()).getId(), RevisionSettings.getInstance().isFilterOperator(), RevisionSettings.getInstance().isFilterDeviceName(), new IPrePosActions<Boolean>() {
            @Override
            public void PreAction() {
            }

            @Override
            public void PostAction(Boolean result) {
                if (result != null)
                    if (result == true)
                        refreshStockList();
            }

            @Override
            public void ErrorAction(String description) {
                showMessage(getString(R.string.cap_error), description);
            }
        }).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    // Handle result from other activities
    private static final int REQUEST_CODE_ACTIVITY_DETAILS = 200;

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == REQUEST_CODE_ACTIVITY_DETAILS) {
            if (resultCode == Activity.RESULT_OK) {
                // The details screen returns the stock, the counted quantity, the batch name and
                // the batch id under these keys; a missing quantity or batch id reads as 0.
                TransferStockInfo stockInfo = (TransferStockInfo) data.getSerializableExtra("transferStockInfo");
                double quantity = data.getDoubleExtra("foundQuantity", 0);
                String partidaName = data.getStringExtra("batchName");
                Integer partidaId = data.getIntExtra("partida_id", 0);
                addStockToList(stockInfo.getStockId(), quantity, partidaName, new ICallBack_Object() {
                    @Override
                    public void CallMe(Object result) {
                        refreshStockList();
                    }
                }, partidaId);
            }
        } else if (requestCode == REQUEST_CODE_ACTIVITY_STOCK_SEARCH) {
            if (resultCode == Activity.RESULT_OK) {
                StockInfoPagedResult.StockInfo clickedStockInfo = (StockInfoPagedResult.StockInfo) data.getSerializableExtra("clickedStockInfo");
                // The picked barcode is appended to what is already in the box, not put in its
                // place, so any text typed before the search stays in front of it. The text then
                // goes through the same path as pressing Enter.
                txtBarcode.setText(txtBarcode.getText().toString() + clickedStockInfo.getBarcode());
                txtBarcode.setSelection(txtBarcode.getText().length());
                onBarCodePopulated();
            }
        }
    }


    /**
     * Fetches the stock by id for the selected store, passing that store's id in both store
     * positions. A null result shows a "not found" message instead of opening the screen.
     */
    private void openStockDetailsActivity(int stockId) {
        Integer subsId = stores.get(spinnerStore.getSelectedItemPosition()).getId();
        new TransferStockInfoThread("", stockId, subsId, subsId, getSelectedPriceId(), new IPrePosActions<TransferStockInfo>() {
            @Override
            public void PreAction() {
                progress.setVisibility(View.VISIBLE);
            }

            @Override
            public void PostAction(TransferStockInfo stockInfo) {
                progress.setVisibility(View.GONE);
                if (stockInfo == null)
                    showMessage(getString(R.string.cap_error), getResources().getString(R.string.err_stock_not_found));
                else {
                    openStockDetailsActivity(stockInfo);
                }
            }

            @Override
            public void ErrorAction(String description) {
                progress.setVisibility(View.GONE);
                showMessage(getString(R.string.cap_error), description);
            }
        }).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    /**
     * Clears the box before leaving so a finished scan is not parsed again; the details screen's
     * result comes back to onActivityResult under REQUEST_CODE_ACTIVITY_DETAILS.
     */
    private void openStockDetailsActivity(TransferStockInfo stockInfo) {
        // Clear barcode
        txtBarcode.setText("");

        // Open activity
        Intent activity = new Intent(context, RevisionStockDetailsActivity.class);
        activity.putExtra("transferStockInfo", stockInfo);
        startActivityForResult(activity, REQUEST_CODE_ACTIVITY_DETAILS);
    }


    // Helper functions
    // Get price
    private int getSelectedPriceId() {
        // Maps the saved price spinner index to the price id the server calls take: indexes 0 to 2
        // become 1 to 3, and from 3 upward 8 is added. For example, index 2 gives 3, and index 3
        // gives 11.
        return (RevisionSettings.getInstance().getPriceSpinnerIndex() < 3) ? RevisionSettings.getInstance().getPriceSpinnerIndex() + 1 : RevisionSettings.getInstance().getPriceSpinnerIndex() + 8;
    }

    @Override
    public void onClick(View v) {
        // Tells the source view apart by comparing view ids with each known control; the order
        // matters only if two of them share an id.
        if (v.getId() == btnMenu.getId())
            // Load side menu
            activityMessenger.OnMessageReceived(SHOW_SIDE_MENU, null);
        else if (v.getId() == btnRefresh.getId())
            // Refresh button
            refreshStockList();
        else if (v.getId() == txtBarcode.getId())
            // Barcode
            txtBarcode.setSelection(txtBarcode.getText().length());
        else if (v.getId() == btnStockSearch.getId()) {
            // Stock search
            Intent i = new Intent(context, StockSearchActivity.class);
            // The stock search screen gets the selected store's id so that it can search within
            // that store.
            i.putExtra("storeId", stores.get(spinnerStore.getSelectedItemPosition()).getId());
            startActivityForResult(i, REQUEST_CODE_ACTIVITY_STOCK_SEARCH);
        } else if (v.getId() == btnFinalize.getId()) {
            // Finalize
            if (stockListEntries.size() == 0) {
                showMessage(getString(R.string.cap_error), getString(R.string.stock_list_empty2));
                return;
            }

            // Show confirmation message
            CustomDialogs.showQuestionDialog(context, getString(R.string.confirm), getString(R.string.question_close_revision), getString(R.string.yes), getString(R.string.no), new DialogEventListener() {
                @Override
                public void onNegativeClick() {
                }

                @Override
                public void onPositiveClick(Object result) {
                    // Close the revision
                    new RevisionCloseThread(stores.get(spinnerStore.getSelectedItemPosition()).getId(), getSelectedPriceId(), RevisionSettings.getInstance().isFilterOperator(), RevisionSettings.getInstance().isFilterDeviceName(), new IPrePosActions<Boolean>() {
                        @Override
                        public void PreAction() {
                            progress.setVisibility(View.VISIBLE);
                        }

                        @Override
                        public void PostAction(Boolean result) {
                            progress.setVisibility(View.GONE);
                            refreshStockList();
                        }

                        @Override
                        public void ErrorAction(String description) {
                            progress.setVisibility(View.GONE);
                            showMessage(getString(R.string.cap_error), description);
                        }
                    }).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
                }
            });
        }
    }

    @Override
    public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
        if (parent.getId() == spinnerStore.getId()) {
            // Save selected store
            RevisionSettings.getInstance().setLastSelectedStoreId(stores.get(spinnerStore.getSelectedItemPosition()).getId());
            refreshStockList();
        }
    }

    @Override
    public void onNothingSelected(AdapterView<?> parent) {

    }

    @Override
    public boolean onKey(View v, int keyCode, KeyEvent event) {
        // Acts on the key-up of Enter only. Returning true marks that event as handled; every
        // other key and action returns false and gets the box's normal handling.
        if (txtBarcode.getId() == v.getId())
            if ((event.getAction() == KeyEvent.ACTION_UP) && (keyCode == KeyEvent.KEYCODE_ENTER)) {
                onBarCodePopulated();
                return true;
            }
        return false;
    }


    @Override
    public boolean onItemLongClick(AdapterView<?> parent, View view, final int position, long id) {
        if (parent != null && parent.getId() == stockList.getId()) {
            CustomizablePopupMenu popupMenu = new CustomizablePopupMenu();
            // The context is cast to RevisionActivity to reach its support fragment manager, so
            // this popup needs that activity as host.
            popupMenu.createDialog(((RevisionActivity) context).getSupportFragmentManager(), "simple_popup", R.array.menu_items_revision_long_tap_list,
                    menuSelectedIndex -> {
                        if (menuSelectedIndex == 0) {
                            // Load added batches from the server and display them
                            RevisionStockListEntry currentEntry = stockListEntries.get(position);
                            new RevisionBatchInfoThread(currentEntry.getId(), new IPrePosActions<ArrayList<BatchInfo>>() {
                                @Override
                                public void PreAction() {
                                    progress.setVisibility(View.VISIBLE);
                                }

                                @Override
                                public void PostAction(ArrayList<BatchInfo> batchInfoList) {
                                    progress.setVisibility(View.GONE);
                                    String infoString = "";
                                    // Builds one "batch: quantity" line per batch, each ending in
                                    // a newline. An empty list shows the no-batches text instead.
                                    for (int i = 0; i < batchInfoList.size(); i++)
                                        infoString += batchInfoList.get(i).getBatchName() + ": " + GlobalSettings.getDecimalFormat().format(batchInfoList.get(i).getQuantity()) + "\n";
                                    showMessage(getString(R.string.added_batches), batchInfoList.size() == 0 ? getString(R.string.no_added_batches) : infoString);
                                }

                                @Override
                                public void ErrorAction(String description) {
                                    progress.setVisibility(View.GONE);
                                    showMessage(getString(R.string.cap_error), description);
                                }
                            }).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
                        } else if (menuSelectedIndex == 1) {
                            CustomDialogs.showQuestionDialog(context, getString(R.string.stock_delete), getString(R.string.question_delete_stock), getString(R.string.action_delete), getString(R.string.action_cancel), new DialogEventListener() {
                                @Override
                                public void onNegativeClick() {
                                }

                                @Override
                                public void onPositiveClick(Object result) {
                                    // The line id is read when the user confirms, again by the
                                    // long-tapped position, and after the delete the list is
                                    // reloaded from the server.
                                    int revisionLineId = stockListEntries.get(position).getId();
                                    deleteStockFromList(revisionLineId, new ICallBack_Object() {
                                        @Override
                                        public void CallMe(Object result) {
                                            refreshStockList();
                                        }
                                    });
                                }
                            });
                        }
                    });
        }
        // Always consumes the long click, so a long tap never also counts as a normal item click.
        return true;
    }
}
