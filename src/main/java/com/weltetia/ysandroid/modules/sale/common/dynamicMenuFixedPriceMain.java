/*
 * Loads the menu groups of one stock on a background task, shows them in a list, and, once every
 * group has a chosen stock, adds the stock with those choices to the sale buffer and returns it to
 * the caller. onCreate sets up empty lists and views, then starts the load; its callback installs
 * the groups adapter and builds the selection summary. Most state is static (views, lists,
 * counter, context), so the public static methods can rebuild the selection without an instance.
 * checkSelectedStocks refills the shared lists that both the summary adapter and the buffer add
 * read, so OK re-runs it before adding.
 */
package com.weltetia.ysandroid.modules.sale.common;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.fragment.app.FragmentActivity;

import com.weltetia.ysandroid.MethodProxy;
import com.weltetia.ysandroid.R;
import com.weltetia.ysandroid.application.dialogs.CustomDialogs;
import com.weltetia.ysandroid.application.models.CommentsData;
import com.weltetia.ysandroid.application.models.GroupsDataServerB;
import com.weltetia.ysandroid.global_threads.IPrePosActions;
import com.weltetia.ysandroid.modules.sale.SellData;
import com.weltetia.ysandroid.modules.sale.adapters.dynamicMenuFixPriceAdapter;
import com.weltetia.ysandroid.modules.sale.adapters.dynamicMenuSelectedStocksAdapter;

import java.util.ArrayList;
import java.util.List;

public class dynamicMenuFixedPriceMain extends FragmentActivity implements View.OnClickListener,
                                                                           AdapterView.OnItemClickListener, AdapterView.OnItemLongClickListener {

    private ListView groupsInMenu = null;
    private GroupsDataServerB stock = null;
    private ImageView btnBack = null;
    /**
     * Static so the static methods can change the OK icon; each onCreate rebinds it to the new
     * view.
     */
    private static ImageView btnOk = null;
    private static ProgressBar pBar = null;
    private static LinearLayout selectedStocksContainer = null;

    private static ListView selectedStocks = null;
    private static LinearLayout dynamicMenuInfo = null;
    private static TextView stocksCount = null;

    /**
     * Set in onCreate to the current activity; the static methods and load callbacks use it to
     * build adapters, load drawables and show dialogs.
     */
    private static Context context = null;
    private TextView StockName;
    private int stockID;
    private static dynamicMenuFixPriceAdapter adapter;
    private static dynamicMenuSelectedStocksAdapter adapter_selected_stocks;
    private static List<dynamicGroupsNstocks> groupsNstocksData = null;
    /**
     * Parallel to group_names: index i holds the stock for group i. The summary adapter is built
     * on these same list objects, so clearing and refilling them in checkSelectedStocks changes
     * what it shows.
     */
    private static ArrayList<CommentsData> stock_in_menu = null;
    private static ArrayList<String> group_names = null;
    /**
     * Number of groups with a real selection, shown against the group count as the counter text.
     */
    private static int selectedStockCount = 0;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.dynamic_menu_fixed_price);

        // The lists are created empty before loading starts. If OK is pressed before the load
        // finishes, onClick rejects it because the groups list has no adapter yet.
        groupsNstocksData = new ArrayList<>();

        stock_in_menu = new ArrayList<>();
        group_names = new ArrayList<>();

        btnBack = (ImageView) findViewById(R.id.sell_insert_stock_buffer_back);
        btnOk = (ImageView) findViewById(R.id.sell_insert_stock_buffer_ok);
        pBar = (ProgressBar) findViewById(R.id.pBar);
        StockName = (TextView) findViewById(R.id.sell_insert_stock_buffer_name);
        groupsInMenu = (ListView) findViewById(R.id.groups_container);
        selectedStocks = (ListView) findViewById(R.id.selected_stocks);

        dynamicMenuInfo = (LinearLayout) findViewById(R.id.dynamic_menu_info);
        selectedStocksContainer = (LinearLayout) findViewById(R.id.selected_stocks_container);
        stocksCount = (TextView) findViewById(R.id.stocksCount);

        btnBack.setOnClickListener(this);
        btnOk.setOnClickListener(this);
        dynamicMenuInfo.setOnClickListener(this);

        Intent stock_data = getIntent();
        // With no "StockID" extra this is 0, and 0 is what the load then asks for.
        stockID = stock_data.getIntExtra("StockID", 0);
        String stockName = stock_data.getStringExtra("StockName");
        // This object is what gets added to the buffer and sent back in the result intent.
        stock = (GroupsDataServerB) getIntent().getSerializableExtra("Stock");
        context = this;
        StockName.setText(stockName);
        // The static field can outlive a previous instance; resetting it makes
        // manageSelectedStocksAdapter build a new adapter bound to this instance's lists and
        // ListView.
        adapter_selected_stocks = null;

        LoadDynamicMenuItams(stockID);
    }

    /**
     * PreAction runs before the background load and PostAction/ErrorAction after it, all on the UI
     * thread, so they may touch views directly.
     */
    private void LoadDynamicMenuItams(int stock_id){
        IPrePosActions actions = new IPrePosActions() {
            @Override
            public void PreAction() {
                pBar.setVisibility(View.VISIBLE);
            }

            @Override
            public void PostAction(Object data) {
                // Replaces the empty list made in onCreate, so checkSelectedStocks now walks the
                // loaded groups.
                groupsNstocksData = (List<dynamicGroupsNstocks>) data;
                adapter = new dynamicMenuFixPriceAdapter(context, groupsNstocksData);
                groupsInMenu.setAdapter(adapter);
                pBar.setVisibility(View.GONE);

                // Builds stock_in_menu, group_names and the counter for the first time, e.g. 3
                // groups with none selected show "0/3".
                manageSelectedStocksAdapter();
            }

            @Override
            public void ErrorAction(String error) {
                pBar.setVisibility(View.GONE);
                CustomDialogs.showErrorMessage(context, error);
            }
        };

        // The thread-pool executor lets this load run alongside other AsyncTasks instead of
        // queuing behind them on the default serial executor.
        new DynamicMenuItemsThread(actions).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, stock_id);
    }

    /**
     * Runs on the worker thread started from onClick and expects stock_in_menu to hold one stock
     * per group, as the check in onClick leaves it. The quantity is fixed at 1. Exceptions from
     * the buffer reach onClick's catch instead of the re-enable below.
     */
    private Boolean setStockBufferQuantity() throws Exception {
        Boolean isAdded = false;

        isAdded = SellData.getTableInfo().AddStockToBuff(stock, 1.0, stock_in_menu);

        if (isAdded) {
            Intent returnIntent = new Intent();
            returnIntent.putExtra("Stock", stock);
            returnIntent.putExtra("Quantity", 1);
            returnIntent.putExtra("isAdded", isAdded);
            returnIntent.putExtra("isEdited", false);
            setResult(Activity.RESULT_OK, returnIntent);
            finish();
        }

        // Runs after both outcomes; after a false result it lets the user try again. The views
        // belong to the UI thread, hence runOnUiThread.
        this.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                    btnBack.setEnabled(true);
                    btnOk.setEnabled(true);
                    pBar.setVisibility(View.GONE);

            }
        });

        return isAdded;
    }


    @Override
    public void onItemClick(AdapterView<?> adapterView, View view, int i, long l) {

    }

    @Override
    public void onClick(View view) {
        if (view.getId() == btnBack.getId()) {
            finish();
        }
        else if (view.getId() == btnOk.getId()) {
            // Both buttons stay disabled while the add runs so it cannot start twice or be left
            // midway; every path that does not finish re-enables them.
            btnOk.setEnabled(false);
            btnBack.setEnabled(false);
            pBar.setVisibility(View.VISIBLE);

            // A null adapter means the load has not delivered yet, and the || skips
            // checkSelectedStocks then. Otherwise the check both validates and fills stock_in_menu
            // for the add.
            if(groupsInMenu.getAdapter() == null || !checkSelectedStocks()){
                pBar.setVisibility(View.GONE);
                btnOk.setEnabled(true);
                btnBack.setEnabled(true);
                CustomDialogs.showErrorMessage(context, "Моля изберете по енда стока от всяка група.");
                return;
            }

            try {
                // On an exception the message, or toString when the message is null, is shown and
                // the controls are restored on the UI thread.
                new Thread(new Runnable() {
                    @Override
                    public void run() {
                        try {
                            setStockBufferQuantity();
                        }
                        catch (Exception ex) {
                            ex.printStackTrace();
                            final String error = ex.getMessage() != null ? ex.getMessage() : ex.toString();
                            dynamicMenuFixedPriceMain.this.runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    btnBack.setEnabled(true);
                                    btnOk.setEnabled(true);
                                    pBar.setVisibility(View.GONE);
                                    CustomDialogs.showErrorMessage(context, error);
                                }
                            });
                        }
                    }
                }).start();
            }
            catch (Exception exception) {
            }
        } else if (view.getId() == dynamicMenuInfo.getId()){
            // Toggles the panel that lists the per-group choices.
            if(selectedStocksContainer.getVisibility() == View.GONE){
                selectedStocksContainer.setVisibility(View.VISIBLE);
            }
            else {
                selectedStocksContainer.setVisibility(View.GONE);
            }
        }
    }

    @Override
    public boolean onItemLongClick(AdapterView<?> adapterView, View view, int i, long l) {
        return false;
    }

    /**
     * Rebuilds the selection from scratch. Example: group A with X selected and group B unselected
     * with stocks [Y, Z] give stock_in_menu [X, Y], group_names [A, B], count 1, result false and
     * counter "1/2". An unselected group needs at least one stock for get(0).
     */
    public static boolean checkSelectedStocks(){
        stock_in_menu.clear();
        group_names.clear();
        selectedStockCount = 0;
        // With no groups the loop does nothing and the result stays true.
        boolean isSelected = true;

        for (int i = 0; i < groupsNstocksData.size(); i++) {
            group_names.add(groupsNstocksData.get(i).getName());
            if (!groupsNstocksData.get(i).isStockSelected()) {
                // groups without a selection contribute their first stock as a placeholder
                stock_in_menu.add((CommentsData) groupsNstocksData.get(i).getStocks().get(0));
                isSelected = false;
            }
            else {
                selectedStockCount++;
                stock_in_menu.add(groupsNstocksData.get(i).getSelectedStock());
            }
        }

        // The add icon marks that every group has a choice; the red check icon marks that some do
        // not.
        if (isSelected) {
            btnOk.setImageDrawable(context.getResources().getDrawable(R.drawable.ic_add_svgrepo_com));
        }
        else {
            btnOk.setImageDrawable(context.getResources().getDrawable(R.drawable.ic_check_svgrepo_com__1_red));
        }

        setDynamicMenuInfo();
        return isSelected;
    }

    public static void setDynamicMenuInfo(){
        // E.g. 2 selected of 3 groups gives "2/3".
        String selCount = String.valueOf(selectedStockCount) + "/"+ String.valueOf(group_names.size());
        stocksCount.setText(selCount);
    }

    /**
     * The first call creates the summary adapter over the shared lists; later calls clear it,
     * refill the lists and notify it to redraw.
     */
    public static void manageSelectedStocksAdapter(){

        if(adapter_selected_stocks == null){
            checkSelectedStocks();
            adapter_selected_stocks = new dynamicMenuSelectedStocksAdapter(context, stock_in_menu, group_names);
            selectedStocks.setAdapter(adapter_selected_stocks);
        }
        else {
            adapter_selected_stocks.clear();
            checkSelectedStocks();
            adapter_selected_stocks.notifyDataSetChanged();
        }
    }

    /**
     * Any load exception is logged and null is returned. onPostExecute then reports it through
     * ErrorAction instead of PostAction.
     */
    private static class DynamicMenuItemsThread extends AsyncTask<Integer, Void, List<dynamicGroupsNstocks> > {

        final IPrePosActions actions;
        /**
         * Set by doInBackground and read in onPostExecute to choose ErrorAction.
         */
        private String error = null;

        private DynamicMenuItemsThread(IPrePosActions actions) {
            this.actions = actions;
        }

        @Override
        protected void onPreExecute() {
            if (actions != null)
                actions.PreAction();
        }

        @Override
        protected List<dynamicGroupsNstocks> doInBackground(Integer... params) {
            try {
               // params[0] is the stock id passed from LoadDynamicMenuItams.
               return MethodProxy.GetProxy().getDynamicMenuGroupsNitems(params[0]);
            }
            catch (Exception ex) {
                ex.printStackTrace();
                error = ex.getMessage() != null ? ex.getMessage() : ex.toString();
            }
            return null;
        }

        @Override
        protected void onPostExecute(List<dynamicGroupsNstocks> data) {
            // A null result with no recorded error calls neither callback.
            if(data == null) {
                if (error != null && actions != null)
                    actions.ErrorAction(error);
                return;
            }

            actions.PostAction(data);
        }
    }
}
