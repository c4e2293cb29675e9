/*
 * Lists PayU payment methods as a single-choice checkbox list showing only each method's value,
 * with the subtitle hidden. clickOn stores the tapped method by reference and redraws the list;
 * getSelectedVariant returns that stored method.
 */
package cz.renrotix.adapters;

import android.app.Activity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;

import cz.renrotix.android.R;
import cz.renrotix.classes.PepaPayuMethod;
import cz.renrotix.view.RobotoTextView;
import cz.renrotix.view.RobotoTextViewBold;

import java.util.List;

public class PepaPayuAdapter extends ArrayAdapter<PepaPayuMethod>
{
	Activity activity;
	PepaPayuMethod selectedVariant=null;
	

	public PepaPayuAdapter(Activity context, int resource, List<PepaPayuMethod> objects) {
		super(context, resource, objects);
		this.activity = context;
	}
	
	@Override
	public View getView(int position, View convertView, ViewGroup parent) 
	{
		// A new row is inflated per call so the bottom line hidden on the last row cannot remain
		// hidden on a reused row.
		View v = LayoutInflater.from(activity).inflate(R.layout.variant_item, null);
		PepaPayuMethod d = getItem(position);
		
		((RobotoTextViewBold)v.findViewById(R.id.variant_title)).setText(d.getValue());
		((RobotoTextView)v.findViewById(R.id.variant_subtitle)).setVisibility(View.GONE);
	
		// Matching is by identity, not equals; with nothing chosen row 0 is shown checked while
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
	public PepaPayuMethod getSelectedVariant()
	{
		return selectedVariant;
	}
}
