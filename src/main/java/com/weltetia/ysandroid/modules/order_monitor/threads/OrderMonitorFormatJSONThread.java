/*
 * Turns a raw order-monitor JSON reply (params[0]) and the previous request list (params[1]) into
 * a returnData on a background thread, then hands it to the callbacks on the UI thread.
 * doInBackground builds one requestData per entry in "statuses". Each is seeded with filters from
 * GlobalSettings for its status, and its change counters are copied from the reply. It then groups
 * the parsed orders and their stock items per entry of "data". Any parse failure replaces the
 * whole result with one that holds only the exception message, and onPostExecute passes the result
 * to PostAction and then OnSuccess whenever those callbacks are set.
 */
package com.weltetia.ysandroid.modules.order_monitor.threads;

import android.content.Context;
import android.os.AsyncTask;

import com.weltetia.ysandroid.application.GlobalSettings;
import com.weltetia.ysandroid.global_threads.IPrePosActions;
import com.weltetia.ysandroid.modules.order_monitor.classes.orders;
import com.weltetia.ysandroid.modules.order_monitor.classes.requestData;
import com.weltetia.ysandroid.modules.order_monitor.classes.returnData;
import com.weltetia.ysandroid.modules.order_monitor.classes.stock_item;
import com.weltetia.ysandroid.modules.sale.threads.IManagePosAction;

import java.util.ArrayList;
import java.util.Date;

import org.json.JSONObject;

public class OrderMonitorFormatJSONThread extends AsyncTask<Object, Void, returnData> {

    private IManagePosAction actions = null;
    Context context;
    /**
     * Working value for doInBackground; it is rebuilt at the start of each run and cleared after
     * delivery or cancellation.
     */
    returnData result = new returnData();
    private IPrePosActions<returnData> pre_pos_actions = null;

    /**
     * Any of the callbacks may be null; every use of actions and pre_pos_actions is null-checked.
     */
    public OrderMonitorFormatJSONThread(IManagePosAction actions, Context context, IPrePosActions<returnData> pre_pos_actions) {
        this.actions = actions;
        this.context = context;
        this.pre_pos_actions = pre_pos_actions;
    }

    @Override
    protected void onPreExecute() {
    }

    @Override
    protected returnData doInBackground(Object... params) {

        result = new returnData();

        ArrayList<requestData> now_status = new ArrayList<>();
        JSONObject object = new JSONObject();
        ArrayList<ArrayList<orders>> data = new ArrayList<>();

        try {

            // This is a plain substring test on the raw text, so a no-change reply skips JSON
            // parsing. A reply with spaces around the colon misses this shortcut but still stops
            // at the has_changes check below.
            if (((String) params[0]).contains("\"has_changes\":false")) {
                // Following json {"error_information":"","has_changes":false}
                result = new returnData();
                result.setError_information("");
                result.setHas_changes(false);
                return result;
            }

            object = new JSONObject((String) params[0]);
            requestData tmp_elem_request;
            // Only the first element of the previous request list is read, for getFromSellModule,
            // so an empty list makes any status 0, 1 or 2 entry throw into the catch.
            ArrayList<requestData> tmp_req = (ArrayList<requestData>) params[1];
            result.setError_information(object.getString("error_information"));
            result.setHas_changes(object.getBoolean("has_changes"));

            // A non-empty error_information becomes an exception, so the catch reports it and
            // returns a result holding only that message.
            if (result.getError_information().length() > 0)
                throw new Exception(result.getError_information());

            if (!result.getHas_changes())
                return result;

            // here request data is reseted however some filters are kept
            for (int i = 0; i < object.getJSONArray("statuses").length(); ++i) {
                tmp_elem_request = new requestData();

                // Each known status gets a fresh request with that status's work place and
                // multichoice setting from GlobalSettings. Both dates are set 43200000000 ms (500
                // days) before now. Any other status value keeps the default requestData.
                if (object.getJSONArray("statuses").getJSONObject(i).getInt("status") == 0) {
                    tmp_elem_request = new requestData(tmp_req.get(0).getFromSellModule(), 0, 0, 0,
                            GlobalSettings.OrderMonitorSettings.getWorkPlaceStatus0(),
                            0, new Date(new Date().getTime() - 43200000000L), new Date(new Date().getTime() - 43200000000L), 0, GlobalSettings.OrderMonitorSettings.getWorkPlaceStatus0Multichoice());
                } else if (object.getJSONArray("statuses").getJSONObject(i).getInt("status") == 1) {
                    tmp_elem_request = new requestData(tmp_req.get(0).getFromSellModule(), 0, 0, 0,
                            GlobalSettings.OrderMonitorSettings.getWorkPlaceStatus1(),
                            0, new Date(new Date().getTime() - 43200000000L), new Date(new Date().getTime() - 43200000000L), 0, GlobalSettings.OrderMonitorSettings.getWorkPlaceStatus1Multichoice());
                } else if (object.getJSONArray("statuses").getJSONObject(i).getInt("status") == 2) {
                    tmp_elem_request = new requestData(tmp_req.get(0).getFromSellModule(), 0, 0, 0,
                            GlobalSettings.OrderMonitorSettings.getWorkPlaceStatus2(),
                            0, new Date(new Date().getTime() - 43200000000L), new Date(new Date().getTime() - 43200000000L), 0, GlobalSettings.OrderMonitorSettings.getWorkPlaceStatus2Multichoice());
                }

                // Values from the server entry overwrite the constructor's, so the next request
                // resumes from the reported changeId, genId and buff_size. A missing key throws
                // and aborts the whole parse.
                tmp_elem_request.setStatus(object.getJSONArray("statuses").getJSONObject(i).getInt("status"));
                tmp_elem_request.setChangeId(object.getJSONArray("statuses").getJSONObject(i).getLong("changeId"));
                tmp_elem_request.setGenId(object.getJSONArray("statuses").getJSONObject(i).getLong("genId"));
                tmp_elem_request.setBuff_size(object.getJSONArray("statuses").getJSONObject(i).getInt("buff_size"));
                tmp_elem_request.setLastCheckTime(object.getJSONArray("statuses").getJSONObject(i).getString("lastCheckTime"));
                tmp_elem_request.setTime_ready(object.getJSONArray("statuses").getJSONObject(i).getString("time_ready"));

                now_status.add(tmp_elem_request);
            }

            result.setStatues(now_status);

            // data is optional; when it is absent or null, setData receives an empty list.
            if (object.has("data") && !object.isNull("data")) {
                for (int i = 0; i < object.getJSONArray("data").length(); ++i) {
                    // The group is added even when all its orders are skipped, so groups stay
                    // index-aligned with the data array.
                    ArrayList<orders> tmp_orders_group = new ArrayList<>();

                    // getString on a JSON null yields "null", so this skips entries whose orders
                    // value is null instead of failing in getJSONArray.
                    if (object.getJSONArray("data").getJSONObject(i).has("orders") && !object.getJSONArray("data").getJSONObject(i).getString("orders").equals("null"))
                        for (int j = 0; j < object.getJSONArray("data").getJSONObject(i).getJSONArray("orders").length(); j++) {

                            // orders without item data are skipped
                            if (object.getJSONArray("data").getJSONObject(i).getJSONArray("orders").getJSONObject(j).has("item_data")) {
                                ArrayList<stock_item> tmp_stock_items = new ArrayList<>();

                                // Every key read here, including the modificator array, must be
                                // present; one missing key fails the whole reply, not just this
                                // order.
                                for (int k = 0; k < object.getJSONArray("data").getJSONObject(i).getJSONArray("orders").getJSONObject(j).getJSONArray("item_data").length(); k++) {
                                    tmp_stock_items.add(new stock_item(object.getJSONArray("data").getJSONObject(i).getJSONArray("orders").getJSONObject(j).getJSONArray("item_data").getJSONObject(k).getInt("Qty"),
                                            object.getJSONArray("data").getJSONObject(i).getJSONArray("orders").getJSONObject(j).getJSONArray("item_data").getJSONObject(k).getString("stock_Name"),
                                            object.getJSONArray("data").getJSONObject(i).getJSONArray("orders").getJSONObject(j).getJSONArray("item_data").getJSONObject(k).getJSONArray("modificator"),
                                            object.getJSONArray("data").getJSONObject(i).getJSONArray("orders").getJSONObject(j).getJSONArray("item_data").getJSONObject(k).getLong("row_id"),
                                            object.getJSONArray("data").getJSONObject(i).getJSONArray("orders").getJSONObject(j).getJSONArray("item_data").getJSONObject(k).getLong("stock_id"),
                                            object.getJSONArray("data").getJSONObject(i).getJSONArray("orders").getJSONObject(j).getJSONArray("item_data").getJSONObject(k).getInt("status1"),
                                            object.getJSONArray("data").getJSONObject(i).getJSONArray("orders").getJSONObject(j).getJSONArray("item_data").getJSONObject(k).getInt("status2"),
                                            object.getJSONArray("data").getJSONObject(i).getJSONArray("orders").getJSONObject(j).getJSONArray("item_data").getJSONObject(k).getInt("necesserytime"),
                                            object.getJSONArray("data").getJSONObject(i).getJSONArray("orders").getJSONObject(j).getJSONArray("item_data").getJSONObject(k).getString("printDate"),
                                            object.getJSONArray("data").getJSONObject(i).getJSONArray("orders").getJSONObject(j).getJSONArray("item_data").getJSONObject(k).getInt("stockCountInAllOrders")));
                                }

                                // items_count is read as text and parsed, so a non-numeric value
                                // throws NumberFormatException, which the outer catch handles like
                                // any other parse error.
                                tmp_orders_group.add(new orders(object.getJSONArray("data").getJSONObject(i).getJSONArray("orders").getJSONObject(j).getString("kasa_name"),
                                        Integer.parseInt(object.getJSONArray("data").getJSONObject(i).getJSONArray("orders").getJSONObject(j).getString("items_count")),
                                        object.getJSONArray("data").getJSONObject(i).getJSONArray("orders").getJSONObject(j).getInt("order_id"),
                                        tmp_stock_items,
                                        object.getJSONArray("data").getJSONObject(i).getJSONArray("orders").getJSONObject(j).getInt("status1"),
                                        object.getJSONArray("data").getJSONObject(i).getJSONArray("orders").getJSONObject(j).getInt("status2"),
                                        object.getJSONArray("data").getJSONObject(i).getJSONArray("orders").getJSONObject(j).getString("userName"),
                                        object.getJSONArray("data").getJSONObject(i).getJSONArray("orders").getJSONObject(j).getInt("order_status"),
                                        object.getJSONArray("data").getJSONObject(i).getJSONArray("orders").getJSONObject(j).getString("order_print_date_time"),
                                        object.getJSONArray("data").getJSONObject(i).getJSONArray("orders").getJSONObject(j).getInt("work_place"), object.getJSONArray("data").getJSONObject(i).getJSONArray("orders").getJSONObject(j).getString("work_place_name")));
                            }
                        }

                    data.add(tmp_orders_group);
                }
            }

            result.setData(data);

        } catch (Exception ex) {
            // reportError runs here on the worker thread, so OnError and ErrorAction fire off the
            // UI thread. The error result is still returned, so onPostExecute later also calls
            // PostAction and OnSuccess with it.
            reportError(ex.getMessage());

            result = new returnData();

            result.setError_information(ex.getMessage());

            return result;
        }

        return result;
    }

    @Override
    protected void onPostExecute(returnData result_) {

        if (result_ == null)
            reportError("Грешка");

        // Only the field is cleared; the object delivered below is the parameter result_.
        result = null;

        if (pre_pos_actions != null)
            pre_pos_actions.PostAction(result_);

        if (this.actions != null)
            this.actions.OnSuccess();
    }

    /**
     * Notifies both callbacks when they are set, actions first.
     */
    private void reportError(String message) {
        if (this.actions != null) {
            this.actions.OnError(message);
        }

        if (pre_pos_actions != null)
            pre_pos_actions.ErrorAction(message);
    }

    @Override
    protected void onCancelled() {
        // AsyncTask calls this instead of onPostExecute after cancellation. Dropping the
        // references turns any later reportError from the still-running background work into a
        // no-op.
        context = null;
        actions = null;
        pre_pos_actions = null;
        result = null;
    }
}
