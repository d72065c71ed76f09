/*
 * Shows the stock's additions and counts taps per addition in its quantity field. On back, each
 * counted addition becomes a comment appended to the incoming comments. The returned list is
 * therefore the line's full comment list, not only the additions.
 */
package com.weltetia.ysandroid.modules.sale;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;

import com.weltetia.ysandroid.R;
import com.weltetia.ysandroid.application.models.CommentsData;
import com.weltetia.ysandroid.modules.sale.adapters.additionalStockAddapter;
import com.weltetia.ysandroid.modules.sale.common.freeComment;

import java.util.ArrayList;

/**
 * Picks the additions of a stock line (request 118 of SellInsertStockInBuffer): each tap adds one
 * of an addition. Back returns the line's comments with the chosen additions as type 1 comments
 * under "COMMENTS". A stock without additions answers result 666 at once.
 */
public class sell_stock_addintional_stocks_src extends Activity implements AdapterView.OnItemClickListener {
    private ArrayList<additionalStocks> additions;
    private ArrayList<CommentsData> comments;
    private additionalStockAddapter adapter;

    @SuppressWarnings("unchecked")
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        Bundle extras = getIntent().getExtras();
        additions = (ArrayList<additionalStocks>) extras.getSerializable("AdditionalStocks");
        comments = (ArrayList<CommentsData>) extras.getSerializable("Comments");
        if (comments == null) comments = new ArrayList<>();
        // Finishing before setContentView means no screen is built or shown for a stock with
        // nothing to choose.
        if (additions == null || additions.isEmpty()) {
            setResult(666);
            finish();
            return;
        }

        setContentView(R.layout.stock_comments_fragment);
        // Reuses the comments layout but hides its all/personal switch, which has no meaning for
        // additions.
        findViewById(R.id.type_of_comments_layout).setVisibility(View.GONE);
        ListView listView = findViewById(R.id.customListView);
        adapter = new additionalStockAddapter(this, R.layout.listview_basic5_new, additions);
        listView.setAdapter(adapter);
        listView.setOnItemClickListener(this);
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        // Each tap adds one; e.g. three taps on a row give quantity 3, and nothing here lowers a
        // count.
        additions.get(position).setQuantity(additions.get(position).getQuantity() + 1);
        adapter.notifyDataSetChanged();
    }

    @Override
    public void onBackPressed() {
        // Starts from a copy, so the incoming comments are kept and the list taken from the extras
        // is left unchanged.
        ArrayList<CommentsData> result = new ArrayList<>(comments);
        // If building a comment throws, the remaining additions are skipped and the list built so
        // far is still returned with RESULT_OK.
        try {
            for (additionalStocks x : additions) {
                if (x.getQuantity() > 0) {
                    // Each addition with a count becomes one comment carrying the stock name, id
                    // and quantity.
                    CommentsData c = new CommentsData(new freeComment(x.getStock_name(), x.getStock_id(), true, 1, x.getQuantity(), 0l).toJSON());
                    // Removing an equal comment first, as CommentsData's equals decides, replaces
                    // an entry for the same addition that is already among the incoming comments
                    // instead of listing it twice.
                    result.remove(c);
                    result.add(c);
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        Intent intent = new Intent();
        intent.putExtra("COMMENTS", result);
        setResult(RESULT_OK, intent);
        finish();
    }
}
