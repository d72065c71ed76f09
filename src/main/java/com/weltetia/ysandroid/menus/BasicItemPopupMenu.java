/*
 * Shows an untitled list dialog filled from the simple_menu array and reports the tapped row to
 * the caller as a CommonActions value. createDialog stores the callback and then shows the
 * fragment, so the callback is set before any click can happen.
 */
package com.weltetia.ysandroid.menus;

import android.app.Dialog;
import android.os.Bundle;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.FragmentManager;

import com.weltetia.ysandroid.R;
import com.weltetia.ysandroid.interfaces.ICallBack_Object;

public class BasicItemPopupMenu extends androidx.fragment.app.DialogFragment {
    /**
     * Kept only in memory and not saved in the instance state. A fragment rebuilt by the system
     * has no callback, so the null check below drops the click.
     */
    private ICallBack_Object<CommonActions> actions;

    public void createDialog(FragmentManager fm, String tag, final ICallBack_Object<CommonActions> actions){
        this.actions=actions;
        this.show(fm,tag);
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        builder.setTitle("")
        .setItems(R.array.simple_menu, (dialog, which) -> {

            CommonActions action;

            // The choice depends on row position: row 0 becomes EDIT, row 1 DELETE, and any other
            // row NONE. Reordering simple_menu changes which action is reported.
            switch (which)
            {
                case 0:
                    action=CommonActions.EDIT;
                    break;
                case 1:
                    action=CommonActions.DELETE;
                    break;
                default:
                    action=CommonActions.NONE;
            }

            if(actions!=null)
                actions.CallMe(action);
        });
        return builder.create();
    }

    public static enum CommonActions{
        NONE,
        EDIT,
        DELETE
    }
}
