/*
 * Renders product variants as checkbox rows with a title and a price truncated to whole units plus
 * currency. Unlike the delivery and payment adapters, the checked state comes from each
 * PepaVariant's own getValue flag, so code that toggles the flag has to call notifyDataSetChanged
 * before the rows reflect it.
 */
package cz.renrotix.adapters;

import android.app.Activity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;

import cz.renrotix.android.R;
import cz.renrotix.classes.PepaVariant;
import cz.renrotix.view.RobotoTextView;
import cz.renrotix.view.RobotoTextViewBold;

import java.util.List;

public class PepaVariantsAdapter extends ArrayAdapter<PepaVariant>
{
	Activity activity;
	List<PepaVariant> variants;

	public PepaVariantsAdapter(Activity context, int resource, List<PepaVariant> objects) {
		super(context, resource, objects);
		this.activity = context;
		// Rows are read from this same list reference, so changes to it appear on the next
		// getView.
		this.variants = objects;
	}
	
	@Override
	public View getView(int position, View convertView, ViewGroup parent) 
	{
		// Fresh inflation on each call keeps the last row's hidden bottom line from carrying over
		// to other rows.
		View v = LayoutInflater.from(activity).inflate(R.layout.variant_item, null);
		
		((RobotoTextViewBold)v.findViewById(R.id.variant_title)).setText(variants.get(position).getTitle());
		((RobotoTextView)v.findViewById(R.id.variant_subtitle)).setText(((int)variants.get(position).getPrice().getAmount())+" "+variants.get(position).getPrice().getCurrency());
		
		if(variants.get(position).getValue())
			((ImageView)v.findViewById(R.id.variant_checkbox)).setImageResource(R.drawable.checkbox_checked);
		else
			((ImageView)v.findViewById(R.id.variant_checkbox)).setImageResource(R.drawable.checkbox_unchecked);
		
		if(position==variants.size()-1)
			v.findViewById(R.id.variant_bottom_line).setVisibility(View.INVISIBLE);
		
		return v;
	}
}
