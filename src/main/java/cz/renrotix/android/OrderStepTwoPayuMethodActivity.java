/*
 * Lets the customer pick one PayU payment method between the second and third order steps. The
 * choices are built from two parallel string arrays into PepaPayuMethod rows. Tapping a row marks
 * it in the adapter and stores its index in selected. Continue saves that index in the
 * application's order history and starts OrderStepThreeActivity with the forwarded cart extras,
 * the step counter plus one, and the chosen method's key as "payu". On resume, an index already
 * stored in the history is reapplied, so the screen shows the earlier choice again.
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

import cz.renrotix.adapters.PepaPayuAdapter;
import cz.renrotix.classes.PepaPayuMethod;
import cz.renrotix.tools.MyApplication;
import cz.renrotix.tools.MyUtils;
import cz.renrotix.view.RobotoTextView;

import java.util.ArrayList;
import java.util.List;

/**
 * Výběr platební metody PayU (volba 0 druhého kroku) před třetím krokem objednávky.
 */
public class OrderStepTwoPayuMethodActivity extends BaseActivity {

    //bary
    ActionBar bar;
    //promene
    PepaPayuAdapter adapter;
    /**
     * Filled once in onCreate. selected indexes into this list when Continue builds the "payu"
     * extra.
     */
    List<PepaPayuMethod> methods = new ArrayList<PepaPayuMethod>();
    /**
     * Index of the chosen row; 0 until a row is tapped, as the adapter shows row 0 checked.
     */
    int selected = 0;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_order_step_two_payu_method);


        if(!MyApplication.restart(OrderStepTwoPayuMethodActivity.this)) {

            bar = MyUtils.setActionBar(this);
            // Step number shown at the right of the action bar, as "2." for a counter of 2. It
            // defaults to 1.
            final int counter = getIntent().getIntExtra("counter",1);

            ((RobotoTextView) bar.getCustomView().findViewById(R.id.action_main_text)).setText(R.string.order_text_action_bar);
            ((RobotoTextView) bar.getCustomView().findViewById(R.id.action_right_text)).setText(counter + ".");
            ((RobotoTextView) bar.getCustomView().findViewById(R.id.action_right_text)).setVisibility(View.VISIBLE);
            ((ImageView) bar.getCustomView().findViewById(R.id.action_back)).setVisibility(View.VISIBLE);
            ((ImageView) bar.getCustomView().findViewById(R.id.action_back)).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    OrderStepTwoPayuMethodActivity.this.finish();
                }
            });

            // These extras are forwarded unchanged to the third step. Missing ones default to 0,
            // or to null for items.
            final Integer cartId = getIntent().getIntExtra("cart_id",0);
            final String items = getIntent().getStringExtra("items");
            final int credits = getIntent().getIntExtra("credits",0);
            final int count = getIntent().getIntExtra("count",0);
            final int type = getIntent().getIntExtra("type",0);

            String[] keys = getResources().getStringArray(R.array.payu_method_keys);
            String[] names = getResources().getStringArray(R.array.payu_method_names);
            // Keys and names are paired by index, so names must have at least as many entries as
            // keys, or names[i] throws.
            for (int i = 0; i < keys.length; i++) {
                methods.add(new PepaPayuMethod(keys[i], names[i]));
            }

            adapter = new PepaPayuAdapter(this, R.layout.variant_item, methods);
            ((ListView) findViewById(R.id.payu_list)).setAdapter(adapter);
            ((ListView) findViewById(R.id.payu_list)).setOnItemClickListener(new AdapterView.OnItemClickListener() {
                @Override
                public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                    // clickOn updates the adapter's check mark. selected keeps the same index for
                    // Continue and the history.
                    adapter.clickOn(position);
                    selected = position;
                }
            });

            ((Button) findViewById(R.id.continue_button)).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    ((MyApplication) getApplicationContext()).getHistorii().setTypePayU(selected);
                    // If no row was tapped and nothing was restored, selected is still 0, so the
                    // first method's key is sent.
                    OrderStepTwoPayuMethodActivity.this.startActivity(new Intent(OrderStepTwoPayuMethodActivity.this, OrderStepThreeActivity.class)
                            .putExtra("cart_id", cartId).putExtra("items", items).
                                    putExtra("count",count).putExtra("credits",credits).putExtra("type",type).putExtra("counter",counter+1)
                            .putExtra("payu", methods.get(selected).getKey()));
                }
            });
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Same guard as in onCreate, which is the only place adapter is created.
        if(!MyApplication.restart(OrderStepTwoPayuMethodActivity.this)) {
            // -1 in the history means no PayU method was chosen yet.
            if (((MyApplication) getApplicationContext()).getHistorii().getTypePayU() != -1) {
                // The stored index is reapplied to both the field and the adapter. For example, a
                // stored 2 checks the third row and sends its key on Continue.
                selected = ((MyApplication) getApplicationContext()).getHistorii().getTypePayU();
                adapter.clickOn(selected);
            }
        }
    }
}
