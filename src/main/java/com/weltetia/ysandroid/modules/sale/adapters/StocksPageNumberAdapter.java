/*
 * Shows the pager's page numbers as a row of buttons and tracks which one is selected. A click or
 * setPage moves the static SalePagerFragment.mViewPager to that page and redraws the list so the
 * highlight follows. The pager must already be set before either runs. Each page index maps to a
 * button through its position, stored in the button's tag.
 */
package com.weltetia.ysandroid.modules.sale.adapters;

import android.content.Context;
import android.graphics.Color;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.LinearLayout;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.core.content.ContextCompat;

import com.weltetia.ysandroid.R;
import com.weltetia.ysandroid.modules.sale.fragments.SalePagerFragment;

import java.util.List;

public class StocksPageNumberAdapter extends ArrayAdapter<Integer> implements android.view.View.OnClickListener {

    /**
     * Index of the highlighted page; starts on the first page.
     */
    private int CurrentPosition = 0;

    public StocksPageNumberAdapter(Context mContext, List<Integer> list) {
        super(mContext, 0, list);
    }

    @NonNull
    @Override
    public View getView(final int position, @Nullable View convertView, @NonNull ViewGroup parent)
    {
        // A new view is inflated on each call and convertView is ignored, so no recycled styling
        // carries over; the size is fixed at 110 by 110 pixels.
        View convertView1 = LayoutInflater.from(getContext()).inflate(R.layout.accounts_view, parent, false);
        convertView1.setLayoutParams(new LinearLayout.LayoutParams(110, 110));

        Integer item = getItem(position);

        Button accountsViewBtn = (Button)convertView1.findViewById(R.id.accounts_view_btn);
        accountsViewBtn.setText(String.valueOf(item));
        // onClick reads this position back to choose the page.
        accountsViewBtn.setTag(position);
        accountsViewBtn.setTextColor(Color.WHITE);
        accountsViewBtn.setOnClickListener(this);

        // Default look for unselected pages; the block below overrides it for the current one.
        accountsViewBtn.setTextColor(Color.BLACK);
        accountsViewBtn.setBackground(ContextCompat.getDrawable(getContext(), R.drawable.tables_selector));

        if(CurrentPosition == position) {
            accountsViewBtn.setTextColor(Color.WHITE);
            accountsViewBtn.setBackground(ContextCompat.getDrawable(getContext(), R.drawable.tables_shape_focused));
        }

        return convertView1;
    }

    @Override
    public void onClick(View v) {

        // Unboxes the Integer set as the tag; clicking the page already shown does nothing.
        if((int)v.getTag() != CurrentPosition) {
            CurrentPosition = (int) v.getTag();
            SalePagerFragment.mViewPager.setCurrentItem(CurrentPosition);
            notifyDataSetChanged();
        }
    }

    /**
     * The code-driven form of a click; e.g. setPage(2) from page 0 moves the pager to index 2 and
     * highlights the third button, while repeating setPage(2) neither moves nor redraws.
     */
    public void setPage(int page)
    {
        if(page != CurrentPosition) {
            CurrentPosition = page;
            SalePagerFragment.mViewPager.setCurrentItem(CurrentPosition);
            notifyDataSetChanged();
        }
    }
}
