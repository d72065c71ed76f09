/*
 * Binds menu groups from a cursor into a RecyclerView as clickable cards. createView records the
 * parent's width before any holder is built. bindView tags each card with its position. A click
 * moves the cursor to that tag and highlights the card. It then restores the previous card held in
 * sell_groups_src's static mLayout and mName, stores itself there, and passes the row's db_id and
 * name to the activity if it implements SaleGroupNotifier.
 */
package com.weltetia.ysandroid.modules.sale.models;

import android.app.Activity;
import android.database.Cursor;
import android.graphics.Color;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import androidx.appcompat.widget.AppCompatTextView;
import androidx.core.widget.TextViewCompat;
import androidx.recyclerview.widget.RecyclerView;

import com.weltetia.ysandroid.R;
import com.weltetia.ysandroid.application.GlobalSettings;
import com.weltetia.ysandroid.modules.sale.adapters.AbstractViewElementBinder;
import com.weltetia.ysandroid.modules.sale.fragments.SalePagerFragment;
import com.weltetia.ysandroid.modules.sale.interfaces.SaleGroupNotifier;
import com.weltetia.ysandroid.modules.sale.sell_groups_src;
import com.weltetia.ysandroid.modules.sale.types.SaleTypes;

public class SaleGroupsBinder extends AbstractViewElementBinder{
    public SaleGroupsBinder(Activity activity, Cursor groups) {
        super(activity, groups);
    }

    /**
     * Set in createView and read in the ViewHolderGroup constructor, so a holder built before
     * createView sees 0.
     */
    private int containerWidth;

    class ViewHolderGroup extends RecyclerView.ViewHolder {
        final View mLayout;
        final AppCompatTextView mName;

        ViewHolderGroup(final View view) {
            super(view);
            mLayout = view.findViewById(R.id.cardview);
            mLayout.getLayoutParams().width = containerWidth / GlobalSettings.RestaurantGeneralSettings.getGroupsColumnsCount();
            // -1 and -2 are MATCH_PARENT and WRAP_CONTENT. These new params replace the card's
            // params and give it 4 px margins on every side but the bottom.
            FrameLayout.LayoutParams lp = new FrameLayout.LayoutParams(-1, -2);
            lp.setMargins(4, 4, 4, 0);
            mLayout.setLayoutParams(lp);
            mName = view.findViewById(R.id.sell_stock_view_name);

            mLayout.setBackground(activity.getResources().getDrawable((R.drawable.tables_shape)));
            mLayout.setElevation(10);
            mName.setTextColor(activity.getResources().getColor(R.color.new_text_color));

            view.setOnClickListener(view1 -> {
                // The tag holds the adapter position set in bindView, so the cursor is moved back
                // to this card's row before db_id and name are read below.
                cursor.moveToPosition((int) mLayout.getTag());
                mLayout.setBackground(activity.getResources().getDrawable((R.drawable.tables_shape_focused)));
                mLayout.setElevation(10);
                mName.setTextColor(activity.getResources().getColor(R.color.ys_white));

                // Reset the look of the previously selected group
                if (sell_groups_src.mLayout != null) {
                    // Only a different card is reset, so clicking the selected card again keeps
                    // its focused look.
                    if (sell_groups_src.mLayout.getTag() != mLayout.getTag()) {
                        sell_groups_src.mLayout.setBackground(activity.getResources().getDrawable((R.drawable.tables_shape)));
                        sell_groups_src.mLayout.setElevation(10);
                        sell_groups_src.mName.setTextColor(activity.getResources().getColor(R.color.new_text_color));
                    }
                }

                // The static fields outlive this holder and track one selected card across all
                // holders.
                sell_groups_src.mLayout = mLayout;
                sell_groups_src.mName = mName;

                if (activity instanceof SaleGroupNotifier)
                    ((SaleGroupNotifier) activity).onGroupClick(cursor.getInt(cursor.getColumnIndex("db_id")), cursor.getString(cursor.getColumnIndex("name")));
            });
        }
    }

    @Override
    public void setActivityCallback(SalePagerFragment parent) {

    }

    @Override
    public void onActivityEvent() {

    }

    @Override
    public int getFragmentType() {
        // The ordinal depends on declaration order, so reordering SaleFragmentType changes this
        // value.
        return SaleTypes.SaleFragmentType.FRAGMENT_GROUPS.ordinal();
    }

    @Override
    public RecyclerView.ViewHolder createViewHolder(View view) {
        return new ViewHolderGroup(view);
    }

    @Override
    public void bindView(RecyclerView.ViewHolder _holder, int position) {
        super.bindView(_holder, position);

        ViewHolderGroup holder = (ViewHolderGroup) _holder;

        // Each bind resets the background, so a recycled holder does not keep the focused look.
        holder.mLayout.setBackground(activity.getResources().getDrawable((R.drawable.group_button_selector)));

        holder.mLayout.setTag(position);
        // The text resizes in 1 sp steps between the configured minimum and maximum goods font
        // sizes.
        TextViewCompat.setAutoSizeTextTypeUniformWithConfiguration(
                holder.mName, GlobalSettings.RestaurantGeneralSettings.getGoodsMinFontSize(), GlobalSettings.RestaurantGeneralSettings.getGoodsMaxFontSize(), 1,
                TypedValue.COMPLEX_UNIT_SP);


        holder.mName.setText(cursor.getString(cursor.getColumnIndex("name")));
        holder.mName.setTextColor(Color.rgb(54,69,79));
    }

    @Override
    public View createView(ViewGroup parent) {
        containerWidth = parent.getWidth();
        return LayoutInflater.from(parent.getContext()).inflate(R.layout.item_group_name_view, parent, false);
    }
}
