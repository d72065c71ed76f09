/*
 * Runs the checking step of accepting a stock transfer document. onCreate picks the document from
 * the intent's list, and onResume loads its lines through getStocksThread, with the list showing
 * the lines still left to check. A code typed or scanned with a trailing newline, a list tap, or a
 * pick from the stock search screen leads to onStockClick, which opens a quantity dialog. The
 * entered value is written through manageBuffThread, and clearing the adapter on success fires the
 * observer that reloads everything via getData. The finish button opens the finish form with
 * request code 123, whose result either closes this screen or flags the next reload.
 */
package com.weltetia.ysandroid.modules.accept_transfer_stocks;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.DataSetObserver;
import android.graphics.Color;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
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
import com.weltetia.ysandroid.data_types.global.StockInfoPagedResult;
import com.weltetia.ysandroid.modules.accept_transfer_stocks.adapters.stockAdapter;
import com.weltetia.ysandroid.modules.accept_transfer_stocks.classes.document_info_accept_trasnfer_stocks;
import com.weltetia.ysandroid.modules.accept_transfer_stocks.classes.stocks_in_doc_accept_transfer_stocks;
import com.weltetia.ysandroid.modules.accept_transfer_stocks.threads.cancelDocumentThread;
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

public class accept_transfer_stocks_check_form extends Activity implements  View.OnClickListener{
    /**
     * Static, so it is shared with any other instance of this class; it is set in onCreate from
     * the intent list and read by getData, the info panel and the cancel action.
     */
    static document_info_accept_trasnfer_stocks doc;

    /**
     * Index into docs chosen by the caller and passed back unchanged to the finish form; it
     * defaults to -1 when the extra is missing, and docs.get(-1) throws.
     */
    private int docPosition;
    private ImageView exitBtn;
    private Button searchBtn;
    private ListView stockList;
    private EditText stockSearchInput;
    private TextView checkedItemsCount;
    private TextView itemsLeftForCheckCount;
    private ArrayList<document_info_accept_trasnfer_stocks> docs = new ArrayList<>();
    private ProxyReturnData<String> returnData;
    /**
     * Buffered lines, list index 1 of each load; their count fills the checked counter and decides
     * whether the finish form may open.
     */
    private ArrayList<stocks_in_doc_accept_transfer_stocks> stocks_in_buff;
    /**
     * Lines still to check, list index 2; this list backs the adapter, so a tapped row position
     * indexes straight into it.
     */
    private ArrayList<stocks_in_doc_accept_transfer_stocks> stocks_left_for_check;
    /**
     * Already accepted lines, list index 3; only their count is used here.
     */
    private ArrayList<stocks_in_doc_accept_transfer_stocks> stocks_found_quantity;
    /**
     * All document lines, list index 0; this stays null until the first load, which the info panel
     * checks before building its text.
     */
    private ArrayList<stocks_in_doc_accept_transfer_stocks> stocks_doc;
    private ProxyReturnData<ArrayList<ArrayList<stocks_in_doc_accept_transfer_stocks> >> receivedData;
    /**
     * Total shown in the to-check counter; it is computed only while still zero, so later reloads
     * keep the first total.
     */
    private int stocksToCheck = 0;
    /**
     * Set when the finish form returns without RESULT_OK; it makes the next load skip the
     * automatic press of the finish button, and is reset right after.
     */
    private boolean backFromFinishForm = false;
    private ImageView goToFinish;
    private ArrayAdapter<stocks_in_doc_accept_transfer_stocks> adapter;
    /**
     * Static and assigned in onCreate; every dialog, keyboard call and thread task here uses it.
     */
    static Context context;
    private  Button search_by_name;
    private LinearLayout documentMoreInfo;
    /**
     * Request code for the stock search screen; the finish form uses the literal 123 instead.
     */
    private static final int REQUEST_CODE_ACTIVITY_STOCK_SEARCH = 300;

    protected void onCreate(Bundle savedInstanceState) {
      context=this;

        // The whole list is kept, not just the chosen document, because it is forwarded to the
        // finish form.
        docs = getIntent().getParcelableArrayListExtra("docss");
        docPosition = getIntent().getIntExtra("position", -1);
        doc=docs.get(docPosition);
        setContentView(R.layout.accept_transfer_stocks_checking_list);
        // searchBtn and search_by_name both bind the view with id search_by_name, so that view
        // gets the same listener twice, and onClick matches it through search_by_name.
        searchBtn=(Button) findViewById(R.id.search_by_name);
        stockSearchInput=(EditText) findViewById(R.id.search_input);
        stockList=(ListView) findViewById(R.id.stock_list);
        exitBtn=(ImageView) findViewById(R.id.back_click);
        goToFinish=(ImageView) findViewById(R.id.finish_trasnfer);
        checkedItemsCount=(TextView) findViewById(R.id.number_of_items_checked);
        itemsLeftForCheckCount=(TextView) findViewById(R.id.number_of_items_in_doc);
        search_by_name = (Button) findViewById(R.id.search_by_name);
        documentMoreInfo=(LinearLayout) findViewById(R.id.doc_more_info);

        exitBtn.setOnClickListener(this);
        searchBtn.setOnClickListener(this);
        stockSearchInput.setSelectAllOnFocus(true);
        goToFinish.setOnClickListener(this);
        search_by_name.setOnClickListener(this);
        documentMoreInfo.setOnClickListener(this);

        stockSearchInput.requestFocus();
        // Quantity 1.0 makes the dialog prefill the remaining amount instead of a fixed value.
        stockList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {

                onStockClick(position,-1,"",1.0);
                GlobalFuncs.hideKeyboard(context);
            }
        });
        stockSearchInput.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {


                }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // Replaces a just-typed '#' with '*', so input sending '#' still yields the
                // quantity separator, e.g. '3#123' becomes '3*123'. The setText re-enters this
                // watcher, but the new text holds no '#', so it stops there; moving the cursor to
                // the end is posted so it runs after the text settles.
                if (s.length() > 0 && start < s.length() && s.charAt(start)=="#".charAt(0)){

                    String rep= s.toString().replaceAll("[#]", "*");
                    stockSearchInput.setText(rep);
                    stockSearchInput.post(() -> stockSearchInput.setSelection(stockSearchInput.getText().length()));
                    }
                // Emptying the field also closes the keyboard.
                if(s.length()==0)
                    GlobalFuncs.hideKeyboard(context);
            }

            @Override
            public void afterTextChanged(Editable s) {
                // A newline, as sent by a scanner ending with Enter, marks the code complete. The
                // newline is stripped first, which re-enters the watcher with text that no longer
                // triggers; the lookup then starts. An empty field still leads to a lookup with an
                // empty string.
                if(s.toString().contains("\n")) {
                    stockSearchInput.setText(stockSearchInput.getText().toString().replace("\n", ""));
                    String output="";

                    if(!stockSearchInput.getText().toString().isEmpty())
                    output= stockSearchInput.getText().toString();
                    else
                    if(stockSearchInput.getText()!=null)
                        output= stockSearchInput.getText().toString().replaceAll("\n", "");

                    getStockData(output);
                }
            }
        });
        super.onCreate(savedInstanceState);
    }
    /**
     * Resolves the stock by list position when position > -1; otherwise, for barcode lookups, it
     * scans stocks_left_for_check for a matching stock id. A stock not found among the lines left
     * gets the not-in-document error, and focus returns to the search field for the next scan.
     */
    private void onStockClick(int position, long stockId, String barcode, Double quantity) {

        stocks_in_doc_accept_transfer_stocks oneStock=null;
        if(position>-1)
            oneStock=stocks_left_for_check.get(position);
        else
        {
            for (int i = 0; i < stocks_left_for_check.size(); i++) {
                // The first matching line wins if one stock id appears on several lines.
                if(stocks_left_for_check.get(i).getStock_id()==stockId) {
                    oneStock = stocks_left_for_check.get(i);
                    break;
                }
            }

        }
        if(oneStock==null){
            CustomDialogs.showErrorMessage(context,"Стоката с баркод : " + barcode + " не е част от протокола.");
            stockSearchInput.requestFocus();
            stockSearchInput.selectAll();
            return;
        }
        openStockInputForm(oneStock, quantity);
        GlobalFuncs.hideKeyboard(context);
    }
    /**
     * Shows the stock's details and a quantity field in a dialog. Confirming by OK, or by Enter on
     * the field, passes the field text to manageBuffFromDialog.
     */
    private void openStockInputForm(stocks_in_doc_accept_transfer_stocks working_stock,Double quantity) {

            AlertDialog.Builder builder = new AlertDialog.Builder(context);
            builder.setCancelable(true);
            View iceView = LayoutInflater.from(context).inflate(R.layout.accept_transfer_stocks_stock_more_info, null);
            builder.setView(iceView);
            TextView stockName = (TextView) iceView.findViewById(R.id.stock_name);
            stockName.setText(working_stock.getName());
            TextView barcode=(TextView) iceView.findViewById(R.id.BarcodeValue);
            barcode.setText(working_stock.getBarcode());
            TextView katNumber=(TextView) iceView.findViewById(R.id.katNumber);
            katNumber.setText(working_stock.getKat_number());
            TextView location=(TextView) iceView.findViewById(R.id.locationValue);
            location.setText(working_stock.getLocation());
            TextView address=(TextView) iceView.findViewById(R.id.adressValue);
            address.setText(working_stock.getAddress());
            TextView q_in_doc=(TextView) iceView.findViewById(R.id.q_in_doc);
            q_in_doc.setText(String.valueOf(working_stock.getQuantity_in_document()));
            TextView q_left=(TextView) iceView.findViewById(R.id.q_left);
            q_left.setText(String.valueOf(working_stock.getQuantity_left()));
            TextView q_in_buff=(TextView) iceView.findViewById(R.id.q_in_buff);
            q_in_buff.setText(String.valueOf(working_stock.getQuantity_in_buffer()));
            EditText Qinput=(EditText) iceView.findViewById(R.id.q_input);
            // A quantity above 1, from a prefix or the barcode data, is prefilled as is. Otherwise
            // the field offers quantity left minus quantity in buffer, e.g. 10 left with 3
            // buffered gives 7.0. So an explicit quantity of exactly 1 also falls back to that
            // remainder.
            if(quantity>1)
                Qinput.setText(String.valueOf(quantity));
            else
                Qinput.setText(String.valueOf(working_stock.getQuantity_left()-working_stock.getQuantity_in_buffer()));

            Qinput.selectAll();
            Qinput.requestFocus();
            Qinput.setSelectAllOnFocus(true);
            Qinput.setOnClickListener(v -> Qinput.selectAll() );

        // Set up the buttons
        builder.setPositiveButton("ОК", new DialogInterface.OnClickListener() {

            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
                manageBuffFromDialog(Qinput.getText().toString(),working_stock);
                GlobalFuncs.hideKeyboard(context);
            }

        });
        builder.setNegativeButton("Откажи", new DialogInterface.OnClickListener() {

            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
                GlobalFuncs.hideKeyboard(Qinput,context);
                GlobalFuncs.hideKeyboard(context);
            }
        });
        // The dialog is created before the key listener is set so the Enter handler can dismiss
        // it.
        final AlertDialog alert = builder.create();

            Qinput.setOnKeyListener(new View.OnKeyListener() {
               @Override
               public boolean onKey(View v, int keyCode, KeyEvent event) {
                   // Reacts on key release only, so one Enter press saves once; returning true
                   // keeps the Enter from reaching the field.
                   if (event.getAction() == KeyEvent.ACTION_UP) {
                       if (keyCode == KeyEvent.KEYCODE_ENTER) {
                           manageBuffFromDialog(Qinput.getText().toString(),working_stock);
                           alert.dismiss();
                           GlobalFuncs.hideKeyboard(context);
                           GlobalFuncs.hideKeyboard(context);
                           return true;
                       }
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
        // Both cancel and dismiss put focus back on the search field with its text selected, so
        // the next scan replaces the old code.
        alert.setOnCancelListener(new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
                GlobalFuncs.hideKeyboard(context);
                GlobalFuncs.hideKeyboard(context);
                stockSearchInput.requestFocus();
                stockSearchInput.selectAll();
            }
        });
            alert.setOnDismissListener(new DialogInterface.OnDismissListener() {
                @Override
                public void onDismiss(DialogInterface dialog) {
                    GlobalFuncs.hideKeyboard(context);
                    GlobalFuncs.hideKeyboard(context);
                    stockSearchInput.requestFocus();
                    stockSearchInput.selectAll();
                }
            });
        alert.getWindow().setBackgroundDrawableResource(R.drawable.tables_shape);
        alert.show();

    }
    /**
     * Empty input counts as 0.00, and a decimal comma is accepted, e.g. '2,5' becomes 2.5.
     * Unparsable text shows the parse message and nothing is sent. The value is stored on the
     * stock object before the write, so it stays set even if the write fails.
     */
    private void manageBuffFromDialog(String text, stocks_in_doc_accept_transfer_stocks working_stock){
        String output=text.length() == 0 ? "0.00" : text.replace(",", ".");
        try {
            working_stock.setQuantity_found(Double.valueOf(output));
        } catch (NumberFormatException e) {
            CustomDialogs.showErrorMessage(context, e.getMessage());
            return;
        }

        try {
            // Waits on get() for the buffer write. On success, clearing the adapter notifies the
            // observer registered in getData, which reloads all four lists and rebuilds the list.
            // On error, the search field gets focus again.
            returnData = (ProxyReturnData<String>) new manageBuffThread(new IManagePosAction(){

                @Override
                public void OnSuccess() {
                    accept_transfer_stocks_check_form.this.adapter.clear();
                    GlobalFuncs.hideKeyboard(context);
                }
                @Override
                public void OnError(String errorMessage) {
                    CustomDialogs.showErrorMessage(context, errorMessage);
                    GlobalFuncs.hideKeyboard(context );
                    stockSearchInput.requestFocus();
                    stockSearchInput.selectAll();
                }

            },context,working_stock).execute(false).get();
        }
        catch (Exception e) {

        }
    }
    /**
     * Runs the lookup on a new thread because it waits on the barcode task; every dialog or view
     * change is posted back with runOnUiThread.
     */
    private void getStockData(String stockBarcode) {
        try {
            Thread thread = new Thread(new Runnable() {
                @Override
                public void run() {
                    try {
                        Double quantity=1.0;

                    // "<quantity>*<barcode>" carries a quantity prefix
                    String searchBarcode =stockBarcode.replace("#", "*");
                    JSONObject barcodeInfo = new JSONObject();
                    String[] spl = searchBarcode.split("[*]");


                    // Example: '3*4801234' gives quantity 3.0 and code 4801234, while '4801234'
                    // keeps quantity 1.0. Text after a second '*' is dropped, and a non-numeric
                    // prefix throws and ends in the catch at the bottom.
                    if (spl.length > 1) {
                        quantity = Double.valueOf(spl[0].replace(",", "."));
                        searchBarcode = spl[1];
                }else{
                    searchBarcode = spl[0];
                }

                // The second argument is sent as '0'. The reply is read as JSON holding an 'error'
                // text, a 'stock_id' and a 'data' object.
                String getStockInfo = new DocumentCheckerGetStockInfoByBarcode(accept_transfer_stocks_check_form.this).execute(searchBarcode, String.valueOf(0)).get();
                        JSONObject getStockInfoJSON = new JSONObject(getStockInfo);
                        if(getStockInfoJSON.getString("error").length()>0){
                        final String error = getStockInfoJSON.getString("error");
                        runOnUiThread(() -> CustomDialogs.showErrorMessage(context, error));
                        return;
                }
                        else {
                        long stock_id = getStockInfoJSON.getLong("stock_id");
                        // A stock_id of -1 means the code matched no stock, and the message uses
                        // the barcode echoed in data. The inner runOnUiThread is already on the UI
                        // thread, so it runs at once.
                        if (stock_id == -1) {
                        runOnUiThread(new Runnable() {
                                  @Override
                                  public void run() {
                                  runOnUiThread(new Runnable() {
                                            @Override
                                            public void run() {
                                            try {
                                            CustomDialogs.showErrorMessage(context,"Стока с баркод " + getStockInfoJSON.getJSONObject("data").getString("barcode") + " не е намерена.");
                                            stockSearchInput.requestFocus();
                                            stockSearchInput.selectAll();
                                            } catch (JSONException e) {
                                            e.printStackTrace();
                                            }
                                            }
                                            });
                                  }
                                  });



                        return;
                        }
                        JSONObject data = getStockInfoJSON.getJSONObject("data");
                        // A quantity of exactly 1 counts as no prefix, so the quantity from the
                        // reply data is used instead; any other prefix value overrides it.
                        barcode_info_doc_check oneBarcodeInList = new barcode_info_doc_check(data.getString("barcode"), data.getString("partida"), data.getDouble("weight"), data.getDouble("price"), quantity==1?data.getDouble("quantity"):quantity, data.getString("bestbefore"), data.getBoolean("haveQuantityInBarcode"));
                                final Double qFromBCFinal =(quantity==1?data.getDouble("quantity"):quantity);
                                 // stock_id and the final quantity are effectively final, so the
                                 // UI runnable can capture them; onStockClick then matches the id
                                 // against the lines left.
                                 runOnUiThread(new Runnable() {
                                   @Override
                                   public void run() {
                                   try {
                                    onStockClick(-1, stock_id, getStockInfoJSON.getJSONObject("data").getString("barcode"), qFromBCFinal);
                                    } catch (Exception e) {
                                    CustomDialogs.showErrorMessage(context, e.getMessage());
                                   }
                                   }
                                  });


                        }
                    }catch (Exception e){
                        // Any failure in splitting, parsing, the lookup or JSON reading ends here
                        // and is shown on the UI thread.
                        runOnUiThread(() -> CustomDialogs.showErrorMessage(context, e.getMessage()));
                    }
                    }
            });
            thread.start();
        } catch (Exception e) {
            CustomDialogs.showErrorMessage(context, e.getMessage());
        }
    }
    /**
     * Loads the document's lines by doc_id and waits on get(). It runs on every onResume and after
     * each successful buffer write, through the adapter observer.
     */
    private void getData(){
        try {
            JSONObject dataToSend=new JSONObject();
            dataToSend.put("doc_id", doc.getId());
            receivedData = (ProxyReturnData<ArrayList<ArrayList<stocks_in_doc_accept_transfer_stocks>>>) new getStocksThread(new IManagePosAction() {


                @Override
                public void OnSuccess() {

                        // The reply holds four lists in fixed order: all lines, buffered lines,
                        // lines left, and lines already accepted.
                        stocks_doc = receivedData.getData().get(0);
                        stocks_in_buff = receivedData.getData().get(1);
                        stocks_left_for_check = receivedData.getData().get(2);
                        stocks_found_quantity = receivedData.getData().get(3);

                    // With nothing left to check, the finish button is pressed in code, except on
                    // the reload after backing out of the finish form. If the buffer is also empty,
                    // this only shows the "nothing checked" message.
                    if(stocks_left_for_check.size()==0 && !backFromFinishForm)
                    {
                        goToFinish.callOnClick();
                        return;

                    }
                    // Reset after one use, so only the first reload after backing out of the
                    // finish form skips the automatic finish.
                    backFromFinishForm = false;
                    // Example: 12 lines with 4 accepted gives 8. If all 12 were accepted, the
                    // result is 0 and the count of lines left is used instead.
                    if(stocksToCheck==0)
                        stocksToCheck=stocks_doc.size()-stocks_found_quantity.size();
                    if(stocksToCheck==0)
                        stocksToCheck=stocks_left_for_check.size();
                    // Each load makes a new adapter and registers the observer on it, so a clear()
                    // on the current adapter starts the next load.
                    adapter = new stockAdapter(context, R.layout.accept_transfer_stocks_stock_list_item, stocks_left_for_check, false);
                    checkedItemsCount.setText(String.valueOf(stocks_in_buff.size()));
                    itemsLeftForCheckCount.setText(String.valueOf(stocksToCheck));

                    // The counter is yellow while buffered lines do not exceed the total to check,
                    // and white once they do.
                    if (stocks_in_buff.size() <= stocksToCheck)
                        checkedItemsCount.setTextColor(Color.YELLOW);
                    else
                        checkedItemsCount.setTextColor(Color.WHITE);

                    stockList.setAdapter(adapter);
                    adapter.registerDataSetObserver(new DataSetObserver() {
                        @Override
                        public void onChanged() {
                            getData();
                            GlobalFuncs.hideKeyboard(context);
                            super.onChanged();

                        }
                    });
                    GlobalFuncs.hideKeyboard(context);
                }
                @Override
                public void OnError(String errorMessage) {
                    CustomDialogs.showErrorMessage(context, errorMessage);
                    GlobalFuncs.hideKeyboard(context);
                }
            },context).execute(dataToSend).get();

        }
        catch (Exception e){

        }
    }

    /**
     * A stock picked in the search screen goes through the same barcode lookup as a scan. A
     * request code of 123 with RESULT_OK means the finish form completed, so this form closes too;
     * otherwise the user backed out of it and stays here.
     */
    public void onActivityResult(int requestCode, int resultCode, Intent data) {

        if (requestCode == REQUEST_CODE_ACTIVITY_STOCK_SEARCH) {

            if (resultCode == Activity.RESULT_OK) {

                StockInfoPagedResult.StockInfo clickedStockInfo = (StockInfoPagedResult.StockInfo) data.getSerializableExtra("clickedStockInfo");
                // Clearing first leaves only the picked barcode in the field. Without a newline
                // the text watcher starts no lookup, so the lookup is started here directly.
                stockSearchInput.setText("");
                stockSearchInput.setText(stockSearchInput.getText().toString()+clickedStockInfo.getBarcode());
                stockSearchInput.setSelection(stockSearchInput.getText().length());
                getStockData(stockSearchInput.getText().toString());
            }
        }
        else  if (requestCode == 123) {

            // onActivityResult runs before onResume, so the flag is already set when onResume
            // reloads and skips the automatic finish.
            if (resultCode == Activity.RESULT_OK) {
                finish();
            }
            else
                backFromFinishForm = true;
        }
    }

    @Override
    public void onClick(View v) {
        // Exit just finishes this screen.
        if(v.getId()==exitBtn.getId())
        finish();
        else
        if(v.getId()==search_by_name.getId())
        {
            Intent startStockSearch = new Intent(this, StockSearchActivity.class);
            // The search screen gets the current store id and returns the picked stock under
            // 'clickedStockInfo'.
            startStockSearch.putExtra("storeId", GlobalSettings.ysApp.getSubId());
            startActivityForResult(startStockSearch, REQUEST_CODE_ACTIVITY_STOCK_SEARCH);
        }
        else
        if(v.getId()==documentMoreInfo.getId()){
            DecimalFormat formatter_zero=new DecimalFormat("#");
            DecimalFormat formatter=new DecimalFormat("0.00");

            // Nothing is shown until the first load has filled stocks_doc; the sum uses two
            // decimals, e.g. 12.5 shows as 12.50.
            if(stocks_doc==null)
                return;
            // This info dialog is the only place that offers the button to cancel the whole
            // document.
            showMessage(doc.getUser(),
                    "От склад : " + doc.getWarehouse_name_out() + "\nЗа склад : " + doc.getWarehouse_name_int()
                            + "\n\n" + "Дата : " + doc.getDate() + "\nСума : " + formatter.format(doc.getSum()) + GlobalSettings.ysApp.getValutaInfo().Sign
                            + "\n\n" + "Редове в документа : " + stocks_doc.size() + " бр." + "\nПриети редове : " + stocks_found_quantity.size() + " бр."
                            + "\nПроверени редове : " + stocks_in_buff.size() + " бр."
                            + "\n\nЗабележка : " + doc.getNote(),
                     R.drawable.info_48,true);
        }
        else
        if(v.getId()==goToFinish.getId()) {

            // The finish form opens only with at least one buffered line, and it receives the same
            // document list and position.
            if(stocks_in_buff==null || stocks_in_buff.size()==0)
            showMessage("Внимание","Няма проверени стоки." ,R.drawable.info_48,false);


            else {
                Intent i = new Intent(context, accept_transfer_stocks_finish_form.class);
                i.putParcelableArrayListExtra("docss", docs);
                i.putExtra("position", docPosition);
                startActivityForResult(i, 123);
            }
        }

    }

    /**
     * Builds an info dialog with an empty positive action. When showDissapproveButton is true, it
     * adds a button that asks for confirmation, then cancels the document by id and closes this
     * screen on success.
     */
    private void showMessage(String title, String message, int icon,boolean showDissapproveButton) {
        android.app.AlertDialog.Builder a_builder = new InfoDialog(context).CreateDialog(message, title, () -> {});
        a_builder.setIcon(icon);
        if(showDissapproveButton==true) {
            a_builder.setNegativeButton("Отказване от документа", (dialog, which) -> {
                final AlertDialog alert2 = new AlertDialog.Builder(context)
                        .setTitle("Отказване от документа")
                        .setMessage("Сигурни ли сте, че искате да се откажете от избрания документ?")
                        .setPositiveButton("Да", new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int which) {

                                try {
                                    // Waits on get() for the cancel; on error the progress dialog
                                    // is hidden before the message shows.
                                    ProxyReturnData<String> cancelData=(ProxyReturnData<String>) new cancelDocumentThread(new IManagePosAction() {
                                        @Override
                                        public void OnSuccess() {

                                           finish();
                                        }
                                        @Override
                                        public void OnError(String errorMessage) {
                                            ProgressDialog.hide();
                                            CustomDialogs.showErrorMessage(context, errorMessage);
                                        }
                                    },context).execute(doc.getId()).get();

                                }catch (Exception e) {

                                }
                            }
                        })
                        .setNegativeButton("Не", new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int which) {

                            }
                        })
                        .setIcon(android.R.drawable.ic_dialog_alert).create();
                alert2.getWindow().setBackgroundDrawableResource(R.drawable.tables_shape);
                alert2.show();
            });
        }
        android.app.AlertDialog alertDialog = a_builder.create();
        alertDialog.getWindow().setBackgroundDrawableResource(R.drawable.tables_shape);
        alertDialog.show();
        // The message view exists only after show(), so its text size is set last.
        TextView diaView = (TextView) alertDialog.findViewById(android.R.id.message);
        diaView.setTextSize(19);
    }
    @Override
    protected void onResume(){
        // Loads on every resume, which covers the first start after onCreate and each return from
        // the search and finish screens.
        super.onResume();
            getData();
        GlobalFuncs.hideKeyboard(context);
    }
}
