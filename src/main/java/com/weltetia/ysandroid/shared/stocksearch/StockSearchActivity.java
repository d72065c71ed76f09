/*
 * Lets the user search stocks by name and returns the chosen one to the calling activity. Typing
 * waits 400 ms without further changes before onBtnSearchPressed starts a FindStocksByNameThread
 * for the first page. Each search is numbered, so only the newest result replaces the list. The
 * scroll listener then fetches further pages on demand. It keeps a sliding window of pages between
 * rvStockListFirstPage and rvStockListCurrentPage and trims the far end so the list stays bounded.
 * Tapping a row sets RESULT_OK with the stock under "clickedStockInfo", and the back button sets
 * RESULT_CANCELED.
 */
package com.weltetia.ysandroid.shared.stocksearch;

import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.View;
import android.widget.AutoCompleteTextView;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.SearchView;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.weltetia.ysandroid.R;
import com.weltetia.ysandroid.application.dialogs.InfoDialog;
import com.weltetia.ysandroid.data_types.global.StockInfoPagedResult;
import com.weltetia.ysandroid.global_threads.IPrePosActions;
import com.weltetia.ysandroid.modules.transfer_stock.TransferStockSettings;
import com.weltetia.ysandroid.threads.FindStocksByNameThread;

import java.util.ArrayList;

public class StockSearchActivity extends AppCompatActivity implements SearchView.OnQueryTextListener, View.OnClickListener {

    /**
     * Page size: each request asks for this many rows, and a page number times this value gives
     * both the request offset and the adapter insert position.
     */
    private static final int CNT_STOCKS_PER_PAGE = 80;
    /**
     * Before a new page is fetched, the held list is trimmed to this many pages, so at most three
     * pages are held once the new page arrives.
     */
    private static final int MAX_SHOWN_PAGES_IN_RECYCLERVIEW = 2;

    /**
     * Read from the "storeId" extra, 0 when absent; it is sent with every request and decides
     * whether quantities are shown.
     */
    private int storeId;

    // UI....................................
    private ImageView btnBack;

    private SearchView inputStockName;
    private TextView txtCntResultsLabel;
    private TextView txtCntResults;
    private ProgressBar progressBar;

    private RecyclerView rvStockList;
    private StockSearchResultsRecyclerViewAdapter rvStockListAdapter;
    /**
     * Total matches reported by the latest shown search; scrolling down stops once the next page
     * would start at or past it.
     */
    private int rvStockListTotalItems = 0;
    /**
     * Index of the last page held in stockInfos.
     */
    private int rvStockListCurrentPage = 0;
    /**
     * Index of the first page held; it rises when pages are trimmed from the front and falls when
     * earlier pages are fetched again.
     */
    private int rvStockListFirstPage = 0;
    /**
     * Number of the newest search started; results of older searches are ignored when they arrive.
     */
    private int latestSearchId = 0;
    /**
     * Number of the search whose results are on screen; scroll-loaded pages tagged with another
     * number are dropped.
     */
    private int shownSearchId = 0;
    // -------------------------------------

    private ArrayList<StockInfoPagedResult.StockInfo> stockInfos;

    /**
     * Main-thread handler used to delay searches while typing; it is created on the first text
     * change.
     */
    private Handler handler = null;
    private Runnable runnable = null;

    @Override
    protected void onCreate(Bundle savedInstanceState){
        super.onCreate(savedInstanceState);

        TransferStockSettings.getInstance().init(this);

        storeId = getIntent().getIntExtra("storeId", 0);

        // Quantities are shown only when a positive store id was passed in.
        boolean displayQuantity = storeId > 0;

        setContentView(R.layout.stock_search_activity);

        // UI....................................
        this.btnBack = (ImageView)findViewById(R.id.btnBack);
        this.btnBack.setOnClickListener(this);

        this.inputStockName = (SearchView)findViewById(R.id.inputStockName);
        this.inputStockName.setOnQueryTextListener(this);
        this.inputStockName.requestFocus();
        this.txtCntResultsLabel = (TextView)findViewById(R.id.txtCntResultsLabel);
        this.txtCntResults = (TextView)findViewById(R.id.txtCntResults);
        this.progressBar = (ProgressBar)findViewById(R.id.progressBar);

        this.txtCntResultsLabel.setVisibility(View.INVISIBLE);
        this.txtCntResults.setVisibility(View.INVISIBLE);

        // change searchview text size.............
        AutoCompleteTextView searchViewEditText = inputStockName.findViewById(inputStockName.getContext().getResources().getIdentifier("android:id/search_src_text", null, null));
        // The SearchView's inner text field and close button are looked up through platform IDs
        // resolved by name.
        searchViewEditText .setTextSize(25);
        // set searchview button x size....................
        ImageView closeBtn = inputStockName.findViewById(inputStockName.getContext().getResources().getIdentifier("android:id/search_close_btn", null, null));

        closeBtn.setScaleX(1.5f);
        closeBtn.setScaleY(1.5f);

        // Stocks listview ....................
        this.rvStockList = (RecyclerView) findViewById(R.id.rvStockList);
        this.rvStockList.setLayoutManager(new LinearLayoutManager(this));
        // Starts with no data; the first successful search supplies the dataset.
        this.rvStockListAdapter = new StockSearchResultsRecyclerViewAdapter(getBaseContext(), null, displayQuantity);
        // The position is used as an index into stockInfos, so that list must match what the
        // adapter shows.
        this.rvStockListAdapter.setOnClickListener((view, position) -> {

            // Set the result and finish the activity
            StockInfoPagedResult.StockInfo clickedStockInfo = this.stockInfos.get(position);

            Intent result = new Intent();
            result.putExtra("clickedStockInfo", clickedStockInfo);

            StockSearchActivity.this.setResult(RESULT_OK, result);
            StockSearchActivity.this.finish();
        });

        this.rvStockList.addOnScrollListener(new RecyclerView.OnScrollListener() {

            // Blocks a second request while one is in flight. It is cleared when the request
            // returns.
            boolean isLoading = false;

            @Override
            public void onScrolled(RecyclerView recyclerView, int dx, int dy) {

                boolean doRequest;
                boolean appendResults;
                doRequest = false;
                appendResults = true;

                if (dy > 0) //check for scroll down
                {
                    // Loads the next page only at the very bottom, when no request is pending, and
                    // when the next page starts below the total. With 200 results, pages 1 and 2
                    // load (offsets 80 and 160), but page 3 (offset 240) does not.
                    if (!recyclerView.canScrollVertically((1)) && !isLoading && (rvStockListCurrentPage + 1) * CNT_STOCKS_PER_PAGE < rvStockListTotalItems) {
                        // User is at the end of the list
                        rvStockListCurrentPage++;
                        isLoading = true;
                        doRequest = true;
                        appendResults = true;

                        // Example: reaching page 3 with 240 rows held trims 80 rows from the front
                        // and moves rvStockListFirstPage from 0 to 1. The new page then lands at
                        // index (3 - 1) * 80 = 160.
                        if (rvStockListCurrentPage > MAX_SHOWN_PAGES_IN_RECYCLERVIEW) {
                            // if the stockInfos list count is greater than CNT_STOCKS_PER_PAGE * 2 then remove the 0 index item from the list
                            int rmdItems = 0;
                            while (stockInfos.size() > CNT_STOCKS_PER_PAGE * MAX_SHOWN_PAGES_IN_RECYCLERVIEW) {
                                stockInfos.remove(0); // remove the first item
                                rmdItems++;
                            }
                            // Removed rows are converted to pages by integer division.
                            rvStockListFirstPage += rmdItems / CNT_STOCKS_PER_PAGE;

                            if (rmdItems > 0) {
                                int finalRmdItems = rmdItems;
                                // The removal notice is posted because RecyclerView rejects
                                // structural change notices made inside a scroll callback.
                                recyclerView.post(()->{
                                    rvStockListAdapter.notifyItemRangeRemoved(0, finalRmdItems);
                                });
                            }
                        }
                    }
                }
                else if (dy < 0 ) //check for scroll up
                {
                    // Fetches the previous page only at the very top, when no request is pending,
                    // and when earlier pages were trimmed away.
                    if (!recyclerView.canScrollVertically((-1)) && rvStockListFirstPage > 0 && !isLoading) {
                        // User is at the top of the list
                        rvStockListFirstPage--;
                        isLoading = true;
                        doRequest = true;
                        appendResults = false;

                        // if the stockInfos list count is greater than CNT_STOCKS_PER_PAGE * 2 then remove the last items from the list
                        int rmdItems = 0;
                        while (stockInfos.size() > CNT_STOCKS_PER_PAGE * MAX_SHOWN_PAGES_IN_RECYCLERVIEW) {
                            stockInfos.remove(stockInfos.size() - 1); // remove the last item
                            rmdItems++;
                        }

                        // Trimming the tail drops the last held page, so the page counter moves
                        // back by one. For example, pages 1 to 3 (240 rows) become pages 1 to 2,
                        // and then page 0 is prepended.
                        if (rmdItems > 0) {
                            rvStockListCurrentPage--;
                            int finalRmdItems = rmdItems;
                            // removed items started at the list's new end
                            int removedFrom = stockInfos.size();
                            recyclerView.post(()->{
                                rvStockListAdapter.notifyItemRangeRemoved(removedFrom, finalRmdItems);
                            });
                        }
                    }
                }

                if (doRequest) {
                    boolean finalAppendingResults = appendResults;
                    // Tags the request with the search shown now, so PostAction can tell whether a
                    // new search has replaced the list in the meantime.
                    int requestSearchId = shownSearchId;
                    // Appending fetches at offset rvStockListCurrentPage * 80 and prepending at
                    // rvStockListFirstPage * 80; the known total is passed along.
                    new FindStocksByNameThread((appendResults ? rvStockListCurrentPage : rvStockListFirstPage) * CNT_STOCKS_PER_PAGE, storeId, inputStockName.getQuery().toString(), CNT_STOCKS_PER_PAGE, rvStockListTotalItems, new IPrePosActions<StockInfoPagedResult>() {
                        @Override
                        public void PreAction() {
                        }

                        @Override
                        public void PostAction(StockInfoPagedResult o) {

                            progressBar.setVisibility(View.GONE);

                            // A page of a list that has since been replaced is dropped.
                            if (requestSearchId != shownSearchId) {
                                isLoading = false;
                                return;
                            }

                            // A null result restores the page counters and allows the next request.
                            if (o == null) {
                                // error
                                if (finalAppendingResults) {
                                    rvStockListCurrentPage--;
                                }
                                else {
                                    rvStockListFirstPage++;
                                }
                                isLoading = false;
                                return;
                            }

                            // Success

                            if (finalAppendingResults) {
                                // add data
                                stockInfos.addAll(o.getStockInfos());
                                // Appended rows start after the pages already held: with pages 1
                                // to 2 held and page 3 fetched, they start at (3 - 1) * 80 = 160.
                                rvStockListAdapter.notifyItemRangeInserted((rvStockListCurrentPage - rvStockListFirstPage) * CNT_STOCKS_PER_PAGE, o.getStockInfos().size());
                            }
                            else {
                                // add data
                                stockInfos.addAll(0, o.getStockInfos());
                                // Prepended rows shift every existing row down, so the insert is
                                // reported at index 0.
                                rvStockListAdapter.notifyItemRangeInserted(0, o.getStockInfos().size());
                            }

                            isLoading = false;
                        }

                        @Override
                        public void ErrorAction(String msg) {
                            // Request errors are shown in a dialog.
                            showMessage(msg);
                        }
                    }).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
                }
            }
        });

        // The adapter is attached after the listeners are set, and the first search then starts at
        // once with whatever the SearchView holds.
        this.rvStockList.setAdapter(rvStockListAdapter);
        //------------------------------------------------------------------------

        onBtnSearchPressed();
    }

    /**
     * Starts a search from offset 0. If it is still the newest search when it returns, it replaces
     * the whole list and resets the page window to page 0.
     */
    private void onBtnSearchPressed() {

        this.progressBar.setVisibility(View.VISIBLE);

        // Numbering each search lets a slow earlier response be discarded once a newer search has
        // started.
        final int searchId = ++latestSearchId;
        new FindStocksByNameThread(0, storeId, this.inputStockName.getQuery().toString(), CNT_STOCKS_PER_PAGE,0,new IPrePosActions<StockInfoPagedResult>(){
        @Override
        public void PreAction() {			}
        @Override
        public void PostAction(StockInfoPagedResult stockInfos) {

            // For a stale result the progress bar stays visible, because the newer search will
            // hide it.
            if (searchId != latestSearchId) {
                return;
            }

            progressBar.setVisibility(View.GONE);

            // A null result leaves the previous list and counters in place.
            if(stockInfos == null){
                return;
            }

            // Success
            shownSearchId = searchId;
            // From here on, scroll-loaded pages must carry this search's number to be applied.
            StockSearchActivity.this.stockInfos = stockInfos.getStockInfos();

            rvStockListTotalItems = stockInfos.getCntStocks();
            txtCntResults.setText(Integer.toString(rvStockListTotalItems));
            txtCntResults.setVisibility(View.VISIBLE);
            txtCntResultsLabel.setVisibility(View.VISIBLE);

            rvStockListCurrentPage = 0;
            rvStockListFirstPage = 0;
            rvStockListAdapter.setDataset(stockInfos.getStockInfos());
            // A full change notice is used because the whole dataset was swapped.
            rvStockListAdapter.notifyDataSetChanged();
        }
        @Override
        public void ErrorAction(String msg) {
            showMessage(msg);
        }
    }).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);

        // Recorded as soon as the search starts, whether or not it succeeds.
        TransferStockSettings.getInstance().setLastSearchedString(this.inputStockName.getQuery().toString());
}

    /**
     * Shows msg in an error dialog with a listener that does nothing; any exception while showing
     * it is only printed.
     */
    private void showMessage(String msg){
        try{
            InfoDialog.InfoDialogListener perform = () -> {							};

            new InfoDialog(this).show(
                    getString(R.string.cap_error),
                    msg, perform);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public boolean onQueryTextSubmit(String query) {
        onBtnSearchPressed();

        // Returning false lets the SearchView also run its default submit handling.
        return false;
    }

    @Override
    public boolean onQueryTextChange(String newText) {

        // Each change cancels the pending search and schedules a new one, so only text left
        // unchanged for 400 ms is searched.
        if (handler == null) {
            handler = new Handler(Looper.getMainLooper());
        }
        else {
            handler.removeCallbacks(runnable);
        }

        runnable = () -> {
            onBtnSearchPressed();
        };

        handler.postDelayed(runnable, 400);

        return false;
    }

    @Override
    public void onClick(View v) {
        // Back returns RESULT_CANCELED with an empty intent.
        if (v.getId() == btnBack.getId()) {

            Intent result = new Intent();
            this.setResult(RESULT_CANCELED, result);
            this.finish();
        }
    }

    @Override
    public void onPointerCaptureChanged(boolean hasCapture) {

    }
}
