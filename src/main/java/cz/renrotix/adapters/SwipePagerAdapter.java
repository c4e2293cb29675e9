/*
 * Supplies a ViewPager with SwipePagerFragment pages: page 0 for the parent category itself, then
 * one per subcategory. SetData has to run before the pager shows anything, since the page array
 * starts empty, and fulltext has to be set before pages are built, as each fragment receives it at
 * creation. POSITION_NONE makes the pager rebuild every page on notifyDataSetChanged, and
 * destroyItem removes fragments so rebuilding calls getItem again.
 */
package cz.renrotix.adapters;

import android.app.Activity;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.view.ViewPager;
import android.view.ViewGroup;

import cz.renrotix.classes.PepaCategories;
import cz.renrotix.fragments.SwipePagerFragment;

	public class SwipePagerAdapter extends FragmentPagerAdapter{
		
	    PepaCategories[] SubCategories={};
	    Activity activity;
        private String fulltext;

        public String getFulltext() {
            return fulltext;
        }

        public void setFulltext(String fulltext) {
            this.fulltext = fulltext;
        }

        public SwipePagerAdapter(FragmentManager fm,Activity act) {
	        super(fm);
	        activity=act;
	    }
	    public void SetData(PepaCategories Parent)
	    {
	    	// A parent with 3 subcategories yields 4 pages: a copy of the parent at index 0 and
	    	// the subcategories at 1 to 3.
	    	SubCategories=new PepaCategories[Parent.getSubcategorie().length+1];
            SubCategories[0] = new PepaCategories(Parent);
            for(int i=1;i<SubCategories.length;i++)
	    	{
	    		SubCategories[i]=Parent.getSubcategorie()[i-1];
	    	}
	    }
	    @Override
	    public Fragment getItem(int position)
		{
			return new SwipePagerFragment(SubCategories[position],activity,fulltext);	     
	    }
	 
	    @Override
	    public CharSequence getPageTitle(int position) {
			return SubCategories[position].getName();
	    }
	 
	    @Override
	    public int getCount() {
	        return SubCategories.length;
	    }
        @Override
        public int getItemPosition(Object object)
        {
            return POSITION_NONE;
        }
		public void destroyAllItem(ViewPager vp)
		{
			for(int i=0;i<SubCategories.length;i++)
			{
				try {
					// instantiateItem returns the existing page or creates one; an exception on
					// one page is ignored so the loop still reaches the rest.
					Object obj =instantiateItem(vp, i);
					if(obj!=null)
						destroyItem(vp,i,obj);
				} catch (Exception e) { }
			}
		}
		@Override
		public void destroyItem(ViewGroup container, int position,
				Object object) 
		{
			super.destroyItem(container, position, object);
			if(position<=getCount())
			{
				// Removing the fragment, beyond the detach done by super, stops
				// FragmentPagerAdapter from re-attaching the old fragment by its tag.
				FragmentManager manager = ((Fragment) object).getFragmentManager();
				FragmentTransaction trans = manager.beginTransaction();
				trans.remove((Fragment) object);
				trans.commit();
			}
		}

	}
