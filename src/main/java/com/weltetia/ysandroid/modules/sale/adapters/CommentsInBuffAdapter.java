/*
 * Adapter that draws each comment as a plain single-line TextView of one fixed height, so the
 * list's full height is that height times the row count. getTotalHeight gives this figure for
 * sizing the list, and getView builds new rows or reuses old ones.
 */
package com.weltetia.ysandroid.modules.sale.adapters;

import android.content.Context;
import android.util.TypedValue;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.weltetia.ysandroid.application.models.CommentsData;

import java.util.ArrayList;

/**
 * Read-only list of the comments of one buffer line, one fixed-height row each, so the list can be
 * sized to show them all. Additions (comment type 1) show their quantity.
 */
public class CommentsInBuffAdapter extends BaseAdapter {
    private static final int ROW_HEIGHT_DP = 24;

    private final Context context;
    private final ArrayList<CommentsData> comments;
    private final int rowHeight;

    public CommentsInBuffAdapter(Context context, ArrayList<CommentsData> comments) {
        this.context = context;
        this.comments = comments != null ? comments : new ArrayList<CommentsData>();
        // The 24 dp are converted to pixels once; at density 2.0 that is 48 px.
        this.rowHeight = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, ROW_HEIGHT_DP,
                context.getResources().getDisplayMetrics());
    }

    /**
     * The height in pixels that shows every row.
     */
    public int getTotalHeight() {
        // For example, 3 comments at 48 px each need 144 px.
        return rowHeight * comments.size();
    }

    @Override
    public int getCount() {
        return comments.size();
    }

    @Override
    public CommentsData getItem(int position) {
        return comments.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        // A recycled view is reused only if it is a TextView. Every setting is then applied again,
        // so nothing carries over from its last row.
        TextView text = convertView instanceof TextView ? (TextView) convertView : new TextView(context);
        text.setLayoutParams(new AbsListView.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, rowHeight));
        // This padding is in raw pixels, not dp.
        text.setPadding(16, 0, 16, 0);
        text.setTextSize(TypedValue.COMPLEX_UNIT_SP, 13);
        text.setSingleLine(true);

        CommentsData item = getItem(position);
        // Only additions with a positive quantity get the plus form, so 2 of Cheese shows as "+ 2
        // x Cheese". Type 1 with quantity 0, and every other type, shows as a minus line.
        if (item.getCommentType() == 1 && item.getQuantity() > 0)
            text.setText("+ " + item.getQuantity() + " x " + item.getComment());
        else
            text.setText("- " + item.getComment());

        return text;
    }
}
