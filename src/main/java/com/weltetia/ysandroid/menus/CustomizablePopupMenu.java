/*
 * Shows an untitled list dialog built from an array resource chosen by the caller and passes the
 * tapped row index straight to a callback. The resource id is stored in instance state so a
 * recreated dialog shows the same list. The callback is not stored, so after recreation clicks
 * reach no one.
 */
package com.weltetia.ysandroid.menus;

import android.app.Dialog;
import android.os.Bundle;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.FragmentManager;

import com.weltetia.ysandroid.interfaces.ICallBack_Object;

public class CustomizablePopupMenu extends androidx.fragment.app.DialogFragment {
    private ICallBack_Object<Integer> actions;

    int itemsId;

    public void createDialog(FragmentManager fm, String tag, int itemsId, final ICallBack_Object<Integer> actions) {
        this.actions = actions;
        this.itemsId = itemsId;
        this.show(fm, tag);
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Saves the array id so onCreateDialog can rebuild the same items after recreation.
        outState.putInt("itemsId", itemsId);
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        if (savedInstanceState != null)
            itemsId = savedInstanceState.getInt("itemsId", itemsId);
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        builder.setTitle("")
                .setItems(itemsId, (dialog, which) -> {

                    if (actions != null)
                        actions.CallMe(which);
                });
        return builder.create();
    }
}
