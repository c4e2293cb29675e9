/*
 * Checks app rules against fixed inputs: an offer's countdown text, category decoding, a list
 * row's price and discount, the filter's distance labels, and the offer ids returned for each
 * sort, page, category, search and distance. The helpers parse JSON into offers and wait on
 * MyUtils.GetItems' asynchronous callback.
 */
package cz.renrotix.android;

import static org.junit.Assert.assertEquals;

import android.app.Activity;
import android.location.LocationManager;
import android.view.View;

import cz.renrotix.adapters.PagerListViewAdapter;
import cz.renrotix.classes.PepaCategories;
import cz.renrotix.classes.PepaOffer;
import cz.renrotix.tools.MyApplication;
import cz.renrotix.tools.MyHttpClient;
import cz.renrotix.tools.MyUtils;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;

public class RulesTest extends AppTestBase {

	static PepaOffer[] offers(String json) throws Exception {
		// The JSON literals use unquoted keys and single quotes, which org.json's tokener accepts.
		return PepaOffer.DecodeJSONArray(new JSONArray(json));
	}

	static String ends(long fromNow) throws Exception {
		// Adding 30 seconds keeps the remaining time above the expected whole minute, because the
		// format drops milliseconds and time passes before GetTimeToOffer runs.
		String date = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(new Date(System.currentTimeMillis() + 30000 + fromNow));
		return offers("[{offer_end:{date:'" + date + "'}}]")[0].GetTimeToOffer();
	}

	@Test
	public void timeToOffer() throws Exception {
		// (2*24+3)*60+4 = 3064 minutes is 2d:03h:04m. Under a day, the day part is left out. An
		// unparseable date gives an empty string.
		assertEquals("2d:03h:04m", ends(((2 * 24 + 3) * 60 + 4) * 60000L));
		assertEquals("05h:07m", ends((5 * 60 + 7) * 60000L));
		assertEquals("", offers("[{offer_end:{date:'zítra'}}]")[0].GetTimeToOffer());
	}

	@Test
	public void decodesCategories() throws Exception {
		PepaCategories[] c = PepaCategories.DecodeJSONArray(new JSONArray(
				"[{id:2,name:'Zdraví',sub_categories:[{id:21,name:'Masáže',sub_categories:[{id:211,name:'Thajské',sub_categories:[]}]}]}]"));
		assertEquals(2, c.length);
		// The decoder adds an entry first, with id 0 and no subcategories, so one JSON category
		// gives a length of two.
		assertEquals("0 Všechny slevy 0", c[0].getId() + " " + c[0].getName() + " " + c[0].getSubcategorie().length);
		assertEquals("2 Zdraví", c[1].getId() + " " + c[1].getName());
		PepaCategories sub = c[1].getSubcategorie()[0];
		assertEquals("21 Masáže 211 Thajské", sub.getId() + " " + sub.getName() + " " + sub.getSubcategorie()[0].getId() + " " + sub.getSubcategorie()[0].getName());
	}

	@Test
	public void offerRowDiscountAndFrom() throws Exception {
		Activity a = Robolectric.buildActivity(Activity.class).setup().get();
		PagerListViewAdapter adapter = new PagerListViewAdapter(a, new ArrayList<>(Arrays.asList(offers(
				"[{various_variant_prices:true,price:{amount:149.9,currency:'Kč'},high_price:{amount:259,currency:'Kč'},offer_end:{date:'2099-01-01 00:00:00'}},"
				+ "{various_variant_prices:false,price:{amount:2990,currency:'Kč'},high_price:{amount:4500,currency:'Kč'},offer_end:{date:'2099-01-01 00:00:00'}}]"))));
		View from = adapter.getView(0, null, null), plain = adapter.getView(1, null, null);
		// With various_variant_prices, the price gets an "od" prefix and shows as 149. The
		// discounts are roughly 1 - 149.9/259 and 1 - 2990/4500.
		assertEquals("od 149 Kč", BrowseTest.text(from, R.id.sale_item_now_price));
		assertEquals("42 %", BrowseTest.text(from, R.id.sale_item_percent));
		assertEquals("2990 Kč", BrowseTest.text(plain, R.id.sale_item_now_price).trim());
		assertEquals("34 %", BrowseTest.text(plain, R.id.sale_item_percent));
	}

	@Test
	public void filterDistance() {
		FilterActivity f = Robolectric.buildActivity(FilterActivity.class).setup().get();
		// Position 0 still shows and stores 1 km, and 50 reads as infinite.
		f.setDistance(0);
		assertEquals("1 km 1", text(f, R.id.distance) + " " + f.distance);
		f.setDistance(49);
		assertEquals("49 km", text(f, R.id.distance));
		f.setDistance(50);
		assertEquals("∞ km", text(f, R.id.distance));
	}

	static String items(Activity a, long category, int position, int count, boolean filterDisable, String fulltext) throws Exception {
		JSONObject[] answer = new JSONObject[1];
		MyUtils.GetItems(a, category, position, count, filterDisable, fulltext, d -> answer[0] = d);
		// Blocks until the callback fills the one-slot array.
		waitFor(() -> answer[0] != null);
		JSONArray offers = answer[0].getJSONArray("offers");
		long[] ids = new long[offers.length()];
		for (int i = 0; i < ids.length; i++)
			ids[i] = offers.getJSONObject(i).getLong("id");
		return Arrays.toString(ids);
	}

	@Test
	public void serverListsAsTheAppAsks() throws Exception {
		Activity a = Robolectric.buildActivity(Activity.class).setup().get();
		MyApplication app = (MyApplication) a.getApplication();
		// an error status is a failure, and the posts after it are answered
		JSONObject[] answer = { new JSONObject() };
		MyHttpClient.post(a, "offers/none", new JSONObject(), data -> answer[0] = data);
		// The slot starts non-null, so waiting for null proves the failed post called back.
		waitFor(() -> answer[0] == null);
		String[] sorted = { "[3, 2, 4]", "[10, 9, 11]", "[2, 5, 1]", "[12, 11, 10]" };
		for (int sort = 0; sort < 4; sort++) {
			app.setSortBy(sort);
			assertEquals(sorted[sort], items(a, 0, 1, 3, false, null));
		}
		app.setSortBy(1);
		assertEquals("[10, 9]", items(a, 0, 0, 2, false, null));
		assertEquals("[9, 11]", items(a, 0, 2, 2, false, null));
		// Positions 0 and 1 both start at id 10. Position 12 asking for ten returns only the last
		// offer.
		assertEquals("[3]", items(a, 0, 12, 10, false, null));
		app.setSortBy(0);
		assertEquals("[3, 2, 4, 1]", items(a, 1, 1, 20, false, null));
		assertEquals("[12, 11, 9, 10]", items(a, 3, 1, 20, false, null));
		assertEquals("[5, 6]", items(a, 21, 1, 20, false, null));
		// The search matches whatever the letter case.
		assertEquals("[5, 6]", items(a, 0, 1, 20, false, "MASÁŽ"));
		assertEquals("[4]", items(a, 0, 1, 20, false, "pražírny"));
		BrowseTest.locate(a, LocationManager.GPS_PROVIDER, 49.195, 16.603);
		app.setFilterDistance(2);
		// Seen from the fixed GPS position, a 2 km filter keeps three offers. Both filterDisable
		// and the infinite distance bring back all twelve.
		assertEquals("[2, 5, 9]", items(a, 0, 1, 20, false, null));
		assertEquals(12, items(a, 0, 1, 20, true, null).split(",").length);
		app.setFilterDistance(FilterActivity.INFINITE);
		assertEquals(12, items(a, 0, 1, 20, false, null).split(",").length);
	}
}
