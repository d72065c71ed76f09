/*
 * Lists option rows with a title and description from a caller-supplied layout, and exposes each
 * row's ModuleSettings by index. The adapter reads the list it was given directly, so count and
 * items follow that list.
 */
package com.weltetia.ysandroid.adapters.options;

import android.app.Activity;
import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import androidx.annotation.NonNull;

import com.weltetia.ysandroid.R;
import com.weltetia.ysandroid.settings.module.common.ModuleSettings;

import java.util.ArrayList;

public class OptionsAdapter extends BaseAdapter
{
    private final ArrayList<OptionsAdapterRow> data;
    private final int layoutId;
    /**
     * Must be an Activity, because getView casts it to reach the layout inflater.
     */
    private final Context context;

    public OptionsAdapter(@NonNull Context context, int layoutId, ArrayList<OptionsAdapterRow> optionList) {
        data = optionList;
        this.context = context;
        this.layoutId = layoutId;
    }

    public ModuleSettings getSetting(int index){
        // getItem returns the row as Object, so it is cast back to OptionsAdapterRow to reach its
        // setting.
        return ((OptionsAdapterRow) getItem(index)).getSetting();
    }

    @Override
    public int getCount()
    {
        return data.size();
    }

    @Override
    public Object getItem(int position)
    {
        return data.get(position);
    }

    @Override
    public long getItemId(int position)
    {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent)
    {
        // A new view is inflated on every call and convertView is ignored, so rows are never
        // recycled. The layout must contain Basic1_txtTitle and Basic1_txtDescription.
        View view = ((Activity) context).getLayoutInflater().inflate(layoutId, parent, false);
        ((TextView) view.findViewById(R.id.Basic1_txtTitle)).setText(data.get(position).getTitle());
        ((TextView) view.findViewById(R.id.Basic1_txtDescription)).setText(data.get(position).getDescription());
        return view;
    }
}
