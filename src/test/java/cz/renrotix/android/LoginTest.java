/*
 * Drives the login screen through login with e-mail and password, the form's validation messages
 * and the saved login on the next start. It also covers the forgotten password, Facebook login
 * through a static access token, the guest start and the data-layer events. Each case starts a
 * fresh login screen and, where a screen follows, builds it from the intent the login screen
 * started. The accounts and their answers come from the local shop server.
 */
package cz.renrotix.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.EditText;

import com.google.android.gms.tagmanager.DataLayer;
import com.google.android.gms.tagmanager.TagManager;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.sromku.simple.fb.SimpleFacebook;

import cz.renrotix.tools.MyApplication;

import java.time.Duration;

import org.junit.After;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

public class LoginTest extends AppTestBase {

	@After
	public void forgetFacebook() {
		// The token is static, so without this reset a token set in facebookLogin would carry over
		// to later tests.
		SimpleFacebook.setAccessToken(null);
	}

	static LoginActivity clickWith(int id, String email) {
		LoginActivity login = start();
		((EditText) login.findViewById(R.id.email_address)).setText(email);
		login.findViewById(id).performClick();
		// Advances the main looper's clock by 25 ms, so work the click posts with a short delay
		// runs before the caller looks.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(25));
		return login;
	}

	@Test
	public void launcherIsLoginAndImageLoaderIsReady() {
		Context context = RuntimeEnvironment.getApplication();
		Intent launch = context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
		// The manifest's launcher is the login screen, and the application object is
		// MyApplication, whose start has already set up the image loader.
		assertEquals(LoginActivity.class.getName(), launch.getComponent().getClassName());
		assertTrue(context instanceof MyApplication);
		assertTrue(ImageLoader.getInstance().isInited());
	}

	@Test
	public void logsInWithEmailAndPassword() {
		MainActivity main = login("jana.novakova@example.cz", "heslo123");
		assertEquals("Jana Nováková", text(main, R.id.menu_profile_name));
		assertEquals("120 " + main.getString(R.string.credits), text(main, R.id.menu_profile_credit));
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(main);
		assertEquals("jana.novakova@example.cz", prefs.getString("email", ""));
		// The saved password is not the typed text but this exact stored string.
		assertEquals("70d9e94e968904f3c22de7d97f170174443f586e", prefs.getString("pass", ""));
		// The flag is saved as the string "true", not as a boolean preference.
		assertEquals("true", prefs.getString("isLogin", ""));
	}

	@Test
	public void emptyEmailShowsMessage() {
		LoginActivity login = start();
		login.findViewById(R.id.login_button).performClick();
		// With both fields empty, the empty e-mail is the message that shows.
		waitShows(login, login.getString(R.string.empty_email));
	}

	@Test
	public void invalidFormShowsMessages() {
		// Each submit starts a new login screen, so every message is checked on its own screen: a
		// malformed address, an empty password, then wrong credentials.
		LoginActivity login = submit("jana.novakova@", "heslo123");
		waitShows(login, login.getString(R.string.wrong_email));
		login = submit("jana.novakova@example.cz", "");
		waitShows(login, login.getString(R.string.empty_password));
		login = submit("jana.novakova@example.cz", "heslo124");
		waitShows(login, login.getString(R.string.wrong_login));
	}

	@Test
	public void savedLoginLogsInOnNextStart() {
		login("lucie.dvorakova@example.cz", "kocka789");
		MyApplication app = (MyApplication) RuntimeEnvironment.getApplication();
		// With the profile and token gone from the application, only the saved preferences can log
		// in on the next start.
		app.setProfile(null);
		app.setAuthToken(null);
		// A plain start then opens the main screen by itself, with the saved account's name.
		MainActivity main = next(start(), MainActivity.class);
		assertEquals("Lucie Dvořáková", text(main, R.id.menu_profile_name));
	}

	@Test
	public void forgottenPasswordMessages() {
		// An empty address, an unknown one and a registered one give three different messages.
		LoginActivity login = clickWith(R.id.lost_password, "");
		waitShows(login, login.getString(R.string.empty_email));
		login = clickWith(R.id.lost_password, "nikdo@example.cz");
		waitShows(login, login.getString(R.string.non_registred));
		login = clickWith(R.id.lost_password, "petr.svoboda@example.cz");
		waitShows(login, login.getString(R.string.send_password_to_email));
	}

	@Test
	public void facebookLogin() {
		// Without an access token the Facebook login fails with a dialog naming Facebook.
		clickWith(R.id.login_fb_button, "");
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		assertTrue(dialog.isShowing());
		assertEquals("Přihlášení přes Facebook se nezdařilo", shadowOf(dialog).getTitle().toString());
		assertTrue(shadowOf(dialog).getMessage().toString().contains("Facebook"));
		// An unknown token gives the not-registered message; a known one opens the main screen
		// with its account's name.
		SimpleFacebook.setAccessToken("fb-token-neznamy");
		LoginActivity login = clickWith(R.id.login_fb_button, "");
		waitShows(login, login.getString(R.string.non_registred_fb));
		SimpleFacebook.setAccessToken("fb-token-jana");
		MainActivity main = next(clickWith(R.id.login_fb_button, ""), MainActivity.class);
		assertEquals("Jana Nováková", text(main, R.id.menu_profile_name));
	}

	@Test
	public void beginsWithoutLoginAsGuest() {
		MainActivity main = guest();
		// A guest gets the placeholder name and no logout row.
		assertEquals(main.getString(R.string.no_profile_name), text(main, R.id.menu_profile_name));
		assertEquals(View.GONE, main.findViewById(R.id.menu_logout).getVisibility());
	}

	@Test
	public void pushesOpenScreenAndLoginEvents() {
		DataLayer layer = TagManager.getInstance(RuntimeEnvironment.getApplication()).getDataLayer();
		// Clears the three keys first, so values pushed by earlier tests cannot satisfy the
		// assertions below.
		layer.push(DataLayer.mapOf("event", null, "screenName", null, "customerId", null));
		LoginActivity login = submit("petr.svoboda@example.cz", "tajne456");
		// Right after the click, the last event is still the login screen's openScreen; the login
		// event follows once the server answers, which nextIntent waits for.
		assertEquals("openScreen", layer.get("event"));
		assertEquals("LoginActivity", layer.get("screenName"));
		Intent intent = nextIntent(login);
		assertEquals("login", layer.get("event"));
		// The customer id is pushed as a Long, so it must be compared with 102L.
		assertEquals(102L, layer.get("customerId"));
		// Building the main screen pushes its own openScreen event over the login event.
		Robolectric.buildActivity(MainActivity.class, intent).setup();
		assertEquals("openScreen", layer.get("event"));
		assertEquals("MainActivity", layer.get("screenName"));
	}
}
