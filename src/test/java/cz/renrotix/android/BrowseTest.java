/*
 * Browses offers as a guest through the category menu, the pager pages, scrolling,
 * pull-to-refresh, search and the filter screen, and also refreshes credits after an order. The
 * helpers find the page the pager currently shows and unwrap its list adapter to turn the listed
 * offers into a string of ids. That string is polled through waitFor until it equals the expected
 * order, so each check waits for the background HTTP answers. Positions are faked on the shadow
 * LocationManager before the app asks for them. Activities that the app starts are built by hand
 * from the intent it started, and results are handed back with receiveResult.
 */
package cz.renrotix.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.location.Location;
import android.location.LocationManager;
import android.preference.PreferenceManager;
import android.support.v4.view.ViewPager;
import android.view.MotionEvent;
import android.view.View;
import android.widget.HeaderViewListAdapter;
import android.widget.ListView;
import android.widget.SearchView;
import android.widget.SeekBar;
import android.widget.TextView;

import com.handmark.pulltorefresh.library.PullToRefreshListView;

import cz.renrotix.adapters.PagerListViewAdapter;
import cz.renrotix.classes.PepaCategories;
import cz.renrotix.tools.MyApplication;
import cz.renrotix.tools.MyHttpClient;

import java.util.Arrays;
import java.util.concurrent.TimeUnit;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLooper;

public class BrowseTest extends AppTestBase {
	/** The first page of category 0, dearest first (the default sort) and cheapest first. */
	static final long[] FIRST = { 10, 9, 11, 1, 12, 6, 5, 7, 8, 4 };
	/**
	 * Both arrays hold ten ids; offers 2 and 3, missing from FIRST, head this cheapest-first page
	 * and appear in the dearest-first list only once the second page loads in browsesOffers.
	 */
	static final long[] CHEAPEST = { 3, 2, 4, 8, 7, 5, 6, 12, 1, 11 };
	/**
	 * The message shown when the filter leaves no offers; distanceFilterMessages waits for it, and
	 * browsesOffers checks it is absent after a refresh.
	 */
	static final String NONE = "K nastavenému filtru nejsou žádné slevy.";

	/** The list of the pager's shown page. */
	static PullToRefreshListView list(MainActivity m) {
		// The pager keeps neighbouring pages as children too, so the shown page is the child whose
		// left edge equals the pager's current scroll offset.
		ViewPager pager = (ViewPager) m.findViewById(R.id.viewpager);
		for (int i = 0; i < pager.getChildCount(); i++)
			if (pager.getChildAt(i).getLeft() == pager.getScrollX())
				return (PullToRefreshListView) pager.getChildAt(i).findViewById(R.id.menulistview);
		// Null when no child sits at the scroll offset, for example before the pager has laid out
		// any page.
		return null;
	}

	static PagerListViewAdapter offers(MainActivity m) {
		PullToRefreshListView list = list(m);
		// With no list or no adapter yet, offers is null and ids reports the page as "[]".
		if (list == null || list.getRefreshableView().getAdapter() == null)
			return null;
		// The inner ListView wraps the adapter in a HeaderViewListAdapter because of its header
		// and footer views, so the app's adapter is reached through getWrappedAdapter; a list
		// without that wrapper would fail this cast.
		return (PagerListViewAdapter) ((HeaderViewListAdapter) list.getRefreshableView().getAdapter()).getWrappedAdapter();
	}

	static String ids(MainActivity m) {
		PagerListViewAdapter a = offers(m);
		// A missing adapter gives an empty array, so the result is "[]" rather than a
		// NullPointerException.
		long[] ids = new long[a == null ? 0 : a.getCount()];
		for (int i = 0; i < ids.length; i++)
			ids[i] = a.getItem(i).getId();
		// Arrays.toString gives the form "[10, 9, 11, ...]", the same form waitOffers builds from
		// the expected ids, so the two compare as plain strings.
		return Arrays.toString(ids);
	}

	/** Waits until the shown page lists these offers in this order. */
	static PullToRefreshListView waitOffers(MainActivity m, long... ids) {
		try {
			// On timeout waitFor only says "timed out"; the catch repeats the comparison as
			// assertEquals so the failure shows the expected and the actual ids, and if they match
			// by then the method goes on.
			waitFor(() -> Arrays.toString(ids).equals(ids(m)));
		} catch (AssertionError e) {
			assertEquals(Arrays.toString(ids), ids(m));
		}
		return list(m);
	}

	static ListView menu(MainActivity m) {
		ListView menu = (ListView) m.findViewById(R.id.menu_category);
		// Waits until the four category rows are laid out as children, so the tests can read and
		// click rows by position.
		waitFor(() -> menu.getChildCount() == 4);
		return menu;
	}

	static String text(View v, int id) {
		return ((TextView) v.findViewById(id)).getText().toString();
	}

	/**
	 * A later getLastKnownLocation for this provider on the same LocationManager returns these
	 * coordinates.
	 */
	static void locate(Activity a, String provider, double latitude, double longitude) {
		Location l = new Location(provider);
		l.setLatitude(latitude);
		l.setLongitude(longitude);
		shadowOf((LocationManager) a.getSystemService(Context.LOCATION_SERVICE)).setLastKnownLocation(provider, l);
	}

	static void gps(Activity a, boolean on) {
		// Switches only the GPS provider, so a network position set through locate stays available
		// when GPS is off.
		shadowOf((LocationManager) a.getSystemService(Context.LOCATION_SERVICE)).setProviderEnabled(LocationManager.GPS_PROVIDER, on);
	}

	/** Opens the filter from the action bar, taps the cheapest-first option and slides the distance to its start. */
	static FilterActivity filter(MainActivity m) {
		// Robolectric does not launch the activity the click starts, so nextIntent waits for that
		// intent and the filter screen is built from it by hand.
		m.getActionBar().getCustomView().findViewById(R.id.action_filter).performClick();
		FilterActivity f = Robolectric.buildActivity(FilterActivity.class, nextIntent(m)).setup().get();
		f.findViewById(R.id.relativeLayout1).performClick();
		SeekBar bar = (SeekBar) f.findViewById(R.id.seekbar_bar);
		// Lets the seek bar lay out first, since the touch below uses its height.
		ShadowLooper.idleMainLooper();
		for (int action : new int[] { MotionEvent.ACTION_DOWN, MotionEvent.ACTION_UP })
			bar.dispatchTouchEvent(MotionEvent.obtain(0, 0, action, 0, bar.getHeight() / 2f, 0));
		return f;
	}

	/** Pulls the list down from its top and lets go. */
	static void pull(PullToRefreshListView list) {
		// The list must be laid out before touches reach it.
		ShadowLooper.idleMainLooper();
		// y runs 0, 40, ... 800: a DOWN at 0, 19 MOVEs from 40 to 760 and an UP at 800, all at x
		// 100, a 800-pixel drag from the top.
		for (int y = 0; y <= 800; y += 40)
			list.dispatchTouchEvent(MotionEvent.obtain(0, 0, y == 0 ? MotionEvent.ACTION_DOWN : y == 800 ? MotionEvent.ACTION_UP : MotionEvent.ACTION_MOVE, 100, y, 0));
	}

	@Test
	public void browsesOffers() {
		MainActivity m = guest();
		ListView menu = menu(m);
		String names = "";
		// Joins the row labels with ";" so all four names and their order are checked in one
		// assertion.
		for (int i = 0; i < menu.getChildCount(); i++)
			names += text(menu.getChildAt(i), R.id.left_side_menu_row) + ";";
		assertEquals("Všechny slevy;Jídlo a pití;Zdraví a krása;Zážitky a cestování;", names);
		ViewPager pager = (ViewPager) m.findViewById(R.id.viewpager);
		// The all-offers category has a single page, titled "Vše".
		assertEquals(1, pager.getAdapter().getCount());
		assertEquals("Vše", pager.getAdapter().getPageTitle(0));

		PullToRefreshListView list = waitOffers(m, FIRST);
		// Child 0 of the inner list is its header, so child 1 is the first offer, id 10; its 2990
		// of 4500 gives 1 - 0.664 = 0.336, shown as 34 %.
		View row = list.getRefreshableView().getChildAt(1);
		assertEquals("2990 Kč", text(row, R.id.sale_item_now_price).trim());
		assertEquals("původně 4500 Kč", text(row, R.id.sale_item_old_price));
		assertEquals("34 %", text(row, R.id.sale_item_percent));
		assertEquals("Hodinový let horkovzdušným balónem", text(row, R.id.sale_item_main_text));
		assertEquals("23 x", text(row, R.id.sale_item_count_buy));
		// Only the day part is fixed; the hours and minutes of the countdown change with the
		// clock.
		assertTrue(text(row, R.id.sale_item_time).startsWith("12d:"));
		// The image loads in the background, so its view becomes visible only later.
		waitFor(() -> row.findViewById(R.id.sale_item_image).getVisibility() == View.VISIBLE);

		// Scrolls far past the end; idling two seconds of looper time lets the scroll finish,
		// which loads the next page and appends offers 2 and 3.
		list.getRefreshableView().smoothScrollBy(100000, 500);
		ShadowLooper.idleMainLooper(2, TimeUnit.SECONDS);
		waitOffers(m, 10, 9, 11, 1, 12, 6, 5, 7, 8, 4, 2, 3);

		// The pull works from the top of the list only, so the list is scrolled back first.
		list.getRefreshableView().setSelection(0);
		pull(list);
		// The refresh replaces the twelve loaded offers with the first page of ten again.
		waitOffers(m, FIRST);
		waitFor(() -> !list.isRefreshing());
		assertFalse(shows(m, NONE));

		// the system recreates the pages with their empty constructor, as when the screen turns
		ActivityController<MainActivity> c = Robolectric.buildActivity(MainActivity.class, m.getIntent()).setup();
		waitOffers(c.get(), FIRST);
		c.recreate();
		waitOffers(c.get(), FIRST);
	}

	@Test
	public void picksCategory() {
		MainActivity m = guest();
		ListView menu = menu(m);
		// Row position 2 is the third category; performItemClick takes the row view, its position
		// and its id.
		menu.performItemClick(menu.getChildAt(2), 2, 2);
		assertEquals("Zdraví a krása", text(m, R.id.action_main_text));
		ViewPager pager = (ViewPager) m.findViewById(R.id.viewpager);
		String titles = "";
		for (int i = 0; i < pager.getAdapter().getCount(); i++)
			titles += pager.getAdapter().getPageTitle(i) + ";";
		// The chosen category's subcategories follow the "Vše" page as further pages.
		assertEquals("Vše;Masáže;Kosmetika;", titles);
		// These four offers keep the relative order they have in FIRST.
		waitOffers(m, 6, 5, 7, 8);
		// The chosen row turns the bar colour while row 0, chosen before, is back to black.
		assertEquals(m.getResources().getColor(R.color.main_bar), ((TextView) menu.getChildAt(2).findViewById(R.id.left_side_menu_row)).getCurrentTextColor());
		assertEquals(m.getResources().getColor(R.color.black), ((TextView) menu.getChildAt(0).findViewById(R.id.left_side_menu_row)).getCurrentTextColor());
	}

	@Test
	public void searchesByText() {
		MainActivity m = guest();
		// The search icon reveals the SearchView in the action bar's custom view.
		m.getActionBar().getCustomView().findViewById(R.id.action_search).performClick();
		SearchView search = (SearchView) m.getActionBar().getCustomView().findViewById(R.id.search);
		assertEquals(View.VISIBLE, search.getVisibility());
		// Passing true submits the query, which reloads the list with the matching offers.
		search.setQuery("masáž", true);
		waitOffers(m, 6, 5);
	}

	@Test
	public void filterKeepsChoiceAndReloadsInOrder() {
		MainActivity m = guest();
		// GPS on with a known position, so the distance filter has a place to measure from.
		gps(m, true);
		locate(m, LocationManager.GPS_PROVIDER, 50.0865, 14.4205);
		FilterActivity f = filter(m);
		f.findViewById(R.id.filter_button).performClick();
		MyApplication app = (MyApplication) m.getApplication();
		// Cheapest-first and the shortest distance are stored as 0 and 1, in the application
		// object and as strings in the default preferences.
		assertEquals("0 1", app.getSortBy() + " " + app.getFilterDistance());
		SharedPreferences p = PreferenceManager.getDefaultSharedPreferences(m);
		assertEquals("0 1", p.getString("filter_sort_by", "") + " " + p.getString("filter_distance", ""));
		// Robolectric delivers no result on its own, so the code the filter set is handed to the
		// main screen with receiveResult, together with the intent that opened the filter.
		assertEquals(2, shadowOf(f).getResultCode());
		assertTrue(f.isFinishing());
		shadowOf(m).receiveResult(f.getIntent(), 2, null);
		// The three offers within the shortest distance, in the same relative order as in
		// CHEAPEST.
		waitOffers(m, 6, 12, 1);
	}

	@Test
	public void distanceFilterMessages() throws Exception {
		MainActivity m = guest();
		waitOffers(m, FIRST);
		gps(m, false);
		FilterActivity f = filter(m);
		// With GPS off, opening the filter brings up a dialog asking to enable it.
		assertEquals(f.getString(R.string.gps_enable), shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage());
		f.findViewById(R.id.filter_button).performClick();
		shadowOf(m).receiveResult(f.getIntent(), 2, null);
		// Without any position the screen reports it, yet still loads the cheapest-first list
		// without the distance limit.
		waitShows(m, m.getString(R.string.cant_find_gps));
		waitOffers(m, CHEAPEST);

		// A network position from which the filter finds no offers, as the NONE message below
		// shows.
		locate(m, LocationManager.NETWORK_PROVIDER, 49.7475, 13.3776);
		// The adapter is kept to detect the reload by identity, since the listed ids end up the
		// same.
		PagerListViewAdapter before = offers(m);
		pull(list(m));
		waitShows(m, NONE);
		waitFor(() -> offers(m) != before);
		// After the empty filtered answer the list again holds the cheapest-first offers, in a new
		// adapter.
		waitOffers(m, CHEAPEST);

		// a category without offers, filtered or not, is asked for once more only (messages show in turn)
		m.reloadCategory(new PepaCategories(new JSONObject("{id:99,name:'Prázdná',sub_categories:[]}")));
		waitFor(() -> {
			// Each poll moves the looper clock on a full second, so messages that show in turn and
			// hide again get their turn; the added texts keep one that has already gone.
			ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
			return added.get(m).indexOf("Další slevy nebyly nalezeny.") >= 0;
		});
	}

	@Test
	public void creditsRefreshOnReturn() throws Exception {
		LoginActivity login = submit("lucie.dvorakova@example.cz", "kocka789");
		// A controller is kept so the screen can be paused and resumed later.
		ActivityController<MainActivity> c = Robolectric.buildActivity(MainActivity.class, nextIntent(login)).setup();
		MainActivity m = c.get();
		String unit = " " + m.getString(R.string.credits);
		// The unit is stripped from the credit text to parse the number, for example "300 " plus
		// the unit giving 300.
		int before = Integer.parseInt(text(m, R.id.menu_profile_credit).replace(unit, ""));
		// Paused first, so the resume below is what refreshes the credits.
		c.pause();
		JSONObject[] answer = new JSONObject[1];
		// Adds one voucher of offer 3 without a variant to the cart; the answer carries the cart
		// used for the order.
		MyHttpClient.post(m, "cart/add", new JSONObject("{offer_id:3,count:1,variant_id:-1}"), d -> answer[0] = d);
		waitFor(() -> answer[0] != null);
		// Pays 40 credits with the logged-in customer's token, so the balance drops by 40, for
		// example from 300 to 260.
		JSONObject order = new JSONObject().put("cart", answer[0].getJSONObject("cart")).put("credit_paid", 40)
				.put("payment", "credits").put("customer_auth_token", ((MyApplication) m.getApplication()).getAuthToken());
		answer[0] = null;
		MyHttpClient.post(m, "cart/order", order, d -> answer[0] = d);
		waitFor(() -> answer[0] != null);
		assertTrue(answer[0].optBoolean("success"));
		c.resume();
		// Waits for the new balance with its unit after the resume, since it arrives from the
		// server.
		waitFor(() -> ((before - 40) + unit).equals(text(m, R.id.menu_profile_credit)));
	}
}
