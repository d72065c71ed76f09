/*
 * Shows a multi-choice AlertDialog for one restaurant setting. It pre-checks the items whose ids
 * appear in actIDs and tracks the current selection in a JSONArray as the user taps. On OK,
 * type_of_spinner picks the setting to store: 1 for pay types, 2 for document types, 3 for the
 * users filter, which also gets an extra checkbox. Settings are then saved. Cancel only notifies
 * the listener.
 */
package com.weltetia.ysandroid.settings;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Build;
import android.view.View;
import android.widget.CheckBox;
import android.widget.LinearLayout;
import android.widget.Toast;

import com.weltetia.ysandroid.R;
import com.weltetia.ysandroid.application.GlobalSettings;
import com.weltetia.ysandroid.interfaces.DialogEventListener;

import org.json.JSONArray;

public class MultiChoiceRestaurantDialog 
{
	//-----------------------------------------------------------------------------------------------------------------------------
	
	public void createMultiChoiceDialog(final Context con, String title, final int[] ids, String[] items, 
										JSONArray actIDs, final int type_of_spinner, DialogEventListener listener)
	{
		// Parallel to ids. For example, ids {5,7,9} with actIDs [7,3] gives {false,true,false},
		// and newSelectedIds starts as [7]; the 3 is dropped because no item carries it.
		boolean[] act_ids = new boolean[ids.length];
		final JSONArray newSelectedIds = new JSONArray();
		
		for (int i = 0; i < ids.length; i++)
		{
			for (int j = 0; j < actIDs.length(); j++)
			{
				try 
				{
					// The cast needs each element to be an Integer. Any other element throws, and
					// the catch skips it.
					if ( (int)actIDs.get(j) == ids[i] ) 
					{
						act_ids[i] = true;
						newSelectedIds.put(actIDs.get(j));
					}
					
				} catch (Exception e) { Toast.makeText(con, e.getMessage(), Toast.LENGTH_LONG); }
			}
		}
		
		AlertDialog.Builder adb = new AlertDialog.Builder(con);
		adb.setTitle(title);

		// The index which points into items and ids alike, so the two arrays must be parallel.
		adb.setMultiChoiceItems(items, act_ids, new DialogInterface.OnMultiChoiceClickListener()
        {
			@Override
			public void onClick(DialogInterface arg0, int which, boolean isChecked)
			{
				// ----- Add or remove when clicking -----
				
				if (isChecked) { newSelectedIds.put(ids[which]);    }
				else 
				{
					// Only the first entry equal to the unchecked id is removed.
					for (int j = 0; j < newSelectedIds.length(); j++)
					{
						try 
						{
							if ( (int)newSelectedIds.get(j) == ids[which] ) 
							{
								// JSONArray.remove exists only from API 19. Below that, an
								// unchecked id stays in the selection.
								if (Build.VERSION.SDK_INT >= 19) { newSelectedIds.remove(j); }
								break;
							}
							
						} catch (Exception e) { continue; }
					}
				}
				
			}
        });
		
		// ---------------------------------------------------
		LinearLayout linearLayout = new LinearLayout(con);
		
        // Custom checkbox added
        final CheckBox cb = new CheckBox(con);
        cb.setText("Питай при стартиране на работа с модул 'Продажби'");
        // The checkbox starts from the stored ask flag. Only type 3 reads its state back.
        cb.setChecked(GlobalSettings.RestaurantGeneralSettings.getAskActiveUsersFilterOrderMonitor());
        cb.setPadding(50, 50, 50, 50);
        
        View v1 = new View(con);
        v1.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, 3));
        v1.setBackgroundColor(con.getResources().getColor(R.color.lb_grey));
        v1.setPadding(5, 5, 5, 5);

		View v2 = new View(con);
		v2.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, 3));
		v2.setBackgroundColor(con.getResources().getColor(R.color.lb_grey));
		v2.setPadding(5, 5, 5, 0);

		linearLayout.addView(v1);
        linearLayout.addView(cb);
		linearLayout.addView(v2);
		
        linearLayout.setPadding(50, 50, 50, 50);
        linearLayout.setOrientation(LinearLayout.VERTICAL);

        // The checkbox and its two divider lines are shown only for type 3.
        if (type_of_spinner == 3) { adb.setView(linearLayout); }
        
        adb.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() 
        {
        	@Override
        	public void onClick(DialogInterface dialog, int which)
        	{
				if (type_of_spinner == 2)
				{
					GlobalSettings.RestaurantGeneralSettings.setActiveDocTypes(newSelectedIds);
					listener.onPositiveClick("OK");					
				}
				
				if (type_of_spinner == 1)
				{
					GlobalSettings.RestaurantGeneralSettings.setActivePayTypes(newSelectedIds);
					listener.onPositiveClick("OK");
				}
				
				if (type_of_spinner == 3)
				{
					GlobalSettings.RestaurantGeneralSettings.setActiveUsersFilterOrderMonitor(newSelectedIds);
					// The checkbox state is saved here, so toggling it and then cancelling changes
					// nothing.
					GlobalSettings.RestaurantGeneralSettings.setAskForActiveUsersFilterOrderMonitor(cb.isChecked());
					listener.onPositiveClick("OK");
				}
				
				// Saving runs for every type, including values other than 1 to 3, where nothing
				// was changed.
				GlobalSettings.SaveSettings(con);
        	}
        });
        
        adb.setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() 
        {
        	@Override
        	public void onClick(DialogInterface dialog, int which)
        	{
        		// No settings are written on cancel. The selection built so far is discarded along
        		// with the dialog.
        		listener.onNegativeClick();
            }
        });
        
        AlertDialog alertDialog = adb.create();
        alertDialog.show();
	}
	
	//-----------------------------------------------------------------------------------------------------------------------------
}
