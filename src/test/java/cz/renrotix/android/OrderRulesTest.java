/*
 * Checks the price and credit rules of the order flow with the helpers of OrderTest. The rules
 * covered are discount rounding, the cap on one credit entry, totals that stop at zero and credits
 * carried from step one into step three. A further case shows that credits settle the order on
 * their own only when they cover all of it. Credits come from the account in LUCIE, whose balance
 * the server keeps across tests, so the expected texts are computed from the balance read at run
 * time.
 */
package cz.renrotix.android;

import static cz.renrotix.android.OrderTest.click;
import static cz.renrotix.android.OrderTest.deliveries;
import static cz.renrotix.android.OrderTest.detail;
import static cz.renrotix.android.OrderTest.guest;
import static cz.renrotix.android.OrderTest.html;
import static cz.renrotix.android.OrderTest.one;
import static cz.renrotix.android.OrderTest.payPage;
import static cz.renrotix.android.OrderTest.three;
import static cz.renrotix.android.OrderTest.type;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.View;

import cz.renrotix.tools.MyApplication;

import org.junit.Test;

public class OrderRulesTest extends AppTestBase {
	/**
	 * The account that has credits to spend.
	 */
	static final String LUCIE = "lucie.dvorakova@example.cz", LUCIE_PASSWORD = "kocka789";

	/** Lucie's credits now (other tests spend some of them). */
	static int credits(Activity a) {
		// Read from the profile that the login stored in the application.
		return ((MyApplication) a.getApplication()).getProfile().getCredits();
	}

	static void useCredits(Activity a, String count) {
		// Credits are only applied by the click after the amount is typed.
		type(a, R.id.count_credits, count);
		a.findViewById(R.id.use_credit).performClick();
	}

	@Test
	public void detailDiscountAndPrice() {
		guest();
		DetailOrderActivity d = detail(10, false);
		// 2990 of 4500 is 66.4 %: the discount rounds to 34 %
		assertEquals("34%", text(d, R.id.sale_percent));
		// The contact text begins with the provider's name and then its postal code and town.
		assertTrue(text(d, R.id.order_detail_address).startsWith("Balóny Praha\n160 00 Praha"));
		DetailOrderActivity variants = detail(2, true);
		// An offer with variants shows its lowest price with "od" and the discount in the same
		// form.
		assertEquals("od 149 Kč", text(variants, R.id.price_count));
		assertEquals("42%", text(variants, R.id.sale_percent));
		// Offer 8 has no contacts, so their block is hidden.
		assertEquals(View.GONE, detail(8, false).findViewById(R.id.contacts_layout).getVisibility());
	}

	@Test
	public void creditsCappedAndTotalsFloorAtZero() {
		login(LUCIE, LUCIE_PASSWORD);
		OrderStepOneActivity one = one(3, null, 1);
		int have = credits(one);
		type(one, R.id.count_credits, "500");
		// one entry is capped at one voucher's price
		assertEquals("89", text(one, R.id.count_credits));
		one.findViewById(R.id.use_credit).performClick();
		// 89 credits against one voucher of 89 leave 0.
		assertEquals("0 Kč", text(one, R.id.price_count));
		// The credits that can still be used drop by the 89 just applied.
		assertEquals(html(one, R.string.can_use_credit_text, have - 89), text(one, R.id.can_use_credit));
		one.findViewById(R.id.plus).performClick();
		// A second voucher makes 178, less the 89 credits applied, 89.
		assertEquals("89 Kč", text(one, R.id.price_count));
		useCredits(one, "89");
		// After another 89 the credits total 178; back at one voucher, 89 - 178 stops at 0 instead
		// of going negative.
		one.findViewById(R.id.minus).performClick();
		assertEquals("1 voucher (89 Kč)", text(one, R.id.voucher_text));
		assertEquals("0 Kč", text(one, R.id.price_count));
		OrderStepTwoActivity two = click(one, R.id.continue_button, OrderStepTwoActivity.class);
		// Step two receives all 178 credits applied, even though the order is now 89.
		assertEquals(178, two.getIntent().getIntExtra("credits", 0));
		assertEquals("0 Kč", text(two, R.id.price_count));
		// Chooses the payment behind checkbox_three.
		two.findViewById(R.id.checkbox_three).performClick();
		OrderStepThreeActivity three = click(two, R.id.continue_button, OrderStepThreeActivity.class);
		assertEquals("0 Kč", text(three, R.id.price_count));
		// credits over the price pay the order too
		assertEquals(OrderFinalActivity.class.getName(), nextIntent(three).getComponent().getClassName());
	}

	@Test
	public void stepThreeAddsDeliveryAndCredits() {
		login(LUCIE, LUCIE_PASSWORD);
		// Two vouchers of offer 8 with 100 credits applied at step one.
		OrderStepOneActivity one = one(8, null, 2);
		useCredits(one, "100");
		OrderStepThreeActivity three = three(one, R.id.checkbox_three);
		int have = credits(three);
		// Delivery option 2 makes the total 627.
		deliveries(three).performItemClick(null, 2, 2);
		assertEquals("627 Kč", text(three, R.id.price_count));
		assertEquals(View.VISIBLE, three.findViewById(R.id.credit_layout).getVisibility());
		// the credits applied at step one are no longer there to use
		assertEquals(html(three, R.string.can_use_credit_text, have - 100), text(three, R.id.can_use_credit));
		// more than the customer has left is not applied
		useCredits(three, String.valueOf(have - 99));
		assertEquals("627 Kč", text(three, R.id.price_count));
		useCredits(three, "100");
		// 100 of the remaining credits take 627 down to 527, and the usable amount falls by
		// another 100.
		assertEquals("527 Kč", text(three, R.id.price_count));
		assertEquals(html(three, R.string.can_use_credit_text, have - 200), text(three, R.id.can_use_credit));
	}

	@Test
	public void profileAddressFormOrdersAsItIs() {
		login(LUCIE, LUCIE_PASSWORD);
		OrderStepThreeActivity three = three(one(8, null, 1), R.id.checkbox_two);
		// Picking delivery option 2 opens the address form filled from the profile, including the
		// telephone.
		deliveries(three).performItemClick(null, 2, 2);
		assertEquals("603 345 678", text(three, R.id.telephone));
		// Continuing without editing the form reaches the final screen.
		three.findViewById(R.id.continue_button).performClick();
		assertEquals(OrderFinalActivity.class.getName(), nextIntent(three).getComponent().getClassName());
	}

	@Test
	public void creditsPayOnlyAWholeOrder() {
		login(LUCIE, LUCIE_PASSWORD);
		// credits for two vouchers of 89 cover one only: the chosen card payment follows
		OrderStepOneActivity one = one(3, null, 2);
		useCredits(one, "89");
		OrderStepThreeActivity three = three(one, R.id.checkbox_three);
		String url = shadowOf(payPage()).getLastLoadedUrl();
		// The payment page is asked for the card payment with the 89 credits deducted.
		assertTrue(url, url.contains("order[vouchers]=2&order[credit_amount]=89&order[payment]=credit card"));
		// the same credits cover one voucher: ordered without payment
		one = one(3, null, 1);
		useCredits(one, "89");
		three = three(one, R.id.checkbox_three);
		Intent end = nextIntent(three);
		assertEquals(OrderFinalActivity.class.getName(), end.getComponent().getClassName());
		// Fully covered, the order goes to the final screen with a positive variable symbol and no
		// payment page.
		assertTrue(end.getLongExtra("variable_symbol", 0) > 0);
	}
}
