/*
 * Lets the customer choose one variant of the current offer before the first order step. Each
 * variant's value flag holds the selection state. A tap sets the flag on the tapped row and clears
 * it on every other row. Continue stores the flagged variant as the application's actual variant,
 * then starts OrderStepOneActivity with type 1 and the next step number.
 */
package cz.renrotix.android;

import android.app.ActionBar;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ListView;

import cz.renrotix.adapters.PepaVariantsAdapter;
import cz.renrotix.classes.PepaVariant;
import cz.renrotix.tools.MyApplication;
import cz.renrotix.tools.MyUtils;
import cz.renrotix.view.RobotoTextView;

/**
 * Výběr varianty nabídky před prvním krokem objednávky.
 */
public class OrderStepVariantsActivity extends BaseActivity {

    //bary
    ActionBar bar;
    //promene
    PepaVariantsAdapter adapter;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_order_step_variants);


        if(!MyApplication.restart(OrderStepVariantsActivity.this)) {

            bar = MyUtils.setActionBar(this);
            // Step number shown in the action bar as "n.". The next screen receives n + 1.
            final int counter = getIntent().getIntExtra("counter",1);

            ((RobotoTextView) bar.getCustomView().findViewById(R.id.action_main_text)).setText(R.string.order_text_action_bar);
            ((RobotoTextView) bar.getCustomView().findViewById(R.id.action_right_text)).setText(counter + ".");
            ((RobotoTextView) bar.getCustomView().findViewById(R.id.action_right_text)).setVisibility(View.VISIBLE);
            ((ImageView) bar.getCustomView().findViewById(R.id.action_back)).setVisibility(View.VISIBLE);
            ((ImageView) bar.getCustomView().findViewById(R.id.action_back)).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    OrderStepVariantsActivity.this.finish();
                }
            });

            // Rows come from the current offer's variant list, and the tap and Continue handlers
            // read them back through adapter.getItem.
            adapter = new PepaVariantsAdapter(this, R.layout.variant_item, ((MyApplication) getApplicationContext()).getActualPepaOffer().getVariants());
            ((ListView) findViewById(R.id.variant_list)).setAdapter(adapter);
            ((ListView) findViewById(R.id.variant_list)).setOnItemClickListener(new AdapterView.OnItemClickListener() {
                @Override
                public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                    // After a tap exactly one flag is true. For example, tapping row 1 of 3 leaves
                    // the flags false, true, false.
                    for (int i = 0; i < adapter.getCount(); i++) {
                        adapter.getItem(i).setValue(i == position);
                    }
                    // Only the items' flags changed, not the list, so the views must be told to
                    // redraw.
                    adapter.notifyDataSetChanged();
                }
            });

            ((Button) findViewById(R.id.continue_button)).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // If no flag is set, setActualVariant is not called and the previously stored
                    // variant stays. If several were set, the last one wins.
                    for (int i = 0; i < adapter.getCount(); i++) {
                        if (adapter.getItem(i).getValue()) {
                            ((MyApplication) getApplicationContext()).setActualVariant(adapter.getItem(i));
                        }
                    }
                    // The first step starts with type 1 and the incremented counter whether or not
                    // a variant was flagged.
                    OrderStepVariantsActivity.this.startActivity(new Intent(OrderStepVariantsActivity.this, OrderStepOneActivity.class)
                            .putExtra("type", 1).putExtra("counter", counter + 1));
                }
            });
        }
    }
}
