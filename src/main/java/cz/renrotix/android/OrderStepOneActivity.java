/*
 * Lets the user choose how many vouchers of the current offer or variant to buy, optionally apply
 * profile credits, and add the selection to the cart before payment. onCreate reads the price,
 * currency and per-order maximum from the application's current offer or variant. It then wires
 * the count buttons, the credit controls and the continue button, and every change to count or
 * useCredit goes through refresh to redraw the labels. Continue posts the selection to "cart/add"
 * and, from the returned cart, opens OrderStepTwoActivity with the cart id, items, count, credits
 * and the next step number. onResume restores a count and e-mail saved in the application's
 * history object.
 */
package cz.renrotix.android;

import android.app.ActionBar;
import android.content.Intent;
import android.os.Bundle;
import android.text.Editable;
import android.text.Html;
import android.text.TextWatcher;
import android.util.Patterns;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.devspark.appmsg.AppMsg;

import cz.renrotix.interfaces.MyAsyncLisener;
import cz.renrotix.tools.MyApplication;
import cz.renrotix.tools.MyHttpClient;
import cz.renrotix.tools.MyUtils;
import cz.renrotix.view.RobotoTextView;
import cz.renrotix.view.RobotoTextViewBold;

import org.json.JSONObject;

public class OrderStepOneActivity extends BaseActivity {

    //bary
    ActionBar bar;
    //promene
    int max;
    /**
     * Unit price of one voucher, set in onCreate from the offer or the variant and multiplied by
     * count for every total shown.
     */
    Double price = 0.0;
    /**
     * Number of vouchers selected. onCreate starts it at 1, onResume may replace it from history,
     * and the minus button never takes it below 1.
     */
    Integer count = 0;
    /**
     * Running total of credits applied so far. It only grows, by entries accepted in the
     * use_credit handler, and is subtracted from the displayed price.
     */
    int useCredit = 0;
    String currency;
    /**
     * Handles the count buttons; onResume runs it for a count restored from the history.
     */
    View.OnClickListener lisener;

    /**
     * Redraws the count, points and price labels from count, price, currency and useCredit, so it
     * must run after any of these changes. The word after the count has one form for 1, another
     * for 2 to 4 and a third for every other value.
     */
    void refresh(){

        String part = "";
        if(count == 1){
            part = "voucher";
        }
        else if(count >= 2 && count <= 4){
            part = "vouchery";
        }
        else{
            part = "voucherů";
        }

        // The total is cast to int, which drops any fraction: 3 vouchers at 99.9 give 299.7, shown
        // as 299. The points text gets the total divided by 100 and rounded, so 3 × 250 = 750
        // gives 7.5, which rounds to 8. The price label subtracts useCredit from the truncated
        // total and never goes below 0.
        String count_s = count + " " + part + " (" + ((int) (count * price)) + " " + currency + ")";

        ((TextView) findViewById(R.id.voucher_text)).setText(count_s);
        ((TextView) findViewById(R.id.voucher_point_text)).setText( Html.fromHtml(String.format(getString(R.string.order_step_one),
                Math.max(0,Math.round((price * count)/100.0))) ));
        ((TextView) findViewById(R.id.price_count)).setText(Math.max(0,(int) ((count * price)) - useCredit) + " " + currency);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_order_step_one);


        // All setup runs only when MyApplication.restart returns false. Otherwise the layout is
        // shown with no listeners and no prices loaded.
        if(!MyApplication.restart(OrderStepOneActivity.this)) {

            bar = MyUtils.setActionBar(this);
            // Step number shown in the action bar. It is passed on as counter+1, so the next
            // screen shows the following step.
            final int counter = getIntent().getIntExtra("counter",1);

            //  pokac buton
            ((Button) findViewById(R.id.continue_button)).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // The e-mail must be non-empty and pass isValidEmail only when there is no
                    // profile. For a logged-in user the check is skipped and the field is ignored.
                    if((((EditText)findViewById(R.id.email)).getText().toString().isEmpty() || !isValidEmail(((EditText)findViewById(R.id.email)).getText().toString())) &&
                            ((MyApplication)getApplicationContext()).getProfile() == null) {
                        MyUtils.createAppMessage(OrderStepOneActivity.this, R.string.empty_email, AppMsg.STYLE_ALERT);
                    }
                    else{
                        JSONObject send = new JSONObject();
                        try {
                            // The request body carries the offer id, the chosen count and a
                            // variant id.
                            send.put("offer_id", ((MyApplication)getApplicationContext()).getActualPepaOffer().getId());

                            send.put("count", count);
                            if(((MyApplication)getApplicationContext()).getActualVariant() != null) {
                                send.put("variant_id", ((MyApplication) getApplicationContext()).getActualVariant().getId());
                            }
                            else{
                                // pro nullovani varianty musim zadat spatne id varianty
                                send.put("variant_id", -1);
                            }

                            // The progress bar opened here is dismissed at the end of onComplete,
                            // whether or not the response was null.
                            MyUtils.showProgressBar(OrderStepOneActivity.this);
                            MyHttpClient.post(OrderStepOneActivity.this, "cart/add", send, new MyAsyncLisener() {

                                @Override
                                public void onComplete(JSONObject object) {
                                    // A null response skips navigation, so the user stays on this
                                    // screen with the progress bar dismissed.
                                    if (object != null) {

                                        try {
                                            // cart_id arrives as a JSON string and is parsed to
                                            // int. A missing field or a non-numeric value throws
                                            // into the catch below, which shows an error and
                                            // leaves the user on this screen.
                                            int cart_id = Integer.valueOf(object.getJSONObject("cart").getString("cart_id"));
                                            // The items array is passed on as JSON text, so the
                                            // next screen gets it as a plain String extra.
                                            String items = object.getJSONObject("cart").getJSONArray("items").toString();
                                            ((MyApplication)getApplicationContext()).getHistorii().setVoucherCount(count);
                                            // The count has just been stored in history so that
                                            // onResume can restore it. The typed e-mail is stored
                                            // only for guests, because logged-in users never fill
                                            // it in.
                                            if(((MyApplication)getApplicationContext()).getProfile() == null){
                                                ((MyApplication)getApplicationContext()).getHistorii().setEmail(((EditText)findViewById(R.id.email)).getText().toString());
                                            }
                                            OrderStepOneActivity.this.startActivity(new Intent(OrderStepOneActivity.this,OrderStepTwoActivity.class)
                                                    .putExtra("cart_id", cart_id).putExtra("items", items).
                                                            putExtra("count",count).putExtra("credits",useCredit).putExtra("counter",counter+1));
                                        } catch (Exception e) {
                                            MyUtils.showPalymenErrorMessage(OrderStepOneActivity.this, e);
                                            e.printStackTrace();
                                        }
                                    }

                                    MyUtils.dissmisAllProgressBars(OrderStepOneActivity.this);

                                }
                            });

                        } catch (Exception e) {
                            e.printStackTrace();
                            MyUtils.showPalymenErrorMessage(OrderStepOneActivity.this, e);
                        }
                    }

                }
            });

            // The credit panel appears only for a logged-in profile with a non-zero balance.
            // Guests get linear2 shown instead, and a profile with zero credits gets neither.
            if(((MyApplication)getApplicationContext()).getProfile() != null &&
                    ((MyApplication)getApplicationContext()).getProfile().getCredits() != 0) {
                ((LinearLayout)findViewById(R.id.credit_layout)).setVisibility(View.VISIBLE);
                ((RobotoTextView)findViewById(R.id.can_use_credit)).setText(
                        Html.fromHtml(String.format(getString(R.string.can_use_credit_text),
                                ((MyApplication)getApplicationContext()).getProfile().getCredits()))
                );
                ((Button)findViewById(R.id.use_credit)).setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // Credits apply cumulatively. An entry is accepted only if it is positive
                        // and the new running total stays within the profile balance; for example,
                        // with a balance of 10 and 7 already used, an entry of 4 is ignored.
                        if(((MyApplication)getApplicationContext()).getProfile() != null &&
                            !((EditText)findViewById(R.id.count_credits)).getText().toString().isEmpty()) {
                            try {
                                // Non-numeric text throws NumberFormatException, which the catch
                                // below swallows, so nothing is applied.
                                int pom = Integer.valueOf(((EditText)findViewById(R.id.count_credits)).getText().toString());
                                if (pom + useCredit <= ((MyApplication)getApplicationContext()).getProfile().getCredits() && pom > 0) {
                                    useCredit += pom;
                                    String one;
                                    String two;
                                    // The message uses the same split as refresh (1, 2 to 4,
                                    // other) twice: once for this entry and once for the new
                                    // running total.
                                    if (pom == 1) {
                                        one = "Byl uplatněn " + pom + " kredit";
                                    } else if (pom >= 2 && pom <= 4) {
                                        one = "Byly uplatněny " + pom + " kredity";
                                    } else {
                                        one = "Bylo uplatněno " + pom + " kreditů";
                                    }

                                    if (useCredit == 1) {
                                        two = "využil " + useCredit + " kredit";
                                    } else if (useCredit >= 2 && useCredit <= 4) {
                                        two = "využili " + useCredit + " kredity";
                                    } else {
                                        two = "využili " + useCredit + " kreditů";
                                    }

                                    MyUtils.createAppMessage(OrderStepOneActivity.this, one + ", dohromady jste "
                                            + two, AppMsg.STYLE_INFO);

                                    // refresh shows the reduced price. The hint below then shows
                                    // the balance left, never below 0.
                                    refresh();

                                    ((RobotoTextView)findViewById(R.id.can_use_credit)).setText(
                                            Html.fromHtml(String.format(getString(R.string.can_use_credit_text),
                                                    Math.max(0,((MyApplication)getApplicationContext()).getProfile().getCredits() - useCredit)))
                                    );


                                }
                            }
                            catch(Exception e){
                                e.printStackTrace();
                            }

                        }
                        }
                });

                ((EditText)findViewById(R.id.count_credits)).addTextChangedListener(new TextWatcher() {
                    @Override
                    public void onTextChanged(CharSequence s, int start, int before, int count) {

                    }

                    @Override
                    public void beforeTextChanged(CharSequence s, int start, int count, int after) {

                    }

                    @Override
                    public void afterTextChanged(Editable s) {
                        // Clamps the typed value first to the remaining balance, then to the unit
                        // price rounded. For example, with a balance of 10, 3 already used and a
                        // price of 5.0, entering 9 is set to 7 and then to 5. Each setText
                        // re-enters this watcher, which stops once the value is within both
                        // limits. Empty or non-numeric text throws and is ignored.
                        try{
                            Integer pom = Integer.valueOf(s.toString());
                            if(pom > ((MyApplication)getApplication()).getProfile().getCredits() - useCredit){
                                ((EditText)findViewById(R.id.count_credits)).setText(""+
                                        Math.max(0,((MyApplication)getApplication()).getProfile().getCredits() - useCredit));
                            }
                            if(price < pom){
                                ((EditText)findViewById(R.id.count_credits)).setText(""+Math.round(price));
                            }
                        }
                        catch(Exception e){

                        }
                    }
                });
            }
            else if(((MyApplication)getApplicationContext()).getProfile() == null) {
                ((LinearLayout) findViewById(R.id.linear2)).setVisibility(View.VISIBLE);
            }

            ((RobotoTextView)bar.getCustomView().findViewById(R.id.action_main_text)).setText(R.string.order_text_action_bar);
            ((RobotoTextView)bar.getCustomView().findViewById(R.id.action_right_text)).setText(counter +".");
            ((RobotoTextView)bar.getCustomView().findViewById(R.id.action_right_text)).setVisibility(View.VISIBLE);
            ((ImageView)bar.getCustomView().findViewById(R.id.action_back)).setVisibility(View.VISIBLE);
            ((ImageView)bar.getCustomView().findViewById(R.id.action_back)).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Back only closes this screen; count and credits already applied are not
                    // written to history.
                    OrderStepOneActivity.this.finish();
                }
            });

            // A type extra of 0, or no type extra, uses the offer's price, currency and limit. Any
            // other value uses the current variant.
            if(getIntent().getIntExtra("type",0) == 0) {
                price = ((MyApplication) getApplicationContext()).getActualPepaOffer().getPrice().getAmount();
                currency = ((MyApplication) getApplicationContext()).getActualPepaOffer().getPrice().getCurrency();
                max = ((MyApplication)getApplicationContext()).getActualPepaOffer().getMaxVoucherInOrder();
            }
            else{
                price = ((MyApplication) getApplicationContext()).getActualVariant().getPrice().getAmount();
                currency = ((MyApplication) getApplicationContext()).getActualVariant().getPrice().getCurrency();
                max = ((MyApplication)getApplicationContext()).getActualVariant().getMaxVoucher();
            }

            // The count always starts at 1 here, before the buttons are configured; onResume may
            // replace it from history.
            count = 1;
            refresh();

            ((RobotoTextViewBold)findViewById(R.id.other_step_one_text)).setText(((MyApplication)getApplicationContext()).getActualPepaOffer().getTitle());

            // Minus stops at 1, while plus and plus_voucher each add one. An id matching no case
            // leaves count unchanged but still updates the buttons and labels. After the change,
            // each bound disables its buttons by clearing their listeners and swapping the
            // background: minus at 1, plus and plus_voucher when count equals max. So with max 3,
            // plus is disabled exactly when count reaches 3.
            lisener = new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    switch (v.getId()) {
                        case R.id.minus:
                            if (count != 1) {
                                count--;
                            }
                            break;
                        case R.id.plus:
                            count++;
                            break;
                        case R.id.plus_voucher:
                            count++;
                            break;
                    }

                    if (count == 1) {
                        ((Button) findViewById(R.id.minus)).setBackgroundResource(R.drawable.button_minus);
                        ((Button) findViewById(R.id.minus)).setOnClickListener(null);
                    } else {
                        ((Button) findViewById(R.id.minus)).setBackgroundResource(R.drawable.login_button);
                        ((Button) findViewById(R.id.minus)).setOnClickListener(this);
                    }

                    if (count == max) {
                        ((Button) findViewById(R.id.plus)).setBackgroundResource(R.drawable.button_minus);
                        ((Button) findViewById(R.id.plus)).setOnClickListener(null);
                        ((Button) findViewById(R.id.plus_voucher)).setOnClickListener(null);
                    } else {
                        ((Button) findViewById(R.id.plus)).setBackgroundResource(R.drawable.login_button);
                        ((Button) findViewById(R.id.plus)).setOnClickListener(this);
                        ((Button) findViewById(R.id.plus_voucher)).setOnClickListener(this);
                    }

                    refresh();
                }

            };

            ((Button) findViewById(R.id.minus)).setOnClickListener(lisener);
            ((Button) findViewById(R.id.plus_voucher)).setText(Html.fromHtml(getString(R.string.plus_one_voucher)));
            // Applies the listener's upper-bound check to the starting count of 1, so with max 1
            // both plus buttons start disabled. Minus gets the listener even at count 1; a click
            // there keeps count at 1 and then disables minus.
            if (count == max) {
                ((Button) findViewById(R.id.plus)).setBackgroundResource(R.drawable.button_minus);
                ((Button) findViewById(R.id.plus)).setOnClickListener(null);
                ((Button) findViewById(R.id.plus_voucher)).setOnClickListener(null);
            } else {
                ((Button) findViewById(R.id.plus)).setOnClickListener(lisener);
                ((Button) findViewById(R.id.plus)).setBackgroundResource(R.drawable.login_button);
                ((Button) findViewById(R.id.plus_voucher)).setOnClickListener(lisener);
            }

        }

    }

    @Override
    protected void onResume() {
        super.onResume();
        // Restores the count and e-mail from the history when returning. A stored count of 0 means
        // none was saved; a restored count updates the buttons and labels.
        if(!MyApplication.restart(OrderStepOneActivity.this)) {

            if (((MyApplication) getApplicationContext()).getHistorii().getVoucherCount() != 0) {
                count = ((MyApplication) getApplicationContext()).getHistorii().getVoucherCount();
                // voucher_text matches no case in the listener, so the restored count is kept and
                // only the button states and labels are redrawn.
                lisener.onClick(findViewById(R.id.voucher_text));
            }

            // Fills the field with the e-mail a guest entered before an earlier continue.
            if(((MyApplication) getApplicationContext()).getHistorii().getEmail() != null){
                ((EditText)findViewById(R.id.email)).setText(((MyApplication) getApplicationContext()).getHistorii().getEmail());
            }
        }
    }


    /**
     * Returns false for null. Otherwise the whole text must match Patterns.EMAIL_ADDRESS, so empty
     * text or surrounding spaces fail.
     */
    public static final boolean isValidEmail(CharSequence target) {
        if (target == null) {
            return false;
        } else {
            return Patterns.EMAIL_ADDRESS.matcher(target).matches();
        }
    }
}
