/*
 * Drives a scan-and-count check of one stock document. The caller passes DOC_STK_ID; the document
 * and its rows are fetched, and checked quantities saved earlier are restored from a per-document
 * SharedPreferences file before the list is shown. Each scanned or typed code, optionally prefixed
 * with a quantity as in 3*code, is resolved to a stock on a worker thread. It is then matched on
 * the UI thread against stocksToCheck, where checkStock, changeStockQuantity and removeSingleStock
 * raise that row's checked quantity. Many fields are static so the static helpers can reach the
 * list, adapter, barcode field and context of the most recently created instance. When every row
 * is fully checked the finish screen opens, and its result decides whether saved progress is
 * cleared, reloaded or turned into a data-collector protocol of shortages.
 */
package com.weltetia.ysandroid.modules.document_checker;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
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
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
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
import com.weltetia.ysandroid.modules.document_checker.adapters.docCheckerStocksAdapter;
import com.weltetia.ysandroid.modules.document_checker.adapters.multipleStocksFoundAdapter;
import com.weltetia.ysandroid.modules.document_checker.classes.documents;
import com.weltetia.ysandroid.modules.document_checker.classes.stocks_item;
import com.weltetia.ysandroid.modules.document_checker.threads.DocumentCheckerGetStockInfoByBarcode;
import com.weltetia.ysandroid.modules.document_checker.threads.DocumentCheckerThread;
import com.weltetia.ysandroid.modules.document_checker.threads.getStockInfoById;
import com.weltetia.ysandroid.shared.stocksearch.StockSearchActivity;

import java.lang.reflect.Type;
import java.text.DecimalFormat;
import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Acts as its own click and key listener for the header buttons and the barcode field. Results
 * from the finish screen and from the stock search both come back through onActivityResult.
 */
public class Document_checker_doc_info extends Activity implements View.OnClickListener, View.OnKeyListener, AdapterView.OnItemClickListener {
    public ImageView backButton;
    /**
     * Document identifier taken from the DOC_STK_ID extra; it names the preferences file and is
     * returned to the caller as doc_stk.
     */
    public long doc_stk_id;
    /**
     * Number of rows in the loaded document, shown in the header and passed to the finish screen.
     */
    public int stocksInDocCount;
    public ArrayList<Long> checkedIds;
    /**
     * Rows restored from the saved JSON; getProtocolInfo copies their checked quantities onto the
     * freshly fetched rows by position.
     */
    public ArrayList<stocks_item> checkedStocks;
    public ArrayList<Long> checkedStockIds;
    /**
     * Live rows whose checked quantities are edited and saved. checkStock finds an index in
     * stocksToCheck and changeStockQuantity applies it here, so both lists must keep the same
     * order.
     */
    public static ArrayList<stocks_item> workingStocks;
    private Button search_by_name;
    private final int typeOfSearch = 0;
    public LinearLayout moreInfo;
    public LinearLayout documentMoreInfo;
    public ListView stocksInDoc;
    public TextView stocksInDocCountView;
    public TextView documentTypenNumber;
    public TextView documentDate;
    public documents defaultDocInfo;
    /**
     * Document type and number text built in populateStocks, reused as the subject of the shortage
     * protocol.
     */
    public String documentInfoStr;
    private static ImageView goToFinishDocCheck;
    /**
     * Request codes that tell onActivityResult whether a result came from the finish screen or
     * from the stock search.
     */
    private static final int REQUEST_CODE_DOC_CHECK_FINISH = 7677;
    private static final int REQUEST_CODE_ACTIVITY_STOCK_SEARCH = 300;

    /**
     * Name of the per-document preferences file, DOCCHECKER_STOCKS_CHECKED_IDS_ followed by the
     * document id; the saved rows live under its stocks key.
     */
    public static String docchekerStoksByDocID;
    public static ArrayAdapter adapter;
    /**
     * These statics are assigned in onCreate and populateStocks, so the static helpers act on
     * whichever instance assigned them last.
     */
    public static Context context;
    public static YsEditText txtBarcode;
    public static boolean isFinished = false;
    public static ArrayList<stocks_item> stocksToCheck;
    public static TextView itemsChecked;
    /**
     * Count of fully checked rows; checkDocStatus compares it with the number of rows in
     * workingStocks.
     */
    public static int itemsCheckedCount;
    /**
     * Progress dialog shared by the lookup thread, openStockList and checkStock; each new lookup
     * replaces it.
     */
    public static ProgressDialog asycdialog;
    public static documents documentData;

    /**
     * Binds the views and listeners, then loads the document. The list only appears after
     * loadProtocolFromIni, which waits for the server reply.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        context = this;
        checkedStocks = new ArrayList<>();
        checkedIds = new ArrayList<>();
        checkedStockIds = new ArrayList<>();
        setContentView(R.layout.document_checker_src);
        backButton = findViewById(R.id.exit_document_check);
        documentTypenNumber = findViewById(R.id.document_info_1);
        documentDate = findViewById(R.id.document_info_2);
        documentMoreInfo = findViewById(R.id.doc_more_info);
        itemsChecked = findViewById(R.id.number_of_items_checked);
        stocksInDoc = findViewById(R.id.document_checker_stock_list);
        stocksInDocCountView = findViewById(R.id.number_of_items_in_doc);
        moreInfo = findViewById(R.id.doc_info_more);
        goToFinishDocCheck = findViewById(R.id.show_checked_items);
        txtBarcode = findViewById(R.id.doc_check_barcode);
        search_by_name = findViewById(R.id.search_by_name);
        search_by_name.setOnClickListener(this);
        goToFinishDocCheck.setOnClickListener(this);

        // A setting of 1 makes the field take catalogue numbers instead of barcodes; the same
        // setting is sent with every lookup in getStockData.
        if (GlobalSettings.DocumentCheckerSettings.getBarcode_or_katnumber_search() == 1)
            txtBarcode.setHint("Каталожен номер");

        txtBarcode.setOnClickListener(this);
        txtBarcode.setOnKeyListener(this);
        //Start empty and tap to see keyboard to manualy input barcodes
        txtBarcode.setInputType(InputType.TYPE_NULL);
        //Plain text without suggestions, so scanner input with special chars is kept as is
        txtBarcode.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_NO_SUGGESTIONS);
        txtBarcode.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // Reacts only when the character just inserted at start is #, then replaces every
                // # with *. Input such as 3#12345 thus becomes the quantity form 3*12345 that
                // getStockData splits. setText fires this watcher again, but no # is left, so it
                // stops there.
                if(s.length() > 0 && start < s.length() && s.charAt(start) == "#".charAt(0)) {
                    String text = s.toString().replaceAll("[#]", "*");
                    txtBarcode.setText(text);

                    //Move cursor to the end
                    txtBarcode.post(() ->  {txtBarcode.setSelection(txtBarcode.getText().length());});
                }
            }

            @Override
            public void afterTextChanged(Editable s) {

            }
        });

        getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_HIDDEN);
        ((InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE)).toggleSoftInput(InputMethodManager.SHOW_IMPLICIT, 0);
        backButton.setOnClickListener(this);
        documentMoreInfo.setOnClickListener(this);

        // Any failure while loading, including a failed server call, is shown as an error dialog
        // and the activity stays open.
        try {
            loadProtocolFromIni();
        } catch (Exception e) {
            CustomDialogs.showErrorMessage(context,e.getMessage());
        }

    }

    /**
     * Handles only the key-up of Enter from the barcode field, so a scan is processed once rather
     * than on both the down and up events; returning true consumes it.
     */
    @Override
    public boolean onKey(View v, int keyCode, KeyEvent event) {
        //Enter pressed on the barcode field
        if (txtBarcode.getId() == v.getId() && event.getAction() == KeyEvent.ACTION_UP
                && KeyEvent.KEYCODE_ENTER == event.getKeyCode()) {

            // Prefers the field's text. When that is empty it falls back to the characters carried
            // by a multi-character key event, with newlines stripped. An empty string is passed on
            // if neither has anything.
            String barcodeval = "";
            if (!txtBarcode.getText().toString().isEmpty())
                barcodeval = txtBarcode.getText().toString();
            else if (event.getCharacters() != null)
                barcodeval = event.getCharacters().replaceAll("\n", "");

            onBarCodePopulated(barcodeval);

            return true;
        }
        return false;
    }

    /**
     * Dispatches by view id across the stock search button, exit button, document info panel,
     * barcode field and finish icon.
     */
    @Override
    public void onClick(View v) {
        if (v.getId() == search_by_name.getId()) {
            Intent intentSearchActivity = new Intent(this, StockSearchActivity.class);
            // The stock search is limited to the current store id from the global settings; its
            // pick comes back under REQUEST_CODE_ACTIVITY_STOCK_SEARCH.
            intentSearchActivity.putExtra("storeId", GlobalSettings.ysApp.getSubId());
            startActivityForResult(intentSearchActivity, REQUEST_CODE_ACTIVITY_STOCK_SEARCH);
        } else {
            if (v.getId() == backButton.getId()) {
                // Saves progress before returning RESULT_OK, so leaving keeps the checked
                // quantities; onBackPressed does the same.
                saveProtocolInfoIni();
                setResult(RESULT_OK);
                finish();
            } else if (v.getId() == documentMoreInfo.getId()) {
                // # prints the document number without decimals, for example 1234.0 as 1234, while
                // 0.00 prints the sum with two decimals, for example 12.5 as 12.50.
                DecimalFormat formatTwo = new DecimalFormat("#");
                DecimalFormat formatOne = new DecimalFormat("0.00");
                final AlertDialog alert = new AlertDialog.Builder(this)
                        .setTitle(documentData.getDoc_type() + " : " + formatTwo.format(documentData.getDoc_numb()))
                        .setMessage(documentData.getDoc_selbuy_name() + "\n"
                                + "Дата : " + documentData.getDoc_date() + "\n"
                                + "Сума : " + formatOne.format(documentData.getDoc_sum()) + " " + GlobalSettings.ysApp.getValutaInfo().Sign + "\n"
                                + "Редове : " + stocksInDocCount + " бр."
                        )
                        .setPositiveButton("Ок", new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int id) {

                            }
                        }).setNegativeButton("Откажи документ", new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int id) {

                                // Cancelling the document asks for confirmation, then deletes the
                                // saved rows and returns RESULT_CANCELED with doc_stk and the
                                // fetched document. The finish screen and the data-collector paths
                                // close with the same result.
                                final AlertDialog alert = new AlertDialog.Builder(Document_checker_doc_info.this)
                                        .setTitle("Отказване от документа")
                                        .setMessage("Сигурни ли сте, че искате да се откажете от избрания документ?")
                                        .setPositiveButton("Да", new DialogInterface.OnClickListener() {
                                            public void onClick(DialogInterface dialog, int id) {
                                                getSharedPreferences(Document_checker_doc_info.docchekerStoksByDocID, 0).edit().remove("stocks").commit();
                                                Intent i = new Intent();
                                                i.putExtra("doc_stk", doc_stk_id);
                                                i.putExtra("doc", defaultDocInfo);
                                                setResult(RESULT_CANCELED, i);
                                                finish();
                                            }
                                        }).setNegativeButton("Не", new DialogInterface.OnClickListener() {
                                            public void onClick(DialogInterface dialog, int id) {

                                            }
                                        }).setIcon(android.R.drawable.ic_dialog_alert).create();
                                alert.getWindow().setBackgroundDrawableResource(R.drawable.tables_shape);
                                alert.show();



                            }
                        }).setIcon(R.drawable.info_48).create();
                alert.getWindow().setBackgroundDrawableResource(R.drawable.tables_shape);
                alert.show();
                // The negative button exists only after show(), so its icon is set afterwards.
                Button negative = alert.getButton(DialogInterface.BUTTON_NEGATIVE);
                negative.setCompoundDrawablesWithIntrinsicBounds(getResources().getDrawable(R.drawable.cancel24), null, null, null);
            } else if (v.getId() == txtBarcode.getId()) {
                // Tapping the field switches it to the phone keypad input type for manual entry.
                txtBarcode.setInputType(InputType.TYPE_CLASS_PHONE);
            } else if (v.getId() == goToFinishDocCheck.getId()) {
                goTofinishDoc();
            }
        }
    }

    /**
     * Finish screen results: OK clears saved progress and returns the document with
     * RESULT_CANCELED, CANCELED reloads, 666 closes with RESULT_OK, and 999 builds a shortage
     * protocol.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {

        if (requestCode == REQUEST_CODE_DOC_CHECK_FINISH) {
            if (resultCode == RESULT_OK) {
                getSharedPreferences(docchekerStoksByDocID, 0).edit().remove("stocks").commit();
                Intent i = new Intent();
                i.putExtra("doc_stk", doc_stk_id);
                i.putExtra("doc", defaultDocInfo);
                setResult(RESULT_CANCELED, i);
                finish();
            } else if (resultCode == RESULT_CANCELED) {
                // Reloading fetches the document again and reapplies whatever is saved under the
                // stocks key, rebuilding the list and its adapter.
                loadProtocolFromIni();
            } else if(resultCode==666)
            {
                setResult(RESULT_OK);
                finish();
            }else if(resultCode ==999) {
                //RESULT FROM DATA COLLECTION
                this.AddStocksToCollector();
            }
        } else if ((requestCode == REQUEST_CODE_ACTIVITY_STOCK_SEARCH) && (resultCode == RESULT_OK)) {
            // The search returns the chosen stock as a serializable StockInfo. Its barcode
            // replaces the field's text and is looked up exactly as a scan would be.
            StockInfoPagedResult.StockInfo clickedStock = (StockInfoPagedResult.StockInfo) data.getSerializableExtra("clickedStockInfo");
            txtBarcode.setText("");
            String selectedItemBarcodeStr = txtBarcode.getText().toString() + clickedStock.getBarcode();
            txtBarcode.setText(selectedItemBarcodeStr);
            txtBarcode.setSelection(txtBarcode.getText().length());
            getStockData(txtBarcode.getText().toString());
        }
    }
    /**
     * Turns every row that is not fully checked into a CollectedItem whose quantity is the
     * shortfall, then hands the list to createProtocol. For example, quantity 10 with 6 checked
     * gives 4. Fully checked rows are left out.
     */
    public void AddStocksToCollector(){
        //CREATE LIST OF DATA
        ArrayList<CollectedItem> arrayList = new ArrayList<>();
        for(int i=0;i<workingStocks.size();i++)
        {

            if(workingStocks.get(i).getStock_quantity() - workingStocks.get(i).getStock_checked_quantity()==0)
                continue;

            JSONArray arr = workingStocks.get(i).getBarcodes_list();
            try {
                // Only the first barcode of the row is used, for both code fields of the item. A
                // row whose barcode list is empty or unreadable throws here and is skipped without
                // notice.
                String barcode = arr.getString(0);
                CollectedItem collect = new CollectedItem(barcode,barcode,workingStocks.get(i).getStock_name(),(workingStocks.get(i).getStock_quantity()  - workingStocks.get(i).getStock_checked_quantity()),"",false,false,"");
                arrayList.add(collect);

            }catch (Exception e){

            }
        }


        this.createProtocol(arrayList);
    }
    /**
     * Runs the data collector's creation task on the thread pool, with a subject built from
     * documentInfoStr. On success it returns RESULT_CANCELED with the document, like the other
     * closing paths; on error it shows a dialog and the activity stays open.
     */
    private void createProtocol(ArrayList<CollectedItem> arrayList) {
        String subject = "Липси при проверка на документ " + this.documentInfoStr;
        // Create a new instance of the inner AsyncTask class
        DataCollectorFragment.CreateDataCollectionThread asyncTask = new  DataCollectorFragment.CreateDataCollectionThread(context, arrayList,subject ,new IPrePosActions<Boolean>() {
            @Override
            public void PostAction(Boolean aBoolean) {
                Intent i = new Intent();
                i.putExtra("doc_stk", Document_checker_doc_info.this.doc_stk_id);
                i.putExtra("doc", Document_checker_doc_info.this.defaultDocInfo);
                Document_checker_doc_info.this.setResult(RESULT_CANCELED, i);
                Document_checker_doc_info.this.finish();

            }

            @Override
            public void ErrorAction(String error) {
                new InfoDialog(context).show("ГРЕШКА", "Възника грешка при създаването на проткол за модул 'Колектор на данни'.",R.drawable.info_48,null);
            }

            @Override
            public void PreAction() {

            }
        });

        // Execute the AsyncTask on the thread pool executor threads
        asyncTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }
    /**
     * Opens the finish screen with the document, the row count and isFinished; its result is
     * handled under REQUEST_CODE_DOC_CHECK_FINISH.
     */
    public void goTofinishDoc() {
        Intent i = new Intent(this, Document_checker_checked_items_finish.class);
        i.putExtra("DOCUMENT_DATA_CHECKER", documentData);
        i.putExtra("STOCK_IN_DOC", stocksInDocCount);
        i.putExtra("IS_FINISHED", isFinished);
        startActivityForResult(i, REQUEST_CODE_DOC_CHECK_FINISH);
    }

    private void onBarCodePopulated(String barcode) {
        getStockData(barcode);
    }

    /**
     * Shows a non-cancellable progress dialog, then resolves the code on a new thread, because the
     * lookup task is waited on with get(). UI work goes back through runOnUiThread. Each path
     * hides the dialog, either here, in openStockList or in checkStock.
     */
    private void getStockData(final String barcode) {

        try {

            asycdialog = new ProgressDialog(this);
            asycdialog.setMessage("Моля изчакайте...");
            asycdialog.getWindow().setGravity(Gravity.CENTER_VERTICAL);
            asycdialog.getWindow().setGravity(Gravity.CENTER_HORIZONTAL);
            asycdialog.setCancelable(false);
            asycdialog.show();

            new Thread(new Runnable() {
                public void run() {
                    String finalCode_serach = "";
                    // A quantity of 1 stands for no explicit quantity given.
                    Double finalQuantityFromBc = 1.0;

                    try {
                        //Format "quantity*code" sets the quantity explicitly
                        String formattedBarcode = barcode.replace("#", "*");
                        // Splits quantity and code. 3*12345 gives quantity 3.0 and code 12345, and
                        // 2,5#12345 gives 2.5 once the comma becomes a dot. 12345 alone keeps
                        // quantity 1. A non-numeric quantity part throws, and the catch only hides
                        // the dialog.
                        String[] parts = formattedBarcode.split("[*]");
                        if (parts.length > 1) {
                            finalQuantityFromBc = Double.valueOf(parts[0].replace(",", "."));
                            finalCode_serach = parts[1];
                        } else {
                            finalCode_serach = parts[0];
                        }

                        // Waits for the lookup task on this worker thread; the second argument
                        // tells the lookup whether the code is a barcode or a catalogue number.
                        String response =  new  DocumentCheckerGetStockInfoByBarcode(Document_checker_doc_info.this).execute(finalCode_serach,String.valueOf(GlobalSettings.DocumentCheckerSettings.getBarcode_or_katnumber_search())).get();
                        final JSONObject data = new JSONObject(response);
                        // A non-empty error string in the reply is shown as an info message, and
                        // the field is selected so the next scan replaces it.
                        if (data.getString("error").length() > 0){
                            asycdialog.dismiss();
                            runOnUiThread(new Runnable()
                            {
                                public void run()
                                {
                                    try {
                                        CustomDialogs.showInfoMessage(context,data.getString("error"));
                                        txtBarcode.requestFocus();
                                        txtBarcode.selectAll();
                                    } catch (JSONException e) {
                                        e.printStackTrace();
                                    }
                                    asycdialog.hide();
                                }
                            });
                            return;
                        }
                        // A stock_id of -1 means nothing matched; the message quotes the barcode
                        // echoed back under data.
                        if (data.getLong("stock_id") == -1){
                            runOnUiThread(new Runnable()
                            {
                                public void run()
                                {
                                    try {
                                        CustomDialogs.showErrorMessage(context,"Стока с баркод " + data.getJSONObject("data").getString("barcode") + " не е намерена.");
                                        txtBarcode.requestFocus();
                                        txtBarcode.selectAll();
                                    } catch (JSONException e) {
                                        e.printStackTrace();
                                    }
                                    asycdialog.hide();
                                }
                            });
                            return;
                        }
                        final long stock_id = data.getLong("stock_id");
                        JSONObject barsData = data.getJSONObject("data");
                        // A quantity of exactly 1 is replaced by the quantity the reply reads from
                        // the barcode, so 1*code behaves like a plain code while 5*code keeps 5.
                        finalQuantityFromBc = (finalQuantityFromBc == 1 ? barsData.getDouble("quantity") : finalQuantityFromBc);

                        final barcode_info_doc_check barcodeInfo = new barcode_info_doc_check(barsData.getString("barcode"), barsData.getString("partida"), barsData.getDouble("weight"), barsData.getDouble("price"), finalQuantityFromBc, barsData.getString("bestbefore"), barsData.getBoolean("haveQuantityInBarcode"));
                        final Double finalQuantityFromBc1 = finalQuantityFromBc;
                        final String finalCode_serach1 = finalCode_serach;
                        // More than one stock id for the code goes through openStockList to pick
                        // the right row; a single id is checked directly.
                        final JSONArray stockIds = data.getJSONArray("stock_ids");
                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                if (stockIds.length() > 1) {
                                    // typeOfSearch is passed as 0 here, so the picker title always
                                    // uses the barcode label.
                                    openStockList(stock_id, stockIds, 0, finalCode_serach1, finalQuantityFromBc1);
                                } else {
                                    checkStock(barcodeInfo, stock_id);
                                }
                            }
                        });
                    } catch (Exception ex) {
                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                asycdialog.hide();
                            }
                        });
                    }
                }
            }).start();
        } catch (Exception ex) {
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    asycdialog.hide();
                }
            });
        }
    }

    /**
     * Narrows the candidates to stocks present in stocksToCheck with nothing checked yet, one
     * entry per candidate. One survivor is checked at once, using its price from getStockInfoById.
     * None falls back to checkStock with the given stockId, and two or more are offered in a
     * picker dialog.
     */
    public void openStockList(long stockId, JSONArray stocks, int typeOfSearch, String barcodeOrKatNumberUsed, Double finalQuantityFromBc) {
        asycdialog.hide();

        ArrayList<stocks_item> stocks_items = new ArrayList<>();

        for (int i = 0; i < stocks.length(); i++) {
            for (int k = 0; k < stocksToCheck.size(); k++) {
                try {
                    if (stocksToCheck.get(k).getStock_id() == stocks.getJSONObject(i).getLong("id") && stocksToCheck.get(k).getStock_checked_quantity() == 0) {
                        // Only the id, name, catalogue number and code come from the candidate
                        // JSON; matching breaks after the first row with that id.
                        stocks_items.add(new stocks_item(stocks.getJSONObject(i).getLong("id"), -1, stocks.getJSONObject(i).getString("name"), 0, 0, "", new JSONArray(), "", 0, stocks.getJSONObject(i).getString("kat_number"), stocks.getJSONObject(i).getString("code")));
                        break;
                    }
                } catch (Exception ex) {

                }
            }
        }
        if (stocks_items.size() == 1) {
            // The price lookup is waited on with get(), so it runs on its own thread and
            // checkStock is sent back to the UI thread.
            new Thread(() -> {
                try {
                    GroupsDataServerB data = new getStockInfoById().execute((int) stocks_items.get(0).getStock_id(), GlobalSettings.ysApp.getSubId()).get();
                    final barcode_info_doc_check bcinfo = new barcode_info_doc_check("", "", 0, data.getPrice(), finalQuantityFromBc, "", false);
                    runOnUiThread(() -> checkStock(bcinfo, stocks_items.get(0).getStock_id()));
                } catch (Exception ex) {
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            Toast.makeText(context, ex.getMessage(), Toast.LENGTH_LONG).show();
                        }
                    });
                }
            }).start();
        } else if (stocks_items.size() == 0) {
            final barcode_info_doc_check bcinfo = new barcode_info_doc_check("", "", 0, 0, finalQuantityFromBc, "", false);
            // Here every candidate is absent or already partly checked. checkStock then reports
            // the stock fully checked or not in the document, or finds a row with quantity left.
            checkStock(bcinfo, stockId);
        } else {
            android.app.AlertDialog.Builder alertDialogBuilderUserInput = new android.app.AlertDialog.Builder(this);
            View view = getLayoutInflater().inflate(R.layout.doc_checker_list_view, null);
            view.setMinimumHeight(400);
            ListView myList = view.findViewById(R.id.document_checker_list);
            alertDialogBuilderUserInput.setView(view);

            final android.app.AlertDialog ad = alertDialogBuilderUserInput
                    .show();
            TextView tv = view.findViewById(R.id.title);
            // Appends the label for the kind of code and the code itself to the title text from
            // the layout.
            tv.setText(tv.getText() + (typeOfSearch == 0 ? " баркод: " : " кат. номер: ") + barcodeOrKatNumberUsed);

            myList.setAdapter(new multipleStocksFoundAdapter(this, R.layout.stock_list_item_with_name_and_code, stocks_items));
            myList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                @Override
                public void onItemClick(AdapterView<?> adapterView, View view, int index, long l) {

                    try {
                        // Waits on the price lookup with get() inside the click handler and closes
                        // the picker only after checkStock. A failure shows the exception message
                        // as a toast and leaves the picker open.
                        GroupsDataServerB data = new getStockInfoById().execute((int) stocks_items.get(index).getStock_id(), GlobalSettings.ysApp.getSubId()).get();
                        final barcode_info_doc_check bcinfo = new barcode_info_doc_check("", "", 0, data.getPrice(), finalQuantityFromBc, "", false);
                        checkStock(bcinfo, stocks_items.get(index).getStock_id());
                        ad.dismiss();
                    } catch (Exception ex) {
                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                Toast.makeText(context, ex.getMessage(), Toast.LENGTH_LONG).show();
                            }
                        });
                    }
                }

            });
        }
    }

    /**
     * Returns the on-screen row view when pos is visible, otherwise a new view built by the
     * adapter that is not part of the list. For example, first visible 10 with 6 children covers
     * 10 to 15: pos 12 gives child 2, and pos 20 gives a detached view whose blink is never seen.
     */
    public static View getViewByPosition(int pos, ListView listView) {
        final int firstListItemPosition = listView.getFirstVisiblePosition();
        final int lastListItemPosition = firstListItemPosition + listView.getChildCount() - 1;

        if (pos < firstListItemPosition || pos > lastListItemPosition) {
            return listView.getAdapter().getView(pos, null, listView);
        } else {
            final int childIndex = pos - firstListItemPosition;
            return listView.getChildAt(childIndex);
        }
    }

    /**
     * Finds the first row of stockId with quantity left and checks it. When the barcode search
     * type setting is 0 it prompts for the quantity; otherwise it adds the scanned quantity at
     * once. It then scrolls to the row and blinks it.
     */
    private void checkStock(barcode_info_doc_check bcinfo, long stockId) {
        //type 1 - found with quantity left
        //type 2 - found, whole quantity already checked
        //type 0 - not in the document
        ArrayList<Integer> stocksExist = new ArrayList<>();
        int index = 0;
        int tempIndex = 0;
        int type = 0;
        // Trace: rows [A 5 of 5 checked, A 2 of 5 checked] with stockId A give type 2 on the first
        // row, which continues, then type 1 with index 1. If every row of A is full, the loop ends
        // with type 2 and tempIndex on the last such row; with no row of A, type stays 0.
        for (int i = 0; i < stocksToCheck.size(); i++) {
            if (stocksToCheck.get(i).getStock_id() == stockId) {
                if (stocksToCheck.get(i).getStock_checked_quantity() == stocksToCheck.get(i).getStock_quantity()) {
                    tempIndex = i;
                    stocksExist.add(tempIndex);
                    type = 2;
                } else {
                    tempIndex = i;
                    stocksExist.add(tempIndex);
                    type = 0;
                }
                if (stocksExist.size() < 1 || type == 2) {
                    continue;
                }

                index = i;
                type = 1;
                break;
            }
        }
        if (type == 1) {
            //working stock found
            if (GlobalSettings.DocumentCheckerSettings.getBarcodeSearchType() == 0) {
                showItemClickForm(index,stocksToCheck.get(index).getStock_name(), bcinfo.getQuantity());
            } else {
                // The scanned quantity goes straight to changeStockQuantity, which may complete
                // the row, reject an excess or add to it.
                changeStockQuantity(index, bcinfo.getQuantity(), bcinfo.getHaveQ(), stockId);
            }
            final int position = index;
            //SCROLL TO TAKEN
            stocksInDoc.post(new Runnable() {
                @Override
                public void run() {

                    stocksInDoc.smoothScrollToPosition(position);

                    // Waits 500 ms off the UI thread so the smooth scroll can bring the row on
                    // screen before it is highlighted.
                    new Thread(new Runnable() {

                        @Override
                        public void run() {
                            try {
                                Thread.sleep(500);
                                runOnUiThread(new Runnable() {
                                    @Override
                                    public void run() {
                                        Animation Fade = AnimationUtils.loadAnimation(context, android.R.anim.fade_out);
                                        // A 600 ms fade repeated once, so the highlighted row
                                        // fades twice.
                                        Fade.setDuration(600);
                                        Fade.setStartOffset(1);
                                        Fade.setRepeatCount(1);
                                        //Blink threated item
                                        getViewByPosition(position,stocksInDoc).setBackground(context.getResources().getDrawable(R.drawable.tables_shape_focused));
                                        getViewByPosition(position,stocksInDoc).startAnimation(Fade);
                                    }
                                });
                            } catch (Exception e) {

                            }
                        }
                    }).start();
                }
            });
        }

        // Type 1 only needs the progress dialog hidden. Types 2 and 0 also show an info dialog and
        // select the field's text for the next scan.
        if (type == 1) {
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    asycdialog.hide();
                }
            });
        } else if (type == 2) {
            final int finalIndex = tempIndex;
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    asycdialog.hide();
                    new InfoDialog(context).show("Внимание", "Цялото количество от " + stocksToCheck.get(finalIndex).getStock_name() + " е проверено вече.",R.drawable.info_48,null);
                    asycdialog.hide();
                    txtBarcode.selectAll();
                }
            });
        } else {
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    asycdialog.hide();
                    new InfoDialog(context).show("Внимание", "Стока с баркод :" + bcinfo.getBarcode() + " не присъства в документа.",R.drawable.info_48,null);
                    asycdialog.hide();
                    txtBarcode.selectAll();
                }
            });
        }
    }

    /**
     * Applies enteredQuantity to row index of workingStocks, using exact double comparisons.
     * Example with quantity 10 and 7 checked: entering 3 completes the row through
     * removeSingleStock. Entering 5 exceeds the remaining 3 and only shows a warning. Entering 2
     * raises checked to 9.
     */
    public static void changeStockQuantity(int index, double enteredQuantity, boolean isListView, long stockId) {
        if (workingStocks.get(index).getStock_quantity() == workingStocks.get(index).getStock_checked_quantity() + enteredQuantity) {
            removeSingleStock(index, stockId);
        } else {
            if (workingStocks.get(index).getStock_quantity() - workingStocks.get(index).getStock_checked_quantity() < enteredQuantity) {
                new InfoDialog(context).show("Внимание", "Маркирано е по-голямо количество от това по докуемнта.\nКоличество по документ : " + workingStocks.get(index).getStock_quantity() + "\n" +
                        "Проверено количество : " + workingStocks.get(index).getStock_checked_quantity() + "\n" +
                        "Оставащо количество : " + (workingStocks.get(index).getStock_quantity() - workingStocks.get(index).getStock_checked_quantity()) + "\n" +
                        "Маркирано количество: " + enteredQuantity,R.drawable.info_48,null);
                txtBarcode.requestFocus();
                txtBarcode.selectAll();
                return;
            } else {
                // Partial increases are not written to preferences here. They are saved with the
                // next completed row, or when the activity is left through back or the exit
                // button.
                workingStocks.get(index).setStock_checked_quantity(workingStocks.get(index).getStock_checked_quantity() + enteredQuantity);
                txtBarcode.setText("");
            }
        }
        // Refreshes the list for both the partial and the completed case; the rejected case
        // returned earlier.
        adapter.notifyDataSetChanged();
    }

    /**
     * Marks the row fully checked and saves all rows. It raises the checked counter by parsing the
     * header label and adding one, for example 4 becomes 5. checkDocStatus then opens the finish
     * screen if that was the last row.
     */
    public static void removeSingleStock(int index, long stockId) {
        workingStocks.get(index).setStock_checked_quantity(workingStocks.get(index).getStock_quantity());
        saveWorkingStocks();
        txtBarcode.setText("");
        countCheckedStoks(Integer.parseInt(itemsChecked.getText().toString()) + 1);
        adapter.notifyDataSetChanged();
        checkDocStatus();
    }

    /**
     * Serialises every row of workingStocks with Gson under the stocks key of the document's
     * preferences file; loadProtocolFromIni reads it back.
     */
    private static void saveWorkingStocks() {
        SharedPreferences customSharedPreference = context.getSharedPreferences(
                docchekerStoksByDocID, Activity.MODE_PRIVATE);
        SharedPreferences.Editor editor = customSharedPreference.edit();
        try {
            editor.putString("stocks", String.valueOf(new Gson().toJson(workingStocks)));
            editor.apply();
            editor.commit();
        } catch (Exception ex) {
            Log.d("ERROR", "Document checker - save settings: " + ex.getMessage());
        }
    }

    /**
     * Same write as saveWorkingStocks, through the activity instead of the static context; called
     * when the user leaves.
     */
    private void saveProtocolInfoIni() {
        SharedPreferences customSharedPreference = getSharedPreferences(
                docchekerStoksByDocID, Activity.MODE_PRIVATE);
        SharedPreferences.Editor editor = customSharedPreference.edit();
        try {
            editor.putString("stocks", String.valueOf(new Gson().toJson(workingStocks)));
            editor.apply();
            editor.commit();
        } catch (Exception ex) {
            Log.d("ERROR", "Document checker - save settings: " + ex.getMessage());
        }
    }

    /**
     * Reads DOC_STK_ID; 0 or a missing extra closes the activity at once. Otherwise it restores
     * the saved rows when the stocks key holds text, then fetches the document.
     */
    private void loadProtocolFromIni() {
        doc_stk_id = getIntent().getLongExtra("DOC_STK_ID", 0L);
        docchekerStoksByDocID = "DOCCHECKER_STOCKS_CHECKED_IDS_" + doc_stk_id;
        if (doc_stk_id != 0L) {
            SharedPreferences customSharedPreference = getSharedPreferences(
                    docchekerStoksByDocID, Activity.MODE_PRIVATE);
            String stocksStr = customSharedPreference.getString("stocks", "");
            String stockIds = customSharedPreference.getString("stock_ids", "");
            Gson gson = new Gson();
            Type typeStocks = new TypeToken<ArrayList<stocks_item>>() {
            }.getType();
            Type typeIds = new TypeToken<ArrayList<Long>>() {
            }.getType();
            // An empty stocks value leaves checkedStocks as it was, the empty list from onCreate
            // on the first load, so nothing is restored.
            if (stocksStr.length() > 0) {
                checkedStocks = gson.fromJson(stocksStr, typeStocks);
                checkedStockIds = gson.fromJson(stockIds, typeIds);
            }
            getProtocolInfo(doc_stk_id);
        } else {
            finish();
        }
    }

    /**
     * Asks the document thread for the document by stk_idnumb, with doc_number and module set to
     * 0, waiting with get(); only the first returned document is used.
     */
    public void getProtocolInfo(long stkIdNumb) {
        try {
            ArrayList<documents> documents;
            JSONObject json = new JSONObject();
            try {
                json.put("doc_number", 0);
                json.put("stk_idnumb", stkIdNumb);
                json.put("module", 0);
            } catch (JSONException e) {
                e.printStackTrace();
            }
            DocumentCheckerThread parser = new DocumentCheckerThread(this);
            documents = parser.execute(json).get();
            defaultDocInfo = documents.get(0);
            // A document-level error shows a dialog whose callback clears saved progress and
            // returns RESULT_CANCELED with the document.
            if(documents.get(0).getError().length() > 0){

                InfoDialog infoDialog = new InfoDialog(this);
                infoDialog.show(documents.get(0).getError(),"Моля опитайте с друг документ.",R.drawable.info_48, () -> {
                    getSharedPreferences(docchekerStoksByDocID, 0).edit().remove("stocks").commit();
                    Intent intent = new Intent();
                    intent.putExtra("doc_stk", doc_stk_id);
                    intent.putExtra("doc", defaultDocInfo);
                    setResult(RESULT_CANCELED, intent);
                    finish();
                });

                return;
            }

            stocksInDocCount = documents.get(0).getStock_list().size();
            stocksInDocCountView.setText(String.valueOf(stocksInDocCount));
            workingStocks = new ArrayList<>();
            workingStocks = documents.get(0).getStock_list();
            //Restore saved checked quantities
            int itemsChecked = 0;
            // Restores by position: saved row i is applied to fetched row i only when their
            // stk_idnumb match, copying the checked and document quantities. Each fully checked
            // row counts toward the header. If more rows were saved than fetched, get(i) throws
            // and the outer catch shows the error.
            if (checkedStocks != null) {
                for (int i = 0; i < checkedStocks.size(); i++) {
                    if (workingStocks.get(i).getStk_idnumb() == checkedStocks.get(i).getStk_idnumb()) {
                        workingStocks.get(i).setStock_checked_quantity(checkedStocks.get(i).getStock_checked_quantity());
                        workingStocks.get(i).setStock_quantity(checkedStocks.get(i).getStock_quantity());
                        if (workingStocks.get(i).getStock_quantity() == workingStocks.get(i).getStock_checked_quantity())
                            itemsChecked += 1;
                    }
                }
            }

            countCheckedStoks(itemsChecked);
            // Rebuilds the document with workingStocks as its stock list, copying the other fields
            // from the fetched one.
            documents doc = new documents(documents.get(0).getDoc_stk_id(), documents.get(0).getDoc_numb(), documents.get(0).getRazpiska_numb(), documents.get(0).getDoc_selbuy_name(), documents.get(0).getDoc_date(), documents.get(0).getDoc_sum(), documents.get(0).getDoc_type(), documents.get(0).getDoc_type_int(), documents.get(0).getDoc_check(), documents.get(0).getDoc_discloser(), workingStocks, documents.get(0).getError());
            populateStocks(doc);
        } catch (Exception ex) {
            CustomDialogs.showErrorMessage(context,ex.getMessage());
        }
    }

    /**
     * Keeps the header label and itemsCheckedCount equal; removeSingleStock reads the label back
     * as its base.
     */
    public static void countCheckedStoks(int checkedStocks) {
        itemsChecked.setText(String.valueOf(checkedStocks));
        itemsCheckedCount = checkedStocks;
    }

    /**
     * Publishes the document and its rows through the statics, fills the header and binds the list
     * adapter; a document with no rows goes straight to the finish screen.
     */
    public void populateStocks(documents documentData) {
        try {
            stocksToCheck = documentData.getStock_list();
            Document_checker_doc_info.documentData = documentData;
            if(documentData.getStock_list().size() == 0){
                goTofinishDoc();
                return;
            }
            DecimalFormat decimalFormatOne = new DecimalFormat("#");

            String somedate = documentData.getDoc_date();
            documentInfoStr = documentData.getDoc_type() + " №: " + decimalFormatOne.format(documentData.getDoc_numb());
            documentTypenNumber.setText(documentData.getDoc_type() + " №: " + decimalFormatOne.format(documentData.getDoc_numb()));
            documentDate.setText(somedate);

            adapter = new docCheckerStocksAdapter(this, R.layout.listview_basic_new5, stocksToCheck, true);
            stocksInDoc.setAdapter(adapter);
            // Focus and selection on the barcode field let the next scan overwrite the previous
            // code.
            txtBarcode.requestFocus();
            txtBarcode.selectAll();


        } catch (Exception ex) {
            ex.getMessage();
            ex.printStackTrace();


        }

    }

    @Override
    public void onItemClick(AdapterView<?> adapterView, View view, int i, long l) {

    }

    @Override
    public void onBackPressed() {
        saveProtocolInfoIni();
        setResult(RESULT_OK);
        finish();
    }

    /**
     * Asks for the quantity to add to row index, then submits it to changeStockQuantity through
     * the add button or Enter. A scanned quantity of 1 prefills the remaining amount, for example
     * 6.0 for quantity 10 with 4 checked. Any other scanned quantity is prefilled as is.
     */
    public static void showItemClickForm(final int index, final String stck_name, final Double finalQuantityFromBc) {
        try {
            View promptsView = LayoutInflater.from(context).inflate(R.layout.prompts, null);
            TextView tvAssetFullName = promptsView.findViewById(R.id.textView1);
            tvAssetFullName.setText(stck_name + " к-во :");
            final android.app.AlertDialog.Builder alertDialogBuilderUserInput = new android.app.AlertDialog.Builder(context);
            alertDialogBuilderUserInput.setView(promptsView);

            final EditText userInput = promptsView.findViewById(R.id.editTextDialogUserInput);
            if (finalQuantityFromBc == 1) {
                userInput.setText(String.valueOf(stocksToCheck.get(index).getStock_quantity() - stocksToCheck.get(index).getStock_checked_quantity()));

            } else {
                userInput.setText(String.valueOf(finalQuantityFromBc));
            }

            userInput.selectAll();
            userInput.requestFocus();
            userInput.setSelectAllOnFocus(true);

            // Text that is not a number makes Double.valueOf throw and is shown as an error; the
            // dialog closes either way.
            alertDialogBuilderUserInput.setCancelable(false).setPositiveButton("Добави", new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int id) {
                            try {
                                changeStockQuantity(index, Double.valueOf(userInput.getText().toString()), false, stocksToCheck.get(index).getStk_idnumb());
                            } catch (NumberFormatException ex) {
                                CustomDialogs.showErrorMessage(context, ex.getMessage());
                            }
                            dialog.cancel();
                        }
                    })
                    .setNegativeButton("Откажи",
                            new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int id) {
                                    dialog.cancel();
                                }
                            });
            final android.app.AlertDialog alertDialog = alertDialogBuilderUserInput.create();
            // The Enter handler is attached only after the field has been tapped, so until then
            // only the add button submits.
            userInput.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    userInput.selectAll();
                    userInput.setOnKeyListener(new View.OnKeyListener() {
                        @Override
                        public boolean onKey(View view, int keycode, KeyEvent event) {
                            if (event.getAction() == KeyEvent.ACTION_UP && KeyEvent.KEYCODE_ENTER == keycode) {
                                try {
                                    changeStockQuantity(index, Double.valueOf(userInput.getText().toString()), false, stocksToCheck.get(index).getStk_idnumb());
                                } catch (NumberFormatException ex) {
                                    CustomDialogs.showErrorMessage(context, ex.getMessage());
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
                public void onShow(DialogInterface dialog) {

                }
            });
            alertDialog.show();
        } catch (Exception ex) {
            CustomDialogs.showErrorMessage(context,ex.getMessage());
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Returning from another screen re-evaluates completion, so a fully checked document opens
        // the finish screen again.
        checkDocStatus();
    }

    /**
     * Clicks the finish icon once the count of fully checked rows equals the number of rows. It
     * runs on every resume and after each completed row. Any exception, such as workingStocks
     * still being null, is shown as an error.
     */
    private static void checkDocStatus() {
        try {

            if (workingStocks.size() == itemsCheckedCount) {
                goToFinishDocCheck.callOnClick();
            }

        } catch (Exception ex) {
            CustomDialogs.showErrorMessage(context,ex.getMessage());
        }
    }
}
