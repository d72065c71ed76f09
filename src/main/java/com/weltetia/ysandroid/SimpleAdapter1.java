package com.weltetia.ysandroid;

import android.app.Activity;
import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.weltetia.ysandroid.data_types.active_modules.ActiveModulesItemData;

import java.util.ArrayList;

/**
 * Home screen module list (listview_basic1 rows: image, title, description). Only the modules
 * checked in ActiveModulesActivity are listed, so positions count the shown rows.
 */
public class SimpleAdapter1 extends BaseAdapter
{
    private final ArrayList<ActiveModulesItemData> data = new ArrayList<>();
    private final int layoutId;
    private final Context context;

    public SimpleAdapter1(Context context, int layoutId, ArrayList<ActiveModulesItemData> modules)
    {
        this.context = context;
        this.layoutId = layoutId;

        for (ActiveModulesItemData module : modules)
            if (module.isChecked())
                data.add(module);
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
        View view = convertView;
        if (view == null)
            view = ((Activity) context).getLayoutInflater().inflate(layoutId, parent, false);

        ActiveModulesItemData module = data.get(position);
        ((ImageView) view.findViewById(R.id.Basic1_Image)).setImageResource(module.getImage());
        ((TextView) view.findViewById(R.id.Basic1_txtTitle)).setText(module.getModuleName());
        ((TextView) view.findViewById(R.id.Basic1_txtDescription)).setText(module.getModuleDesc());
        return view;
    }
}
