/*
 * Background task that reloads the current table from the server and hands the sale buffer to the
 * table info. pre_pos_actions.PreAction runs before the task starts. In the background the task
 * reads the lock state and table data through MethodProxy and stores them on SellData's table
 * info. It then fetches the buffer for the integer passed to execute and the table's bill id.
 * Failures come back as a result carrying an error message; onPostExecute calls PostAction, then
 * either calls OnError or splits the data into the table info and calls OnSuccess.
 */
package com.weltetia.ysandroid.modules.sale;

import android.content.Context;
import android.os.AsyncTask;
import android.util.Log;

import com.weltetia.ysandroid.IProgressReporter;
import com.weltetia.ysandroid.MethodProxy;
import com.weltetia.ysandroid.application.models.SellBuffReturnData;
import com.weltetia.ysandroid.global_threads.IPrePosActions;
import com.weltetia.ysandroid.id_name_pair;
import com.weltetia.ysandroid.modules.sale.data.TableRefreshData;
import com.weltetia.ysandroid.modules.sale.threads.IManagePosAction;

public class BufferRefresh extends AsyncTask<Integer, String, SellBuffReturnData>
{
    private final Context context;

    /**
     * All three callbacks are optional; each one is checked for null before use.
     */
    private IManagePosAction actions = null;
    private IPrePosActions pre_pos_actions = null;
    private IProgressReporter progress_reporter = null;

    public BufferRefresh(IManagePosAction _acts, IPrePosActions _pre_acts, IProgressReporter _prog_rep, Context context)
    {
        this.actions = _acts;
        this.pre_pos_actions = _pre_acts;
        this.progress_reporter = _prog_rep;
        this.context = context;
    }

    /**
     * Same as the full constructor with no progress reporter, so progress messages are dropped.
     */
    public BufferRefresh(IManagePosAction _acts, IPrePosActions _pre_acts, Context context)
    {
        this(_acts, _pre_acts, null, context);
    }

    @Override
    protected void onProgressUpdate(String... items)
    {
        // Only the first published message is forwarded.
        if (this.progress_reporter != null)
            this.progress_reporter.statusMessage(items[0]);
    }

    @Override
    protected void onPreExecute()
    {
        if (this.pre_pos_actions != null)
            this.pre_pos_actions.PreAction();
    }

    @Override
    protected SellBuffReturnData doInBackground(Integer... params)
    {
        // The task works on shared state held by SellData; without a table there is nothing to
        // refresh, so it returns an error result.
        TableData _tabInfo = SellData.getTableInfo();

        if (_tabInfo == null)
            return new SellBuffReturnData(String.format("Error from %s: tableInfo == null", this));

        SellBuffReturnData _res = null;
        try
        {
            final MethodProxy _mp = MethodProxy.GetProxy();

            _tabInfo.setLocked(_mp.tableIsLocked());

            // Refresh client, document and totals of the table before reading the buffer
            final TableRefreshData _trd = _mp.getTableData();
            _tabInfo.setClientInfo(_trd.getClientData());
            _tabInfo.setDocumentInfo(new id_name_pair(_trd.getDocType(), ""));
            _tabInfo.setTableSum(_trd.getTotal());
            _tabInfo.setDoc_edit_list(_trd.getDoc_for_edit());
            _tabInfo.setOrder_ex_pay_type(_trd.getOrder_ex_pay_type());
            // params[0] is required: execute must be given at least one Integer.
            _res = _mp.sellBuffer(context, params[0], _tabInfo.getBillId());
        }
        catch (Exception e)
        {
            e.printStackTrace();
            // Any failure above, including one from the proxy calls, becomes an error result
            // instead of an uncaught exception.
            _res = new SellBuffReturnData(e.getMessage());
        }

        return _res;
    }

    @Override
    protected void onPostExecute(SellBuffReturnData res)
    {
        // PostAction runs before the result is checked, so it fires on success, on error and on a
        // null result alike.
        if (this.pre_pos_actions != null)
            this.pre_pos_actions.PostAction(null);

        if (res == null)
            return;

        // A non-empty error string marks a failure; the buffer data is then not applied.
        if (res.getError().compareTo("") != 0)
        {
            Log.e("WelteTia", res.getError());

            if (this.actions != null)
                this.actions.OnError(res.getError());

            return;
        }

        try
        {
            // A failure while splitting the data is only printed; OnSuccess is still called below.
            SellData.getTableInfo().SeparateBuffData(res.getData());
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }

        if (this.actions != null)
            this.actions.OnSuccess();
    }
}
