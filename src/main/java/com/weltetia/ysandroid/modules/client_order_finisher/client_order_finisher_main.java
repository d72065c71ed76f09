/*
 * Shows the unfinished client orders in a list and keeps it current by polling. looperGetDocs
 * starts a background loop that calls getOrders, sleeps 2500 ms and repeats while working is true,
 * and looperStopDocs clears that flag from onPause, onDestroy or after an error. getOrders sends
 * the last seen document and change ids, and only when the server reports a change does it advance
 * them and rebuild the list adapter on the UI thread. Opening an order starts
 * client_order_finisher_stock_checker with request 124. Its result either saves the edit list and
 * moves on to the sale buffer and finish screens, or sends the order id with 0 to
 * setIzpylniavaSeFromUser and refreshes the list.
 */
package com.weltetia.ysandroid.modules.client_order_finisher;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.DataSetObserver;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.RotateAnimation;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.weltetia.ysandroid.R;
import com.weltetia.ysandroid.application.GlobalSettings;
import com.weltetia.ysandroid.application.dialogs.CustomDialogs;
import com.weltetia.ysandroid.global_threads.IPrePosActions;
import com.weltetia.ysandroid.modules.client_order_finisher.adapters.clientOrderDocsAdppter;
import com.weltetia.ysandroid.modules.client_order_finisher.classes.unfinished_orders_response;
import com.weltetia.ysandroid.modules.client_order_finisher.threads.getUnfinishedClientOrders;
import com.weltetia.ysandroid.modules.client_order_finisher.threads.setIzpylniavaSeFromUser;
import com.weltetia.ysandroid.modules.document_checker.classes.documents;
import com.weltetia.ysandroid.modules.sale.BufferRefresh;
import com.weltetia.ysandroid.modules.sale.SellData;
import com.weltetia.ysandroid.modules.sale.TableData;
import com.weltetia.ysandroid.modules.sale.sell_buff_src;
import com.weltetia.ysandroid.modules.sale.sell_finish_src;
import com.weltetia.ysandroid.modules.sale.threads.IManagePosAction;

import java.util.ArrayList;
import java.util.concurrent.atomic.AtomicBoolean;

import org.json.JSONException;
import org.json.JSONObject;

public class client_order_finisher_main extends Activity implements View.OnClickListener, View.OnKeyListener {
    private Context context;
    private clientOrderDocsAdppter adapter;
    private LinearLayout searchBtn;
    private ListView docsList;
    /**
     * Starts empty and is replaced in onCreate by the "docs" intent extra, then replaced again by
     * each changed polling response; the search button searches whichever list is current.
     */
    private ArrayList<documents> docs = new ArrayList<>();
    private ImageView exitDocChecker, settingsBtn, revealSearch, refreshData;
    private LinearLayout searchPanel;
    private TextView unfinished_orders;
    private final int isAllowedModule = -1;
    public static ProgressDialog asycdialog;
    private com.weltetia.ysandroid.application.dialogs.ProgressDialog progressDialog;
    unfinished_orders_response receivedData;
    private EditText documentNumberEdit;
    /**
     * Shared between the UI thread and the polling thread; the loop checks it only before each
     * getOrders call, so clearing it stops polling after the current request and sleep finish.
     */
    public AtomicBoolean working = new AtomicBoolean(true);
    /**
     * Cursors sent with each request so the server can report changes since the last response;
     * both start at 0, which asks for the full list, and advance only when a response has a
     * change.
     */
    private long last_doc_id = 0;
    private long last_gen_id = 0;
    private Thread thread;
    /**
     * Also used as the refresh icon's rotation duration, so one full turn matches one sleep
     * between polls.
     */
    private final int sleeptime = 2500;

    private final Runnable runnable = new Runnable() {
        @Override
        public void run() {
            // An interrupt during the sleep is only printed, and the loop goes on as long as
            // working is still true.
            while (working.get()) {
                getOrders();
                try {
                    Thread.sleep(sleeptime);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
            }
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        progressDialog = new com.weltetia.ysandroid.application.dialogs.ProgressDialog(context);
        context = this;
        Intent intent = getIntent();
        // getParcelableArrayListExtra returns null when the extra is absent; the search loop uses
        // this list until the first changed poll replaces it.
        docs = intent.getParcelableArrayListExtra("docs");

        setContentView(R.layout.client_order_fisniher_main);
        searchBtn = (LinearLayout) findViewById(R.id.doc_finde_protocol_select_btn);
        docsList = (ListView) findViewById(R.id.statedDocsList);
        exitDocChecker = (ImageView) findViewById(R.id.exit_document_check);
        settingsBtn = (ImageView) findViewById(R.id.checkerSettings);
        documentNumberEdit = (EditText) findViewById(R.id.document_number_protocol_select_edit);
        revealSearch = (ImageView) findViewById(R.id.reveal_search);
        searchPanel = (LinearLayout) findViewById(R.id.search_panel);
        refreshData = findViewById(R.id.refresh_data);
        unfinished_orders = findViewById(R.id.unfinished_orders);

        documentNumberEdit.setSelectAllOnFocus(true);
        documentNumberEdit.setOnKeyListener(this);
        revealSearch.setOnClickListener(this);
        refreshData.setOnClickListener(this);
        searchBtn.setOnClickListener(this);
        exitDocChecker.setOnClickListener(this);
        settingsBtn.setOnClickListener(this);

        // Keeps the keyboard hidden when the screen opens and starts with the search panel
        // collapsed.
        getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_HIDDEN);
        InputMethodManager imm = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
        imm.toggleSoftInput(InputMethodManager.SHOW_IMPLICIT, 0);
        searchPanel.setVisibility(View.GONE);

    }

    @Override
    public void onClick(View v) {
        if(v.getId() == searchBtn.getId()){
            // Search parses the typed text as a Double and opens the stock checker for the first
            // order whose number matches; later matches are ignored.
            if(documentNumberEdit.getText().toString().length() > 0){
                for(int i=0;i< docs.size();i++){
                    if(docs.get(i).getDoc_numb() == Double.valueOf(String.valueOf(documentNumberEdit.getText()))){
                        Intent intent = new Intent(client_order_finisher_main.this, client_order_finisher_stock_checker.class);
                        intent.putExtra("DOC_STK_ID", docs.get(i).getDoc_stk_id());
                        startActivityForResult(intent, 124);
                        break;
                    }
                }
            }
        } else if (v.getId() == exitDocChecker.getId()) {
            setResult(RESULT_CANCELED);
            finish();
        } else if (v.getId() == settingsBtn.getId()) {
            Intent intentSettings = new Intent(client_order_finisher_main.this, client_order_finisher_settings.class);
            startActivity(intentSettings);
        } else if(v.getId() == revealSearch.getId()){
            // A rotation of 90 marks the collapsed panel and 270 the expanded one; looperGetDocs
            // also resets it to 90.
            if(searchPanel.getVisibility() == View.VISIBLE){

                revealSearch.setRotation(90);
                searchPanel.setVisibility(View.GONE);
            } else {
                revealSearch.setRotation(270);
                searchPanel.setVisibility(View.VISIBLE);
            }
        } else if(v.getId() == refreshData.getId()){
            // Refresh restarts polling, or reuses the loop if it is still running.
            looperGetDocs();
        }
    }

    @Override
    public boolean onKey(View view, int i, KeyEvent keyEvent) {
        // Returning false leaves every key event to the view's default handling.
        return false;
    }

    /**
     * Restarts polling. notifyDataSetChanged also fires the adapter observer, which runs getOrders
     * on a worker thread.
     */
    @Override
    public void onResume() {
        super.onResume();
        looperGetDocs();
        if(adapter!=null) {
            adapter.getStartedOrderChecks();
            adapter.notifyDataSetChanged();
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        looperStopDocs();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        looperStopDocs();
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Request 124 is the stock checker opened from a search or a list tap.
        if (requestCode == 124) {
            if (resultCode == RESULT_OK) {
                if (data != null) {
                    documents doc = null;
                    doc = data.getParcelableExtra("doc");
                    int pay_type = data.getIntExtra("pay_type", 0);
                    // working_doc_id falls back to 0 when missing; it names a per-document
                    // preferences file, for example id 57 gives
                    // "CLIENT_ORDER_FINISHER_WORKING_DOC_ID_57".
                    long working_doc_id = data.getLongExtra("working_doc_id", 0);

                    String settings = "CLIENT_ORDER_FINISHER_WORKING_DOC_ID_" + working_doc_id;
                    SharedPreferences mPrefs = context.getSharedPreferences(settings, MODE_PRIVATE);
                    SharedPreferences.Editor editor = mPrefs.edit();
                    try {
                        // Saves the current sale table's doc edit list under EDIT_DOCS; a failure
                        // is only logged, and the redirect below still runs.
                        editor.putString("EDIT_DOCS", SellData.getTableInfo().getDoc_edit_list());
                        editor.apply();
                        editor.commit();
                    } catch (Exception e){
                        Log.d("ERROR", "Document checker - save settings: " + e.getMessage());
                    }
                    redirectToBuffer(doc, pay_type, String.valueOf(doc.getDoc_stk_id()));
                }
            } else if (resultCode == RESULT_CANCELED) {
                // A cancel with a document sends that document's id with 0 to
                // setIzpylniavaSeFromUser; the waiting and refresh run on a separate thread so the
                // UI thread is not blocked.
                if (data != null) {
                    documents doc = null;
                    doc = data.getParcelableExtra("doc");
                    try {
                        // get() waits on a worker thread until the call finishes. An empty
                        // response string counts as success.
                        final documents canceled = doc;
                        final setIzpylniavaSeFromUser task = new setIzpylniavaSeFromUser(context);
                        task.execute(doc.getDoc_stk_id(), 0L);
                        new Thread(() -> {
                        try {
                        String res = task.get();
                        if(res.isEmpty()){
                            String settings = "CLIENT_ORDER_FINISHER_STOCKS_CHECKED_IDS_" + canceled.getDoc_stk_id();
                            SharedPreferences mPrefs = context.getSharedPreferences(settings, MODE_PRIVATE);
                            SharedPreferences.Editor editor = mPrefs.edit();
                            // commit writes synchronously, which is fine here because this runs on
                            // the worker thread; it clears the saved stock ids for this order
                            // only.
                            editor.remove("stocks").commit();
                            getOrders();
                            runOnUiThread(() -> {
                            if(adapter!=null) {
                                adapter.getStartedOrderChecks();
                                // notifyDataSetChanged also fires the adapter observer, which
                                // starts one more getOrders on its own thread.
                                adapter.notifyDataSetChanged();
                            }
                            });
                        }
                        } catch (Exception e){
                            runOnUiThread(() -> CustomDialogs.showInfoMessage(client_order_finisher_main.this, e.getMessage()));
                        }
                        }).start();
                    } catch (Exception e){
                        CustomDialogs.showInfoMessage(client_order_finisher_main.this, e.getMessage());
                    }
                }
            }
        } else if(requestCode == 105){
            if(resultCode == RESULT_CANCELED){
                Intent intent = new Intent(client_order_finisher_main.this, sell_buff_src.class);
                intent.putExtra("requestCode", 0);
                intent.putExtra("getTableName", GlobalSettings.ClientOrderFinisherSettings.getKasaName());
                intent.putExtra("geTableId", GlobalSettings.ClientOrderFinisherSettings.getKasaId());
                intent.putExtra("getHandlerId", GlobalSettings.ysApp.getLogin_UserId());
                startActivityForResult(intent, 106);
            }
        }
    }

    /**
     * Runs on the polling thread, and on worker threads from onActivityResult and the adapter
     * observer. get() blocks whichever thread calls it.
     */
    public void getOrders(){
        // Cleared first, so if the request fails before a response arrives, the reads below throw
        // and the outer catch reports the error and stops polling.
        receivedData = null;
        JSONObject jo = new JSONObject();

        try {
            // Every request asks for "30" under date_of_orders together with the two cursors.
            jo.put("date_of_orders", "30");
            jo.put("last_doc_id", last_doc_id);
            jo.put("gen_doc_change_id", last_gen_id);

        } catch (JSONException e) {
            e.printStackTrace();
        }
        try {
            receivedData = new getUnfinishedClientOrders(client_order_finisher_main.this).execute(jo).get();
            // The posted runnables read this call's own response, which a later call cannot reset.
            final unfinished_orders_response response = receivedData;
            // There are three outcomes: a non-empty error shows a dialog and stops polling; a
            // change advances the cursors and rebuilds the list; otherwise nothing changes on
            // screen.
            if (!receivedData.getError().isEmpty()) {
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        CustomDialogs.showErrorMessage(client_order_finisher_main.this, response.getError());
                        looperStopDocs();
                    }
                });
            } else if(receivedData.isHas_change()) {
                // The cursors advance on the calling thread before the UI update is posted, so the
                // next poll already asks only for changes after this response.
                last_doc_id = receivedData.getLast_doc_id();
                last_gen_id = receivedData.getGen_doc_change_id();
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        // The whole list, count label and adapter are replaced on each change
                        // instead of being merged, so any item state held by the old adapter is
                        // dropped.
                        docs = response.getData();
                        unfinished_orders.setText(String.valueOf(docs.size()));
                        adapter = new clientOrderDocsAdppter(client_order_finisher_main.this, R.layout.client_order_doc_list_item, docs);
                        // Each notifyDataSetChanged on this adapter starts a new thread running
                        // getOrders, for example from onResume or after a cancelled order.
                        adapter.registerDataSetObserver(new DataSetObserver() {
                            @Override
                            public void onChanged() {
                                new Thread(client_order_finisher_main.this::getOrders).start();
                            }
                        });
                        docsList.setAdapter(adapter);
                        docsList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                            @Override
                            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                                try {
                                    Intent intent = new Intent(client_order_finisher_main.this, client_order_finisher_stock_checker.class);
                                    intent.putExtra("SELBUY_NAME", docs.get(position).getDoc_selbuy_name());
                                    // IZPYLNAVASE is true when the order's assigned user id equals
                                    // the logged-in user's id. Any exception while building this
                                    // intent is caught, and the tap then does nothing.
                                    intent.putExtra("IZPYLNAVASE", docs.get(position).getIZPYLNIAVASE_OT_USER_ID().intValue() == GlobalSettings.ysApp.getLogin_UserId());
                                    intent.putExtra("DOC_STK_ID", docs.get(position).getDoc_stk_id());
                                    intent.putExtra("DOC_NUMBER", docs.get(position).getDoc_numb());
                                    intent.putExtra("DOC_DATE", docs.get(position).getDoc_date());
                                    startActivityForResult(intent, 124);
                                } catch (Exception e) {

                                }
                            }
                        });
                    }
                });}
        } catch (Exception e) {
            // Any failure in the request or its handling is shown on the UI thread and stops
            // polling until looperGetDocs runs again.
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    CustomDialogs.showErrorMessage(client_order_finisher_main.this, e.getMessage());
                    looperStopDocs();
                }
            });
        }
    }

    /**
     * Sets working to true and starts a thread only when none exists or the previous one has
     * terminated. A loop that is still sleeping after a stop is therefore reused, not duplicated.
     */
    public void looperGetDocs(){
        working.set(true);
        if(thread == null){
            thread = new Thread(runnable);
            thread.start();
        }

        if(thread.getState() == Thread.State.TERMINATED) {
            thread = new Thread(runnable);
            thread.start();
        }
        revealSearch.setRotation(90);
        searchPanel.setVisibility(View.GONE);
    }

    /**
     * Does nothing if polling never started; it does not interrupt the thread, so the loop ends
     * after its current request and sleep.
     */
    public void looperStopDocs(){
        if(thread!= null) {
            working.set(false);
            // working was just cleared, so this always takes the branch that clears the refresh
            // animation.
            setRefreshDataAnimation(working.get());
        }
    }

    public void setRefreshDataAnimation(boolean isStarted){
        if(isStarted) {
            // One full turn around the icon's centre, repeated forever until cleared.
            RotateAnimation rotateAnimation = new RotateAnimation(0, 360, Animation.RELATIVE_TO_SELF, 0.5f, Animation.RELATIVE_TO_SELF, 0.5f);
            rotateAnimation.setDuration(sleeptime);
            rotateAnimation.setRepeatCount(Animation.INFINITE);
            refreshData.setAnimation(rotateAnimation);
        } else {
            refreshData.clearAnimation();
        }
    }

    /**
     * Shows a progress dialog, stores a new sale table for the configured kasa, user, document
     * sum, pay type and document id in SellData, then runs BufferRefresh for that kasa on the
     * thread pool.
     */
    private void redirectToBuffer(documents doc, int pay_type, String doc_stk_id){
        new Thread(new Runnable() {
            @Override
            public void run() {
                client_order_finisher_main.this.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        com.weltetia.ysandroid.application.dialogs.ProgressDialog.show(client_order_finisher_main.this, "Синхронизиране ...");
                    }
                });
            }
        }).start();
        // SellData's table info must be set before BufferRefresh runs and before sell_finish_src
        // opens.
        SellData.setTableInfo(new TableData(context, GlobalSettings.ClientOrderFinisherSettings.getKasaId(), GlobalSettings.ClientOrderFinisherSettings.getKasaName(), GlobalSettings.ysApp.getLogin_UserId(), doc.getDoc_sum(), pay_type, doc_stk_id));
        BufferRefresh refreshBufferTask = new BufferRefresh(new IManagePosAction() {
            @Override
            public void OnSuccess() {
                // hide is called once directly and once posted to the main looper, so the dialog
                // is also hidden on the UI thread whichever thread calls OnSuccess.
                com.weltetia.ysandroid.application.dialogs.ProgressDialog.hide();
                new Handler(Looper.getMainLooper()).post(() -> {
                    com.weltetia.ysandroid.application.dialogs.ProgressDialog.hide();
                });
                Intent intent = new Intent(client_order_finisher_main.this, sell_finish_src.class);
                // The finish screen reports back under request 105, handled in onActivityResult.
                startActivityForResult(intent, 105);
            }

            @Override
            public void OnError(String error) {
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        CustomDialogs.showErrorMessage(client_order_finisher_main.this, error);
                        com.weltetia.ysandroid.application.dialogs.ProgressDialog.hide();
                    }
                });
            }
        }, new IPrePosActions() {
            // The pre, post and error actions do nothing here; results and errors are handled
            // through the IManagePosAction callbacks above.
            @Override
            public void PreAction() {

            }

            @Override
            public void PostAction(Object result) {

            }

            @Override
            public void ErrorAction(String errorMessage) {

            }
        }, this);
        refreshBufferTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, GlobalSettings.ClientOrderFinisherSettings.getKasaId());
    }
}
