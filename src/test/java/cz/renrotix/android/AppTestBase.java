package cz.renrotix.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import cz.renrotix.shopserver.ShopServer;

import java.util.function.BooleanSupplier;

import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;

/**
 * Shared steps of the tests: the shop server replacement (started before MyHttpClient reads its
 * address), the app's start through LoginActivity, waiting for the HTTP thread, and the screen
 * that an activity starts next.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTestBase {
	static {
		ShopServer.start();
	}

	/** Idles the main looper until the condition holds (the HTTP thread posts its answers there). */
	static void waitFor(BooleanSupplier done) {
		long end = System.currentTimeMillis() + 15000;
		while (true) {
			ShadowLooper.idleMainLooper();
			if (done.getAsBoolean())
				return;
			if (System.currentTimeMillis() > end)
				throw new AssertionError("timed out");
			try {
				Thread.sleep(20);
			} catch (InterruptedException e) {
				throw new AssertionError(e);
			}
		}
	}

	/** The app's start: the launcher screen, which also lets the other screens past MyApplication.restart. */
	static LoginActivity start() {
		return Robolectric.buildActivity(LoginActivity.class).setup().get();
	}

	/** Fills in and sends the login form of a new start. */
	static LoginActivity submit(String email, String password) {
		LoginActivity login = start();
		((EditText) login.findViewById(R.id.email_address)).setText(email);
		((EditText) login.findViewById(R.id.password)).setText(password);
		login.findViewById(R.id.login_button).performClick();
		return login;
	}

	/** Logs in through the login form and returns the main screen it opens. */
	static MainActivity login(String email, String password) {
		return next(submit(email, password), MainActivity.class);
	}

	/** Continues without login and returns the main screen it opens. */
	static MainActivity guest() {
		LoginActivity login = start();
		login.findViewById(R.id.begin_without_login).performClick();
		return next(login, MainActivity.class);
	}

	/** Waits until the activity starts another one, checks its class and builds it with that intent. */
	static <T extends Activity> T next(Activity from, Class<T> type) {
		Intent intent = nextIntent(from);
		assertEquals(type.getName(), intent.getComponent().getClassName());
		return Robolectric.buildActivity(type, intent).setup().get();
	}

	static Intent nextIntent(Activity from) {
		Intent[] found = new Intent[1];
		waitFor(() -> (found[0] = shadowOf(from).getNextStartedActivity()) != null);
		return found[0];
	}

	/** True when a shown TextView of the activity's window (AppMsg messages included) has this text. */
	static boolean shows(Activity activity, String text) {
		ShadowLooper.idleMainLooper();
		return find(activity.getWindow().getDecorView(), text);
	}

	static void waitShows(Activity activity, String text) {
		waitFor(() -> shows(activity, text));
	}

	private static boolean find(View view, String text) {
		if (view.getVisibility() != View.VISIBLE)
			return false;
		if (view instanceof TextView && ((TextView) view).getText().toString().contains(text))
			return true;
		if (view instanceof ViewGroup)
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++)
				if (find(((ViewGroup) view).getChildAt(i), text))
					return true;
		return false;
	}

	static String text(Activity activity, int id) {
		View view = activity.findViewById(id);
		assertNotNull(view);
		return ((TextView) view).getText().toString();
	}
}
