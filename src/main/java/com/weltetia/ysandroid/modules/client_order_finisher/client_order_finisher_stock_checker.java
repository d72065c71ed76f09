/*
 * Runs the line-by-line stock check of a client order. The order's lines are fetched from the
 * server, merged with any progress saved in SharedPreferences for that document, and shown in a
 * list whose checked quantities rise as codes are scanned or typed. A code flows from onKey or the
 * stock-search result into getStockData, which resolves it on a background thread, then through
 * openStockList or checkStock to changeStockQuantity, which updates workingStocks, refreshes the
 * adapter and saves the list as JSON. Much of the shared state sits in static fields set by
 * onCreate and populateStocks, so the static helpers depend on those having run. When every line
 * is fully checked the finish screen opens, and its result decides whether the order is returned,
 * reloaded or turned into a data-collector protocol of the missing quantities.
 */
package com.weltetia.ysandroid.modules.client_order_finisher;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.DataSetObserver;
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
import android.view.Window;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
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

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.weltetia.ysandroid.R;
import com.weltetia.ysandroid.application.GlobalSettings;
import com.weltetia.ysandroid.application.dialogs.CustomDialogs;
import com.weltetia.ysandroid.application.dialogs.InfoDialog;
import com.weltetia.ysandroid.application.models.GroupsDataServerB;
import com.weltetia.ysandroid.data_types.custom.YsEditText;
import com.weltetia.ysandroid.data_types.data_collector.CollectedItem;
import com.weltetia.ysandroid.data_types.global.StockInfoPagedResult;
import com.weltetia.ysandroid.fragments.data_collector.DataCollectorFragment;
import com.weltetia.ysandroid.global_threads.IPrePosActions;
import com.weltetia.ysandroid.modules.client_order_finisher.adapters.clientOrderStocksAdapter;
import com.weltetia.ysandroid.modules.client_order_finisher.classes.stocks_response;
import com.weltetia.ysandroid.modules.client_order_finisher.threads.getStocksFromDoc;
import com.weltetia.ysandroid.modules.client_order_finisher.threads.setIzpylniavaSeFromUser;
import com.weltetia.ysandroid.modules.document_checker.adapters.multipleStocksFoundAdapter;
import com.weltetia.ysandroid.modules.document_checker.barcode_info_doc_check;
import com.weltetia.ysandroid.modules.document_checker.classes.documents;
import com.weltetia.ysandroid.modules.document_checker.classes.stocks_item;
import com.weltetia.ysandroid.modules.document_checker.threads.DocumentCheckerGetStockInfoByBarcode;
import com.weltetia.ysandroid.modules.document_checker.threads.getStockInfoById;
import com.weltetia.ysandroid.shared.stocksearch.StockSearchActivity;

import java.lang.reflect.Type;
import java.text.DecimalFormat;
import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Implements the click and key listeners used by its own views; the item-click callback has an
 * empty body.
 */
public class client_order_finisher_stock_checker extends Activity implements View.OnClickListener, View.OnKeyListener, AdapterView.OnItemClickListener{
    private static final int REQUEST_CODE_DOC_CHECK_FINISH = 7677;
    private final int typeOfSearch = 0;
    private static final int REQUEST_CODE_ACTIVITY_STOCK_SEARCH = 300;
    /**
     * stocksToCheck is what checkStock and openStockList search and index, workingStocks is what
     * changeStockQuantity updates and what gets saved, and checkedStocks holds progress read back
     * from SharedPreferences that countCheckedStoks merges into workingStocks. checkStock passes
     * an index found in stocksToCheck straight to changeStockQuantity, so both lists must keep the
     * same row order.
     */
    public static ArrayList<stocks_item> stocksToCheck, workingStocks, checkedStocks;
    public ImageView backButton;
    public TextView documentTypenNumber, documentDate, stocksInDocCountView;
    public static TextView itemsChecked;
    public LinearLayout documentMoreInfo, moreInfo;
    private static ImageView goToFinishDocCheck;
    public ListView stocksInDoc;
    public static clientOrderStocksAdapter adapter;
    public static Context context;
    private com.weltetia.ysandroid.application.dialogs.ProgressDialog progressDialog;
    public int stocksInDocCount;
    /**
     * Starts at -1 and takes the fully checked row count on each countCheckedStoks call.
     */
    public static int itemsCheckedCount =-1;
    public static documents documentData;
    private Boolean izpylniavase = false;
    private String selbuy_name = "";
    public ArrayList<Long> checkedIds, checkedStockIds;
    public long doc_stk_id ;
    public String doc_date = "";
    public static boolean isFinished;
    public double doc_number;
    public String documentInfoStr;
    public static YsEditText txtBarcode;
    /**
     * Name of the SharedPreferences file holding this document's saved progress, built in
     * loadProtocolFromIni from DOC_STK_ID; every read, write or removal of the "stocks" key goes
     * through it.
     */
    public static String docchekerStoksByDocID;
    /**
     * Wait dialog of a single lookup: opened by getStockData and hidden by whichever branch ends
     * that lookup, including checkStock and openStockList.
     */
    public static ProgressDialog asycdialog;
    /**
     * Built by populateStocks(stocks_response, long) and sent back under "doc" in every result
     * Intent here that carries extras.
     */
    public documents defaultDocInfo;
    private Button search_by_name;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        context = this;
        progressDialog = new com.weltetia.ysandroid.application.dialogs.ProgressDialog(context);
        checkedStocks = new ArrayList<>();
        checkedIds = new ArrayList<>();
        checkedStockIds = new ArrayList<>();
        setContentView(R.layout.client_order_finisher_stocks_cheker);
        backButton = (ImageView)findViewById(R.id.exit_document_check);

        documentTypenNumber = (TextView)findViewById(R.id.document_info_1);
        documentDate = (TextView)findViewById(R.id.document_info_2);
        documentMoreInfo = (LinearLayout)findViewById(R.id.doc_more_info) ;
        itemsChecked= (TextView)findViewById(R.id.number_of_items_checked);
        stocksInDoc = (ListView)findViewById(R.id.document_checker_stock_list);
        stocksInDocCountView = (TextView)findViewById(R.id.number_of_items_in_doc);
        moreInfo = (LinearLayout)findViewById(R.id.doc_info_more);
        goToFinishDocCheck = (ImageView)findViewById(R.id.show_checked_items);
        txtBarcode = (YsEditText)findViewById(R.id.doc_check_barcode);

        search_by_name = (Button)findViewById(R.id.search_by_name);
        search_by_name.setOnClickListener(this);

        goToFinishDocCheck.setOnClickListener(this);

        // The same setting value is sent with each lookup in getStockData; here, a value of 1 only
        // changes the hint text.
        if(GlobalSettings.DocumentCheckerSettings.getBarcode_or_katnumber_search() == 1){
            txtBarcode.setHint("Каталожен номер");
        }
        txtBarcode.setOnClickListener(this);
        txtBarcode.setOnKeyListener(this);
        txtBarcode.setInputType(0);//disable edittext
        txtBarcode.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_NO_SUGGESTIONS);//plain text without suggestions
        txtBarcode.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // Replaces '#' with '*' as it is typed, so "3#" becomes "3*". Only the character
                // at start is tested; setText re-enters this watcher, but that position then holds
                // '*', so it does not loop, and the cursor move is posted to run after the text
                // update.
                if(s.length() > 0 && start < s.length())
                {
                    if (s.charAt(start) == "#".charAt(0)) {
                        String replaced = s.toString()
                                .replaceAll("[#]", "*");

                        txtBarcode.setText(replaced);
                        txtBarcode.post(() -> txtBarcode.setSelection(txtBarcode.getText().length()));
                    }
                }
            }

            @Override
            public void afterTextChanged(Editable editable) {
            }
        });

        Window window = getWindow();
        window.setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_HIDDEN);
        InputMethodManager inputMgr = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
        inputMgr.toggleSoftInput(InputMethodManager.SHOW_IMPLICIT, 0);
        backButton.setOnClickListener(this);
        documentMoreInfo.setOnClickListener(this);
        // The loading dialog shown here is hidden by populateStocks on success, or right away if
        // loading throws synchronously.
        try {
            com.weltetia.ysandroid.application.dialogs.ProgressDialog.show(context,"Зареждане на поръчката ...");
            loadProtocolFromIni();
        } catch (Exception e)
        {
            CustomDialogs.showErrorMessage(context, e.getMessage());
            com.weltetia.ysandroid.application.dialogs.ProgressDialog.hide();
        }
    }

    @Override
    public boolean onKey(View v, int keyCode, KeyEvent event) {
        // Handles only the Enter key-up on the barcode field; any other key or view returns false
        // so normal handling continues.
        if( txtBarcode.getId() == v.getId() && event.getAction() == KeyEvent.ACTION_UP && KeyEvent.KEYCODE_ENTER == event.getKeyCode()) {

            String barcode = "";

            if(!txtBarcode.getText().toString().isEmpty()){
                barcode = txtBarcode.getText().toString();
            }
            else if(event.getCharacters() != null)
            {
                barcode = event.getCharacters().replaceAll("\n","");
            }

            onBarCodePopulated(barcode);
            return true;
        }
        return false;
    }

    @Override
    public void onClick(View v) {
        if(v.getId() == search_by_name.getId()){

            // Opens stock search for the current store; the pick comes back in onActivityResult
            // under REQUEST_CODE_ACTIVITY_STOCK_SEARCH and is looked up like a scanned code.
            Intent intent = new Intent(this, StockSearchActivity.class );
            intent.putExtra("storeId", GlobalSettings.ysApp.getSubId());
            startActivityForResult(intent,REQUEST_CODE_ACTIVITY_STOCK_SEARCH);
        }
        else if(v.getId() == backButton.getId()) {
            // Leaving by the back arrow saves progress first and returns result code 1 with no
            // data, the same as onBackPressed.
            saveProtocolInfoIni();
            setResult(1);
            finish();
        }
        else if(v.getId() == documentMoreInfo.getId()) {
            // The "#" pattern prints the document number without decimals (1234.0 shows as 1234)
            // and "0.00" keeps the sum at two places (12.5 shows as 12.50).
            DecimalFormat format = new DecimalFormat("#");
            DecimalFormat format2 = new DecimalFormat("0.00");
            AlertDialog b = new AlertDialog.Builder(this).setTitle(documentData.getDoc_type() + " : " + format.format(documentData.getDoc_numb()))
                    .setMessage(documentData.getDoc_selbuy_name() + "\nДата : " + documentData.getDoc_date() + "\nСума : "
                            + format2.format(documentData.getDoc_sum()) + GlobalSettings.ysApp.getValutaInfo().Sign + "\nРедове : " + stocksInDocCount +" бр.")
                    .setPositiveButton("Ок", new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int whichButton) {
                        }
                    }).setNegativeButton("Откажи документ", new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int whichButton) {
                            AlertDialog alert  = new AlertDialog.Builder(client_order_finisher_stock_checker.this)
                                    .setTitle("Отказване от документа")
                                    .setMessage("Сигурни ли сте, че искате да се откажете от избрания документ?")
                                    .setPositiveButton("Да", new DialogInterface.OnClickListener() {
                                        public void onClick(DialogInterface dialog, int whichButton) {
                                            // Cancelling the document discards saved progress by
                                            // removing the "stocks" key, then returns
                                            // RESULT_CANCELED carrying the document id and
                                            // defaultDocInfo.
                                            getSharedPreferences(docchekerStoksByDocID, MODE_PRIVATE).edit().remove("stocks").commit();
                                            Intent intent = new Intent();
                                            intent.putExtra("doc_stk",doc_stk_id);
                                            intent.putExtra("doc", defaultDocInfo);
                                            setResult(RESULT_CANCELED, intent);
                                            finish();//return to start view
                                        }
                                    }).setNegativeButton("Не", new DialogInterface.OnClickListener() {
                                        public void onClick(DialogInterface dialog, int whichButton) {
                                        }
                                    })
                                    .setIcon(android.R.drawable.ic_dialog_alert)
                                    .create();
                    alert.getWindow().setBackgroundDrawableResource(R.drawable.tables_shape);
                    alert.show();
                    }
                    }).setIcon(R.drawable.info_48).create();
        b.getWindow().setBackgroundDrawableResource(R.drawable.tables_shape);
        b.show();
        // getButton is called after show(), once the dialog's buttons exist.
        b.getButton(AlertDialog.BUTTON_NEGATIVE).setCompoundDrawablesWithIntrinsicBounds(getResources().getDrawable(R.drawable.cancel24), null, null, null);
        }
        else if(v.getId() == txtBarcode.getId()){
            txtBarcode.setInputType(3);
        }
        else if(v.getId() == goToFinishDocCheck.getId()){
            goTofinishDoc();
        }
    }

    @Override
    public void onActivityResult(int reqCode, int resultCode, Intent data) {
        // Results of the finish screen: RESULT_OK passes its working_doc_id and pay_type on
        // together with the document id and defaultDocInfo; the other codes are handled below.
        if (reqCode == REQUEST_CODE_DOC_CHECK_FINISH)
        {
            if (resultCode == RESULT_OK) {

                int paytype = data.getIntExtra("pay_type", 0);
                long working_doc_id = data.getLongExtra("working_doc_id", 0);
                Intent intent = new Intent();
                intent.putExtra("working_doc_id", working_doc_id);
                intent.putExtra("pay_type", paytype);
                intent.putExtra("doc_stk", doc_stk_id);
                intent.putExtra("doc", defaultDocInfo);
                setResult(RESULT_OK, intent);
                finish();
            }

            //RETRY
            else if (resultCode == RESULT_CANCELED) {
                // Re-reads the Intent extras and saved progress and fetches the order again,
                // rebuilding the list and adapter from scratch.
                loadProtocolFromIni();
            }
            else if (resultCode == 666) {

                // Returns RESULT_OK without any extras, unlike the first branch.
                setResult(RESULT_OK);
                finish();
            } else if (resultCode == 999) {
                // Turns the unchecked remainder into a data-collector protocol; see
                // AddStocksToCollector.
                AddStocksToCollector();
            }
        }
        else if (reqCode == REQUEST_CODE_ACTIVITY_STOCK_SEARCH){
            if (resultCode == RESULT_OK) {
                StockInfoPagedResult.StockInfo stockInfo = (StockInfoPagedResult.StockInfo) data.getSerializableExtra("clickedStockInfo");

                // The field is cleared first, so the concatenation leaves just the picked stock's
                // barcode, which is then looked up like a scan.
                txtBarcode.setText("");
                txtBarcode.setText(txtBarcode.getText().toString()+stockInfo.getBarcode());
                txtBarcode.setSelection(txtBarcode.getText().length());

                getStockData(txtBarcode.getText().toString());
            }
        }
    }


    /**
     * Collects one item for each row of workingStocks whose quantity differs from its checked
     * quantity, with that difference as the item quantity; a row of 10 with 7 checked yields an
     * item of 3. The first entry of the row's barcode list serves as both barcode and partida.
     */
    public void AddStocksToCollector(){
        String barcode = "", partida = "";
        ArrayList<CollectedItem> stocks = new ArrayList<>();
        for(int i = 0; i<workingStocks.size(); i++)
        {
            if((workingStocks.get(i).getStock_quantity() - workingStocks.get(i).getStock_checked_quantity()) != 0) {
                JSONArray arr = workingStocks.get(i).getBarcodes_list();
                // A row whose barcode list cannot give an entry at index 0 throws and is left out
                // without notice.
                try {
                    barcode = arr.getString(0);
                    partida = barcode;
                    stocks.add(new CollectedItem(barcode, partida, workingStocks.get(i).getStock_name(), (workingStocks.get(i).getStock_quantity() - workingStocks.get(i).getStock_checked_quantity()), "", false, false, ""));
                } catch (Exception e) {

                }
            }
        }
        createProtocol(stocks);
    }
    /**
     * Creates the protocol on the thread-pool executor, named from the fixed prefix plus
     * documentInfoStr. Only on success does the activity close, returning RESULT_CANCELED with the
     * document id and defaultDocInfo; a failure shows an error dialog and leaves the check open.
     */
    private void createProtocol(ArrayList<CollectedItem> collectedItems) {

        String protocolName = "Липси при проверка на документ " + documentInfoStr;
        new DataCollectorFragment.CreateDataCollectionThread(context, collectedItems, protocolName, new IPrePosActions<Boolean>() {
            @Override
            public void PostAction(Boolean result) {
                Intent intent = new Intent();
                intent.putExtra("doc_stk",doc_stk_id);
                intent.putExtra("doc", defaultDocInfo);
                setResult(RESULT_CANCELED, intent);
                finish();
            }

            @Override
            public void ErrorAction(String errorMessage) {

                new InfoDialog(context).show("ГРЕШКА", "Възника грешка при създаването на проткол за модул 'Колектор на данни'.", R.drawable.info_48, null);
            }

            @Override
            public void PreAction() {

            }
        }).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR); // THREAD_POOL_EXECUTOR - run multiple threads
    }

    /**
     * Opens the finish screen with the document, its row count and isFinished; the outcome returns
     * to onActivityResult under REQUEST_CODE_DOC_CHECK_FINISH. It runs from the finish icon, from
     * removeSingleStock and populateStocks through callOnClick when checkDocStatus reports
     * completion, and from populateStocks(documents) for an empty list.
     */
    public void goTofinishDoc(){
        Intent intent = new Intent(this, client_order_finisher_end.class);

        intent.putExtra("DOCUMENT_DATA_CHECKER", documentData);
        intent.putExtra("STOCK_IN_DOC", stocksInDocCount);
        intent.putExtra("IS_FINISHED", isFinished);

        startActivityForResult(intent, REQUEST_CODE_DOC_CHECK_FINISH);
        }

    private void onBarCodePopulated(String barcode) {

        getStockData(barcode);
    }

    /**
     * Shows a non-cancelable wait dialog, then resolves the code on a plain thread; every UI
     * change after the lookup is posted back with runOnUiThread. The input may be "quantity*code",
     * where the quantity overrides the one the server reports.
     */
    private void getStockData(String barcode){
        try {

            asycdialog = new ProgressDialog(this);
            asycdialog.setMessage("Моля изчакайте...");
            asycdialog.getWindow().setGravity(Gravity.CENTER_VERTICAL);
            asycdialog.getWindow().setGravity(Gravity.CENTER_HORIZONTAL);

            asycdialog.setCancelable(false);
            asycdialog.show();

            new Thread(new Runnable() {//Thread
                @Override
                public void run() {
                    try {

                        Double quntt = 1.0;

                        // "quantity*code" input; '#' is accepted in place of '*'
                        String code = barcode.replace("#", "*");

                        // Example: "2,5*4800" gives quntt 2.5 and searches "4800"; "4800" alone
                        // leaves quntt at 1.0. Parts after the second are ignored, and a quantity
                        // that does not parse throws into the catch that only hides the wait
                        // dialog.
                        String[] codes = code.split("[*]");
                        String finalCode_serach;
                        if (codes.length > 1) {

                            quntt = Double.valueOf(codes[0].replace(",", "."));
                            finalCode_serach = codes[1];
                        } else {
                            finalCode_serach = codes[0];
                        }
                        // get() blocks this worker thread until the lookup task returns its JSON
                        // text; the second argument is the search setting as a string.
                        String response = new DocumentCheckerGetStockInfoByBarcode(client_order_finisher_stock_checker.this).execute(finalCode_serach,
                                String.valueOf(GlobalSettings.DocumentCheckerSettings.getBarcode_or_katnumber_search())).get();


                        JSONObject data = new JSONObject(response);

                        // A non-empty "error" string ends the lookup with an info message and
                        // reselects the field text so the next scan replaces it.
                        if (data.getString("error").length() > 0) {
                            asycdialog.dismiss();
                            runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    try {
                                        CustomDialogs.showInfoMessage(context, data.getString("error"));
                                        txtBarcode.requestFocus();
                                        txtBarcode.selectAll();
                                    } catch (JSONException e) {
                                        e.printStackTrace();
                                    }
                                    asycdialog.hide();
                                }
                            });

                        } else if (data.getLong("stock_id") == -1) {


                            // A stock_id of -1 means no stock matched; the message quotes the
                            // barcode echoed back under "data".
                            runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    try {
                                        CustomDialogs.showErrorMessage(context, "Стока с баркод "
                                                + data.getJSONObject("data").getString("barcode") + " не е намерена.");
                                        txtBarcode.requestFocus();
                                        txtBarcode.selectAll();
                                    } catch (JSONException e) {
                                        e.printStackTrace();
                                    }
                                    asycdialog.hide();
                                }
                            });
                        } else {

                            long stockid = data.getLong("stock_id");
                            JSONObject dataFromResponse = data.getJSONObject("data");
                            // A quntt of exactly 1.0 defers to the server's quantity, so "1*4800"
                            // behaves like "4800"; any other prefix, such as 3, replaces it.
                            Double finalQuantityFromBc = quntt == 1.0 ? dataFromResponse.getDouble("quantity") : quntt;
                            barcode_info_doc_check barcodeInfo = new barcode_info_doc_check(dataFromResponse.getString("barcode"), dataFromResponse.getString("partida"), dataFromResponse.getDouble("weight"), dataFromResponse.getDouble("price"), finalQuantityFromBc, dataFromResponse.getString("bestbefore"), dataFromResponse.getBoolean("haveQuantityInBarcode"));
                            JSONArray stockIds = data.getJSONArray("stock_ids");

                            runOnUiThread(new Runnable() {
                                public void run() {
                                    // More than one entry in stock_ids goes through openStockList
                                    // to choose among the order's rows; otherwise stock_id is
                                    // checked directly. key_num is passed as 0, which picks the
                                    // barcode wording for the chooser title.
                                    if (stockIds.length() > 1) {
                                        openStockList(stockid, stockIds, 0, finalCode_serach, finalQuantityFromBc);
                                    } else {
                                        checkStock(barcodeInfo, stockid);
                                    }
                                    // item would be marked with highlighted message
                                }
                            });
                        }
                    } catch (final Exception e) {

                        // Any failure, including bad JSON or a quantity that does not parse, only
                        // hides the wait dialog, with no message.
                        runOnUiThread(new Runnable() {
                            public void run() {
                                asycdialog.hide();
                            }
                        });
                    }
                }
            }).start();
        }
        catch(Exception e){

            runOnUiThread(new Runnable() {
                public void run() {
                    asycdialog.hide();
                }
            });
        }
    }

    /**
     * Narrows the server's candidate stocks to those present in stocksToCheck with nothing checked
     * yet, then checks the single match, falls back to stock_id, or lets the user choose. It runs
     * on the UI thread and hides the wait dialog first, since the chooser path waits on the user.
     */
    public void openStockList(long stock_id, JSONArray stockIdsFromResp, int key_num, String finalCode_serach, Double finalQuantityFromBc){

        asycdialog.hide();

        ArrayList<stocks_item> stocks_items = new ArrayList<>();
        long stk_idnum;

        // search for stocks
        for(int i=0; i< stockIdsFromResp.length(); i++)
        {
            for(int j=0; j<stocksToCheck.size(); j++)
            {
                try {
                    stk_idnum = stocksToCheck.get(j).getStock_id();
                    // Rows with any checked quantity are skipped, and the break adds each
                    // candidate at most once even when several order rows share its id; for
                    // candidates 5 and 8 where the row of 5 is half checked, only 8 remains.
                    if (stk_idnum == stockIdsFromResp.getJSONObject(i).getLong("id") && stocksToCheck.get(j).getStock_checked_quantity() == 0)
                        {
                        stocks_items.add(new stocks_item(stockIdsFromResp.getJSONObject(i).getLong("id"), -1, stockIdsFromResp.getJSONObject(i).getString("name"), 0d, 0d, "", new JSONArray(), "", 0d, stockIdsFromResp.getJSONObject(i).getString("kat_number"), stockIdsFromResp.getJSONObject(i).getString("code")));
                        break;
                    }
                    }catch (Exception e){

                }
            }
        }

                // a single unchecked match is checked directly, several are offered in a list
                if(stocks_items.size() == 1)
                {
                    try {
                        // The price comes from a per-warehouse stock lookup, waited on with get()
                        // on the UI thread; the quantity stays the one from the scan.
                        GroupsDataServerB stockinfo = new getStockInfoById().execute((int) stocks_items.get(0).getStock_id(), GlobalSettings.ClientOrderFinisherSettings.getWarehouseId()).get();
                        barcode_info_doc_check barcodeInfo = new barcode_info_doc_check("", "", 0d, stockinfo.getPrice(), finalQuantityFromBc, "", false);
                        checkStock(barcodeInfo, stocks_items.get(0).getStock_id());
                    } catch (Exception e) {
                        runOnUiThread(new Runnable() {
                            public void run() {
                                Toast.makeText(context, e.getMessage(), Toast.LENGTH_LONG).show();
                            }
                        });
                    }
                }
                else if (stocks_items.size() == 0){
                    // With no unchecked candidate left, the original stock_id from the lookup is
                    // checked with a zero price, leaving checkStock to find its row or report why
                    // it cannot.
                    barcode_info_doc_check barcodeInfo = new barcode_info_doc_check("", "", 0d, 0d, finalQuantityFromBc, "", false);
                    checkStock(barcodeInfo, stock_id);
                }
                else{ //multiple stocks for one barcode or kat number
                    android.app.AlertDialog.Builder dialogBuilder = new android.app.AlertDialog.Builder(this);
                    View dialogView = getLayoutInflater().inflate(R.layout.doc_checker_list_view, null);
                    dialogView.setMinimumHeight(400);
                    ListView list = (ListView)dialogView.findViewById(R.id.document_checker_list);
                    dialogBuilder.setView(dialogView);
                    TextView title = (TextView) dialogView.findViewById(R.id.title);
                    // key_num 0 appends the barcode wording and any other value the alternative
                    // wording, followed by the searched code.
                    title.setText(title.getText() + (key_num == 0 ? " баркод: " : " кат. номер: ") +finalCode_serach);
                    // show() returns the dialog, which a tap in the list uses to close it.
                    android.app.AlertDialog closeDialog = dialogBuilder.show();
                    list.setAdapter(new multipleStocksFoundAdapter(this, R.layout.stock_list_item_with_name_and_code, stocks_items));
                    list.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                        @Override
                        public void onItemClick(AdapterView<?> parent, View view, int position, long l) {
                            try {
                                // A tap fetches that stock's price and checks it; the chooser
                                // closes only when this succeeds, otherwise the error is toasted
                                // and the list stays open.
                                GroupsDataServerB stockinfo = new getStockInfoById().execute((int)stocks_items.get(position).getStock_id(), GlobalSettings.ClientOrderFinisherSettings.getWarehouseId()).get();
                            barcode_info_doc_check barcodeInfo = new barcode_info_doc_check("", "", 0d, stockinfo.getPrice(), finalQuantityFromBc, "", false);
                            checkStock(barcodeInfo, stocks_items.get(position).getStock_id());
                                closeDialog.dismiss();
                            }
                            catch (Exception e){
                                runOnUiThread(new Runnable() {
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
     * Returns the row view for an adapter position: a visible position maps to a child by its
     * offset from the first visible one, any other position gets a fresh view from the adapter
     * that is not on screen. Example: first visible 10 with 5 children covers 10 to 14, so 12 is
     * child 2 and 20 comes from the adapter.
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

    /**
     * Finds the order row for stock_id, applies the scanned quantity, then scrolls to and flashes
     * that row. The barcode info contributes only its quantity, and its barcode text in the
     * not-present message.
     */
    private void checkStock(barcode_info_doc_check barcodeInfo, long stock_id) {

        boolean qnttdidFull = false;
        ArrayList arrStkIndex = new ArrayList();
        int qnttdidFullIndex = 0;

        // the first matching row that is not fully checked yet is taken
        for(int i=0; i<stocksToCheck.size(); i++){

             // Fully checked matches are recorded and the scan goes on; the first unfinished match
             // breaks out. Example: rows 2 and 5 hold the stock, row 2 full and row 5 at 3 of 10,
             // so the list is [2, 5], qnttdidFull is false and row 5 is used. If both were full,
             // qnttdidFull stays true and qnttdidFullIndex is 5.
             if(stocksToCheck.get(i).getStock_id() == stock_id){
                 if(stocksToCheck.get(i).getStock_checked_quantity() == stocksToCheck.get(i).getStock_quantity())
                 {
                     arrStkIndex.add(i);
                     qnttdidFull = true;
                     qnttdidFullIndex = i;
                 }
                 else {
                     arrStkIndex.add(i);
                     qnttdidFull = false;
                     break;
                 }
             }
        }
        if(arrStkIndex.size() >= 1 && qnttdidFull == false) {

            int tmpi = (int)arrStkIndex.get(arrStkIndex.size() - 1);

                // Setting 0 asks for the quantity in a dialog prefilled from the scan; any other
                // value adds the scanned quantity at once.
                if(GlobalSettings.DocumentCheckerSettings.getBarcodeSearchType() == 0){
                   showItemClickForm(tmpi, stocksToCheck.get(tmpi).getStock_name(), barcodeInfo.getQuantity());
                }
                else{
                    changeStockQuantity(tmpi, barcodeInfo.getQuantity());
                }

                //highlight selected item
            stocksInDoc.post(new Runnable() {
                @Override
                public void run() {
                stocksInDoc.smoothScrollToPosition(tmpi);

                    new Thread(new Runnable() {//Thread
                        @Override
                        public void run() {
                            try {
                                // The scroll is posted to the list, and this half-second pause
                                // before highlighting gives it time to move, so the row is more
                                // likely to be a visible child when getViewByPosition looks it up.
                                Thread.sleep(500);
                                runOnUiThread(new Runnable() {
                                    public void run() {
                                        Animation animation = AnimationUtils.loadAnimation(context,
                                                android.R.anim.fade_out);
                                        animation.setDuration(600);
                                        animation.setStartOffset(1);
                                        animation.setRepeatCount(1);

                            // The row gets the focused background and a 600 ms fade-out played
                            // twice (repeat count 1); for an off-screen row the view comes from
                            // the adapter and the change is not visible.
                            getViewByPosition(tmpi, stocksInDoc).setBackground(context.getResources().getDrawable(R.drawable.tables_shape_focused));
                            getViewByPosition(tmpi, stocksInDoc).startAnimation(animation);
                                    }
                                });
                            } catch (Exception e) {

                            }
                        }
                    }).start();
                }
        });
            // The wait dialog is hidden once a match is found, whether the quantity was applied or
            // the quantity dialog is still open.
            runOnUiThread(new Runnable() {
                public void run() {
                    asycdialog.hide();

                }
            });
        }
            else if(qnttdidFull == true)
            {
                // The name shown comes from the last fully checked matching row.
                int finalIndex = qnttdidFullIndex;
                    runOnUiThread(new Runnable() {
                        public void run() {
                            asycdialog.hide();
                        new InfoDialog(context).show("Внимание", "Цялото количество от " + stocksToCheck.get(finalIndex).getStock_name() + " е проверено вече.", R.drawable.info_48, null);
                            asycdialog.hide();
                            txtBarcode.selectAll();
                                }
                    });
            }
            else if(arrStkIndex.size() == 0){
            // No row in stocksToCheck has this stock id.
            runOnUiThread(new Runnable() {
                public void run() {
                    asycdialog.hide();
                    new InfoDialog(context).show("Внимание", "Стока с баркод :" + barcodeInfo.getBarcode() + " не присъства в документа.", R.drawable.info_48, null);
                    asycdialog.hide();
                    txtBarcode.selectAll();
                }
            });
        }
        }


    /**
     * Adds entered_quantity to row i of workingStocks, with three outcomes. For a row of 10 with 4
     * checked: 6 completes it through removeSingleStock, 7 exceeds the 6 left and only warns, 3
     * raises checked to 7. An amount over the rest is refused and nothing is saved; the other
     * outcomes end with saved progress.
     */
    public static void changeStockQuantity(int i, double entered_quantity){

        if(workingStocks.get(i).getStock_quantity() == workingStocks.get(i).getStock_checked_quantity() +  entered_quantity){
            removeSingleStock(i);
        }
        else{

            if((workingStocks.get(i).getStock_quantity()-workingStocks.get(i).getStock_checked_quantity()) < entered_quantity) {
                new InfoDialog(context).show("Внимание", "Маркирано е по-голямо количество от това по докуемнта.\nКоличество по документ : "
                                + workingStocks.get(i).getStock_quantity() + "\nПроверено количество : " + workingStocks.get(i).getStock_checked_quantity()
                                + "\nОставащо количество : " + (workingStocks.get(i).getStock_quantity()-workingStocks.get(i).getStock_checked_quantity()) + "\nМаркирано количество: "+
                                entered_quantity
                        , R.drawable.info_48, null);
                txtBarcode.requestFocus();
                txtBarcode.selectAll();
                return;
            }
            workingStocks.get(i).setStock_checked_quantity(workingStocks.get(i).getStock_checked_quantity()+entered_quantity);
                // Clearing the field readies it for the next scan; the warning path keeps the text
                // selected instead.
                txtBarcode.setText("");
                }
        // notifyDataSetChanged also fires the observer set in populateStocks, which reports status
        // and recounts checked rows.
        adapter.notifyDataSetChanged();
        saveWorkingStocks();
        }

    /**
     * Marks row i as fully checked and saves; if every row is now full, it opens the finish screen
     * through the icon's click handler before refreshing the list.
     */
    public static void removeSingleStock(int i){
        workingStocks.get(i).setStock_checked_quantity(workingStocks.get(i).getStock_quantity());
        saveWorkingStocks();

        txtBarcode.setText("");
        boolean isComplete = checkDocStatus();
        if(isComplete) goToFinishDocCheck.callOnClick();
        adapter.notifyDataSetChanged();
    }

    /**
     * Stores workingStocks as Gson JSON under "stocks" in this document's preferences file, which
     * loadProtocolFromIni reads back into checkedStocks. Failures are only logged.
     */
    private static void saveWorkingStocks(){
        // Save data

        SharedPreferences sp = context.getSharedPreferences(docchekerStoksByDocID, Context.MODE_PRIVATE);
        SharedPreferences.Editor ed = sp.edit();
        try {

            ed.putString("stocks", String.valueOf(new Gson().toJson(workingStocks)));
            ed.apply();//apply save data
            ed.commit();

        } catch (Exception e) {
            Log.d("ERROR", "Client order finisher  - save settings: " + e.getMessage());
        }
    }
    /**
     * Same save as saveWorkingStocks, used when leaving by the back arrow or back navigation.
     */
    private void saveProtocolInfoIni(){

        // Save data
        SharedPreferences sp = getSharedPreferences(docchekerStoksByDocID, Context.MODE_PRIVATE);
        SharedPreferences.Editor ed = sp.edit();
        try {
            ed.putString("stocks", String.valueOf(new Gson().toJson(workingStocks)));
            ed.apply();//apply save data
            ed.commit();
        } catch (Exception e) {
            Log.d("ERROR", "Client order finisher - save settings: " + e.getMessage());
        }
    }
    /**
     * Reads the document extras from the launching Intent, restores saved progress when present
     * and starts the fetch; a DOC_STK_ID of 0 closes the activity instead.
     */
    private void loadProtocolFromIni(){

        Intent intent = getIntent();
        selbuy_name = intent.getStringExtra("SELBUY_NAME");
        izpylniavase = intent.getBooleanExtra("IZPYLNAVASE", false);
        doc_stk_id = intent.getLongExtra("DOC_STK_ID", 0);
        doc_number = intent.getDoubleExtra("DOC_NUMBER", 0d);
        doc_date = intent.getStringExtra("DOC_DATE");
        // For DOC_STK_ID 42 the file is CLIENT_ORDER_FINISHER_STOCKS_CHECKED_IDS_42, so each
        // document keeps its own progress.
        docchekerStoksByDocID = "CLIENT_ORDER_FINISHER_STOCKS_CHECKED_IDS_"+doc_stk_id;


        String stocks = "", stocks_ids = "";
        if(doc_stk_id != 0)
            {
            SharedPreferences mSettings = getSharedPreferences(docchekerStoksByDocID, Context.MODE_PRIVATE);

                    stocks = mSettings.getString("stocks", "");
                    stocks_ids = mSettings.getString("stock_ids", "");
                    Gson gson = new Gson();

                    Type type = new TypeToken<ArrayList<stocks_item>>() {
                    }.getType();
                    Type type1 = new TypeToken<ArrayList<Long>>() {
                    }.getType();
                    // Only a non-empty saved string replaces checkedStocks and checkedStockIds;
                    // otherwise they keep the lists set in onCreate or by an earlier load.
                    if (stocks.length() > 0) {
                        checkedStocks = gson.fromJson(stocks, type);
                        checkedStockIds = gson.fromJson(stocks_ids, type1);
                    }
            getProtocolInfo(doc_stk_id);
        }
        else finish();
    }

    /**
     * Fetches the order's lines on the thread-pool executor, sending {"doc_stk_idnumb": id} as the
     * request, and builds the screen from the reply on the UI thread.
     */
    public void getProtocolInfo(long doc_stk_idnumb){
        try {
            JSONObject docDataJson = new JSONObject();
            try {
                docDataJson.put("doc_stk_idnumb", doc_stk_idnumb );

            } catch (JSONException e) {
                e.printStackTrace();
            }
            new getStocksFromDoc(new IPrePosActions<stocks_response>() {

                @Override
                public void PostAction(final stocks_response response) {
                    try {
                        runOnUiThread(new Runnable() {
                            public void run() {
                                try {

                                    // A failure while building the list shows its message and
                                    // closes the activity once the message is dismissed.
                                    populateStocks(response, doc_stk_idnumb);

                                } catch (final Exception e) {

                                    runOnUiThread(new Runnable() {
                                        public void run() {
                                            CustomDialogs.showInfoMessage(context, e.getMessage(), new InfoDialog.InfoDialogListener() {
                                                @Override
                                                public void onDialogClick() {
                                                    finish();
                                                }
                                            });
                                        }

                                    });
                                }
                            }
                        });

                    } catch (Exception e) {
                        runOnUiThread(new Runnable() {
                            public void run() {
                                CustomDialogs.showInfoMessage(context, e.getMessage(), new InfoDialog.InfoDialogListener() {
                                    @Override
                                    public void onDialogClick() {
                                        finish();
                                    }
                                });
                                    }

                        });
                    }
                }

                @Override
                public void PreAction() {
                }

                @Override
                public void ErrorAction(final String errorMessage) {
                    runOnUiThread(new Runnable() {
                        public void run() {
                            // A fetch error only shows a message; the activity stays open.
                            CustomDialogs.showErrorMessage(context, errorMessage);
                        }

                    });
                }
            },context).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, docDataJson); // THREAD_POOL_EXECUTOR - run multiple threads
        }catch (Exception e){
            CustomDialogs.showInfoMessage(context, e.getMessage(), new InfoDialog.InfoDialogListener() {
                @Override
                public void onDialogClick() {
                    finish();
                }
            });
        }
    }

    /**
     * Turns the fetch reply into defaultDocInfo and workingStocks, merges saved progress and
     * builds the list; a reply error, a document error or an empty order throws, which the caller
     * turns into a message that closes the activity.
     */
    private void populateStocks(stocks_response typ, long doc_id) throws Exception {

        ArrayList<documents> documentArr = new ArrayList<>();
        // The document is assembled from the Intent extras and the reply's price sum, with the
        // type text and the remaining constructor values fixed.
        documentArr.add(new documents(doc_id,doc_number,0,selbuy_name,doc_date,typ.getPrice_sum(), "Поръчка от клиент",30,0,0,new ArrayList<>(),""));

        if(!typ.getError().isEmpty()) throw new Exception(typ.getError());

        documentArr.get(0).setStock_list(typ.getData());
        defaultDocInfo = documentArr.get(0);

        if(defaultDocInfo.getError().length() > 0){
            throw new Exception(documentArr.get(0).getError());
        }
        stocksInDocCount = defaultDocInfo.getStock_list().size();
        if(stocksInDocCount == 0) throw new Exception("В документа няма стоки.");

        stocksInDocCountView.setText(String.valueOf(stocksInDocCount));

        workingStocks = new ArrayList<>();

        // workingStocks becomes the reply's stock list, so the saved progress merged next lands
        // directly in it.
        workingStocks = defaultDocInfo.getStock_list();
        countCheckedStoks(checkedStocks);

        // The list is bound to a second documents object built from defaultDocInfo's fields and
        // workingStocks, which becomes documentData and supplies stocksToCheck.
        populateStocks(new documents(defaultDocInfo.getDoc_stk_id(),defaultDocInfo.getDoc_numb(),defaultDocInfo.getRazpiska_numb(), defaultDocInfo.getDoc_selbuy_name(), defaultDocInfo.getDoc_date(),
                    defaultDocInfo.getDoc_sum(), defaultDocInfo.getDoc_type(), defaultDocInfo.getDoc_type_int(), defaultDocInfo.getDoc_check(), defaultDocInfo.getDoc_discloser(), workingStocks, defaultDocInfo.getError()));

        com.weltetia.ysandroid.application.dialogs.ProgressDialog.hide();
            boolean isComplete = checkDocStatus();
            // A document already fully checked from saved progress goes straight to the finish
            // screen.
            if(isComplete) goToFinishDocCheck.callOnClick();
    }

    /**
     * Copies checked and ordered quantities from the given list into workingStocks row by row and
     * counts the rows whose quantity equals their checked quantity, showing the count and storing
     * it in itemsCheckedCount. Called with workingStocks itself, the copy changes nothing and only
     * the count matters.
     */
    public static int countCheckedStoks(ArrayList<stocks_item> checkedStocks){
        int checked = 0;

        // Saved progress is merged only when both lists have the same length, and a row only when
        // its stk_idnumb matches at the same index; a saved list of 4 rows for an order of 3
        // restores nothing and counts 0.
        if(checkedStocks.size() == workingStocks.size()){
            for (int i = 0; i < workingStocks.size(); i++) {
                if (workingStocks.get(i).getStk_idnumb() == checkedStocks.get(i).getStk_idnumb()) {
                    workingStocks.get(i).setStock_checked_quantity(checkedStocks.get(i).getStock_checked_quantity());
                    workingStocks.get(i).setStock_quantity(checkedStocks.get(i).getStock_quantity());
                    if (workingStocks.get(i).getStock_quantity() == workingStocks.get(i).getStock_checked_quantity()){
                        ++checked;
                    }
                }
            }
        }
        itemsChecked.setText(String.valueOf(checked)); itemsCheckedCount = checked;
        return checked;
    }

    /**
     * Binds the given document to the list: sets stocksToCheck and documentData, fills the header,
     * reports status, and creates and attaches the adapter. An empty stock list goes straight to
     * the finish screen.
     */
    public void populateStocks(documents typ) {

        try {

            stocksToCheck = typ.getStock_list();
            client_order_finisher_stock_checker.documentData = typ;
            if (typ.getStock_list().size() == 0) {
                goTofinishDoc();
                return;
            }
            DecimalFormat format = new DecimalFormat("#");
            String date = typ.getDoc_date();
            // documentInfoStr holds the type followed by the number without decimals and later
            // names the missing-stock protocol.
            documentInfoStr = typ.getDoc_type() + " №: " + format.format(typ.getDoc_numb());
            documentTypenNumber.setText("№: " + format.format(typ.getDoc_numb()));
            documentDate.setText(date);
            // Runs before the adapter exists, so it works only from workingStocks, which
            // populateStocks(stocks_response, long) sets first.
            setStatusIzpylnen();

            adapter = new clientOrderStocksAdapter(this, R.layout.listview_basic_new5, stocksToCheck, true);

            runOnUiThread(new Runnable() {
                public void run() {
                    stocksInDoc.setAdapter(adapter);
                    adapter.notifyDataSetChanged();

                }
            });
            // Every later notifyDataSetChanged reruns setStatusIzpylnen, so each quantity change
            // is reported and the checked count refreshed.
            adapter.registerDataSetObserver(new DataSetObserver() {
                @Override
                public void onChanged() {
                    setStatusIzpylnen();
                    super.onChanged();
                }
            });
            txtBarcode.requestFocus();
            txtBarcode.selectAll();

        } catch (Exception ex) {
            ex.getMessage();
            ex.printStackTrace();
        }
    }

    /**
     * Sends flag 1 to setIzpylniavaSeFromUser when any row of workingStocks has a checked quantity
     * above zero and 0 when none has, waiting for the reply with get(); an empty reply sets
     * izpylniavase. Failures are ignored, and the checked count is refreshed afterwards either
     * way.
     */
    public void setStatusIzpylnen() {

        boolean isEmpty = true;
        for(int i=0; i<workingStocks.size(); i++) {
            if(workingStocks.get(i).getStock_checked_quantity() > 0){
                isEmpty = false;
                break;
            }
        }
        try {
            if (!isEmpty) {
               String res = new setIzpylniavaSeFromUser(context).execute(doc_stk_id, 1L).get();
               if(res.isEmpty()) izpylniavase = true;

            } else if(isEmpty){
               String res =  new setIzpylniavaSeFromUser(context).execute(doc_stk_id, 0L).get();
               if(res.isEmpty()) izpylniavase = true;
            }
        }
        catch(Exception e){

        }
        countCheckedStoks(workingStocks);
    }

    /**
     * Same as the back arrow: saves progress, returns result code 1 and closes.
     */
    @Override
    public void onBackPressed() {
        saveProtocolInfoIni();
        setResult(1);
        finish();
    }
    @Override
    public void onItemClick(AdapterView<?> parent, View view, int i, long id) {

    }

    /**
     * Asks for the quantity of row i in a modal dialog and passes the parsed value to
     * changeStockQuantity, turning a comma into a dot first so "2,5" reads as 2.5.
     */
    public static void showItemClickForm(int i, String stockName, Double quantity){
        try {
            LayoutInflater layoutInflaterAndroid = LayoutInflater.from(context);
            View mView = layoutInflaterAndroid.inflate(R.layout.prompts, null);
            TextView tw = (TextView) mView.findViewById(R.id.textView1);
            tw.setText(stockName + " к-во :");
            android.app.AlertDialog.Builder dialogBuilder = new android.app.AlertDialog.Builder(context);
            dialogBuilder.setView(mView);
            final EditText userInput = (EditText) mView.findViewById(R.id.editTextDialogUserInput);
            // A scanned quantity of exactly 1 is replaced by what is left on the row, read from
            // stocksToCheck: 10 ordered with 4 checked prefills 6; any other quantity is shown as
            // it is.
            if(quantity == 1d) userInput.setText(String.valueOf((stocksToCheck.get(i).getStock_quantity()-stocksToCheck.get(i).getStock_checked_quantity())));
            else userInput.setText(String.valueOf(quantity));
            userInput.selectAll();

            userInput.requestFocus();
            userInput.setSelectAllOnFocus(true);
            dialogBuilder.setCancelable(false)
                    .setPositiveButton("Добави", new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int id) {
                            try {
                                // An entry that does not parse shows an error and the dialog still
                                // closes with nothing changed.
                                changeStockQuantity(i, Double.valueOf(userInput.getText().toString().replace(",", ".")));
                            } catch (NumberFormatException e) {
                                CustomDialogs.showErrorMessage(context, e.getMessage());
                            }
                            dialog.cancel();
                        }
                    })

                    .setNegativeButton("Откажи", new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int id) {
                            dialog.cancel();
                        }
                    });

            final android.app.AlertDialog alertDialog = dialogBuilder.create();


            // The Enter-key handler is attached only on the first tap in the field, so before that
            // tap Enter does not confirm.
            userInput.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {

                    userInput.selectAll();
                    userInput.setOnKeyListener(new View.OnKeyListener() {
                        @Override
                        public boolean onKey(View view, int keyCode, KeyEvent event) {
                            if (event.getAction() != KeyEvent.ACTION_UP) {
                                return false;
                            }
                            if (keyCode == KeyEvent.KEYCODE_ENTER) {
                                try {
                                    changeStockQuantity(i, Double.valueOf(userInput.getText().toString().replace(",", ".")));
                                } catch (NumberFormatException e) {
                                    CustomDialogs.showErrorMessage(context, e.getMessage());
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
                public void onShow(DialogInterface arg0) {
                }
            });
            alertDialog.show();
        } catch (Exception e) {
            CustomDialogs.showErrorMessage(context, e.getMessage());
        }
    }
    @Override
    protected void onResume() {
        super.onResume();
    }
    /**
     * Reports true when the fully checked count from countCheckedStoks equals the row count of
     * workingStocks, so every row is done; an empty list also counts as done. Any exception shows
     * an error and reports false.
     */
    public static boolean checkDocStatus(){
        boolean checkSuccess = false;
        try {
            int size = workingStocks.size();
            if (size == countCheckedStoks(workingStocks)) {
                checkSuccess = true;
            }
        } catch (Exception e) {
            CustomDialogs.showErrorMessage(context, e.getMessage());
            checkSuccess = false;
        }

        return checkSuccess;
    }
}
