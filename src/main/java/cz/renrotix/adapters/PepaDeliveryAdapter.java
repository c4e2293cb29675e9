/*
 * Shows delivery options as a single-choice list, each row with a checkbox, title and price
 * truncated to whole crowns. The choice is held by reference in selectedVariant, set by clickOn
 * and read back through getSelectedVariant.
 */
package cz.renrotix.adapters;

import android.app.Activity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;

import cz.renrotix.android.R;
import cz.renrotix.classes.PepaDelivery;
import cz.renrotix.view.RobotoTextView;
import cz.renrotix.view.RobotoTextViewBold;

import java.util.List;

public class PepaDeliveryAdapter extends ArrayAdapter<PepaDelivery>
{
	Activity activity;
	PepaDelivery selectedVariant=null;
	

	public PepaDeliveryAdapter(Activity context, int resource, List<PepaDelivery> objects) {
		super(context, resource, objects);
		this.activity = context;
	}
	
	@Override
	public View getView(int position, View convertView, ViewGroup parent) 
	{
		// A fresh row is inflated on every call instead of reusing convertView, so the bottom line
		// hidden on the last row never stays hidden on another row.
		View v = LayoutInflater.from(activity).inflate(R.layout.variant_item, null);
		PepaDelivery d = getItem(position);
		
		((RobotoTextViewBold)v.findViewById(R.id.variant_title)).setText(d.getTitle());
		((RobotoTextView)v.findViewById(R.id.variant_subtitle)).setText(String.valueOf((int)d.getPrice())+" Kč");
	
		// Matching is by identity; before any click row 0 is drawn as checked, yet
		// getSelectedVariant still returns null.
		if(d==selectedVariant||(position==0&&selectedVariant==null))
			((ImageView)v.findViewById(R.id.variant_checkbox)).setImageResource(R.drawable.checkbox_checked);
		else
			((ImageView)v.findViewById(R.id.variant_checkbox)).setImageResource(R.drawable.checkbox_unchecked);
		
		if(position==getCount()-1)
			v.findViewById(R.id.variant_bottom_line).setVisibility(View.INVISIBLE);
		
		return v;
	}

	public void clickOn(int position) 
	{
		selectedVariant=getItem(position);
		notifyDataSetChanged();
	}
	public PepaDelivery getSelectedVariant()
	{
		return selectedVariant;
	}
}
