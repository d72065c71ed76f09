/*
 * Shows one page of a paged grid of sale items. The constructor works out how many items fall on
 * this page. Binding turns each local row position into a global item index before handing it to
 * the shared ViewElementBinder, which creates the views and holders and fills them in. For the
 * goods fragment type, each new view also gets a fixed row height.
 */
package com.weltetia.ysandroid.modules.sale.adapters;

import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.weltetia.ysandroid.modules.sale.interfaces.ViewElementBinder;
import com.weltetia.ysandroid.modules.sale.types.SaleTypes;

public class SalePagerSubAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder>
{

    private final ViewElementBinder viewElementBinder;
    private final int itemHeight;
    private final int page;
    private final int pageElementsCount;
    private final int gridHeight;
    private int itemsOnPage;
    private final SaleTypes.SaleFragmentType fragmentType;

    public SalePagerSubAdapter(ViewElementBinder viewElementBinder, int itemsCount, int pageElementsCount, int page, int gridHeight, int itemHeight, SaleTypes.SaleFragmentType fragmentType)
    {
        this.viewElementBinder = viewElementBinder;
        this.page = page;
        this.pageElementsCount = pageElementsCount;
        this.gridHeight = gridHeight;
        this.itemHeight = itemHeight;
        this.fragmentType = fragmentType;

        itemsOnPage = 0;
        // Counts indices from the page's first index up to the page end or itemsCount, whichever
        // is lower; e.g. 25 items, 10 per page, page 2 covers 20..24, so itemsOnPage is 5, and a
        // page past the end gets 0.
        for(int i = page * pageElementsCount; i < (pageElementsCount + (page * pageElementsCount)) && i < itemsCount; i++)
            itemsOnPage++;
    }

    @NonNull
    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType)
    {
        View view = viewElementBinder.createView(parent);

        if (fragmentType == SaleTypes.SaleFragmentType.FRAGMENT_GOODS) {
            view.setMinimumHeight(itemHeight);
            // Fills the width and pins the height to itemHeight, so every goods cell on the page
            // has the same height.
            view.setLayoutParams(new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, this.itemHeight));
        }

        return viewElementBinder.createViewHolder(view);
    }

    @Override
    public void onBindViewHolder(@NonNull RecyclerView.ViewHolder holder, int position)
    {
        try {
            // Shifts the local position by the page offset; e.g. position 3 on page 2 with 10 per
            // page binds global item 23.
            viewElementBinder.bindView(holder, position + (page * pageElementsCount));
        } catch (Exception e) {}
    }

    @Override
    public long getItemId(int position)
    {
        return position;
    }

    @Override
    public int getItemCount()
    {
        return itemsOnPage;
    }

    public ViewElementBinder getViewElementBinder()
    {
        return viewElementBinder;
    }
}
