/*
 * Shared base for cursor-backed ViewElementBinder implementations. Subclasses rely on bindView to
 * position the cursor before they read any columns.
 */
package com.weltetia.ysandroid.modules.sale.adapters;

import android.app.Activity;
import android.database.Cursor;

import androidx.recyclerview.widget.RecyclerView;

import com.weltetia.ysandroid.modules.sale.interfaces.ViewElementBinder;

/**
 * Base of the sale binders: holds the activity and the cursor of the rows, counts the rows and
 * moves the cursor to the row being bound.
 */
public abstract class AbstractViewElementBinder implements ViewElementBinder {
    protected final Activity activity;
    protected final Cursor cursor;

    public AbstractViewElementBinder(Activity activity, Cursor cursor) {
        this.activity = activity;
        this.cursor = cursor;
    }

    @Override
    public void bindView(RecyclerView.ViewHolder holder, int position) {
        // Subclasses should call this before reading the cursor; otherwise the shared cursor still
        // points at the row bound last.
        cursor.moveToPosition(position);
    }

    @Override
    public int getItemCount() {
        // A null cursor shows as an empty list.
        return cursor == null ? 0 : cursor.getCount();
    }
}
