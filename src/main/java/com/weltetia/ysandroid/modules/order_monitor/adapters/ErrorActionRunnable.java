/*
 * Cancels and discards the adapter's pending refresh timers for one stock item, then broadcasts a
 * message with "paused" false on the getInfoTaskOrderMonitor channel of
 * salesNotificationsChangeObservable. It first posts an empty runnable to the adapter's activity
 * UI thread.
 */
package com.weltetia.ysandroid.modules.order_monitor.adapters;

import android.content.Intent;

import com.weltetia.ysandroid.modules.order_monitor.classes.stock_item;
import com.weltetia.ysandroid.salesNotificationsChangeObservable;
import com.weltetia.ysandroid.types.TimerWithIdLong;

import java.util.Iterator;

class ErrorActionRunnable implements Runnable {
    final stockListAdapter adapter;
    final stock_item tmpStock;

    ErrorActionRunnable(stockListAdapter adapter, stock_item tmpStock) {
        this.adapter = adapter;
        this.tmpStock = tmpStock;
    }

    public void run() {
        try {
            adapter.activity.runOnUiThread(new Runnable() {
                public void run() {
                }
            });
        } catch (Exception e) {
        }
        // Each timerList entry whose id matches the item is cancelled, marked as run and removed
        // through the iterator.
        Iterator<TimerWithIdLong> iterator = adapter.timerList.iterator();
        while (iterator.hasNext()) {
            TimerWithIdLong t = iterator.next();
            if (t.id.equals(tmpStock.getId())) {
                t.timer.cancel();
                t.timer.purge();
                t.task.cancel();
                t.isRunned = true;
                iterator.remove();
            }
        }

        final Intent intent = new Intent();
        intent.putExtra("workingNpause", true);
        intent.putExtra("paused", false);
        intent.setAction("com.weltetia.ysandroid.MESSAGE_FROM_ADAPTER");
        salesNotificationsChangeObservable.notifyListeners(0, true, "getInfoTaskOrderMonitor", intent);
    }
}
