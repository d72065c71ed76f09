/*
 * Shows one stock item for the sale buffer and lets the user set its quantity, pick comments, type
 * a free comment and give quantities to additional stocks, then adds the item to the buffer or
 * updates an existing buffer line. onCreate reads the item and the comments already on its buffer
 * line from the intent and fills the header. A worker thread then loads the additional stocks and,
 * after them, the comments, and only then builds the tabbed pager. populateStockCommentsLists
 * marks what the buffer line already holds, and setStockBufferQuantity gathers every selection
 * into one SellBuffData, sent by ManageBuff in edit mode or by AddToBuff otherwise. The item and
 * its lists sit in static fields and reach the page adapter through stock.
 */
package com.weltetia.ysandroid.modules.sale;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.core.content.ContextCompat;
import androidx.fragment.app.FragmentActivity;
import androidx.fragment.app.FragmentManager;
import androidx.viewpager2.widget.ViewPager2;

import com.google.android.material.floatingactionbutton.FloatingActionButton;
import com.google.android.material.tabs.TabLayout;
import com.weltetia.ysandroid.R;
import com.weltetia.ysandroid.YsList;
import com.weltetia.ysandroid.application.GlobalSettings;
import com.weltetia.ysandroid.application.dialogs.CustomDialogs;
import com.weltetia.ysandroid.application.dialogs.ProgressDialog;
import com.weltetia.ysandroid.application.models.CommentsData;
import com.weltetia.ysandroid.application.models.CommentsReturnData;
import com.weltetia.ysandroid.application.models.GroupsDataServerB;
import com.weltetia.ysandroid.application.models.SellBuffData;
import com.weltetia.ysandroid.interfaces.AsyncTaskActions;
import com.weltetia.ysandroid.modules.sale.adapters.CommentsAdapter;
import com.weltetia.ysandroid.modules.sale.adapters.PageAdapterSellStockCommentsAdditionsLinkedStocks;
import com.weltetia.ysandroid.modules.sale.common.freeComment;
import com.weltetia.ysandroid.modules.sale.threads.AddToBuff;
import com.weltetia.ysandroid.modules.sale.threads.AddToBuffReponse;
import com.weltetia.ysandroid.modules.sale.threads.AdditionalStocksThread;
import com.weltetia.ysandroid.modules.sale.threads.CommentsTask;
import com.weltetia.ysandroid.modules.sale.threads.IManagePosAction;
import com.weltetia.ysandroid.modules.sale.threads.ManageBuff;

import java.text.DecimalFormat;
import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Listens for the back and save buttons and for the editor action on the quantity field, so Enter
 * or Done saves just as the save button does.
 */
public class SellInsertStockInBufferWithTabs extends FragmentActivity implements View.OnClickListener, TextView.OnEditorActionListener {

    private Context context;
    private ImageView btBack = null;
    private FloatingActionButton btOk = null;
    private EditText etStockQuantity = null;
    private final TextView btStockAddComment = null;
    private final TextView btStockAddAddedStock = null;
    private final ListView lvStockComments = null;

    private ProgressBar pBar = null;
    private boolean editMode = false;
    /**
     * Id of the buffer line being edited. It is read from the "BuffId" extra and used only when
     * editMode is true; a new line is always sent with id 0.
     */
    private long buffId = 0;
    private boolean reqModifier = false;
    /**
     * Quantity typed by the user. It starts from the "Quantity" extra, or 1 when that extra is 0,
     * and is overwritten by setStockBufferQuantity just before saving.
     */
    private double quantity = 1.0d;
    /**
     * Quantity at open time, kept so checkIsEdited can tell whether the user changed it.
     */
    private double old_quantity = 1.0d;
    /**
     * Comments flagged is_personal == 1 while they are loaded. They become stock's personal list.
     */
    private ArrayList<CommentsData> personalComments = null;
    private TextView freeCommentInput = null;

    /**
     * These static fields are shared by every instance of this activity, and onCreate replaces the
     * lists on each start. After a save they are reset to empty lists, but stock keeps pointing at
     * the last item.
     */
    public static GroupsDataServerB stock = null;
    public static ArrayList<CommentsData> stockComments = null;
    /**
     * Comments already on the buffer line, from the "InBuffComments" extra.
     * populateStockCommentsLists uses them to pre-select entries.
     */
    public static ArrayList<CommentsData> workingComments = null;
    public static ArrayList<CommentsData> stockPersonalComments = null;
    /**
     * Additional stocks for the current item, built from the server JSON in onCreate and handed to
     * stock. Each one's quantity decides whether it is saved as a type 1 comment.
     */
    public static ArrayList<additionalStocks> additionalStocks = new ArrayList<>();
    private boolean isNewStock;
    private boolean isEdited;

    private CommentsAdapter commentsAdapter;

    FragmentManager fm = getSupportFragmentManager();
    private PageAdapterSellStockCommentsAdditionsLinkedStocks adapter;
    private TabLayout tabLayout;

    /**
     * Indices of the tabs that exist: 0 is always present and 1 is added only when additional
     * stocks came back. The list is passed to the page adapter.
     */
    ArrayList<Integer> activeTabs;
    ViewPager2 viewPager;


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.sell_insert_stock_in_buffer_with_tabs);

        this.context = this;
        this.btBack = findViewById(R.id.sell_insert_stock_buffer_back);
        this.btOk = findViewById(R.id.sell_insert_stock_buffer_ok);
        this.pBar = findViewById(R.id.working);
        pBar.setVisibility(View.VISIBLE);
        TextView etStockName = findViewById(R.id.sell_insert_stock_buffer_name);
        this.etStockQuantity = findViewById(R.id.sell_insert_stock_buffer_quantity);


        TextView price = findViewById(R.id.sale_item_price);
        TextView available = findViewById(R.id.sale_item_quantity);
        TextView location = findViewById(R.id.sale_item_location);
        TextView address = findViewById(R.id.sale_item_address);
        viewPager = findViewById(R.id.pager);
        this.btBack.setOnClickListener(this);
        this.btOk.setOnClickListener(this);
        this.additionalStocks = new ArrayList<>();
        stockComments = new ArrayList<>();
        workingComments = new ArrayList<>();
        personalComments = new ArrayList<>();
        freeCommentInput = findViewById(R.id.free_comment_text);
        freeCommentInput.setSelectAllOnFocus(true);
        etStockQuantity.setSelectAllOnFocus(true);

        try {
            // A failed cast or missing extras lands in the outer catch, which shows the error and
            // returns before any view is filled. A missing "InBuffComments" list is ignored by the
            // inner catch, and workingComments simply stays empty.
            SellInsertStockInBufferWithTabs.stock = (GroupsDataServerB) getIntent().getSerializableExtra("Stock");
            try {
                workingComments.addAll((ArrayList<CommentsData>) getIntent().getSerializableExtra("InBuffComments"));
            } catch (Exception e) {
            }
            this.reqModifier = getIntent().getExtras().getBoolean("reqModifier");
            this.editMode = getIntent().getBooleanExtra("EditMode", false);
            this.buffId = getIntent().getLongExtra("BuffId", 0L);
            quantity = getIntent().getDoubleExtra("Quantity", 0.0);

            // A quantity of 0 (the default when the extra is absent) means the item is new to the
            // buffer, and the field then starts at 1. For example, an edit opened with 2.5 keeps
            // 2.5 as both quantity and old_quantity.
            if (quantity == 0.0) {
                isNewStock = true;
                quantity = 1.0d;
            } else {
                isNewStock = false;
            }
            old_quantity = quantity;

        } catch (Exception e) {
            CustomDialogs.showErrorMessage(SellInsertStockInBufferWithTabs.this, getString(R.string.err_get_input_data) + e.getMessage());
            return;
        }
        // dfr always shows two decimals, so 3.5 becomes "3.50". dfq drops trailing zeros, so 1.0
        // becomes "1" and 2.25 becomes "2.25". The separator follows the default locale, which is
        // why the saved text later has ',' replaced with '.'.
        DecimalFormat dfr = new DecimalFormat("0.00");
        DecimalFormat dfq = new DecimalFormat("#.###");
        etStockName.setText(stock.getName());
        price.setText(getResources().getText(R.string.txt_price) + " " + dfr.format(stock.getPrice()) + " " + GlobalSettings.ysApp.getValutaInfo().Sign);
        // A stock quantity of -1 hides the available line, and so does a turned-off show-quantity
        // setting.
        if (stock.getQuantity() != -1 && GlobalSettings.RestaurantGeneralSettings.isGoodsShowQuantity()) {
            if (GlobalSettings.RestaurantGeneralSettings.isGoodsShowQuantity()) {
                available.setVisibility(View.VISIBLE);
                available.setText(getResources().getText(R.string.available_qty) + " " + dfq.format(stock.getQuantity()));
            }
        } else {
            available.setVisibility(View.GONE);
        }
        // Location and address lines show only when they are non-null and non-empty.
        if (stock.getLocation() == null || stock.getLocation().isEmpty()) {
            location.setVisibility(View.GONE);
        } else {
            location.setVisibility(View.VISIBLE);
            location.setText(getResources().getText(R.string.txt_location) + " " + stock.getLocation());
        }

        if (stock.getAddress() == null || stock.getAddress().isEmpty()) {
            address.setVisibility(View.GONE);
        } else {
            address.setVisibility(View.VISIBLE);
            address.setText(getResources().getText(R.string.txt_address) + " " + stock.getAddress());
        }

        etStockQuantity.setText(dfq.format(this.quantity));
        etStockQuantity.selectAll();
        etStockQuantity.setOnEditorActionListener(this);
        etStockQuantity.requestFocus();
        activeTabs = new ArrayList<>();
        // The lists of the passed stock are replaced with empty ones, so what the worker thread
        // and loadComments fill in below is all they hold.
        SellInsertStockInBufferWithTabs.stock.setadditionalStocks(new ArrayList<additionalStocks>());
        SellInsertStockInBufferWithTabs.stock.setPersonalComments(new ArrayList<CommentsData>());
        SellInsertStockInBufferWithTabs.stock.setComments(new ArrayList<CommentsData>());


        // The tabs are views, so they are built here on the UI thread; the worker thread below
        // only makes the requests.
        tabLayout = findViewById(R.id.tablayout);
        tabLayout.setTabGravity(TabLayout.GRAVITY_FILL);
        // Tab 0 is always created. Its custom view click moves focus to the free comment field and
        // shows page 0.
        tabLayout.addTab(tabLayout.newTab().setText("Модификатори").setTag(0).setCustomView(R.layout.stock_comments_additions_linked_stocks_tab));

        TextView tabName = tabLayout.getTabAt(0).getCustomView().findViewById(R.id.tab_name);
        ImageView tabIcon = tabLayout.getTabAt(0).getCustomView().findViewById(R.id.icon);
        tabName.setText("Модификатори");
        tabIcon.setImageDrawable(ContextCompat.getDrawable(context, R.drawable.ic_edit_moficator));

        tabLayout.getTabAt(0).getCustomView().setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                freeCommentInput.requestFocus();
                viewPager.setCurrentItem(0);

            }
        });
        activeTabs.add(0);
        // The worker thread runs the blocking getAdditionalStocks call off the UI thread. The
        // additions tab is queued on the UI thread before the comment request starts, so it is
        // already counted when loadComments builds the pager adapter.
        new Thread(new Runnable() {
            @Override
            public void run() {
                try {

                    // The response is expected to be a JSON array of objects with "name",
                    // "stk_idnumb" and "stock_price". If the text does not parse, the catch below
                    // skips the additions tab silently.
                    JSONArray tempStocks = new JSONArray(getAdditionalStocks());
                    if (tempStocks.length() > 0) {

                        for (int i = 0; i < tempStocks.length(); i++) {
                            JSONObject jo = tempStocks.getJSONObject(i);
                            additionalStocks usk = new additionalStocks(jo.getString("name"), jo.getLong("stk_idnumb"), jo.getDouble("stock_price"), 0);
                            additionalStocks.add(usk);
                        }
                        // The same list object is held both in the static field and by stock, so
                        // later quantity changes made through stock.getadditionalStocks() are
                        // visible in both places.
                        stock.setadditionalStocks(additionalStocks);

                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                tabLayout.addTab(tabLayout.newTab().setText("Добавки").setTag(1).setCustomView(R.layout.stock_comments_additions_linked_stocks_tab));
                                TextView tabName = tabLayout.getTabAt(1).getCustomView().findViewById(R.id.tab_name);
                                ImageView tabIcon = tabLayout.getTabAt(1).getCustomView().findViewById(R.id.icon);
                                tabName.setText("Добавки");
                                tabIcon.setImageDrawable(ContextCompat.getDrawable(context, R.drawable.ic_add_addetive));

                            }
                        });
                        activeTabs.add(1);


                    } else {
                        // With no additional stocks, only the icon of the first tab, fetched
                        // above, is hidden.
                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                tabIcon.setVisibility(View.INVISIBLE);
                            }
                        });
                    }
                } catch (Exception e) {

                }
                // This is called after the additional stocks are stored, even when that request
                // failed, so populateStockCommentsLists can match type 1 buffer comments against
                // them.
                loadComments(stock.getId());

            }
        }).start();




    }

    /**
     * Loads the item's comments through CommentsTask. On success it sorts them into stock's lists,
     * pre-selects the buffer line's comments and then, on the UI thread, builds the pager, links
     * it to the tabs and hides the progress bar. On error only a toast is shown and the progress
     * bar stays visible.
     */
    private void loadComments(int stock_id) {
        final boolean[] gettingComments = {true};
        new CommentsTask(context, stock_id, null, new AsyncTaskActions<CommentsReturnData>() {
            @Override
            public void PostAction(CommentsReturnData buffList) {

                gettingComments[0] = false;
                // An empty error string means success. Every comment goes into stockComments, and
                // those with is_personal equal to 1 also go into personalComments, so a personal
                // comment is held in both lists.
                if (buffList.getError().isEmpty()) {
                    for (CommentsData x : buffList.getData()) {
                        if (x.getIs_personal().equals(1)) {
                            personalComments.add(x);
                        }
                        stockComments.add(x);
                    }
                    stock.setPersonalComments(personalComments);
                    stock.setComments(stockComments);
                    populateStockCommentsLists();
                    SellInsertStockInBufferWithTabs.this.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {


                            // The adapter gets the current tab count, the active tab indices and
                            // stock. With an offscreen limit equal to the tab count, every page is
                            // kept alive while switching tabs.
                            adapter = new PageAdapterSellStockCommentsAdditionsLinkedStocks(fm, getLifecycle(), tabLayout.getTabCount(), activeTabs, stock);
                            viewPager.setAdapter(adapter);
                            viewPager.setOffscreenPageLimit(tabLayout.getTabCount());
                            viewPager.setUserInputEnabled(true);
                            // Tab selection and page swipes are synced both ways: selecting a tab
                            // moves the pager, and a page change selects the matching tab.
                            tabLayout.addOnTabSelectedListener(new TabLayout.OnTabSelectedListener() {
                                @Override
                                public void onTabSelected(TabLayout.Tab tab) {
                                    viewPager.setCurrentItem(tab.getPosition());
                                }

                                @Override
                                public void onTabUnselected(TabLayout.Tab tab) {

                                }

                                @Override
                                public void onTabReselected(TabLayout.Tab tab) {

                                }
                            });
                            viewPager.registerOnPageChangeCallback(new ViewPager2.OnPageChangeCallback() {
                                @Override
                                public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
                                    super.onPageScrolled(position, positionOffset, positionOffsetPixels);
                                }

                                @Override
                                public void onPageSelected(int position) {
                                    super.onPageSelected(position);
                                    tabLayout.getTabAt(position).select();
                                }

                                @Override
                                public void onPageScrollStateChanged(int state) {
                                    super.onPageScrollStateChanged(state);
                                }
                            });
                            pBar.setVisibility(View.GONE);


                        }
                    });
                } else {
                    // Any exception thrown while showing the toast is printed instead of
                    // propagated.
                    try {
                        Toast.makeText(context, buffList.getError(), Toast.LENGTH_LONG).show();
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            }

            @Override
            public void PreAction() {

            }
        }).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, 2);
    }

    /**
     * Marks the buffer line's existing entries in the freshly loaded lists. Each working comment
     * is set selected. Ids 0 and -1 are free comments and are appended to the personal list as
     * they are. Other ids with comment type 8 select the matching preset and personal comments,
     * and a matching preset is copied into the personal list once. Type 1 copies the comment's
     * quantity onto the additional stock with the same stock id, for example a type 1 comment with
     * id 42 and quantity 2 sets the quantity of stock 42 to 2. This must run after the comments
     * and the additional stocks are loaded.
     */
    public void populateStockCommentsLists() {
        /**
         * Mark pre-selected comments
         */
        for (int i = 0; i < workingComments.size(); i++) {
            workingComments.get(i).setSelected(true);
            if (workingComments.get(i).getId().equals(0L) || workingComments.get(i).getId().equals(-1L)) {
                stock.getPersonalComments().add(workingComments.get(i));
                continue;
            }
            /**
             * Mark preset comments
             */
            for (CommentsData y : stock.getComments()) {
                if (workingComments.get(i).getId().equals(y.getId()) && workingComments.get(i).getCommentType() == 8) {
                    y.setSelected(true);
                    if (!stock.getPersonalComments().contains(y))
                        stock.getPersonalComments().add(y);
                }
            }
            /**
             * Mark personal comments
             */
            for (CommentsData y : stock.getPersonalComments()) {
                if (workingComments.get(i).getId().equals(y.getId()) && workingComments.get(i).getCommentType() == 8)
                    y.setSelected(true);
            }
            /**
             * Mark linked stocks comments
             */
            for (additionalStocks y : stock.getadditionalStocks()) {
                if ((workingComments.get(i).getId().equals(y.getStock_id()) && workingComments.get(i).getCommentType() == 1))
                    y.setQuantity(workingComments.get(i).getQuantity());
            }
        }

    }

    /**
     * Blocks the calling thread until AdditionalStocksThread finishes, so it must not run on the
     * UI thread; onCreate calls it from a worker thread. On failure it returns the exception text,
     * which is not a JSON array, so the parse in onCreate throws and no additions tab is added.
     */
    public String getAdditionalStocks() {
        try {
            return (String) new AdditionalStocksThread(this).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, new Integer[]{stock.getId()}).get();
        } catch (Exception e) {
            return e.toString();
        }
    }


    private void setIsEdited(boolean val) {
        this.isEdited = val;
    }

    /**
     * Builds the buffer entry from the form and sends it. It throws when the quantity text is
     * empty or does not parse, and onSaveClick shows that message. The send is asynchronous, so
     * the result intent is set and the screen closed later by the callbacks. The edit branch
     * returns true and the add branch returns false; onSaveClick ignores both values.
     */
    private Boolean setStockBufferQuantity() throws Exception {

        Boolean closeWindow = false;
        if (etStockQuantity.getText().toString().isEmpty()) {
            etStockQuantity.requestFocus();
            etStockQuantity.selectAll();
            ProgressDialog.hide();
            throw new Exception(SellInsertStockInBufferWithTabs.this.getString(R.string.err_stock_quantity_NA));
        }
        // This value is what gets saved, and checkIsEdited compares it with the starting value.
        quantity = Double.parseDouble(etStockQuantity.getText().toString().replace(',', '.'));
        // Selected comments are collected in a fixed order: preset comments first, then personal
        // ones not already present, then the free comment, then the additional stocks.
        ArrayList<CommentsData> selectedComments = new ArrayList<>();

        for (CommentsData x : stock.getComments()) {
            if (x.isSelected()) {
                selectedComments.add(x);
            }
        }
        for (CommentsData x : stock.getPersonalComments()) {
            if (x.isSelected() && !selectedComments.contains(x)) {
                selectedComments.add(x);
            }
        }

        // Non-empty free text becomes a comment with id -1 and type 8, the same id and type
        // populateStockCommentsLists treats as a free comment when the line is reopened.
        if (freeCommentInput.getText().toString().length() > 0) {
            freeComment com = new freeComment(freeCommentInput.getText().toString(), -1, true, 8, 1, 0l);
            JSONObject jo = com.toJSON();
            CommentsData temCom = new CommentsData(jo);
            selectedComments.add(temCom);

        }
        // Only additional stocks with a quantity above 0 are saved, each as a type 1 comment whose
        // id is the stock id and whose quantity is the chosen amount. Any equal entry is removed
        // before the new one is added.
        for (additionalStocks x : stock.getadditionalStocks()) {
            if (x.getQuantity() > 0) {
                freeComment com = new freeComment(x.getStock_name(), x.getStock_id(), true, 1, x.getQuantity(), 0l);
                JSONObject jo = com.toJSON();
                CommentsData temCom = new CommentsData(jo);
                selectedComments.remove(temCom); // Remove old additional stocks if presented
                selectedComments.add(temCom);
            }
        }
        // The static lists are reset before sending. stock keeps its own lists, which
        // selectedComments and the callbacks still use.
        additionalStocks = new ArrayList<>();
        stockComments = new ArrayList<>();
        workingComments = new ArrayList<>();

        // Edit mode updates the existing buffer line buffId with the typed quantity. stock keeps
        // its loaded lists and quantity in this branch. The result is set and the screen closed
        // only in OnSuccess.
        if (this.editMode) {
            SellBuffData sbd = new SellBuffData(getApplicationContext(), stock.getId(), this.buffId, stock.getName(), quantity, stock.getPrice(), true, stock.getKindType(), stock.getReqModifier(), selectedComments, stock.getIsReadyFromKitech());
            YsList<SellBuffData> al = new YsList<>();
            al.add(sbd);
            // On success, checkIsEdited runs before the result intent is built so that "isEdited"
            // reflects the saved quantity. The result also carries "editMode", which the add
            // branch does not set.
            ManageBuff manageBuff = new ManageBuff(context, true, new IManagePosAction() {
                @Override
                public void OnSuccess() {
                    SellInsertStockInBufferWithTabs.this.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            ProgressDialog.hide();
                        }
                    });
                    checkIsEdited();
                    Intent returnIntent = new Intent();
                    returnIntent.putExtra("Stock", stock);
                    returnIntent.putExtra("Quantity", quantity);
                    returnIntent.putExtra("isAdded", true);
                    returnIntent.putExtra("isEdited", isEdited);
                    returnIntent.putExtra("editMode", editMode);
                    setResult(Activity.RESULT_OK, returnIntent);
                    SellInsertStockInBufferWithTabs.this.finish();
                }

                @Override
                public void OnError(final String error) {
                    SellInsertStockInBufferWithTabs.this.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            ProgressDialog.hide();
                            CustomDialogs.showErrorMessage(context, error);
                        }
                    });


                }
            });
            YsList<SellBuffData> input = new YsList<>();
            input.add(sbd);
            manageBuff.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, input);
            return true;
        }

        //Add item in buffer
        SellBuffData sbd = new SellBuffData(getApplicationContext(), stock.getId(), 0L, stock.getName(), quantity, stock.getPrice(), true, stock.getKindType(), stock.getReqModifier(), selectedComments, stock.getIsReadyFromKitech());
        YsList<SellBuffData> buff = new YsList<>();
        buff.add(sbd);
        AddToBuff addToBuff = new AddToBuff(new IManagePosAction() {
            @Override
            public void OnSuccess() {

            }

            @Override
            public void OnError(final String error) {
                SellInsertStockInBufferWithTabs.this.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        ProgressDialog.hide();
                        CustomDialogs.showErrorMessage(context, error);
                    }
                });


            }
        }, getApplicationContext(), new AsyncTaskActions<AddToBuffReponse>() {
            @Override
            public void PostAction(AddToBuffReponse buffList) {
                if (buffList.error.length() != 0) {
                    SellInsertStockInBufferWithTabs.this.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            ProgressDialog.hide();
                            CustomDialogs.showErrorMessage(context, buffList.error);
                        }
                    });
                } else {
                    checkIsEdited();
                    SellInsertStockInBufferWithTabs.this.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            ProgressDialog.hide();
                        }
                    });
                    stock.setComments(selectedComments);
                    stock.setQuantity(quantity);
                    Intent returnIntent = new Intent();
                    returnIntent.putExtra("Stock", stock);
                    returnIntent.putExtra("Quantity", quantity);
                    returnIntent.putExtra("isAdded", true);
                    returnIntent.putExtra("isEdited", isEdited);
                    setResult(Activity.RESULT_OK, returnIntent);
                    SellInsertStockInBufferWithTabs.this.finish();
                }
            }

            @Override
            public void PreAction() {

            }
        });
        addToBuff.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, buff);
        return closeWindow;
    }

    @Override
    public void onClick(View v) {
        // Views are matched by id, so a click from any other view is ignored.
        if (v.getId() == this.btBack.getId()) {
            finish();
        } else if (v.getId() == this.btOk.getId()) {
            onSaveClick();
        }
    }

    /**
     * Runs the save on a new thread so the parsing and request setup stay off the UI thread, while
     * the progress bar and dialog are shown through runOnUiThread. Any exception hides both and
     * shows its message in an error dialog.
     */
    private void onSaveClick() {
        new Thread(new Runnable() {
            @Override
            public void run() {
                SellInsertStockInBufferWithTabs.this.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        pBar.setVisibility(View.VISIBLE);
                        ProgressDialog.show(context, "Моля изчакайте...");

                    }
                });
                try {
                    setStockBufferQuantity();
                } catch (Exception e) {
                    e.printStackTrace();

                    SellInsertStockInBufferWithTabs.this.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            pBar.setVisibility(View.GONE);
                            ProgressDialog.hide();
                            CustomDialogs.showErrorMessage(context, e.getMessage());
                        }
                    });
                }
            }
        }).start();

    }

    /**
     * Sets isEdited when the comments adapter reports a changed additional stock or when the saved
     * quantity differs from the one at open time. For example, opened with 2 and saved with 3
     * gives true, while a new item opened at 1 and saved at 1 stays false. It never clears the
     * flag.
     */
    private void checkIsEdited() {
        if (commentsAdapter != null && commentsAdapter.getIsAdditionalStockChanged()) {
            setIsEdited(true);
        }
        // This compares the quantity saved by setStockBufferQuantity with the starting value.
        if (old_quantity != quantity) {
            setIsEdited(true);
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // For request code 107, an OK result with no "COMMENTS" list closes this screen with OK
        // and no data. Request code 118 does the same but also returns "isEdited", and result code
        // 666 from it shows an info message instead. Any other combination leaves the screen open.
        if (requestCode == 107) {
            if (resultCode == Activity.RESULT_OK) {
                @SuppressWarnings("unchecked") ArrayList<CommentsData> buffList = (ArrayList<CommentsData>) data.getExtras().getSerializable("COMMENTS");
                if (buffList == null) {
                    setResult(Activity.RESULT_OK);
                    finish();
                }

            }
        } else if (requestCode == 118) {
            if (resultCode == Activity.RESULT_OK) {
                @SuppressWarnings("unchecked") ArrayList<CommentsData> buffList = (ArrayList<CommentsData>) data.getExtras().getSerializable("COMMENTS");
                if (buffList == null) {
                    Intent returnIntent = new Intent();
                    returnIntent.putExtra("isEdited", isEdited);
                    setResult(Activity.RESULT_OK, returnIntent);
                    finish();
                }
            } else if (resultCode == 666) {
                CustomDialogs.showInfoMessage(this, "Стоката няма конфигурирани добавки.");
            }
        }
    }

    @Override
    public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {

        // Enter on a hardware key or the IME Done action triggers a save. Returning false lets the
        // field go on with its default handling.
        if ((event != null && event.getKeyCode() == KeyEvent.KEYCODE_ENTER) || actionId == EditorInfo.IME_ACTION_DONE) {
            onSaveClick();
        }
        return false;
    }

    @Override
    protected void onDestroy() {
        // Clears the adapter's change flag so it does not carry over.
        if (commentsAdapter != null) {
            commentsAdapter.setIsAdditionalStockChanged(false);
        }
        super.onDestroy();
    }
}
