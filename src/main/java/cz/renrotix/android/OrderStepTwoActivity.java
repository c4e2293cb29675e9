/*
 * Second order step: the user picks one of three payment options with check boxes, sees the amount
 * to pay, and the cart data from step one is forwarded. setOption checks only the chosen box and
 * stores its index in option. Continue records option in the application's history and uses it to
 * choose the next screen. onResume reselects an option saved in history when the user returns.
 */
package cz.renrotix.android;

import android.app.ActionBar;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import cz.renrotix.tools.MyApplication;
import cz.renrotix.tools.MyUtils;
import cz.renrotix.view.RobotoTextView;
import cz.renrotix.view.RobotoTextViewBold;

public class OrderStepTwoActivity extends BaseActivity{


    //bary
    ActionBar bar;
    //promene
    int option = 2;
    /**
     * Filled in onCreate in option order, so a box's index equals its option value 0, 1 or 2.
     */
    CheckBox[] boxes ;

    /**
     * Checks box i and unchecks all others. An index outside 0 to 2 leaves every box unchecked but
     * is still stored in option.
     */
    void setOption(int i){
        for(int j = 0; j < boxes.length; j++){
            boxes[j].setChecked(j == i);
        }
        option = i;
    }

    /**
     * Each row layout and its check box map to the same option index, so a tap anywhere on a row
     * selects that option.
     */
    View.OnClickListener clickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            switch (v.getId()){
                case (R.id.relativeLayout1):
                case (R.id.checkbox_one):
                    setOption(0);
                    break;
                case (R.id.relativeLayout2):
                case (R.id.checkbox_two):
                    setOption(1);
                    break;
                case (R.id.relativeLayout3):
                case (R.id.checkbox_three):
                    setOption(2);
                    break;
            }
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_order_step_two);


        // All setup runs only when MyApplication.restart returns false, the same gate as step one.
        if(!MyApplication.restart(OrderStepTwoActivity.this)) {

            bar = MyUtils.setActionBar(this);
            boxes = new CheckBox[]{(CheckBox) findViewById(R.id.checkbox_one), (CheckBox) findViewById(R.id.checkbox_two),
                    (CheckBox) findViewById(R.id.checkbox_three)};

            ((RobotoTextView) bar.getCustomView().findViewById(R.id.action_main_text)).setText(R.string.order_text_action_bar);
            ((RobotoTextView) bar.getCustomView().findViewById(R.id.action_right_text)).setText(getIntent().getIntExtra("counter",1) + ".");
            ((RobotoTextView)bar.getCustomView().findViewById(R.id.action_right_text)).setVisibility(View.VISIBLE);
            ((ImageView) bar.getCustomView().findViewById(R.id.action_back)).setVisibility(View.VISIBLE);
            ((ImageView) bar.getCustomView().findViewById(R.id.action_back)).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    OrderStepTwoActivity.this.finish();
                }
            });

            findViewById(R.id.checkbox_one).setOnClickListener(clickListener);
            findViewById(R.id.checkbox_two).setOnClickListener(clickListener);
            findViewById(R.id.checkbox_three).setOnClickListener(clickListener);
            ((RelativeLayout) findViewById(R.id.relativeLayout1)).setOnClickListener(clickListener);
            ((RelativeLayout) findViewById(R.id.relativeLayout2)).setOnClickListener(clickListener);
            ((RelativeLayout) findViewById(R.id.relativeLayout3)).setOnClickListener(clickListener);

            // Cart data forwarded from step one. A missing extra yields 0, or null for items.
            final Integer cartId = getIntent().getIntExtra("cart_id",0);
            final String items = getIntent().getStringExtra("items");
            final int credits = getIntent().getIntExtra("credits",0);
            final int count = getIntent().getIntExtra("count",0);


            // The unit price comes from the current variant when one is set, otherwise from the
            // offer. The total is truncated, credits are subtracted and the result is never below
            // 0. For example, 2 × 149.9 = 299.8 is shown as 299, minus 50 credits gives 249.
            Double add = 0.0;
            String cur;
            if(((MyApplication)getApplicationContext()).getActualVariant() != null) {
                add = ((MyApplication) getApplicationContext()).getActualVariant().getPrice().getAmount();
                cur = ((MyApplication) getApplicationContext()).getActualVariant().getPrice().getCurrency();
            }
            else{
                add = ((MyApplication) getApplicationContext()).getActualPepaOffer().getPrice().getAmount();
                cur = ((MyApplication) getApplicationContext()).getActualPepaOffer().getPrice().getCurrency();
            }

            ((RobotoTextViewBold)findViewById(R.id.price_count)).setText(Math.max(0, ((int) ((count*add)) - credits))+ " " + cur);

            ((Button) findViewById(R.id.continue_button)).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    ((MyApplication)getApplicationContext()).getHistorii().setTypePayment(option);
                    // Option 0 opens OrderStepTwoPayuMethodActivity and any other value opens
                    // OrderStepThreeActivity. Both get the same cart extras plus the option as
                    // type and the step number plus one. The option is saved to history just
                    // before, so returning here restores it.
                    if(option == 0){
                        OrderStepTwoActivity.this.startActivity(new Intent(OrderStepTwoActivity.this, OrderStepTwoPayuMethodActivity.class)
                                .putExtra("cart_id", cartId).putExtra("items", items).
                                        putExtra("count",count).putExtra("credits",credits).putExtra("type",option).putExtra("counter",getIntent().getIntExtra("counter",1)+1));
                    }
                    else {
                        OrderStepTwoActivity.this.startActivity(new Intent(OrderStepTwoActivity.this,OrderStepThreeActivity.class)
                                .putExtra("cart_id", cartId).putExtra("items", items).
                                        putExtra("count",count).putExtra("credits",credits).putExtra("type",option).putExtra("counter",getIntent().getIntExtra("counter",1)+1));
                    }
                }
            });

        }


    }

    @Override
    protected void onResume() {
        super.onResume();
        if(!MyApplication.restart(OrderStepTwoActivity.this)) {
            // A stored value of -1 means no option was saved, and option keeps its current value.
            // Any other value is passed to setOption, which checks the matching box.
            if (((MyApplication) getApplicationContext()).getHistorii().getTypePayment() != -1) {
                setOption(((MyApplication) getApplicationContext()).getHistorii().getTypePayment());
            }
        }
    }
}
