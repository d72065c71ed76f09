/*
 * Shows a tree of TreeElementI as a flat list with expand icons and checkboxes. The flat list is
 * the caller's own list. Expanding inserts an element's children right after it, and collapsing
 * removes the deeper entries that follow it. Checking an element cascades the state to its
 * descendants. Every click listener edits the shared list and then calls notifyDataSetChanged so
 * the rows are rebuilt.
 */
package com.weltetia.ysandroid.settings;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.weltetia.ysandroid.R;
import com.weltetia.ysandroid.TreeElementI;
import com.weltetia.ysandroid.global_threads.PageData;

import java.util.ArrayList;
import java.util.List;

public class OptionsSelectGroupsViewAdapter extends BaseAdapter implements PageData.GroupsInfoI
{
	public OptionsSelectGroupsViewAdapter(Context context, List<TreeElementI> list)
	{
		this.context = context;
		this.fileList = list;
		
		// An expanded row shows iconExpand, which is decoded from toggle_collapse. A collapsed row
		// shows toggle_expand.
		iconCollapse = BitmapFactory.decodeResource(context.getResources(), R.drawable.toggle_expand);
		iconExpand = BitmapFactory.decodeResource(context.getResources(), R.drawable.toggle_collapse);

		// The list grows while this loop runs, so inserted children are visited later, set
		// expanded, and have their own children inserted. As a result the whole tree starts fully
		// expanded.
		for (int i = 0; i < list.size(); i++)
		{
			TreeElementI in = list.get(i);
			in.setExpanded(true);

			int nextLevel = in.getLevel() + 1;
			List<TreeElementI> child = in.getChildList();
			
			for (TreeElementI item : child)
			{
				item.setLevel(nextLevel);
				item.setExpanded(false);
				// Inserting each child at i + 1 reverses the child order. For example, children
				// [B, C] of A end up as A, C, B.
				list.add(i + 1, item);
			}
		}
	}
	
	private List<TreeElementI> getListData() { return fileList; }
	
	@Override
	public int getCount() { return fileList.size(); }
	
	@Override
	public Object getItem(int position) { return fileList.get(position); }
	
	@Override
	public long getItemId(int position) { return position; }
	
	@Override
	public View getView(int position, View convertView, ViewGroup parent)
	{
		View view = View.inflate(context, R.layout.tree_item_view, null);
		ViewHolder holder = new ViewHolder();
		holder.setTextView((TextView) view.findViewById(R.id.tree_item_view_text));
        holder.setImageView((ImageView) view.findViewById(R.id.tree_item_image));
        holder.setCheckBox((CheckBox) view.findViewById(R.id.tree_item_view_check));
        holder.setLayout((LinearLayout) view.findViewById(R.id.tree_item_layout));
        view.setTag(holder);
        
        TreeElementI element = (TreeElementI) getItem(position);
		int level = element.getLevel();
		// Indent is (level + 1) * 35, so level 0 gets 35 and level 2 gets 105.
		holder.getIcon().setPadding((level + 1) * TREE_ELEMENT_PADDING_VAL, holder.icon.getPaddingTop(),
										0, holder.icon.getPaddingBottom());
		holder.getText().setText(element.getOutlineTitle());
		holder.getCheckBox().setChecked(element.isChecked());
		
		if (element.isHasChild())
		{
			if (element.isExpanded())
			{
                holder.getIcon().setImageBitmap(iconExpand); 
            }
			else
			{
				holder.getIcon().setImageBitmap(iconCollapse);
            }
		}
		else
		{
			// INVISIBLE keeps the icon's space, so leaf text lines up with parent text at the same
			// level.
			holder.getIcon().setVisibility(View.INVISIBLE);
        }
		
		View.OnClickListener onLisn1 = new IconClickListener(this, position);
		View.OnClickListener onLisn2 = new TextClickListener(this, position);
		View.OnClickListener onLisn3 = new CheckBoxClickListener(this, position);
		holder.getIcon().setOnClickListener(onLisn1);
        holder.getText().setOnClickListener(onLisn2);
        
        // Tapping anywhere on the row toggles the check the same way a tap on the text does.
        holder.getLayout().setOnClickListener(new TextClickListener(this, position));
        holder.getCheckBox().setOnClickListener(onLisn3);
        
        return view;
	}
	
	/**
	 * Returns the ids of checked elements that are currently in the flat list. Checked children
	 * hidden under a collapsed parent are not counted.
	 */
	@Override
	public ArrayList<Integer> getSelectedGroups()
	{
		ArrayList<Integer> result = new ArrayList<Integer>();
		
		for (TreeElementI elem : getListData())
		{
			if (elem.isChecked() == true)
			{
				result.add(elem.getId());
			}
		}
		
		return result;
	}
	
	private static class ViewHolder
	{
		TextView getText() { return text; }
		
		void setTextView(TextView textView) { this.text = textView; }
        
		ImageView getIcon() { return icon; }
        
		void setImageView(ImageView imageView) { this.icon = imageView; }
        
		CheckBox getCheckBox() { return checkBox; }
		
		void setCheckBox(CheckBox checkBox) { this.checkBox = checkBox; }
		
		LinearLayout getLayout() { return layout; }
		
		void setLayout(LinearLayout layout) { this.layout = layout; }
		
		private TextView text;
        private ImageView icon;
        private CheckBox checkBox;
        private LinearLayout layout;
	}
		
	private static class IconClickListener implements View.OnClickListener
	{	
		IconClickListener(OptionsSelectGroupsViewAdapter adapter, int position)
		{
			// The cast requires the list given to the constructor to be an ArrayList.
			this.list = (ArrayList<TreeElementI>) adapter.getListData();
	        this.adapter = adapter;
	        this.position = position;
	    }

		@Override
		public void onClick(View view)
		{
			if (list.get(position).isHasChild() == false)
			{
	            return;
	        }
			if (list.get(position).isExpanded())
			{
				list.get(position).setExpanded(false);
				TreeElementI temp = list.get(position);
				ArrayList<TreeElementI> temp1 = new ArrayList<TreeElementI>();
				
				// Collects the entries after this one until the first entry at the same or a
				// shallower level; these are its visible descendants. For example, collapsing A(0)
				// in A(0), B(1), D(2), C(1), E(0) removes B, D and C.
				for (int i = position + 1; i < list.size(); i++)
				{
					if (temp.getLevel() < list.get(i).getLevel())
					{
						temp1.add(list.get(i));
                    }				
					else
					{
						break;
                    }
				}
				
				list.removeAll(temp1);
				adapter.notifyDataSetChanged();
			}
			else
			{
				TreeElementI temp = list.get(position);
				temp.setExpanded(true);
				int nextLevel = temp.getLevel() + 1;
				List<TreeElementI> temp1 = temp.getChildList();
				
				// Children are re-inserted collapsed and in reverse order, just as in the
				// constructor.
				for (TreeElementI item : temp1)
				{
					item.setLevel(nextLevel);
					item.setExpanded(false);
					list.add(position + 1, item);
				}
				
				adapter.notifyDataSetChanged();
			}
		}
		
		private final ArrayList<TreeElementI> list;
	    private final OptionsSelectGroupsViewAdapter adapter;
	    private final int position;
	}
	
	private static class TextClickListener implements View.OnClickListener
	{
		TextClickListener(OptionsSelectGroupsViewAdapter adapter, int position)
		{
			this.list = (ArrayList<TreeElementI>) adapter.getListData();
			this.adapter = adapter;
	        this.position = position;
	    }

		@Override
		public void onClick(View view)
		{
			// Sets the opposite of the element's current checked state.
			CheckSubItems(!list.get(position).isChecked(), list, position);
			adapter.notifyDataSetChanged();
		}
	    
		private final ArrayList<TreeElementI> list;
	    private final OptionsSelectGroupsViewAdapter adapter;
	    private final int position;
	}
	
	private static class CheckBoxClickListener implements View.OnClickListener
	{
		CheckBoxClickListener(OptionsSelectGroupsViewAdapter adapter, int position)
		{
			this.list = (ArrayList<TreeElementI>) adapter.getListData();
			this.adapter = adapter;
	        this.position = position;
	    }

		@Override
		public void onClick(View view)
		{
			// The CheckBox has already toggled itself when onClick runs, so its new state is the
			// one applied.
			CheckSubItems(((CheckBox) view).isChecked(), list, position);
			adapter.notifyDataSetChanged();
		}
	    
		private final ArrayList<TreeElementI> list;
	    private final OptionsSelectGroupsViewAdapter adapter;
	    private final int position;
	}
	
	//-----------------------------------------------------------------------------------------------------------------------------
	
	private static void CheckSubItems(boolean type, ArrayList<TreeElementI> list, int position)
	{
		TreeElementI temp;

		// A position of -1 leaves everything unchanged.
		if (position == -1) { return; }
			
		temp = list.get(position);
	
		temp.setChecked(type);

		// Recurses over the element's children in the tree model, so descendants not in the flat
		// list are marked too.
		for (int i = 0; i < temp.getChildList().size(); i++)
		{
			CheckSubItems(type, temp.getChildList(), i);
		}

		int level = temp.getLevel();
		
		// Also marks the deeper entries that follow in the flat list, stopping at the first entry
		// whose level is not greater.
		for (int i = position + 1; i < list.size(); i++)
		{
			temp = list.get(i);
			
			if (temp.getLevel() > level) { temp.setChecked(type); }
			else { return; }
		}
	}
	
	//-----------------------------------------------------------------------------------------------------------------------------
		
	public PageData.GroupsInfoI getGroupsController() { return this; }
	
	//-----------------------------------------------------------------------------------------------------------------------------
	
	private static final int TREE_ELEMENT_PADDING_VAL = 35; 

	//-----------------------------------------------------------------------------------------------------------------------------
	
	private final Context context;
    /**
     * The caller's list itself, which expanding, collapsing and the constructor all modify in
     * place.
     */
    private final List<TreeElementI> fileList;
    private final Bitmap iconCollapse;
    private final Bitmap iconExpand;
}
