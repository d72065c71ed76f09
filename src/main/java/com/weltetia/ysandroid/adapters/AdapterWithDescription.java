/*
 * Fills list rows that show a title, an optional description and an optional image, and greys out
 * rows that are not active. getView inflates or reuses a row and sets every visual property in
 * both branches. A recycled row therefore never keeps a previous item's visibility, layout or
 * colour.
 */
package com.weltetia.ysandroid.adapters;

import android.content.Context;
import android.graphics.Color;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.weltetia.ysandroid.R;
import com.weltetia.ysandroid.data_types.adapters.RowWithDescription;

import java.util.List;

public class AdapterWithDescription extends ArrayAdapter<RowWithDescription>
{
    public AdapterWithDescription(@NonNull Context context, List<RowWithDescription> DataRows)
    {
        // Resource 0 is passed because getView inflates its own layout and never uses the
        // superclass's default view.
        super(context, 0, DataRows);
    }

    @NonNull
    @Override
    public View getView(int position, @Nullable View convertView, @NonNull ViewGroup parent)
    {
        if (convertView == null)
        {
            convertView = LayoutInflater.from(getContext()).inflate(R.layout.listview_basic4, parent, false);
        }

        TextView txtTitle = convertView.findViewById(R.id.Basic4_txtTitle);
        TextView txtDescription = convertView.findViewById(R.id.Basic4_txtDescription);
        ImageView imgImage = convertView.findViewById(R.id.Basic4_Image);

        RowWithDescription row = getItem(position);
        if (row != null)
        {
            txtTitle.setText(row.getTitle());
            // A null or empty description hides the description view. The title then gets
            // MATCH_PARENT height so it fills the row alone, and otherwise it wraps so both lines
            // fit.
            if (row.getDescription() == null || row.getDescription().equals(""))
            {
                txtDescription.setVisibility(View.GONE);
                txtTitle.setLayoutParams(new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.MATCH_PARENT));
            } else
            {
                txtDescription.setVisibility(View.VISIBLE);
                txtDescription.setText(row.getDescription());
                txtTitle.setLayoutParams(new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT));
            }

            if (row.getImage() == null)
            {
                // INVISIBLE rather than GONE keeps the image's space, so titles stay aligned
                // whether or not a row has an image.
                imgImage.setVisibility(View.INVISIBLE);
            }
            else
            {
                imgImage.setVisibility(View.VISIBLE);
                imgImage.setImageResource(row.getImage());
            }

            // The enabled flag comes from the item and then drives the colours: black for active
            // rows, light grey for inactive ones.
            convertView.setEnabled(row.isActive());

            if (convertView.isEnabled()){
                txtTitle.setTextColor(Color.BLACK);
                txtDescription.setTextColor(Color.BLACK);
            } else {
                txtTitle.setTextColor(Color.LTGRAY);
                txtDescription.setTextColor(Color.LTGRAY);
            }
        }

        return convertView;
    }
}
