/*
 * Adapter for a list of tables with e-menu orders, showing each table's name, its handler's name,
 * and an icon for its e-menu notification state. State 1 shows a bell. State 2 shows the cash or
 * card icon for the pay types "cash" and "credit_card"; any other pay type leaves whatever image
 * the layout defines. All other states show the e-menu icon. Each call inflates a new row from the
 * resource, so the convertView passed in is replaced rather than reused.
 */
package com.weltetia.ysandroid.modules.sale;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.weltetia.ysandroid.R;
import com.weltetia.ysandroid.application.models.TablesData;

import java.util.ArrayList;

public class emenu_tables_with_orders_adapter extends ArrayAdapter<TablesData> {
    private final Integer resouce;
    private final Context context;
    /**
     * The same list given to ArrayAdapter, and getView reads items from it by position.
     */
    private final ArrayList<TablesData> tables;

    public emenu_tables_with_orders_adapter(Context context, int resource, ArrayList<TablesData> objects) {
        super(context, resource, objects);
        this.resouce = resource;
        this.context = context;
        this.tables = objects;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        TablesData item = tables.get(position);
        LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        convertView = inflater.inflate(resouce, null);
        ImageView imgIcon = (ImageView) convertView.findViewById(R.id.Basic4_Image);
        if (item.getHaveEmenuNotification() == 1)
            imgIcon.setImageDrawable(context.getResources().getDrawable(R.drawable.ic_baseline_notifications));
        else if (item.getHaveEmenuNotification() == 2) {
            switch (item.getEmenunotificationPayType()) {
                case "cash":
                    imgIcon.setImageDrawable(context.getResources().getDrawable(R.drawable.money));
                    break;
                case "credit_card":
                    imgIcon.setImageDrawable(context.getResources().getDrawable(R.drawable.visa));
                    break;
            }
        } else {
            imgIcon.setImageDrawable(context.getResources().getDrawable(R.drawable.emenu));
        }
        TextView txtTitle = (TextView) convertView.findViewById(R.id.Basic4_txtTitle);
        TextView txtDescription = (TextView) convertView.findViewById(R.id.Basic4_txtDescription);
        txtTitle.setText(item.getName());
        txtDescription.setText(item.getHandlerName());

        return convertView;
    }

}
