/*
 * Lets a user check the lines of a client order against scanned codes, edit each line's checked
 * quantity, and send the order off to be finished once the order counts as fully checked. The
 * order header and the stock lines live in static state on client_order_finisher_stock_checker
 * (documentData and workingStocks), and this screen reads and changes them in place. After every
 * quantity change, the list is written to SharedPreferences as JSON, and checkDocStatus decides
 * whether the header turns green. A scan goes through a background thread and a server lookup,
 * then comes back to the UI thread to scroll to the matching row and flash it. Static views, the
 * adapter and context are assigned in onCreate, and they must be set before any static method here
 * runs.
 */
package com.weltetia.ysandroid.modules.client_order_finisher;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.Editable;
import android.text.InputType;
import android.text.TextWatcher;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.google.gson.Gson;
import com.weltetia.ysandroid.R;
import com.weltetia.ysandroid.application.GlobalSettings;
import com.weltetia.ysandroid.application.dialogs.CustomDialogs;
import com.weltetia.ysandroid.application.dialogs.InfoDialog;
import com.weltetia.ysandroid.application.dialogs.ProgressDialog;
import com.weltetia.ysandroid.application.models.GroupsDataServerB;
import com.weltetia.ysandroid.data_types.custom.YsEditText;
import com.weltetia.ysandroid.data_types.global.StockInfoPagedResult;
import com.weltetia.ysandroid.global_threads.IPrePosActions;
import com.weltetia.ysandroid.modules.client_order_finisher.adapters.clientOrderStocksAdapter;
import com.weltetia.ysandroid.modules.client_order_finisher.threads.finishOrderAndFillBasket;
import com.weltetia.ysandroid.modules.document_checker.adapters.multipleStocksFoundAdapter;
import com.weltetia.ysandroid.modules.document_checker.barcode_info_doc_check;
import com.weltetia.ysandroid.modules.document_checker.classes.documents;
import com.weltetia.ysandroid.modules.document_checker.classes.stocks_item;
import com.weltetia.ysandroid.modules.document_checker.threads.DocumentCheckerGetStockInfoByBarcode;
import com.weltetia.ysandroid.modules.document_checker.threads.getStockInfoById;
import com.weltetia.ysandroid.shared.stocksearch.StockSearchActivity;

import java.text.DecimalFormat;
import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Handles its own clicks and the Enter key on the code field. Many fields are static so that the
 * static dialog, save and quantity methods can reach the views and the adapter without an
 * instance.
 */
public class client_order_finisher_end extends Activity implements View.OnClickListener, View.OnKeyListener {

    public static TextView documentDate;
    public static TextView documentTypenNumber;
    public int finishModeInt;
    public int createProcolInt;
    public ArrayList<Long> checkedIds;

    public LinearLayout documentMoreInfo;
    public static LinearLayout finishDoc;
    public static ListView stocksInDoc;
    public int stocksInDocCount;
    /**
     * Adapter over the shared workingStocks list. populateStocks replaces it, and
     * changeStockQuantity refreshes it after an edit; findStockInView reads its rows to locate a
     * stock id.
     */
    private static ArrayAdapter adapter;
    public static ImageView backButton;
    public static ImageView finish_doc_icon;
    private static ImageView searchStock;
    /**
     * True once checkDocStatus reports the order fully checked. It gates the finish action, picks
     * the header colours and decides the result code returned by the back button.
     */
    public static boolean isFinished;
    public long doc_stk_id;
    public String docchekerStoksByDocID;
    private Button search_by_name;
    /**
     * Row index handed to the runnables posted by findStockInView. Because it is a field, every
     * runnable posted in one pass reads the index of the last match.
     */
    private int tmpi;
    private ProgressDialog ProgressDialog_2;

    public static LinearLayout data_collector_header;
    public YsEditText txtBarcode;
    private static LinearLayout searchPanel;
    /**
     * Set to this activity in onCreate. The static methods use it for layouts, resources, dialogs
     * and SharedPreferences.
     */
    public static Context context;

    /**
     * Request code that onActivityResult matches to recognise a pick coming back from
     * StockSearchActivity.
     */
    private static final int REQUEST_CODE_ACTIVITY_STOCK_SEARCH = 300;
    @Override
    protected void onCreate(Bundle _NewInstance) {
        super.onCreate(_NewInstance);

        Intent intent = getIntent();
        ProgressDialog_2 = new ProgressDialog(this);
        context = this;
        finishModeInt = GlobalSettings.DocumentCheckerSettings.getFinishMode();
        createProcolInt = GlobalSettings.DocumentCheckerSettings.getCreateProtocol();
        // Line count shown in the more-info dialog; it is 0 when the caller sends no extra.
        stocksInDocCount = intent.getIntExtra("STOCK_IN_DOC", 0);
        // Provisional value only: the checkDocStatus call below overwrites it, so the stored line
        // state decides, not the intent extra.
        isFinished = intent.getBooleanExtra("IS_FINISHED", false);
        checkedIds = new ArrayList<>();

        setContentView(R.layout.document_checker_finish_src);
        backButton = (ImageView) findViewById(R.id.exit_document_check);

        data_collector_header = (LinearLayout) findViewById(R.id.data_collector_header);
        documentTypenNumber = (TextView) findViewById(R.id.document_info_1);
        documentDate = (TextView) findViewById(R.id.document_info_2);
        documentMoreInfo = (LinearLayout) findViewById(R.id.doc_more_info);
        finishDoc = (LinearLayout) findViewById(R.id.show_checked_items);
        stocksInDoc = (ListView) findViewById(R.id.document_checker_stock_list);
        finish_doc_icon = (ImageView) findViewById(R.id.finish_doc);
        searchStock = (ImageView) findViewById(R.id.find_stock);
        searchPanel = (LinearLayout) findViewById(R.id.data_collector_search_panel);
        this.txtBarcode = (YsEditText) findViewById(R.id.doc_check_barcode);
        this.search_by_name = (Button) this.findViewById(R.id.search_by_name);
        this.search_by_name.setOnClickListener(this);

        backButton.setOnClickListener(this);
        documentMoreInfo.setOnClickListener(this);
        finishDoc.setOnClickListener(this);
        searchStock.setOnClickListener(this);

        // Mode 1 means lookup by catalogue number, so the hint changes. The same setting is passed
        // to the server lookup and chooses the wording of the not-found message.
        if(GlobalSettings.DocumentCheckerSettings.getBarcode_or_katnumber_search() == 1){
            txtBarcode.setHint("Каталожен номер");
        }
        txtBarcode.setOnClickListener(this);
        txtBarcode.setOnKeyListener(this);
        // The second setInputType call replaces the first, leaving a plain text field without
        // suggestions.
        txtBarcode.setInputType(InputType.TYPE_NULL);
        txtBarcode.setInputType(InputType.TYPE_TEXT_FLAG_NO_SUGGESTIONS | InputType.TYPE_CLASS_TEXT);
        txtBarcode.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // When the character just inserted at start is '#', every '#' becomes '*', the
                // separator the lookup splits on. For example, typing '#' after '3' turns '3#'
                // into '3*'. setText fires this callback again, but with no '#' left it does
                // nothing, so it does not loop.
                if (s.length()>0) {
                    if (start < s.length() && s.charAt(start) == "#".charAt(0))
                    {
                        String newText =  s.toString().replaceAll("[#]", "*");
                        txtBarcode.setText(newText);
                        // Moving the caret is posted so it runs after the replacement has been
                        // applied, leaving the caret after the new text for the next keystroke.
                        txtBarcode.post(() -> txtBarcode.setSelection(txtBarcode.getText().length()));
                    }
                }
            }

            @Override
            public void afterTextChanged(Editable s) {

            }
        });
        //if this document is already finished, this var "isFinished" will be true
        isFinished = client_order_finisher_stock_checker.checkDocStatus();
        // Unfinished orders get the red icon, the highlight header and white text and icons;
        // finished ones get a green header with black text and icons. changeStockQuantity repeats
        // this same switch after each edit.
        if (!isFinished) {
            finish_doc_icon.setImageDrawable(context.getResources().getDrawable(R.drawable.ic_check_svgrepo_com__1_red));
            data_collector_header.setBackgroundColor(context.getResources().getColor(R.color.ys_highlight));
            documentTypenNumber.setTextColor(Color.WHITE);
            documentDate.setTextColor(Color.WHITE);
            backButton.setImageDrawable(context.getResources().getDrawable(R.drawable.ic_back_svgrepo_com));
            searchStock.setImageDrawable(context.getResources().getDrawable(R.drawable.ic_magnifying_glass_svgrepo_com));
        } else {
            finish_doc_icon.setImageDrawable(context.getResources().getDrawable(R.drawable.ic_check_svgrepo_com__1_));
            data_collector_header.setBackgroundColor(context.getResources().getColor(R.color.green_new));
            documentTypenNumber.setTextColor(Color.BLACK);
            documentDate.setTextColor(Color.BLACK);
            backButton.setImageDrawable(context.getResources().getDrawable(R.drawable.ic_back_svgrepo_com_black));
            searchStock.setImageDrawable(context.getResources().getDrawable(R.drawable.ic_magnifying_glass_svgrepo_com_black));
        }
        // Fills the header and binds the stock list; the argument is not read.
        populateStocks(null);
    }

    @Override
    public boolean onKey(View v, int keyCode, KeyEvent event) {
        // Only Enter key-up on the code field triggers a lookup, and returning true marks that
        // event handled. Every other key returns false and reaches the field as usual.
        if (this.txtBarcode.getId() == v.getId() && event.getAction() == KeyEvent.ACTION_UP && KeyEvent.KEYCODE_ENTER == event.getKeyCode())
        {
            String bcText="";
            // Typed text wins. When the field is empty, the key event's own characters are used
            // with newlines removed. If both are empty, an empty code is still passed on.
            if (!txtBarcode.getText().toString().isEmpty()){
                bcText = txtBarcode.getText().toString();
            }
            else if(event.getCharacters()!=null){
                bcText = event.getCharacters().replaceAll("\n","");
            }
            onBarCodePopulated(bcText);
            return true;
        }
        return false;
    }

    /**
     * Single entry point for a code, called from the Enter key and from a StockSearchActivity
     * pick.
     */
    private void onBarCodePopulated(String bcText) {
        getStockData(bcText);
    }

    /**
     * Runs the lookup on a new thread because AsyncTask.get() below blocks until the server
     * answers, and every UI change goes back through runOnUiThread. Any exception in the thread is
     * swallowed, so a malformed reply or an unparsable quantity shows nothing at all.
     */
    private void getStockData(String bcText)
    {
        try {
            new Thread(new Runnable() {
                public void run() {
                    try {
                        JSONObject jb = new JSONObject();
                        // '#' is mapped to '*' again here because characters taken straight from
                        // the key event never pass through the TextWatcher.
                        String doubleQuantity = bcText.replace("#", "*");

                        String code_serach = "";

                        // "quantity*code" gives a quantity with the code; a plain code means quantity 1
                        Double finalQuantityFromBc = 1.0;
                        // Example: '2,5*4001' splits into ['2,5', '4001']. The comma becomes a
                        // dot, so the quantity is 2.5 and the code is 4001. A plain '4001' keeps
                        // quantity 1.0, and parts after a second '*' are ignored.
                        String[] arr = doubleQuantity.split("[*]");
                        if (arr.length > 1)
                        {
                            doubleQuantity = arr[0].replace(",", ".");
                            finalQuantityFromBc = Double.valueOf(doubleQuantity);
                            code_serach = arr[1];
                        }
                        else
                            code_serach = arr[0];

                        // Effectively-final copies so that the UI runnables below can capture
                        // them.
                        Double finalQuantityFromBc1 = finalQuantityFromBc;
                        String finalCode_serach = code_serach;
                        // Server lookup by code and search mode; get() waits on this worker
                        // thread, not the UI thread. The reply is read as JSON with the keys
                        // error, stock_id, stock_ids and data.
                        String result = (String) new DocumentCheckerGetStockInfoByBarcode(context).execute(finalCode_serach, String.valueOf(GlobalSettings.DocumentCheckerSettings.getBarcode_or_katnumber_search())).get();
                        JSONObject data = new JSONObject(result);
                        // A non-empty error shows the not-found message, worded for barcode (mode
                        // 0) or catalogue number. The field is then refocused and its text
                        // selected, so the next scan replaces it.
                        if (data.getString("error").length() > 0) {

                            runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    try {
                                        if (GlobalSettings.DocumentCheckerSettings.getBarcode_or_katnumber_search() == 0) {
                                            InfoDialog infDialog = new InfoDialog(context);
                                            infDialog.show("Грешка", "Стока с баркод " + data.getJSONObject("data").getString("barcode") + " не е намерена.", R.drawable.error_48, null);
                                        } else {
                                            InfoDialog infDialog = new InfoDialog(context);
                                            infDialog.show("Грешка", "Стока с каталожен номер " + data.getJSONObject("data").getString("barcode") + " не е намерена.", R.drawable.error_48, null);
                                        }
                                        txtBarcode.requestFocus();
                                        txtBarcode.selectAll();
                                    } catch (JSONException e) {
                                        e.printStackTrace();
                                    }
                                }
                            });

                        } else {
                            // No error but a stock_id of -1 means no stock matched, and it gets
                            // the same not-found message and refocus as an error reply.
                            if (data.getLong("stock_id") == -1) {
                                runOnUiThread(new Runnable() {
                                    @Override
                                    public void run() {
                                        try {
                                            if (GlobalSettings.DocumentCheckerSettings.getBarcode_or_katnumber_search() == 0) {
                                                InfoDialog infDialog = new InfoDialog(context);
                                                infDialog.show("Грешка", "Стока с баркод " + data.getJSONObject("data").getString("barcode") + " не е намерена.", R.drawable.error_48, null);
                                            } else {
                                                InfoDialog infDialog = new InfoDialog(context);
                                                infDialog.show("Грешка", "Стока с каталожен номер " + data.getJSONObject("data").getString("barcode") + " не е намерена.", R.drawable.error_48, null);
                                            }
                                            txtBarcode.requestFocus();
                                            txtBarcode.selectAll();
                                        } catch (JSONException e) {
                                            e.printStackTrace();
                                        }
                                    }
                                });

                            } else {
                                long stock_id = data.getLong("stock_id");
                                JSONObject opt = data.getJSONObject("data");

                                barcode_info_doc_check scan_result = new barcode_info_doc_check(opt.getString("barcode"), opt.getString("partida"), opt.getDouble("weight"), opt.getDouble("price"), finalQuantityFromBc1 == 1.0 ? opt.getDouble("quantity") : finalQuantityFromBc1, opt.getString("bestbefore"), opt.getBoolean("haveQuantityInBarcode"));
                                JSONArray stockIds = data.getJSONArray("stock_ids");

                                // When several stock ids share this code, the user picks among
                                // them; one id or fewer jumps straight to stock_id's row.
                                if (stockIds.length() > 1) {

                                    runOnUiThread(new Runnable() {
                                        @Override
                                        public void run() {
                                            openStockList(stockIds, GlobalSettings.DocumentCheckerSettings.getBarcode_or_katnumber_search(), finalCode_serach, finalQuantityFromBc1);
                                        }
                                    });

                                } else {
                                    runOnUiThread(new Runnable() {
                                        @Override
                                        public void run() {
                                            findStockInView(stock_id);
                                        }
                                    });
                                }

                            }
                        }
                    } catch (Exception e) {

                    }
                }
            }).start();
        }catch (Exception e) {

        }

    }

    /**
     * Narrows the candidate stocks to those present in workingStocks with a non-zero checked
     * quantity; the break adds each candidate at most once. Exactly one survivor is jumped to
     * directly. Zero or several open a dialog listing them, so an empty result shows an empty
     * list. A candidate whose JSON can't be read is dropped.
     */
    public void openStockList(JSONArray stocks, int searchType, String code_serach, Double finalQuantityFromBc1)
    {
        ArrayList<stocks_item> stocks_items = new ArrayList<>();

        for (int i = 0; i < stocks.length(); i++) {
            for (int j = 0; j < client_order_finisher_stock_checker.workingStocks.size(); j++) {
                try {
                    if (client_order_finisher_stock_checker.workingStocks.get(j).getStock_id() == stocks.getJSONObject(i).getLong("id") && client_order_finisher_stock_checker.workingStocks.get(j).getStock_checked_quantity() != 0) {
                        // Only the id, name, catalogue number and code matter for the pick list,
                        // so the other constructor arguments get fixed placeholder values.
                        stocks_items.add(new stocks_item(stocks.getJSONObject(i).getLong("id"), -1L, stocks.getJSONObject(i).getString("name"), 0d, 0d, "", new JSONArray(), "", 0.0, stocks.getJSONObject(i).getString("kat_number"), stocks.getJSONObject(i).getString("code")));
                        break;
                    }
                } catch (Exception e) {

                }
            }
        }

        if (stocks_items.size() == 1)
        {
            findStockInView(stocks_items.get(0).getStock_id());
        }
        else
        {
            AlertDialog.Builder mBuilder = new AlertDialog.Builder(this);
            View mView = getLayoutInflater().inflate(R.layout.doc_checker_list_view, null);
            mView.setMinimumHeight(400);
            ListView documentCheckerList = (ListView) mView.findViewById(R.id.document_checker_list);
            mBuilder.setView(mView);

            TextView title = (TextView) mView.findViewById(R.id.title);
            // Appends the search type and code to the layout's title text. For example, searchType
            // 0 and code 4001 adds ' баркод: 4001'.
            title.setText(title.getText() + (searchType == 0 ? " баркод: " : " кат. номер: ") + code_serach);
            final AlertDialog dialog = mBuilder.show();
            documentCheckerList.setAdapter(new multipleStocksFoundAdapter(this, R.layout.stock_list_item_with_name_and_code, stocks_items));
            documentCheckerList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                @Override
                public void onItemClick(AdapterView<?> parent, View view, int position, long id) {

                    try {
                        // Looks up the picked stock by id for the ClientOrderFinisher warehouse
                        // and blocks on get() until the task returns. If this throws, the catch
                        // skips both the jump and dismiss, and the dialog stays open.
                        GroupsDataServerB qParams = (GroupsDataServerB) new getStockInfoById().execute((int)(long)stocks_items.get(position).getStock_id(),
                                GlobalSettings.ClientOrderFinisherSettings.getWarehouseId()).get();
                        barcode_info_doc_check scan_result = new barcode_info_doc_check("", "", 0d, qParams.getPrice() , finalQuantityFromBc1 , "", false);

                        findStockInView(stocks_items.get(position).getStock_id());
                        dialog.dismiss();
                    } catch (Exception e) {

                    }
                }
            });
        }
    }

    /**
     * Compares the argument with each adapter row's getStock_id, so it is a stock id rather than a
     * row index. Every match posts a scroll to its row. When nothing matches, nothing happens and
     * no message is shown.
     */
    private void findStockInView(long stock_position) {
        for (int i = 0; i < adapter.getCount(); i++) {
            if (((stocks_item) adapter.getItem(i)).getStock_id() == stock_position)
            {
                tmpi = i;
                // Posting defers the scroll to the list's message queue instead of running it
                // inside the current call.
                stocksInDoc.post(new Runnable() {
                    @Override
                    public void run() {
                        stocksInDoc.smoothScrollToPosition(tmpi);
                        new Thread(new Runnable() {
                            @Override
                            public void run() {
                                try {
                                    // The 500 ms pause on a separate thread gives
                                    // smoothScrollToPosition time to bring the row on screen
                                    // before it is highlighted, without blocking the UI.
                                    Thread.sleep(500);
                                    runOnUiThread(new Runnable() {
                                        @Override
                                        public void run() {
                                            // A 600 ms fade-in with repeat count 1 plays twice.
                                            // The row background is switched to the focused shape,
                                            // and nothing here switches it back.
                                            Animation animFadeIn = AnimationUtils.loadAnimation(context, android.R.anim.fade_in);
                                            animFadeIn.setDuration(600);
                                            animFadeIn.setRepeatCount(1);
                                            getViewByPosition(tmpi, stocksInDoc).setBackground(context.getResources().getDrawable(R.drawable.tables_shape_focused));
                                            getViewByPosition(tmpi, stocksInDoc).startAnimation(animFadeIn);
                                        }
                                    });
                                } catch (Exception e) {

                                }
                            }
                        }).start();
                    }
                });
            }
        }
    }

    /**
     * Dispatches by view id among the name-search button, the search toggle, the back button, the
     * info panel and the finish panel.
     */
    @Override
    public void onClick(View v) {
        if (v.getId() == this.search_by_name.getId()){
            Intent intent1 = new Intent(this, StockSearchActivity.class);
            // Starts stock search for the app's sub id as storeId; the pick comes back through
            // onActivityResult.
            intent1.putExtra("storeId", GlobalSettings.ysApp.getSubId());
            startActivityForResult(intent1, REQUEST_CODE_ACTIVITY_STOCK_SEARCH);
        }
        else if (v.getId() == searchStock.getId()){
            // Showing the panel focuses the code field and selects its text, so the next scan
            // overwrites the old code.
            if (searchPanel.getVisibility() == View.GONE) {
                searchPanel.setVisibility(View.VISIBLE);
                txtBarcode.requestFocus();
                txtBarcode.selectAll();
            } else {
                searchPanel.setVisibility(View.GONE);
            }
        } else if (v.getId() == backButton.getId()) {
            // A finished order returns result code 666 to the caller; an unfinished one closes
            // without setting a result.
            if (!isFinished) {
                finish();
            } else {
                setResult(666);
                finish();
            }
        } else if (v.getId() == this.documentMoreInfo.getId()) {
            // '#' prints the document number without decimals (1234.0 as 1234), and '0.00' prints
            // the sum with two decimals (12.5 as 12.50). The sum is followed by the currency sign
            // and the line count from the intent.
            DecimalFormat df = new DecimalFormat("#");
            DecimalFormat df2 = new DecimalFormat("0.00");
            showMessage(client_order_finisher_stock_checker.documentData.getDoc_type() + " №: " + df.format(client_order_finisher_stock_checker.documentData.getDoc_numb()), client_order_finisher_stock_checker.documentData.getDoc_selbuy_name() + "\nДата : " + client_order_finisher_stock_checker.documentData.getDoc_date() + "\nСума : " + df2.format(client_order_finisher_stock_checker.documentData.getDoc_sum()) + GlobalSettings.ysApp.getValutaInfo().Sign + "\nРедове : " + stocksInDocCount + " бр.", R.drawable.info_48);
        } else if (v.getId() == finishDoc.getId()) {
            // Finishing is offered only when isFinished is true; otherwise a warning asks the user
            // to check all stocks first.
            if (isFinished) {

                androidx.appcompat.app.AlertDialog finishItem = new androidx.appcompat.app.AlertDialog.Builder(this)
                        .setTitle("Внимание")
                        .setMessage("Сигурни ли сте, че искате да приключите проверката на поръчката?")
                        .setPositiveButton("Да", new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int which) {
                                // The request carries a single order id and a new stocks_item for
                                // every working line, built from that line's fields.
                                ArrayList<Long> mOrderList = new ArrayList<>();
                                mOrderList.add(client_order_finisher_stock_checker.documentData.getDoc_stk_id());
                                ArrayList<stocks_item> mProductsList = new ArrayList<>();
                                for (int i = 0; i < client_order_finisher_stock_checker.workingStocks.size(); i++) {

                                    // As each line is copied, its price is also added onto the
                                    // shared document sum held by documentData.
                                    client_order_finisher_stock_checker.documentData.setDocSum(client_order_finisher_stock_checker.documentData.getDoc_sum() + client_order_finisher_stock_checker.workingStocks.get(i).getStock_price());
                                    stocks_item si = new stocks_item(client_order_finisher_stock_checker.workingStocks.get(i).getStock_id(), client_order_finisher_stock_checker.workingStocks.get(i).getStk_idnumb(), client_order_finisher_stock_checker.workingStocks.get(i).getStock_name(), client_order_finisher_stock_checker.workingStocks.get(i).getStock_quantity(), client_order_finisher_stock_checker.workingStocks.get(i).getStock_price(), client_order_finisher_stock_checker.workingStocks.get(i).getStock_location(), client_order_finisher_stock_checker.workingStocks.get(i).getBarcodes_list(), client_order_finisher_stock_checker.workingStocks.get(i).getStock_address(), client_order_finisher_stock_checker.workingStocks.get(i).getStock_quantity_in_store(), client_order_finisher_stock_checker.workingStocks.get(i).getStock_katNumber(),  client_order_finisher_stock_checker.workingStocks.get(i).getMain_barcode());
                                    // Checked quantity is not a constructor argument, so it is
                                    // copied in separately; the finish task needs it per line.
                                    si.setStock_checked_quantity(client_order_finisher_stock_checker.workingStocks.get(i).getStock_checked_quantity());
                                    mProductsList.add(si);
                                }

                                try {
                                    // The task receives the three callbacks, the context, the
                                    // one-order list and the line list.
                                    finishOrderAndFillBasket finishOrderAndCreateWorkingDoc = new finishOrderAndFillBasket(new IPrePosActions<String>() {
                                        @Override
                                        public void PreAction() {
                                            // Progress dialog calls are posted through
                                            // runOnUiThread so they run on the UI thread whichever
                                            // thread invokes the callback.
                                            runOnUiThread(new Runnable(){
                                                public void run()
                                                {
                                                    ProgressDialog.show(context, "Зареждане на поръчката за продажба ...");
                                                }
                                            });
                                        }

                                        @Override
                                        public void PostAction(String result) {
                                            try {
                                                runOnUiThread(new Runnable(){
                                                    public void run()
                                                    {
                                                        ProgressDialog.hide();
                                                    }
                                                });

                                                try {
                                                    // The reply must hold document_info with
                                                    // working_doc_id and pay_type. Any parse failure is
                                                    // rethrown with the raw reply as its message, and
                                                    // the outer catch shows that text as an error.
                                                    JSONObject response = new JSONObject(result);

                                                    Intent returnIntent = new Intent();
                                                    returnIntent.putExtra("working_doc_id", response.getJSONObject("document_info").getLong("working_doc_id"));
                                                    returnIntent.putExtra("pay_type", response.getJSONObject("document_info").getInt("pay_type"));
                                                    returnIntent.putExtra("doc_id", String.valueOf(client_order_finisher_stock_checker.documentData.getDoc_stk_id()));

                                                    // The result is set before any finish call, so the
                                                    // caller receives working_doc_id, pay_type and this
                                                    // order's doc id as a string.
                                                    setResult(RESULT_OK, returnIntent);
                                                    // A positive pay_type is announced first, and the
                                                    // screen closes when that dialog is clicked; 0 or
                                                    // less closes at once. Value 1 maps to bank, 2 to
                                                    // card and 3 to 'РАЗНОС', and any other positive
                                                    // value falls to the cash text.
                                                    if (response.getJSONObject("document_info").getInt("pay_type")>0)
                                                    {
                                                        String infoMessage = "";
                                                        int payType = response.getJSONObject("document_info").getInt("pay_type");
                                                        switch (payType) {
                                                            case 1:
                                                                infoMessage = "ПО БАНКА";
                                                                break;
                                                            case 2:
                                                                infoMessage = "С КАРТА";
                                                                break;
                                                            case 3:
                                                                infoMessage = "РАЗНОС";
                                                                break;
                                                            default:
                                                                infoMessage = "В БРОЙ";
                                                                break;
                                                        }
                                                        CustomDialogs.showInfoMessage(context,"Избран метод на плащане : " + infoMessage, new InfoDialog.InfoDialogListener() {
                                                            @Override
                                                            public void onDialogClick() {
                                                                finish();
                                                            }
                                                        });
                                                    }else finish();


                                                }catch (Exception ec){throw new Exception(result);}

                                            }catch (Exception e){
                                                runOnUiThread(new Runnable() {
                                                    @Override
                                                    public void run() {
                                                        CustomDialogs.showErrorMessage(context, e.getMessage());
                                                    }
                                                });
                                            }

                                        }

                                        @Override
                                        public void ErrorAction(String error) {
                                            // A task error shows the server message and hides the
                                            // progress dialog that PreAction opened.
                                            runOnUiThread(new Runnable(){
                                                public void run()
                                                {
                                                    CustomDialogs.showErrorMessage(context, error);
                                                    ProgressDialog.hide();
                                                }
                                            });
                                        }
                                    }, context, mOrderList, mProductsList);
                                    // Runs on the thread pool executor, so the task is not queued
                                    // behind other AsyncTasks on the default serial executor.
                                    finishOrderAndCreateWorkingDoc.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
                                } catch (Exception e) {
                                    // Only exceptions thrown while building or starting the task
                                    // land here; failures during the request arrive through
                                    // ErrorAction instead.
                                    showMessage("Грешка!", e.getMessage(), R.drawable.error_48);
                                    Log.d("ERROR", "Client order finisher end - finish_order: " + e.getMessage());
                                }
                            }
                        })
                        .setNegativeButton("Не", new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int which) {

                            }
                        })
                        .setIcon(android.R.drawable.ic_dialog_alert)
                        .create();

                // Gives the confirmation window the table shape background before it is shown.
                finishItem.getWindow().setBackgroundDrawableResource(R.drawable.tables_shape);
                finishItem.show();
            } else {
                showMessage("Внимание", "Трябва да проверите всички стоки, за да приключите  документът.", R.drawable.info_48);
            }
        }
    }


    /**
     * Overwrites the 'stocks' entry in the preferences file named by docchekerStoksByDocID with
     * the whole workingStocks list as Gson JSON, opened with mode 0. It also resets isFinished to
     * false, so the caller must recompute the status afterwards.
     */
    private static void saveStocksChecked() {
        isFinished = false;
        SharedPreferences doc_spc = context.getSharedPreferences(client_order_finisher_stock_checker.docchekerStoksByDocID, 0);
        SharedPreferences.Editor editor = doc_spc.edit();
        try {//Rewrite existing record.
            editor.putString("stocks", String.valueOf(new Gson().toJson(client_order_finisher_stock_checker.workingStocks)));
            // apply queues an asynchronous write, then commit writes the same edit synchronously.
            editor.apply();
            editor.commit();
        } catch (Exception e) {
            Log.d("ERROR", "Document checker - save settings: " + e.getMessage());
        }
    }

    /**
     * Sets the header from documentData and binds a new clientOrderStocksAdapter to the shared
     * workingStocks list, so in-place edits to that list show after notifyDataSetChanged. An
     * exception is only printed, leaving the list unbound.
     */
    public void populateStocks(documents document) {
        try {
            //Title - document type, number and date;
            DecimalFormat df = new DecimalFormat("#");
            String dayThree = client_order_finisher_stock_checker.documentData.getDoc_date();
            // The number goes through the '#' format, so 57.0 shows as 57.
            documentTypenNumber.setText(client_order_finisher_stock_checker.documentData.getDoc_type() + " : " + df.format(client_order_finisher_stock_checker.documentData.getDoc_numb()));
            documentDate.setText(dayThree);

            adapter = new clientOrderStocksAdapter(this, R.layout.listview_basic_new5, client_order_finisher_stock_checker.workingStocks, false);
            stocksInDoc.setAdapter(adapter);
        } catch (Exception e) {
            e.getMessage();
            e.printStackTrace();
        }
    }

    /**
     * Opens a non-cancelable dialog for the line at position in workingStocks, prefilled with its
     * current checked quantity; the text and quantity arguments are not read. The confirm button
     * and Enter both validate the input against the line's stock quantity before handing it to
     * changeStockQuantity, which asks once more before saving.
     */
    public static void showItemClickForm(int position, String text, Double quantity) {

        try {

            LayoutInflater li = LayoutInflater.from(context);
            View promptsView = li.inflate(R.layout.prompts, null);

            AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(context);

            alertDialogBuilder.setView(promptsView);

            TextView stockNameTextView = (TextView) promptsView.findViewById(R.id.textView1);
            stockNameTextView.setText("Проверено колиечство от стока : \n\r " + client_order_finisher_stock_checker.workingStocks.get(position).getStock_name());

            final EditText userInput = (EditText) promptsView.findViewById(R.id.editTextDialogUserInput);
            // String.valueOf prints a double with a decimal part, so a checked quantity of 2 shows
            // as '2.0'.
            userInput.setText(String.valueOf(client_order_finisher_stock_checker.workingStocks.get(position).getStock_checked_quantity()));
            userInput.selectAll();
            userInput.requestFocus();
            userInput.setSelectAllOnFocus(true);
            userInput.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    userInput.selectAll();
                }
            });
            // set dialog message
            alertDialogBuilder.setCancelable(false).setPositiveButton("Потвърди", new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int id) {
                            // The input must parse as a number; otherwise nothing is changed. A
                            // value above the ordered quantity is rejected with a message.
                            try {
                            // Double.valueOf accepts '2.5' but not '2,5', so a comma makes the
                            // input count as unparsable. Example: with a line quantity of 5, input
                            // 6 shows the warning and input 3 goes on to changeStockQuantity.
                            if (Double.valueOf(userInput.getText().toString()) > client_order_finisher_stock_checker.workingStocks.get(position).getStock_quantity()) {
                                showMessage("Внимание!", "Не може да маркирате по-голямо количество от наличното.", R.drawable.info_48);
                            } else {
                                changeStockQuantity(position, Double.valueOf(userInput.getText().toString()), client_order_finisher_stock_checker.workingStocks.get(position).getStk_idnumb());
                            }
                            } catch (NumberFormatException e) {
                            }
                        }
                    })
                    .setNegativeButton("Откажи",
                            new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int id) {
                                    dialog.cancel();
                                }
                            });
            AlertDialog alertDialog = alertDialogBuilder.create();
            // This listener replaces the one set above. The Enter-key handler is attached only
            // inside it, so Enter is handled here only after the user has tapped the input.
            userInput.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    userInput.selectAll();
                    userInput.setOnKeyListener(new View.OnKeyListener() {
                        @Override
                        public boolean onKey(View v, int keyCode, KeyEvent event) {

                            // Enter key-up runs the same check as the confirm button and then
                            // dismisses the dialog whatever the outcome. Other keys return false
                            // and reach the field.
                            if (event.getAction() == KeyEvent.ACTION_UP && keyCode == KeyEvent.KEYCODE_ENTER) {
                                try {
                                if (Double.valueOf(userInput.getText().toString()) > client_order_finisher_stock_checker.workingStocks.get(position).getStock_quantity()) {
                                    showMessage("Внимание!", "Не може да маркирате по-голямо количество от наличното.", R.drawable.info_48);
                                } else {
                                    changeStockQuantity(position, Double.valueOf(userInput.getText().toString()), client_order_finisher_stock_checker.workingStocks.get(position).getStk_idnumb());
                                }
                                } catch (NumberFormatException e) {
                                }
                                alertDialog.dismiss();
                                return true;
                            }

                            return false;
                        }
                    });
                }
            });
            alertDialog.setOnShowListener(new DialogInterface.OnShowListener() {
                @Override
                public void onShow( final DialogInterface dialog ) {
                }
            });
            alertDialog.show();
        } catch (Exception e) {

        }
    }

    /**
     * Static helper so the static code can show an info dialog; the empty lambda means closing it
     * does nothing further.
     */
    private static void showMessage(String title, String text, int icon) {
        InfoDialog infDialog = new InfoDialog(context);
        infDialog.show(title, text, icon, () -> {

        });
    }

    /**
     * An unchanged value returns without any dialog. Otherwise, a confirmed change is stored in
     * workingStocks, the list is saved, isFinished is recomputed, the header is recoloured as in
     * onCreate, and the list is refreshed. stk_idnumb is not read.
     */
    private static void changeStockQuantity(int position, double quantity, long stk_idnumb) {
        if (client_order_finisher_stock_checker.workingStocks.get(position).getStock_checked_quantity() == quantity)
            return;

        // A value equal to the line quantity is allowed. For example, quantity 4 accepts 4, but
        // 4.5 shows the over-quantity message.
        if (client_order_finisher_stock_checker.workingStocks.get(position).getStock_quantity() >= quantity) {
            new androidx.appcompat.app.AlertDialog.Builder(context)
                    .setTitle("Внимание")
                    .setMessage("Сигурни ли сте, че искате да промените количеството на проверена стока?")
                    .setPositiveButton("Да", new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int whichButton) {


                            client_order_finisher_stock_checker.workingStocks.get(position).setStock_checked_quantity(quantity);

                            // Saving must come before checkDocStatus, because saveStocksChecked
                            // resets isFinished and the status has to be recomputed after it.
                            saveStocksChecked();
                            isFinished = client_order_finisher_stock_checker.checkDocStatus();
                            if (!isFinished) {
                                finish_doc_icon.setImageDrawable(context.getResources().getDrawable(R.drawable.ic_check_svgrepo_com__1_red));
                                data_collector_header.setBackgroundColor(context.getResources().getColor(R.color.ys_highlight));
                                documentTypenNumber.setTextColor(Color.WHITE);
                                documentDate.setTextColor(Color.WHITE);
                                backButton.setImageDrawable(context.getResources().getDrawable(R.drawable.ic_back_svgrepo_com));
                                searchStock.setImageDrawable(context.getResources().getDrawable(R.drawable.ic_magnifying_glass_svgrepo_com));
                            } else {
                                finish_doc_icon.setImageDrawable(context.getResources().getDrawable(R.drawable.ic_check_svgrepo_com__1_));
                                data_collector_header.setBackgroundColor(context.getResources().getColor(R.color.green_new));
                                documentTypenNumber.setTextColor(Color.BLACK);
                                documentDate.setTextColor(Color.BLACK);
                                backButton.setImageDrawable(context.getResources().getDrawable(R.drawable.ic_back_svgrepo_com_black));
                                searchStock.setImageDrawable(context.getResources().getDrawable(R.drawable.ic_magnifying_glass_svgrepo_com_black));
                            }

                            // The adapter wraps the same workingStocks list, so notifying it is
                            // enough to show the new checked quantity.
                            adapter.notifyDataSetChanged();

                        }
                    })
                    .setNegativeButton("Не", new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int whichButton) {

                        }
                    })
                    .setIcon(android.R.drawable.ic_dialog_alert)
                    .show();
        } else {

            InfoDialog infDialog = new InfoDialog(context);
            infDialog.show("Внимание", "Маркирано е по-голямо количество от наличното. ", R.drawable.info_48, null);
        }
    }


    /**
     * Returns the attached row view when pos lies in the visible range; otherwise it asks the
     * adapter to build a fresh row view that is not part of the list. Example: with first visible
     * 10 and 5 children the range is 10..14, so pos 12 is child 2 and pos 20 gets a new view.
     */
    public static View getViewByPosition(int pos, ListView listView) {
        final int firstListItemPosition = listView.getFirstVisiblePosition();
        final int lastListItemPosition = firstListItemPosition + listView.getChildCount() - 1;

        if (pos < firstListItemPosition || pos > lastListItemPosition ) {
            return listView.getAdapter().getView(pos, null, listView);
        } else {
            final int childIndex = pos - firstListItemPosition;
            return listView.getChildAt(childIndex);
        }
    }



    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent result) {
        // Handles only a successful pick from StockSearchActivity. The chosen stock's barcode
        // replaces the field text and then runs through the same lookup as a scan, under the
        // current search mode.
        if (requestCode == REQUEST_CODE_ACTIVITY_STOCK_SEARCH && resultCode == RESULT_OK) {

            StockInfoPagedResult.StockInfo stockInfo = (StockInfoPagedResult.StockInfo) result.getSerializableExtra("clickedStockInfo");

            this.txtBarcode.setText("");
            // The field was cleared just before, so this leaves only the barcode in it.
            this.txtBarcode.setText(this.txtBarcode.getText().toString() + stockInfo.getBarcode());
            // Puts the caret after the barcode so further typing appends to it.
            this.txtBarcode.setSelection(this.txtBarcode.getText().length());
            onBarCodePopulated(this.txtBarcode.getText().toString());
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
    }
}
