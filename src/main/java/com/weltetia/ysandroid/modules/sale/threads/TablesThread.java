/*
 * Loads the tables for the id passed to execute and opens the sale screen for them. With exactly
 * one table, the sell_buff_src activity starts directly with that table's name, id and handler id.
 * With several tables, a dialog listing them is posted to the activity's main looper, and picking
 * a row starts the same activity and closes the dialog. With none, nothing opens. onPostExecute
 * does nothing; errors are printed and returned in a TablesReturnData.
 */
package com.weltetia.ysandroid.modules.sale.threads;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.weltetia.ysandroid.MethodProxy;
import com.weltetia.ysandroid.R;
import com.weltetia.ysandroid.application.models.TablesData;
import com.weltetia.ysandroid.application.models.TablesReturnData;
import com.weltetia.ysandroid.modules.sale.SellData;
import com.weltetia.ysandroid.modules.sale.emenu_tables_with_orders_adapter;
import com.weltetia.ysandroid.modules.sale.sell_buff_src;

import java.util.ArrayList;

public class TablesThread extends AsyncTask<Integer, Void, TablesReturnData> {

    private final Context context;
    /**
     * Typed as Context, but used as the Intent source, for startActivity and for its main looper.
     */
    private final Context activity;

    public TablesThread(Context context, Activity activity) {
        this.context = context;
        this.activity = activity;
    }

    @Override
    protected void onPreExecute() {
        // Cleared on the main thread before each run, through a static flag shared with SellData.
        SellData.tableIsUpdating = false;
    }

    @Override
    protected TablesReturnData doInBackground(Integer... local) {
        try {
            TablesReturnData result = MethodProxy.GetProxy().tables(local[0], true);
            // An empty list returns early and opens no screen.
            if (result.getData().size() == 0)
                return result;

            if (result.getData().size() == 1) {
                // Uses the same extra keys as the dialog's row click handler, so both paths open
                // the screen with the same data.
                Intent intent_src = new Intent(activity, sell_buff_src.class);
                intent_src.putExtra("requestCode", 1);
                intent_src.putExtra("getTableName", result.getData().get(0).getName());
                intent_src.putExtra("geTableId", result.getData().get(0).getId());
                intent_src.putExtra("getHandlerId", result.getData().get(0).getHandlerId());
                activity.startActivity(intent_src);
            } else {
                final TablesReturnData finalResult = result;
                // The dialog builds and shows views, so it is posted to the main looper instead of
                // being run on this background thread.
                new Handler(activity.getMainLooper()).post(new Runnable() {
                    @Override
                    public void run() {
                        showTablesWithEmenuOrders(finalResult.getData());
                    }
                });
            }
            return result;
        } catch (Exception e) {
            e.printStackTrace();
            // The error text is whatever getMessage returns, with no toString fallback.
            return new TablesReturnData(null, e.getMessage());
        }
    }

    /**
     * Builds the dialog by reusing the title, list and back-arrow views of the
     * general_settings_activity layout, so it must run on the main thread. Because it is not
     * cancelable, only the back arrow or a row click closes it.
     */
    public void showTablesWithEmenuOrders(final ArrayList<TablesData> tables_and_tabbs_data) {
        View dialogView = LayoutInflater.from(context).inflate(R.layout.general_settings_activity, null);
        AlertDialog.Builder alertBuilder = new AlertDialog.Builder(context);
        alertBuilder.setView(dialogView);
        alertBuilder.setCancelable(false);
        TextView title = (TextView) dialogView.findViewById(R.id.bbBackTextSet);
        final ListView busy_tables = (ListView) dialogView.findViewById(R.id.listView_Diagnostic);
        ImageView back = (ImageView) dialogView.findViewById(R.id.bbBackArrowSet);
        ImageView bbBackIcoSet = (ImageView) dialogView.findViewById(R.id.bbBackIcoSet);
        bbBackIcoSet.setVisibility(View.GONE);
        bbBackIcoSet.setImageDrawable(context.getResources().getDrawable(R.drawable.emenu));
        emenu_tables_with_orders_adapter adapter;
        adapter = new emenu_tables_with_orders_adapter(context, R.layout.listview_basic4, tables_and_tabbs_data);
        busy_tables.setAdapter(adapter);
        title.setText("Маси с поръчки от Е-МЕНЮ");
        final AlertDialog alertDialog = alertBuilder.create();
        // The window exists only after create, so the background is set between create and show.
        alertDialog.getWindow().setBackgroundDrawableResource(R.drawable.tables_shape);
        alertDialog.show();
        back.setOnClickListener(view -> alertDialog.cancel());
        busy_tables.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            // pos is used as an index into the same list given to the adapter, and the dialog is
            // cancelled after the activity starts.
            public void onItemClick(AdapterView<?> arg0, View v, int pos,
                                    long id) {
                Intent intent_src = new Intent(activity, sell_buff_src.class);
                intent_src.putExtra("requestCode", 1);
                intent_src.putExtra("getTableName", tables_and_tabbs_data.get(pos).getName());
                intent_src.putExtra("geTableId", tables_and_tabbs_data.get(pos).getId());
                intent_src.putExtra("getHandlerId", tables_and_tabbs_data.get(pos).getHandlerId());
                activity.startActivity(intent_src);
                alertDialog.cancel();
            }
        });
    }

    @Override
    protected void onPostExecute(TablesReturnData results) {
        return;
    }
}
