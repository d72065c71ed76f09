/*
 * Contract for supplying one kind of sale grid content to a RecyclerView. createView inflates an
 * item, createViewHolder wraps it, bindView fills it for a position, and getFragmentType names the
 * kind.
 */
package com.weltetia.ysandroid.modules.sale.interfaces;

import android.view.View;
import android.view.ViewGroup;

import androidx.recyclerview.widget.RecyclerView;

import com.weltetia.ysandroid.modules.sale.fragments.SalePagerFragment;

public interface ViewElementBinder {
    void bindView(RecyclerView.ViewHolder QuickOrderFragmentViewHolder, int position);

    View createView(ViewGroup parent);

    int getItemCount();

    void setActivityCallback(final SalePagerFragment parent);

    void onActivityEvent();

    int getFragmentType();

    RecyclerView.ViewHolder createViewHolder(final View view);
}
