/*
 * Shows clients from a Cursor, inflating each row from a fixed layout. The name text and the edit
 * icon are both tagged with the row's _id, and their clicks hand that id to OnClientRowClicked.
 * Section indexing for fast scroll reads the static Sections list, which all instances share and
 * which must be filled before the list scrolls.
 */
package com.weltetia.ysandroid.general_adapters;

import android.content.Context;
import android.database.Cursor;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CursorAdapter;
import android.widget.ImageView;
import android.widget.SectionIndexer;
import android.widget.TextView;

import com.weltetia.ysandroid.R;
import com.weltetia.ysandroid.application.local_database.IndexData;

import java.util.ArrayList;

public class ClientsListAdapter extends CursorAdapter implements SectionIndexer{
    private final LayoutInflater mInflater;
    private OnClientRowClicked onClientRowClicked;
    /**
     * Static, so every adapter instance and both section methods read the same list.
     */
    public static ArrayList<IndexData> Sections = new ArrayList<>();
    /**
     * The tag holds the _id set in bindView, so the value passed on is a database id, not a list
     * position. onClientRowClicked must be non-null.
     */
    private final View.OnClickListener mOnClientNameClicked = v -> {
        int pos = (int) v.getTag();
        onClientRowClicked.OnNameClicked(pos);
    };

    private final View.OnClickListener mOnClientEditClicked = v -> {
        int pos = (int) v.getTag();
        onClientRowClicked.OnEditClicked(pos);
    };

    public ClientsListAdapter(Context context, Cursor c, int flags, OnClientRowClicked onClientRowClicked) {
        super(context, c, flags);
        mInflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        this.onClientRowClicked = onClientRowClicked;
    }

    @Override
    public View newView(Context context, Cursor cursor, ViewGroup parent) {
        return mInflater.inflate(R.layout.clients_list_adapter_view, parent, false);
    }

    @Override
    public void bindView(View view, Context context, Cursor cursor) {
        // The cursor must provide "_id" and "name" columns, because getColumnIndex gives -1 for a
        // missing column.
        int _idColumnIndex = cursor.getColumnIndex("_id");
        int cStringColumnIndex = cursor.getColumnIndex("name");
        int id = cursor.getInt(_idColumnIndex);

        TextView txtName = (TextView) view.findViewById(R.id.client_view_txtName);
        txtName.setTag(id);
        txtName.setText(cursor.getString(cStringColumnIndex));
        txtName.setOnClickListener(mOnClientNameClicked);

        ImageView imageView = (ImageView) view.findViewById(R.id.client_view_btn_edit);
        imageView.setTag(id);
        imageView.setOnClickListener(mOnClientEditClicked);
    }

    @Override
    public Object[] getSections() {
        Object[] objects = new IndexData[Sections.size()];

        for (int i = 0; i < Sections.size(); i++)
            objects[i] = Sections.get(i);

        return objects;
    }

    @Override
    public int getPositionForSection(int sectionIndex) {
        // Linear scan that moves the adapter's own cursor, comparing the first character of each
        // upper-cased name with the first character of the section name. Example: for section "M"
        // and names "anna", "Mark", it returns 1. It returns 0 when nothing matches.
        for (int i = 0; i < getCount(); i++) {
            getCursor().moveToPosition(i);
            int iCol = getCursor().getColumnIndex("name");
            String sec = getCursor().getString(iCol).toUpperCase();

            if (sec.charAt(0) == Sections.get(sectionIndex).getName().charAt(0))
            {
                return i;
            }
        }

        return 0;
    }

    @Override
    public int getSectionForPosition(int position) {
        return 0;
    }

    /**
     * Both callbacks receive the client's _id taken from the view tag.
     */
    public interface OnClientRowClicked {
        void OnNameClicked(int position);
        void OnEditClicked(int position);
    }

}
