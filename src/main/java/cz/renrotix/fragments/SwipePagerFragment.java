/*
 * Shows one category's offers as a paged, pull-to-refresh list. onCreateView inflates the layout,
 * takes back the category from arguments when rebuilt, and calls loadFirst, which requests the
 * first page through MyUtils.GetItems and, when it answers, builds a new adapter and attaches
 * click, refresh, scroll and last-item listeners. Every page response goes through DecodeAndFill,
 * which decodes the offers and appends them in onDone. The shared fields Position (next offset),
 * Downloading (blocks overlapping page requests), filterDisable and fulltext are read and written
 * by all these callbacks.
 */
package cz.renrotix.fragments;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import com.devspark.appmsg.AppMsg;
import com.google.gson.Gson;
import com.handmark.pulltorefresh.library.ILoadingLayout;
import com.handmark.pulltorefresh.library.PullToRefreshBase;
import com.handmark.pulltorefresh.library.PullToRefreshListView;

import cz.renrotix.adapters.PagerListViewAdapter;
import cz.renrotix.android.DetailOrderActivity;
import cz.renrotix.android.FilterActivity;
import cz.renrotix.android.MainActivity;
import cz.renrotix.android.R;
import cz.renrotix.classes.MyAsyncTask;
import cz.renrotix.classes.PepaCategories;
import cz.renrotix.classes.PepaOffer;
import cz.renrotix.interfaces.MyAsyncLisener;
import cz.renrotix.interfaces.MyAsyncTaskInterface;
import cz.renrotix.tools.MyUtils;

import java.util.ArrayList;
import java.util.Arrays;

import org.json.JSONObject;

public class SwipePagerFragment extends Fragment {
    /**
     * Set by the constructor, or from getActivity() when the fragment is rebuilt from arguments.
     */
    Activity activity;
    /**
     * Offset sent with the next request: 0 for the first page and after a refresh, then
     * adapter.getCount() + 1, so ten loaded offers give 11.
     */
    int Position = 0;
    /**
     * Page size passed to every GetItems call.
     */
    final int ToRead = 10;
    /**
     * Set before a paging request and cleared in onDone; while true, the scroll and last-item
     * listeners send no request, so page loads do not overlap.
     */
    Boolean Downloading = false;
    PepaCategories ParentCategory;
    /**
     * Sent with every request; becomes true once the first page under the filter comes back empty
     * and is never set back to false.
     */
    boolean filterDisable = false;
    View fragmetView = null;
    /**
     * Search text sent only until the first response in loadFirst clears it; later pages send
     * null, and Clear always does.
     */
    public String fulltext = null;

    /**
     * This constructor needs an activity and a parent category. The category is kept in the
     * arguments too: the system recreates the fragment with the empty constructor, and
     * onCreateView then takes the category from them.
     */
    public SwipePagerFragment(PepaCategories Parent, Activity activity, String query) {
        ParentCategory = Parent;
        this.activity = activity;
        this.fulltext = query;
        Bundle arguments = new Bundle();
        arguments.putString("category", new Gson().toJson(Parent));
        setArguments(arguments);
    }

    /**
     * Used when the system recreates the fragment; ParentCategory and activity are then restored
     * in onCreateView.
     */
    public SwipePagerFragment() {

    }

    /**
     * Decodes the "offers" array of a response in onDoing and appends the result in onDone, which
     * also updates Position, clears Downloading and hides progress bars. A decode failure is only
     * printed and leaves the list empty, so it is handled like an empty page.
     */
    void DecodeAndFill(final JSONObject data, final ArrayAdapter<PepaOffer> adapter) {
        MyAsyncTask task = new MyAsyncTask();
        task.execute(new MyAsyncTaskInterface() {
            @Override
            public Object onDoing() {
                ArrayList<PepaOffer> Offers = new ArrayList<PepaOffer>();
                try {
                    Offers.addAll(Arrays.asList(PepaOffer.DecodeJSONArray(data.getJSONArray("offers"))));
                    // Waits 100 ms after decoding before the checks below run.
                    Thread.sleep(100);
                } catch (Exception e) {
                    e.printStackTrace();
                }
                boolean flag = false;

                // The |= calls both checks without short-circuiting, and either one returning true
                // shows the GPS warning once.
                flag |= FilterActivity.showMessage();
                flag |= MyUtils.showMessage();
                if (flag)
                    MyUtils.createAppMessage(getActivity(), getString(R.string.cant_find_gps), AppMsg.STYLE_ALERT);
                Log.i("LOG", ParentCategory.getId() + " Offers.size()=" + Offers.size() + " adapter.getCount()=" + adapter.getCount());
                // If the first page is empty, the filter is turned off and loading starts again
                // from the current Position. Once filterDisable is true this branch does not run
                // again, so a category without any offers loads only once more.
                if (Offers.size() == 0 && adapter.getCount() == 0 && !filterDisable) {
                    MyUtils.createAppMessage(getActivity(), "K nastavenému filtru nejsou žádné slevy.", AppMsg.STYLE_ALERT);
                    filterDisable = true;
                    loadFirst();
                } else if (Offers.size() == 0) {
                    MyUtils.createAppMessage(getActivity(), "Další slevy nebyly nalezeny.", AppMsg.STYLE_ALERT);
                }
                return Offers;
            }

            @Override
            public void onDone(Object result) {
                // onDoing always returns an ArrayList of offers, so this cast holds.
                ArrayList<PepaOffer> resultConverted = (ArrayList<PepaOffer>) result;
                adapter.addAll(resultConverted);
                // Recomputed from the adapter after appending: 10 offers in the adapter give 11.
                Position = adapter.getCount() + 1;
                Downloading = false;
                MyUtils.dissmisAllProgressBars(activity);
            }
        });
    }

    /**
     * Requests a page at the current Position and, on response, creates a new adapter and sets
     * every list listener. It runs from onCreateView and again from DecodeAndFill when the
     * filtered first page is empty, which replaces the adapter and the listeners.
     */
    private void loadFirst() {
        try {
            MyUtils.GetItems(activity, ParentCategory.getId(), Position, ToRead, filterDisable, fulltext, new MyAsyncLisener() {
                @Override
                public void onComplete(final JSONObject data) {
                    try {
                        // The query applies to this first response only.
                        fulltext = null;
                        Log.i("LOG", ParentCategory.getId() + " " + filterDisable + " " + toString());
                        // fragmetView is assigned in onCreateView before loadFirst is called, so
                        // the list is looked up in that layout.
                        final PullToRefreshListView ls = (PullToRefreshListView) fragmetView.findViewById(R.id.menulistview);
                        ILoadingLayout iLoadingLayot = ls.getLoadingLayoutProxy();
                        iLoadingLayot.setRefreshingLabel(getString(R.string.refresh));
                        iLoadingLayot.setPullLabel(getString(R.string.refresh_take));
                        iLoadingLayot.setReleaseLabel(getString(R.string.refresh_put));
                        // Starts empty; offers arrive only through DecodeAndFill.
                        final PagerListViewAdapter adapter = new PagerListViewAdapter(getActivity(), new ArrayList<PepaOffer>());

                        ls.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                            @Override
                            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                                // the list's first row is the pull-to-refresh header
                                PepaOffer offer = adapter.getItem(position - 1);
                                // Opens the detail screen with the offer id and its various-price
                                // flag under the key "from".
                                startActivity(new Intent(getActivity(), DetailOrderActivity.class).putExtra("id", offer.getId()).putExtra("from", offer.getVariousVariantPrices()));
                            }
                        });
                        // Decoding finishes later, so the adapter is attached below while still
                        // empty and fills when onDone runs.
                        DecodeAndFill(data, adapter);

                        ls.setAdapter(adapter);
                        ls.setOnRefreshListener(new PullToRefreshBase.OnRefreshListener<ListView>() {
                            @Override
                            public void onRefresh(PullToRefreshBase<ListView> refreshView) {
                                Clear(adapter, refreshView);
                            }
                        });
                        // Loads the next page when scrolling stops with the last row on screen.
                        ls.setOnScrollListener(new AbsListView.OnScrollListener() {
                            private int currentLastVisibleItem;
                            private int currentTotalItemCount;
                            private int currentScrollState;

                            @Override
                            public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
                                this.currentTotalItemCount = totalItemCount;
                                // Index just past the last visible row; it equals the total only
                                // when the bottom row is shown, e.g. first 5 plus 6 visible is 11
                                // of 11 rows.
                                this.currentLastVisibleItem = firstVisibleItem + visibleItemCount;

                            }

                            @Override
                            public void onScrollStateChanged(AbsListView view, int scrollState) {
                                this.currentScrollState = scrollState;
                                isScrollCompleted();
                            }

                            private void isScrollCompleted() {

                                // Does nothing while a page is loading or while MainActivity
                                // reports a search in progress.
                                if (!Downloading && this.currentLastVisibleItem == this.currentTotalItemCount && this.currentScrollState == SCROLL_STATE_IDLE && !MainActivity.isSearching) {

                                    Downloading = true;
                                    MyUtils.showProgressBar(getActivity());
                                    MyUtils.GetItems(getActivity(), ParentCategory.getId(), Position, ToRead, filterDisable, fulltext, new MyAsyncLisener() {
                                        @Override
                                        public void onComplete(JSONObject data) {
                                            try {
                                                // The flag is cleared in onDone, once Position
                                                // counts the decoded page.
                                                DecodeAndFill(data, adapter);
                                                // Set before decoding finishes, so it still counts
                                                // the old rows: 10 rows give 11 here, and onDone
                                                // then sets 21 once the next 10 are in.
                                                Position = (adapter.getCount() + 1);
                                            } catch (Exception e) {
                                                e.printStackTrace();
                                            }
                                            MyUtils.dissmisAllProgressBars(getActivity());
                                        }

                                    });
                                }
                            }
                        });

                        // A second trigger for the same paging; the shared Downloading flag stops
                        // it and the scroll listener from both sending a request.
                        ls.setOnLastItemVisibleListener(new PullToRefreshBase.OnLastItemVisibleListener() {

                            @Override
                            public void onLastItemVisible() {
                                if (!Downloading) {
                                    Downloading = true;
                                    MyUtils.showProgressBar(getActivity());

                                    MyUtils.GetItems(getActivity(), ParentCategory.getId(), Position, ToRead, filterDisable, fulltext, new MyAsyncLisener() {
                                        @Override
                                        public void onComplete(JSONObject data) {
                                            try {
                                                DecodeAndFill(data, adapter);
                                                Position = (adapter.getCount() + 1);
                                            } catch (Exception e) {
                                                e.printStackTrace();

                                            }
                                            // Hides the progress bar as soon as the response
                                            // arrives; onDone hides it again after decoding.
                                            MyUtils.dissmisAllProgressBars(getActivity());
                                        }
                                    });
                                }
                            }
                        });
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }

            });
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Kept in fragmetView because loadFirst's callback looks up the list in it.
        View v = inflater.inflate(R.layout.activity_main_listview, container, false);
        fragmetView = v;
        if (ParentCategory == null) {
            // Only after the empty constructor: the category comes back from the Gson JSON the
            // other constructor stored in the arguments.
            ParentCategory = new Gson().fromJson(getArguments().getString("category"), PepaCategories.class);
            activity = getActivity();
        }
        // Every view creation loads again from the current Position and builds a new adapter.
        loadFirst();
        return v;
    }

    /**
     * Empties the list and reloads from offset 0 without the fulltext query. Downloading stays
     * true until the page is decoded, which blocks paging in the meantime.
     */
    void Clear(final ArrayAdapter<PepaOffer> adapter, final PullToRefreshBase<ListView> ls) {
        MyUtils.showProgressBar(getActivity());
        adapter.clear();
        Position = 0;
        Downloading = true;
        // Always sends null as the search text, so a refresh never repeats the initial query.
        MyUtils.GetItems(getActivity(), ParentCategory.getId(), Position, ToRead, filterDisable, null, new MyAsyncLisener() {
            @Override
            public void onComplete(JSONObject data) {
                try {
                    DecodeAndFill(data, adapter);
                    Position = (adapter.getCount() + 1);
                } catch (Exception e) {
                    e.printStackTrace();
                }
                // Ends the pull animation when the response arrives, before onDone has appended
                // the offers.
                ls.onRefreshComplete();
            }

        });
    }
}
