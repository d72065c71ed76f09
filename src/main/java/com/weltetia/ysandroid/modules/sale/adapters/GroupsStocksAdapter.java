/*
 * Fills grid cells from a cursor of stocks. newView inflates a cell once and hides its quantity
 * controls. bindView then writes the name, the formatted price and, when the pic column decodes to
 * an image, the picture. Because CursorAdapter recycles cells, bindView must set every field on
 * each call, including whether the picture container is visible.
 */
package com.weltetia.ysandroid.modules.sale.adapters;

import android.content.Context;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.util.Base64;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CursorAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.weltetia.ysandroid.R;
import com.weltetia.ysandroid.application.GlobalFuncs;

/**
 * Grid cells of the stocks of a selection package: name, price and picture (Base64 text in the
 * "pic" column), each cell viewHeight pixels high when that is given.
 */
public class GroupsStocksAdapter extends CursorAdapter {
    private final int viewHeight;

    public GroupsStocksAdapter(Context context, Cursor c, int flags, int viewHeight) {
        super(context, c, flags);
        this.viewHeight = viewHeight;
    }

    @Override
    public View newView(Context context, Cursor cursor, ViewGroup parent) {
        View view = LayoutInflater.from(context).inflate(R.layout.sell_stock_view, parent, false);
        if (viewHeight > 0)
            view.setMinimumHeight(viewHeight);
        // Quantity entry is never shown in these cells. Hiding it once in newView is enough
        // because nothing here makes these views visible again.
        view.findViewById(R.id.adding_quantity_form).setVisibility(View.GONE);
        view.findViewById(R.id.sell_stock_view_quantity).setVisibility(View.GONE);
        return view;
    }

    @Override
    public void bindView(View view, Context context, Cursor cursor) {
        TextView name = view.findViewById(R.id.sell_stock_view_name);
        TextView price = view.findViewById(R.id.sell_stock_view_price);
        ImageView pic = view.findViewById(R.id.sell_stock_view_image);

        name.setText(cursor.getString(cursor.getColumnIndex("name")));
        price.setText(GlobalFuncs.getSumBasicFormat(cursor.getDouble(cursor.getColumnIndex("price"))));

        Bitmap bm = null;
        byte[] image = cursor.getBlob(cursor.getColumnIndex("pic"));
        if (image != null && image.length > 0) {
            try {
                // The column holds Base64 text, so the raw bytes are decoded to image bytes first;
                // malformed text throws IllegalArgumentException and leaves bm null.
                byte[] bytes = Base64.decode(image, Base64.DEFAULT);
                // Returns null when the bytes are not a decodable image, which also hides the
                // picture below.
                bm = BitmapFactory.decodeByteArray(bytes, 0, bytes.length);
            } catch (IllegalArgumentException ignored) {
                // Not Base64: no picture.
            }
        }
        // Set on every bind so a recycled cell that showed a picture hides it when the new row has
        // none; the old bitmap stays in the ImageView but is out of sight.
        view.findViewById(R.id.sell_stock_view_image_container).setVisibility(bm != null ? View.VISIBLE : View.GONE);
        if (bm != null)
            pic.setImageBitmap(bm);
    }
}
