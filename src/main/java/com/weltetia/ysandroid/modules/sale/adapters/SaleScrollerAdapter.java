/*
 * Shows every item of a ViewElementBinder in one scrolling RecyclerView with no paging. Creating,
 * binding, counting and typing rows all come straight from the binder, so the positions passed to
 * bindView are the binder's own item indices.
 */
package com.weltetia.ysandroid.modules.sale.adapters;

import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.weltetia.ysandroid.modules.sale.interfaces.ViewElementBinder;

public class SaleScrollerAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder>
{
    private final ViewElementBinder viewElementBinder;

    public SaleScrollerAdapter(ViewElementBinder viewElementBinder)
    {
        this.viewElementBinder = viewElementBinder;
    }

    @NonNull
    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        View view = viewElementBinder.createView(parent);
        return viewElementBinder.createViewHolder(view);
    }

    @Override
    public void onBindViewHolder(@NonNull RecyclerView.ViewHolder holder, int position) {
        viewElementBinder.bindView(holder, position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    public int getItemViewType(int position) {
        // Every position returns the same view type, the binder's fragment type, so all rows share
        // one pool of holders.
        return viewElementBinder.getFragmentType();
    }

    @Override
    public int getItemCount()
    {
        // The count is read live from the binder, so the adapter must be notified after the
        // binder's data changes.
        return viewElementBinder.getItemCount();
    }
}
