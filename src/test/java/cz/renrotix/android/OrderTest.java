/*
 * Walks the purchase flow from an offer's detail through variant choice, step one (count, e-mail,
 * credits), step two (payment type), the optional payU method list, step three (delivery and
 * payment page) and the final screen. Each next screen is built by hand from the intent the
 * previous one started, since Robolectric does not launch it. The static helpers here are shared
 * with OrderRulesTest. Payment happens in a WebView shown inside a dialog, so the tests read the
 * URL it loaded and feed it the finishing URL.
 */
package cz.renrotix.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.support.v4.view.ViewPager;
import android.text.Html;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.tagmanager.DataLayer;
import com.google.android.gms.tagmanager.TagManager;

import cz.renrotix.shopserver.ShopServer;

import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;
import java.util.concurrent.TimeUnit;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

public class OrderTest extends AppTestBase {
	/**
	 * The e-mail a guest orders with.
	 */
	static final String GUEST = "host@example.cz";

	/** The offer's detail as the offer list opens it, once loaded. */
	static DetailOrderActivity detail(long id, boolean from) {
		// The detail takes the offer id and the from flag as extras, the flag set to true for
		// offers with variants.
		DetailOrderActivity d = Robolectric.buildActivity(DetailOrderActivity.class, new Intent(RuntimeEnvironment.getApplication(),
				DetailOrderActivity.class).putExtra("id", id).putExtra("from", from)).setup().get();
		// The take count is filled only when the offer's data arrives, so an empty text means the
		// detail is still loading.
		waitFor(() -> !text(d, R.id.order_detail_take).isEmpty());
		return d;
	}

	static <T extends Activity> T click(Activity from, int id, Class<T> type) {
		from.findViewById(id).performClick();
		return next(from, type);
	}

	/** Step one of an offer without variants: a guest's e-mail (null for a customer), count - 1 taps on plus. */
	static OrderStepOneActivity one(long offer, String email, int count) {
		// Continue leads straight to step one only for offers without variants.
		OrderStepOneActivity one = click(detail(offer, false), R.id.continue_button, OrderStepOneActivity.class);
		if (email != null)
			type(one, R.id.email, email);
		// The count starts at one, so count 1 taps nothing and count 3 taps twice.
		for (int i = 1; i < count; i++)
			one.findViewById(R.id.plus).performClick();
		return one;
	}

	static OrderStepThreeActivity three(OrderStepOneActivity one, int payment) {
		OrderStepTwoActivity two = click(one, R.id.continue_button, OrderStepTwoActivity.class);
		// The view passed in picks the payment type before continuing.
		two.findViewById(payment).performClick();
		return click(two, R.id.continue_button, OrderStepThreeActivity.class);
	}

	static void type(Activity a, int id, String text) {
		((EditText) a.findViewById(id)).setText(text);
	}

	static ListView deliveries(Activity three) {
		ListView list = three.findViewById(R.id.delivery_list);
		// The delivery list gets its adapter only when the delivery options arrive.
		waitFor(() -> list.getAdapter() != null);
		return list;
	}

	/** The payment dialog's WebView, once the dialog shows. */
	static WebView payPage() {
		View[] page = new View[1];
		waitFor(() -> {
			Dialog d = ShadowDialog.getLatestDialog();
			// The assignment inside the condition keeps the dialog's first content child, and the
			// loop polls until the latest dialog shows with a WebView there.
			return d != null && d.isShowing()
					&& (page[0] = ((ViewGroup) d.findViewById(android.R.id.content)).getChildAt(0)) instanceof WebView;
		});
		return (WebView) page[0];
	}

	/** A string resource with its number, as the screen shows it. */
	static String html(Activity a, int id, int n) {
		// The string is formatted with the number and then stripped of markup by Html.fromHtml, so
		// it compares with what the TextView shows.
		return Html.fromHtml(a.getString(id, n)).toString();
	}

	static String barTitle(Activity a) {
		return text(a, R.id.action_main_text);
	}

	@Test
	public void detailShowsOffer() {
		guest();
		DetailOrderActivity d = detail(1, false);
		assertTrue(d.getActionBar().isShowing());
		assertEquals("Degustační menu pro dva", barTitle(d));
		assertEquals("Sedm chodů s párováním vín v restauraci U Zlaté lžíce", text(d, R.id.detail_subtext));
		// 990 of 1980 is half, so the discount shows as 50%.
		assertEquals("990 Kč", text(d, R.id.price_count));
		assertEquals("50%", text(d, R.id.sale_percent));
		assertEquals(d.getString(R.string.last_price) + " 1980Kč", text(d, R.id.last_price));
		// The expected end is 90 days and 30 seconds from now, formatted dd.MM.yyyy.
		String end = LocalDateTime.now().plusSeconds(30).plusDays(90).format(DateTimeFormatter.ofPattern("dd.MM.yyyy"));
		assertEquals(d.getString(R.string.voucher_end) + " " + end, text(d, R.id.order_detail_voucher_end));
		assertEquals(d.getString(R.string.order_take) + " 154x", text(d, R.id.order_detail_take));
		// The countdown keeps ticking, so only its form is matched: five days, then two-digit
		// hours and minutes.
		waitFor(() -> text(d, R.id.order_detail_time).matches(d.getString(R.string.order_time) + " 5d:\\d\\dh:\\d\\dm"));
		String contact = text(d, R.id.order_detail_address);
		assertTrue(contact, contact.startsWith("Restaurace U Zlaté lžíce\nKarlova 14,110 00 Praha"));
		assertTrue(contact, contact.contains("Telefon: +420 222 111 333\nEmail: info@zlatalzice.example.cz"));
		assertEquals("http://zlatalzice.example.cz", text(d, R.id.order_detail_web));
		// The map has one marker, exactly at the offer's coordinates.
		assertEquals(1, d.map.getMap().getMarkers().size());
		LatLng at = d.map.getMap().getMarkers().get(0).getPosition();
		assertEquals(50.086, at.latitude, 1e-9);
		assertEquals(14.418, at.longitude, 1e-9);
		assertEquals(View.VISIBLE, d.findViewById(R.id.gallery).getVisibility());

		DetailOrderActivity noGps = detail(4, false);
		// Offer 4 has no position, so its map is hidden with no markers, and its gallery is hidden
		// too.
		assertEquals(View.GONE, noGps.map.getView().getVisibility());
		assertTrue(noGps.map.getMap().getMarkers().isEmpty());
		assertEquals(View.GONE, noGps.findViewById(R.id.gallery).getVisibility());

		// left before the offer loads (the server waits on this lock): no ticks until it resumes
		ActivityController<DetailOrderActivity> left;
		// Holding the ShopServer class lock makes the server wait, so the detail is paused before
		// its data arrives; the lock is released at the end of the block.
		synchronized (ShopServer.class) {
			left = Robolectric.buildActivity(DetailOrderActivity.class, d.getIntent()).setup().pause();
		}
		waitFor(() -> !text(left.get(), R.id.order_detail_take).isEmpty());
		// Even after 300 ms of looper time the paused detail shows no countdown.
		ShadowLooper.idleMainLooper(300, TimeUnit.MILLISECONDS);
		assertEquals("", text(left.get(), R.id.order_detail_time));
		left.resume();
		// Resuming starts the countdown.
		waitFor(() -> !text(left.get(), R.id.order_detail_time).isEmpty());
	}

	@Test
	public void galleryShowsOfferImages() {
		guest();
		GalleryActivity gallery = click(detail(1, false), R.id.detail_image, GalleryActivity.class);
		assertEquals("Degustační menu pro dva", barTitle(gallery));
		// The gallery pager holds the offer's three images.
		assertEquals(3, ((ViewPager) gallery.findViewById(R.id.gallery_pager)).getAdapter().getCount());
	}

	@Test
	public void variantChoiceLeadsToStepOne() {
		guest();
		OrderStepVariantsActivity variants = click(detail(2, true), R.id.continue_button, OrderStepVariantsActivity.class);
		((ListView) variants.findViewById(R.id.variant_list)).performItemClick(null, 1, 1);
		OrderStepOneActivity one = click(variants, R.id.continue_button, OrderStepOneActivity.class);
		assertEquals(1, one.getIntent().getIntExtra("type", 0));
		assertEquals("179 Kč", text(one, R.id.price_count));
		for (int i = 0; i < 4; i++)
			one.findViewById(R.id.plus).performClick();
		// 716 is 4 × 179.
		assertEquals("4 vouchery (716 Kč)", text(one, R.id.voucher_text));
		type(one, R.id.email, GUEST);
		click(one, R.id.continue_button, OrderStepTwoActivity.class);
		// step one opened again shows the count that the order keeps
		assertEquals("4 vouchery (716 Kč)", text(click(variants, R.id.continue_button, OrderStepOneActivity.class), R.id.voucher_text));
	}

	@Test
	public void stepOneCountsAndAddsToCart() {
		guest();
		OrderStepOneActivity one = one(3, null, 1);
		Button minus = one.findViewById(R.id.minus);
		// Minus at one voucher keeps the count at one.
		minus.performClick();
		assertEquals("1 voucher (89 Kč)", text(one, R.id.voucher_text));
		// The minus button keeps its usual background at the lowest count.
		assertEquals(R.drawable.button_minus, shadowOf(minus.getBackground()).getCreatedFromResId());
		one.findViewById(R.id.plus).performClick();
		// Plus and plus_voucher both add one, so the count goes from 1 to 3, and 3 × 89 is 267.
		one.findViewById(R.id.plus_voucher).performClick();
		assertEquals("3 vouchery (267 Kč)", text(one, R.id.voucher_text));
		assertEquals("267 Kč", text(one, R.id.price_count));
		assertEquals(html(one, R.string.order_step_one, 3), text(one, R.id.voucher_point_text));
		one.findViewById(R.id.continue_button).performClick();
		// A guest without an e-mail cannot continue.
		waitShows(one, one.getString(R.string.empty_email));
		type(one, R.id.email, GUEST);
		one.findViewById(R.id.continue_button).performClick();
		Intent two = nextIntent(one);
		assertEquals(OrderStepTwoActivity.class.getName(), two.getComponent().getClassName());
		// Step two receives the cart id, the items as JSON text with offer 3, the count, no
		// credits and a counter of 2.
		assertTrue(two.getIntExtra("cart_id", 0) > 0);
		assertTrue(two.getStringExtra("items"), two.getStringExtra("items").contains("\"offer_id\":3"));
		assertEquals(3, two.getIntExtra("count", 0));
		assertEquals(0, two.getIntExtra("credits", -1));
		assertEquals(2, two.getIntExtra("counter", 0));
	}

	@Test
	public void stepTwoKeepsPaymentChoice() {
		guest();
		OrderStepOneActivity one = one(3, GUEST, 2);
		OrderStepTwoActivity two = click(one, R.id.continue_button, OrderStepTwoActivity.class);
		// Two vouchers of 89 make 178.
		assertEquals("178 Kč", text(two, R.id.price_count));
		// The row relativeLayout2 selects the second payment, passed on as type 1.
		two.findViewById(R.id.relativeLayout2).performClick();
		two.findViewById(R.id.continue_button).performClick();
		Intent three = nextIntent(two);
		assertEquals(OrderStepThreeActivity.class.getName(), three.getComponent().getClassName());
		assertEquals(1, three.getIntExtra("type", -1));
		// Step two opened again from the same step one has only the second payment checked.
		OrderStepTwoActivity again = click(one, R.id.continue_button, OrderStepTwoActivity.class);
		assertFalse(((CheckBox) again.findViewById(R.id.checkbox_one)).isChecked());
		assertTrue(((CheckBox) again.findViewById(R.id.checkbox_two)).isChecked());
		assertFalse(((CheckBox) again.findViewById(R.id.checkbox_three)).isChecked());
	}

	@Test
	public void payuMethodLeadsToItsPaymentPage() {
		guest();
		OrderStepTwoActivity two = click(one(3, GUEST, 1), R.id.continue_button, OrderStepTwoActivity.class);
		two.findViewById(R.id.checkbox_one).performClick();
		// The first payment opens the list of payU methods first.
		OrderStepTwoPayuMethodActivity payu = click(two, R.id.continue_button, OrderStepTwoPayuMethodActivity.class);
		((ListView) payu.findViewById(R.id.payu_list)).performItemClick(null, 1, 1);
		OrderStepThreeActivity three = click(payu, R.id.continue_button, OrderStepThreeActivity.class);
		// List position 1 is the method "mp", and the payment type is 0.
		assertEquals("mp", three.getIntent().getStringExtra("payu"));
		assertEquals(0, three.getIntent().getIntExtra("type", -1));
		// offer 3 has no delivery options: the payment page opens at once
		String url = shadowOf(payPage()).getLastLoadedUrl();
		// The e-mail's @ is URL-encoded as %40 in the page address.
		assertTrue(url, url.contains("offer[id]=3&order[vouchers]=1&order[credit_amount]=0&order[payment]=mp&order[email]=host%40example.cz"));
	}

	@Test
	public void stepThreeDeliveryFormAndTransfer() {
		guest();
		OrderStepThreeActivity three = three(one(4, GUEST, 1), R.id.checkbox_two);
		ListView list = deliveries(three);
		// Offer 4 has two delivery options, the second by post for 89.
		assertEquals(2, list.getAdapter().getCount());
		View post = list.getAdapter().getView(1, null, list);
		assertEquals("Česká pošta", ((TextView) post.findViewById(R.id.variant_title)).getText().toString());
		assertEquals("89 Kč", ((TextView) post.findViewById(R.id.variant_subtitle)).getText().toString());
		// Before a delivery is picked the total is the voucher's 249 and the address form is
		// hidden.
		assertEquals("249 Kč", text(three, R.id.price_count));
		assertEquals(View.GONE, three.findViewById(R.id.form_form).getVisibility());
		list.performItemClick(null, 1, 1);
		// Post adds 89 to 249, making 338, and shows the address form.
		assertEquals("338 Kč", text(three, R.id.price_count));
		assertEquals(View.VISIBLE, three.findViewById(R.id.form_form).getVisibility());
		type(three, R.id.name_surname, "Jan Host");
		type(three, R.id.street, "Dlouhá 1");
		type(three, R.id.psc, "110");
		type(three, R.id.city, "Praha");
		// the first failing rule speaks: the short PSČ before the empty telephone
		three.findViewById(R.id.continue_button).performClick();
		waitShows(three, three.getString(R.string.bad_psc));
		// A five-digit postal code and a telephone let the order through to the final screen.
		type(three, R.id.psc, "11000");
		type(three, R.id.telephone, "601123456");
		three.findViewById(R.id.continue_button).performClick();
		Intent end = nextIntent(three);
		assertEquals(OrderFinalActivity.class.getName(), end.getComponent().getClassName());
		assertTrue(end.getLongExtra("variable_symbol", 0) > 0);
		assertEquals(2, end.getLongExtra("credits", -1));
		assertEquals(1, end.getIntExtra("count", 0));
	}

	@Test
	public void cardPaymentPageReturnsToFinalScreen() {
		login("petr.svoboda@example.cz", "tajne456");
		OrderStepThreeActivity three = three(one(3, null, 2), R.id.checkbox_three);
		WebView page = payPage();
		String url = shadowOf(page).getLastLoadedUrl();
		// The payment page is loaded with the order's data in the query of the shop's order page.
		assertTrue(url, url.startsWith("https://www.shop.example/order-parse.php?"));
		assertTrue(url, url.contains("offer[id]=3&order[vouchers]=2&order[credit_amount]=0&order[payment]=credit card"
				+ "&order[email]=petr.svoboda%40example.cz"));
		// The client takes over the navigation to the finished page and starts the final screen
		// instead.
		assertTrue(shadowOf(page).getWebViewClient().shouldOverrideUrlLoading(page, "https://www.shop.example/order-finished?id=7"));
		Intent end = nextIntent(three);
		assertEquals(OrderFinalActivity.class.getName(), end.getComponent().getClassName());
		assertEquals(2, end.getLongExtra("credits", -1));
		assertEquals(2, end.getIntExtra("count", 0));
		OrderFinalActivity fin = Robolectric.buildActivity(OrderFinalActivity.class, end).setup().get();
		// After a card payment the final screen hides the text shown for a bank transfer.
		assertEquals(View.GONE, fin.findViewById(R.id.order_final_text).getVisibility());
	}

	@Test
	public void finalScreen() {
		login("petr.svoboda@example.cz", "tajne456");
		// The second payment type leads straight to the final screen.
		OrderFinalActivity fin = next(three(one(3, null, 1), R.id.checkbox_two), OrderFinalActivity.class);
		assertEquals(html(fin, R.string.order_final, 1), text(fin, R.id.credit_final));
		// The bank transfer payment shows its transfer text.
		assertEquals(fin.getString(R.string.order_final_transfer), text(fin, R.id.order_final_text));
		assertFalse(shows(fin, "Petr Svoboda"));
		fin.getActionBar().getCustomView().findViewById(R.id.action_menu).performClick();
		// The action bar's menu button opens the side menu with the profile name.
		assertTrue(shows(fin, "Petr Svoboda"));
		fin.onBackPressed();
		// Back does nothing on the final screen; it stays open.
		assertFalse(fin.isFinishing());
		fin.findViewById(R.id.end_button).performClick();
		Intent main = nextIntent(fin);
		assertEquals(MainActivity.class.getName(), main.getComponent().getClassName());
		// The end button returns to the main screen with FLAG_ACTIVITY_CLEAR_TOP.
		assertTrue((main.getFlags() & Intent.FLAG_ACTIVITY_CLEAR_TOP) != 0);
	}

	@Test
	public void finalScreenPushesOrderEvent() {
		guest();
		OrderStepThreeActivity three = three(one(3, GUEST, 2), R.id.checkbox_two);
		Intent end = nextIntent(three);
		// onCreate pushes the order; onStart's openScreen event would replace "event"
		Robolectric.buildActivity(OrderFinalActivity.class, end).create();
		DataLayer layer = TagManager.getInstance(three).getDataLayer();
		assertEquals("orderFinished", layer.get("event"));
		assertEquals("Káva a dort", layer.get("productName"));
		// Prices are pushed as strings with a decimal part, such as "89.0".
		assertEquals("89.0", layer.get("productPrice"));
		assertEquals("2", layer.get("quantity"));
		assertEquals(String.valueOf(end.getLongExtra("variable_symbol", 0)), layer.get("transactionId"));
		// The total is 2 × 89, pushed as "178.0".
		assertEquals("178.0", layer.get("transactionTotal"));
	}
}
