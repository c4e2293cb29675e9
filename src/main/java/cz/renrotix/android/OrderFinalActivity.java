/*
 * Confirmation screen shown when an order is done: it shows the credits text from the intent, an
 * extra transfer note when a nonzero variable symbol is passed, a sliding category menu with
 * profile header, and an end button back to MainActivity. A menu category is not loaded here; it
 * is stored in MyApplication and MainActivity loads it in onResume. On create it also pushes an
 * order-finished event built from the current offer in MyApplication, and the back button does
 * nothing.
 */
package cz.renrotix.android;

import android.app.ActionBar;
import android.content.Intent;
import android.os.Bundle;
import android.text.Html;
import android.view.Gravity;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.jeremyfeinstein.slidingmenu.lib.SlidingMenu;

import cz.renrotix.adapters.LeftSideMenuAdapter;
import cz.renrotix.classes.PepaCategories;
import cz.renrotix.classes.PepaIcon;
import cz.renrotix.classes.PepaOffer;
import cz.renrotix.interfaces.MyAsyncLisener;
import cz.renrotix.tools.MyApplication;
import cz.renrotix.tools.MyHttpClient;
import cz.renrotix.tools.MyUtils;
import cz.renrotix.view.RobotoTextView;

import java.io.UnsupportedEncodingException;

import org.json.JSONException;
import org.json.JSONObject;

public class OrderFinalActivity extends BaseActivity {

    ActionBar bar;
    /**
     * Declared but not assigned here; menu taps hand the category to MainActivity instead.
     */
    PepaCategories settedCategory;
    /**
     * Set when the category download finishes; the icon callback redraws it.
     */
    LeftSideMenuAdapter leftSideMenuAdapter;

    @Override
    @SuppressWarnings("deprecation")
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_order_final);
        bar = MyUtils.setActionBar(this);
        // Defaults to 0 when the extra is missing; 0 means no transfer, which hides the transfer
        // note below.
        long variableSymbol = getIntent().getLongExtra("variable_symbol", 0);
        ((RobotoTextView) bar.getCustomView().findViewById(R.id.action_main_text)).setGravity(Gravity.CENTER_HORIZONTAL | Gravity.CENTER_VERTICAL);
        ((RobotoTextView) bar.getCustomView().findViewById(R.id.action_main_text)).setText(R.string.app_name);
        ((RobotoTextView) findViewById(R.id.credit_final)).setText(Html.fromHtml(String.format(getString(R.string.order_final), getIntent().getLongExtra("credits", 0))));
        ((Button) findViewById(R.id.end_button)).setOnClickListener(new OnClickListener() {

            @Override
            public void onClick(View v) {
                Intent intent = new Intent(OrderFinalActivity.this, MainActivity.class);
                // CLEAR_TOP finishes this screen and any others above an existing MainActivity, so
                // the user returns to the offer list rather than piling up a new stack.
                intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                OrderFinalActivity.this.startActivity(intent);
                ((MyApplication) getApplicationContext()).setCanShowMessage(false);
            }
        });

        // Nonzero symbol shows the transfer text; otherwise the text view is hidden entirely.
        if(variableSymbol != 0){
            ((RobotoTextView)findViewById(R.id.order_final_text)).setText(getString(R.string.order_final_transfer));
        } else {
            ((RobotoTextView)findViewById(R.id.order_final_text)).setVisibility(View.GONE);
        }

        // Same menu setup as MainActivity, but the touch mode stays fullscreen since this screen
        // has no pager.
        final SlidingMenu menu = new SlidingMenu(this);
        menu.setMode(SlidingMenu.LEFT);
        menu.setTouchModeAbove(SlidingMenu.TOUCHMODE_FULLSCREEN);
        menu.setShadowWidthRes(R.dimen.slidingmenuWidth);
        menu.setBehindOffsetRes(R.dimen.slidingmenuOffset);
        menu.setFadeDegree(0.35f);
        menu.attachToActivity(this, SlidingMenu.SLIDING_CONTENT);
        menu.setMenu(R.layout.left_side_menu_layout);

        ((ImageView) bar.getCustomView().findViewById(R.id.action_menu)).setVisibility(View.VISIBLE);
        ((ImageView) bar.getCustomView().findViewById(R.id.action_menu)).setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                menu.toggle();
            }
        });

        // With a profile, logout clears it and writes empty strings for the stored pass, email and
        // isLogin preferences before opening login over a cleared stack; without one, the header
        // opens the login screen.
        if (((MyApplication) getApplicationContext()).getProfile() != null) {
            ((TextView) menu.findViewById(R.id.menu_profile_name)).setText(((MyApplication) getApplicationContext()).getProfile().getName());
            ((TextView) menu.findViewById(R.id.menu_profile_credit)).setText(((MyApplication) getApplicationContext()).getProfile().getCredits() + " " + getString(R.string.credits));
            ((Button) menu.findViewById(R.id.menu_logout)).setOnClickListener(new OnClickListener() {

                @Override
                public void onClick(View v) {
                    ((MyApplication) getApplicationContext()).setProfile(null);
                    MyUtils.SavePreferences("pass", "", OrderFinalActivity.this);
                    MyUtils.SavePreferences("email", "", OrderFinalActivity.this);
                    MyUtils.SavePreferences("isLogin", "", OrderFinalActivity.this);
                    Intent intent = new Intent(OrderFinalActivity.this, LoginActivity.class);
                    intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                    intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    OrderFinalActivity.this.startActivity(intent);
                }
            });
        } else {
            ((TextView) menu.findViewById(R.id.menu_profile_name)).setText(getString(R.string.no_profile_name));
            ((TextView) menu.findViewById(R.id.menu_profile_credit)).setText("");
            ((TextView) menu.findViewById(R.id.menu_profile_credit)).setVisibility(View.GONE);
            ((Button) findViewById(R.id.menu_logout)).setVisibility(View.GONE);
            ((RelativeLayout) findViewById(R.id.linearLayout1)).setOnClickListener(new OnClickListener() {

                @Override
                public void onClick(View v) {
                    Intent i = new Intent(OrderFinalActivity.this, LoginActivity.class);
                    startActivity(i);
                }
            });
        }

        final ListView LeftSideMenu = (ListView) menu.getMenu().findViewById(R.id.menu_category);
        LeftSideMenu.setOnItemClickListener(new OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                ((MyApplication) getApplicationContext()).setSelectedCategory(((LeftSideMenuAdapter) LeftSideMenu.getAdapter()).getItem(position));
                Intent i = new Intent(OrderFinalActivity.this, MainActivity.class);
                i.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                OrderFinalActivity.this.startActivity(i);
            }
        });

        // Same two-step load as MainActivity: categories fill the menu, then the "58-red" icon
        // from "categories/all-icon" is given to the first category.
        MyUtils.GetCategory(new MyAsyncLisener() {

            @Override
            public void onComplete(JSONObject data) {
                try {
                    final PepaCategories[] Categorie = PepaCategories.DecodeJSONArray(data.getJSONArray("data"));
                    JSONObject main = new JSONObject();

                    leftSideMenuAdapter = new LeftSideMenuAdapter(OrderFinalActivity.this, Categorie);
                    LeftSideMenu.setAdapter(leftSideMenuAdapter);
                    try {
                        MyHttpClient.post(OrderFinalActivity.this, "categories/all-icon", main, new MyAsyncLisener() {

                            @Override
                            public void onComplete(JSONObject data) {
                                JSONObject icons = data.optJSONObject("data");
                                if (icons != null) {
                                    PepaIcon icon = new PepaIcon();
                                    try {
                                        icon.setRedBig(icons.getString("58-red"));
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

        //zde pošli do google tag manageru že uživatel dokončil obědnávku
        int countVoucher = getIntent().getIntExtra("count",1);
        // Voucher count comes from the "count" extra, 1 if missing; the event uses the offer last
        // stored in MyApplication.
        PepaOffer offer = ((MyApplication) getApplicationContext()).getActualPepaOffer();
        // Values are sent as strings: title, two empty fields, unit price, currency, count,
        // variable symbol and total; e.g. amount 200 and count 3 give a total of "600".
        MyUtils.tagManagerPushEventOrderFinished(
                this,
                offer.getTitle(),
                "",
                "",
                String.valueOf(offer.getPrice().getAmount()),
                offer.getPrice().getCurrency(),
                String.valueOf(countVoucher),
                String.valueOf(variableSymbol),
                String.valueOf(offer.getPrice().getAmount() * countVoucher),
                ""
            );
    }

    /**
     * super is not called, so the user leaves only through the end button or the menu.
     */
    @Override
    public void onBackPressed() {
        // back navigation is disabled on this screen
    }

    @Override
    protected void onResume() {
        super.onResume();
    }
}
