/*
 * Logs a user in, opens the profile from the menu header, and checks the name, email and zero
 * credits shown. It then logs out, expects the login screen, and checks that the stored login
 * preferences read empty.
 */
package cz.renrotix.android;

import static org.junit.Assert.assertEquals;

import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import org.junit.Test;

public class ProfileTest extends AppTestBase {

	@Test
	public void menuHeaderOpensProfileAndLogoutClearsLogin() {
		MainActivity main = login("petr.svoboda@example.cz", "tajne456");
		main.findViewById(R.id.linearLayout1).performClick();
		ProfileActivity profile = next(main, ProfileActivity.class);
		assertEquals("Petr Svoboda", text(profile, R.id.profile_name));
		assertEquals("petr.svoboda@example.cz", text(profile, R.id.profile_email));
		assertEquals("0 " + main.getString(R.string.credits), text(profile, R.id.profile_credits));
		main.findViewById(R.id.menu_logout).performClick();
		next(main, LoginActivity.class);
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(main);
		// A removed key and a key set to empty both pass, since the default given is also empty.
		for (String key : new String[] {"pass", "email", "isLogin"})
			assertEquals("", prefs.getString(key, ""));
	}
}
