/*
 * Screen for checking and accepting the stock rows of one transfer document, chosen from a list
 * passed in the starting Intent. On each resume, getData loads four row lists for the document and
 * shows the buffer list through a stockAdapter. A scanned or searched barcode goes through
 * getStockData on a worker thread, which looks the stock up and then scrolls to and highlights its
 * row with findStockInView. Tapping a row opens a quantity dialog whose value manageBuffFromDialog
 * sends as a difference to manageBuffThread. Clearing the adapter on success makes its observer
 * call getData again, and the finish button closes the document through finishDocumentThread.
 */
package com.weltetia.ysandroid.modules.accept_transfer_stocks;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.DataSetObserver;
import android.os.Bundle;
import android.text.Editable;
import android.text.InputType;
import android.text.TextWatcher;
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

import androidx.appcompat.app.AlertDialog;

import com.weltetia.ysandroid.R;
import com.weltetia.ysandroid.application.GlobalFuncs;
import com.weltetia.ysandroid.application.GlobalSettings;
import com.weltetia.ysandroid.application.dialogs.CustomDialogs;
import com.weltetia.ysandroid.application.dialogs.InfoDialog;
import com.weltetia.ysandroid.application.dialogs.ProgressDialog;
import com.weltetia.ysandroid.application.models.ProxyReturnData;
import com.weltetia.ysandroid.data_types.custom.YsEditText;
import com.weltetia.ysandroid.data_types.global.StockInfoPagedResult;
import com.weltetia.ysandroid.interfaces.DialogEventListener;
import com.weltetia.ysandroid.modules.accept_transfer_stocks.adapters.stockAdapter;
import com.weltetia.ysandroid.modules.accept_transfer_stocks.classes.document_info_accept_trasnfer_stocks;
import com.weltetia.ysandroid.modules.accept_transfer_stocks.classes.stocks_in_doc_accept_transfer_stocks;
import com.weltetia.ysandroid.modules.accept_transfer_stocks.threads.finishDocumentThread;
import com.weltetia.ysandroid.modules.accept_transfer_stocks.threads.getStocksThread;
import com.weltetia.ysandroid.modules.accept_transfer_stocks.threads.manageBuffThread;
import com.weltetia.ysandroid.modules.document_checker.barcode_info_doc_check;
import com.weltetia.ysandroid.modules.document_checker.threads.DocumentCheckerGetStockInfoByBarcode;
import com.weltetia.ysandroid.modules.sale.threads.IManagePosAction;
import com.weltetia.ysandroid.shared.stocksearch.StockSearchActivity;

import java.text.DecimalFormat;
import java.util.ArrayList;

import org.json.JSONException;
import org.json.JSONObject;

public class accept_transfer_stocks_finish_form extends Activity implements View.OnClickListener, View.OnKeyListener {
    /**
     * Static, and set to this activity in onCreate; the static showMessage and every thread
     * callback build their dialogs from it.
     */
    private static Context context;
    private ArrayList<document_info_accept_trasnfer_stocks> docs = new ArrayList<>();
    private document_info_accept_trasnfer_stocks doc;

    private ImageView exitBtn;
    private LinearLayout finishTransfer;
    private LinearLayout documentMoreInfo;
    private ListView stockList;

    /**
     * Filled by getData from index 0 of the loaded data and used only for the row count in the
     * document info message.
     */
    private ArrayList<stocks_in_doc_accept_transfer_stocks> stocks_doc;
    /**
     * Index 1 of the loaded data and the backing list of the adapter, so row positions in
     * stockList are positions in this list.
     */
    private ArrayList<stocks_in_doc_accept_transfer_stocks> stocks_in_buff;
    /**
     * Index 2 of the loaded data; on exit the activity reports RESULT_OK only when this list is
     * empty.
     */
    private ArrayList<stocks_in_doc_accept_transfer_stocks> stocks_left_for_check;
    private ArrayList<stocks_in_doc_accept_transfer_stocks> stocks_found_quantity;
    private ArrayAdapter<stocks_in_doc_accept_transfer_stocks> adapter;
    private ProxyReturnData<ArrayList<ArrayList<stocks_in_doc_accept_transfer_stocks>>> receivedData;
    private ProxyReturnData<String> returnData;
    private ImageView searchBtn;
    private static LinearLayout searchPanel;
    public YsEditText txtBarcode;
    /**
     * Holds the matched row index for the delayed scroll and highlight runnables in
     * findStockInView, which run after the loop has ended.
     */
    private int tmpi;
    private Button search_by_name;
    /**
     * Request code that matches the result of the name search in onActivityResult.
     */
    private static final int REQUEST_CODE_ACTIVITY_STOCK_SEARCH = 300;

    @Override
    protected void onCreate(Bundle savedInstanceState){
        super.onCreate(savedInstanceState);
        context=this;

        docs=this.getIntent().getParcelableArrayListExtra("docss");
        doc=docs.get(getIntent().getIntExtra("position",-1));
        setContentView(R.layout.accept_transfer_stocks_finish_list);
        searchBtn=findViewById(R.id.find_stock);
        stockList = (ListView) findViewById(R.id.stock_list);

        exitBtn = (ImageView) findViewById(R.id.back_click);
        finishTransfer=(LinearLayout) findViewById(R.id.finish_transfer_stocks);
        documentMoreInfo=(LinearLayout) findViewById(R.id.doc_more_info);

        searchPanel=(LinearLayout) findViewById(R.id.data_collector_search_panel);
        txtBarcode = (YsEditText) findViewById(R.id.doc_check_barcode);

        search_by_name =(Button) findViewById(R.id.search_by_name);

        search_by_name.setOnClickListener(this);
        exitBtn.setOnClickListener(this);
        searchBtn.setOnClickListener(this);
        documentMoreInfo.setOnClickListener(this);
        finishTransfer.setOnClickListener(this);
        txtBarcode.setOnClickListener(this);
        txtBarcode.setOnKeyListener(this);
        // The input type is reset to 0 and then set to plain text without suggestions, which keeps
        // the IME from adding its own text to scanned codes.
        txtBarcode.setInputType(0);
        txtBarcode.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_NO_SUGGESTIONS);

        // '#' typed by the scanner is turned into the quantity separator '*'
        txtBarcode.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // Only the character just inserted at start is checked. Replacing every '#' means
                // the setText call, which fires this watcher again, finds no '#' and does not
                // loop. The cursor is moved to the end in a posted runnable so the move happens
                // after the new text is laid out.
                if(s.length()>0){
                    if(start<s.length()){
                        if(s.charAt(start)=="#".charAt(0)){
                            String s1=s.toString().replaceAll("[#]", "*");
                            txtBarcode.setText(s1);
                            txtBarcode.post(() -> txtBarcode.setSelection(txtBarcode.getText().length()));
                        }
                    }
                }
            }

            @Override
            public void afterTextChanged(Editable s) {

            }
        });

        stockList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            public void onItemClick(AdapterView<?> parent, View clickedView,
                                    int position, long id) {
                // The dialog opens with the row's current buffer quantity as its starting value.
                onStockClick(position,-1,"",stocks_in_buff.get(position).getQuantity_in_buffer());
            }
        });

        txtBarcode.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                if(hasFocus){
                    // The keyboard is hidden whenever the barcode field gains focus, so scanner
                    // input is typed into it without the soft keyboard covering the list.
                    GlobalFuncs.hideKeyboard(context);
                }
            }
        });
    }

    /**
     * Only position and q are used; id and text are ignored.
     */
    private void onStockClick(int position, long id, String text, Double q){
        openStockInputForm(stocks_in_buff.get(position),q);
    }

    /**
     * Shows the stock's details and a quantity field prefilled with q and fully selected, so a
     * typed number replaces it. The OK button and the Enter key both pass the typed text to
     * manageBuffFromDialog. The cancel and dismiss listeners put focus back on the barcode field
     * so the next scan lands there.
     */
    private void openStockInputForm(stocks_in_doc_accept_transfer_stocks working_stock, Double q) {
        AlertDialog.Builder builder = new AlertDialog.Builder(context);
        builder.setCancelable(true);

        View view = LayoutInflater.from(context).inflate(R.layout.accept_transfer_stocks_stock_more_info,null);

        builder.setView(view);

        ((TextView)view.findViewById(R.id.stock_name)).setText(working_stock.getName());
        ((TextView)view.findViewById(R.id.BarcodeValue)).setText(working_stock.getBarcode());
        ((TextView)view.findViewById(R.id.katNumber)).setText(working_stock.getKat_number());
        ((TextView)view.findViewById(R.id.locationValue)).setText(working_stock.getLocation());
        ((TextView)view.findViewById(R.id.adressValue)).setText(working_stock.getAddress());
        ((TextView)view.findViewById(R.id.q_in_doc)).setText(String.valueOf(working_stock.getQuantity_in_document()));
        ((TextView)view.findViewById(R.id.q_left)).setText(String.valueOf(working_stock.getQuantity_left()));
        ((TextView)view.findViewById(R.id.q_in_buff)).setText(String.valueOf(working_stock.getQuantity_in_buffer()));

        EditText Qinput= view.findViewById(R.id.q_input);
        Qinput.setText(String.valueOf(q));
        Qinput.selectAll();
        Qinput.requestFocus();
        Qinput.setSelectAllOnFocus(true);
        Qinput.setOnClickListener(c -> Qinput.selectAll());

        builder.setPositiveButton("ОК", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
                manageBuffFromDialog(Qinput.getText().toString(),
                        working_stock);
                GlobalFuncs.hideKeyboard(context);
                GlobalFuncs.hideKeyboard(context);
            }
        });

        builder.setNegativeButton("Откажи", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
                GlobalFuncs.hideKeyboard(context);
                GlobalFuncs.hideKeyboard(context);
            }
        });

        final AlertDialog alert = builder.create();

        Qinput.setOnKeyListener(new View.OnKeyListener() {
            @Override
            public boolean onKey(View v, int keyCode, KeyEvent event) {
                // Enter is handled on key-up only. The dialog is then dismissed by hand, because
                // this path skips the positive button.
                if (event.getAction() == KeyEvent.ACTION_UP &&
                        keyCode == KeyEvent.KEYCODE_ENTER) {
                    manageBuffFromDialog(Qinput.getText().toString(),
                            working_stock);
                    GlobalFuncs.hideKeyboard(context);
                    GlobalFuncs.hideKeyboard(context);
                    alert.dismiss();
                    return true;
                }
                return false;
            }
        });

        alert.setOnShowListener(new DialogInterface.OnShowListener() {
            @Override
            public void onShow(DialogInterface dialog) {
                GlobalFuncs.hideKeyboard(context);
                GlobalFuncs.hideKeyboard(context);
            }
        });

        alert.setOnCancelListener(new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
                GlobalFuncs.hideKeyboard(context);
                GlobalFuncs.hideKeyboard(context);
                txtBarcode.requestFocus();
                txtBarcode.selectAll();
            }
        });

        alert.setOnDismissListener(new DialogInterface.OnDismissListener() {
            @Override
            public void onDismiss(DialogInterface dialog) {
                GlobalFuncs.hideKeyboard(context);
                GlobalFuncs.hideKeyboard(context);
                txtBarcode.requestFocus();
                txtBarcode.selectAll();
            }
        });

        alert.getWindow().setBackgroundDrawableResource(R.drawable.tables_shape);

        alert.show();
    }

    /**
     * Works out the change as the current buffer quantity minus the typed value, with ',' read as
     * '.'. Empty input counts as 0.00, and input that is not a number returns silently. If the
     * typed value equals the buffer quantity, or is zero, q ends up equal to the buffer quantity
     * and the method returns without a call. Otherwise quantity_found becomes typed minus buffer.
     * For example, buffer 5 with input 8 gives q = -3, so found is 3; input 2 gives found -3.
     */
    private void manageBuffFromDialog(String input,stocks_in_doc_accept_transfer_stocks stock) {
        String res = "0.00";

        if(input.length()==0)
            input = res;

        Double q;
        try {
            q = stock.getQuantity_in_buffer()-Double.valueOf(input.replace(",","."));
        } catch (NumberFormatException ex) {
            return;
        }

        if(q==0){
            q = stock.getQuantity_in_buffer();
        }

        if(q.doubleValue()==stock.getQuantity_in_buffer())
            return;

        stock.setQuantity_found(q*-1);

        // The thread result is awaited with get() on the UI thread. On success, clearing the
        // adapter fires the DataSetObserver registered in getData, which reloads all four lists
        // from the server.
        try {
            returnData = new manageBuffThread(new IManagePosAction() {
                @Override
                public void OnSuccess() {
                    adapter.clear();
                    GlobalFuncs.hideKeyboard(context);
                }

                @Override
                public void OnError(String msg) {
                    CustomDialogs.showErrorMessage(context,msg);
                    GlobalFuncs.hideKeyboard(context);
                }
            }, context, stock)
                    .execute(false).get();
        }catch (Exception ex){
        }
    }

    /**
     * Sends the document id and, on success, splits the result into the four lists by index 0 to
     * 3. It then builds a new adapter over the buffer list. OnSuccess reads the field
     * receivedData, so it relies on that field holding this call's result by the time the callback
     * runs.
     */
    private void getData() {
        try {
            JSONObject params=new JSONObject();
            params.put("doc_id",doc.getId());

            receivedData = new getStocksThread(new IManagePosAction() {
                @Override
                public void OnSuccess() {
                    stocks_doc=receivedData.getData().get(0);
                    stocks_in_buff=receivedData.getData().get(1);
                    stocks_left_for_check=receivedData.getData().get(2);
                    stocks_found_quantity=receivedData.getData().get(3);

                    adapter = new stockAdapter(context, R.layout.accept_transfer_stocks_stock_list_item, stocks_in_buff, true);
                    stockList.setAdapter(adapter);

                    // reload the lists whenever the adapter content changes
                    adapter.registerDataSetObserver(new DataSetObserver() {
                        @Override
                        public void onChanged() {
                            getData();
                            super.onChanged();
                        }
                    });
                }

                @Override
                public void OnError(String msg) {
                    CustomDialogs.showErrorMessage(context ,msg);
                }
            },context)
                    .execute(params)
                    .get();
        }catch (Exception ex){
        }
    }

    /**
     * The lookup runs on a plain thread because it waits on DocumentCheckerGetStockInfoByBarcode
     * with get(). Any dialog or view change is posted back with runOnUiThread.
     */
    private void getStockData(String barcode){
        try{
                new Thread(new Runnable() {
                    @Override
                    public void run() {
                        try{
                            String res="";
                            String barcode_ = barcode.replace("#","*");
                            Double Q = 1.0;
                                String barcodeValue = "";

                                // "quantity*barcode" form
                                String[] b = barcode_.split("[*]");

                                if (b.length > 1) {
                                    Q=Double.valueOf(b[0].replace(",","."));
                                    barcodeValue = b[1];
                                } else {
                                    barcodeValue = b[0];
                                }

                            res = new DocumentCheckerGetStockInfoByBarcode(accept_transfer_stocks_finish_form.this)
                                    .execute(barcodeValue, String.valueOf(0)).get();

                                JSONObject data = new JSONObject(res);


                                // A non-empty "error" field ends the lookup with a not-found
                                // dialog. The barcode shown there is taken from the response's
                                // "data" object.
                                if (data.getString("error").length() > 0) {
                                    runOnUiThread(new Runnable() {
                                        @Override
                                        public void run() {
                                            try{
                                                new InfoDialog(accept_transfer_stocks_finish_form.this)
                                                        .show("Грешка", "Стока с баркод " + data.getJSONObject("data").getString("barcode") + " " +
                                                                "не е намерена.", R.drawable.error_48, null);
                                                txtBarcode.requestFocus();
                                                txtBarcode.selectAll();
                                            }catch (JSONException ex){
                                                ex.printStackTrace();
                                            }
                                        }
                                    });
                                    return;
                                }

                                // A stock_id of -1 is also treated as not found and gets the same
                                // message.
                                if (data.getLong("stock_id") == -1L) {
                                    runOnUiThread(new Runnable() {
                                        @Override
                                        public void run() {
                                            runOnUiThread(new Runnable() {
                                                @Override
                                                public void run() {
                                                    try{
                                                        new InfoDialog(accept_transfer_stocks_finish_form.this)
                                                                .show("Грешка", "Стока с баркод " + data.getJSONObject("data").getString("barcode") + " " +
                                                                        "не е намерена.", R.drawable.error_48, null);
                                                        txtBarcode.requestFocus();
                                                        txtBarcode.selectAll();
                                                    }catch (JSONException ex){
                                                        ex.printStackTrace();
                                                    }
                                                }
                                            });
                                        }
                                    });
                                    return;
                                }

                                long stock_id = data.getLong("stock_id");
                                JSONObject stockData = data.getJSONObject("data");

                                barcode_info_doc_check b_info_doc_check;
                                b_info_doc_check = new barcode_info_doc_check(
                                        stockData.getString("barcode"),
                                        stockData.getString("partida"),
                                        stockData.getDouble("weight"),
                                        stockData.getDouble("price"),
                                        Q!=1.0?Q:stockData.getDouble("quantity"),
                                        stockData.getString("bestbefore"),
                                        stockData.getBoolean("haveQuantityInBarcode"));

                                Double quantity = Q!=1.0?Q:stockData.getDouble("quantity");

                                runOnUiThread(new Runnable() {
                                    @Override
                                    public void run() {
                                        try{
                                            // After the row is located, the field is cleared and
                                            // searchBtn.callOnClick() toggles the search panel,
                                            // which hides it if it was open.
                                            findStockInView(stock_id);

                                            txtBarcode.setText("");

                                            searchBtn.callOnClick();

                                        }catch (Exception ex){
                                            CustomDialogs.showErrorMessage(context,ex.getMessage());
                                        }
                                    }
                                });
                        }catch (Exception ex){
                            CustomDialogs.showErrorMessage(context ,ex.getMessage());
                        }
                    }
                }).start();
        }catch (Exception ex){
            CustomDialogs.showErrorMessage(context,ex.getMessage());
        }
    }

    /**
     * Scans the adapter for the first row with the given stock_id. It posts a smooth scroll to
     * that row, then waits 500 ms on a worker thread so scrolling can settle before it highlights
     * the row. The highlight sets the focused background and runs a 600 ms fade-in that repeats
     * once. When no row matches, an info message is shown instead.
     */
    private void findStockInView(long stock_id){
        boolean found = false;

        for (int i=0; i<adapter.getCount(); i++){
            if (adapter.getItem(i).getStock_id()==stock_id){
                tmpi=i;
                found = true;
                // scroll to the row, then highlight it once scrolling has settled
                stockList.post(new Runnable() {
                    @Override
                    public void run() {
                        (stockList).smoothScrollToPosition(tmpi);
                        new Thread(new Runnable() {
                            @Override
                            public void run() {
                                try {
                                    Thread.sleep(500);
                                    runOnUiThread(new Runnable() {
                                        @Override
                                        public void run() {
                                            Animation animation = AnimationUtils.loadAnimation(context, android.R.anim.fade_in);
                                            animation.setDuration(600); // duration in ms
                                            animation.setRepeatCount(1);
                                            getViewByPosition(tmpi,stockList).setBackground(getResources().getDrawable(R.drawable.tables_shape_focused));
                                            getViewByPosition(tmpi,stockList).startAnimation(animation);
                                        }
                                    });
                                }catch (Exception ex){}
                            }
                        }).start();
                    }
                });
                break;
            }
        }

        if(!found)
            showMessage("Внимание", "Стоката не е намерена в списъка.", R.drawable.info_48);
    }

    /**
     * Returns the on-screen child when pos is visible. Otherwise it asks the adapter for a fresh
     * view with no convertView, which is not attached to the list, so changes to it do not show.
     * For example, first visible 10 and 6 children give a last visible position of 15, and pos 12
     * maps to child index 2.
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
     * Closes the document by its id and waits for the thread with get(). On success it returns
     * RESULT_OK to the caller and finishes. On error it hides the progress dialog and shows the
     * message.
     */
    private void finishTrasnfer() {
        try {
            ProxyReturnData<String> data = new finishDocumentThread(new IManagePosAction() {
                @Override
                public void OnSuccess() {
                    setResult(RESULT_OK);
                    finish();
                }

                @Override
                public void OnError(String msg) {
                    ProgressDialog.hide();
                    CustomDialogs.showErrorMessage(context,msg);
                }
            }, context)
                    .execute(doc.getId()).get();
        }catch (Exception ex){
        }
    }

    @Override
    public void onClick(View v){
        // The exit button reports RESULT_OK only when no rows are left to check; otherwise the
        // activity just closes.
        if (v.getId() == exitBtn.getId()){
            if (stocks_left_for_check.size()==0)
                setResult(RESULT_OK);

            finish();
        }
        else if (v.getId() == finishTransfer.getId()) {
            // Finishing the transfer first asks for confirmation and calls finishTrasnfer only on
            // the positive answer.
            CustomDialogs.showQuestionDialog(context, getString(R.string.confirm),
                    "Желаете ли да потвърдите количествата за прехвърляне?", getString(R.string.yes),
                    getString(R.string.no), new DialogEventListener() {
                        @Override
                        public void onPositiveClick(Object object) {
                            finishTrasnfer();
                        }

                        @Override
                        public void onNegativeClick() {}
                    });
        } else if(v.getId() == search_by_name.getId()){
            Intent intent = new Intent(this, StockSearchActivity.class);
            // The search is limited to the current store, and its result comes back in
            // onActivityResult under REQUEST_CODE_ACTIVITY_STOCK_SEARCH.
            intent.putExtra("storeId", GlobalSettings.ysApp.getSubId());
            startActivityForResult(intent, REQUEST_CODE_ACTIVITY_STOCK_SEARCH);
        }else if(v.getId()==searchBtn.getId()) {
            // The search button toggles the barcode panel. Opening it focuses and selects the
            // field so a scan replaces any old text.
            if (searchPanel.getVisibility() == View.GONE) {
                txtBarcode.requestFocus();
                txtBarcode.selectAll();
                searchPanel.setVisibility(View.VISIBLE);
            } else {
                searchPanel.setVisibility(View.GONE);
            }
        }else if (v.getId() == finishTransfer.getId()) {
            finishTrasnfer();
        } else if (v.getId() == documentMoreInfo.getId()) {
            DecimalFormat df = new DecimalFormat("#");
            DecimalFormat dfDecimal = new DecimalFormat("0.00");
            String user = doc.getUser();

            // The summary uses the sizes of the loaded lists: all document rows, rows with a found
            // quantity, and checked rows in the buffer. The sum is formatted with two decimals and
            // the currency sign.
            String additionalData = "От склад : "+this.doc.getWarehouse_name_out()+
                    "\nЗа склад : "+this.doc.getWarehouse_name_int()+
                    "\n\nДата : "+this.doc.getDate() +
                    "\nСума : " + dfDecimal.format( this.doc.getSum() ) + GlobalSettings.ysApp.getValutaInfo().Sign +
                    "\n\nРедове в документа : " + this.stocks_doc.size() + " бр." +
                    "\nПриети редове : " + this.stocks_found_quantity.size() + " бр." +
                    "\nПроверени редове : " + this.stocks_in_buff.size() + " бр." +
                    "\n\nЗабележка : "+this.doc.getNote();

            showMessage(user, additionalData, R.drawable.info_48);
        }
    }

    /**
     * Static, so it uses the static context field rather than an instance.
     */
    private static void showMessage(String title,String msg, int icon){
        InfoDialog infoDialog = new InfoDialog(context);
        infoDialog.show(title,msg, icon, () -> {

        });

    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == REQUEST_CODE_ACTIVITY_STOCK_SEARCH && resultCode == RESULT_OK) {

            // The chosen stock's barcode replaces the field text and goes through the same
            // getStockData lookup as a scan, so a bare barcode uses the server's quantity.
            StockInfoPagedResult.StockInfo stockInfo = (StockInfoPagedResult.StockInfo) data.getSerializableExtra("clickedStockInfo");
            txtBarcode.setText("");

            txtBarcode.setText(txtBarcode.getText().toString()+stockInfo.getBarcode());
            txtBarcode.setSelection(txtBarcode.getText().length());
            getStockData(txtBarcode.getText().toString());
        }
    }

    @Override
    public boolean onKey(View v, int keyCode, KeyEvent event) {
        // Handles Enter on key-up in the barcode field only, and returns true to consume it.
        // Newlines from the scanner are stripped. When the field is empty, the event's characters
        // are used as the barcode instead.
        if (txtBarcode.getId()==v.getId()) {

            if(event.getAction()==KeyEvent.ACTION_UP &&
                    keyCode == KeyEvent.KEYCODE_ENTER){

                txtBarcode.setText(txtBarcode.getText().toString().replace("\n", ""));

                String barcode="";

                if(txtBarcode.getText().toString().isEmpty() == false)
                    barcode = txtBarcode.getText().toString();
                else if(event.getCharacters()!=null)
                    barcode = event.getCharacters().replaceAll("\n","");

                getStockData(barcode);
                return true;
            }
        }
        return false;
    }

    @Override
    protected void onResume(){
        super.onResume();
        getData();
    }
}
