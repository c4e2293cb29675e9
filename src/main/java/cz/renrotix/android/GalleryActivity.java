/*
 * Shows the current offer's images in a swipeable pager, one full-size image per page, under an
 * action bar titled with that offer and a back button that closes the screen. Setup runs only when
 * MyApplication.restart returns false. Otherwise only the layout is set and nothing is bound. The
 * pager adapter builds each page's ImageView when the pager asks for it and removes it when the
 * pager drops it.
 */
package cz.renrotix.android;

import android.app.ActionBar;
import android.os.Bundle;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import cz.renrotix.tools.MyApplication;
import cz.renrotix.tools.MyUtils;
import cz.renrotix.view.RobotoTextView;

import java.util.List;

/**
 * Galerie obrázků nabídky, jeden obrázek na stránku.
 */
public class GalleryActivity extends BaseActivity {

    //bary
    ActionBar bar;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_gallery);


        // Everything below reads the application's current offer, so it is skipped when restart
        // returns true.
        if(!MyApplication.restart(GalleryActivity.this)) {

            bar = MyUtils.setActionBar(this);

            ((RobotoTextView) bar.getCustomView().findViewById(R.id.action_main_text)).setText(((MyApplication) getApplicationContext()).getActualPepaOffer().getTitle());
            ((ImageView) bar.getCustomView().findViewById(R.id.action_back)).setVisibility(View.VISIBLE);
            ((ImageView) bar.getCustomView().findViewById(R.id.action_back)).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    GalleryActivity.this.finish();
                }
            });

            // Captured once for the adapter. The page count is this list's size and each page's
            // URL comes from it, so an empty list gives an empty pager.
            final List<String> images = ((MyApplication) getApplicationContext()).getActualPepaOffer().getImages();

            ((ViewPager) findViewById(R.id.gallery_pager)).setAdapter(new PagerAdapter() {
                @Override
                public int getCount() {
                    return images.size();
                }

                @Override
                public boolean isViewFromObject(View view, Object object) {
                    // The key object of each page is the ImageView returned by instantiateItem, so
                    // an identity check is the match.
                    return view == object;
                }

                @Override
                public Object instantiateItem(ViewGroup container, int position) {
                    ImageView imageView = new ImageView(GalleryActivity.this);
                    // FIT_CENTER keeps the whole image visible with its aspect ratio inside the
                    // full-page view.
                    imageView.setScaleType(ImageView.ScaleType.FIT_CENTER);
                    MyUtils.ImageLoaderLoadImage(images.get(position), imageView, GalleryActivity.this);
                    // The page must be added to the container here, because the pager only keeps
                    // the returned object.
                    container.addView(imageView, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
                    return imageView;
                }

                @Override
                public void destroyItem(ViewGroup container, int position, Object object) {
                    // This mirrors instantiateItem. The key object is the page view itself, so it
                    // can be removed from the container directly.
                    container.removeView((View) object);
                }
            });
        }
    }
}
