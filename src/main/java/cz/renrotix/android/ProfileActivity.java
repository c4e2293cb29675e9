/*
 * Shows the logged-in customer's name, email, phone, address and credits, taken from the profile
 * kept in the application, with a back button in the action bar. A static logout, callable with
 * any activity, blanks the three stored login preferences and opens the login screen.
 */
package cz.renrotix.android;

import android.app.ActionBar;
import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;

import cz.renrotix.classes.PepaProfile;
import cz.renrotix.tools.MyApplication;
import cz.renrotix.tools.MyUtils;
import cz.renrotix.view.RobotoTextView;

/**
 * Profil přihlášeného zákazníka.
 */
public class ProfileActivity extends BaseActivity {

    //bary
    ActionBar bar;

    /**
     * Clears the saved login and opens the login screen with the back stack cleared, as
     * OrderFinalActivity's logout does.
     */
    public static void logout(Activity ac) {
        // Values are overwritten with empty strings rather than removed. LoadPreferences also
        // returns "" for a missing key, so readers see the same value either way.
        MyUtils.SavePreferences("pass", "", ac);
        MyUtils.SavePreferences("email", "", ac);
        MyUtils.SavePreferences("isLogin", "", ac);
        Intent intent = new Intent(ac, LoginActivity.class);
        // CLEAR_TOP removes any activities above an existing login screen in the task.
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        ac.startActivity(intent);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_profile);


        if(!MyApplication.restart(ProfileActivity.this)) {

            bar = MyUtils.setActionBar(this);

            ((ImageView) bar.getCustomView().findViewById(R.id.action_back)).setVisibility(View.VISIBLE);
            ((ImageView) bar.getCustomView().findViewById(R.id.action_back)).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    ProfileActivity.this.finish();
                }
            });

            // The profile is read once here, so later changes to it in the application do not
            // refresh this screen.
            PepaProfile profile = ((MyApplication) getApplicationContext()).getProfile();
            ((RobotoTextView) findViewById(R.id.profile_name)).setText(profile.getName());
            ((RobotoTextView) findViewById(R.id.profile_email)).setText(profile.getEmail());
            ((RobotoTextView) findViewById(R.id.profile_telephone)).setText(profile.getTelephone());
            ((RobotoTextView) findViewById(R.id.profile_address)).setText(profile.getAddress().getStreet() + ", "
                    + profile.getAddress().getZip() + " " + profile.getAddress().getCity());
            ((RobotoTextView) findViewById(R.id.profile_credits)).setText(profile.getCredits() + " " + getString(R.string.credits));
        }
    }
}
