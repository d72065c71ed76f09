/*
 * Runs a screen for building a buffered list of stock lines kept on the server: the user scans or
 * types a barcode or catalog number, or searches by name, picks a stock and a quantity, and the
 * line is sent with addBrak or EditBrak. Lookup flows from getStockData through openStockList and
 * postActivityResultAction to addStock, which opens a batch screen, a quantity prompt, or adds the
 * line directly. The field stocks and its adapter are shared by all paths, and getStartedStocks
 * refills them from getBrakBuff in the PostAction of each addBrak, EditBrak, CancelBrak and
 * FinishBrak call. The static asycdialog is the single progress dialog that showProgress replaces
 * and hideProgress dismisses. Edit, remove and delete requests from list rows arrive through
 * onIntegerChanged while the activity is registered with salesNotificationsChangeObservable
 * between onResume and onPause.
 */
package com.weltetia.ysandroid.modules.brak;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.Editable;
import android.text.InputType;
import android.text.TextWatcher;
import android.util.Log;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.weltetia.ysandroid.FullNumberChecker;
import com.weltetia.ysandroid.IntegerChangeListener;
import com.weltetia.ysandroid.R;
import com.weltetia.ysandroid.application.GlobalFuncs;
import com.weltetia.ysandroid.application.GlobalSettings;
import com.weltetia.ysandroid.application.dialogs.CustomDialogs;
import com.weltetia.ysandroid.application.dialogs.InfoDialog;
import com.weltetia.ysandroid.application.models.GroupsDataServer;
import com.weltetia.ysandroid.application.models.GroupsDataServerB;
import com.weltetia.ysandroid.data_types.BarcodeData;
import com.weltetia.ysandroid.data_types.global.StockInfoPagedResult;
import com.weltetia.ysandroid.data_types.module_transfer_stock.TransferStockInfo;
import com.weltetia.ysandroid.global_threads.IPrePosActions;
import com.weltetia.ysandroid.modules.brak.Adapters.brakStockAdapter;
import com.weltetia.ysandroid.modules.brak.Threads.CancelBrak;
import com.weltetia.ysandroid.modules.brak.Threads.EditBrak;
import com.weltetia.ysandroid.modules.brak.Threads.FinishBrak;
import com.weltetia.ysandroid.modules.brak.Threads.addBrak;
import com.weltetia.ysandroid.modules.brak.Threads.getBrakBuff;
import com.weltetia.ysandroid.modules.brak.classes.StockBrakInfo;
import com.weltetia.ysandroid.modules.document_checker.adapters.multipleStocksFoundAdapter;
import com.weltetia.ysandroid.modules.document_checker.classes.stocks_item;
import com.weltetia.ysandroid.modules.document_checker.threads.DocumentCheckerGetStockInfoByBarcode;
import com.weltetia.ysandroid.modules.sale.SellSelectionPackage;
import com.weltetia.ysandroid.salesNotificationsChangeObservable;
import com.weltetia.ysandroid.shared.stocksearch.StockSearchActivity;
import com.weltetia.ysandroid.threads.module_transfer_stock.TransferStockInfoThread;

import java.math.BigDecimal;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Acts as its own click listener for every button and its own key listener for the barcode field,
 * and receives row events from the list adapter through onIntegerChanged.
 */
public class brak_main_activity extends Activity implements IntegerChangeListener, View.OnClickListener , View.OnKeyListener {
    private EditText barcodeInput;
    private ImageView searchBtn, exitBtn, settings;
    private ListView stockList;
    private LinearLayout actionLayout;
    private brakStockAdapter adapter;
    /**
     * Rows shown by the list adapter, one per buffered line on the server. getStartedStocks clears
     * and refills this same list object, so the adapter keeps a valid reference and adapter
     * positions index straight into it.
     */
    private ArrayList<StockBrakInfo> stocks = new ArrayList<>();
    private salesNotificationsChangeObservable observable;
    /**
     * Static and replaced on each showProgress call, so hideProgress only dismisses the most
     * recently created dialog.
     */
    public static ProgressDialog asycdialog;
    private Activity activity;
    public Context context;
    private Button searchBtnByName;
    private Button finish,restStocks;

    /**
     * Request code for the name search screen; 112 is used for the batch info screen and 113 for
     * the selection package screen, all handled in onActivityResult.
     */
    private static final int REQUEST_CODE_ACTIVITY_STOCK_SEARCH = 300;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        context = this;
        activity = this;
        setContentView(R.layout.brak_main_form);
        searchBtnByName = findViewById(R.id.search_by_name);
        barcodeInput = findViewById(R.id.stock_barcode_input);
        stockList = findViewById(R.id.stockList);
        exitBtn = findViewById(R.id.exit_module);
        finish = findViewById(R.id.finish);
        restStocks = findViewById(R.id.restStocks);
        settings = findViewById(R.id.settings);
        actionLayout = findViewById(R.id.actionLayout);
        searchBtn = findViewById(R.id.searchBtn);

        barcodeInput.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // A typed '#' is replaced with '*' in the whole input
                if (s.length() > 0 && start < s.length()) {
                    if (s.charAt(start) == "#".charAt(0)) {
                        String str = s.toString().replaceAll("[#]", "*");
                        barcodeInput.setText(str);
                        barcodeInput.post((Runnable) () -> {barcodeInput.setSelection(barcodeInput.getText().length());});
                    }
                }

                // Emptying the field, including the clearing done after each search, hides the
                // keyboard.
                if (s.length() == 0) {
                    GlobalFuncs.hideKeyboard(context);
                }
            }

            @Override
            public void afterTextChanged(Editable s) {
                // Any newline in the text is stripped out; the setText re-enters the watcher,
                // which then finds no newline and stops.
                if(s.toString().contains("\n")){
                    barcodeInput.setText(barcodeInput.getText().toString().replace("\n",""));
                }
            }
        });

       // The action buttons stay hidden until getStartedStocks loads at least one line.
       actionLayout.setVisibility(View.GONE);
        searchBtnByName.setOnClickListener(this);
        exitBtn.setOnClickListener(this);
        finish.setOnClickListener(this);
        settings.setOnClickListener(this);
        restStocks.setOnClickListener(this);
        searchBtn.setOnClickListener(this);
        barcodeInput.setOnKeyListener(this);
        barcodeInput.setSelectAllOnFocus(true);
        // On every focus change the window's soft input state is set to hidden and the keyboard is
        // then toggled.
        barcodeInput.setOnFocusChangeListener((v,hasFocus)->  {
            getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_HIDDEN);
            InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
            imm.toggleSoftInput(InputMethodManager.SHOW_IMPLICIT, 0);
        });

        // Loads the lines already buffered on the server, so a reopened screen shows earlier work.
        getStartedStocks();
    }

    @Override
    public void onClick(View v) {
        if (v.getId() == searchBtn.getId()) {
            // An empty field starts no lookup.
            if (!barcodeInput.getText().toString().isEmpty()) {
                getStockData(barcodeInput.getText().toString());
            }
        } else if (v.getId() == searchBtnByName.getId()) {
            Intent intent = new Intent(this, StockSearchActivity.class);
            // The name search receives the app's sub id as store, while lookups here use the
            // warehouse id from BrakSettings.
            intent.putExtra("storeId", GlobalSettings.ysApp.getSubId() );
            startActivityForResult(intent, REQUEST_CODE_ACTIVITY_STOCK_SEARCH);
        } else if (v.getId() == exitBtn.getId()) {
            finish();
        } else if (v.getId() == finish.getId()) {
            // Finishing needs at least one buffered line; otherwise only an info message is shown.
            if(stocks.size() > 0){
                initFinish();
            } else {
                CustomDialogs.showInfoMessage(context, "Моля въведете поне една стока.");
            }
        } else if(v.getId() == settings.getId()){
            startActivity(new Intent(this,brak_settings.class));
        }else if(v.getId() == restStocks.getId()) {
            // Asks for confirmation before resetStocks, which cancels the whole buffered list on
            // the server; "No" does nothing.
            AlertDialog dialog = new AlertDialog.Builder(context)
                    .setTitle("Отказване от проткола")
                    .setMessage("Сигурни ли сте, че искате да се откажете заредения протокол?")
                    .setPositiveButton("Да", new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int id) {
                            runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    resetStocks();
                                }
                            });
                        }

                    }).setNegativeButton("Не", new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int id) {
                        }
                    }).setIcon(android.R.drawable.ic_dialog_alert).create();

            dialog.getWindow().setBackgroundDrawableResource(R.drawable.tables_shape);
            dialog.show();
        }
    }

    /**
     * Shows a quantity prompt for one stock, filled with its current quantity. Confirming edits
     * the existing server line through removeStock when buff_id is non-zero, or creates a new line
     * with addBrak and then reloads the list.
     */
    public void showItemClickForm(StockBrakInfo stock) {
        try {
            View promptsView;
            LayoutInflater li = LayoutInflater.from(context);
            promptsView = li.inflate(R.layout.prompts, null);

            // Building the AlertDialog.
            android.app.AlertDialog.Builder alertDialogBuilder = new android.app.AlertDialog.Builder(context);
            // Setting the prompts.xml layout to the AlertDialog builder.
            alertDialogBuilder.setView(promptsView);
            // Assigning the TextView in prompts.xml to the following TextView variable.
            final TextView quantitiy_text_view = promptsView.findViewById(R.id.textView1);
            quantitiy_text_view.setText(stock.getStock_name());
            final EditText userInput = promptsView.findViewById(R.id.editTextDialogUserInput);
            userInput.setText(String.valueOf(stock.getQuantity()));
            userInput.selectAll();
            userInput.requestFocus();
            userInput.setSelectAllOnFocus(true);
            userInput.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    userInput.selectAll();
                }
            });
            // Setting up the AlertDialog.
            alertDialogBuilder
                    .setCancelable(false)
                    .setPositiveButton("Потвърди",
                            new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int id) {
                                    try {
                                    // Countable stocks must get a whole number: 3 passes, 2.5
                                    // fails. Stocks that are not countable accept any parsable
                                    // number.
                                    if(stock.countable ? FullNumberChecker.isFullNumber(new BigDecimal(Double.valueOf(userInput.getText().toString()))) : true) {
                                        // A non-zero buff_id means the line already exists on the
                                        // server, so it is edited instead of added again.
                                        if (stock.getBuff_id() != 0) {
                                            removeStock(stock.getBuff_id(), Double.valueOf(userInput.getText().toString()));
                                        } else {
                                            new addBrak(stock, context, new IPrePosActions<String>() {
                                                @Override
                                                public void PreAction() {
                                                }

                                                @Override
                                                public void PostAction(String result) {
                                                    getStartedStocks();
                                                }

                                                @Override
                                                public void ErrorAction(String error) {
                                                }

                                            }).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, Double.valueOf(userInput.getText().toString()));
                                        }
                                    } else {
                                        // After the error is acknowledged, the rejected value is
                                        // stored on the stock and the prompt reopens with it, so
                                        // the user can correct it.
                                        CustomDialogs.showErrorMessage(context, "Стоката е броймa, моля въведете цяло число.",new InfoDialog.InfoDialogListener() {
                                            @Override
                                            public void onDialogClick() {
                                                stock.setQuantity(Double.valueOf(userInput.getText().toString()));
                                                showItemClickForm(stock);
                                            }
                                        });
                                    }
                                    } catch (NumberFormatException e) {
                                        // Unparsable text such as an empty field reopens the
                                        // prompt with the stock's unchanged quantity.
                                        showItemClickForm(stock);
                                    }
                                }
                            }).setNegativeButton("Откажи",
                            new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int id) {
                                    dialog.cancel();
                                    hideProgress();
                                }
                            });

            // Creating an alert dialog.
            final android.app.AlertDialog alertD = alertDialogBuilder.create();
            // Replaces the click listener set above. The Enter key handler is only installed on
            // the first tap of the field, so Enter confirms only after the field was tapped.
            userInput.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    userInput.selectAll();

                    userInput.setOnKeyListener(new View.OnKeyListener()
                    {
                        @Override
                        public boolean onKey(View v, int keyCode, KeyEvent event)
                        {
                            if (event.getAction() == KeyEvent.ACTION_UP)
                            {
                                switch (keyCode)
                                {
                                    // Same checks as the confirm button, plus closing the dialog
                                    // on success. When the whole-number check fails, the case
                                    // falls through to default and returns false, so the dialog
                                    // stays open.
                                    case KeyEvent.KEYCODE_ENTER:
                                        try {
                                        if(stock.countable ? FullNumberChecker.isFullNumber(new BigDecimal(Double.valueOf(userInput.getText().toString()))) : true) {
                                            if (stock.getBuff_id() != 0) {
                                                removeStock(stock.getBuff_id(), Double.valueOf(userInput.getText().toString()));
                                            } else {
                                                new addBrak(stock, context, new IPrePosActions<String>() {
                                                    @Override
                                                    public void PreAction() {
                                                    }

                                                    @Override
                                                    public void PostAction(String result) {
                                                        getStartedStocks();

                                                    }

                                                    @Override
                                                    public void ErrorAction(String error) {
                                                    }

                                                }).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, Double.valueOf(userInput.getText().toString()));
                                            }
                                            hideProgress();
                                            alertD.dismiss();
                                            return true;
                                        } else {
                                            CustomDialogs.showErrorMessage(context, "Стоката е броймa, моля въведете цяло число.");
                                        }
                                        } catch (NumberFormatException e) {
                                            // An unparsable number consumes the key and leaves the
                                            // dialog open.
                                            return true;
                                        }
                                    default:
                                        break;
                                }
                            }
                            return false;
                        }
                    });
                }
            });

            alertD.setOnShowListener(new DialogInterface.OnShowListener() {
                @Override
                public void onShow(DialogInterface dialog) {

                }
            });

            alertD.getWindow().setBackgroundDrawableResource(R.drawable.tables_shape);
            alertD.show();
        } catch (Exception e) {

        }
    }

    @Override
    public boolean onKey(View v, int keyCode, KeyEvent event) {
        // Only Enter key releases on the barcode field start a lookup; other keys pass through to
        // normal handling.
        if(barcodeInput.getId() == v.getId()){
            if (event.getAction() == KeyEvent.ACTION_UP && KeyEvent.KEYCODE_ENTER == keyCode)
            {
                String barcode = "";
                if(!barcodeInput.getText().toString().isEmpty()){
                    barcode = barcodeInput.getText().toString();
                } else if(event.getCharacters() != null) {
                    // With an empty field, the event's own characters are used without newlines.
                    // If neither source has text, the empty string still goes to getStockData,
                    // where a null parse result stops it.
                    barcode =  event.getCharacters().replaceAll("\n","");
                }

                getStockData(barcode);
                return true;
            }
        }
        return false;
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == REQUEST_CODE_ACTIVITY_STOCK_SEARCH) {
            if (resultCode == RESULT_OK) {
                StockInfoPagedResult.StockInfo clickedStockInfo = (StockInfoPagedResult.StockInfo) data.getSerializableExtra("clickedStockInfo");
                // A name search result is added with quantity 1.0, no batch and with_partida 0, so
                // addStock will not open the batch screen. Countable is false here but is replaced
                // from the server's stock info in postActivityResultAction.
                postActivityResultAction(new StockBrakInfo(clickedStockInfo.getStockId(), clickedStockInfo.getStockName(), 1.0, GlobalSettings.BrakSettings.getWarehouseId(), GlobalSettings.ysApp.getValutaInfo().Id , GlobalSettings.ysApp.getValutaInfo().Sign,0,"", new Date(),0,0,false), false);
            }
        } else if (requestCode == 112) {
            if (resultCode == Activity.RESULT_OK) {
                try {
                    boolean isEditMode = data.getBooleanExtra("isEditMode",false);


                    TransferStockInfo resultStock = (TransferStockInfo) data.getSerializableExtra("transferStockInfo");
                    double quantity = data.getDoubleExtra("foundQuantity", 0.0);
                    String partida_name = data.getStringExtra("batchName");
                    Integer partida_id = data.getIntExtra("partida_id",0);

                    // The best-before text must match yyyy-MM-dd'T'HH:mm:ss; a parse failure is
                    // caught below and logged, and no line is added.
                    SimpleDateFormat originalFormat = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss");

                    Date best_before_date = originalFormat.parse(resultStock.getBestBefore());

                    // with_partida is 1 because this line comes from the batch screen.
                    StockBrakInfo tmp = new StockBrakInfo(resultStock.getStockId(), resultStock.getStockName(), quantity, GlobalSettings.BrakSettings.getWarehouseId(), GlobalSettings.ysApp.getValutaInfo().Id , GlobalSettings.ysApp.getValutaInfo().Sign,partida_id,partida_name,best_before_date,1,0,false);
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            if(isEditMode){
                                // In edit mode the row comes from the "position" extra, defaulting
                                // to 0. An existing server line gets the new quantity, otherwise a
                                // new line is added.
                                if (stocks.get(data.getIntExtra("position",0)).getBuff_id() != 0) {
                                    removeStock(stocks.get(data.getIntExtra("position",0)).getBuff_id(), tmp.getQuantity());
                                } else {
                                    new addBrak(stocks.get(data.getIntExtra("position",0)), context, new IPrePosActions<String>() {
                                        @Override
                                        public void PreAction() {
                                        }

                                        @Override
                                        public void PostAction(String result) {
                                            getStartedStocks();
                                        }

                                        @Override
                                        public void ErrorAction(String error) {
                                        }

                                    }).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, tmp.getQuantity());
                                }
                            } else {
                                // finish=true makes addStock skip the batch screen and the
                                // quantity prompt and send the line directly.
                                postActivityResultAction(tmp, true);
                            }
                            hideProgress();
                            GlobalFuncs.hideKeyboard(context);
                        }
                    });
                }   catch (Exception e) {
                    Log.e("ERROR", e.getMessage(), e);
                }
            }
        } else if (requestCode == 113) {
            if (resultCode == Activity.RESULT_OK) {
                if(!data.getBooleanExtra("isAdded",false)) {
                    GroupsDataServerB tmp;
                    tmp = (GroupsDataServerB) data.getSerializableExtra("Stock");
                    tmp.setQuantity(data.getDoubleExtra("Quantity", 1.0));
                    postActivityResultAction(new StockBrakInfo(tmp.getId(), tmp.getName(), tmp.getQuantity(), GlobalSettings.BrakSettings.getWarehouseId(), GlobalSettings.ysApp.getValutaInfo().Id , GlobalSettings.ysApp.getValutaInfo().Sign,0,"", new Date(),1,0,false), false);
                }
            }
        }


    }

    /**
     * Looks up the server's stock info on a background thread, then decides how the stock may be
     * added. A null result shows an error. Selection packages open SellSelectionPackage, whose
     * result returns to the 113 branch. Dynamic menus with a fixed price are refused. Other stocks
     * are rebuilt and passed to addStock on the UI thread, and finish is forwarded to it
     * unchanged.
     */
    private void postActivityResultAction(final StockBrakInfo stock, final boolean finish) {
        showProgress();
        Thread thread = new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    new TransferStockInfoThread("", (int) stock.getStock_id(), GlobalSettings.BrakSettings.getWarehouseId(), 0, 1, new IPrePosActions<TransferStockInfo>() {
                        @Override
                        public void PreAction() {
                        }

                        @Override
                        public void PostAction(TransferStockInfo transferStockInfo) {
                            if (transferStockInfo == null) {
                                CustomDialogs.showErrorMessage(context, "Възникна грешка при взимане на инфромацията за избраната стока.");
                                hideProgress();
                                return;
                            } else {
                                if (transferStockInfo.getStock_type() == GroupsDataServer.StockType.SELECTION_PACKAGE.getValue()) {
                                    Intent intent = new Intent(context, SellSelectionPackage.class);
                                    intent.putExtra("StockID",transferStockInfo.getStockId());
                                    intent.putExtra("StockName",transferStockInfo.getStockName());
                                    intent.putExtra("ViewHeight", 250);
                                    startActivityForResult(intent, 113);
                                    hideProgress();
                                    return;
                                } else if(transferStockInfo.getStock_type() == GroupsDataServer.StockType.DYNAMIC_MENU_FIXED_PRICE.getValue()){
                                    CustomDialogs.showInfoMessage(context, "Не е позволено бракуване на стока от тип 'Динамично меню с фиксирана цена'");
                                    hideProgress();
                                    return;
                                }
                            }

                                // Takes the name and countable flag from the server, and keeps
                                // quantity, batch fields, with_partida and with_vhodyashtkontrol
                                // from the caller's object.
                                StockBrakInfo tmp = new StockBrakInfo((int) stock.getStock_id(),
                                        transferStockInfo.getStockName(), stock.getQuantity(),
                                        GlobalSettings.BrakSettings.getWarehouseId(), GlobalSettings.ysApp.getValutaInfo().Id ,
                                        GlobalSettings.ysApp.getValutaInfo().Sign,stock.getPartida_id(),stock.getPartida_name(),stock.getBest_before(),stock.getWith_partida(),stock.with_vhodyashtkontrol,transferStockInfo.isCountable());

                                runOnUiThread(new Runnable() {
                                    @Override
                                    public void run() {
                                        addStock(tmp,finish);
                                        hideProgress();
                                        GlobalFuncs.hideKeyboard(context);
                                    }
                                });
                            }

                            @Override
                        public void ErrorAction(String error) {
                        }
                    }).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);

                } catch (final Exception e) {
                    // Failures while starting the lookup only print the trace and hide progress;
                    // the input is not cleared.
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            e.printStackTrace();
                            hideProgress();
                            GlobalFuncs.hideKeyboard(context);
                        }
                    });
                }
            }
        });

        thread.start();
    }

    @Override
    public void onResume() {
        super.onResume();
        // Registration is undone in onPause and onDestroy, so row events are handled only while
        // the screen is in the foreground.
        salesNotificationsChangeObservable.addObserver(this);
        // Search mode 0 shows the barcode hint; any other value shows the catalog number hint. The
        // same setting is sent with every lookup.
        if(GlobalSettings.BrakSettings.getBarcode_or_katnumber_search() == 0) {
            barcodeInput.setHint("Баркод");
        } else {
            barcodeInput.setHint("Каталожен номер");
        }

        // A warehouse id of 0 means no warehouse is set; after the message, the settings screen
        // opens through the settings button's handler.
        if(GlobalSettings.BrakSettings.getWarehouseId()==0) {
            CustomDialogs.showInfoMessage(context, "Нямате настроен склад.",new InfoDialog.InfoDialogListener() {
                @Override
                public void onDialogClick() {
                    settings.callOnClick();
                }
            });

        }
    }

    @Override
    public void onDestroy() {
        salesNotificationsChangeObservable.removeObserver(this);
        super.onDestroy();
    }

    @Override
    public void onPause() {
        salesNotificationsChangeObservable.removeObserver(this);
        super.onPause();
    }


    /**
     * Parses the scanned code, then queries stock info on a separate thread because the AsyncTask
     * result is awaited with a blocking get(). A stock_id of -1 marks a failed lookup. Success
     * opens openStockList on the UI thread; failure shows a message, clears the field and
     * refocuses it.
     */
    private void getStockData(final String code) {
        showProgress();
        final BarcodeData barcodeData = GlobalFuncs.ParseBarcode(code);

        // A code that GlobalFuncs.ParseBarcode cannot turn into barcode data stops the lookup
        // quietly.
        if (barcodeData == null) {
            hideProgress();
            return;
        }

        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    // The search mode is sent as text next to the barcode so the server can match
                    // a barcode or a catalog number.
                    AsyncTask<String, Void, String> stockInfoTask = new DocumentCheckerGetStockInfoByBarcode(context).execute(barcodeData.getBarcode(), String.valueOf(GlobalSettings.BrakSettings.getBarcode_or_katnumber_search()));
                    String stockDataJson = stockInfoTask.get();
                    JSONObject data = new JSONObject(stockDataJson);
                   if( data.getLong("stock_id") != -1){
                       runOnUiThread(new Runnable() {
                           @Override
                           public void run() {
                               try {
                                   hideProgress();
                                   // Each of these three keys must be present; a missing one
                                   // throws into the catch below, which shows the message and
                                   // resets the input.
                                   JSONArray stock_ids = data.getJSONArray("stock_ids");
                                   JSONObject stock_data = data.getJSONObject("data");
                                   JSONArray partida_info = data.getJSONArray("partida_info");
                                   openStockList(stock_ids, stock_data,GlobalSettings.BrakSettings.getBarcode_or_katnumber_search(),barcodeData);
                               }   catch (Exception e) {
                                   hideProgress();
                                   CustomDialogs.showErrorMessage(context, e.getMessage());
                                   barcodeInput.setText("");
                                   barcodeInput.requestFocus();
                                   GlobalFuncs.hideKeyboard(context);
                               }

                           }
                       });
                   } else {
                       runOnUiThread(new Runnable() {
                           @Override
                           public void run() {
                               try {
                                   // Server errors without the substring "стока" are shown as
                                   // sent. Others are replaced by a not-found message that names
                                   // the code from data.barcode, worded by search mode. Every path
                                   // throws so that one catch block shows the message and resets
                                   // the input.
                                   if (!data.getString("error").contains("стока")) {
                                       throw new Exception(data.getString("error"));
                                   } else {
                                       if(GlobalSettings.BrakSettings.getBarcode_or_katnumber_search() == 0 ){
                                           throw new Exception("Стока с баркод " + data.getJSONObject("data").getString("barcode") + " не е намерена.");
                                       } else {
                                           throw new Exception("Стока с каталожен номер " + data.getJSONObject("data").getString("barcode") + " не е намерена.");
                                       }
                                   }
                               }  catch (final JSONException e) {
                                   hideProgress();
                                   CustomDialogs.showErrorMessage(context, e.getMessage());
                                   barcodeInput.setText("");
                                   barcodeInput.requestFocus();
                                   GlobalFuncs.hideKeyboard(context);
                               }  catch (final Exception e) {
                                   hideProgress();
                                   CustomDialogs.showErrorMessage(context, e.getMessage());
                                   barcodeInput.setText("");
                                   barcodeInput.requestFocus();
                                   GlobalFuncs.hideKeyboard(context);
                               }
                           }
                       });
                       // Runs right after posting the error runnable, so the progress dialog is
                       // dismissed without waiting for it.
                       hideProgress();
                       return;
                   }
                } catch (final Exception e) {
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            hideProgress();
                            CustomDialogs.showErrorMessage(context, e.getMessage());
                            barcodeInput.setText("");
                            barcodeInput.requestFocus();
                            GlobalFuncs.hideKeyboard(context);
                        }
                    });
                }
            }
        }).start();
    }


    /**
     * Builds one candidate per entry in stock_ids, each with quantity stock_data.quantity times
     * the quantity parsed from the barcode: 2 per unit and a barcode quantity of 3 give 6. Entries
     * that fail to parse are skipped. Exactly one candidate is added straight away; any other
     * count, zero included, opens a selection dialog.
     */
    public void openStockList(JSONArray stock_ids, JSONObject stock_data, int barcodeOrKat, BarcodeData barcodeData) {
        // This local list shadows the stocks field, so the candidates never reach the buffered
        // list shown on screen.
        ArrayList<stocks_item> stocks = new ArrayList<stocks_item>();
        for (int i = 0; i < stock_ids.length(); i++) {
            try {
                stocks_item item =  new stocks_item(stock_ids.getJSONObject(i).getLong("id"), -1L, stock_ids.getJSONObject(i).getString("name"), stock_data.getDouble("quantity") * barcodeData.getQuantity(), stock_data.getDouble("price"), stock_ids.getJSONObject(i).getString("location"), new JSONArray(), "", 0.0,stock_ids.getJSONObject(i).getString("kat_number"),stock_ids.getJSONObject(i).getString("code"));

                item.with_partida = stock_ids.getJSONObject(i).getInt("with_partida");
                item.with_vhodyashtkontrol = stock_ids.getJSONObject(i).getInt("with_vhodyashtkontrol");

                stocks.add(item);
            } catch (JSONException e) {
                e.printStackTrace();
            }

        }

        if (stocks.size() == 1) {
            try {
                 // The single match goes on with finish=false, so addStock may still open the
                 // batch screen or the quantity prompt.
                 postActivityResultAction(new StockBrakInfo(stocks.get(0).getStock_id(), stocks.get(0).getStock_name(), stocks.get(0).getStock_quantity(), GlobalSettings.BrakSettings.getWarehouseId(), GlobalSettings.ysApp.getValutaInfo().Id , GlobalSettings.ysApp.getValutaInfo().Sign,0,"", new Date(),stocks.get(0).with_partida, stocks.get(0).with_vhodyashtkontrol,false), false);
            } catch (Exception ex) {

            }
        } else {
            android.app.AlertDialog ad;
            android.app.AlertDialog.Builder b = new android.app.AlertDialog.Builder(this);
            final LayoutInflater li = getLayoutInflater();
            final View view = li.inflate(R.layout.doc_checker_list_view, null);
            view.setMinimumHeight(400);

            final ListView stockListView = view.findViewById(R.id.document_checker_list);

            b.setView(view);
            TextView title = view.findViewById(R.id.title);
            title.setText(title.getText() + (barcodeOrKat == 0 ? " баркод: " : " кат. номер: ") + barcodeData.getBarcode());
            // show() returns the dialog, which the item click handler needs in order to dismiss it
            // after a pick.
            ad = b.show();
            stockListView.setAdapter(new multipleStocksFoundAdapter(this, R.layout.stock_list_item_with_name_and_code, stocks));
            stockListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                @Override
                public void onItemClick(AdapterView<?> parent, View view, int pos, long id) {
                    try {
                        StockBrakInfo selectedStock = new StockBrakInfo(stocks.get(pos).getStock_id(), stocks.get(pos).getStock_name(), stocks.get(pos).getStock_quantity(), GlobalSettings.BrakSettings.getWarehouseId(), GlobalSettings.ysApp.getValutaInfo().Id , GlobalSettings.ysApp.getValutaInfo().Sign,0,"", new Date(),stocks.get(pos).with_partida,stocks.get(pos).with_vhodyashtkontrol,false);
                        postActivityResultAction(selectedStock, false);
                        ad.dismiss();
                    }  catch (final Exception e) {
                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                Toast.makeText(context, e.getMessage(), Toast.LENGTH_LONG).show();
                            }
                        });
                    }
                }
            });

        }
    }



    /**
     * Routes a stock to one of three paths. A batch-tracked stock with finish false opens the
     * batch screen (request 112). Search type 0 with finish false opens the quantity prompt.
     * Otherwise the line goes straight to addBrak and the list reloads. The parameter named stocks
     * is a single line and shadows the field.
     */
    private void addStock(final StockBrakInfo stocks, boolean finish) {
        if( stocks.getWith_partida() == 1 && !finish){
            new TransferStockInfoThread("", (int) stocks.getStock_id(), GlobalSettings.BrakSettings.getWarehouseId(), 0, 1, new IPrePosActions<TransferStockInfo>() {
                @Override
                public void PreAction() {

                }

                @Override
                public void PostAction(TransferStockInfo result) {
                    if(result == null){
                        // A null lookup result just returns, so the batch screen does not open.
                        return;
                    }
                    Intent intent = new Intent(context, brak_stock_info_activity.class);
                    intent.putExtra("transferStockInfo",result);
                    intent.putExtra("Quantity", stocks.getQuantity());
                    intent.putExtra("countable", result.isCountable());
                    // The result returns to the 112 branch of onActivityResult, which sends the
                    // line back here with finish=true.
                    brak_main_activity.this.startActivityForResult(intent,112);
                }

                @Override
                public void ErrorAction(String error) {

                }
            }).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
            // Returning here skips clearing the barcode field below.
            return;
        } else {
            if( GlobalSettings.BrakSettings.getBarcodeSearchType() == 0 && !finish) {
                showItemClickForm(stocks);
            } else {
                // Uses the quantity already on the object: 1.0 from a name search, or the scanned
                // quantity from a barcode.
                new addBrak(stocks, context, new IPrePosActions<String>() {
                    @Override
                    public void PreAction() {
                    }

                    @Override
                    public void PostAction(String result) {
                        getStartedStocks();
                    }

                    @Override
                    public void ErrorAction(String error) {
                    }

                }).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, stocks.getQuantity());
            }
        }

        // Clears and refocuses the field for the next scan; runs after the prompt or the add
        // request has been started.
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                barcodeInput.setText("");
                barcodeInput.requestFocus();
                GlobalFuncs.hideKeyboard(context);
            }
        });
    }

    /**
     * Reloads the buffered list from getBrakBuff. A non-empty "error" field, a missing key or a
     * row Jackson cannot map to StockBrakInfo ends the reload inside the catch; rows already added
     * stay in the list, but the adapter is not notified.
     */
    private void getStartedStocks() {
        new getBrakBuff(context, new IPrePosActions<String>() {
            @Override
            public void PreAction() {
            }

            @Override
            public void PostAction(String result) {
                try {
                    JSONObject data = new JSONObject(result);

                    // The response must carry an "error" key; an empty value means success.
                    if (!data.getString("error").isEmpty()) {
                        throw new Exception(data.getString("error"));
                    }

                    if (stocks == null) {
                        stocks = new ArrayList<>();
                    }

                    // Cleared in place, not replaced, so the adapter created from this list stays
                    // bound to it.
                    stocks.clear();

                    JSONArray dataArray = data.getJSONArray("data");

                    for (int i = 0; i < dataArray.length(); i++) {
                        StockBrakInfo stock = new ObjectMapper().readValue(dataArray.getJSONObject(i).toString(), StockBrakInfo.class);
                        stocks.add(stock);
                    }

                    if (stocks.size() > 0) {
                        actionLayout.setVisibility(View.VISIBLE);
                    } else {
                        actionLayout.setVisibility(View.GONE);
                    }

                    // The adapter is created once, on the first successful load; later loads only
                    // notify it.
                    if (adapter == null) {
                        adapter = new brakStockAdapter(context, R.layout.brak_stock_view, stocks);
                        stockList.setAdapter(adapter);
                    }

                    adapter.notifyDataSetChanged();
                } catch (final Exception e) {
                    if (!e.getMessage().isEmpty()) {
                    } else {
                    }
                }
            }

            @Override
            public void ErrorAction(String error) {
            }

        }).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, stocks);
    }

    /**
     * Sends the line's buff_id with a new quantity through EditBrak and then reloads the list. The
     * delete confirmation in onIntegerChanged calls it with 0.0.
     */
    private void removeStock(int buff_id, Double quantity) {
        try {
            StockBrakInfo data = new StockBrakInfo();
            data.setBuff_id(buff_id);
            data.setQuantity(quantity);

            new EditBrak(context, new IPrePosActions<String>() {
                @Override
                public void PreAction() {
                }

                @Override
                public void PostAction(String result) {
                    getStartedStocks();
                    hideProgress();
                }

                @Override
                public void ErrorAction(String error) {
                }
            }).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, data);
        } catch (Exception e) {
            hideProgress();
        }
    }

    /**
     * Sends the current list to CancelBrak; once it returns, the field is cleared and the list is
     * reloaded from the server.
     */
    private void resetStocks(){
        try {
            showProgress();

            new CancelBrak(context, new IPrePosActions<String>() {
                @Override
                public void PreAction() {
                }

                @Override
                public void PostAction(String result) {
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            barcodeInput.setText("");
                            getStartedStocks();
                            hideProgress();
                        }
                    });
                }

                @Override
                public void ErrorAction(String error) {
                }
            }).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, stocks);
        } catch (Exception e) {
            hideProgress();
            Log.d("ERROR", "Edit stock location - save settings: " + e.getMessage());
        }
    }

    /**
     * Asks for a free-text reason before finishing, using the same prompt layout as the quantity
     * form but switched to text input. Confirming, or pressing Enter after tapping the field,
     * calls finishAndCleanup.
     */
    private void initFinish(){
        View promptsView;
        LayoutInflater li = LayoutInflater.from(context);
        promptsView = li.inflate(R.layout.prompts, null);

        // Building the AlertDialog.
        android.app.AlertDialog.Builder alertDialogBuilder = new android.app.AlertDialog.Builder(context);
        // Setting the prompts.xml layout to the AlertDialog builder.
        alertDialogBuilder.setView(promptsView);
        // Assigning the TextView in prompts.xml to the following TextView variable.
        final TextView quantitiy_text_view = promptsView.findViewById(R.id.textView1);
        quantitiy_text_view.setText("Моля опишете причината за този брак");
        final EditText user_input = promptsView.findViewById(R.id.editTextDialogUserInput);
        user_input.setText("");
        user_input.selectAll();
        user_input.requestFocus();
        user_input.setSelectAllOnFocus(true);
        user_input.setTextSize(18);
        user_input.setInputType(InputType.TYPE_CLASS_TEXT);
        user_input.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                user_input.selectAll();
            }
        });
        // Setting up the AlertDialog.
        alertDialogBuilder
                .setCancelable(false)
                .setPositiveButton("Потвърди",
                        new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int id) {
                                finishAndCleanup(user_input.getText().toString(), dialog);
                            }
                        }).setNegativeButton("Откажи",new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        hideProgress();
                        dialog.cancel();
                    }
                });

        // Creating an alert dialog.
        final android.app.AlertDialog alertD = alertDialogBuilder.create();
        user_input.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                user_input.selectAll();

                user_input.setOnKeyListener(new View.OnKeyListener()
                {
                    @Override
                    public boolean onKey(View v, int keyCode, KeyEvent event)
                    {
                        if (event.getAction() == KeyEvent.ACTION_UP)
                        {
                            switch (keyCode)
                            {
                                case KeyEvent.KEYCODE_ENTER:
                                    // Passes the dialog itself because, unlike the positive
                                    // button, the Enter path does not close it by itself.
                                    finishAndCleanup(user_input.getText().toString(), alertD);
                                    return true;
                                default:
                                    break;
                            }
                        }
                        return false;
                    }
                });
            }
        });

        alertD.setOnShowListener(new DialogInterface.OnShowListener() {
            @Override
            public void onShow(DialogInterface dialog) {

            }
        });

        alertD.getWindow().setBackgroundDrawableResource(R.drawable.tables_shape);
        alertD.show();
    }

    /**
     * Sends the warehouse id as sub_id, the reason as note and doc_id 0 to FinishBrak. On both
     * success and a reported server error, the list is reloaded and the dialog dismissed; an error
     * message is shown as well.
     */
    private void finishAndCleanup(final String userInput, final DialogInterface dialog) {
        try {
            showProgress();
            Thread thread = new Thread(new Runnable() {
                @Override
                public void run() {
                    try {
                        JSONObject data = new JSONObject();

                        data.put("sub_id",  GlobalSettings.BrakSettings.getWarehouseId());
                        data.put("note",  userInput);
                        data.put("doc_id",  0);

                        new FinishBrak(context, new IPrePosActions<String>() {
                            @Override
                            public void PreAction() {
                            }

                            @Override
                            public void PostAction(String result) {
                                try {
                                    JSONObject data = new JSONObject(result);

                                    // A non-empty "error" value jumps to the catch, which shows it
                                    // and still reloads, because the server state may have
                                    // changed.
                                    if (!data.getString("error").isEmpty()) {
                                        throw new Exception(data.getString("error"));
                                    }

                                    getStartedStocks();

                                    hideProgress();
                                    dialog.dismiss();
                                } catch (Exception e) {
                                    CustomDialogs.showErrorMessage(context, e.getMessage());

                                    getStartedStocks();
                                    hideProgress();
                                    dialog.dismiss();
                                }
                            }

                            @Override
                            public void ErrorAction(String error) {
                            }

                        }).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, data);
                    } catch (final Exception e) {
                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                dialog.dismiss();
                                hideProgress();
                                CustomDialogs.showErrorMessage(context, e.getMessage());
                            }
                        });

                    }
                }
            });

            thread.start();
        } catch (final Exception e) {
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    dialog.dismiss();
                    hideProgress();
                    CustomDialogs.showErrorMessage(context, e.getMessage());
                }
            });
        }
    }

    /**
     * Builds a new cancelable dialog on each call and posts show() to the UI thread.
     */
    private void showProgress() {
        asycdialog = new ProgressDialog(context);
        asycdialog.setMessage("Моля изчакайте...");
        asycdialog.setCancelable(true);
        asycdialog.getWindow().setGravity(Gravity.CENTER_VERTICAL);
        asycdialog.getWindow().setGravity(Gravity.CENTER_HORIZONTAL);
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                asycdialog.show();
            }
        });
    }

    private void hideProgress() {
        // Checks for null because hideProgress can run before any dialog exists, for example from
        // the quantity prompt's cancel button.
        if (asycdialog != null) {
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    asycdialog.dismiss();
                }
            });
        }
    }

    /**
     * Handles row events from the list adapter tagged "is_from_stock_adapter_brak". The flags are
     * checked in the order remove_stock, edit_stock, delete_stock, and only the first one set is
     * acted on.
     */
    @Override
    public void onIntegerChanged(int counter, boolean b, String tag, Intent data) {
        if (tag.equals("is_from_stock_adapter_brak")) {
            final Bundle extras = data.getExtras();

            // Sends the quantity from the adapter for the line's buff_id.
            if (extras.getBoolean("remove_stock", false)) {
                removeStock(extras.getInt("buff_id", 0), extras.getDouble("quantity", 0.0));
            } else if (extras.getBoolean("edit_stock", false)) {
                // A line with a batch id reopens the batch screen with its batch and quantity. A
                // line without one goes to the quantity prompt.
                if (stocks.get(extras.getInt("position", 0)).getPartida_id() != 0 ) {
                    new TransferStockInfoThread("", (int) stocks.get(extras.getInt("position",0)).getStock_id(), GlobalSettings.BrakSettings.getWarehouseId(), 0, 1, new IPrePosActions<TransferStockInfo>() {
                        @Override
                        public void PreAction() {
                        }

                        @Override
                        public void PostAction(TransferStockInfo result) {
                            if(result == null){
                                return;
                            }
                            // The current line's quantity replaces the one from the server, so the
                            // batch screen opens with the quantity already buffered.
                            result.setQuantity(stocks.get(extras.getInt("position",0)).getQuantity());
                            Intent intent = new Intent(context, brak_stock_info_activity.class);
                            intent.putExtra("transferStockInfo",result);
                            intent.putExtra("partida_id",stocks.get(extras.getInt("position",0)).getPartida_id());
                            intent.putExtra("partida_name",stocks.get(extras.getInt("position",0)).getPartida_name());
                            intent.putExtra("Quantity",stocks.get(extras.getInt("position",0)).getQuantity());
                            intent.putExtra("postion", extras.getInt("position",0));
                            brak_main_activity.this.startActivityForResult(intent,112);
                        }

                        @Override
                        public void ErrorAction(String error) {
                        }
                    }).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
                } else {
                    showItemClickForm(stocks.get(extras.getInt("position", 0)));
                }
            } else if (extras.getBoolean("delete_stock", false)) {
                AlertDialog dialog = new AlertDialog.Builder(context)
                        .setTitle("Отказване от стоката")
                        .setMessage("Сигурни ли сте, че искате да се откажете от избраната стока?")
                        .setPositiveButton("Да", new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int id) {
                                // Deleting sends the line with quantity 0.0 through the same edit
                                // call.
                                removeStock(stocks.get(extras.getInt("position", 0)).getBuff_id(), 0.0);
                            }

                        }).setNegativeButton("Не", new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int id) {
                            }
                        }).setIcon(android.R.drawable.ic_dialog_alert).create();

                dialog.getWindow().setBackgroundDrawableResource(R.drawable.tables_shape);
                dialog.show();
            }
        }
    }
}
