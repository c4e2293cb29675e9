/*
 * Fills the sale list with one card per PepaOffer: current and former price, discount percentage,
 * description, purchase count, remaining time and picture. Cards are recycled, so getView rewrites
 * every text field and puts the picture area back into its loading state before handing the image,
 * loading and linear2 views to MyUtils.ImageLoaderLoadImage.
 */
package cz.renrotix.adapters;

import android.app.Activity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import cz.renrotix.android.R;
import cz.renrotix.classes.PepaOffer;
import cz.renrotix.tools.MyUtils;
import cz.renrotix.view.RobotoTextView;

import java.util.ArrayList;

public class PagerListViewAdapter extends ArrayAdapter<PepaOffer> {
    Activity activity;
	public PagerListViewAdapter(Activity act,ArrayList<PepaOffer> list) {
		super(act,R.layout.sale_item ,list);
        this.activity=act;
	}
	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		if(convertView==null)
		{
			LayoutInflater inflater=LayoutInflater.from(getContext());
			convertView=inflater.inflate(R.layout.sale_item, null);
		}
		PepaOffer offer=this.getItem(position);
		((RobotoTextView) convertView.findViewById(R.id.sale_item_now_price)).setText(( (offer.getVariousVariantPrices())?activity.getString(R.string.from):"")+" "+ String.valueOf((int) offer.getPrice().getAmount()+" "+offer.getPrice().getCurrency()));
		((RobotoTextView) convertView.findViewById(R.id.sale_item_old_price)).setText(activity.getString(R.string.late)+" "+String.valueOf((int) offer.getHighPrice().getAmount()+" "+offer.getHighPrice().getCurrency()));
		((RobotoTextView) convertView.findViewById(R.id.sale_item_percent)).setText(String.valueOf(Math.round(100-((offer.getPrice().getAmount()/offer.getHighPrice().getAmount())*100))+" %"));
		((RobotoTextView) convertView.findViewById(R.id.sale_item_main_text)).setText(offer.getShortDescription());
		((RobotoTextView) convertView.findViewById(R.id.sale_item_count_buy)).setText(String.valueOf(offer.getPurchasedCount()+" x"));
		((RobotoTextView) convertView.findViewById(R.id.sale_item_time)).setText(offer.GetTimeToOffer());

        ((ImageView) convertView.findViewById(R.id.sale_item_image)).setImageResource(R.drawable.white_space);
        ((ImageView) convertView.findViewById(R.id.sale_item_image)).setVisibility(View.GONE);

        ((ImageView) convertView.findViewById(R.id.loading_view)).setVisibility(View.VISIBLE);
        ((RelativeLayout) convertView.findViewById(R.id.linear2)).setVisibility(View.GONE);
        MyUtils.ImageLoaderLoadImage(activity,offer.getImage(),(ImageView)convertView.findViewById(R.id.sale_item_image),(ImageView)convertView.findViewById(R.id.loading_view),convertView.findViewById(R.id.linear2));

        return convertView;
	}
    
        
}
