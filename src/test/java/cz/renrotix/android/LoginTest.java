package cz.renrotix.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.widget.EditText;

import org.junit.Test;

public class LoginTest extends AppTestBase {

	@Test
	public void logsInWithEmailAndPassword() {
		MainActivity main = login("jana.novakova@example.cz", "heslo123");
		assertEquals("Jana Nováková", text(main, R.id.menu_profile_name));
		assertEquals("120 " + main.getString(R.string.credits), text(main, R.id.menu_profile_credit));
	}

	@Test
	public void emptyEmailShowsMessage() {
		LoginActivity login = start();
		login.findViewById(R.id.login_button).performClick();
		waitShows(login, login.getString(R.string.empty_email));
	}
}
