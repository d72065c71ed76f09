/*
 * Queues sale-buffer items and sends them in two stages: new items through an AddToBuff task, then
 * items already added through ManageBuff. addItem puts a clone into the itemsForSend list. This
 * object subscribes to that list, and its itemAdd callback drains the whole list through
 * sendBuffer. When the insert stage succeeds it starts the update stage, and when the update stage
 * succeeds it posts a SaleBufferRefresh event on the default EventBus. Errors at either stage are
 * logged and shown as toasts on the main thread.
 */
package com.weltetia.ysandroid.modules.sale;

import android.content.Context;
import android.os.AsyncTask;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.widget.Toast;

import com.weltetia.ysandroid.EventManager;
import com.weltetia.ysandroid.YsList;
import com.weltetia.ysandroid.application.models.SellBuffData;
import com.weltetia.ysandroid.interfaces.AsyncTaskActions;
import com.weltetia.ysandroid.modules.sale.threads.AddToBuff;
import com.weltetia.ysandroid.modules.sale.threads.AddToBuffReponse;
import com.weltetia.ysandroid.modules.sale.threads.IManagePosAction;
import com.weltetia.ysandroid.modules.sale.threads.ManageBuff;

import java.util.concurrent.ExecutionException;

import org.greenrobot.eventbus.EventBus;

public class BuffSender implements YsList.IListNotifier<SellBuffData>
{
    final private Context context;

    /**
     * Pending items; addItem fills this list and each sendBuffer call empties it completely.
     */
    final private YsList<SellBuffData> itemsForSend;

    public BuffSender(Context context)
    {
        this.context = context;

        this.itemsForSend = new YsList<>();
        // Subscribing makes this object's IListNotifier callbacks the hooks for the list; itemAdd
        // is the only one that does anything.
        itemsForSend.subscribe(this);
    }

    /**
     * Returns the enqueue result, or false if cloning or enqueuing throws; in those cases the
     * caller's item is not flagged as added.
     */
    public boolean addItem(SellBuffData item)
    {
        boolean _res = false;
        try
        {
            // The caller's object is flagged as added only after the copy is made; sendBuffer uses
            // each queued copy's own isAdded value to sort it into inserts or updates.
            SellBuffData cloneItem = item.cloneMe();
            _res = itemsForSend.enqueue(cloneItem);

            item.setAdded(true);
        }
        catch (CloneNotSupportedException e)
        {
        }
        catch (ExecutionException e)
        {
            e.printStackTrace();
        }
        catch (InterruptedException e)
        {
            e.printStackTrace();
        }

        return _res;
    }

    /**
     * True only when the queue is empty; sendBuffer empties it before the insert and update tasks
     * finish, so this does not mean the server has confirmed them.
     */
    public boolean isEverytingSent()
    {
        return (this.itemsForSend.size() == 0);
    }

    @Override
    public boolean itemAdd(SellBuffData item) throws ExecutionException, InterruptedException
    {
        // Sends every item queued so far, not just the one passed in.
        return this.sendBuffer();
    }

    @Override
    public void itemChanged(SellBuffData item)
    {
    }

    @Override
    public void itemRemoved(SellBuffData item)
    {
    }

    /**
     * Returns false when nothing was queued or when there were no new items (the update stage then
     * starts at once); returns true once an AddToBuff task has been started.
     */
    private boolean sendBuffer() throws ExecutionException, InterruptedException
    {
        if (this.itemsForSend.size() == 0)
            return false;

        final YsList<SellBuffData> stocksForInsert = new YsList<>();
        final YsList<SellBuffData> stocksForUpdate = new YsList<>();

        // Drains the queue completely; for example, three queued copies, one not yet added and two
        // added, give one insert and two updates.
        while (this.itemsForSend.size() > 0)
        {
            SellBuffData item = this.itemsForSend.dequeue();
            if (!item.isAdded())
                stocksForInsert.enqueue(item);
            else
                stocksForUpdate.enqueue(item);
        }

        // New items are inserted first, then already added ones are updated
        IManagePosAction _iactions = new IManagePosAction()
        {
            @Override
            public void OnSuccess()
            {
                updateBuffer(stocksForUpdate, new IManagePosAction()
                {
                    @Override
                    public void OnSuccess()
                    {
                        EventBus.getDefault().post(new EventManager.SaleBufferRefresh(true));
                    }

                    @Override
                    public void OnError(String s)
                    {
                        Log.e("YS_ERROR #1", "*ERROR* " + s);
                        // Posting to the main looper lets the toast show no matter which thread
                        // reports the error.
                        new Handler(Looper.getMainLooper()).post(() -> {
                            Toast.makeText(context, s, Toast.LENGTH_SHORT).show();
                        });
                    }
                });
            }
            @Override
            public void OnError(String s)
            {
                Log.e("YS_ERROR #2", "*ERROR* " + s);

                new Handler(Looper.getMainLooper()).post(() -> {
                    Toast.makeText(context, s, Toast.LENGTH_SHORT).show();
                });
            }
        };

        return this.insertInBuffer(stocksForInsert, _iactions);
    }

    private boolean insertInBuffer(YsList<SellBuffData> items, final IManagePosAction localActions) throws ExecutionException, InterruptedException
    {
        // With nothing to insert, the success chain runs at once on this thread, so the updates
        // still go out; the method then returns false.
        if (items.size() == 0 && localActions != null)
        {
            localActions.OnSuccess();
            return false;
        }

        items.get(0).getName();

        // The wrapper passes AddToBuff's outcome on to localActions only when one was supplied;
        // the AsyncTaskActions hooks do nothing.
        AddToBuff _at = new AddToBuff(new IManagePosAction()
        {
            @Override
            public void OnSuccess()
            {
                if (localActions != null)
                    localActions.OnSuccess();
            }

            @Override
            public void OnError(String s)
            {
                if (localActions != null)
                    localActions.OnError(s);
            }
        }, this.context, new AsyncTaskActions<AddToBuffReponse>()
        {
            @Override
            public void PreAction()
            {
            }

            @Override
            public void PostAction(AddToBuffReponse o)
            {
            }
        });

        // Runs on the shared thread pool rather than the default serial executor, so it does not
        // wait behind other AsyncTasks.
        _at.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, items);

        return true;
    }

    private void updateBuffer(YsList<SellBuffData> items, final IManagePosAction localActions)
    {
        if (items.size() == 0)
        {
            if (localActions != null)
                localActions.OnSuccess();

            return;
        }

        // On success the caller's chain runs first, then an "OK" toast is shown; on failure the
        // message is toasted here (long) and also by any handler the caller passed.
        ManageBuff at = new ManageBuff(context, true, new IManagePosAction()
        {
            @Override
            public void OnSuccess()
            {
                if (localActions != null)
                    localActions.OnSuccess();

                new Handler(Looper.getMainLooper()).post(() -> {
                    Toast.makeText(context, "OK", Toast.LENGTH_LONG).show();
                });
            }

            @Override
            public void OnError(String s)
            {
                if (localActions != null)
                    localActions.OnError(s);

                new Handler(Looper.getMainLooper()).post(() -> {
                    Toast.makeText(context, s, Toast.LENGTH_LONG).show();
                });
            }
        });

        try
        {
            // If starting the thread throws, the exception is only logged and neither callback is
            // called, so no refresh event is posted.
            at.startThread(items);
        }
        catch (Exception e)
        {
            Log.e("ERROR", e.getMessage(), e);
        }
    }
}
