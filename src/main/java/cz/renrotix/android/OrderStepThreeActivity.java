/*
 * Runs the third checkout step: it reads the cart id, voucher count and already applied credits
 * from the launching intent, loads the cart's delivery options, and lets the user pick a delivery,
 * apply profile credits and fill an address form checked by Saripaar annotations. refresh
 * recomputes the amount due from the voucher price, the selected delivery price and the applied
 * credits. The continue button, or an empty delivery list, passes through email and form checks
 * into payment. payment either posts the order as JSON for credits or bank transfer, or builds a
 * query string and opens a payment dialog for PayU or card. Form contents are saved into the
 * getHistorii information when leaving by back, and onResume writes them back into the fields.
 */
package cz.renrotix.android;

import android.app.ActionBar;
import android.content.Intent;
import android.os.Bundle;
import android.text.Html;
import android.util.Log;
import android.util.Patterns;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;

import com.devspark.appmsg.AppMsg;
import com.mobsandgeeks.saripaar.Rule;
import com.mobsandgeeks.saripaar.Validator;
import com.mobsandgeeks.saripaar.annotation.Required;
import com.mobsandgeeks.saripaar.annotation.TextRule;

import cz.renrotix.adapters.PepaDeliveryAdapter;
import cz.renrotix.classes.PepaDelivery;
import cz.renrotix.classes.PepaProfile;
import cz.renrotix.interfaces.MyAsyncLisener;
import cz.renrotix.interfaces.MyResultInterface;
import cz.renrotix.tools.MyApplication;
import cz.renrotix.tools.MyHttpClient;
import cz.renrotix.tools.MyUtils;
import cz.renrotix.view.RobotoTextView;
import cz.renrotix.view.RobotoTextViewBold;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Třetí část procesu nákupu. Vyplnění formuláře a uplatnění slev (výběr doručení a případně kredity)
 */
public class OrderStepThreeActivity extends BaseActivity implements Validator.ValidationListener {
    /**
     * Action bar returned by MyUtils.setActionBar; its custom view holds the title, the step
     * counter and the back arrow.
     */
    ActionBar bar;
    /**
     * Number of delivery options returned for the cart. It stays 0 until the asynchronous load
     * finishes. While it is 0, no address or delivery type is sent, and the continue button can
     * pay without validating the form.
     */
    int countDelivery = 0;
    /**
     * Vouchers being ordered, from intent extra "count" with default 1.
     */
    int countVoucher = 0;
    /**
     * Credits applied so far: starts from intent extra "credits" (default 1) and grows with each
     * accepted entry on the use_credit button.
     */
    int credits = 0;
    /**
     * Set false when the delivery list comes back empty. onResume then finishes the activity, and
     * the payment dialog receives the value.
     */
    Boolean isDelivery = true;
    /**
     * Unit price of one voucher, taken from the actual variant if set, otherwise from the actual
     * offer.
     */
    Double price = 0.0;
    /**
     * Price of the selected delivery; 0 until the delivery list loads with at least one entry.
     */
    Double priceD = 0.0;
    String currency = "";
    /**
     * Payment route from intent extra "type": 0 PayU, 1 bank transfer, 2 card. Any other value
     * makes payment do nothing unless the credits cover the whole total.
     */
    int type = 0;
    /**
     * Cart id from intent extra "cart_id" (default 0), used for the delivery request and in the
     * order body.
     */
    Integer cart;

    /**
     * The order values set the sequence in which Saripaar checks the rules, from 1 to 8, and a
     * failing rule is reported through onValidationFailed.
     */
    @Required(order = 1, messageResId = R.string.empty_name)
    EditText name;
    @Required(order = 2, messageResId = R.string.empty_street)
    EditText street;
    /**
     * Postal code must be present and 5 to 6 characters long, so both "11000" and "110 00" pass.
     */
    @Required(order = 3, messageResId = R.string.empty_psc)
    @TextRule(order = 4, minLength = 5, maxLength = 6, messageResId = R.string.bad_psc)
    EditText psc;
    @Required(order = 5, messageResId = R.string.empty_city)
    EditText city;
    @Required(order = 6, messageResId = R.string.empty_preset)
    EditText preset;
    /**
     * Phone number without prefix must be present and 9 to 11 characters long. For example,
     * "777123456" has 9 characters and passes.
     */
    @Required(order = 7, messageResId = R.string.empty_tel )
    @TextRule(order = 8, minLength = 9, maxLength = 11, messageResId = R.string.bad_tel)
    EditText tel;

    /**
     * Bound to this activity in onCreate; validate() runs the annotated rules and calls back
     * onValidationSucceeded or onValidationFailed.
     */
    Validator validator;

    /**
     * Currently selected delivery. It is null until a non-empty delivery list arrives, and while
     * it is null the continue button only logs an error.
     */
    PepaDelivery pepaDelivery;

    /**
     * Amount due is vouchers times unit price plus delivery price minus credits, cut to int and
     * floored at 0. For example, 2 vouchers at 149.5 with delivery 50 and 100 credits gives
     * (int)(299 + 50 - 100) = 249. With 400 credits the result is negative, so 0 is shown.
     */
    void refresh() {
        ((RobotoTextViewBold) findViewById(R.id.price_count)).setText(Math.max(0, (int) ((countVoucher * price) + priceD - credits)) + " " + currency);
    }

    /**
     * Starts with the credit and form sections hidden, reads the intent extras, binds and prefills
     * the form, and takes the unit price. It then wires the action bar, credit and continue
     * buttons, and finally starts the asynchronous delivery load that fills the list.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_order_step_three);
        // When MyApplication.restart returns true, the rest of setup is skipped.
        if (MyApplication.restart(this)) return;
        ((RobotoTextView) findViewById(R.id.traffic_title)).setVisibility(View.GONE);
        ((RobotoTextView) findViewById(R.id.can_use_credit)).setVisibility(View.GONE);
        ((LinearLayout) findViewById(R.id.credit_layout)).setVisibility(View.GONE);
        ((RobotoTextView) findViewById(R.id.form_title)).setVisibility(View.GONE);
        ((LinearLayout) findViewById(R.id.form_form)).setVisibility(View.GONE);
        cart = getIntent().getIntExtra("cart_id", 0);
        countVoucher = getIntent().getIntExtra("count", 1);
        credits = getIntent().getIntExtra("credits", 1);


        bar = MyUtils.setActionBar(this);
        // The validator reads the annotated EditText fields, so they are bound right after it and
        // before any validate() call.
        validator = new Validator(this);
        validator.setValidationListener(this);
        name = (EditText) findViewById(R.id.name_surname);
        street = (EditText) findViewById(R.id.street);
        psc = (EditText) findViewById(R.id.psc);
        city = (EditText) findViewById(R.id.city);
        preset = (EditText) findViewById(R.id.telephone_preset);
        tel = (EditText) findViewById(R.id.telephone);

        // Default phone prefix; onResume overwrites it if the getHistorii information holds a
        // non-empty preset.
        preset.setText("+420");

        // A signed-in profile prefills name, address and phone. The credit section stays hidden in
        // every branch here, and only the delivery callback shows it, when the balance is
        // positive.
        if (((MyApplication) getApplicationContext()).getProfile() != null) {
            name.setText(((MyApplication) getApplicationContext()).getProfile().getName());
            street.setText(((MyApplication) getApplicationContext()).getProfile().getAddress().getStreet());
            psc.setText(((MyApplication) getApplicationContext()).getProfile().getAddress().getZip());
            city.setText(((MyApplication) getApplicationContext()).getProfile().getAddress().getCity());
            tel.setText(((MyApplication) getApplicationContext()).getProfile().getTelephone());
            if (((MyApplication) getApplicationContext()).getProfile().getCredits() != null) {
                if (((MyApplication) getApplicationContext()).getProfile().getCredits() == 0) {
                    ((RobotoTextView) findViewById(R.id.can_use_credit)).setVisibility(View.GONE);
                    ((LinearLayout) findViewById(R.id.credit_layout)).setVisibility(View.GONE);
                }
            } else {
                ((RobotoTextView) findViewById(R.id.can_use_credit)).setVisibility(View.GONE);
                ((LinearLayout) findViewById(R.id.credit_layout)).setVisibility(View.GONE);
            }
            // Remaining balance shown is the profile credits minus credits already applied, so a
            // balance of 300 with 100 applied shows 200.
            if (((MyApplication) getApplicationContext()).getProfile().getCredits() != null)
                ((RobotoTextView) findViewById(R.id.can_use_credit)).setText(Html.fromHtml(String.format(getString(R.string.can_use_credit_text), ((MyApplication) getApplicationContext()).getProfile().getCredits() - credits)));
        } else {
            ((RobotoTextView) findViewById(R.id.can_use_credit)).setVisibility(View.GONE);
            ((LinearLayout) findViewById(R.id.credit_layout)).setVisibility(View.GONE);
        }
        // A selected variant's price takes precedence over the offer price. Without a variant, the
        // actual offer must be set.
        if (((MyApplication) getApplicationContext()).getActualVariant() != null) {
            price = ((MyApplication) getApplicationContext()).getActualVariant().getPrice().getAmount();
            currency = ((MyApplication) getApplicationContext()).getActualVariant().getPrice().getCurrency();
        }
        else
        {
            price = ((MyApplication) getApplicationContext()).getActualPepaOffer().getPrice().getAmount();
            currency = ((MyApplication) getApplicationContext()).getActualPepaOffer().getPrice().getCurrency();
        }

        ((RobotoTextView) bar.getCustomView().findViewById(R.id.action_main_text)).setText(R.string.order_text_action_bar);
        ((RobotoTextView) bar.getCustomView().findViewById(R.id.action_right_text)).setText(getIntent().getIntExtra("counter", 1) + ".");
        ((RobotoTextView) bar.getCustomView().findViewById(R.id.action_right_text)).setVisibility(View.VISIBLE);
        ((ImageView) bar.getCustomView().findViewById(R.id.action_back)).setVisibility(View.VISIBLE);
        ((ImageView) bar.getCustomView().findViewById(R.id.action_back)).setOnClickListener(new View.OnClickListener() {
            // Back arrow saves the form into the history information before finishing, so the
            // fields can be restored by onResume when the step is reopened.
            @Override
            public void onClick(View v) {
                ((MyApplication) getApplicationContext()).getHistorii().getInformation().setCity(city.getText().toString());
                ((MyApplication) getApplicationContext()).getHistorii().getInformation().setStreet(street.getText().toString());
                ((MyApplication) getApplicationContext()).getHistorii().getInformation().setZip(psc.getText().toString());
                ((MyApplication) getApplicationContext()).getHistorii().getInformation().setName(name.getText().toString());
                ((MyApplication) getApplicationContext()).getHistorii().getInformation().setPreset(preset.getText().toString());
                ((MyApplication) getApplicationContext()).getHistorii().getInformation().setPhone(tel.getText().toString());
                OrderStepThreeActivity.this.finish();
            }
        });
        ((Button) findViewById(R.id.use_credit)).setOnClickListener(new View.OnClickListener() {
            // Applies credits typed into count_credits, only for a signed-in profile and non-empty
            // input.
            @Override
            public void onClick(View v) {
                if (((MyApplication) getApplicationContext()).getProfile() != null && !((EditText) findViewById(R.id.count_credits)).getText().toString().isEmpty()) {
                    try {
                        // Non-numeric text makes Integer.valueOf throw; the catch below swallows
                        // it, so credits stay unchanged.
                        int pom = Integer.valueOf(((EditText) findViewById(R.id.count_credits)).getText().toString());
                        // Accepted only if the running total of applied credits stays within the
                        // profile balance and the entry is positive.
                        if ((pom + credits <= ((MyApplication) getApplicationContext()).getProfile().getCredits()) && pom > 0) {
                            // Running total; two entries of 50 against a balance of 120 give 100,
                            // and a third entry of 50 is refused because 150 > 120.
                            credits += pom;
                            // Czech plural forms: 1 uses the singular, 2 to 4 the second form, and
                            // 5 or more the third. For example, 3 gives "Byly uplatněny 3 kredity"
                            // and 12 gives "kreditů".
                            String s1 = (pom == 1) ? "Byl uplatněn " + pom + " kredit" : (pom >= 2 && pom <= 4) ? "Byly uplatněny " + pom + " kredity" : "Bylo uplatněno " + pom + " kreditů";
                            String s2 = (credits == 1) ? "využili " + credits + " kredit" : (credits >= 2 && credits <= 4) ? "využili " + credits + " kredity" : "využili " + credits + " kreditů";
                            MyUtils.createAppMessage(OrderStepThreeActivity.this, s1 + ", dohromady jste " + s2, AppMsg.STYLE_INFO);
                            // Lowers the displayed amount due by the new total before the
                            // remaining-balance text is updated.
                            refresh();
                            ((RobotoTextView) findViewById(R.id.can_use_credit)).setText(Html.fromHtml(String.format(getString(R.string.can_use_credit_text), ((MyApplication) getApplicationContext()).getProfile().getCredits() - credits)));
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            }
        });
        // Read once here; both the continue button and the delivery callback use this value when
        // they call payment.
        type = getIntent().getIntExtra("type", 0);
        ((Button) findViewById(R.id.continue_button)).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Branches are checked in order. Without delivery options, or with personal
                // collection, payment starts directly when there is a profile or a valid email in
                // getHistorii. Without a profile and with an empty or invalid stored email, an
                // alert is shown. Every other case, such as a profile with a non-collection
                // delivery, runs form validation, which pays on success.
                if (pepaDelivery == null) Log.e("PEPA", "pepaDelivery==null");
                else if (countDelivery == 0 && ((MyApplication) getApplicationContext()).getProfile() != null) {
                    payment(type);
                } else if (countDelivery != 0 && pepaDelivery.getType().contains("personal_collection") && ((MyApplication) getApplicationContext()).getProfile() != null) {
                    payment(type);
                } else if (countDelivery != 0 && pepaDelivery.getType().contains("personal_collection") && !((MyApplication) getApplicationContext()).getHistorii().getEmail().isEmpty() && isValidEmail(((MyApplication) getApplicationContext()).getHistorii().getEmail())) {
                    payment(type);
                } else if ((countDelivery == 0) && !((MyApplication) getApplicationContext()).getHistorii().getEmail().isEmpty() && isValidEmail(((MyApplication) getApplicationContext()).getHistorii().getEmail())) {
                    payment(type);
                } else if (((MyApplication) getApplicationContext()).getProfile() == null && ((MyApplication) getApplicationContext()).getHistorii().getEmail() != null && (((MyApplication) getApplicationContext()).getHistorii().getEmail().isEmpty() || !isValidEmail(((MyApplication) getApplicationContext()).getHistorii().getEmail()))) {
                    // Shows the missing-email alert and clears progress bars without starting
                    // payment.
                    MyUtils.createAppMessage(OrderStepThreeActivity.this, R.string.empty_email, AppMsg.STYLE_ALERT);
                    MyUtils.dissmisAllProgressBars(OrderStepThreeActivity.this);

                } else
                    validator.validate();
            }
        });
        // The progress bar shown here stays until the delivery callback dismisses it.
        final ListView ls = (ListView) findViewById(R.id.delivery_list);
        MyUtils.showProgressBar(this);
        // Loads the delivery options for the cart asynchronously; the callback sets countDelivery,
        // the default selection and the visibility of the sections.
        MyUtils.GetDeliveryOption(this, cart, new MyResultInterface<List<PepaDelivery>>() {
            @Override
            public void onDone(List<PepaDelivery> Result) {
                final PepaDeliveryAdapter adapter = new PepaDeliveryAdapter(OrderStepThreeActivity.this, R.layout.variant_item, Result);
                ls.setAdapter(adapter);
                // From here on, the continue button and the payment builders know whether delivery
                // data must be sent.
                countDelivery = Result.size();
                // For bank transfer (type 1) the bar is not dismissed at this point. A non-empty
                // list dismisses it below, and an empty list may go straight into transferPayment,
                // which shows its own bar.
                if (type != 1) MyUtils.dissmisAllProgressBars(OrderStepThreeActivity.this);
                if (Result.size() != 0) {
                    ((RobotoTextView) findViewById(R.id.traffic_title)).setVisibility(View.VISIBLE);
                    // The credit section stays hidden for a zero or null balance. It is shown,
                    // with the remaining balance, only for a signed-in profile with a positive
                    // balance.
                    if (((MyApplication) getApplicationContext()).getProfile() != null && ((MyApplication) getApplicationContext()).getProfile().getCredits() != null && ((MyApplication) getApplicationContext()).getProfile().getCredits() == 0) {
                        ((RobotoTextView) findViewById(R.id.can_use_credit)).setVisibility(View.GONE);
                        ((LinearLayout) findViewById(R.id.credit_layout)).setVisibility(View.GONE);
                    } else if (((MyApplication) getApplicationContext()).getProfile() != null && ((MyApplication) getApplicationContext()).getProfile().getCredits() == null) {
                        ((RobotoTextView) findViewById(R.id.can_use_credit)).setVisibility(View.GONE);
                        ((LinearLayout) findViewById(R.id.credit_layout)).setVisibility(View.GONE);

                    } else {
                        PepaProfile profile = ((MyApplication) getApplicationContext()).getProfile();
                        if (profile != null) {
                            Integer cr = profile.getCredits();
                            if (cr != null) {
                                if (cr > 0) {
                                    ((RobotoTextView) findViewById(R.id.can_use_credit)).setVisibility(View.VISIBLE);
                                    ((LinearLayout) findViewById(R.id.credit_layout)).setVisibility(View.VISIBLE);
                                    ((RobotoTextView) findViewById(R.id.can_use_credit)).setText(Html.fromHtml(String.format(getString(R.string.can_use_credit_text), cr - credits)));
                                }
                            }
                        }
                    }
                    // The first option is preselected and its price goes into the amount due, so
                    // the total includes delivery before any tap.
                    pepaDelivery = Result.get(0);
                    priceD = pepaDelivery.getPrice();
                    isDelivery = true;
                    // Delivery types containing "personal_collection" hide the address form, and
                    // the continue button then pays without validating it.
                    if (pepaDelivery.getType().contains("personal_collection")) {
                        ((RobotoTextView) findViewById(R.id.form_title)).setVisibility(View.GONE);
                        ((LinearLayout) findViewById(R.id.form_form)).setVisibility(View.GONE);
                    } else {
                        ((RobotoTextView) findViewById(R.id.form_title)).setVisibility(View.VISIBLE);
                        ((LinearLayout) findViewById(R.id.form_form)).setVisibility(View.VISIBLE);
                    }
                    MyUtils.dissmisAllProgressBars(OrderStepThreeActivity.this);
                    refresh();
                } else {
                    // With no delivery options, payment starts right away for a signed-in profile
                    // or a valid stored email; otherwise the form is validated. The false flag
                    // makes onResume finish the activity when the user comes back.
                    isDelivery = false;
                    if (countDelivery == 0 && ((MyApplication) getApplicationContext()).getProfile() != null) {
                        payment(type);
                    } else if (countDelivery == 0 && !((MyApplication) getApplicationContext()).getHistorii().getEmail().isEmpty() && isValidEmail(((MyApplication) getApplicationContext()).getHistorii().getEmail())) {
                        payment(type);
                    } else {
                        validator.validate();
                    }
                }
                refresh();

                // Taps are handled only after the list has loaded, because the listener is
                // installed inside this callback.
                ls.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                    @Override
                    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                        // Marks the tapped row in the adapter, then reads back the adapter's
                        // selected entry as the current delivery.
                        adapter.clickOn(position);
                        pepaDelivery = adapter.getSelectedVariant();
                        if (pepaDelivery.getType().contains("personal_collection")) {
                            ((RobotoTextView) findViewById(R.id.form_title)).setVisibility(View.GONE);
                            ((LinearLayout) findViewById(R.id.form_form)).setVisibility(View.GONE);
                        } else {
                            ((RobotoTextView) findViewById(R.id.form_title)).setVisibility(View.VISIBLE);
                            ((LinearLayout) findViewById(R.id.form_form)).setVisibility(View.VISIBLE);
                        }
                        // The amount due is recomputed with the newly selected delivery's price.
                        priceD = pepaDelivery.getPrice();
                        refresh();
                    }
                });
            }
        });
    }

    /**
     * If credits cover the whole total (vouchers times price plus delivery, cut to int), the order
     * is posted as paid by credits whatever the type. For example, 1 × 199 with no delivery and
     * 200 credits gives 199 <= 200, so it is paid by credits. Otherwise the type picks PayU, bank
     * transfer or card.
     */
    void payment(Integer type) {

        // order fully covered by credits
        if ((int) (countVoucher * price + priceD) <= credits) {
            transferPayment(true);
        } else
            switch (type) {
                case 0:
                    payU();
                    break;
                case 1:
                    transferPayment(false);
                    break;
                case 2:
                    cardPayment();
                    break;
            }
    }

    public void preValidation() {
    }

    /**
     * All annotated rules passed, so payment continues with the type taken from the intent.
     */
    @Override
    public void onValidationSucceeded() {
        payment(type);
    }

    @Override
    public void onValidationFailed(View failedView, Rule<?> failedRule) {
        // The failing rule's message is shown as an alert, and payment does not start.
        String message = failedRule.getFailureMessage();
        MyUtils.createAppMessage(this, message, AppMsg.STYLE_ALERT);
    }

    public void onValidationCancelled() {
    }

    void transferPaymentX(Boolean isCredits) {
        MyUtils.dissmisAllProgressBars(this);
    }


    /**
     * Builds the order body (email, applied credits, payment kind, cart items and, when deliveries
     * exist, the address) and posts it to "cart/order". A non-null reply opens the final screen.
     */
    void transferPayment(Boolean isCredits) {
        MyUtils.showProgressBar(this);
        try {
            JSONObject main = new JSONObject();
            // A signed-in user's profile email is used; otherwise the email stored in getHistorii
            // is used.
            if (((MyApplication) getApplicationContext()).getProfile() != null)
                main.put("email", ((MyApplication) getApplicationContext()).getProfile().getEmail());
            else main.put("email", ((MyApplication) getApplicationContext()).getHistorii().getEmail());
            main.put("credit_paid", credits);
            if (isCredits)
                main.put("payment", "credits");
            else
                main.put("payment", "bank_transfer");
            // The auth token is sent only for a signed-in profile.
            if (((MyApplication) getApplicationContext()).getProfile() != null)
                main.put("customer_auth_token", ((MyApplication) getApplicationContext()).getAuthToken());

            JSONObject cartT = new JSONObject();
            cartT.put("cart_id", cart);
            // Intent extra "items" must hold JSON array text; otherwise the constructor throws and
            // the outer catch shows the payment error.
            JSONArray array = new JSONArray(getIntent().getStringExtra("items"));
            cartT.put("items", array);
            main.put("cart", cartT);
            // Address fields and delivery type are added only when delivery options exist, which
            // is also when pepaDelivery has been set.
            if (countDelivery != 0) {
                main.put("name", name.getText().toString());
                main.put("city", city.getText().toString());
                main.put("postal", psc.getText().toString());
                main.put("street", street.getText().toString());
                main.put("telephone", tel.getText().toString());
                main.put("telephone_preset", preset.getText().toString());
                main.put("delivery", pepaDelivery.getType());
            }
            MyHttpClient.post(this, "cart/order" , main, new
                    MyAsyncLisener() {
                        @Override
                        public void onComplete(JSONObject data) {
                            Log.d("JSON data", "objednavka " + data);
                            MyUtils.dissmisAllProgressBars(OrderStepThreeActivity.this);
                            // A null reply only dismisses the progress bars and leaves the user on
                            // this step.
                            if (data != null) {
                                try {

                                    Intent intent = new Intent(OrderStepThreeActivity.this, OrderFinalActivity.class);

                                    // The order screens leave the back stack with the new task.
                                    intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK | Intent.FLAG_ACTIVITY_NEW_TASK);
                                    // The reply must contain a numeric "variable_symbol";
                                    // otherwise getLong throws and the payment error is shown.
                                    intent.putExtra("variable_symbol", data.getLong("variable_symbol"));
                                    // Passes price times voucher count divided by 100, rounded to
                                    // a long. For example, 2 × 249 / 100 = 4.98, which gives 5.
                                    intent.putExtra("credits", Math.round(price * countVoucher / 100));
                                    intent.putExtra("count", countVoucher);
                                    startActivity(intent);
                                } catch (Exception e) {
                                    e.printStackTrace();
                                    MyUtils.showPalymenErrorMessage(OrderStepThreeActivity.this, e);
                                }

                            }
                        }
                    });
        } catch (Exception e) {
            e.printStackTrace();
            MyUtils.showPalymenErrorMessage(this, e);
        }

    }

    /**
     * URL-encodes the value's string form as UTF-8. For example, "Jan Novák" becomes
     * "Jan+Nov%C3%A1k", and a null value becomes the text "null". UTF-8 is always supported, so
     * the wrapping exception is not expected.
     */
    private static String encodeParam(Object value) {
        try {
            return URLEncoder.encode(String.valueOf(value), "UTF-8");
        } catch (UnsupportedEncodingException e) {
            throw new IllegalStateException(e);
        }
    }

    /**
     * Builds the order form query for card payment and opens it in the payment dialog. The variant
     * id is added only when a variant is selected.
     */
    void cardPayment() {
        String var = "";
        if (((MyApplication) getApplicationContext()).getActualVariant() != null)
            var = "&variant_id=" + encodeParam(((MyApplication) getApplicationContext()).getActualVariant().getId());
        String delivery = "";
        // A signed-in user sends the profile email and auth token; otherwise only the stored email
        // from getHistorii is sent.
        if (((MyApplication) getApplicationContext()).getProfile() != null) {
            delivery += "&order[email]=" + encodeParam(((MyApplication) getApplicationContext()).getProfile().getEmail());
            delivery += "&order[customer_token]=" + encodeParam(((MyApplication) getApplicationContext()).getAuthToken());
        } else
            delivery += "&order[email]=" + encodeParam(((MyApplication) getApplicationContext()).getHistorii().getEmail().toString());
        // Delivery type and address go into the query only when delivery options exist.
        if (countDelivery != 0) {
            delivery += "&order[delivery]=" + encodeParam(pepaDelivery.getType());
            delivery += "&order[name]=" + encodeParam(name.getText().toString());
            delivery += "&order[street]=" + encodeParam(street.getText().toString());
            delivery += "&order[city]=" + encodeParam(city.getText().toString());
            delivery += "&order[postal]=" + encodeParam(psc.getText().toString());
            delivery += "&order[telephone]=" + encodeParam(tel.getText().toString());
            delivery += "&order[telephone_preset]=" + encodeParam(preset.getText().toString());
        }
        try {
            // The timestamp and hash come from the API access JSON; a missing key throws, and the
            // error message shows in place of the dialog.
            JSONObject api = MyUtils.getApiAcessJSON();
            String ts = api.getString("ts");
            String hash = api.getString("hash");
            // Offer id, voucher count, applied credits and the card payment value come first,
            // followed by the email and delivery parameters and the ts and hash values.
            String s = "https://www.shop.example/order-parse.php?language=cs&form=1&type=mobile&offer[id]=" + encodeParam(((MyApplication) getApplicationContext()).getActualPepaOffer().getId()) + var + "&order[vouchers]=" + countVoucher + "&order[credit_amount]=" + credits + "&order[payment]=credit card" + delivery + "&api_access[ts]=" + ts + "&api_access[hash]=" + hash + "&api_access[salt]=10";
            // The dialog gets the query, the same rounded price figure as in transferPayment, the
            // delivery flag and the voucher count.
            MyUtils.showPaymentDialog(this, s, Math.round(price * countVoucher / 100), isDelivery, countVoucher);
        } catch (Exception e) {
            e.printStackTrace();
            MyUtils.showPalymenErrorMessage(this, e);
        }
    }

    /**
     * Same query building as cardPayment, except that the payment value comes from intent extra
     * "payu".
     */
    void payU() {
        String var = "";
        if (((MyApplication) getApplicationContext()).getActualVariant() != null)
            var = "&variant_id=" + encodeParam(((MyApplication) getApplicationContext()).getActualVariant().getId());
        String delivery = "";
        if (((MyApplication) getApplicationContext()).getProfile() != null) {
            delivery += "&order[email]=" + encodeParam(((MyApplication) getApplicationContext()).getProfile().getEmail());
            delivery += "&order[customer_token]=" + encodeParam(((MyApplication) getApplicationContext()).getAuthToken());
        } else
            delivery += "&order[email]=" + encodeParam(((MyApplication) getApplicationContext()).getHistorii().getEmail().toString());
        if (countDelivery != 0) {
            delivery += "&order[delivery]=" + encodeParam(pepaDelivery.getType());
            delivery += "&order[name]=" + encodeParam(name.getText().toString());
            delivery += "&order[street]=" + encodeParam(street.getText().toString());
            delivery += "&order[city]=" + encodeParam(city.getText().toString());
            delivery += "&order[postal]=" + encodeParam(psc.getText().toString());
            delivery += "&order[telephone]=" + encodeParam(tel.getText().toString());
            delivery += "&order[telephone_preset]=" + encodeParam(preset.getText().toString());
        }
        try {
            JSONObject api = MyUtils.getApiAcessJSON();
            String ts = api.getString("ts");
            String hash = api.getString("hash");
            // The payment value is encoded from the "payu" extra; if that extra is missing, it
            // becomes the text "null".
            String s = "https://www.shop.example/order-parse.php?language=cs&form=1&type=mobile&offer[id]=" + encodeParam(((MyApplication) getApplicationContext()).getActualPepaOffer().getId()) + var + "&order[vouchers]=" + countVoucher + "&order[credit_amount]=" + credits + "&order[payment]=" + encodeParam(getIntent().getStringExtra("payu")) + delivery + "&api_access[ts]=" + ts + "&api_access[hash]=" + hash + "&api_access[salt]=10";
            MyUtils.showPaymentDialog(this, s, Math.round(price * countVoucher / 100), isDelivery, countVoucher);
        } catch (Exception e) {
            e.printStackTrace();
            MyUtils.showPalymenErrorMessage(this, e);
        }
    }

    /**
     * Restores the form from the getHistorii information each time the step becomes visible.
     */
    @Override
    protected void onResume() {
        super.onResume();
        if (MyApplication.restart(this)) return;
        // finish() does not return from this method, so the field restore below still runs.
        if (!isDelivery) {
            finish();
        }
        // Only non-null, non-empty saved values overwrite the fields, so profile prefill and the
        // default prefix survive when nothing was saved.
        if (((MyApplication) getApplicationContext()).getHistorii().getInformation().getName() != null && !((MyApplication) getApplicationContext()).getHistorii().getInformation().getName().isEmpty())
            name.setText(((MyApplication) getApplicationContext()).getHistorii().getInformation().getName());
        if (((MyApplication) getApplicationContext()).getHistorii().getInformation().getStreet() != null && !((MyApplication) getApplicationContext()).getHistorii().getInformation().getStreet().isEmpty())
            street.setText(((MyApplication) getApplicationContext()).getHistorii().getInformation().getStreet());
        if (((MyApplication) getApplicationContext()).getHistorii().getInformation().getZip() != null && !((MyApplication) getApplicationContext()).getHistorii().getInformation().getZip().isEmpty())
            psc.setText(((MyApplication) getApplicationContext()).getHistorii().getInformation().getZip());
        if (((MyApplication) getApplicationContext()).getHistorii().getInformation().getCity() != null && !((MyApplication) getApplicationContext()).getHistorii().getInformation().getCity().isEmpty())
            city.setText(((MyApplication) getApplicationContext()).getHistorii().getInformation().getCity());
        if (((MyApplication) getApplicationContext()).getHistorii().getInformation().getPhone() != null && !((MyApplication) getApplicationContext()).getHistorii().getInformation().getPhone().isEmpty())
            tel.setText(((MyApplication) getApplicationContext()).getHistorii().getInformation().getPhone());
        if (((MyApplication) getApplicationContext()).getHistorii().getInformation().getPreset() != null && !((MyApplication) getApplicationContext()).getHistorii().getInformation().getPreset().isEmpty())
            preset.setText(((MyApplication) getApplicationContext()).getHistorii().getInformation().getPreset());
    }

    /**
     * Returns false for null; otherwise the whole text must match Android's EMAIL_ADDRESS pattern.
     */
    public static final boolean isValidEmail(CharSequence target) {
        return target == null ? false : Patterns.EMAIL_ADDRESS.matcher(target).matches();
    }

    /**
     * Saves the form into the getHistorii information after the default back handling, as the back
     * arrow does, so onResume can restore it later.
     */
    @Override
    public void onBackPressed() {
        super.onBackPressed();
        ((MyApplication) getApplicationContext()).getHistorii().getInformation().setCity(city.getText().toString());
        ((MyApplication) getApplicationContext()).getHistorii().getInformation().setStreet(street.getText().toString());
        ((MyApplication) getApplicationContext()).getHistorii().getInformation().setZip(psc.getText().toString());
        ((MyApplication) getApplicationContext()).getHistorii().getInformation().setName(name.getText().toString());
        ((MyApplication) getApplicationContext()).getHistorii().getInformation().setPreset(preset.getText().toString());
        ((MyApplication) getApplicationContext()).getHistorii().getInformation().setPhone(tel.getText().toString());
    }
}
