/*
 * Shows and edits the open bill of the table held in SellData.getTableInfo(): a list of buffer
 * rows, a running total, a lock icon, a client marker and the table name. Every server reload goes
 * through globalRefresh, which runs BufferRefresh for the table id. By default it then updates the
 * lock icon and calls localRefresh, which refills the adapter from the cached buffer and can keep
 * only rows whose state is 0. Goods added by barcode, stock search or the quantity screen all go
 * through addStockToBasket. Printing, pre-pay receipts and finishing the document go through
 * MedialPrint and its MedialPrintDocument task. Observer, event and table subscriptions are
 * attached in onResume and detached in onPause, while the message receiver lives from onCreate to
 * onDestroy.
 */
package com.weltetia.ysandroid.modules.sale;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.database.DataSetObserver;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.weltetia.ysandroid.ClientsListActivity;
import com.weltetia.ysandroid.EmenuOrders;
import com.weltetia.ysandroid.IntegerChangeListener;
import com.weltetia.ysandroid.MethodProxy;
import com.weltetia.ysandroid.R;
import com.weltetia.ysandroid.RestaurantOrderMonitors;
import com.weltetia.ysandroid.YsList;
import com.weltetia.ysandroid.application.GlobalFuncs;
import com.weltetia.ysandroid.application.GlobalSettings;
import com.weltetia.ysandroid.application.dialogs.CustomDialogs;
import com.weltetia.ysandroid.application.dialogs.InfoDialog;
import com.weltetia.ysandroid.application.dialogs.ProgressDialog;
import com.weltetia.ysandroid.application.models.GroupsDataServerB;
import com.weltetia.ysandroid.application.models.RegistrationScheme;
import com.weltetia.ysandroid.application.models.SellBuffData;
import com.weltetia.ysandroid.data_types.BarcodeData;
import com.weltetia.ysandroid.data_types.StockInfoSimple;
import com.weltetia.ysandroid.data_types.global.StockInfoPagedResult;
import com.weltetia.ysandroid.global_threads.IPrePosActions;
import com.weltetia.ysandroid.global_threads.RegistrationSchemeThread;
import com.weltetia.ysandroid.interfaces.AsyncTaskActions;
import com.weltetia.ysandroid.interfaces.DialogEventListener;
import com.weltetia.ysandroid.EventManager;
import com.weltetia.ysandroid.modules.sale.adapters.SellBuffAdapter;
import com.weltetia.ysandroid.modules.sale.threads.IManagePosAction;
import com.weltetia.ysandroid.modules.sale.threads.ManageBuff;
import com.weltetia.ysandroid.modules.sale.threads.MedialPrintDocument;
import com.weltetia.ysandroid.salesNotificationsChangeObservable;
import com.weltetia.ysandroid.shared.stocksearch.StockSearchActivity;
import com.weltetia.ysandroid.threads.StockInfoThread;

import java.util.ArrayList;
import java.util.Timer;
import java.util.concurrent.atomic.AtomicBoolean;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

/**
 * The callbacks below are entry points for other objects. The view listeners are wired in onCreate
 * and the ITableInfo subscription to the current table is made in onResume. itemAdd, itemRemoved
 * and onIntegerChanged are invoked by the objects this instance is handed to.
 */
public class sell_buff_src extends Activity implements ITableInfo, View.OnClickListener, AdapterView.OnItemLongClickListener, YsList.IListNotifier<SellBuffData>, View.OnKeyListener, IntegerChangeListener {
    //==================================== CONST =======================================
    private static final int REQUEST_CODE_ACTIVITY_STOCK_SEARCH = 300;
    //==================================== CONTROLS ====================================
    private ListView mainBuff;
    private TextView infoText, txtBarcode, txtTable, selectedClient, progressText;
    private Button btnClearBarcode;
    private ImageView toggleHideStock, btnSearch, btnClient, sendToBuffer, sendToBuffer_and_lock, backButton, imgForbidden, btnShare, cashMoneyImage;
    private LinearLayout btnTable, finishDocument;
    //==================================== PRIVATES ================================
    private boolean isFirstEntryNotification = true;
    private SellBuffAdapter adapter;
    /**
     * Holds the last list taken from SellData.getTableInfo().getBuffer(). It is reassigned on each
     * localRefresh, so it mirrors the table's cache rather than what the adapter currently shows.
     */
    private ArrayList<SellBuffData> buffDataSet;
    private ProgressBar progress, pBar, medialPrint;
    /**
     * Holds the intent's requestCode extra, or 0 when it is absent. The value 1 marks an entry
     * from a notification and makes the first globalRefresh load the table data from the intent
     * extras.
     */
    private int isNotificationClick;
    /**
     * Only the "com.weltetia.ysandroid.MESSAGE" action with GlobalRefresh_message set to true
     * triggers a reload. It uses the default success handling, so it has the same effect as
     * globalRefresh().
     */
    public class MessageReceiver extends BroadcastReceiver { @Override public void onReceive(Context context, Intent intent) { if (intent.getAction().equals("com.weltetia.ysandroid.MESSAGE")) { boolean needglobalrefresh = intent.getExtras().getBoolean("GlobalRefresh_message", false); if (needglobalrefresh) globalRefresh(null); } } }
    /**
     * Kept as a field while registered. onDestroy unregisters it by action name, not by this
     * reference.
     */
    private MessageReceiver receiver;
    private final boolean recieveMessage = true;
    private salesNotificationsChangeObservable observable;
    //==================================================================================
    @Override
    public void onIntegerChanged(int id, boolean newValue, String tag, Intent intent) {
        // Only this tag triggers anything. The re-render is posted to the UI thread because
        // nothing here fixes the caller's thread, and it keeps the current show/hide filter.
        if (tag.equals("SELL_BUFF_ADAPTER_CHECK_STOCK_CLICKED")) {
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    localRefresh(toggleHideStock.getTag().equals("showen"));
                }
            });
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Read before super.onCreate. getExtras() is used directly, so the launching intent must
        // carry extras.
        isNotificationClick = getIntent().getExtras().getInt("requestCode",0);
        super.onCreate(savedInstanceState);
        setContentView(R.layout.sell_buff);

        //BINDS ======================================================================================
        mainBuff = (ListView) findViewById(R.id.sell_buff_buffer);
        infoText = (TextView) findViewById(R.id.sell_buff_footer_text);
        txtBarcode = (TextView) findViewById(R.id.txtBarcode);
        btnClearBarcode = (Button) findViewById(R.id.btnClearBarcode);
        btnSearch = (ImageView) findViewById(R.id.sell_buff_search);
        btnClient = (ImageView) findViewById(R.id.sell_group_client_img);
        selectedClient = (TextView) findViewById(R.id.selected_client);
        sendToBuffer = (ImageView) findViewById(R.id.sell_buff_print);
        finishDocument = (LinearLayout) findViewById(R.id.sell_buff_finish);
        backButton = (ImageView) findViewById(R.id.sell_buff_back);
        imgForbidden = (ImageView) findViewById(R.id.sell_buff_forbidden);
        btnTable = (LinearLayout) findViewById(R.id.sell_buff_footer_table_button);
        txtTable = (TextView) findViewById(R.id.sell_buff_footer_table_text);
        progress = (ProgressBar) findViewById(R.id.sell_buff_progress);
        progressText = (TextView) findViewById(R.id.sell_buff_progress_text);
        btnShare = (ImageView) findViewById(R.id.btn_share);
        pBar = (ProgressBar) findViewById(R.id.pBar);
        toggleHideStock = findViewById(R.id.toggle_show_maked_stocks);
        medialPrint = findViewById(R.id.printingMedial);
        cashMoneyImage = findViewById(R.id.cash_money_image);


        //LISTENERS===================================================================================
        txtBarcode.setOnKeyListener(this);
        // Enter in the barcode field is handled by onKey. Every listener set here is this
        // activity, and onClick tells the views apart by id.
        btnClearBarcode.setOnClickListener(this);

        mainBuff.setOnItemLongClickListener(this);
        sendToBuffer.setOnClickListener(this);
        imgForbidden.setOnClickListener(this);
        finishDocument.setOnClickListener(this);
        btnSearch.setOnClickListener(this);
        btnClient.setOnClickListener(this);
        backButton.setOnClickListener(this);
        btnTable.setOnClickListener(this);
        btnShare.setOnClickListener(this);

        toggleHideStock.setOnClickListener(this);
        // Returning false leaves the long press unconsumed, so releasing it still delivers the
        // normal click that flips the filter.
        toggleHideStock.setOnLongClickListener(view -> {
            return false;
        });


        // A general setting decides whether the barcode entry row, meaning the field and its clear
        // button, is shown at all.
        if (GlobalSettings.RestaurantGeneralSettings.isBuffShowBarcodeField()) {
            txtBarcode.setVisibility(View.VISIBLE);
            btnClearBarcode.setVisibility(View.VISIBLE);
        } else {
            txtBarcode.setVisibility(View.GONE);
            btnClearBarcode.setVisibility(View.GONE);
        }

        // The finish-document button follows the registration scheme's isAllowAndroidRaznos flag.
        // When no scheme is cached, it is fetched in the background, stored in GlobalSettings and
        // the visibility is set on the UI thread; otherwise it is applied at once. An error leaves
        // the layout's default visibility.
        if (GlobalSettings.getRegistrationScheme() == null) {
            new RegistrationSchemeThread(new IPrePosActions<RegistrationScheme>() {
                @Override
                public void PreAction() {
                    System.out.println("RegistrationSchemeThread_PreAction");
                }

                @Override
                public void PostAction(RegistrationScheme result) {
                    System.out.println("RegistrationSchemeThread_PostAction");
                    GlobalSettings.setRegistrationScheme(result);
                    if (GlobalSettings.getRegistrationScheme().isAllowAndroidRaznos()) {
                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                finishDocument.setVisibility(View.VISIBLE);
                            }
                        });
                    } else {
                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                finishDocument.setVisibility(View.GONE);
                            }
                        });
                    }
                }

                @Override
                public void ErrorAction(String error) {

                }
            }).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
        } else {
            if (GlobalSettings.getRegistrationScheme().isAllowAndroidRaznos()) {
                finishDocument.setVisibility(View.VISIBLE);
            } else {
                finishDocument.setVisibility(View.GONE);
            }
        }

        // These static getData flags are set to false when the screen is created and replaced with
        // true in onPause and onDestroy.
        EmenuOrders.getData = new AtomicBoolean(false);
        RestaurantOrderMonitors.getData = new AtomicBoolean(false);

        // Registered on the application context through ysApp, so it does not follow
        // onResume/onPause and is only removed in onDestroy.
        receiver = new MessageReceiver();
        GlobalSettings.ysApp.RegisterMessageListener("com.weltetia.ysandroid.MESSAGE", receiver, getApplicationContext());
    }

    @Override
    protected void onResume() {
        
        // Everything subscribed here is undone in onPause, so observable changes, EventBus events
        // and buffer information reach the screen only while it is in the foreground.
        salesNotificationsChangeObservable.addObserver(this);
        EventManager.Subscribe(this);

        // Starts the asynchronous server reload first, then renders the cached buffer at once so
        // the list is filled while BufferRefresh runs. A successful reload renders again.
        globalRefresh();

        // If the toggle view is missing, all rows are shown. Otherwise the tag "showen" means all
        // rows, and any other tag hides rows whose state is not 0.
        if(toggleHideStock != null){
            localRefresh(toggleHideStock.getTag().equals("showen"));
        }
        else{
            localRefresh(true);
        }

        txtTable.setText(SellData.getTableInfo().getTableName());
        // Hands this activity to the table info as its buffer listener. The matching unSubscribe
        // call is in onPause.
        SellData.getTableInfo().subscribeForBufferInformation(this);

        super.onResume();
    }

    @Override
    protected void onPause() {
        
        salesNotificationsChangeObservable.removeObserver(this);
        EventManager.Unsubscribe(this);

        SellData.getTableInfo().unSubscribeForBufferInformation();
        try {
            EmenuOrders.getData = new AtomicBoolean(true);
            RestaurantOrderMonitors.getData = new AtomicBoolean(true);
        } catch (Exception ex) {}
        if (timer != null) {
            timer.cancel();
        }
        super.onPause();
    }

    /**
     * Shows the selected-client marker only while the table has an active client. It runs after
     * every local render and after each reload completes.
     */
    private void refreshClient() {
        if(SellData.getTableInfo().isClientActive()) {
            selectedClient.setVisibility(View.VISIBLE);
        } else {
            selectedClient.setVisibility(View.GONE);
        }
    }

    /**
     * Overload that keeps the default success handling: lock check plus re-render.
     */
    private void globalRefresh() {globalRefresh(null);}

    /**
     * Reloads the table buffer from the server. With custom_actions null, success updates the lock
     * icon and re-renders with the current filter, and an error only hides the progress views. A
     * non-null custom_actions replaces both outcomes.
     */
    private void globalRefresh(final IManagePosAction custom_actions) {

        // Once the notification entry has been consumed, this branch closes the screen instead of
        // reloading; see isFirstEntryNotification.
        if(!isFirstEntryNotification){
            finish();
            return;
        }

        //AKO IDVAME ot notification
        if(isNotificationClick == 1 && isFirstEntryNotification){
            // Cleared before loading so that this block runs at most once per activity instance.
            isFirstEntryNotification = false;
            try {
                // Points SellData at the table named in the notification extras (id, name and
                // handler id) and keeps the current pay type and edit list. The sleep then blocks
                // the calling thread for 100 ms before the reload is started.
                SellData.SetTableData(this, getIntent().getExtras().getInt("geTableId", 0),
                        getIntent().getExtras().getString("getTableName", ""),
                        getIntent().getExtras().getInt("getHandlerId", 0),
                        0, SellData.getTableInfo().getOrder_ex_pay_type(),
                        SellData.getTableInfo().getDoc_edit_list());

                Thread.sleep(100);
            } catch (Exception e) {
                // If the first attempt throws, the table is set again from the same extras but
                // with pay type 0 and an empty edit list.
                SellData.SetTableData(this, getIntent().getExtras().getInt("geTableId", 0),
                        getIntent().getExtras().getString("getTableName", ""),
                        getIntent().getExtras().getInt("getHandlerId", 0), 0,
                        0, "");

                e.printStackTrace();
            }
        }

        // BufferRefresh receives the outcome callback, the progress-view callback, a text callback
        // that writes status strings into progressText, and this activity. It is executed with the
        // id of the current SellData table.
        new BufferRefresh(new IManagePosAction() {
            @Override
            public void OnSuccess() {
                if (custom_actions != null) custom_actions.OnSuccess();
                else {
                    CheckTableLockStatus();
                    localRefresh(toggleHideStock.getTag().equals("showen"));
                }
            }

            @Override
            public void OnError(String error) {
                if (custom_actions != null) custom_actions.OnError(error);
            }
        }, new IPrePosActions() {
            @Override
            public void PreAction() {
                // Swaps the cash icon for the spinners while the reload runs. PostAction and
                // ErrorAction both reverse this.
                progress.setVisibility(View.VISIBLE);
                progressText.setVisibility(View.VISIBLE);
                medialPrint.setVisibility(View.VISIBLE);
                cashMoneyImage.setVisibility(View.GONE);
            }

            @Override
            public void PostAction(Object result) {
                progress.setVisibility(View.GONE);
                progressText.setVisibility(View.GONE);
                medialPrint.setVisibility(View.GONE);
                cashMoneyImage.setVisibility(View.VISIBLE);
                // Only the client marker is posted here. The lock icon and the list are updated in
                // OnSuccess.
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        refreshClient();
                    }
                });
            }

            @Override
            public void ErrorAction(String error) {
                progress.setVisibility(View.GONE);
                progressText.setVisibility(View.GONE);
                medialPrint.setVisibility(View.GONE);
                cashMoneyImage.setVisibility(View.VISIBLE);
            }
        }, (str) -> progressText.setText(str), this).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, SellData.getTableInfo().getTableId());

        if (timer != null) {
            timer.cancel();
        }
    }

    /**
     * Renders the cached buffer. With isShowAll true every row is shown; with false only rows with
     * getState() == 0 are kept, so rows in states 0, 1, 0 give a two-row list. The first call only
     * creates the adapter over the full buffer and attaches it, so the filter applies from the
     * second call on.
     */
    private void localRefresh(boolean isShowAll) {
        infoText.setText(SellData.getTableInfo().GetTotal());

        if (adapter == null) {
            buffDataSet = SellData.getTableInfo().getBuffer();
            adapter = new SellBuffAdapter(this, buffDataSet);
            // Every notifyDataSetChanged passes through here. When the adapter flags a stock
            // change, the flag is reset before the server reload, so the reload's own re-render
            // does not start another reload. The footer total is refreshed in every case.
            adapter.registerDataSetObserver(new DataSetObserver() {
                @Override
                public void onChanged() {
                    if(adapter.isStockChanged()) {
                        adapter.setStockChanged(false);
                        globalRefresh();
                    }
                    infoText.setText(SellData.getTableInfo().GetTotal());
                    super.onChanged();
                }
            });
            mainBuff.setAdapter(adapter);
        } else {
            if(!isShowAll){
                buffDataSet = SellData.getTableInfo().getBuffer();
                // A new list is built so the cached buffer itself is not filtered.
                ArrayList<SellBuffData> tmpBuffDataSet = new ArrayList<>();
                for (SellBuffData value : buffDataSet){
                    if(value.getState() == 0) {
                        tmpBuffDataSet.add(value);
                    }
                }
                // clear and addAll replace the adapter's contents. notifyDataSetChanged then
                // reaches the observer above, which updates the total.
                adapter.clear();
                adapter.addAll(tmpBuffDataSet);
                adapter.notifyDataSetChanged();
            }
            else {
                adapter.clear();
                buffDataSet = SellData.getTableInfo().getBuffer();
                adapter.addAll(buffDataSet);
                adapter.notifyDataSetChanged();
            }
        }
        refreshClient();
    }

    /**
     * Reads the lock flag from the table info and treats any exception as unlocked, then mirrors
     * it in the forbidden icon. INVISIBLE rather than GONE keeps the icon's space in the layout.
     * The flag is returned so callers can refuse printing.
     */
    private boolean CheckTableLockStatus() {
        boolean result = false;
        try {
            result = SellData.getTableInfo().isLocked();
        } catch (Exception e) {
            result = false;
        }
        if (result) {
            imgForbidden.setVisibility(View.VISIBLE);
        } else {
            imgForbidden.setVisibility(View.INVISIBLE);
        }
        return result;
    }

    private Timer timer;

    @Override
    protected void onDestroy() {

        // Undoes the work of onCreate: the message listener is unregistered by its action, and the
        // getData flags are set back to true.
        salesNotificationsChangeObservable.removeObserver(this);


        if (timer != null) {
            timer.cancel();
        }

        GlobalSettings.ysApp.UnregisterMessageListener("com.weltetia.ysandroid.MESSAGE", this.getApplicationContext());
        try {
            EmenuOrders.getData = new AtomicBoolean(true);
            RestaurantOrderMonitors.getData = new AtomicBoolean(true);
        } catch (Exception ex) {}
        super.onDestroy();
    }

    /**
     * Dispatches results by request code, and only RESULT_OK results have any effect. The OK
     * branches for 123, the stock search and 114 read extras from the returned intent, so it must
     * be non-null there.
     */
    @Override
    protected void onActivityResult(int req_code, int res_code, Intent intent) {
        // Request 123 reloads from the server only when the child reports isEdited.
        if (req_code == 123) {
            if (res_code == Activity.RESULT_OK) {
                if (intent.getBooleanExtra("isEdited", false)) {
                    globalRefresh();
                }
            }
        } else if (req_code == 105) {
            // Request 105 comes from sell_finish_src, which is opened after a finishing print. An
            // OK result is passed on to this screen's caller and this screen closes.
            if (res_code == Activity.RESULT_OK) {
                setResult(Activity.RESULT_OK);
                finish();
            }
        } else if (req_code == 107) {
            // Request 107 only re-renders the cached buffer, with no server reload.
            if (res_code == Activity.RESULT_OK) {
                localRefresh(toggleHideStock.getTag().equals("showen"));
            }
        } else if (req_code == REQUEST_CODE_ACTIVITY_STOCK_SEARCH) {
            // The picked stock is added with quantity 1 and useForce false, so the quantity screen
            // may still open.
            if (res_code == Activity.RESULT_OK) {
                StockInfoPagedResult.StockInfo selectedStockInfo = (StockInfoPagedResult.StockInfo) intent.getSerializableExtra("clickedStockInfo");
                addStockToBasket(selectedStockInfo.getStockId(), selectedStockInfo.getStockName(), 1, false);
            }
        } else if (req_code == 104) {
            // Request 104 is the client list. A changed client needs a server reload to show the
            // new state.
            if (res_code == Activity.RESULT_OK) {
                globalRefresh();
            }
        } else if (req_code == 114) {
            // Request 114 is the quantity screen opened by addStockToBasket. Passing useForce true
            // adds the stock directly and keeps that screen from opening again.
            if (res_code == Activity.RESULT_OK) {
                GroupsDataServerB item = (GroupsDataServerB) intent.getSerializableExtra("Stock");
                double quantity = intent.getDoubleExtra("Quantity", 1);
                try {
                    addStockToBasket(item.getId(), item.getName(), quantity, true);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }
    }

    /**
     * Adds one stock line. With the goods-input-quantity setting on and useForce false, it opens
     * SellInsertStockInBufferWithTabs with the stock and the proposed quantity, and the add
     * completes when request 114 returns. Otherwise it adds straight to the table buffer and
     * reloads. Example: a scanned barcode with quantity 2 and the setting on opens the screen
     * preset to 2; if it returns 3, this method runs again with 3 and useForce true, which adds 3.
     */
    private void addStockToBasket(int id, String name, double quantity, boolean useForce) {
        // Only the id and the name come from the caller; the other constructor arguments are
        // fixed.
        GroupsDataServerB item = new GroupsDataServerB(id, name, 1, -1, -1, 0, -1, null);

        if (GlobalSettings.RestaurantGeneralSettings.isGoodsInputQuantity() && !useForce) {
            Bundle extras = new Bundle();
            extras.putSerializable("Stock", item);
            extras.putSerializable("Quantity", quantity);
            Intent intent = new Intent(this, SellInsertStockInBufferWithTabs.class);
            intent.putExtras(extras);
            startActivityForResult(intent, 114);
        } else {
            try {
                // A failing add is only logged. The reload still runs and shows whatever the
                // server holds.
                SellData.getTableInfo().AddStockToBuff(item, quantity, null);
            } catch (Exception e) {
                e.printStackTrace();
            }
            globalRefresh();
        }
    }

    @Override
    public void onClick(View view) {
        if (view.getId() == backButton.getId()) {
            finish();
        } else if (view.getId() == btnSearch.getId()) {
            Intent intent = new Intent(this, StockSearchActivity.class);
            intent.putExtra("storeId", GlobalSettings.ysApp.getSubId());
            startActivityForResult(intent, REQUEST_CODE_ACTIVITY_STOCK_SEARCH);
        } else if (view.getId() == btnClient.getId()) {
            Intent intent = new Intent(this, ClientsListActivity.class);
            // The current client is preselected only when it has a positive id.
            if (SellData.getTableInfo().getClientInfo() != null && SellData.getTableInfo().getClientInfo().getId() > 0) {
                intent.putExtra("CLIENT_ID", SellData.getTableInfo().getClientInfo().getId());
                intent.putExtra("CLIENT_NAME", SellData.getTableInfo().getClientInfo().getName());
            }
            intent.putExtra("DOC_TYPE", SellData.getTableInfo().getDocumentInfo().getId());
            intent.putExtra("IS_FROM_SALES", true);
            startActivityForResult(intent, 104);
        } else if (view.getId() == sendToBuffer.getId() || view.getId() == imgForbidden.getId()) {
            // Printing is refused while the table is locked. The check also refreshes the lock
            // icon.
            if (!CheckTableLockStatus()) {
                MedialPrint(false, false, false, "MEDIAL_PRINT_AND_PRE_PAY_RECEIPT");
            } else {
                CustomDialogs.showInfoMessage(sell_buff_src.this, "Внимание", "Сметката е заключена");
            }
        } else if (view.getId() == finishDocument.getId()) {
            FinishDocument();
        } else if (btnTable.getId() == view.getId()) {
            // RESULT_OK is set before printing, so the caller receives OK even if the print fails
            // and the screen is closed later. If there are unsent lines (getBufferSend is
            // non-empty), they are printed with andClose, which closes on success. With nothing to
            // send, the screen closes at once.
            setResult(Activity.RESULT_OK);
            if (SellData.getTableInfo().getBufferSend() != null && SellData.getTableInfo().getBufferSend().size() > 0) {
                MedialPrint(false, true, false, "MEDIAL_PRINT");
            } else {
                finish();
            }
        } else if (view.getId() == btnClearBarcode.getId()) {
            txtBarcode.setText("");
        } else if (view.getId() == btnShare.getId()) {

            // The positive answer shares the bill with prices and the negative one without. Both
            // send plain text through the system chooser.
            CustomDialogs.showQuestionDialog(this, "",
                    getString(R.string.question_share_buffer_prices),
                    getString(R.string.question_share_buffer_prices_with_prices),
                    getString(R.string.question_share_buffer_prices_without_prices),
                    new DialogEventListener() {
                @Override
                public void onPositiveClick(Object object) {
                    Intent sendIntent = new Intent();
                    sendIntent.setAction(Intent.ACTION_SEND);
                    sendIntent.putExtra(Intent.EXTRA_TEXT, getBufferAsText(true));
                    sendIntent.setType("text/plain");

                    Intent shareIntent = Intent.createChooser(sendIntent, "");
                    startActivity(shareIntent);
                }

                @Override
                public void onNegativeClick() {
                    Intent sendIntent = new Intent();
                    sendIntent.setAction(Intent.ACTION_SEND);
                    sendIntent.putExtra(Intent.EXTRA_TEXT, getBufferAsText(false));
                    sendIntent.setType("text/plain");

                    Intent shareIntent = Intent.createChooser(sendIntent, "");
                    startActivity(shareIntent);
                }
            });
        } else if (view.getId() == toggleHideStock.getId()) {
            // The tag is the filter state: "showen" shows all rows and "hiden" only rows in state
            // 0. The icon and the tag always flip together.
            if (toggleHideStock.getTag().equals("showen")) {
                toggleHideStock.setImageResource(R.drawable.ic_hide_svgrepo_com_n);
                toggleHideStock.setTag("hiden");
            } else {
                toggleHideStock.setImageResource(R.drawable.ic_view_svgrepo_com);
                toggleHideStock.setTag("showen");
            }
            localRefresh(toggleHideStock.getTag().equals("showen"));
        }
    }

    /**
     * Builds one line per row of the full cached buffer, ignoring the show/hide filter. With
     * prices, a line holds the name, the formatted quantity, " x ", the unformatted price and the
     * currency sign, as in "Tea: <qty> x 1.2 <sign>". Without prices it reads "<qty> x Tea". An
     * empty buffer gives an empty string.
     */
    private String getBufferAsText(boolean useWithPrices) {
        String resultAsString = "";
        ArrayList<SellBuffData> currentBuffer = SellData.getTableInfo().getBuffer();
        for (int i = 0; i < currentBuffer.size(); i++) {
            SellBuffData data = currentBuffer.get(i);
            if (useWithPrices) {
                resultAsString += data.getName() + ": " + GlobalSettings.getDecimalFormat().format(data.getQuantity()) + " x " + data.getPrice() + " " + GlobalSettings.ysApp.getValutaInfo().Sign + "\n";
            } else {
                resultAsString += GlobalSettings.getDecimalFormat().format(data.getQuantity()) + " x " + data.getName() + "\n";
            }
        }

        return resultAsString;
    }

    /**
     * Parses the typed barcode and returns silently if it cannot be parsed. Otherwise the stock is
     * looked up in the background for the current store and added with the quantity carried by the
     * barcode data.
     */
    private void onBarCodePopulated() {
        final BarcodeData barcodeData = GlobalFuncs.ParseBarcode(txtBarcode.getText().toString());
        if (barcodeData == null) return;

        new StockInfoThread(sell_buff_src.this, barcodeData, GlobalSettings.ysApp.getSubId(), "1",
                new IPrePosActions<StockInfoSimple>() {
                    @Override
                    public void PreAction() {
                        progress.setVisibility(View.VISIBLE);
                    }

                    @Override
                    public void PostAction(StockInfoSimple result) {
                        progress.setVisibility(View.GONE);
                        if (result == null) {
                            showMessage(getString(R.string.cap_error), "Стока с баркод : " + barcodeData.getBarcode() + "не е намерена.");
                            return;
                        }

                        // The field is cleared only after a successful lookup, so a code that is
                        // not found or fails stays in the field for correction.
                        addStockToBasket(result.getStkId(), result.getStkName(), barcodeData.getQuantity(), false);
                        txtBarcode.setText("");
                    }

                    @Override
                    public void ErrorAction(String error) {
                        progress.setVisibility(View.GONE);
                        showMessage(getString(R.string.cap_error), error);
                    }
                }
        ).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    /**
     * Prints with andLock, whose success opens the finish screen under request 105.
     */
    private void FinishDocument() {
        MedialPrint(false, false, true, "MEDIAL_PRINT");
    }

    /**
     * Runs MedialPrintDocument with the given action type and passes withoutAsk on to it. The
     * flags choose the follow-up on success: andClose returns RESULT_OK and closes; otherwise
     * andLock opens sell_finish_src. Send, finish and back are disabled from PreAction until
     * PostAction. The small progress bar stays visible until success or error.
     */
    private void MedialPrint(boolean withoutAsk, boolean andClose, boolean andLock, final String printActionType) {
        MedialPrintDocument mediaProt = new MedialPrintDocument(printActionType, sell_buff_src.this, true, withoutAsk, new AsyncTaskActions<String>() {
            @Override
            public void PreAction() {
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        // Only the finishing flow swaps the cash icon for the print spinner;
                        // success restores it.
                        if(andLock) {
                            medialPrint.setVisibility(View.VISIBLE);
                            cashMoneyImage.setVisibility(View.GONE);
                        }
                        sendToBuffer.setEnabled(false);
                        finishDocument.setEnabled(false);
                        backButton.setEnabled(false);
                        pBar.setVisibility(View.VISIBLE);
                    }
                });
            }

            @Override
            public void PostAction(String result) {
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        sendToBuffer.setEnabled(true);
                        finishDocument.setEnabled(true);
                        backButton.setEnabled(true);
                    }
                });
            }
        }, new IManagePosAction() {
            @Override
            public void OnSuccess() {
                // Each successful print triggers a server reload before the follow-up action runs
                // on the UI thread.
                globalRefresh();
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        pBar.setVisibility(View.GONE);
                        if (andClose) {
                            setResult(Activity.RESULT_OK);
                            finish();
                        } else if (andLock) {
                            Intent intent = new Intent(sell_buff_src.this, sell_finish_src.class);
                            startActivityForResult(intent, 105);
                        }
                        medialPrint.setVisibility(View.GONE);
                        cashMoneyImage.setVisibility(View.VISIBLE);
                    }
                });
            }

            @Override
            public void OnError(String error) {
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        // Outside the finishing flow, the global ProgressDialog is hidden by
                        // posting to the main looper. The error is then shown both as a dialog and
                        // as a toast.
                        if (!andLock) {
                            Handler mainHandler = new Handler(Looper.getMainLooper());
                            Runnable myRunnable = () -> {
                                ProgressDialog.hide();
                            };
                            mainHandler.post(myRunnable);
                        }
                        pBar.setVisibility(View.GONE);
                        CustomDialogs.showErrorMessage(sell_buff_src.this, error);
                        Toast.makeText(sell_buff_src.this, error, Toast.LENGTH_SHORT).show();
                    }
                });
            }
        });

        mediaProt.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);

    }

    /**
     * Asks the server in the background to set the table lock to false. SetKasbufLockStateThread
     * then stores and displays the state the server reports.
     */
    private void changeKasbufLockState() {
        SetKasbufLockStateThread thread = new SetKasbufLockStateThread();
        try {
            thread.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, false);
        } catch (Exception e) {
            e.printStackTrace();
            Toast.makeText(this, e.getMessage(), Toast.LENGTH_LONG);
        }

    }

    @Override
    public void onPointerCaptureChanged(boolean hasCapture) {
    }

    /**
     * Returns false, so long presses on rows are not consumed.
     */
    @Override
    public boolean onItemLongClick(AdapterView<?> adapterView, View view, int i, long l) {
        return false;
    }

    private void toggleHideStocks() {


    }

    @Override
    public void itemRemoved(SellBuffData data) {
        // Removal runs through ManageBuff.startThread. Success only re-renders the cached buffer
        // with the current filter, and an error shows a dialog.
        ManageBuff buff = new ManageBuff(sell_buff_src.this, false, new IManagePosAction() {
            @Override
            public void OnSuccess() {
                localRefresh(toggleHideStock.getTag().equals("showen"));
            }

            @Override
            public void OnError(String error) {
                showMessage("ВНИМАНИЕ", error);
            }
        });

        try {
            buff.startThread(data);
        } catch (Exception e) {
            Log.e("ERROR", e.getMessage(), e);
        }
    }

    /**
     * BuffSender posts this once goods added from here (barcode, search) are stored, so the bill
     * shows them.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onSaleBufferRefresh(EventManager.SaleBufferRefresh event) {
        // Delivery follows the EventManager subscription, so this runs only between onResume and
        // onPause.
        globalRefresh();
    }

    /**
     * Accepts every addition without checks.
     */
    @Override
    public boolean itemAdd(SellBuffData data) {
        return true;
    }

    @Override
    public boolean onKey(View v, int keyCode, KeyEvent event) {
        // Acts on the key-up of Enter in the barcode field and consumes it. Every other key passes
        // through.
        if (txtBarcode.getId() == v.getId()) {
            if (event.getAction() == KeyEvent.ACTION_UP) {
                if (keyCode == KeyEvent.KEYCODE_ENTER) {
                    onBarCodePopulated();
                    return true;
                }
            }
        }
        return false;
    }

    @Override
    public void itemChanged(SellBuffData data) {
    }

    public void createDocTypesDialog(final Context context, final int requestIdentificationCode) {
    }

    @Override
    public void billChanged() {
    }

    /**
     * Callers pass a caption first and the text second. The dialog's close callback does nothing,
     * and a failure to show it is only logged.
     */
    private void showMessage(String message, String value) {
        try {
            InfoDialog infodlg = new InfoDialog(this);
            infodlg.show(message, value, () -> {

            });
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    /**
     * Changes the lock in the background. doInBackground sets the state given as the first
     * parameter through MethodProxy and returns the state the server then reports; any exception
     * yields false, which the screen treats as unlocked.
     */
    private class SetKasbufLockStateThread extends AsyncTask<Boolean, Void, Boolean> {
        @Override
        protected Boolean doInBackground(Boolean... params) {

            try {
                MethodProxy proxy = MethodProxy.GetProxy();
                proxy.setTableLockState(params[0]);
                return proxy.tableIsLocked();
            } catch (Exception e) {
                return false;
            }
        }

        @Override
        protected void onPostExecute(Boolean result) {
            super.onPostExecute(result);

            // Runs on the UI thread. It stores the server's answer in the table info and refreshes
            // the forbidden icon from it.
            SellData.getTableInfo().setLocked(result);

            try {
                CheckTableLockStatus();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }
}
