/*
 * Lets a user check the stock lines of one document against scanned or typed codes. It keeps a
 * checked quantity per line and saves the lines in shared preferences named after the document id,
 * so a check can be resumed later. On start, the intent's document id picks the preferences file,
 * any saved lines are read back, and the document is fetched and merged with them before its lines
 * are shown. Each code is looked up on a worker thread: one match goes to checkStock, several open
 * a chooser, and the chosen line's quantity is added through a prompt or directly in
 * changeStockQuantity. Most shared state sits in static fields that the static helpers read, so
 * onCreate must run first. When the count of fully checked lines equals the line count, the finish
 * screen opens, and its result decides whether progress is cleared, reloaded or turned into a
 * shortages protocol.
 */
package com.weltetia.ysandroid.modules.client_order_finisher;

import android.app.Activity;
import android.app.Dialog;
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
import com.weltetia.ysandroid.modules.document_checker.Document_checker_checked_items_finish;
import com.weltetia.ysandroid.modules.document_checker.adapters.docCheckerStocksAdapter;
import com.weltetia.ysandroid.modules.document_checker.adapters.multipleStocksFoundAdapter;
import com.weltetia.ysandroid.modules.document_checker.barcode_info_doc_check;
import com.weltetia.ysandroid.modules.document_checker.classes.documents;
import com.weltetia.ysandroid.modules.document_checker.classes.stocks_item;
import com.weltetia.ysandroid.modules.document_checker.threads.DocumentCheckerGetStockInfoByBarcode;
import com.weltetia.ysandroid.modules.document_checker.threads.DocumentCheckerThread;
import com.weltetia.ysandroid.modules.document_checker.threads.getStockInfoById;
import com.weltetia.ysandroid.shared.stocksearch.StockSearchActivity;

import java.math.BigDecimal;
import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * The type Stocks to check.
 */
public class stocks_to_check extends Activity implements View.OnClickListener, View.OnKeyListener, AdapterView.OnItemClickListener {

    /**
     * The Request code activity stock search.
     */
    private static final int REQUEST_CODE_ACTIVITY_STOCK_SEARCH = 300;
    /**
     * Request code used to route the finish screen's result in onActivityResult. The other request
     * code routes the result of the manual stock search.
     */
    private static final int REQUEST_CODE_DOC_CHECK_FINISH = 7677;

    /**
     * The Document type and number.
     */
    public TextView documentTypenNumber, /**
     * The Document date.
     */
    documentDate, /**
     * The Stocks in doc count view.
     */
    stocksInDocCountView;
    /**
     * The Items checked.
     */
    public static TextView itemsChecked;
    /**
     * The Stocks in doc.
     */
    public ListView stocksInDoc;
    /**
     * The Back button.
     */
    public ImageView backButton;
    /**
     * The Asycdialog.
     */
    public static ProgressDialog asycdialog;
    /**
     * The Stocks in doc count.
     */
    public int stocksInDocCount;
    /**
     * The Stocks to check.
     */
    public static ArrayList<stocks_item> stocksToCheck,
    /**
     * The Working stocks.
     */
    workingStocks;
    /**
     * The Checked stocks.
     */
    public ArrayList<stocks_item> checkedStocks;
    /**
     * The Document data.
     */
    public static documents documentData;
    /**
     * The Doc stk id.
     */
    public long doc_stk_id;
    /**
     * The Default doc info.
     */
    public documents defaultDocInfo;
    /**
     * The Checked ids.
     */
    public ArrayList<Long> checkedIds, /**
     * The Checked stock ids.
     */
    checkedStockIds;
    /**
     * The Document moreinfo.
     */
    public LinearLayout moreInfo, /**
     * The Document moreinfo.
     */
    documentMoreInfo;
    /**
     * Opens StockSearchActivity for the current store. The picked stock returns under
     * REQUEST_CODE_ACTIVITY_STOCK_SEARCH and is looked up like a scanned code.
     */
    private Button search_by_name;

    /**
     * Static so that the static checkDocStatus can start the finish screen by calling this view's
     * click handler.
     */
    private static ImageView goToFinishDocCheck;

    /**
     * The Adapter.
     */
    public static ArrayAdapter adapter;


    /**
     * Always 0 and passed to openStockList, so the chooser title there always uses the barcode
     * wording, even when catalogue-number search is on.
     */
    private final int typeOfSearch = 0;


    /**
     * The Doccheker stoks by doc id.
     */
    public static String docchekerStoksByDocID;

    /**
     * The context
     */
    public static Context context;
    /**
     * The Document info str.
     */
    public String documentInfoStr;
    /**
     * Takes either a plain code or "quantity*code". It is static because changeStockQuantity,
     * removeSingleStock and showItemClickForm clear it or select its text.
     */
    public static YsEditText txtBarcode;

    /**
     * Mirrors the number shown in itemsChecked. checkDocStatus compares it with
     * workingStocks.size() to decide whether every line is fully checked.
     */
    public static int itemsCheckedCount;

    /**
     * Sent to the finish screen as the IS_FINISHED extra. Because it is static, its value lasts
     * across instances of this activity in the same process.
     */
    public static boolean isFinished = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Must be set before anything else, because the static helpers and the error paths of
        // loadProtocolFromIni build dialogs and read preferences through it.
        context = this;

        // Empty lists stand for "nothing saved". loadProtocolFromIni replaces checkedStocks and
        // checkedStockIds only when the preferences file holds saved stocks.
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

        // Setting value 1 switches lookups to catalogue numbers. The same setting value is also
        // passed to the lookup task in getStockData, so only the hint text changes here.
        if (GlobalSettings.DocumentCheckerSettings.getBarcode_or_katnumber_search() == 1) {
            txtBarcode.setHint("Каталожен номер");
        }

        txtBarcode.setOnClickListener(this);
        txtBarcode.setOnKeyListener(this);
        // The second call replaces the first, leaving plain text input without suggestions until a
        // tap on the field switches it to phone input in onClick.
        txtBarcode.setInputType(InputType.TYPE_NULL);
        txtBarcode.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_NO_SUGGESTIONS);

        txtBarcode.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

                // A typed '#' is replaced by '*' (quantity separator)
                if (s.length() > 0) {
                    // start is where the changed text begins. For a deletion at the end, start
                    // equals the length, so this check keeps charAt inside the string.
                    if (start < s.length()) {
                        if (s.charAt(start) == "#".charAt(0)) {
                            String strWithoutSpaces = s.toString();
                            // Every '#' in the text is replaced, not only the typed one. setText
                            // fires this watcher again, but the new text has no '#', so the second
                            // pass changes nothing. Example: "3#12" becomes "3*12".
                            strWithoutSpaces = strWithoutSpaces.replaceAll("[#]", "*");
                            txtBarcode.setText(strWithoutSpaces);
                            // The cursor is moved to the end in a posted call, so it runs after
                            // setText has put in the replaced text.
                            txtBarcode.post(() -> txtBarcode.setSelection(txtBarcode.getText().length()));

                        }
                    }
                }
            }

            @Override
            public void afterTextChanged(Editable s) {
            }
        });

        getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_HIDDEN);
        InputMethodManager imm = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
        imm.toggleSoftInput(InputMethodManager.SHOW_IMPLICIT, 0);

        backButton.setOnClickListener(this);
        documentMoreInfo.setOnClickListener(this);

        // loadProtocolFromIni reads the intent, fetches the document and may finish the activity.
        // An exception from it shows an error dialog and leaves the screen open.
        try {

            loadProtocolFromIni();

        } catch (final Exception e) {

            CustomDialogs.showErrorMessage(context, e.getMessage());
        }

    }

    @Override
    public boolean onKey(View v, int keyCode, KeyEvent event) {

        // Only a key-up of Enter on the barcode field is consumed. Every other key or view returns
        // false, so normal key handling goes on.
        if (txtBarcode.getId() == v.getId()) {
            if (event.getAction() == KeyEvent.ACTION_UP) {
                if (KeyEvent.KEYCODE_ENTER == event.getKeyCode()) {

                    // Uses the field's text when there is any. Otherwise it uses the characters
                    // carried by the key event, with newlines removed. An empty string still goes
                    // on to the lookup.
                    String barcode = "";
                    if (!txtBarcode.getText().toString().isEmpty())
                        barcode = txtBarcode.getText().toString();
                    else if (event.getCharacters() != null) {
                        barcode = event.getCharacters().replaceAll("\n", "");
                    }
                    onBarCodePopulated(barcode);
                    return true;
                } else {
                    return false;
                }
            } else {
                return false;
            }
        } else {
            return false;
        }

    }

    @Override
    public void onClick(View v) {

        // One handler serves every registered view, told apart by id. Each branch below belongs to
        // a single view.
        if (v.getId() == search_by_name.getId()) {
            Intent intent = new Intent(this, StockSearchActivity.class);
            intent.putExtra("storeId", GlobalSettings.ysApp.getSubId());
            startActivityForResult(intent, REQUEST_CODE_ACTIVITY_STOCK_SEARCH);
        } else if (v.getId() == backButton.getId()) {

            // Back saves the current lines and returns RESULT_OK. Cancelling the document, by
            // contrast, clears the saved lines and returns RESULT_CANCELED with the document.
            saveProtocolInfoIni();
            setResult(RESULT_OK);
            finish();
        } else if (v.getId() == documentMoreInfo.getId()) {
            // "#" prints the document number with no fraction digits, and "0.00" prints the sum
            // with two. Example: number 1234.0 shows as "1234" and sum 15.5 as "15.50".
            DecimalFormat df = new DecimalFormat("#");
            DecimalFormat df2 = new DecimalFormat("0.00");

            // Reads the static documentData, which populateStocks sets, so this dialog needs a
            // loaded document with at least one line.
            AlertDialog alertDialog = new AlertDialog.Builder(this)
                    //set icon
                    .setIcon(R.drawable.info_48)
                    //set title
                    .setTitle(documentData.getDoc_type() + " : " + df.format(documentData.getDoc_numb()))
                    //set message
                    .setMessage(documentData.getDoc_selbuy_name() + "\nДата : " + documentData.getDoc_date() + "\nСума : " + df2.format(documentData.getDoc_sum()) + GlobalSettings.ysApp.getValutaInfo().Sign + "\nРедове : " + stocksInDocCount + " бр.")
                    //set positive button
                    .setPositiveButton("Ок", new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialogInterface, int i) {

                        }
                    })        //set negative button
                    .setNegativeButton("Откажи документ", new DialogInterface.OnClickListener() {
                        // Cancelling the document asks for confirmation first. Only the "yes"
                        // button drops the saved progress.
                        public void onClick(DialogInterface dialogInterface, int i) {

                            AlertDialog qDialog = new AlertDialog.Builder(stocks_to_check.this)
                                    //set icon
                                    .setIcon(android.R.drawable.ic_dialog_alert)
                                    //set title
                                    .setTitle("Отказване от документа")
                                    //set message
                                    .setMessage("Сигурни ли сте, че искате да се откажете от избрания документ?")
                                    //set positive button
                                    .setPositiveButton("Да", new DialogInterface.OnClickListener() {
                                        public void onClick(DialogInterface dialogInterface, int which) {

                                            // Removing "stocks" means a later open of this
                                            // document starts with nothing checked. The caller
                                            // gets RESULT_CANCELED with doc_stk and the document
                                            // first fetched for it.
                                            SharedPreferences settings = getSharedPreferences(docchekerStoksByDocID, 0);
                                            SharedPreferences.Editor editor = settings.edit();
                                            editor.remove("stocks");
                                            editor.commit();
                                            Intent returnIntent = new Intent();
                                            returnIntent.putExtra("doc_stk", doc_stk_id);
                                            returnIntent.putExtra("doc", defaultDocInfo);
                                            setResult(RESULT_CANCELED, returnIntent);
                                            finish();
                                        }
                                    })
                                    //set negative button
                                    .setNegativeButton("Не", new DialogInterface.OnClickListener() {
                                        public void onClick(DialogInterface dialogInterface, int i) {

                                        }
                                    })
                                    .create();

                            qDialog.getWindow().setBackgroundDrawableResource(R.drawable.tables_shape);
                            qDialog.show();
                        }
                    })
                    .create();
            alertDialog.getWindow().setBackgroundDrawableResource(R.drawable.tables_shape);
            alertDialog.show();

            // AlertDialog creates its buttons only once it is shown, so the cancel icon is set
            // after show().
            Button button = alertDialog.getButton(DialogInterface.BUTTON_NEGATIVE);
            button.setCompoundDrawablesWithIntrinsicBounds(getResources().getDrawable(R.drawable.cancel24), null, null, null);
        } else if (v.getId() == txtBarcode.getId()) {

            // After the first tap the field takes phone-style input. That input type stays until
            // the activity is recreated.
            txtBarcode.setInputType(InputType.TYPE_CLASS_PHONE);

        } else if (v.getId() == goToFinishDocCheck.getId()) {

            goTofinishDoc();
        }

    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {

        // Finish screen results: RESULT_OK clears saved progress and returns RESULT_CANCELED with
        // the document. RESULT_CANCELED reloads everything. 666 returns RESULT_OK. 999 builds the
        // shortages protocol.
        if (requestCode == REQUEST_CODE_DOC_CHECK_FINISH) {
            // Result from the doc check finish activity
            if (resultCode == RESULT_OK) {

                SharedPreferences settings = getSharedPreferences(docchekerStoksByDocID, 0);
                SharedPreferences.Editor editor = settings.edit();
                editor.remove("stocks");
                editor.commit();
                Intent returnIntent = new Intent();
                returnIntent.putExtra("doc_stk", doc_stk_id);
                returnIntent.putExtra("doc", defaultDocInfo);
                setResult(RESULT_CANCELED, returnIntent);
                finish();

            } else if (resultCode == RESULT_CANCELED) {

                // goTofinishDoc saved the lines before leaving. This re-reads them and the
                // document, rebuilding workingStocks, the counter and the list.
                loadProtocolFromIni();

            } else if (resultCode == 666) {
                setResult(RESULT_OK);
                finish();
            } else if (resultCode == 999) {
                AddStocksToCollector();
                return;
            }

        } else if (requestCode == REQUEST_CODE_ACTIVITY_STOCK_SEARCH) {
            // Manual search stocks activity
            if (resultCode == RESULT_OK) {
                // The search screen returns the picked stock. Its barcode replaces the field's
                // text and goes through the same lookup as a scan, with quantity 1 because it has
                // no '*'.
                StockInfoPagedResult.StockInfo stockInfo = (StockInfoPagedResult.StockInfo) data.getSerializableExtra("clickedStockInfo");

                txtBarcode.setText("");
                txtBarcode.setText(txtBarcode.getText().toString() + stockInfo.getBarcode());
                txtBarcode.setSelection(txtBarcode.getText().length());
                getStockData(txtBarcode.getText().toString());
            }
        }
    }

    /**
     * Builds one item for each line that is not fully checked, using the line's first barcode and
     * its remaining quantity. Example: quantity 10 with 7 checked gives an item of 3. The items
     * then go to createProtocol.
     */
    public void AddStocksToCollector() {
        ArrayList<CollectedItem> list = new ArrayList<>();
        for (int i = 0; i < workingStocks.size(); i++) {
            if (workingStocks.get(i).getStock_quantity() - workingStocks.get(i).getStock_checked_quantity() != 0) {
                JSONArray ids = workingStocks.get(i).getBarcodes_list();
                String barcode = "";
                try {
                    // A line whose barcode list is empty or null throws here. That line is left
                    // out of the protocol with no message.
                    barcode = ids.getString(0);
                    list.add(new CollectedItem(barcode, barcode, workingStocks.get(i).getStock_name(), workingStocks.get(i).getStock_quantity() - workingStocks.get(i).getStock_checked_quantity(), "", false, false, ""));
                } catch (Exception ex) {
                }

            }

        }

        // Runs even when every line is complete, which passes an empty list.
        createProtocol(list);
    }

    /**
     * The protocol title combines a fixed text with documentInfoStr, which populateStocks sets. On
     * success the activity ends with RESULT_CANCELED and the document. On error it stays open and
     * shows an info dialog.
     */
    private void createProtocol(ArrayList<CollectedItem> items) {
        String title = "Липси при проверка на документ " + documentInfoStr;

        DataCollectorFragment.CreateDataCollectionThread t = new DataCollectorFragment.CreateDataCollectionThread(context, items, title, new IPrePosActions<Boolean>() {
            @Override
            public void PostAction(Boolean val) {

                Intent returnIntent = new Intent();
                returnIntent.putExtra("doc_stk", doc_stk_id);
                returnIntent.putExtra("doc", defaultDocInfo);
                setResult(RESULT_CANCELED, returnIntent);
                finish();
            }

            @Override
            public void ErrorAction(String err) {


                InfoDialog d = new InfoDialog(context);
                d.show("ГРЕШКА", "Възника грешка при създаването на протокол за модул 'Колектор на данни'.", R.drawable.info_48, null);
            }

            @Override
            public void PreAction() {
            }
        });
        // The pool executor lets this task run alongside other AsyncTasks instead of waiting in
        // the default serial queue.
        t.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    /**
     * Go tofinish doc.
     */
    public void goTofinishDoc() {
        // Passes the document, the line count and isFinished to the finish screen. Its result
        // comes back under REQUEST_CODE_DOC_CHECK_FINISH.
        Intent intent = new Intent(this, Document_checker_checked_items_finish.class);

        intent.putExtra("DOCUMENT_DATA_CHECKER", documentData);
        intent.putExtra("STOCK_IN_DOC", stocksInDocCount);
        intent.putExtra("IS_FINISHED", isFinished);
        // Saved before the screen opens, so the reload after a RESULT_CANCELED result gets back
        // the current checked quantities.
        saveProtocolInfoIni();
        startActivityForResult(intent, REQUEST_CODE_DOC_CHECK_FINISH);

    }

    /**
     * On bar code populated.
     *
     * @param barcode the barcode
     */
    private void onBarCodePopulated(String barcode) {

        // Both Enter on the field and a result from manual search end in getStockData.
        getStockData(barcode);
    }

    /**
     * Looks up the stock for the barcode and checks it in the document.
     *
     * @param barcode the barcode
     */
    private void getStockData(final String barcode) {

        // Shows a non-cancelable progress dialog, then parses the code and calls the lookup on a
        // new thread. That thread blocks until the lookup returns. All later UI work is posted
        // back to the UI thread, and the dialog is hidden there on every path.
        try {
            asycdialog = new ProgressDialog(this);
            asycdialog.setMessage("Моля изчакайте...");
            // The second setGravity call replaces the first, so only horizontal centring is in
            // effect.
            asycdialog.getWindow().setGravity(Gravity.CENTER_VERTICAL);
            asycdialog.getWindow().setGravity(Gravity.CENTER_HORIZONTAL);
            asycdialog.setCancelable(false);
            asycdialog.show();
            Thread get_stock_info = new Thread(new Runnable() {

                @Override
                public void run() {
                    try {
                        // "quantity*code" gives the quantity explicitly
                        String barcode_temp = barcode.replace("#", "*");
                        // Worked cases: "3*123" gives q "3.0" and code "123"; "2,5*123" gives
                        // "2.5"; "123" gives "1.0". "3*" splits to one part, so its code is "3".
                        // "*123" fails parsing and only hides the dialog.
                        final String q;
                        JSONObject response = new JSONObject();
                        String[] arrayForQuantity = null;
                        final String finalCode;
                        if (barcode_temp.split("[*]").length > 1) {
                            // q holds the text of a double, so a prefix of "3" becomes "3.0". The
                            // comma is turned into a dot first.
                            q = Double.valueOf(barcode_temp.split("[*]")[0].replace(",", ".")) + "";
                            arrayForQuantity = barcode_temp.split("[*]");
                            finalCode = arrayForQuantity[1];
                        } else {
                            q = "1.0";
                            finalCode = barcode_temp.split("[*]")[0];
                        }

                        // Blocks this worker thread until the lookup task finishes. The second
                        // argument is the setting that selects barcode or catalogue-number lookup.
                        final String resp = new DocumentCheckerGetStockInfoByBarcode(stocks_to_check.this).execute(finalCode, String.valueOf(GlobalSettings.DocumentCheckerSettings.getBarcode_or_katnumber_search())).get();
                        final JSONObject data = new JSONObject(resp);
                        // A non-empty "error" field is checked before stock_id, so a reported
                        // error is shown even when the other fields are present.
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
                            runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    try {
                                        CustomDialogs.showErrorMessage(context, "Стока с баркод " + data.getJSONObject("data").getString("barcode") + " не е намерена.");
                                        txtBarcode.requestFocus();
                                        txtBarcode.selectAll();
                                    } catch (JSONException e) {
                                        e.printStackTrace();
                                    }
                                    asycdialog.hide();
                                }
                            });
                        } else {

                            final long stockId = data.getLong("stock_id");
                            final JSONArray stockIds = data.getJSONArray("stock_ids");
                            final JSONObject barcodeInfo = data.getJSONObject("data");
                            final Double finalQuantityFromBc;
                            // A quantity of exactly 1, from the prefix or the default, gives way
                            // to the quantity in the barcode data. So "1*123" acts like "123",
                            // while "2*123" forces 2.
                            if ((Double.valueOf(q)) == 1.0) {
                                finalQuantityFromBc = barcodeInfo.getDouble("quantity");

                            } else {
                                finalQuantityFromBc = Double.valueOf(q);

                            }
                            // Holds the code's details and the chosen quantity. checkStock then
                            // reads the quantity from it and, in its warnings, the barcode.
                            final barcode_info_doc_check barcode_info_doc_check = new barcode_info_doc_check(barcodeInfo.getString("barcode"), barcodeInfo.getString("partida"), barcodeInfo.getDouble("weight"), barcodeInfo.getDouble("price"), finalQuantityFromBc, barcodeInfo.getString("bestbefore"), barcodeInfo.getBoolean("haveQuantityInBarcode"));

                            runOnUiThread(new Runnable() {
                                @Override
                                public void run() {

                                    // Several stock ids for one code open the chooser. Otherwise
                                    // the single stock_id is checked directly. Either way the
                                    // progress dialog is hidden further on.
                                    if (stockIds.length() > 1) {
                                        openStockList(stockId, stockIds, typeOfSearch, finalCode, finalQuantityFromBc);
                                    } else {

                                        checkStock(barcode_info_doc_check, stockId);
                                    }
                                }
                            });

                        }
                    } catch (Exception ex) {
                        // Any failure, such as a bad quantity prefix, a missing JSON field or a
                        // failed lookup, only hides the progress dialog and shows no message.
                        runOnUiThread(new Runnable() {

                            @Override
                            public void run() {
                                asycdialog.hide();
                            }
                        });

                    }

                }
            });
            get_stock_info.start();
        } catch (Exception e) {
            runOnUiThread(new Runnable() {

                @Override
                public void run() {
                    asycdialog.hide();
                }
            });
        }
    }

    /**
     * Open stock list.
     *
     * @param stock_id     the stock id
     * @param stockIds     the stock ids
     * @param searchType   the search type (0 - barcode, otherwise catalogue number)
     * @param searchCode   the searched code
     * @param quantityFrom the quantity from the barcode
     */
    /*Method to call if we got to choose a single stock from multiple stocks*/
    public void openStockList(final long stock_id, final JSONArray stockIds, int searchType, String searchCode, Double quantityFrom) {

        // Keeps only the returned stocks that are lines of this document with nothing checked yet.
        // The break adds each returned id at most once, even if several lines share it.
        asycdialog.hide();
        final ArrayList<stocks_item> stocks_items = new ArrayList<>();
        for (int i = 0; i < stockIds.length(); i++) {
            for (int k = 0; k < stocksToCheck.size(); k++) {
                try {
                    if (stocksToCheck.get(k).getStock_id() == (stockIds.getJSONObject(i).getLong("id"))
                            && stocksToCheck.get(k).getStock_checked_quantity() == 0) {
                        // Candidate rows are built from the response's id, name, kat_number and
                        // code values. The list adapter displays them.
                        stocks_items.add(new stocks_item(stockIds.getJSONObject(i).getLong("id"), -1, stockIds.getJSONObject(i).getString("name"), 0, 0, "", new JSONArray(), "", 0, stockIds.getJSONObject(i).getString("kat_number"), stockIds.getJSONObject(i).getString("code")));
                        break;
                    }
                } catch (Exception e) {

                }
            }
        }
        Dialog dialog = null;
        View v;
        // One candidate: its price is fetched and it is checked straight away, with no chooser.
        if (stocks_items.size() == 1) {
            try {
                // Blocks the UI thread until the price lookup returns. The warehouse id comes from
                // the client order finisher settings.
                GroupsDataServerB stockToJoin = new getStockInfoById().execute((int) stocks_items.get(0).getStock_id(), GlobalSettings.ClientOrderFinisherSettings.getWarehouseId()).get();
                barcode_info_doc_check barcode_info_doc_check = new barcode_info_doc_check("", "", 0, stockToJoin.getPrice(), quantityFrom, "", false);
                checkStock(barcode_info_doc_check, stocks_items.get(0).getStock_id());


            } catch (Exception e) {
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        Toast.makeText(context, e.getMessage(), Toast.LENGTH_LONG).show();
                    }
                });
            }

        } else if (stocks_items.size() == 0) {
            // With no unchecked candidate, it falls back to the stock_id the lookup returned, with
            // price 0. checkStock then decides whether that id has an open line.
            barcode_info_doc_check barcode_info_doc_check = new barcode_info_doc_check("", "", 0, 0, quantityFrom, "", false);
            checkStock(barcode_info_doc_check, stock_id);
            return;

        } else {
            // Two or more candidates: a list dialog shows them, with the searched code in its
            // title. Picking one fetches its price, checks it and closes the dialog.
            android.app.AlertDialog.Builder builder = new android.app.AlertDialog.Builder(this);
            v = getLayoutInflater().inflate(R.layout.doc_checker_list_view, null);
            v.setMinimumHeight(400);
            ListView lv = v.findViewById(R.id.document_checker_list);
            builder.setView(v);
            TextView title = v.findViewById(R.id.title);
            // searchType 0 gives the barcode wording. Any other value gives the catalogue-number
            // wording.
            title.setText(title.getText() + (searchType == 0 ? " баркод: " : " кат. номер: ") + searchCode);
            dialog = builder.show();

            multipleStocksFoundAdapter multipleStocksFoundAdapter = new multipleStocksFoundAdapter(stocks_to_check.this, R.layout.stock_list_item_with_name_and_code, stocks_items);


            lv.setAdapter(multipleStocksFoundAdapter);

            Dialog finalDialog = dialog;
            lv.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                public void onItemClick(AdapterView<?> parent, final View view, final int position, long id) {
                    try {
                        // The same blocking price lookup as the single-candidate case. On failure
                        // the dialog stays open and a toast shows the error.
                        GroupsDataServerB stockToJoin = new getStockInfoById().execute((int) stocks_items.get(position).getStock_id(), GlobalSettings.ClientOrderFinisherSettings.getWarehouseId()).get();
                        barcode_info_doc_check barcode_info_doc_check = new barcode_info_doc_check("", "", 0, stockToJoin.getPrice(), quantityFrom, "", false);
                        checkStock(barcode_info_doc_check, stocks_items.get(position).getStock_id());
                        finalDialog.dismiss();
                    } catch (Exception e) {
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
     * Gets view by position.
     *
     * @param pos     the pos
     * @param listView the list view
     * @return the view by position
     */
    public static View getViewByPosition(int pos, ListView listView) {
        // Returns the row on screen when pos is visible. Otherwise it asks the adapter for a new
        // view that is not attached to the list. Example: first visible 5 with 4 children covers 5
        // to 8, so pos 7 is child 2 and pos 9 gets a new view.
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
     * Check stock.
     *
     * @param barcode_info_doc_check the barcode info doc check
     * @param stock_id               the stock id
     */
    private void checkStock(barcode_info_doc_check barcode_info_doc_check, long stock_id) {

        // [0] - an unchecked row was found, [1] - only fully checked rows were found
        boolean value_temp[] = {false, false};
        ArrayList<Integer> arrayList = new ArrayList<>();
        int index = 0;
        for (int i = 0; i < stocksToCheck.size(); i++) {
            if (stocksToCheck.get(i).getStock_id() == stock_id) {
                if (stocksToCheck.get(i).getStock_checked_quantity() == stocksToCheck.get(i).getStock_quantity()) {
                    arrayList.add(i);
                    index = i;
                    value_temp[0] = false;
                    value_temp[1] = true;
                } else {
                    arrayList.add(i);

                    value_temp[0] = true;
                    value_temp[1] = false;
                }
                if (arrayList.size() >= 1 && value_temp[1] != true) {
                    index = i;
                    break;
                }
            }
        }

        if (value_temp[0] == true && value_temp[1] == false) {
            // Barcode search type 0 asks for the quantity in a prompt. Any other type adds the
            // code's quantity directly.
            if (GlobalSettings.DocumentCheckerSettings.getBarcodeSearchType() == 0) {

                showItemClickForm(index, stocksToCheck.get(index).getStock_name(), barcode_info_doc_check.getQuantity());

            } else {
                changeStockQuantity(index, barcode_info_doc_check.getQuantity(), barcode_info_doc_check.getHaveQ(), stock_id);
            }
            asycdialog.hide();

            final int itemPosition = index;
            // After the list changes, it scrolls to the row, waits half a second on another
            // thread, then gives the row the focused background and plays the fade twice, since
            // the repeat count is 1.
            stocksInDoc.post(new Runnable() {
                @Override
                public void run() {
                    stocksInDoc.smoothScrollToPosition(itemPosition);
                    new Thread(new Runnable() {
                        @Override
                        public void run() {
                            try {
                                Thread.sleep(500);
                                runOnUiThread(new Runnable() {
                                    @Override
                                    public void run() {
                                        Animation animation = AnimationUtils.loadAnimation(context, android.R.anim.fade_out);
                                        animation.setDuration(600);
                                        animation.setStartOffset(1);
                                        animation.setRepeatCount(1);
                                        getViewByPosition(itemPosition, stocksInDoc).setBackground(getResources().getDrawable(R.drawable.tables_shape_focused));
                                        getViewByPosition(itemPosition, stocksInDoc).startAnimation(animation);
                                    }
                                });
                            } catch (Exception ex) {

                            }
                        }
                    }).start();

                }
            });
        } else if (value_temp[0] == false && value_temp[1] == true) {
            // Every line with this stock is already complete. The warning names the line's stock,
            // and the code stays selected for the next scan.
            asycdialog.hide();
            (new InfoDialog(stocks_to_check.this)).show("Внимание", "Цялото количество от " + stocksToCheck.get(index).getStock_name() + " е проверено вече.", R.drawable.info_48, null);
            asycdialog.hide();
            txtBarcode.selectAll();
        } else {
            // No line matches the stock id. The barcode in the message is empty when the stock
            // came from the chooser, because those paths build the info with "".
            asycdialog.hide();
            (new InfoDialog(stocks_to_check.this)).show("Внимание", "Стока с баркод :" + barcode_info_doc_check.getBarcode() + " не присъства в документа.", R.drawable.info_48, null);
            asycdialog.hide();
            txtBarcode.selectAll();
        }
    }

    /**
     * Change stock quantity.
     *
     * @param position the position
     * @param q        the q
     * @param r        the r
     * @param stock_id the stock id
     */
    public static void changeStockQuantity(int position, double q, boolean r, long stock_id) {

         // Three outcomes: the quantity exactly completes the row, it exceeds what remains, or it
         // adds part of it. The sum is taken in decimal, so amounts added in steps compare exactly.
         // Example: quantity 10, checked 7: q
         // 3 completes the row, q 4 is refused with a warning, and q 2 leaves checked at 9.
         if (workingStocks.get(position).getStock_quantity() == addQuantities(workingStocks.get(position).getStock_checked_quantity(), q)) {
             // Completing a row goes through removeSingleStock, which saves the lines and
             // increments the counter. The partial branch below changes only memory, so partial
             // amounts are stored by a later save.
             removeSingleStock(position, stock_id);
        } else if (workingStocks.get(position).getStock_quantity() < addQuantities(workingStocks.get(position).getStock_checked_quantity(), q)) {
            (new InfoDialog(context)).show("Внимание", "Маркирано е по-голямо количество от това по докуемнта.\nКоличество по документ : " + workingStocks.get(position).getStock_quantity() + "\n" +
                    "Проверено количество : " + workingStocks.get(position).getStock_checked_quantity() + "\nОставащо количество : " + (workingStocks.get(position).getStock_quantity() - workingStocks.get(position).getStock_checked_quantity()) + "\nМаркирано количество: " + q, R.drawable.info_48, null);
            // The typed code stays in the field, selected, so the next scan replaces it.
            txtBarcode.requestFocus();
            txtBarcode.selectAll();
            return;
        }
          else {
            workingStocks.get(position).setStock_checked_quantity(addQuantities(workingStocks.get(position).getStock_checked_quantity(), q));
            txtBarcode.setText("");

        }
        // adapter is the static list adapter set in populateStocks. Refreshing it redraws the
        // changed row.
        adapter.notifyDataSetChanged();

    }

    private static double addQuantities(double a, double b) {
        // BigDecimal.valueOf uses each double's shortest decimal text. So 0.1 plus 0.2 gives
        // exactly 0.3 here, where double addition gives 0.30000000000000004 and would fail the
        // equality test against a quantity of 0.3.
        return BigDecimal.valueOf(a).add(BigDecimal.valueOf(b)).doubleValue();
    }

    /**
     * Remove single stock.
     *
     * @param position the position
     * @param stock_id the stock id
     */
    public static void removeSingleStock(int position, long stock_id) {
        // Sets checked to the full quantity instead of adding to it, then saves, so a completed
        // row is kept after leaving the screen.
        workingStocks.get(position).setStock_checked_quantity(workingStocks.get(position).getStock_quantity());
        saveWorkingStocks();
        txtBarcode.setText("");
        // The counter is read back from the view's text and raised by one. That text must parse as
        // an integer, which countCheckedStoks ensures.
        countCheckedStoks(Integer.parseInt(itemsChecked.getText().toString()) + 1);

        adapter.notifyDataSetChanged();
        // When this was the last open row, checkDocStatus opens the finish screen straight away.
        checkDocStatus();

    }

    private static void saveWorkingStocks() {
        // Writes workingStocks as JSON under "stocks" in the file named by docchekerStoksByDocID.
        // apply queues the write, and commit then writes the same edit synchronously.
        SharedPreferences settings = context.getSharedPreferences(docchekerStoksByDocID, 0);
        SharedPreferences.Editor editor = settings.edit();
        try {

            editor.putString("stocks", String.valueOf(new Gson().toJson(workingStocks)));
            editor.apply();
            editor.commit();
        } catch (Exception ex) {
            Log.d("ERROR", "Document checker - save settings: " + ex.getMessage());
        }

    }

    private void saveProtocolInfoIni() {

        // The instance version of saveWorkingStocks, writing the same key to the same file. Back,
        // the finish button and onBackPressed use it.
        SharedPreferences settings = getSharedPreferences(docchekerStoksByDocID, 0);
        SharedPreferences.Editor editor = settings.edit();
        try {

            editor.putString("stocks", String.valueOf(new Gson().toJson(workingStocks)));
            editor.apply();
            editor.commit();

        } catch (Exception ex) {
            Log.d("ERROR", "Document checker - save settings: " + ex.getMessage());
        }
    }

    private void loadProtocolFromIni() {

        // First Init
        doc_stk_id = getIntent().getLongExtra("DOC_STK_ID", 0L);
        // The document id names the preferences file; for example, id 42 gives
        // "DOCCHECKER_STOCKS_CHECKED_IDS_42". A missing or zero id ends the activity.
        docchekerStoksByDocID = "DOCCHECKER_STOCKS_CHECKED_IDS_" + doc_stk_id;
        //if we have document id open it, else exit activity
        if (doc_stk_id != 0L) {

            SharedPreferences settings = getSharedPreferences(docchekerStoksByDocID, 0);

            //Initialize json array to get stks

            String stocks = settings.getString("stocks", "");

            // Read alongside "stocks". Gson returns null for an empty string, so checkedStockIds
            // becomes null whenever this key is empty.
            String ids = settings.getString("stock_ids", "");
            Gson gson = new Gson();

            TypeToken<ArrayList<stocks_item>> token1 = new TypeToken<ArrayList<stocks_item>>() {
            };


            TypeToken<ArrayList<Long>> token2 = new TypeToken<ArrayList<Long>>() {
            };

            // Saved lines replace the empty list from onCreate only when something was saved.
            // Otherwise the document loads with nothing checked.
            if (stocks.length() > 0) {

                checkedStocks = gson.fromJson(stocks, token1.getType());
                checkedStockIds = gson.fromJson(ids, token2.getType());

            }

            // Runs on both paths above, so a fresh document and a resumed one load the same way.
            getProtocolInfo(doc_stk_id);
        } else {

            finish();

        }

    }

    /**
     * Gets the document info and restores the saved checked quantities.
     *
     * @param doc_stk_id the doc stk id
     */
    public void getProtocolInfo(long doc_stk_id) {

        try {
            // The request asks for the document by its stk id, with doc_number and module both 0.
            JSONObject jsonObject = new JSONObject();
            try {
                jsonObject.put("doc_number", 0);
                jsonObject.put("stk_idnumb", doc_stk_id);
                jsonObject.put("module", 0);

            } catch (JSONException e) {
                e.printStackTrace();
            }

            // Blocks the UI thread until the document task returns. An empty result makes get(0)
            // throw, which ends in the error dialog below.
            List<documents> doc = new DocumentCheckerThread(this).execute(jsonObject).get();

            defaultDocInfo = doc.get(0);


            // A non-empty error is shown in a dialog. Closing it clears the saved lines and
            // returns RESULT_CANCELED with the document.
            if (doc.get(0).getError().length() > 0) {

                InfoDialog dialog = new InfoDialog(this);

                dialog.show(doc.get(0).getError(), "Моля опитайте с друг документ.", R.drawable.info_48, () -> {


                            SharedPreferences settings = getSharedPreferences(docchekerStoksByDocID, 0);
                            SharedPreferences.Editor editor = settings.edit();
                            editor.remove("stocks");
                            editor.commit();
                            Intent returnIntent = new Intent();
                            returnIntent.putExtra("doc_stk", this.doc_stk_id);
                            returnIntent.putExtra("doc", defaultDocInfo);
                            setResult(RESULT_CANCELED, returnIntent);
                            finish();

                        }
                );

            } else {

                stocksInDocCount = doc.get(0).getStock_list().size();
                stocksInDocCountView.setText(String.valueOf(doc.get(0).getStock_list().size()));
                workingStocks = new ArrayList<>();
                workingStocks = doc.get(0).getStock_list();
                int count = 0;
                // Saved lines are matched to fetched lines by position and applied only where the
                // stk ids at that index agree. A saved list longer than the fetched one throws and
                // reaches the error dialog. Example: saved A full and B partial over fetched A and
                // B copies both and counts 1.
                if (checkedStocks != null) {
                    for (int i = 0; i < checkedStocks.size(); i++) {

                        if (workingStocks.get(i).getStk_idnumb() == checkedStocks.get(i).getStk_idnumb()) {


                            workingStocks.get(i).setStock_checked_quantity(checkedStocks.get(i).getStock_checked_quantity());

                            // The quantity also comes from the saved line, so a saved document
                            // quantity replaces the fetched one.
                            workingStocks.get(i).setStock_quantity(checkedStocks.get(i).getStock_quantity());
                            if (workingStocks.get(i).getStock_quantity() == workingStocks.get(i).getStock_checked_quantity()) {
                                count += 1;
                            }
                        }
                    }
                }

                countCheckedStoks(count);
                // A new documents object is built from the fetched one, with workingStocks as its
                // lines. populateStocks takes its lines as stocksToCheck.
                populateStocks(new documents(doc.get(0).getDoc_stk_id(), doc.get(0).getDoc_numb(), doc.get(0).getRazpiska_numb(), doc.get(0).getDoc_selbuy_name(), doc.get(0).getDoc_date(), doc.get(0).getDoc_sum(), doc.get(0).getDoc_type(), doc.get(0).getDoc_type_int(), doc.get(0).getDoc_check(), doc.get(0).getDoc_discloser(), workingStocks, doc.get(0).getError()));

            }
        } catch (final Exception e) {

            CustomDialogs.showErrorMessage(context, e.getMessage());
        }
    }

    public static void countCheckedStoks(int checkedStocks) {

        // Keeps the view's text and itemsCheckedCount equal. removeSingleStock depends on the text
        // parsing back to the same number.
        itemsChecked.setText(String.valueOf(checkedStocks));
        itemsCheckedCount = checkedStocks;

    }

    /**
     * Populate stocks.
     *
     * @param documentData the document data
     */
    public void populateStocks(documents documentData) {

        try {

            // Sets stocksToCheck and the static documentData from the given document. An empty
            // document goes straight to the finish screen, and the header and adapter are then not
            // set.
            stocksToCheck = documentData.getStock_list();
            stocks_to_check.documentData = documentData;
            if (documentData.getStock_list().size() == 0) {
                goTofinishDoc();
            } else {
                DecimalFormat df2 = new DecimalFormat("#");
                String time = documentData.getDoc_date();

                // Also used as part of the shortages protocol title in createProtocol. Example:
                // type "X" with number 57.0 gives "X №: 57".
                documentInfoStr = documentData.getDoc_type()+" №: "+ df2.format(documentData.getDoc_numb());
                documentTypenNumber.setText(documentData.getDoc_type()+" №: "+ df2.format(documentData.getDoc_numb()));

                documentDate.setText(time);


                // Kept in a static field so that changeStockQuantity and removeSingleStock can
                // refresh the list.
                adapter = new docCheckerStocksAdapter(this, R.layout.listview_basic_new5, stocksToCheck, true);
                stocksInDoc.setAdapter(adapter);
                txtBarcode.requestFocus();
                txtBarcode.selectAll();
            }

        } catch (Exception e) {
            // Failures here are only printed. The screen stays up without a list.
            final String data = e.getMessage();
            e.printStackTrace();
        }
    }

    @Override
    public void onBackPressed() {
        // Save the current stocks to the preferences, then exit the activity

        saveProtocolInfoIni();
        // Same outcome as the back button: lines saved and RESULT_OK returned.
        setResult(RESULT_OK);
        finish();
    }

    /**
     * Show item click form.
     *
     * @param position the position
     */
    public static void showItemClickForm(int position, String stock_name, Double quantityFromBc) {
        // The prompt is prefilled with the remaining quantity when the code gave 1, and with the
        // code's quantity otherwise. Example: quantity 10 with 4 checked and "123" scanned shows
        // "6.0"; "5*123" shows "5.0".
        try {
            LayoutInflater li = LayoutInflater.from(context);
            final View promptUserView = li.inflate(R.layout.prompts, null);
            TextView question = promptUserView.findViewById(R.id.textView1);
            question.setText(stock_name + " к-во :");

            android.app.AlertDialog.Builder alertDialogBuilder = new android.app.AlertDialog.Builder(context);
            alertDialogBuilder.setView(promptUserView);
            final EditText userInput = promptUserView.findViewById(R.id.editTextDialogUserInput);

            if (quantityFromBc == 1.0) {
                userInput.setText(stocksToCheck.get(position).getStock_quantity() - stocksToCheck.get(position).getStock_checked_quantity() + "");

            } else {

                userInput.setText(quantityFromBc + "");
            }
            userInput.selectAll();
            userInput.requestFocus();
            userInput.setSelectAllOnFocus(true);

            alertDialogBuilder.setCancelable(false).setPositiveButton("Добави", new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int id) {
                    try {
                        // The row is found by position. The stk id passed here is not used to look
                        // it up. Bad input shows an error, and the dialog is closed either way.
                        changeStockQuantity(position, Double.valueOf(userInput.getText().toString()), false, stocksToCheck.get(position).getStk_idnumb());
                    } catch (NumberFormatException e) {
                        CustomDialogs.showErrorMessage(context, e.getMessage());
                    }
                    dialog.cancel();

                }
            }).setNegativeButton("Откажи", new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int id) {
                    dialog.cancel();
                }
            });
            final android.app.AlertDialog alertDialog = alertDialogBuilder.create();

            // The Enter handler is attached only after the first tap on the field. Until then,
            // only the Add button confirms.
            userInput.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    userInput.selectAll();
                    userInput.setOnKeyListener(new View.OnKeyListener() {
                        @Override
                        public boolean onKey(View v, int keyCode, KeyEvent event) {
                            if (event.getAction() == KeyEvent.ACTION_UP) {
                                if (KeyEvent.KEYCODE_ENTER == event.getKeyCode()) {
                                    try {
                                        changeStockQuantity(position, Double.valueOf(userInput.getText().toString()), false, stocksToCheck.get(position).getStk_idnumb());
                                    } catch (NumberFormatException e) {
                                        CustomDialogs.showErrorMessage(context, e.getMessage());
                                        // On bad input the dialog stays open so the quantity can
                                        // be typed again.
                                        return true;
                                    }
                                    alertDialog.dismiss();
                                    return true;
                                }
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

        } catch (Exception e) {
            CustomDialogs.showErrorMessage(context, e.getMessage());
        }

    }

    @Override
    protected void onResume() {
        super.onResume();
        // Runs on every return to this screen, so a document whose lines are all checked opens the
        // finish screen again.
        checkDocStatus();
    }

    private static void checkDocStatus() {
        try {
            // Counts full rows through itemsCheckedCount rather than scanning the lines. Example:
            // 5 lines with a count of 5 clicks the finish icon, which runs goTofinishDoc.
            if (workingStocks.size() == itemsCheckedCount) {
                goToFinishDocCheck.callOnClick();
            }
        } catch (Exception ex) {
            CustomDialogs.showErrorMessage(context, ex.getMessage());
        }
    }

    /**
     * Required by the interface. No list in this class registers the activity as its item
     * listener.
     */
    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {

    }

}
