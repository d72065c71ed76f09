/*
 * Binds search results to rows showing the stock name and the price with two decimals and a
 * currency sign, and optionally the quantity. The list is held by reference and may start as null.
 * setDataset only swaps the list, so callers must send change notices themselves. Row taps go
 * through ViewHolder.onClick to the listener set with setOnClickListener, together with the
 * adapter position.
 */
package com.weltetia.ysandroid.shared.stocksearch;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.weltetia.ysandroid.R;
import com.weltetia.ysandroid.application.GlobalSettings;
import com.weltetia.ysandroid.data_types.global.StockInfoPagedResult;

import java.util.ArrayList;

public class StockSearchResultsRecyclerViewAdapter extends RecyclerView.Adapter<StockSearchResultsRecyclerViewAdapter.ViewHolder> {

    private ArrayList<StockInfoPagedResult.StockInfo> stockInfos;
    /**
     * Fixed at construction; when false, the quantity view is set to GONE so it takes no space in
     * the row.
     */
    private final boolean displayQuantity;

    private final LayoutInflater mInflater;
    private final Context mContext;
    private ItemClickListener itemOnClickListener;

    StockSearchResultsRecyclerViewAdapter(Context context, ArrayList<StockInfoPagedResult.StockInfo> stockInfos, boolean displayQuantity) {
        this.mContext = context;
        this.mInflater = LayoutInflater.from(context);

        this.stockInfos = stockInfos;

        this.displayQuantity = displayQuantity;
    }

    @Override
    public StockSearchResultsRecyclerViewAdapter.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = mInflater.inflate(R.layout.listview_basic5, parent, false);
        return new ViewHolder(view);
    }

    @Override
    public void onBindViewHolder(StockSearchResultsRecyclerViewAdapter.ViewHolder holder, int position) {

        String stockName = this.stockInfos.get(position).getStockName();
        double stQuantity = this.stockInfos.get(position).getQuantity();
        double stPrice = this.stockInfos.get(position).getPrice();

        holder.txtStockName.setText(stockName);
        // Price always uses two decimals followed by the app's currency sign, so 12.5 is shown as
        // "12.50" followed by the sign.
        holder.txtPrice.setText(String.format("%.2f %s", stPrice, GlobalSettings.ysApp.getValutaInfo().Sign));
        if (displayQuantity) {
            holder.txtQuantity.setText(GlobalSettings.getDecimalFormat().format(stQuantity));
            holder.txtQuantity.setVisibility(View.VISIBLE);
        }
        else {
            holder.txtQuantity.setVisibility(View.GONE);
        }
    }

    @Override
    public int getItemCount() {
        // Null-checked because the adapter can be created without data.
        return stockInfos == null ? 0 : stockInfos.size();
    }

    public class ViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener {
        TextView txtStockName;
        TextView txtQuantity;
        TextView txtPrice;

        View row;

        ViewHolder(View itemView) {
            super(itemView);

            row = itemView.findViewById(R.id.row);
            txtStockName = itemView.findViewById(R.id.text1);
            txtQuantity = itemView.findViewById(R.id.text2);
            txtPrice = itemView.findViewById(R.id.subtext1);

            // Only the view with id row reacts to taps.
            itemView.findViewById(R.id.row).setOnClickListener(this);
        }

        @Override
        public void onClick(View view) {
            // getAdapterPosition returns NO_POSITION (-1) while the layout is updating, and that
            // value is passed on unchanged.
            if (itemOnClickListener != null) itemOnClickListener.onItemClick(view, getAdapterPosition());
        }
    }

    public void setDataset(ArrayList<StockInfoPagedResult.StockInfo> stockInfos) {
        // No change notice is sent here; the caller must notify the adapter.
        this.stockInfos = stockInfos;
    }

    // allows clicks events to be caught
    void setOnClickListener(ItemClickListener itemClickListener) {
        this.itemOnClickListener = itemClickListener;
    }

    public interface ItemClickListener {
        void onItemClick(View view, int position);
    }
}
