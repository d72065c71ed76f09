/*
 * Adapter over two comment lists, where shown points at the list on screen and the two show
 * methods swap it and redraw. Each row's click toggles the selected flag on the CommentsData
 * object itself, so a choice stays after switching lists or scrolling. The additional-stock flag
 * is only stored here, for callers to read and set.
 */
package com.weltetia.ysandroid.modules.sale.adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.CheckedTextView;

import com.weltetia.ysandroid.application.models.CommentsData;

import java.util.ArrayList;

/**
 * Checkable list of a stock's comments (modifiers). It shows either all comments or only the
 * personal ones; a tap on a row flips the comment's selected flag.
 */
public class CommentsAdapter extends BaseAdapter {
    private final Context context;
    private final ArrayList<CommentsData> comments;
    private final ArrayList<CommentsData> personalComments;
    private final int mode;
    private ArrayList<CommentsData> shown;
    private boolean isAdditionalStockChanged = false;

    public CommentsAdapter(Context context, ArrayList<CommentsData> comments, ArrayList<CommentsData> personalComments, int mode) {
        this.context = context;
        // Null lists become empty ones, so getCount and getItem never meet null.
        this.comments = comments != null ? comments : new ArrayList<CommentsData>();
        this.personalComments = personalComments != null ? personalComments : new ArrayList<CommentsData>();
        this.mode = mode;
        this.shown = this.comments;
    }

    public void showOnlyPersonalComments() {
        shown = personalComments;
        notifyDataSetChanged();
    }

    public void showAllComments() {
        shown = comments;
        notifyDataSetChanged();
    }

    public boolean getIsAdditionalStockChanged() {
        return isAdditionalStockChanged;
    }

    public void setIsAdditionalStockChanged(boolean changed) {
        this.isAdditionalStockChanged = changed;
    }

    @Override
    public int getCount() {
        return shown.size();
    }

    @Override
    public CommentsData getItem(int position) {
        return shown.get(position);
    }

    @Override
    public long getItemId(int position) {
        // The position is used as the id, so ids are stable only within the list currently shown.
        return position;
    }

    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {
        if (convertView == null)
            convertView = LayoutInflater.from(context).inflate(android.R.layout.simple_list_item_multiple_choice, parent, false);

        final CommentsData item = getItem(position);
        final CheckedTextView text = (CheckedTextView) convertView;
        text.setText(item.getComment());
        text.setChecked(item.isSelected());
        // The listener is replaced on every bind, so a recycled row toggles the item it was bound
        // to last, not the one it first showed.
        text.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                item.setSelected(!item.isSelected());
                text.setChecked(item.isSelected());
                notifyDataSetChanged();
            }
        });

        return convertView;
    }
}
