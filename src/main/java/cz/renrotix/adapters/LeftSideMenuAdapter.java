/*
 * Lists the top-level categories in a side menu, one row per PepaCategories entry showing its name
 * and icon. The row at position settedCategory is drawn in the main_bar colour and all other rows
 * in black; callers move the highlight through setSettedCategory, which triggers a redraw. Rows
 * are recycled, so getView resets both the colour and the icon on every row it is given.
 */
package cz.renrotix.adapters;

import android.app.Activity;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.nostra13.universalimageloader.core.ImageLoader;

import cz.renrotix.android.R;
import cz.renrotix.classes.PepaCategories;
import cz.renrotix.tools.MyUtils;

public class LeftSideMenuAdapter extends ArrayAdapter<PepaCategories> {
	private final Activity context;	
	/**
	 * Position of the highlighted row; it starts at 0, so the first category stays highlighted
	 * until a caller picks another.
	 */
	int settedCategory =0;
	public LeftSideMenuAdapter(Activity context, PepaCategories[] data) 
	{ 
		super(context, R.layout.left_side_menu_listview, data); 
		this.context = context; 
	}
	public void setSettedCategory(int c)
	{
		settedCategory = c;
		// Redraws the visible rows so the old highlight is cleared and the new one applied.
		this.notifyDataSetChanged();
	}
	@Override 
	public View getView(final int position, View convertView, ViewGroup parent) 
	{ 
		View rowView = convertView; 
		if(rowView== null)
		{ 
			// inflate the menu row layout 
			LayoutInflater inflater = (LayoutInflater) 
			context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			rowView = inflater.inflate( R.layout.left_side_menu_listview, parent, false); 
		} 
		TextView name = (TextView)rowView.findViewById(R.id.left_side_menu_row);
		name.setText(getItem(position).getName());
		if(settedCategory==position)
			name.setTextColor(context.getResources().getColor(R.color.main_bar));
		else
			name.setTextColor(context.getResources().getColor(R.color.black));
		// A recycled row gets the plain icon back, and no earlier load, when this category has none.
		if(getItem(position).getIcon()!=null)
			MyUtils.ImageLoaderLoadImage(getItem(position).getIcon().getRedBig(),(ImageView) rowView.findViewById(R.id.left_side_menu_icon) ,context);
		else {
			ImageLoader.getInstance().cancelDisplayTask((ImageView) rowView.findViewById(R.id.left_side_menu_icon));
			((ImageView) rowView.findViewById(R.id.left_side_menu_icon)).setImageResource(R.drawable.category_icon);
		}
		return rowView; 
	}
}
