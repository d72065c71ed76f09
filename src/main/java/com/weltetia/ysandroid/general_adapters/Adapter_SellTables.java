/*
 * Builds one grid cell per table entry, filling the handler name, table name and friendly sum from
 * a TablesData item. The mode is read from SaloonFragment.isSettings on every getView call. In
 * modes 1 and 2 the handler and sum are blanked, and tables listed in a JSON array from
 * GlobalSettings are highlighted. In mode -1, occupied tables get a background that depends on
 * whether the handler is the logged-in user. Clicking the name forwards the click to the parent
 * GridView.
 */
package com.weltetia.ysandroid.general_adapters;

import android.app.Activity;
import android.content.Context;
import android.graphics.Color;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import com.weltetia.ysandroid.R;
import com.weltetia.ysandroid.application.GlobalSettings;
import com.weltetia.ysandroid.application.models.TablesData;
import com.weltetia.ysandroid.modules.sale.SaloonFragment;
import com.weltetia.ysandroid.third_party.AutoResizeTextView;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;

public class Adapter_SellTables extends BaseAdapter{
    private final ArrayList<TablesData> data;
    private final Context context;
    /**
     * Parsed array from the last getView call in mode 1 or 2, shared by every row. If parsing
     * fails, the earlier array stays in place; if none was ever parsed, the loop below throws, the
     * outer catch prints it, and no highlight is drawn.
     */
    private JSONArray ActiveTables;
    private final int layoutId;
    /**
     * This field and tmpData are overwritten on every getView call, so they only ever refer to the
     * row built most recently.
     */
    ImageView emenuNotice;
    private int isSettings;
    TablesData tmpData;

    //constructor
    public Adapter_SellTables(Context context, int _layoutId, ArrayList<TablesData> data) {
        this.data = data;
        this.context = context;
        layoutId = _layoutId;
    }

    @Override
    public int getCount() {
        return data.size();
    }

    @Override
    public Object getItem(int position) {
        return data.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(final int position, View convertView, final ViewGroup parent) {
        // Copied on each call, so a change to SaloonFragment.isSettings shows once the grid
        // redraws its cells.
        isSettings = SaloonFragment.isSettings;
        // The cast requires the adapter to have been built with an Activity context; any other
        // Context throws ClassCastException here.
        LayoutInflater inflater = ((Activity) context).getLayoutInflater();
        // A new view is inflated on every call and convertView is not reused, so no state carries
        // over between rows.
        View rowView = inflater.inflate(layoutId, parent, false);

        // references to the row's views
        final AutoResizeTextView handlerName = (AutoResizeTextView) rowView.findViewById(R.id.sell_tables_txtHandler);
        final AutoResizeTextView tableName = (AutoResizeTextView) rowView.findViewById(R.id.sell_tables_txtTableName);
        final AutoResizeTextView tableSum = (AutoResizeTextView) rowView.findViewById(R.id.sell_tables_txtSum);
        final ImageView tableImage = (ImageView) rowView.findViewById(R.id.sell_tables_img_table);
        emenuNotice = (ImageView) rowView.findViewById(R.id.sell_tables_emenu_notice);
        emenuNotice.setVisibility(View.GONE);

        tmpData = Adapter_SellTables.this.data.get(position);
        handlerName.setText(tmpData.getHandlerName());
        tableName.setText(tmpData.getName());
        tableSum.setText(tmpData.getFriendlySum());

        // Both settings modes clear the handler and sum, then load the active-table list: mode 1
        // reads the emenu tables and mode 2 reads the order-monitor tables.
        if ((isSettings == 1 || isSettings == 2) ) {
            handlerName.setText("");
            tableSum.setText("");

            if (isSettings == 1) {
                String data = GlobalSettings.RestaurantGeneralSettings.getActiveEmenuTables();
                try {
                    ActiveTables = new JSONArray(data);
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
            else if (isSettings==2) {
                String data = GlobalSettings.RestaurantGeneralSettings.getActiveOrderMonitorTables();
                try {
                    ActiveTables = new JSONArray(data);
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        }

        // With more than one column per row the table image is hidden, leaving room for the text.
        if (GlobalSettings.ysApp.getColumnsPerRow() > 1) {
            tableImage.setVisibility(View.GONE);
        }

        // Hands a click on the name to GridView.performItemClick with this position and id 0, so
        // the parent must be a GridView.
        tableName.setOnClickListener(v -> ((GridView) parent).performItemClick( v, position, 0 ));

        // Only mode -1 colours occupied tables. Modes 1 and 2 blanked the sum above, so they never
        // enter this branch. Example: if the handler id equals the login user id, the cell gets
        // tables_shape_focused; any other handler gets tables_shape_full_other.
        if (!tableSum.getText().toString().isEmpty() && isSettings == -1) {

            RelativeLayout layout = (RelativeLayout) rowView.findViewById(R.id.sell_tables_view_layout);
            if (tmpData.getHandlerId()==GlobalSettings.ysApp.getLogin_UserId()) {
                layout.setBackground(context.getResources().getDrawable(R.drawable.tables_shape_focused));
            }
            else {
                layout.setBackground(context.getResources().getDrawable(R.drawable.tables_shape_full_other));
            }
            tableName.setTextColor(Color.WHITE);
            tableSum.setTextColor(Color.WHITE);
            handlerName.setTextColor(Color.WHITE);
        }

        emenuNotice.setVisibility(View.GONE);

        // Compares each entry's table_id with this row's id, highlights on the first match and
        // stops. Example: for [{table_id:3},{table_id:7}] and row id 7, the first pass sets the
        // name black and the second sets the focused background with white text.
        if (isSettings == 1 || isSettings==2) {
            // highlight the table if it is in the active tables list
            try {
                for (int i = 0; i < ActiveTables.length(); i++) {
                    try {

                        int table_id =  ActiveTables.getJSONObject(i).getInt("table_id");
                        if (tmpData.getId() == table_id) {
                            RelativeLayout layout = (RelativeLayout) rowView.findViewById(R.id.sell_tables_view_layout);
                            layout.setBackground(context.getResources().getDrawable(R.drawable.tables_shape_focused));

                            tableName.setTextColor(Color.WHITE);
                            tableSum.setTextColor(Color.WHITE);
                            handlerName.setTextColor(Color.WHITE);
                            break;
                        } else {
                            tableName.setTextColor(Color.BLACK);
                            tableSum.setTextColor(Color.WHITE);
                            handlerName.setTextColor(Color.WHITE);
                        }
                    } catch (Exception ex) {
                        ex.printStackTrace();
                    }
                }
            } catch (Exception ex) {
                ex.printStackTrace();
            }
        }
        else {
            // show the emenu notice when the table has an emenu order
            if (GlobalSettings.RestaurantGeneralSettings.isActiveEmenuModul() && tmpData.getHaveEmenuorder()==1) {
                emenuNotice.setVisibility(View.VISIBLE);
            }
        }

        return rowView;
    }
}
