/*
 * Shows each module as an icon, a name and a checkbox. Toggling the checkbox writes the new state
 * straight into the row's data object, which the owning screen later saves.
 */
package com.weltetia.ysandroid.adapters.active_modules;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.weltetia.ysandroid.R;
import com.weltetia.ysandroid.data_types.active_modules.ActiveModulesItemData;

import java.util.ArrayList;

public class ActiveModulesItemsAdapter extends ArrayAdapter<ActiveModulesItemData> {

    public ActiveModulesItemsAdapter(@NonNull Context context, ArrayList<ActiveModulesItemData> list) {
        super(context, 0, list);
    }

    @NonNull
    @Override
    public View getView(int position, @Nullable View convertView, @NonNull ViewGroup parent) {

        if (convertView == null)
            convertView = LayoutInflater.from(getContext()).inflate(R.layout.active_modules_item, parent, false);

        ActiveModulesItemData data = getItem(position);

        TextView tvTile = convertView.findViewById(R.id.active_modules_item_tv);
        ImageView ivModuleIcon = convertView.findViewById(R.id.active_modules_item_iv);
        CheckBox chbActive = convertView.findViewById(R.id.active_modules_item_cb);
        // The listener is replaced before setChecked on every call. A recycled checkbox would
        // otherwise keep the previous item's listener and write the new item's state into that
        // earlier item. With the new listener in place, setChecked only writes the same value back
        // to the current item.
        chbActive.setOnCheckedChangeListener((buttonView, isChecked) -> {
            if (data != null)
                data.setChecked(isChecked);
        });

        // A null item leaves the recycled row's old text, icon and check state untouched.
        if (data != null) {
            chbActive.setChecked(data.isChecked());
            tvTile.setText(data.getModuleName());
            ivModuleIcon.setImageResource(data.getImage());
        }

        return convertView;
    }
}
