/*
 * Dialog callback for a yes/no question: a positive answer sends the same table-events broadcast
 * that the sale screen's refresh button sends, through the activity's mActivity reference. A
 * negative answer does nothing.
 */
package com.weltetia.ysandroid.modules.sale;

import android.content.Intent;

import com.weltetia.ysandroid.interfaces.DialogEventListener;

class TableEventsDialogListener implements DialogEventListener {

    final sell_activity_src activity;

    TableEventsDialogListener(sell_activity_src activity_){
        this.activity = activity_;
    }

    @Override
    public void onPositiveClick(Object params){
        Intent intent = new Intent();
        intent.setAction("com.weltetia.ysandroid.TABLE_EVENTS_NOTIFICATIONS_FOR_EMENU_ORDERS");
        this.activity.mActivity.sendBroadcast(intent);
    }

    @Override
    public void onNegativeClick(){}
}
