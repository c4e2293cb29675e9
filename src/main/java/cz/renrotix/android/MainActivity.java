/*
 * Shows offers in a swipeable pager filtered by a category and an optional search text, with a
 * left sliding menu that lists categories downloaded from the server. onCreate builds the menu,
 * the action bar buttons (menu, filter, search), the profile header and the pager, starts the
 * category download and loads the main parent category. Both reloadCategory overloads lead into
 * the String one, which rebuilds the pager from the shared settedCategory, so the category must be
 * set before a text-only reload. onResume picks up a category that another screen stored in
 * MyApplication, reloads it, highlights it in the menu and then clears it.
 */
package cz.renrotix.android;

import android.app.ActionBar;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.view.ViewPager;
import android.support.v4.view.ViewPager.OnPageChangeListener;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.SearchView;
import android.widget.SearchView.OnCloseListener;
import android.widget.TextView;

import com.devspark.appmsg.AppMsg;
import com.jeremyfeinstein.slidingmenu.lib.SlidingMenu;
import com.viewpagerindicator.TitlePageIndicator;

import cz.renrotix.adapters.LeftSideMenuAdapter;
import cz.renrotix.adapters.SwipePagerAdapter;
import cz.renrotix.classes.PepaCategories;
import cz.renrotix.classes.PepaIcon;
import cz.renrotix.interfaces.MyAsyncLisener;
import cz.renrotix.interfaces.MyOnRefreshLisener;
import cz.renrotix.tools.MyApplication;
import cz.renrotix.tools.MyHttpClient;
import cz.renrotix.tools.MyUtils;
import cz.renrotix.view.RobotoTextView;

import java.io.UnsupportedEncodingException;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Hlavní aktivita, kde se načítají nabídky a filtrují
 *
 */
public class MainActivity extends BaseFragmentActivity {

    /**
     * Pager adapter shared by every reload: reloadCategory(String) gives it the fulltext and
     * category and then makes it rebuild its pages.
     */
    SwipePagerAdapter PagerAdapter;

    /**
     * Stays null until the category download in onCreate finishes, which is why onResume and the
     * menu click check it for null before highlighting a row.
     */
    LeftSideMenuAdapter leftSideMenuAdapter;

    SlidingMenu menu;

    ViewPager pager;

    ActionBar bar;

    /**
     * Static flag that reloadCategory sets to true on each reload; nothing in this class sets it
     * back to false.
     */
    public static boolean isSearching = false;

    /**
     * Category the pager currently shows. reloadCategory(String) reads its name for the title, so
     * onCreate sets it through GetMainParent before any search or filter result can arrive.
     */
    PepaCategories settedCategory;

    @Override
    protected void onResume() {
        super.onResume();
        // When MyApplication.restart(this) returns true, nothing below runs, matching the same
        // guard in onCreate that leaves the menu, bar and pager unset.
        if (!MyApplication.restart(this)) {
            // A category stored by another screen (OrderFinalActivity does this from its menu) is
            // loaded here and then cleared, so a later resume does not load it again.
            if(((MyApplication) getApplicationContext()).getSelectedCategory() != null)
            {
                reloadCategory(((MyApplication) getApplicationContext()).getSelectedCategory());
                if(leftSideMenuAdapter != null)
                {
                    // Rows are matched by id, not by object, because the stored category comes
                    // from another screen's own decoded list; e.g. stored id 5 found at row 3
                    // gives setSettedCategory(3), and the loop stops at the first match.
                    for(int i = 0; i < leftSideMenuAdapter.getCount(); i++)
                    {
                        if(leftSideMenuAdapter.getItem(i).getId() == ((MyApplication) getApplicationContext()).getSelectedCategory().getId())
                        {
                            leftSideMenuAdapter.setSettedCategory(i);
                            break;
                        }
                    }
                }
                ((MyApplication) getApplicationContext()).setSelectedCategory(null);
            }

            ((MyApplication) getApplicationContext()).setCanShowMessage(false);

            // Stops a progress timer left running in MyApplication before this screen is used
            // again.
            if(((MyApplication) getApplicationContext()).getProgressTimer() != null)
                ((MyApplication) getApplicationContext()).getProgressTimer().cancel();

            // Reloads the user and, in the callback, rewrites the menu's credit line from the
            // refreshed profile, e.g. "120 " plus the credits string.
            MyUtils.getUser(MainActivity.this, new MyOnRefreshLisener() {
                @Override
                public void refresh() {
                    ((TextView) menu.findViewById(R.id.menu_profile_credit)).setText(((MyApplication) getApplicationContext()).getProfile().getCredits() + " " + getString(R.string.credits));
                }
            });

            FilterActivity.showMessage();

            // showMessage is true when no GPS position is available, and then an alert message is
            // shown.
            //ukazuj pokud není gps
            if (MyUtils.showMessage()){
                MyUtils.createAppMessage(this,getString(R.string.cant_find_gps), AppMsg.STYLE_ALERT);
            }
        }
    }
    /**
     * Request code 2 is the one the filter button uses; result code 2 reloads the current category
     * with the search text cleared.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if(requestCode == 2 && resultCode == 2)
            reloadCategory((String)null);
    }

    @SuppressWarnings("deprecation")
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);
        // If restart returns true, menu, bar, pager and adapter stay null, so nothing here may
        // call reloadCategory.
        if (!MyApplication.restart(this)) {
            // Starts in fullscreen touch mode, so a swipe anywhere opens the menu; the page
            // listener below changes this per page.
            menu = new SlidingMenu(this);
            menu.setMode(SlidingMenu.LEFT);
            menu.setTouchModeAbove(SlidingMenu.TOUCHMODE_FULLSCREEN);
            menu.setShadowWidthRes(R.dimen.slidingmenuWidth);
            menu.setBehindOffsetRes(R.dimen.slidingmenuOffset);
            menu.setFadeDegree(0.35f);
            menu.attachToActivity(this, SlidingMenu.SLIDING_CONTENT);
            menu.setMenu(R.layout.left_side_menu_layout);

            bar = MyUtils.setActionBar(this);

            ((ImageView) bar.getCustomView().findViewById(R.id.action_menu)).setVisibility(View.VISIBLE);
            ((ImageView) bar.getCustomView().findViewById(R.id.action_search)).setVisibility(View.VISIBLE);
            ((ImageView) bar.getCustomView().findViewById(R.id.action_filter)).setVisibility(View.VISIBLE);
            ((ImageView) bar.getCustomView().findViewById(R.id.action_menu)).setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View v) {
                    menu.toggle();
                }
            });

            ((ImageView) bar.getCustomView().findViewById(R.id.action_filter)).setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View v) {
                    Intent i = new Intent(getApplication(), FilterActivity.class);
                    // Started for a result with request code 2 so that onActivityResult can tell
                    // the filter screen's reply apart.
                    MainActivity.this.startActivityForResult(i, 2);
                }
            });

            ((ImageView) bar.getCustomView().findViewById(R.id.action_search)).setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View v) {
                    // The SearchView's inner text field and buttons are framework views, so their
                    // ids are looked up by name at runtime with getIdentifier before the text is
                    // recolored and the icons replaced.
                    final SearchView searchView = (SearchView) bar.getCustomView().findViewById(R.id.search);
                    searchView.setVisibility(View.VISIBLE);
                    int ID = searchView.getContext().getResources().getIdentifier("android:id/search_src_text", null, null);
                    TextView textView = (TextView) searchView.findViewById(ID);
                    textView.setTextColor(Color.WHITE);
                    ID = searchView.getContext().getResources().getIdentifier("android:id/search_button", null, null);
                    ((ImageView) searchView.findViewById(ID)).setImageResource(R.drawable.ic_search);
                    ID = searchView.getContext().getResources().getIdentifier("android:id/search_close_btn", null, null);
                    ((ImageView) searchView.findViewById(ID)).setImageResource(R.drawable.ic_close);
                    // Expands the search field at once instead of showing only the search icon.
                    searchView.setIconified(false);
                    searchView.setOnQueryTextListener(new SearchView.OnQueryTextListener() {

                        @Override
                        public boolean onQueryTextSubmit(String query) {
                            // On submit the field collapses and hides, and the query becomes the
                            // fulltext while settedCategory stays, so the search runs within the
                            // current category; returning false leaves the default handling to
                            // SearchView.
                            searchView.setIconified(true);
                            searchView.setVisibility(View.GONE);
                            reloadCategory(query);
                            return false;
                        }

                        @Override
                        public boolean onQueryTextChange(String newText) {
                            return false;
                        }
                    });
                    // Closing only hides the view; the pager keeps whatever the last submit
                    // loaded.
                    searchView.setOnCloseListener(new OnCloseListener() {

                        @Override
                        public boolean onClose() {
                            searchView.setVisibility(View.GONE);
                            return false;
                        }
                    });
                }
            });

            PagerAdapter = new SwipePagerAdapter(getSupportFragmentManager(), this);

            // With no profile the header hides credits and logout and opens the login screen; with
            // a profile it shows name and credits, and a header tap opens the profile and closes
            // the menu.
            if (((MyApplication) getApplicationContext()).getProfile() == null) {
                ((TextView) menu.findViewById(R.id.menu_profile_name)).setText(getString(R.string.no_profile_name));
                ((TextView) menu.findViewById(R.id.menu_profile_credit)).setText("");
                ((TextView) menu.findViewById(R.id.menu_profile_credit)).setVisibility(View.GONE);
                ((Button) findViewById(R.id.menu_logout)).setVisibility(View.GONE);
                ((RelativeLayout) findViewById(R.id.linearLayout1)).setOnClickListener(new OnClickListener() {

                    @Override
                    public void onClick(View v) {
                        Intent i = new Intent(MainActivity.this, LoginActivity.class);
                        startActivity(i);
                    }
                });
            } else {
                ((TextView) menu.findViewById(R.id.menu_profile_name)).setText(((MyApplication) getApplicationContext()).getProfile().getName());
                ((TextView) menu.findViewById(R.id.menu_profile_credit)).setText(((MyApplication) getApplicationContext()).getProfile().getCredits() + " " + getString(R.string.credits));
                ((Button) findViewById(R.id.menu_logout)).setOnClickListener(new OnClickListener() {

                    @Override
                    public void onClick(View v) {
                        ((MyApplication) getApplicationContext()).setProfile(null);
                        ProfileActivity.logout(MainActivity.this);
                    }
                });
                ((RelativeLayout) findViewById(R.id.linearLayout1)).setOnClickListener(new OnClickListener() {

                    @Override
                    public void onClick(View v) {
                        Intent i = new Intent(MainActivity.this, ProfileActivity.class);
                        startActivity(i);
                        menu.toggle();
                    }
                });
            }

            pager = (ViewPager) findViewById(R.id.viewpager);
            pager.setAdapter(PagerAdapter);

            TitlePageIndicator titleIndicator = (TitlePageIndicator) findViewById(R.id.titles);
            // The listener is set on the indicator below rather than on the pager, because the
            // indicator attaches itself to the pager and forwards page events.
            titleIndicator.setViewPager(pager);

            // A category tap refreshes the credit line, reloads the tapped category with the
            // search text dropped, closes the menu and highlights the row.
            final ListView LeftSideMenu = (ListView) menu.getMenu().findViewById(R.id.menu_category);
            LeftSideMenu.setOnItemClickListener(new OnItemClickListener() {
                @Override
                public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                    MyUtils.getUser(MainActivity.this, new MyOnRefreshLisener() {
                        @Override
                        public void refresh() {
                            ((TextView) menu.findViewById(R.id.menu_profile_credit)).setText(((MyApplication) getApplicationContext()).getProfile().getCredits() + " " + getString(R.string.credits));
                        }
                    });
                    // Reads the item through the ListView's adapter, which is the same object as
                    // leftSideMenuAdapter once the download has set it.
                    reloadCategory(((LeftSideMenuAdapter) LeftSideMenu.getAdapter()).getItem(position));
                    menu.toggle();
                    if (leftSideMenuAdapter != null)
                        leftSideMenuAdapter.setSettedCategory(position);
                }
            });

            titleIndicator.setOnPageChangeListener(new OnPageChangeListener() {

                @Override
                public void onPageSelected(int position) {
                    // Only page 0 lets a swipe open the menu; on other pages touch mode NONE
                    // leaves horizontal swipes to the pager, e.g. page 2 swipes go to page 1.
                    if (position == 0)
                        menu.setTouchModeAbove(SlidingMenu.TOUCHMODE_FULLSCREEN);
                    else
                        menu.setTouchModeAbove(SlidingMenu.TOUCHMODE_NONE);
                }

                @Override
                public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
                }

                @Override
                public void onPageScrollStateChanged(int state) {
                }
            });

            // Async category load: decodes the "data" array into the menu adapter, then posts an
            // empty body to "categories/all-icon" and gives its "58-red" icon to the first
            // category before redrawing the list.
            MyUtils.GetCategory(new MyAsyncLisener() {

                @Override
                public void onComplete(JSONObject data) {
                    try {
                        // Any failure while decoding categories is caught and printed, and the
                        // side menu then stays empty.
                        final PepaCategories[] Categorie = PepaCategories.DecodeJSONArray(data.getJSONArray("data"));
                        // Empty JSON object used as the request body for the icon call.
                        JSONObject main = new JSONObject();

                        leftSideMenuAdapter = new LeftSideMenuAdapter(MainActivity.this, Categorie);
                        LeftSideMenu.setAdapter(leftSideMenuAdapter);
                        try {
                            MyHttpClient.post(MainActivity.this, "categories/all-icon", main, new MyAsyncLisener() {

                                @Override
                                public void onComplete(JSONObject data) {
                                    JSONObject icons = data.optJSONObject("data");
                                    if (icons != null) {
                                        PepaIcon icon = new PepaIcon();
                                        try {
                                            icon.setRedBig(icons.getString("58-red"));
                                            // Only the first category gets this icon;
                                            // notifyDataSetChanged makes the menu draw it.
                                            Categorie[0].setIcon(icon);
                                            leftSideMenuAdapter.notifyDataSetChanged();
                                        } catch (JSONException e) {
                                            e.printStackTrace();
                                        }


                                    }
                                }
                            });
                        } catch (UnsupportedEncodingException e) {
                            e.printStackTrace();
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            }, this);
            // Runs right away without waiting for the category download, so the pager starts on
            // the main parent category.
            reloadCategory(PepaCategories.GetMainParent());
        }
    }

    /**
     * Storing the category and passing null as fulltext means any category switch also drops an
     * earlier search text.
     */
    void reloadCategory(PepaCategories category) {
        settedCategory = category;
        reloadCategory((String) null);
    }

    /**
     * Shows the progress bar, sets the bar title to the category name, gives the adapter the
     * fulltext, removes all current pages, sets the category and calls notifyDataSetChanged so the
     * pager builds new pages. Needs bar, pager, PagerAdapter and settedCategory set, which
     * onCreate provides.
     */
    void reloadCategory(@Nullable String fulltext) {
        MyUtils.showProgressBar(this);
        ((RobotoTextView) bar.getCustomView().findViewById(R.id.action_main_text)).setText(settedCategory.getName());
        PagerAdapter.setFulltext(fulltext);
        PagerAdapter.destroyAllItem(pager);
        PagerAdapter.SetData(settedCategory);
        PagerAdapter.notifyDataSetChanged();
        isSearching = true;
    }
}
