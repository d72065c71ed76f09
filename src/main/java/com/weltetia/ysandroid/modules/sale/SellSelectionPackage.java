/*
 * Activity that lets the user pick one item out of a selection package whose id arrives as the
 * "StockID" extra. The package contents are loaded on the thread-pool executor by
 * SelectionPackageStocksThread, and its PostAction callback fills the grid from the returned
 * cursor. A tap either returns the chosen stock straight to the caller or opens
 * SellInsertStockInBufferWithTabs, depending on the goods-input-quantity setting. A long tap
 * always opens that screen. When that child screen returns RESULT_OK, this activity passes that on
 * as "isAdded" true and closes.
 */
package com.weltetia.ysandroid.modules.sale;

import android.app.Activity;
import android.content.Intent;
import android.database.Cursor;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.annotation.Nullable;
import androidx.fragment.app.FragmentActivity;

import com.weltetia.ysandroid.MethodProxy;
import com.weltetia.ysandroid.R;
import com.weltetia.ysandroid.application.GlobalSettings;
import com.weltetia.ysandroid.application.dialogs.CustomDialogs;
import com.weltetia.ysandroid.application.models.CommentsData;
import com.weltetia.ysandroid.application.models.CursorReturnData;
import com.weltetia.ysandroid.application.models.GroupsDataServer;
import com.weltetia.ysandroid.application.models.GroupsDataServerB;
import com.weltetia.ysandroid.global_threads.IPrePosActions;
import com.weltetia.ysandroid.modules.sale.adapters.GroupsStocksAdapter;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

public class SellSelectionPackage extends FragmentActivity implements View.OnClickListener, AdapterView.OnItemClickListener, AdapterView.OnItemLongClickListener {

    private LinearLayout btnBack = null;
    private GridView grStocks = null;
    private EditText etStockQuantity = null;
    private final ProgressBar pbLoadStocks = null;

    /**
     * Package id read from the launching intent; also written into the chosen stock's p_id before
     * it is returned.
     */
    private int stockID = 0;
    private Cursor stocksCursor;
    /**
     * Height passed through to GroupsStocksAdapter for sizing grid cells; 0 when the caller sends
     * no "ViewHeight" extra.
     */
    private int viewHeight;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_selection_package);

        btnBack = (LinearLayout) findViewById(R.id.selection_package_back);
        grStocks = (GridView) findViewById(R.id.selection_package_grid);
        TextView tvStockName = findViewById(R.id.selection_package_stock_name);
        etStockQuantity = findViewById(R.id.selection_package_stock_quantity);

        // Column count comes from the global restaurant settings, so the grid follows the same
        // layout as the other goods grids.
        grStocks.setNumColumns(GlobalSettings.RestaurantGeneralSettings.getGoodsColumnsCount());

        btnBack.setOnClickListener(this);
        grStocks.setOnItemClickListener(this);
        grStocks.setOnItemLongClickListener(this);

        Intent intent = getIntent();

        stockID = intent.getIntExtra("StockID", 0);
        String stockName = intent.getStringExtra("StockName");
        viewHeight = intent.getIntExtra("ViewHeight", 0);

        tvStockName.setText(stockName);
        // Default quantity of 1 that is returned when the user picks a stock directly.
        etStockQuantity.setText("1");

        LoadSelectionPackageStocks(stockID);
    }

    @Override
    public void onClick(View view) {
        if (view.getId() == btnBack.getId()) {
            finish();
        }
    }

    private void LoadSelectionPackageStocks(int stockID) {
        // The anonymous callbacks run on the UI thread from onPostExecute, so touching grStocks
        // and showing a dialog there is allowed.
        new SelectionPackageStocksThread(new IPrePosActions() {
            @Override
            public void PreAction() {
            }

            @Override
            public void PostAction(Object data) {
                // The cursor is kept in a field so it stays referenced while the adapter reads
                // from it.
                stocksCursor = (Cursor) data;
                GroupsStocksAdapter groupsStocksAdapter = new GroupsStocksAdapter(SellSelectionPackage.this, stocksCursor, 0, viewHeight);
                grStocks.setAdapter(groupsStocksAdapter);
            }

            @Override
            public void ErrorAction(String exception) {
                CustomDialogs.showErrorMessage(SellSelectionPackage.this, exception);
            }
        }).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, stockID);
    }

    /**
     * An empty field yields 1.0, matching the default set in onCreate; text that is not a number
     * makes Double.parseDouble throw NumberFormatException.
     */
    private double getStockQuantity() {
        return etStockQuantity.getText().toString().isEmpty() ? 1.0 : Double.parseDouble((etStockQuantity.getText().toString()));
    }

    /**
     * Reads the current cursor row into a GroupsDataServerB, with its comments parsed into
     * CommentsData objects. The comments string is taken from a GroupsDataServer built from the
     * same row, then parsed as a JSON array whose elements must each be JSON objects. Any failure,
     * such as a missing column, bad JSON or a non-object element, is printed and null is returned.
     */
    private GroupsDataServerB getSelectedStock(Cursor cursor) {
        try {
            String strComments = new GroupsDataServer(cursor.getInt(cursor.getColumnIndex("db_id")),
                    cursor.getString(cursor.getColumnIndex("name")),
                    cursor.getInt(cursor.getColumnIndex("tip")),
                    cursor.getDouble(cursor.getColumnIndex("price")),
                    -1,
                    cursor.getInt(cursor.getColumnIndex("stk_type")),
                    cursor.getInt(cursor.getColumnIndex("req_modifier")),
                    cursor.getString(cursor.getColumnIndex("comments"))).getComments();

            // trim() lets surrounding whitespace in the stored JSON through; an empty string still
            // fails to parse and ends in the catch.
            JSONArray comments = new JSONArray(strComments.trim());

            ArrayList<CommentsData> commentsData = new ArrayList<>();
            for (int i = 0; i < comments.length(); i++) {
                commentsData.add(new CommentsData((JSONObject) comments.get(i)));
            }

            return new GroupsDataServerB(cursor.getInt(cursor.getColumnIndex("db_id")),
                    cursor.getString(cursor.getColumnIndex("name")),
                    cursor.getInt(cursor.getColumnIndex("tip")),
                    cursor.getDouble(cursor.getColumnIndex("price")),
                    -1,
                    cursor.getInt(cursor.getColumnIndex("stk_type")),
                    cursor.getInt(cursor.getColumnIndex("req_modifier")),
                    commentsData);
        } catch (Exception ex) {
            ex.printStackTrace();
        }
        return null;
    }

    @Override
    public void onItemClick(AdapterView<?> adapterView, View view, int i, long l) {
        Cursor cursor = (Cursor) adapterView.getItemAtPosition(i);
        GroupsDataServerB stockInfo = getSelectedStock(cursor);

        // With quantity input enabled the stock goes to the quantity screen, and the result comes
        // back through onActivityResult instead of being returned here.
        if (GlobalSettings.RestaurantGeneralSettings.isGoodsInputQuantity()) {
            openQuantityView(stockInfo);
        } else {
            Intent resultIntent = new Intent();
            // The returned stock records which package it came from by taking the package's
            // stockID as p_id.
            stockInfo.p_id = stockID;
            resultIntent.putExtra("Stock", stockInfo);
            resultIntent.putExtra("Quantity", getStockQuantity());
            // "isAdded" false tells the caller that the stock still has to be added, unlike the
            // true sent from onActivityResult.
            resultIntent.putExtra("isAdded", false);
            setResult(Activity.RESULT_OK, resultIntent);

            finish();
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, @Nullable Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // The request code is not checked, so any OK result from a started activity closes this
        // screen. Only the flag is sent back, with no stock or quantity, because the child screen
        // has already handled adding the item.
        if (resultCode == Activity.RESULT_OK) {
            Intent resultIntent = new Intent();
            resultIntent.putExtra("isAdded", true);

            setResult(Activity.RESULT_OK, resultIntent);

            finish();
        }
    }

    private void openQuantityView(GroupsDataServerB stockInfo) {
        Bundle bundle = new Bundle();
        bundle.putSerializable("Stock", stockInfo);
        bundle.putBoolean("reqModifier", stockInfo.getReqModifier());
        // An empty comment list is passed because a stock picked from the package has no buffered
        // comments yet.
        bundle.putSerializable("InBuffComments", new ArrayList<>());

        Intent intent = new Intent(this, SellInsertStockInBufferWithTabs.class);
        intent.putExtras(bundle);
        // Request code 114 reaches onActivityResult, which does not filter on it.
        startActivityForResult(intent, 114);
    }

    @Override
    public boolean onItemLongClick(AdapterView<?> adapterView, View view, int i, long l) {
        Cursor cursor = (Cursor) adapterView.getItemAtPosition(i);
        GroupsDataServerB stockInfo = getSelectedStock(cursor);

        openQuantityView(stockInfo);

        // Returning true consumes the long press, so onItemClick does not also fire for the same
        // touch.
        return true;
    }

    /**
     * Static nested task, so it holds no implicit reference to the activity; only the callbacks
     * object links back to it.
     */
    private static class SelectionPackageStocksThread extends AsyncTask<Integer, Void, CursorReturnData> {
        final IPrePosActions actions;

        SelectionPackageStocksThread(IPrePosActions actions) {
            this.actions = actions;
        }

        @Override
        protected void onPreExecute() {
            if (actions != null) actions.PreAction();
        }

        @Override
        protected CursorReturnData doInBackground(Integer... params) {
            try {
                return MethodProxy.GetProxy().getSelectionPackageStocks(params[0]);
            } catch (Exception e) {
                e.printStackTrace();
                // An exception is turned into a result that has no data and carries the exception
                // message, so onPostExecute sends it down the error path instead of throwing.
                return new CursorReturnData(null, e.getMessage());
            }
        }

        @Override
        protected void onPostExecute(CursorReturnData data) {
            if (data == null) return;

            if (actions != null) {
                // A non-empty error string picks ErrorAction; an empty string means success, and
                // the data object, a Cursor, goes to PostAction.
                if (data.getError().compareTo("") != 0) actions.ErrorAction(data.getError());
                else actions.PostAction(data.getData());
            }
        }
    }

}
