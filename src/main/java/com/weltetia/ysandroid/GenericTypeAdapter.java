/*
 * Binds a list of GenericTypeAdapterRow items to a ListView, showing each row's title and image in
 * a layout the caller chooses.
 */
package com.weltetia.ysandroid;

import android.app.Activity;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import java.util.ArrayList;

class GenericTypeAdapter<T> extends BaseAdapter {
    private final ArrayList<GenericTypeAdapterRow<T>> data;
    private final Context context;
    private final int layoutId;

    GenericTypeAdapter(final Context context, final int layoutId, final ArrayList<GenericTypeAdapterRow<T>> data) {
        this.data = data;
        this.context = context;
        this.layoutId = layoutId;
    }

    @Override
    public int getCount() {
        return this.data.size();
    }

    @Override
    public Object getItem(final int position) {
        return this.data.get(position);
    }

    @Override
    public long getItemId(final int position) {
        // The position doubles as the row id.
        return position;
    }

    @Override
    public View getView(final int position, final View view, final ViewGroup parent) {
        // A new row is inflated from layoutId on every call, and the passed view is not reused.
        // The context must be an Activity, and the layout must contain Basic1_txtTitle and
        // Basic1_Image, or the cast or the setters fail.
        LayoutInflater inflater = ((Activity) context).getLayoutInflater();
        View view1 = inflater.inflate(layoutId, parent, false);
        TextView title = (TextView) view1.findViewById(R.id.Basic1_txtTitle);
        title.setText(this.data.get(position).getTitle());

        ImageView imageView = (ImageView) view1.findViewById(R.id.Basic1_Image);
        imageView.setImageResource(this.data.get(position).getImage());
        return view1;
    }
}
