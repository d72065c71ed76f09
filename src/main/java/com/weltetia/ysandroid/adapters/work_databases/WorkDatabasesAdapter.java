/*
 * Lists work databases by name, in both the closed spinner and its dropdown, through one shared
 * row builder. The constructor also stores the list in a static field. getItemPoisitionByDBPath
 * searches that stored list to find the index of the database with a given path.
 */
package com.weltetia.ysandroid.adapters.work_databases;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import com.weltetia.ysandroid.R;
import com.weltetia.ysandroid.data_types.global.WorkDatabase;

import java.util.ArrayList;

public class WorkDatabasesAdapter extends ArrayAdapter<WorkDatabase>
{
	/**
	 * Static, so it holds the list given to the most recently constructed adapter, and every
	 * instance searches that one list.
	 */
	private static ArrayList<WorkDatabase> workDatabases = null; 
	
	public WorkDatabasesAdapter(Context context, ArrayList<WorkDatabase> users) 
	{
		super(context, 0, users);

		WorkDatabasesAdapter.workDatabases = users; 
	}

    /**
     * The dropdown and the closed view use the same simple row, so both show just the name.
     */
    @Override
    public View getDropDownView(int position, View convertView, ViewGroup parent)
    {
    	return getCustomView(position, convertView, parent);
    }
    
    @Override
    public View getView(int position, View convertView, ViewGroup parent)
    {
    	return getCustomView(position, convertView, parent);
    }
    
    private View getCustomView(int position, View convertView, ViewGroup parent)
    {
        if (convertView == null)
            convertView = LayoutInflater.from(getContext()).inflate(R.layout.simple_listview, parent, false);

        WorkDatabase dbData = getItem(position);

        ((TextView)convertView.findViewById(R.id.simple_listview_item_text)).setText(String.valueOf(dbData.getName()));
        
        return convertView;
    }
    
    /**
     * Exact, case-sensitive path match. A blank path or no match gives -1, and the first match
     * wins.
     */
    public int getItemPoisitionByDBPath(String pDatabasePath)
    {
    	int result = -1;
    	
    	if (pDatabasePath.trim().isEmpty())
    		result = -1;
    	else
    		for (WorkDatabase dbValue : workDatabases)
    			if (dbValue.getPath().compareTo(pDatabasePath) == 0)
    			{
    				// indexOf finds the first element that equals dbValue, which is the element
    				// just matched.
    				result = workDatabases.indexOf(dbValue);
    				break;
    			}
    	
    	return result;
    }
}
