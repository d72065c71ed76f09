/*
 * Binds each table in a saloon grid to a freshly inflated tile that shows the handler's name, the
 * table name and the bill sum. In normal sale mode, an open bill colours the tile by owner: one
 * style for the logged-in user and another for everyone else. In settings mode
 * (SaloonFragment.isSettings 1 or 2), the sum and handler are blanked. A tile is highlighted when
 * its table id appears in the JSON table list for that mode. Clicks on the name label are
 * forwarded to the GridView's item click, so the grid's listener handles them.
 */
package com.weltetia.ysandroid.modules.sale;

import android.app.Activity;
import android.content.Context;
import android.graphics.Color;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.weltetia.ysandroid.R;
import com.weltetia.ysandroid.application.GlobalSettings;
import com.weltetia.ysandroid.application.models.TablesData;
import com.weltetia.ysandroid.third_party.AutoResizeTextView;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;

public class SaloonTableAdapter extends ArrayAdapter<TablesData> {
    private final Context context;
    private final ArrayList<TablesData> tablesData;
    private final View viewSender;
    /**
     * Parsed again for each settings-mode tile and shared by all tiles, so a failed parse leaves
     * the array from the previous tile in place.
     */
    private JSONArray ActiveTables;
    /**
     * Copied from the static SaloonFragment.isSettings on every getView. 1 selects the e-menu
     * table list and 2 the order-monitor list, per the getters used in initSettingsTables; any
     * other value means normal sale display.
     */
    private int isSettings;
    /**
     * These view fields are overwritten for each tile, so initSettingsTables must run after
     * getView has assigned them for the same row.
     */
    ImageView emenuNotice;
    AutoResizeTextView
            txtHandler,
            mainLable,
            txtSum;

    public SaloonTableAdapter(Context onContext, int resource, ArrayList<TablesData> objects, View viewSender) {
        super(onContext, resource, objects);
        context = onContext;
        tablesData = objects;
        this.viewSender = viewSender;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        // Reading the static here means a mode change takes effect on the next redraw, without
        // building a new adapter.
        isSettings = SaloonFragment.isSettings;
        LayoutInflater inflater = ((Activity) context).getLayoutInflater();
        // convertView is not reused. Each tile starts from the layout defaults, so colours and
        // elevation set for one table never carry over to another.
        View rowView = inflater.inflate(R.layout.sell_tables_view, parent, false);

        txtHandler = (AutoResizeTextView) rowView.findViewById(R.id.sell_tables_txtHandler);
        mainLable = (AutoResizeTextView) rowView.findViewById(R.id.sell_tables_txtTableName);
        txtSum = (AutoResizeTextView) rowView.findViewById(R.id.sell_tables_txtSum);
        ImageView table_img = (ImageView) rowView.findViewById(R.id.sell_tables_img_table);
        emenuNotice = (ImageView) rowView.findViewById(R.id.sell_tables_emenu_notice);
        emenuNotice.setVisibility(View.GONE);

        txtHandler.setText(tablesData.get(position).getHandlerName());
        mainLable.setText(tablesData.get(position).getName());
        txtSum.setText(tablesData.get(position).getFriendlySum());

        // With more than one column per row, the table image is hidden to leave room for the
        // texts.
        if (GlobalSettings.ysApp.getColumnsPerRow() > 1) {
            table_img.setVisibility(View.GONE);
        }

        // The label would otherwise consume the touch. This passes the same position to the grid's
        // OnItemClickListener and assumes the parent is a GridView, since any other parent fails
        // the cast.
        mainLable.setOnClickListener(v -> ((GridView) parent).performItemClick(v, position, 0));

        if (GlobalSettings.RestaurantGeneralSettings.isActiveEmenuModul()) {
            if (tablesData.get(position).getHaveEmenuorder() == 1) {
                emenuNotice.setVisibility(View.VISIBLE);
            }
        }

        // Whatever the check above set, the notice is hidden here. Only the non-settings branch
        // below can make it visible again.
        emenuNotice.setVisibility(View.GONE);
        if (isSettings == 1 || isSettings == 2) {
            initSettingsTables(position, rowView);
        } else {
            // A non-empty friendly sum is treated as an open bill. An empty one leaves the tile in
            // its default layout style.
            if (!txtSum.getText().toString().isEmpty()) {
                RelativeLayout rl = (RelativeLayout) rowView.findViewById(R.id.sell_tables_view_layout);
                // Tables held by the logged-in user get the focused shape, and tables held by
                // anyone else get the full_other shape. Both are raised to 10f elevation and use
                // white text.
                if (tablesData.get(position).getHandlerId() == GlobalSettings.ysApp.getLogin_UserId()) {
                    rl.setBackground(context.getResources().getDrawable(R.drawable.tables_shape_focused));
                    rl.setElevation(10f);
                } else {
                    rl.setBackground(context.getResources().getDrawable(R.drawable.tables_shape_full_other));
                    rl.setElevation(10f);
                }
                mainLable.setTextColor(Color.WHITE);
                txtSum.setTextColor(Color.WHITE);
                txtHandler.setTextColor(Color.WHITE);
                txtHandler.setTextSize(14);
            }
            if (GlobalSettings.RestaurantGeneralSettings.isActiveEmenuModul()) {
                if (tablesData.get(position).getHaveEmenuorder() == 1) {
                    emenuNotice.setVisibility(View.VISIBLE);
                }
            }
        }

        return rowView;
    }

    /**
     * Blanks the handler and sum, loads the active-table JSON for the current mode, and walks
     * every entry. Example: with the list [{"table_id":3},{"table_id":8}], the tile for table id 8
     * gets the focused shape and white texts, while table id 5 stays plain.
     */
    private void initSettingsTables(int position, View rowView) {

        emenuNotice.setVisibility(View.GONE);
        txtHandler.setText("");
        txtSum.setText("");

        if (isSettings == 1) {
            String jsonString = GlobalSettings.RestaurantGeneralSettings.getActiveEmenuTables();
            try {
                ActiveTables = new JSONArray(jsonString);
            } catch (JSONException e) {
                e.printStackTrace();
            }
        } else if (isSettings == 2) {
            String jsonString = GlobalSettings.RestaurantGeneralSettings.getActiveOrderMonitorTables();
            try {
                ActiveTables = new JSONArray(jsonString);
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }


        try {
            // If ActiveTables was never parsed, length() throws here and the outer catch ends the
            // loop, leaving the tile unhighlighted.
            for (int i = 0; i < ActiveTables.length(); i++) {
                try {
                    int table_id = ActiveTables.getJSONObject(i).getInt("table_id");
                    if (tablesData.get(position).getId() == table_id) {
                        RelativeLayout rl = (RelativeLayout) rowView.findViewById(R.id.sell_tables_view_layout);
                        rl.setBackground(context.getResources().getDrawable(R.drawable.tables_shape_focused));
                        TextView tableName = (TextView) rowView.findViewById(R.id.sell_tables_txtTableName);

                        mainLable.setTextColor(Color.WHITE);
                        txtSum.setTextColor(Color.WHITE);
                        txtHandler.setTextColor(Color.WHITE);

                    }
                } catch (Exception e) {
                    // An entry without an integer table_id is skipped, and the remaining entries
                    // are still checked.
                    e.printStackTrace();
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

}
