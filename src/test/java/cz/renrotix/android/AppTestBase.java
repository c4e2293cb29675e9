package cz.renrotix.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import cz.renrotix.shopserver.ShopServer;

import java.util.HashMap;
import java.util.Map;
import java.util.function.BooleanSupplier;

import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;

/**
 * Shared steps of the tests: the shop server replacement (started before MyHttpClient reads its
 * address), the app's start through LoginActivity, waiting for the HTTP thread, and the screen
 * that an activity starts next.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTestBase {
	static {
		// This is a static block, so it runs once when the class loads, before any test of any
		// subclass builds an activity.
		ShopServer.start();
	}

	/** Idles the main looper until the condition holds (the HTTP thread posts its answers there). */
	static void waitFor(BooleanSupplier done) {
		// Fails 15 s after the first call. The 20 ms sleeps give the HTTP thread real time to
		// answer.
		long end = System.currentTimeMillis() + 15000;
		while (true) {
			// Idles before each check, so answers posted since the last round run before the
			// condition is read.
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
		// The answer comes on the HTTP thread. Callers wait for it with next, nextIntent or
		// waitShows.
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
		// A one-element array lets the lambda keep the intent. getNextStartedActivity takes the
		// intent off the queue, so each started activity is returned once.
		waitFor(() -> (found[0] = shadowOf(from).getNextStartedActivity()) != null);
		return found[0];
	}

	/**
	 * Per screen, the texts of the views that it added to its content since it was created: an
	 * AppMsg message is one, and it hides again after a while, which one idling of the looper can
	 * run past while animations advance the clock.
	 */
	static final Map<Activity, StringBuilder> added = new HashMap<>();

	@Before
	public void keepAddedTexts() {
		// The map is static and shared by every test, so screens of an earlier test are dropped
		// here.
		added.clear();
		RuntimeEnvironment.getApplication().registerActivityLifecycleCallbacks(new Application.ActivityLifecycleCallbacks() {
			@Override
			public void onActivityPostCreated(Activity activity, Bundle state) {
				StringBuilder texts = new StringBuilder();
				added.put(activity, texts);
				((ViewGroup) activity.findViewById(android.R.id.content)).setOnHierarchyChangeListener(new ViewGroup.OnHierarchyChangeListener() {
					@Override
					public void onChildViewAdded(View parent, View child) {
						// Texts are recorded at the moment a view is added, so a message that
						// hides or is removed later still counts.
						texts.append(texts(child));
					}

					@Override
					public void onChildViewRemoved(View parent, View child) {
					}
				});
			}

			@Override
			public void onActivityCreated(Activity activity, Bundle state) {
			}

			@Override
			public void onActivityStarted(Activity activity) {
			}

			@Override
			public void onActivityResumed(Activity activity) {
			}

			@Override
			public void onActivityPaused(Activity activity) {
			}

			@Override
			public void onActivityStopped(Activity activity) {
			}

			@Override
			public void onActivitySaveInstanceState(Activity activity, Bundle state) {
			}

			@Override
			public void onActivityDestroyed(Activity activity) {
			}
		});
	}

	/** True when a shown TextView of the activity's window (AppMsg messages included) has this text. */
	static boolean shows(Activity activity, String text) {
		ShadowLooper.idleMainLooper();
		// contains matches a substring, so a text is also found inside a longer one or across the
		// lines of neighbouring views.
		return texts(activity.getWindow().getDecorView()).contains(text);
	}

	/** Waits until the activity shows this text, or has shown it in a message that it added since. */
	static void waitShows(Activity activity, String text) {
		waitFor(() -> shows(activity, text) || added.get(activity).indexOf(text) >= 0);
	}

	/** The texts of the shown TextViews in the view, one a line. */
	private static String texts(View view) {
		String texts = "";
		if (view.getVisibility() != View.VISIBLE)
			return texts;
		if (view instanceof TextView)
			texts += ((TextView) view).getText() + "\n";
		if (view instanceof ViewGroup)
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++)
				texts += texts(((ViewGroup) view).getChildAt(i));
		return texts;
	}

	static String text(Activity activity, int id) {
		View view = activity.findViewById(id);
		assertNotNull(view);
		return ((TextView) view).getText().toString();
	}
}
