/*
 * Runs a screen that collects stocks by scanned barcode, catalog number or name search, and then
 * sends them to the server with one new location. Each lookup shows a progress dialog, runs a
 * server task, and waits for its result on a plain background thread, so the UI thread is never
 * blocked; results come back through runOnUiThread. Chosen stocks are appended to a Gson JSON list
 * in SharedPreferences, and getStartedStocks reloads that list into the stocks field and a fresh
 * adapter after every change, so the list survives a restart. The location text is mirrored into
 * newLocation, which initFinish sends with the stocks before the list is cleared.
 */
package com.weltetia.ysandroid.modules.edit_stock_locations;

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

import com.google.android.material.snackbar.Snackbar;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.weltetia.ysandroid.R;
import com.weltetia.ysandroid.application.GlobalFuncs;
import com.weltetia.ysandroid.application.GlobalSettings;
import com.weltetia.ysandroid.application.dialogs.CustomDialogs;
import com.weltetia.ysandroid.application.dialogs.SelectItemDialog;
import com.weltetia.ysandroid.application.models.GroupsDataServerB;
import com.weltetia.ysandroid.data_types.BarcodeData;
import com.weltetia.ysandroid.data_types.global.StockInfoPagedResult;
import com.weltetia.ysandroid.interfaces.DialogEventListener;
import com.weltetia.ysandroid.modules.document_checker.adapters.multipleStocksFoundAdapter;
import com.weltetia.ysandroid.modules.document_checker.classes.stocks_item;
import com.weltetia.ysandroid.modules.document_checker.threads.DocumentCheckerGetStockInfoByBarcode;
import com.weltetia.ysandroid.modules.document_checker.threads.getStockInfoById;
import com.weltetia.ysandroid.modules.edit_stock_locations.adapters.editLocationStockAdapter;
import com.weltetia.ysandroid.modules.edit_stock_locations.threads.changeStocksLocationThread;
import com.weltetia.ysandroid.shared.stocksearch.StockSearchActivity;

import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.concurrent.ExecutionException;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Listens to its own buttons as click listener and to the barcode field as key listener,
 * dispatching both by view id.
 */
public class edit_stock_location_activity extends Activity implements View.OnClickListener, View.OnKeyListener {

    /**
     * Holds this same activity, so the anonymous listeners and background threads can reach it as
     * a Context.
     */
    public  Context                  context;
    private Activity activity;
    private Button edit, restStocks, searchBtnByName;
    private ImageView exitBtn;
    private ImageView settings;
    private ImageView editLocation;
    private ImageView searchBtn;
    private EditText barcodeInput;
    private editLocationStockAdapter       adapter;
    private ListView                       stockList;
    /**
     * Mirrors the text of locationValue through its TextWatcher; an empty value means the stocks'
     * location will be removed.
     */
    private String newLocation;
    private TextView locationValue;
    private LinearLayout actionLayout;
    /**
     * In-memory copy of the persisted list; getStartedStocks replaces the whole object on each
     * reload, so other code must not keep an old reference to it.
     */
    private ArrayList<stocks_item>   stocks = new ArrayList<>();

    /**
     * Static, so it is shared by every instance; hideProgress dismisses whichever dialog was
     * stored here last.
     */
    public static ProgressDialog asycdialog;

    /**
     * Matched in onActivityResult to know that the result came from StockSearchActivity.
     */
    private static final int REQUEST_CODE_ACTIVITY_STOCK_SEARCH  = 300;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        context = this;
        activity = this;
        newLocation = "";
        setContentView(R.layout.edit_stocks_location);

        searchBtnByName        = findViewById(R.id.search_by_name);
        barcodeInput        = findViewById(R.id.stock_barcode_input);

        stockList             = findViewById(R.id.stockList);
        exitBtn              = findViewById(R.id.exit_module);
        edit                = findViewById(R.id.edit);
        restStocks            = findViewById(R.id.restStocks);
        settings             = findViewById(R.id.settings);
        actionLayout         = findViewById(R.id.actionLayout);
        locationValue         = findViewById(R.id.locationValue);
        editLocation         = findViewById(R.id.editLocation);
        searchBtn         = findViewById(R.id.searchBtn);

        // Keeps newLocation in step with the label, including text set by the location dialog and
        // the clear after a successful save.
        locationValue.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence charSequence, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence charSequence, int start, int before, int count) {
                newLocation = charSequence.toString();
            }

            @Override
            public void afterTextChanged(Editable editable) {
            }
        });
        // Handles scanner input typed straight into the barcode field.
        barcodeInput.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence data, int start, int before, int count) {
                // Checks only the first changed character; when it is '#', every '#' in the text
                // is replaced by '*', for example "12#3" becomes "12*3". Calling setText runs this
                // watcher again, but no '#' is left, so it does not loop.
                if (data.length() > 0 && start < data.length()) {
                    if (data.charAt(start) == "#".charAt(0)) {
                        String c = data.toString().replaceAll("[#]", "*");
                        barcodeInput.setText(c);
                        // Posted so that the cursor is moved to the end only after setText has
                        // finished updating the field.
                        barcodeInput.post(()-> barcodeInput.setSelection(barcodeInput.getText().length()));
                    }
                }
                if (data.length() == 0) {
                    GlobalFuncs.hideKeyboard(context);
                }
            }

            @Override
            public void afterTextChanged(Editable s) {
                // A newline marks the end of a scan: it is stripped, which runs the watcher again
                // without one, and then the remaining text is looked up.
                if (s.toString().contains("\n")) {
                    barcodeInput.setText(barcodeInput.getText().toString().replace("\n", ""));
                    String barcodeData = "";
                    if (!barcodeInput.getText().toString().isEmpty()) {
                        barcodeData = barcodeInput.getText().toString();
                    } else {
                        if (barcodeInput.getText()!= null)
                            barcodeData = barcodeInput.getText().toString().replaceAll("\n","");
                    }
                    getStockData(barcodeData);
                }
            }
        });

        // Hidden until getStartedStocks finds at least one saved stock.
        actionLayout.setVisibility(View.GONE);
        locationValue.setOnClickListener(this);
        searchBtnByName.setOnClickListener(this);
        exitBtn.setOnClickListener(this);
        edit.setOnClickListener(this);
        settings.setOnClickListener(this);
        restStocks.setOnClickListener(this);
        editLocation.setOnClickListener(this);
        searchBtn.setOnClickListener(this);
        barcodeInput.setOnKeyListener(this);
        barcodeInput.setSelectAllOnFocus(true);
        // On every focus change, gained or lost, it sets the soft-input state to hidden and then
        // toggles the input method.
        barcodeInput.setOnFocusChangeListener((v, hasFocus) -> {
            getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_HIDDEN);
            InputMethodManager mImm = (InputMethodManager) this.getSystemService(Activity.INPUT_METHOD_SERVICE);
            mImm.toggleSoftInput(InputMethodManager.SHOW_IMPLICIT, 0);
        });
        // The saved list is loaded before the location dialog opens, because the dialog's cancel
        // handler checks stocks.size() to decide whether to leave at once.
        getStartedStocks();
        openLocationDialog();
    }

    /**
     * Runs again on return from the settings screen, so the hint follows the current search type:
     * 0 means barcode, any other value means catalog number. The same value is sent to the server
     * in getStockData.
     */
    @Override
    public void onResume() {
        super.onResume();
        if (GlobalSettings.EditStockLocationSettings.getSearchType()== 0) {
            barcodeInput.setHint("Баркод");
        } else {
            barcodeInput.setHint("Каталожен номер");
        }
    }

    /**
     * Offers the current location text as the only preset item of a SelectItemDialog. OK writes
     * the chosen text into locationValue, which updates newLocation, and returns focus to the
     * barcode field.
     */
    public void openLocationDialog () {
        ArrayList<String> headerData = new ArrayList<>();
        headerData.add(locationValue.getText().toString());
        SelectItemDialog dialog = new SelectItemDialog(context, true);
        dialog.show("Местоположение",
                headerData,
                getString(R.string.ok),
                getString(R.string.action_cancel),
                new DialogEventListener() {
                    @Override
                    public void onPositiveClick(Object selectedItem) {
                        locationValue.setText(selectedItem.toString());
                        barcodeInput.requestFocus();
                        barcodeInput.selectAll();
                    }

                    @Override
                    public void onNegativeClick() {
                        // Cancel acts only while no location has been set: with no saved stocks it
                        // closes the screen; with saved stocks it first asks whether to leave.
                        // With a location already set, cancel leaves everything as it was.
                        if (newLocation.isEmpty()) {
                            if (stocks.size() == 0) {
                                finish();
                            } else {
                                AlertDialog alertDialog = new AlertDialog.Builder(context)
                                        .setTitle("Внимание")
                                        .setMessage("Желаете ли да излезете от модула?")
                                        .setPositiveButton("Да", new DialogInterface.OnClickListener() {
                                            public void onClick(DialogInterface dialog, int which) {
                                                finish();
                                            }
                                        })
                                        .setNegativeButton("Не", new DialogInterface.OnClickListener() {
                                            public void onClick(DialogInterface dialog, int which) {}
                                        })
                                        .setIcon(android.R.drawable.ic_dialog_alert)
                                        .create();
                                alertDialog.getWindow().setBackgroundDrawableResource(R.drawable.tables_shape);
                                alertDialog.show();
                            }
                        }
                    }
                },
                "ново местоположение");
    }

    // Начало работа с изчакани стоки
    // Функция за извличане на списъкаот изчакани стоки
    private void getStartedStocks(){
        // The saved list is kept under key STARTED_STOCKS as a Gson JSON array of stocks_item; a
        // missing key gives "" and therefore an empty list.
        SharedPreferences sharedPrefs = context.getSharedPreferences("EDIT_STOCK_LOCATION",
                Context.MODE_PRIVATE);
        String startedStocksList = sharedPrefs.getString("STARTED_STOCKS", "");
        Gson gson = new Gson();
        Type type = new TypeToken< ArrayList < stocks_item >>() {}.getType();
        if (startedStocksList.length() > 0) {
            stocks = gson.fromJson(startedStocksList, type);
        } else {
            stocks = new ArrayList<>();
        }
        if (stocks.size() > 0)
            actionLayout.setVisibility(View.VISIBLE);
        else
            actionLayout.setVisibility(View.GONE);

        // A new adapter is built on each reload, bound to the newly loaded list.
        adapter = new editLocationStockAdapter(edit_stock_location_activity.this, R.layout.edit_doc_params_doc_list_item, stocks);
        stockList.setAdapter(adapter);
        // When the adapter reports a change, the list is reloaded from SharedPreferences, so what
        // is shown follows the saved data rather than the adapter's own copy.
        adapter.registerDataSetObserver(new DataSetObserver() {
            @Override
            public void onChanged() {
                getStartedStocks();
                super.onChanged();
            }
        });
    }
    // Край работа с изчакани стоки

    //Функция за получаване на данните за артикула
    private void getStockData(String barcode) {
        // The progress dialog is shown first; every exit path below hides it again, either
        // directly or through runOnUiThread.
        showProgress();
        try {
            BarcodeData data = GlobalFuncs.ParseBarcode(barcode);
            // A barcode that GlobalFuncs.ParseBarcode cannot parse ends the lookup silently,
            // without an error message.
            if (data == null) {
                hideProgress();
                return;
            }

            String barcodeValue = data.getBarcode();
            AsyncTask<String, Void, String> getInfo = new DocumentCheckerGetStockInfoByBarcode(context);
            // The search type goes to the server as a string, so the same value is matched as a
            // barcode when it is 0 and as a catalog number otherwise.
            getInfo.execute(barcodeValue, String.valueOf(GlobalSettings.EditStockLocationSettings.getSearchType()));
            // getInfo.get() blocks until the task is done, so it is called on a separate thread
            // instead of the UI thread.
            new Thread(() -> {
            try {
            String result = getInfo.get();
            JSONObject jObject = new JSONObject(result);
            // A non-empty "error" field is turned into an exception, so it reaches the outer catch
            // below and is shown as an error message.
            if (jObject.getString("error").length() > 0) {
                throw new Exception(jObject.getString("error"));
            }
            // A stock_id of -1 means nothing was found. The message is built from data.barcode and
            // is thrown and caught within the same runnable; when that field is missing, the
            // JSONException text is shown instead.
            if (jObject.getLong("stock_id") == -1) {
                runOnUiThread(new Runnable() {
                    public void run() {
                        try {
                            if (GlobalSettings.EditStockLocationSettings.getSearchType() == 0) {
                                throw new Exception("Стока с баркод " +
                                        jObject.getJSONObject("data").getString("barcode") +
                                        " не е намерена.");
                            } else {
                                throw new Exception("Стока с каталожен номер " +
                                        jObject.getJSONObject("data").getString("barcode") +
                                        " не е намерена.");
                            }
                        } catch (JSONException errorJson) {
                            hideProgress();
                            CustomDialogs.showErrorMessage(context, errorJson.getMessage());
                            barcodeInput.setText("");
                            barcodeInput.requestFocus();
                            GlobalFuncs.hideKeyboard(context);
                        } catch (Exception error) {
                            hideProgress();
                            CustomDialogs.showErrorMessage(context, error.getMessage());
                            barcodeInput.setText("");
                            barcodeInput.requestFocus();
                            GlobalFuncs.hideKeyboard(context);
                        }
                    }
                });

            } else {
                // Any other stock_id means one or more matches listed in stock_ids; openStockList
                // decides between adding the stock directly and offering a choice.
                JSONArray stocksItems = jObject.getJSONArray("stock_ids");
                runOnUiThread(() -> {
                openStockList(stocksItems, GlobalSettings.EditStockLocationSettings.getSearchType(), barcodeValue);
                hideProgress();
                });
            }
            } catch (Exception error) {
                runOnUiThread(() -> {
                hideProgress();
                CustomDialogs.showErrorMessage(context, error.getMessage());
                barcodeInput.setText("");
                barcodeInput.requestFocus();
                GlobalFuncs.hideKeyboard(context);
                });
            }
            }).start();
        } catch (Exception error) {
            hideProgress();
            CustomDialogs.showErrorMessage(context, error.getMessage());
            barcodeInput.setText("");
            barcodeInput.requestFocus();
            GlobalFuncs.hideKeyboard(context);
        }
    }

    // Функция за включване на дРоСи (Progress Dialog - ProgressBar) на екрана
    private void showProgress() {
        // A new dialog is created on each call and replaces the static reference; only showing it
        // is posted to the UI thread, so this method is called from the UI thread.
        asycdialog = new ProgressDialog(context);
        asycdialog.setMessage("Моля изчакайте...");
        asycdialog.getWindow().setGravity(Gravity.CENTER_VERTICAL);
        asycdialog.getWindow().setGravity(Gravity.CENTER_HORIZONTAL);
        asycdialog.setCancelable(false);
        runOnUiThread(new Runnable() {
            public void run() {
                asycdialog.show();
            }
        });
    }

    // Функция за изключване на дРоСи (Progress Dialog - ProgressBar) от екрана
    private void hideProgress() {
        // Does nothing when no dialog has been created yet.
        if (asycdialog != null) {
            runOnUiThread(new Runnable() {
                public void run() {
                    asycdialog.dismiss();
                }
            });
        }
    }

    // Функция за показване на списка с намерени стоки при повече от 1 в базата от данни
    public void openStockList(JSONArray stocks, int idx,
                              String err_barcode) {
        // Only id, name, location, kat_number and code come from the server; the remaining
        // constructor arguments are fixed placeholders.
        final ArrayList<stocks_item> stocks_items = new ArrayList<>();
        for (int i = 0; i < stocks.length(); i++) {
            try {
                stocks_items.add(new stocks_item(stocks.getJSONObject(i).getLong("id"), // 0 - Стока ИД
                        -1,
                        stocks.getJSONObject(i).getString("name"),        // 2 - Име на стоката
                        0.00,
                        0.00,
                        stocks.getJSONObject(i).getString("location"),
                        new JSONArray(),
                        "",
                        0.00,
                        stocks.getJSONObject(i).getString("kat_number"),  // 9 - Каталожен номер
                        stocks.getJSONObject(i).getString("code")));     // 10 - Артикулен номер
            } catch (JSONException e) {
                // An element that is missing a field is left out and the others are still listed.
                e.printStackTrace();
            }
        }
        // Exactly one match is added directly; any other count, including zero, opens the chooser
        // list.
        if (stocks_items.size() == 1) {
            addStock(stocks_items.get(0));
        } else {
            android.app.AlertDialog.Builder alertdialogbuilder = new android.app.AlertDialog.Builder(this);
            // Get the layout inflater
            LayoutInflater inflater = this.getLayoutInflater();
            View convertView = inflater.inflate(R.layout.doc_checker_list_view, null);
            convertView.setMinimumHeight(400);
            ListView list = convertView.findViewById(R.id.document_checker_list);
            alertdialogbuilder.setView(convertView);
            TextView title = convertView.findViewById(R.id.title);
            title.setText(title.getText() + (idx == 0 ? " баркод: " : " кат. номер: ") + err_barcode);
            // The dialog is kept so that a tap can close it after the chosen stock has been added.
            final android.app.AlertDialog ad = alertdialogbuilder.show();
            multipleStocksFoundAdapter adapter = new multipleStocksFoundAdapter(this,
                    R.layout.stock_list_item_with_name_and_code, stocks_items);
            list.setAdapter(adapter);
            list.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                @Override
                public void onItemClick(AdapterView<?> arg0, View arg1, int position, long arg3) {
                    try {
                        addStock(stocks_items.get(position));
                        ad.dismiss();
                    } catch (Exception error) {
                        runOnUiThread(new Runnable() {
                            public void run() {
                                Toast.makeText(context, error.getMessage(), Toast.LENGTH_LONG).show();
                            }
                        });
                    }
                }
            });
        }
    }

    // Функция за добавяне на стока в протокола
    private void addStock(stocks_item stock) {
        // A stock the adapter already holds is not saved again; the user only gets a notice naming
        // it.
        if (!adapter.checkStockExists(stock.getStock_id())) {
            saveProtocolToIni(stock);
        } else {
            CustomDialogs.showInfoMessage(context, "Стока :" + stock.getStock_name() + " вече е добавена.");
        }
        // The barcode field is cleared for the next scan whether or not the stock was added.
        runOnUiThread(new Runnable() {
            public void run() {
                barcodeInput.setText("");
                barcodeInput.requestFocus();
                GlobalFuncs.hideKeyboard(context);
            }
        });
    }

    // Функция за нулиране на всички стоки
    private void resetStocks() {
        // Stores an empty JSON array rather than removing the key; getStartedStocks then loads an
        // empty list and hides the action bar.
        SharedPreferences sharedPrefs = getSharedPreferences("EDIT_STOCK_LOCATION", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = sharedPrefs.edit();
        try {
            ArrayList<stocks_item> stocks_items = new ArrayList<>();
            Gson gson = new Gson();
            editor.putString("STARTED_STOCKS", String.valueOf(gson.toJson(stocks_items)));
            editor.apply();
        } catch (Exception error) {
            Log.d("ERROR", "Edit stock location - save settings: " + error.getMessage());
        }
        runOnUiThread(new Runnable() {
            public void run() {
                getStartedStocks();
                barcodeInput.setText("");
            }
        });
    }

    // Функция за записване на стоката в SharedPreferences
    private void saveProtocolToIni(stocks_item stock) {
        // Reads the list from SharedPreferences instead of the stocks field, so it works on
        // whatever was last saved.
        SharedPreferences sharedPrefs = getSharedPreferences("EDIT_STOCK_LOCATION", Context.MODE_PRIVATE);
        String startedStocksList = sharedPrefs.getString("STARTED_STOCKS", "");
        Gson gson = new Gson();
        Type type = new TypeToken< ArrayList < stocks_item >>() {}.getType();
        ArrayList<stocks_item> stocks_items = new ArrayList<>();
        if (startedStocksList.length() > 0) {
            stocks_items = gson.fromJson(startedStocksList, type);
        }
        boolean stockExists = false;
        for (int i = 0; i < stocks_items.size(); i++) {
            // Compares stock ids as primitives, so saving the same id twice leaves a single entry.
            if (stock.getStock_id() == stocks_items.get(i).getStock_id()) {
                stockExists = true;
                break;
            }
        }
        if (!stockExists) {
            stocks_items.add(stock);
        }
        SharedPreferences.Editor editor = sharedPrefs.edit();
        try {
            // apply() updates the in-memory preferences at once and writes them to disk later, so
            // the getStartedStocks call below already sees the new entry.
            editor.putString("STARTED_STOCKS", String.valueOf(gson.toJson(stocks_items)));
            editor.apply();
        } catch (Exception error) {
            Log.d("ERROR", "Edit stock location - save settings: " + error.getMessage());
        }
        runOnUiThread(new Runnable() {
            public void run() {
                // Reloads the list and rebuilds the adapter, then shows a short confirmation
                // naming the stock.
                getStartedStocks();
                Snackbar.make(barcodeInput, "Добавена стока : " +
                                stock.getStock_name(),
                        700).show();
            }
        });
    }
    // Край работа с изчакани стоки

    // Функция за потвърждаване и записване на новото местоположение
    private void initFinish() {
        // An empty newLocation turns the confirmation into a question about removing the location
        // of the selected stocks; otherwise it shows the new location.
        String message = newLocation.isEmpty() ? "Сигурни ли сте, че искате да премахнете местоположението на избраните стоки?" : " Ново местоположение: \n\r -  " + newLocation;
        AlertDialog alertDialog = new AlertDialog.Builder(context)
                .setTitle("Потвърждаване на местоположението")
                .setMessage(message)
                .setPositiveButton("ОК", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        try {
                            // Created here directly rather than through showProgress, because this
                            // code already runs on the UI thread from the button handler.
                            asycdialog = new ProgressDialog(edit_stock_location_activity.this);
                            asycdialog.setMessage("Моля изчакайте...");
                            asycdialog.getWindow().setGravity(Gravity.CENTER_VERTICAL);
                            asycdialog.getWindow().setGravity(Gravity.CENTER_HORIZONTAL);
                            asycdialog.setCancelable(false);
                            asycdialog.show();
                            Thread connectThred = new Thread(new Runnable() {
                                public void run() {
                                    try {
                                        AsyncTask<Object, Void, String> thread = new changeStocksLocationThread(context);
                                        // Runs on the thread pool instead of AsyncTask's default
                                        // serial executor, and get() waits for it on this
                                        // background thread; the whole stocks list and newLocation
                                        // are sent together.
                                        String result = thread.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, stocks, newLocation).get();
                                        JSONObject jObject = new JSONObject(result);
                                        runOnUiThread(new Runnable() {
                                            public void run() {
                                                try {
                                                    asycdialog.dismiss();
                                                    // On a reported failure the list is kept as it is,
                                                    // so the same stocks can be sent again.
                                                    if (!jObject.getBoolean("success")) {
                                                        CustomDialogs.showErrorMessage(context, jObject.getString("error"));
                                                    } else {
                                                        Snackbar.make(searchBtn, "Успешно записани местоположения ", 1200).show();
                                                        // Clearing the label also empties newLocation
                                                        // through its TextWatcher, and resetStocks clears
                                                        // the saved list, so the screen is ready for a new
                                                        // batch.
                                                        locationValue.setText("");
                                                        resetStocks();
                                                    }
                                                } catch (JSONException e) {
                                                    // The progress dialog was already dismissed above,
                                                    // so a malformed response only leaves a stack trace.
                                                    e.printStackTrace();
                                                }
                                            }

                                        });
                                    } catch (Exception error) {
                                        runOnUiThread(new Runnable() {
                                            public void run() {
                                                asycdialog.dismiss();
                                                CustomDialogs.showErrorMessage(context, error.getMessage());
                                            }
                                        });
                                    }
                                }
                            });
                            connectThred.start();
                        } catch (Exception error) {
                            runOnUiThread(new Runnable() {
                                public void run() {
                                    asycdialog.dismiss();
                                    CustomDialogs.showErrorMessage(context, error.getMessage());
                                }
                            });
                        }
                    }
                })
                .setNegativeButton("Откажи", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                    }
                })
                .setIcon(android.R.drawable.ic_dialog_alert)
                .create();
        alertDialog.getWindow().setBackgroundDrawableResource(R.drawable.tables_shape);

        alertDialog.show();
    }

    @Override
    public void onClick(View view) {
        // Searches only when the field is not empty; the lookup follows the same path as a scan.
        if (view.getId() == searchBtn.getId()) {
            if (!barcodeInput.getText().toString().isEmpty()) {
                String barcodeData = barcodeInput.getText().toString();
                getStockData(barcodeData);
            }
        } else if (view.getId() == editLocation.getId() || view.getId() == locationValue.getId()) {
            openLocationDialog();
        } else if (view.getId() == searchBtnByName.getId()) {
            Intent intent = new Intent(this, StockSearchActivity.class);
            // Passes the current store's sub id; the chosen stock comes back through
            // onActivityResult with request code 300.
            intent.putExtra("storeId",  GlobalSettings.ysApp.getSubId());
            startActivityForResult(intent, REQUEST_CODE_ACTIVITY_STOCK_SEARCH);
        } else if (view.getId() == exitBtn.getId()) {
            finish();
        } else if (view.getId() == edit.getId()) {
            // Relies on the stocks field as last reloaded by getStartedStocks.
            if (stocks.size() > 0) {
                initFinish();
            } else {
                CustomDialogs.showInfoMessage(context, "Моля въведете поне една стока.");
            }
        } else if (view.getId() == settings.getId()) {
            Intent intent = new Intent(edit_stock_location_activity.this, edit_stock_location_settings.class);
            startActivity(intent);
        } else if (view.getId() == restStocks.getId()) {
            // Asks for confirmation before resetStocks clears the saved list.
            AlertDialog alertDialog = new AlertDialog.Builder(context)
                    .setTitle("Отказване от всички стоки")
                    .setMessage("Сигурни ли сте, че искате да се откажете от всички стоки?")
                    .setPositiveButton("Да", new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int which) {
                            runOnUiThread(new Runnable() {
                                public void run() {
                                    resetStocks();
                                }
                            });

                        }
                    })
                    .setNegativeButton("Не", new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int which) {
                        }
                    })
                    .setIcon(android.R.drawable.ic_dialog_alert)
                    .create();
            alertDialog.getWindow().setBackgroundDrawableResource(R.drawable.tables_shape);
            alertDialog.show();
        }

    }

    @Override
    public boolean onKey(View view, int i, KeyEvent keyEvent) {
        // Reacts only to Enter being released on the barcode field, and returns true so the key is
        // consumed there.
        if (barcodeInput.getId() == view.getId()) {
            if (keyEvent.getAction() == KeyEvent.ACTION_UP) {

                if (KeyEvent.KEYCODE_ENTER == i) {
                    String barcodeData = "";
                    if (!barcodeInput.getText().toString().isEmpty()) {
                        barcodeData = barcodeInput.getText().toString();
                    } else {
                        // Falls back to the key event's characters, without newlines, when the
                        // field is empty.
                        if (keyEvent.getCharacters() != null)
                            barcodeData = keyEvent.getCharacters().replaceAll("\n", "");
                    }
                    getStockData(barcodeData);
                    return true;
                }
            }
        }
        return false;
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Results with any other request code or resultCode are ignored.
        if (requestCode == REQUEST_CODE_ACTIVITY_STOCK_SEARCH) {
            if (resultCode == RESULT_OK) {
                showProgress();
                // The search screen returns the chosen stock as a serialized StockInfo under
                // "clickedStockInfo".
                StockInfoPagedResult.StockInfo clickedStockInfo = (StockInfoPagedResult.StockInfo) data.getSerializableExtra("clickedStockInfo");

                // This local list shadows the stocks field and only carries the single item passed
                // to addStock.
                final ArrayList<stocks_item> stocks = new ArrayList<>();
                AsyncTask<Integer, Void, GroupsDataServerB> getInfo = new getStockInfoById();
                getInfo.execute(clickedStockInfo.getStockId(),
                        GlobalSettings.ysApp.getSubId());
                new Thread(() -> {
                try {
                    // Blocks this helper thread until getStockInfoById returns the details for the
                    // chosen id and store.
                    GroupsDataServerB stockInfo = getInfo.get();

                    runOnUiThread(() -> {
                    // Name, location and catalog number come from the server, while the id and the
                    // last argument, the barcode, come from the search result.
                    stocks.add(new stocks_item(clickedStockInfo.getStockId(), // 0 - Стока ИД
                            -1,
                            stockInfo.getName(),        // 2 - Име на стоката
                            0.00,
                            0.00,
                            stockInfo.getLocation(),
                            new JSONArray(),
                            "",
                            0.00,
                            stockInfo.getKat_number(),  // 9 - Каталожен номер
                            clickedStockInfo.getBarcode()));


                    addStock(stocks.get(0));
                    hideProgress();
                    GlobalFuncs.hideKeyboard(context);
                    });
                } catch (ExecutionException e) {
                    e.printStackTrace();
                    hideProgress();
                    runOnUiThread(() -> GlobalFuncs.hideKeyboard(context));
                } catch (InterruptedException e) {
                    e.printStackTrace();
                    hideProgress();
                    runOnUiThread(() -> GlobalFuncs.hideKeyboard(context));
                }
                }).start();
            }
        }
    }
}
