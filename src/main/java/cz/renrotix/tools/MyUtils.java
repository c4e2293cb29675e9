/*
 * Static helpers shared by the screens. Server requests go through the private post wrapper to
 * MyHttpClient with a JSON body, and the answer reaches the given listener. GetDeliveryOption and
 * getUser parse the answer with Gson before calling back. Progress dialogs are tracked in one
 * static list, so any screen can ask whether one is showing or dismiss all of them, and
 * showProgressBar adds a timer that closes its dialog after twenty seconds. The rest covers alerts
 * and messages, image loading, string preferences, the timestamp-and-hash object, Tag Manager
 * events and the WebView payment dialog.
 */
package cz.renrotix.tools;

import android.app.ActionBar;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.location.Location;
import android.location.LocationManager;
import android.preference.PreferenceManager;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ImageView;

import com.devspark.appmsg.AppMsg;
import com.google.android.gms.tagmanager.DataLayer;
import com.google.android.gms.tagmanager.TagManager;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.assist.FailReason;
import com.nostra13.universalimageloader.core.listener.SimpleImageLoadingListener;

import cz.renrotix.android.FilterActivity;
import cz.renrotix.android.OrderFinalActivity;
import cz.renrotix.android.R;
import cz.renrotix.classes.PepaDelivery;
import cz.renrotix.classes.PepaProfile;
import cz.renrotix.enums.Tags;
import cz.renrotix.interfaces.MyAsyncLisener;
import cz.renrotix.interfaces.MyOnRefreshLisener;
import cz.renrotix.interfaces.MyResultInterface;
import cz.renrotix.view.MyImageView;

import java.io.UnsupportedEncodingException;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Shared helpers of the screens: server requests, progress bars, messages, images, preferences
 * and analytics.
 */
public class MyUtils {

	/**
	 * The shop returns the payment dialog's WebView to a URL with this path once the order is
	 * paid.
	 */
	private static final String PAYMENT_RETURN_PATH = "/order-finished";

	/**
	 * Milliseconds, so a timed progress bar closes after 20 seconds.
	 */
	private static final long PROGRESS_TIMEOUT = 20000;

	/**
	 * Shared by all activities. Dialogs are added when shown and removed on timeout or by
	 * dissmisAllProgressBars.
	 */
	private static final List<ProgressDialog> progressBars = new ArrayList<ProgressDialog>();

	/**
	 * Set by GetItems when a distance filter applies but no location is known.
	 */
	private static boolean message = false;

	/**
	 * Reads and clears the flag, like FilterActivity.showMessage.
	 */
	public static boolean showMessage() {
		// Reading resets the flag, so each missing-location case is reported only once.
		boolean result = message;
		message = false;
		return result;
	}

	public static ActionBar setActionBar(Activity activity) {
		ActionBar bar = activity.getActionBar();
		// Custom view only, so the system title and icon are not shown.
		bar.setDisplayOptions(ActionBar.DISPLAY_SHOW_CUSTOM);
		bar.setCustomView(R.layout.action_bar);
		// These views all start hidden. Each screen turns on only the ones it needs, as the
		// activities do with the back button.
		for (int id : new int[] { R.id.action_menu, R.id.action_back, R.id.action_search, R.id.action_filter,
				R.id.action_right_text, R.id.search })
			bar.getCustomView().findViewById(id).setVisibility(View.GONE);
		return bar;
	}

	/**
	 * MyHttpClient.post declares an encoding exception that UTF-8 never throws.
	 */
	private static void post(Activity activity, String url, JSONObject params, MyAsyncLisener lisener) {
		try {
			MyHttpClient.post(activity, url, params, lisener);
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
		}
	}

	public static void GetCategory(MyAsyncLisener lisener, Activity activity) {
		// The category list is requested with an empty body.
		post(activity, "categories/all", new JSONObject(), lisener);
	}

	/**
	 * The distance and the location are sent only when the filter applies and the last known
	 * location exists; the location read is kept in MyApplication (NaN when unknown).
	 */
	public static void GetItems(Activity activity, long categoryId, int position, int count, boolean filterDisable,
			String fulltext, MyAsyncLisener lisener) {
		MyApplication app = (MyApplication) activity.getApplicationContext();
		try {
			JSONObject main = new JSONObject();
			main.put("category_id", categoryId);
			main.put("position", position);
			main.put("count", count);
			main.put("sort", app.getSortBy());
			// A distance below FilterActivity.INFINITE means a limit is set. At INFINITE, or with
			// filterDisable, no location is read or sent.
			if (!filterDisable && app.getFilterDistance() < FilterActivity.INFINITE) {
				Location location = null;
				try {
					// GPS is tried first, and the network provider only when GPS has no fix. A
					// missing permission leaves location null.
					LocationManager manager = (LocationManager) activity.getSystemService(Context.LOCATION_SERVICE);
					location = manager.getLastKnownLocation(LocationManager.GPS_PROVIDER);
					if (location == null)
						location = manager.getLastKnownLocation(LocationManager.NETWORK_PROVIDER);
				} catch (SecurityException e) {
					e.printStackTrace();
				}
				// Written even when no location is found, as NaN, so a previous position is not
				// kept after a failed read.
				app.setLatitude(location == null ? Double.NaN : location.getLatitude());
				app.setLongitude(location == null ? Double.NaN : location.getLongitude());
				// Without a location the distance filter is left out of the request and message is
				// set for the screen to report.
				if (location != null) {
					main.put("distance", app.getFilterDistance());
					main.put("latitude", location.getLatitude());
					main.put("longitude", location.getLongitude());
				} else
					message = true;
			}
			// null means no full-text search, and the key is then omitted.
			if (fulltext != null)
				main.put("fulltext", fulltext);
			post(activity, "offers/list", main, lisener);
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}

	/**
	 * After a failed request the progress bars are dismissed and onDone is not called.
	 */
	public static void GetDeliveryOption(final Activity activity, int cartId,
			final MyResultInterface<List<PepaDelivery>> result) {
		try {
			JSONObject main = new JSONObject();
			main.put("cart_id", cartId);
			post(activity, "cart/delivery", main, new MyAsyncLisener() {
				@Override
				public void onComplete(JSONObject data) {
					// A failed request and an answer without a DATA array both end here. result is
					// not called, so closing the progress bars is the only visible effect.
					if (data == null || data.optJSONArray(Tags.DATA.toString()) == null) {
						dissmisAllProgressBars(activity);
						return;
					}
					// The DATA array is turned back into text so Gson can map each element to a
					// PepaDelivery. An empty array gives an empty list.
					List<PepaDelivery> options = new Gson().fromJson(data.optJSONArray(Tags.DATA.toString()).toString(),
							new TypeToken<List<PepaDelivery>>() {
							}.getType());
					result.onDone(options);
				}
			});
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}

	/**
	 * Reloads the logged-in customer's profile; refresh is called only when a new profile is
	 * stored.
	 */
	public static void getUser(Activity activity, final MyOnRefreshLisener lisener) {
		final MyApplication app = (MyApplication) activity.getApplicationContext();
		// Without an auth token no request is made and the listener is not called.
		if (app.getAuthToken() == null)
			return;
		try {
			JSONObject main = new JSONObject();
			main.put(Tags.AUTH_TOKEN.toString(), app.getAuthToken());
			post(activity, "customer/profile", main, new MyAsyncLisener() {
				@Override
				public void onComplete(JSONObject data) {
					// Failed requests and answers without a true SUCCESS flag leave the stored
					// profile unchanged.
					if (data != null && data.optBoolean(Tags.SUCCESS.toString())) {
						// The whole answer object is mapped, not a nested field, so the profile
						// fields are read from its top level.
						app.setProfile(new Gson().fromJson(data.toString(), PepaProfile.class));
						lisener.refresh();
					}
				}
			});
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}

	/**
	 * The current unix time in seconds as text, and its SHA1.
	 */
	public static JSONObject getApiAcessJSON() throws JSONException {
		// Whole seconds, e.g. 1234567 ms becomes "1234".
		String ts = String.valueOf(System.currentTimeMillis() / 1000);
		JSONObject api = new JSONObject();
		api.put("ts", ts);
		// The hash is computed over exactly the ts string stored above.
		api.put("hash", SHA1(ts));
		return api;
	}

	public static JSONObject getJSONObject(String text, Activity activity) {
		try {
			// A parse failure, such as empty or non-JSON text, shows a connection alert and
			// returns null, so callers must handle null.
			return new JSONObject(text);
		} catch (JSONException e) {
			createAppMessage(activity, "Nepodařilo se spojit se serverem. Zkontrolujte připojení k internetu.",
					AppMsg.STYLE_ALERT);
			return null;
		}
	}

	/**
	 * A progress bar that a timer dismisses after PROGRESS_TIMEOUT.
	 */
	public static void showProgressBar(final Activity activity) {
		// The dialog is already in progressBars before the timer is scheduled.
		final ProgressDialog dialog = showProgressBarNoTimeout(activity);
		// A daemon timer thread, so a pending timeout does not keep the process alive.
		Timer timer = new Timer(true);
		timer.schedule(new TimerTask() {
			@Override
			public void run() {
				// The TimerTask runs on the timer's thread, so the dismiss is posted to the UI
				// thread.
				activity.runOnUiThread(new Runnable() {
					@Override
					public void run() {
						// The dialog may already be dismissed or its window gone by then. Any
						// error is only logged.
						try {
							dialog.dismiss();
						} catch (Exception e) {
							e.printStackTrace();
						}
						// Removed even if dismiss failed, so the list does not keep the dialog.
						progressBars.remove(dialog);
					}
				});
			}
		}, PROGRESS_TIMEOUT);
		((MyApplication) activity.getApplicationContext()).setProgressTimer(timer);
	}

	public static ProgressDialog showProgressBarNoTimeout(Activity activity) {
		ProgressDialog dialog = new ProgressDialog(activity);
		dialog.setMessage("Načítám...");
		dialog.show();
		// Without the timer, this dialog stays until the caller or dissmisAllProgressBars
		// dismisses it.
		progressBars.add(dialog);
		return dialog;
	}

	public static boolean progressBarIsVisible() {
		// True if any tracked dialog is showing. A dialog its caller dismissed directly stays in
		// the list but counts as hidden.
		for (ProgressDialog dialog : progressBars)
			if (dialog.isShowing())
				return true;
		return false;
	}

	public static void dissmisAllProgressBars(Activity activity) {
		// Each dismiss is guarded, so one failing dialog does not stop the rest. The list is
		// emptied afterwards.
		for (ProgressDialog dialog : progressBars) {
			try {
				dialog.dismiss();
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
		progressBars.clear();
	}

	/**
	 * Posted to the UI thread, so it may be called from any thread.
	 */
	public static void createAppMessage(final Activity activity, final String text, final AppMsg.Style style) {
		activity.runOnUiThread(new Runnable() {
			@Override
			public void run() {
				AppMsg.makeText(activity, text, style).show();
			}
		});
	}

	public static void createAppMessage(Activity activity, int resId, AppMsg.Style style) {
		createAppMessage(activity, activity.getString(resId), style);
	}

	public static void showFacebookErrorMessage(Activity activity, String reason, Throwable throwable) {
		// reason takes precedence. With a null reason the throwable's message is shown, so at
		// least one of them must be non-null.
		new AlertDialog.Builder(activity).setTitle("Přihlášení přes Facebook se nezdařilo")
				.setMessage(reason != null ? reason : throwable.getMessage()).setPositiveButton("OK", null).show();
	}

	public static void showPalymenErrorMessage(Activity activity, Exception exception) {
		new AlertDialog.Builder(activity).setTitle("Objednávku se nepodařilo dokončit")
				.setMessage(exception.getMessage()).setPositiveButton("OK", null).show();
	}

	/**
	 * The loading view spins until the image has loaded; then the image and the layout show.
	 */
	public static void ImageLoaderLoadImage(Activity activity, String url, final ImageView image, ImageView loadingView,
			final View layout) {
		// loadingView must be a MyImageView, or this cast throws.
		final MyImageView loading = (MyImageView) loadingView;
		loading.Loading();
		ImageLoader.getInstance().displayImage(url, image, new SimpleImageLoadingListener() {
			@Override
			public void onLoadingComplete(String imageUri, View view, Bitmap loadedImage) {
				// Only success reveals the image and its layout. Failure and cancel just stop and
				// hide the spinner, leaving both views as they were.
				image.setVisibility(View.VISIBLE);
				layout.setVisibility(View.VISIBLE);
				loaded();
			}

			@Override
			public void onLoadingFailed(String imageUri, View view, FailReason failReason) {
				loaded();
			}

			@Override
			public void onLoadingCancelled(String imageUri, View view) {
				loaded();
			}

			void loaded() {
				loading.Loaded();
				loading.setVisibility(View.GONE);
			}
		});
	}

	public static void ImageLoaderLoadImage(String url, ImageView image, Activity activity) {
		// Plain load with the loader's default options and no callbacks.
		ImageLoader.getInstance().displayImage(url, image);
	}

	public static String LoadPreferences(String key, Activity activity) {
		// A missing key reads as "", the same value logout writes.
		return PreferenceManager.getDefaultSharedPreferences(activity).getString(key, "");
	}

	public static void SavePreferences(String key, String value, Activity activity) {
		// apply writes to disk asynchronously, but the new value is visible to readers at once.
		PreferenceManager.getDefaultSharedPreferences(activity).edit().putString(key, value).apply();
	}

	/**
	 * Lowercase hex SHA-1 of the text's UTF-8 bytes.
	 */
	public static String SHA1(String text) {
		try {
			StringBuilder hex = new StringBuilder();
			// Each byte becomes two lowercase hex digits, negative bytes included, so the result
			// is always 40 characters.
			for (byte b : MessageDigest.getInstance("SHA-1").digest(text.getBytes(StandardCharsets.UTF_8)))
				hex.append(String.format("%02x", b));
			return hex.toString();
		} catch (NoSuchAlgorithmException e) {
			// Every Java platform must provide SHA-1, so this is not expected to happen.
			throw new IllegalStateException(e);
		}
	}

	public static void tagManagerInitContainer(Activity activity) {
		TagManager.getInstance(activity).loadContainerPreferNonDefault(MyApplication.getGtmContainerId());
	}

	public static void tagManagerPushEventOpenScreen(Activity activity) {
		// The screen name is the activity's simple class name, e.g. "ProfileActivity".
		TagManager.getInstance(activity).getDataLayer()
				.push(DataLayer.mapOf("event", "openScreen", "screenName", activity.getClass().getSimpleName()));
	}

	public static void tagManagerPushEventLogin(Activity activity, long id) {
		TagManager.getInstance(activity).getDataLayer().push(DataLayer.mapOf("event", "login", "customerId", id));
	}

	public static void tagManagerPushEventOrderFinished(Activity activity, String productName, String productSku,
			String productCategory, String productPrice, String currency, String quantity, String transactionId,
			String transactionTotal, String affiliation) {
		TagManager.getInstance(activity).getDataLayer().push(DataLayer.mapOf("event", "orderFinished",
				"productName", productName, "productSku", productSku, "productCategory", productCategory,
				"productPrice", productPrice, "currency", currency, "quantity", quantity,
				"transactionId", transactionId, "transactionTotal", transactionTotal, "affiliation", affiliation));
	}

	/**
	 * Opens the shop's order page in a WebView. When it reaches the page the shop returns to after
	 * paying, the final screen starts; cancelled without delivery options, the activity finishes.
	 */
	public static void showPaymentDialog(final Activity activity, String url, final long credits,
			final boolean isDelivery, final int count) {
		final Dialog dialog = new Dialog(activity);
		WebView webView = new WebView(activity);
		webView.getSettings().setJavaScriptEnabled(true);
		webView.setWebViewClient(new WebViewClient() {
			@Override
			public boolean shouldOverrideUrlLoading(WebView view, String url) {
				// Links and redirects that the WebView offers for overriding are checked here.
				// onPageStarted checks loads that bypass this method.
				return paid(url);
			}

			@Override
			public void onPageStarted(WebView view, String url, Bitmap favicon) {
				paid(url);
			}

			boolean paid(String url) {
				// The path may appear anywhere in the URL. The isShowing check keeps the final
				// screen from starting twice when both callbacks see the same URL.
				if (!url.contains(PAYMENT_RETURN_PATH) || !dialog.isShowing())
					return false;
				dialog.dismiss();
				activity.startActivity(new Intent(activity, OrderFinalActivity.class).putExtra("credits", credits)
						.putExtra("count", count));
				// Returning true stops the WebView from loading the return page itself.
				return true;
			}
		});
		dialog.setTitle("Platba");
		dialog.setContentView(webView);
		dialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
			@Override
			public void onCancel(DialogInterface d) {
				// When there are no delivery options, cancelling also closes the calling activity.
				// Otherwise the user stays on it.
				if (!isDelivery)
					activity.finish();
			}
		});
		dialog.show();
		dialog.getWindow().setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
		// Loading starts after the client is set, so even the first URL passes through paid.
		webView.loadUrl(url);
	}

}
