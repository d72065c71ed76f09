/*
 * Shows the stocks of the document being checked and lets the user find, re-count and finish them.
 * The stock list, the checked count and the document header live in static fields of
 * Document_checker_doc_info, and this activity reads and changes them. A scanned or typed code
 * goes from onKey through getStockData, which runs a blocking server lookup on a background thread
 * and then scrolls to and highlights the matching row, or opens a chooser when several stocks
 * match. Static members such as context, adapter and finish_doc_icon let the static dialog helpers
 * work, so onCreate and populateStocks must run before any of them. Finishing calls a status task
 * and closes with RESULT_OK, 999 or 666, depending on the path taken.
 */
package com.weltetia.ysandroid.modules.document_checker;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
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
import com.weltetia.ysandroid.application.dialogs.InfoDialog;
import com.weltetia.ysandroid.application.models.GroupsDataServerB;
import com.weltetia.ysandroid.data_types.custom.YsEditText;
import com.weltetia.ysandroid.data_types.global.StockInfoPagedResult;
import com.weltetia.ysandroid.modules.document_checker.adapters.docCheckerStocksAdapter;
import com.weltetia.ysandroid.modules.document_checker.adapters.multipleStocksFoundAdapter;
import com.weltetia.ysandroid.modules.document_checker.classes.documents;
import com.weltetia.ysandroid.modules.document_checker.classes.stocks_item;
import com.weltetia.ysandroid.modules.document_checker.threads.DocumentCheckerDocStatusThread;
import com.weltetia.ysandroid.modules.document_checker.threads.DocumentCheckerGetStockInfoByBarcode;
import com.weltetia.ysandroid.modules.document_checker.threads.getStockInfoById;
import com.weltetia.ysandroid.shared.stocksearch.StockSearchActivity;

import java.text.DecimalFormat;
import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Handles its own clicks and the Enter key through a single onClick and onKey, and tells the
 * source view apart by its id.
 */
public class Document_checker_checked_items_finish extends Activity implements View.OnClickListener, View.OnKeyListener {

    /**
     * Holds the current activity instance from the start of onCreate; every static helper builds
     * its dialogs and reads resources through it.
     */
    public static Context context;
    public ImageView backButton;

    public TextView documentTypenNumber;
    public TextView documentDate;

    public LinearLayout documentMoreInfo;

    /**
     * The static views are reached by static methods such as saveStocksChecked, which turns
     * finish_doc_icon red.
     */
    public static LinearLayout finishDoc;

    public static ListView stocksInDoc;
    public static ImageView finish_doc_icon;

    private static ImageView searchStock;
    public YsEditText txtBarcode;
    /**
     * Comes from the STOCK_IN_DOC extra and is shown only as the "Редове" line of the info dialog.
     */
    public int stocksInDocCount;

    private static LinearLayout searchPanel;
    public long doc_stk_id;
    public String docchekerStoksByDocID;
    /**
     * A nonzero value blocks finishing until every stock is checked, and the value 1 also shows
     * the red finish icon at start.
     */
    public int finishModeInt;
    public int createProcolInt; // 0 - not create, 1 - ask if create
    public ArrayList<Long> checkedIds;

    public static ProgressDialog asycdialog;

    /**
     * Static flag, true once every working stock is counted as checked; any quantity edit clears
     * it through saveStocksChecked. It decides the back-button result and whether finishing is
     * allowed.
     */
    public static boolean isFinished;

    /**
     * Assigned in populateStocks; findStockInView and changeStockQuantity read it, so the list has
     * to be populated before a lookup or an edit happens.
     */
    private static ArrayAdapter adapter;
    private Button search_by_name;
    /**
     * Lets onActivityResult recognise the reply from the name search screen.
     */
    private static final int REQUEST_CODE_ACTIVITY_STOCK_SEARCH = 300;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        Intent intent = getIntent();

        // Set before any view or dialog work because the static helpers and the lookup thread all
        // use this context.
        context = this;

        // The finish mode and protocol setting are read once per creation, so a change to them
        // takes effect when the screen is next opened.
        this.finishModeInt = GlobalSettings.DocumentCheckerSettings.getFinishMode();
        this.createProcolInt = GlobalSettings.DocumentCheckerSettings.getCreateProtocol();
        this.stocksInDocCount = intent.getIntExtra("STOCK_IN_DOC", 0);
        // Starts from the IS_FINISHED extra and can be forced to true further down.
        this.isFinished = intent.getBooleanExtra("IS_FINISHED", false);
        this.checkedIds = new ArrayList<Long>();
        setContentView(R.layout.document_checker_finish_src);
        this.backButton = (ImageView) findViewById(R.id.exit_document_check);
        this.documentTypenNumber = (TextView) findViewById(R.id.document_info_1);
        this.documentDate = (TextView) findViewById(R.id.document_info_2);

        this.documentMoreInfo = (LinearLayout) findViewById(R.id.doc_more_info);

        this.finishDoc = (LinearLayout) findViewById(R.id.show_checked_items);
        this.stocksInDoc = (ListView) findViewById(R.id.document_checker_stock_list);
        this.finish_doc_icon = (ImageView) findViewById(R.id.finish_doc);
        this.searchStock = (ImageView) findViewById(R.id.find_stock);
        this.searchPanel = (LinearLayout) findViewById(R.id.data_collector_search_panel);
        this.txtBarcode = (YsEditText) findViewById(R.id.doc_check_barcode);

        this.search_by_name = (Button) findViewById(R.id.search_by_name);

        this.search_by_name.setOnClickListener(this);
        this.backButton.setOnClickListener(this);
        this.documentMoreInfo.setOnClickListener(this);
        this.finishDoc.setOnClickListener(this);
        this.searchStock.setOnClickListener(this);

        // Search mode 1 means catalog number search; the same flag picks the lookup kind and the
        // wording of the not-found messages.
        if(GlobalSettings.DocumentCheckerSettings.getBarcode_or_katnumber_search() == 1){
            this.txtBarcode.setHint("Каталожен номер");
        }
        this.txtBarcode.setOnClickListener(this);
        this.txtBarcode.setOnKeyListener(this);

        this.txtBarcode.setInputType(0);
        this.txtBarcode.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_NO_SUGGESTIONS);
        this.txtBarcode.addTextChangedListener(new TextWatcher(){
            public void afterTextChanged(Editable s) {
            }
            public void beforeTextChanged(CharSequence s, int start,
                                          int count, int after) {
            }
            // Only the character at the change position is checked. The setText inside re-enters
            // this watcher, but the new text has no '#' at that spot, so it stops after one pass,
            // e.g. typing "3#" leaves "3*". The posted selection moves the cursor to the end once
            // the update is done.
            public void onTextChanged(CharSequence s, int start,
                                      int before, int count) {

                // '#' is typed as the quantity separator, normalize it to '*'
                if (s.length() > 0 && start < s.length() && s.charAt(start) == "#".charAt(0)) {
                    String tmpsCode = s.toString();
                    tmpsCode = tmpsCode.replaceAll("[#]", "*");
                    txtBarcode.setText(tmpsCode);
                    txtBarcode.post(() -> txtBarcode.setSelection(txtBarcode.getText().length()));
                }
            }

        });
        // The check also counts as finished when the checked count equals the number of working
        // stocks, e.g. 12 stocks with 12 checked.
        if(Document_checker_doc_info.workingStocks.size() == Document_checker_doc_info.itemsCheckedCount){
            isFinished = true;
        }
        // Under finish mode 1, the red icon shows that finishing is still blocked.
        if(!this.isFinished && this.finishModeInt == 1){
            this.finish_doc_icon.setImageDrawable(getResources().getDrawable(R.drawable.ic_check_svgrepo_com__1_red));
        }


        // Fills the header and binds the shared stock list to the list view.
        populateStocks(null);
    }

    @Override
    public boolean onKey(View v, int keyCode, KeyEvent keyEvent) {
        if (txtBarcode.getId() == v.getId() && keyEvent.getAction() == KeyEvent.ACTION_UP && KeyEvent.KEYCODE_ENTER == keyEvent.getKeyCode()) {
            String bc;

            if (!txtBarcode.getText().toString().isEmpty()) {
                bc = txtBarcode.getText().toString();
            } else {
                if (keyEvent.getCharacters() != null) {
                    bc = keyEvent.getCharacters();
                    bc = bc.replaceAll("\n","");
                } else {
                    bc = "";
                }
            }

            onBarCodePopulated(bc);

            return true;
        }
        return false;
    }

    /**
     * Common entry for a finished code, used both by the Enter key and by the name search result.
     */
    private void onBarCodePopulated(String bc) {
        getStockData(bc);
    }

    /**
     * The lookup task's get() blocks, so the work runs on a new thread and each UI change goes
     * back through runOnUiThread. Any failure while parsing or looking up ends the attempt with no
     * message.
     */
    private void getStockData(String code) {
        try {
            final String barcode = code;
            new Thread(new Runnable() {
                public void run() {
                    try {
                        Double quantityFromBc = 1.0;
                        String code_serach;

                        // '#' is replaced again here because a code taken from key event
                        // characters never passes through the text watcher.
                        String barcode_edited = barcode.replace("#", "*");

                        JSONObject res = new JSONObject();
                        // "quantity*code" form carries the quantity before the separator
                        String[] splitQuantity = barcode_edited.split("[*]");


                        // A code like "2,5*3800123" gives quantity 2.5 and code "3800123", while
                        // "3800123" alone keeps the quantity at 1.0. Only the first two parts are
                        // read, so "2*3*4" searches for "3". A prefix that is not a number throws
                        // and is caught by the outer handler.
                        if (splitQuantity.length > 1) {
                            quantityFromBc = Double.valueOf(splitQuantity[0].replace(",", "."));
                            code_serach = splitQuantity[1];
                        } else {
                            code_serach = splitQuantity[0];
                        }
                        final Double finalQuantityFromBc = quantityFromBc;

                        // Sends the code and the search mode; get() holds this background thread
                        // until the response string arrives.
                        String s = new DocumentCheckerGetStockInfoByBarcode(context).execute(code_serach, String.valueOf(GlobalSettings.DocumentCheckerSettings.getBarcode_or_katnumber_search())).get();

                        try {
                            JSONObject data = new JSONObject(s);
                            // A non-empty "error" counts as not found. The message repeats the
                            // code echoed in the response's "data" object, and the field is
                            // refocused and selected so the next scan replaces it.
                            String error = data.getString("error");
                            if(error.length()>0){
                                runOnUiThread(new Runnable() {
                                    public void run() {
                                        try {
                                            if(GlobalSettings.DocumentCheckerSettings.getBarcode_or_katnumber_search() == 0) {
                                                new InfoDialog(context).show("Грешка", "Стока с баркод " + data.getJSONObject("data").getString("barcode") + " не е намерена.", R.drawable.error_48, null);
                                            }else {
                                                new InfoDialog(context).show("Грешка", "Стока с каталожен номер " + data.getJSONObject("data").getString("barcode") + " не е намерена.", R.drawable.error_48, null);
                                            }
                                            txtBarcode.requestFocus();
                                            txtBarcode.selectAll();
                                        } catch (JSONException e) {
                                            e.printStackTrace();
                                        }
                                    }
                                });
                                return;
                            }

                            // A stock_id of -1 is handled the same way as an error.
                            if (data.getLong("stock_id") == -1) {
                                runOnUiThread(new Runnable() {
                                    public void run() {
                                        try {
                                            if(GlobalSettings.DocumentCheckerSettings.getBarcode_or_katnumber_search() == 0) {
                                                new InfoDialog(context).show("Грешка", "Стока с баркод " + data.getJSONObject("data").getString("barcode") + " не е намерена.", R.drawable.error_48, null);
                                            }else {
                                                new InfoDialog(context).show("Грешка", "Стока с каталожен номер " + data.getJSONObject("data").getString("barcode") + " не е намерена.", R.drawable.error_48, null);
                                            }
                                            txtBarcode.requestFocus();
                                            txtBarcode.selectAll();
                                        } catch (JSONException e) {
                                            e.printStackTrace();
                                        }
                                    }
                                });
                                return;
                            }

                            long stock_id = data.getLong("stock_id");
                            JSONObject stockData = data.getJSONObject("data");


                            barcode_info_doc_check infoDocCheck = new barcode_info_doc_check(
                                    stockData.getString("barcode"),
                                    stockData.getString("partida"),
                                    stockData.getDouble("weight"),
                                    stockData.getDouble("price"),
                                    finalQuantityFromBc == 1 ? stockData.getDouble("quantity") : finalQuantityFromBc,
                                    stockData.getString("bestbefore"),
                                    stockData.getBoolean("haveQuantityInBarcode")
                                    );

                            // When more than one stock matches, the user chooses from a list;
                            // otherwise the list scrolls straight to stock_id.
                            final JSONArray stockIds = data.getJSONArray("stock_ids");

                            runOnUiThread(new Runnable() {
                                public void run() {
                                    if(stockIds.length() > 1){
                                        openStockList(stockIds, GlobalSettings.DocumentCheckerSettings.getBarcode_or_katnumber_search(), code_serach, finalQuantityFromBc);
                                    }else {
                                        findStockInView(stock_id);
                                    }
                                }
                            });


                        } catch (Exception e) {

                            runOnUiThread(new Runnable() {
                                public void run() {
                                }
                            });
                        }
                    } catch (Exception e){
                        runOnUiThread(new Runnable() {
                            public void run() {
                            }
                        });
                    }

                }
            }).start();
        } catch (Exception e) {
            runOnUiThread(new Runnable() {
                public void run() {
                }
            });
        }
    }

    /**
     * Keeps only the candidates that appear in the working stocks with a nonzero checked quantity.
     * A single survivor is jumped to at once; any other count, zero included, opens the chooser
     * dialog.
     */
    public void openStockList(JSONArray stock_ids, int barcode__or_katnumber_search, String code, Double quantity){

        ArrayList<stocks_item> stocks_items = new ArrayList<>();
        stocks_item tmpItem;

        for(int i = 0;i<stock_ids.length();i++){

            // The break stops the search at the first working stock that matches, so each
            // candidate id is added at most once.
            for(int j = 0;j < Document_checker_doc_info.workingStocks.size();j++) {
                try {
                    if(Document_checker_doc_info.workingStocks.get(j).getStock_id() == stock_ids.getJSONObject(i).getLong("id") && Document_checker_doc_info.workingStocks.get(j).getStock_checked_quantity() != 0){
                        // Only the id, name, catalog number and code come from the server entry;
                        // the other constructor arguments are fixed placeholder values.
                        tmpItem = new stocks_item(
                                stock_ids.getJSONObject(i).getLong("id"),
                                -1, stock_ids.getJSONObject(i).getString("name"),
                                0,
                                0,
                                "",
                                new JSONArray(),
                                "",
                                0.0,
                                stock_ids.getJSONObject(i).getString("kat_number"),
                                stock_ids.getJSONObject(i).getString("code"));

                        stocks_items.add(tmpItem);
                        break;
                    }
                }catch (Exception ignored){
                }

            }
        }

        if(stocks_items.size() == 1){
            findStockInView(stocks_items.get(0).getStock_id());
            return;
        }

        AlertDialog.Builder dialogBuilder = new AlertDialog.Builder(this);
        View dialogView = getLayoutInflater().inflate(R.layout.doc_checker_list_view, null);
        dialogView.setMinimumHeight(400);
        ListView stocksList = (ListView) dialogView.findViewById(R.id.document_checker_list);


        dialogBuilder.setView(dialogView);
        TextView title = dialogView.findViewById(R.id.title);
        // Appends the search kind and the searched code to the layout's title text.
        title.setText(title.getText() + (barcode__or_katnumber_search == 0 ? " баркод: " : " кат. номер: ") + code);
        // Keeps the shown dialog so the item click can dismiss it.
        final AlertDialog ad = dialogBuilder.show();

        stocksList.setAdapter(new multipleStocksFoundAdapter(this, R.layout.stock_list_item_with_name_and_code, stocks_items));

        stocksList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {


                try {
                    // Fetches the chosen stock by id and blocks on the UI thread until it returns.
                    // If this throws, the dialog stays open and no jump happens.
                    GroupsDataServerB obj = new getStockInfoById().execute((int) stocks_items.get(position).getStock_id(), GlobalSettings.ysApp.getSubId()).get();
                    barcode_info_doc_check infoDocCheck = new barcode_info_doc_check(
                            "",
                            "",
                            0,
                            obj.getPrice(),
                            quantity,
                            "",
                            false
                    );

                    // Scrolls to the chosen stock and only then closes the chooser.
                    findStockInView(stocks_items.get(position).getStock_id());

                    ad.dismiss();
                } catch (Exception ignored) {
                }

            }
        });

    }

    /**
     * Scans the adapter linearly for the stock id and posts a smooth scroll to each match. A
     * background thread waits 500 ms for the scroll to settle, then gives the row the focused
     * background and a fade-in that plays twice (one repeat).
     */
    private void findStockInView(long stockId) {
        for(int i = 0; i < adapter.getCount(); i++){
            if(((stocks_item) adapter.getItem(i)).getStock_id() == stockId){
                tmpi = i;
                stocksInDoc.post(new Runnable() {
                    @Override
                    public void run() {
                        stocksInDoc.smoothScrollToPosition(tmpi);
                        // Create and run a Thread to update the UI after a certain timeout
                        new Thread(new Runnable() {
                            public void run() {
                                try {
                                    Thread.sleep(500);  // waits on a background thread for the scroll
                                    runOnUiThread(new Runnable() {
                                        @Override
                                        public void run() {
                                            Animation fadeIn = AnimationUtils.loadAnimation(context, android.R.anim.fade_in);
                                            fadeIn.setDuration(600);
                                            fadeIn.setRepeatCount(1);

                                            // getViewByPosition is called once for the background
                                            // and once for the animation; for a visible row both
                                            // calls return the same child.
                                            Document_checker_checked_items_finish.getViewByPosition(tmpi, stocksInDoc).setBackground(context.getResources().getDrawable(R.drawable.tables_shape_focused));
                                            Document_checker_checked_items_finish.getViewByPosition(tmpi, stocksInDoc).startAnimation(fadeIn);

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
     * Index of the row to scroll to and highlight; findStockInView writes it and its delayed
     * runnables read it.
     */
    private int tmpi;


    @Override
    public void onClick(View view) {
        if(view.getId() == this.search_by_name.getId()) {
            Intent intent = new Intent(this, StockSearchActivity.class);
            intent.putExtra("storeId", GlobalSettings.ysApp.getSubId());
            // The chosen stock comes back through onActivityResult with
            // REQUEST_CODE_ACTIVITY_STOCK_SEARCH.
            this.startActivityForResult(intent, REQUEST_CODE_ACTIVITY_STOCK_SEARCH);
        }else if(view.getId() == this.searchStock.getId()){

            // Toggles the search panel. On opening, the barcode field is focused and selected so
            // the next scan overwrites the old code.
            if(this.searchPanel.getVisibility() == View.GONE){
                this.searchPanel.setVisibility(View.VISIBLE);
                this.txtBarcode.requestFocus();
                this.txtBarcode.selectAll();
            }else {
                this.searchPanel.setVisibility(View.GONE);
            }
        }
        else if (view.getId() == this.backButton.getId()){
            // An unfinished check closes with no explicit result, so the caller gets
            // Activity.RESULT_CANCELED; a finished one returns 666.
            if(!isFinished){
                finish();
            }
            else {

                setResult(666);

                finish();
            }
        }
        else if (view.getId() == this.documentMoreInfo.getId()) {
            // "#" prints the number with no decimals, e.g. 1045.0 becomes "1045", and "0.00"
            // prints sums with two decimals, e.g. 12.5 becomes "12.50", followed by the currency
            // sign.
            DecimalFormat decimalFormat = new DecimalFormat("#");
            DecimalFormat decimalFormatSums = new DecimalFormat("0.00");
            showMessage((Document_checker_doc_info.documentData.getDoc_type() + " №: " + decimalFormat.format(Document_checker_doc_info.documentData.getDoc_numb())),
                    (
                            Document_checker_doc_info.documentData.getDoc_selbuy_name() +
                                    "\n" +
                                    "Дата : " + Document_checker_doc_info.documentData.getDoc_date() +
                                    "\n" +
                                    "Сума : " + decimalFormatSums.format(Document_checker_doc_info.documentData.getDoc_sum()) + GlobalSettings.ysApp.getValutaInfo().Sign +
                                    "\n" +
                                    "Редове : " + this.stocksInDocCount + " бр."
                    ),
                    R.drawable.info_48

            );
        }
        else if (view.getId() == this.finishDoc.getId()) {

            // With finish mode 0 the document can be finished at any time; any other mode needs
            // every stock checked first.
            if (!isFinished && this.finishModeInt != 0){
                showMessage("Внимание", "Трябва да проверите всички стоки, за да приключите проверката на документа.", R.drawable.info_48);
                return;
            }


            androidx.appcompat.app.AlertDialog dialog = new androidx.appcompat.app.AlertDialog.Builder(this)
                    .setTitle("Внимание")
                    .setMessage("Сигурни ли сте, че искате да приключите проверката на документа?")
                    .setPositiveButton("Да", new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {

                            // The protocol question is asked only when the check is unfinished and
                            // createProcolInt is 1: "Да" calls changeStatus(true) and "Не" calls
                            // changeStatus(false). A finished check, or a setting of 0, goes
                            // straight to changeStatus(false).
                            if (createProcolInt != 0 && !isFinished) {

                                if(createProcolInt == 1){
                                    androidx.appcompat.app.AlertDialog protocolDialog = new androidx.appcompat.app.AlertDialog.Builder(context)
                                            .setTitle("Внимание")
                                            .setMessage("Желаете ли да създадете протокол в модул 'Колектор на данни' с непроверените стоки?")
                                            .setPositiveButton("Да", new DialogInterface.OnClickListener() {
                                                @Override
                                                public void onClick(DialogInterface dialog, int which) {
                                                    changeStatus(true);
                                                }
                                            })
                                            .setNegativeButton("Не", new DialogInterface.OnClickListener() {
                                                @Override
                                                public void onClick(DialogInterface dialog, int which) {
                                                    changeStatus(false);
                                                }
                                            })
                                            .setIcon(android.R.drawable.ic_dialog_alert)
                                            .create();

                                    // The window background is set before show() so the dialog
                                    // opens already styled.
                                    protocolDialog.getWindow().setBackgroundDrawableResource(R.drawable.tables_shape);
                                    protocolDialog.show();
                                }

                            }else {
                                changeStatus(false);
                            }
                        }
                    })
                    .setNegativeButton("Не", new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                        }
                    })
                    .setIcon(android.R.drawable.ic_dialog_alert)
                    .create();

            // Same styling as the protocol dialog.
            dialog.getWindow().setBackgroundDrawableResource(R.drawable.tables_shape);
            dialog.show();
        }
    }

    /**
     * Sends the document's doc_stk_id to the status task and blocks until the JSON reply arrives.
     * If "success" is false, an error is shown and the screen stays open. On success it closes
     * with 999 when a protocol was requested and RESULT_OK otherwise. Exceptions are swallowed,
     * which also leaves the screen open.
     */
    public void changeStatus(boolean isFinishedWithProtocol) {
        try {
            String result = new DocumentCheckerDocStatusThread(context).execute(Document_checker_doc_info.documentData.getDoc_stk_id()).get();

            JSONObject res = new JSONObject(result);
            if (!res.getBoolean("success")) {
                    showMessage("Грешка", "Възникна грешка, моля опитайте отново.", R.drawable.error_48);
                return;
            }
            if (isFinishedWithProtocol){
                setResult(999);
                finish();
            } else {
                setResult(Activity.RESULT_OK);
                finish();
            }

        } catch (Exception e) {

        }
    }

    /**
     * Called after each quantity change. It marks the check unfinished, turns the finish icon red,
     * and stores the whole working stock list as Gson JSON under the key "stocks" in the
     * preferences file named by docchekerStoksByDocID.
     */
    private static void saveStocksChecked() {
        isFinished = false;
        finish_doc_icon.setImageDrawable(context.getResources().getDrawable(R.drawable.ic_check_svgrepo_com__1_red));
        SharedPreferences
                sharedPref = context.getSharedPreferences(Document_checker_doc_info.docchekerStoksByDocID, 0);
        SharedPreferences.Editor editor = sharedPref.edit();
        try {
            editor.putString("stocks", String.valueOf(new Gson().toJson(Document_checker_doc_info.workingStocks)));
            // apply() writes in the background while commit() writes synchronously; both store the
            // same edit.
            editor.apply();
            editor.commit();
        } catch (Exception ex) {
            Log.d("ERROR", "Document checker - save settings: " + ex.getMessage());
        }
    }

    /**
     * Builds the header from the shared document data and an adapter over the shared workingStocks
     * list, so changes to that list appear after notifyDataSetChanged. Exceptions are only
     * printed, which leaves the list without an adapter.
     */
    public void populateStocks(documents documet) {
        try {

            DecimalFormat decimalFormat = new DecimalFormat("#");

            String docDate = Document_checker_doc_info.documentData.getDoc_date();

            this.documentTypenNumber.setText(Document_checker_doc_info.documentData.getDoc_type() + " : " + decimalFormat.format(Document_checker_doc_info.documentData.getDoc_numb()));
            this.documentDate.setText(docDate);
            adapter = new docCheckerStocksAdapter(
                    this, R.layout.listview_basic_new5, Document_checker_doc_info.workingStocks, false);


            stocksInDoc.setAdapter((ArrayAdapter) adapter);
        } catch (Exception ex) {

            ex.getMessage();
            ex.printStackTrace();
        }
}

    /**
     * Static dialog for re-counting row i, prefilled with its current checked quantity. Confirm
     * and Enter both check the entry against the stock's quantity before passing it on to
     * changeStockQuantity. The Enter handler is attached only after the user taps the input field.
     */
    public static void showItemClickForm(int i, String name, Double quantity) {
        try {

            View promptsView = LayoutInflater.from(context).inflate(R.layout.prompts, null);
            AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(context);

            alertDialogBuilder.setView(promptsView);
            final TextView textView1 = (TextView) promptsView
                    .findViewById(R.id.textView1);
            textView1.setText(Document_checker_doc_info.workingStocks.get(i).getStock_name());

            final EditText userInput = (EditText) promptsView
                    .findViewById(R.id.editTextDialogUserInput);

            userInput.setText(String.valueOf(Document_checker_doc_info.workingStocks.get(i).getStock_checked_quantity()));
            userInput.selectAll();
            userInput.requestFocus();
            userInput.setSelectAllOnFocus(true);


            userInput.setOnClickListener(new View.OnClickListener() {
                                             @Override
                                             public void onClick(View v) {
                                                 userInput.selectAll();
                                             }
                                         }
            );

            alertDialogBuilder.setCancelable(false)
                    .setPositiveButton("Потвърди",
                            new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int id) {

                                    try {
                                    // With a stock quantity of 5, entering 6 shows a warning and 3
                                    // goes on to changeStockQuantity. Text that is not a number
                                    // throws NumberFormatException and nothing happens.
                                    if(Double.valueOf(userInput.getText().toString()) > Document_checker_doc_info.workingStocks.get(i).getStock_quantity()){
                                        showMessage("Внимание!", "Не може да маркирате по-голямо количество от наличното.", R.drawable.info_48);
                                    }else {
                                        changeStockQuantity(i, Double.valueOf(userInput.getText().toString()), Document_checker_doc_info.workingStocks.get(i).getStk_idnumb());
                                    }
                                    } catch (NumberFormatException ignored) {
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

            userInput.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    userInput.selectAll();
                    userInput.setOnKeyListener(new View.OnKeyListener() {
                                                   @Override
                                                   public boolean onKey(View v, int keyCode, KeyEvent keyEvent) {
                                                       if (keyEvent.getAction() == KeyEvent.ACTION_UP && KeyEvent.KEYCODE_ENTER == keyCode)
                                                       {
                                                           try {
                                                           if(Double.valueOf(userInput.getText().toString()) > Document_checker_doc_info.workingStocks.get(i).getStock_quantity()){
                                                               showMessage("Внимание!", "Не може да маркирате по-голямо количество от наличното.", R.drawable.info_48);
                                                           }else {
                                                               changeStockQuantity(i, Double.valueOf(userInput.getText().toString()), Document_checker_doc_info.workingStocks.get(i).getStk_idnumb());
                                                           }
                                                           } catch (NumberFormatException ignored) {
                                                           }

                                                           // The Enter path closes the dialog whatever the
                                                           // validation result was.
                                                           alertDialog.dismiss();


                                                           return true;
                                                       } else {
                                                           return false;
                                                       }
                                                   }
                                               }
                    );
                }
            });
            alertDialog.setOnShowListener(new DialogInterface.OnShowListener() {
                @Override
                public void onShow(DialogInterface dialog) {

                }
            });
            alertDialog.show();
        } catch (Exception ex) {

        }
    }

    /**
     * Static wrapper around InfoDialog with an empty callback, built on the shared context.
     */
    private static void showMessage(String title, String message, int icon) {
        InfoDialog infoDialog = new InfoDialog(context);
        infoDialog.show(title, message, icon, () -> {

        });
    }

    /**
     * Asks for confirmation only when the new value differs from the current checked quantity; an
     * equal value changes nothing.
     */
    private static void changeStockQuantity(int i, double res, long stk_idnumb){

        if(Document_checker_doc_info.workingStocks.get(i).getStock_checked_quantity() != res){
            new androidx.appcompat.app.AlertDialog.Builder(context)
                    .setTitle("Внимание")
                    .setMessage("Сигурни ли сте, че искате да промените количеството на проверена стока?")
                    .setPositiveButton("Да", new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {


                            // Zero is always stored. A nonzero value above the current checked
                            // quantity shows a warning and returns before saving; any other value
                            // is stored. Saving and refreshing follow only for stored values.
                            if (res == 0) {

                                Document_checker_doc_info.workingStocks.get(i).setStock_checked_quantity(res);
                            } else if (Document_checker_doc_info.workingStocks.get(i).getStock_checked_quantity() < res) {

                                new InfoDialog(Document_checker_checked_items_finish.context).show("Внимание", "Маркирано е по-голямо количество от наличното. " , R.drawable.info_48, null);
                                return;
                            } else {
                                Document_checker_doc_info.workingStocks.get(i).setStock_checked_quantity(res);

                            }
                            saveStocksChecked();
                            adapter.notifyDataSetChanged();

                        }
                    })
                    .setNegativeButton("Не", new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                        }
                    })
                    .setIcon(android.R.drawable.ic_dialog_alert)
                    .show()
            ;
        }


    }


    /**
     * Returns the on-screen child for a visible position, or a new view built by the adapter
     * otherwise. For example, with the first visible position at 10 and 6 children, positions 10
     * to 15 are visible: position 12 maps to child 2, and position 20 is built fresh.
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
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        switch (requestCode) {
            case (REQUEST_CODE_ACTIVITY_STOCK_SEARCH):
                if (resultCode == Activity.RESULT_OK) {
                    // The selected stock's barcode replaces the field text and runs through the
                    // same lookup as a scanned code.
                    StockInfoPagedResult.StockInfo clickedObject = (StockInfoPagedResult.StockInfo) data.getSerializableExtra("clickedStockInfo");
                    this.txtBarcode.setText("");
                    this.txtBarcode.setText(this.txtBarcode.getText().toString() + clickedObject.getBarcode());
                    txtBarcode.setSelection(txtBarcode.getText().length());

                    onBarCodePopulated(txtBarcode.getText().toString());


                }
                break;

        }
    }

    @Override
    protected void onPause() {
        super.onPause();
    }
}
