/*
 * Sends JSON POST requests to a base URL, taken from the shop.api.url system property or a
 * default, on one dedicated Looper thread, so requests run one at a time in the order queued. The
 * singleton constructor starts HttpThread and blocks until that thread has published its Handler.
 * Each request gets an api_access object added, and its body is read as UTF-8. The parsed JSON
 * reaches the listener on the activity's UI thread. On I/O, JSON or non-2xx failures the listener
 * gets MyUtils.getJSONObject of an empty string instead.
 */
package cz.renrotix.tools;

import android.app.Activity;
import android.os.Handler;
import android.os.Looper;

import cz.renrotix.interfaces.MyAsyncLisener;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.StatusLine;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.entity.StringEntity;
import org.apache.http.impl.client.DefaultHttpClient;
import org.json.JSONException;
import org.json.JSONObject;

public class MyHttpClient {
	private static MyHttpClient client = null;
	/**
	 * Used only from the worker thread, so requests never overlap on this client.
	 */
	private final HttpClient httpClient = new DefaultHttpClient();
	private static final String BASE_URL = System.getProperty("shop.api.url", "https://shop.example/new/mobile-api/");

	private final HttpThread httpThread;
	/**
	 * Written by the worker thread once its Looper is prepared; null until then.
	 */
	Handler postHandler = null;

	private MyHttpClient() {
		httpThread = new HttpThread();
		try {
			httpThread.start();
			// wait until the worker thread has created its handler
			synchronized (httpThread) {
				// The loop re-checks under the same lock the worker notifies on, so a notify that
				// fired before wait, or a spurious wakeup, cannot leave it stuck or let it pass
				// early.
				while (postHandler == null)
					httpThread.wait();
			}
		} catch (InterruptedException e) {
			e.printStackTrace();
		}
	}

	/**
	 * Synchronized so two first callers cannot create two clients and two worker threads.
	 */
	private static final synchronized MyHttpClient get() {
		if (client == null)
			client = new MyHttpClient();
		return client;
	}

	/**
	 * Returns at once; the request is queued on the worker thread and lisener is called later on
	 * ac's UI thread.
	 */
	public static void post(Activity ac, String url, JSONObject params, MyAsyncLisener lisener)
			throws UnsupportedEncodingException {
		MyHttpClient.get().doPost(ac, url, params, lisener);
	}

	/**
	 * The listener receives MyUtils.getJSONObject(content, ac) on the UI thread; doPost always
	 * passes an empty string.
	 */
	private void onFailure(final Activity ac, final MyAsyncLisener lisener, Throwable error, final String content) {
		ac.runOnUiThread(new Runnable() {
			public void run() {
				lisener.onComplete(MyUtils.getJSONObject(content, ac));
			}
		});
	}

	/**
	 * Collects 4 KB chunks until read returns 0 or less, then decodes the whole byte array at
	 * once, so a multi-byte UTF-8 character split across chunks still decodes correctly.
	 */
	String streamToString(InputStream is) throws IOException {
		final String ENCODING = "UTF-8";
		final int BUF_SIZE = 4096;

		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		byte[] buffer = new byte[BUF_SIZE];

		for (int sz; (sz = is.read(buffer)) > 0;)
			bytes.write(buffer, 0, sz);

		return new String(bytes.toByteArray(), ENCODING);
	}

	private void doPost(final Activity ac, final String url, final JSONObject object, final MyAsyncLisener lisener) {
		postHandler.post(new Runnable() {
			public void run() {
				InputStream is = null;
				try {
					// Changes the caller's JSONObject: put adds or replaces api_access, so an
					// object sent twice carries it both times.
					object.put("api_access", MyUtils.getApiAcessJSON());
					StringEntity se = new StringEntity(object.toString(), "UTF-8");
					// Plain concatenation, so url is a path relative to BASE_URL, e.g. "x/y" gives
					// the base followed by x/y.
					HttpPost post = new HttpPost(BASE_URL + url);
					post.setHeader("Content-Type", "application/json");
					post.setEntity(se);

					HttpResponse httpResponse = httpClient.execute(post);

					StatusLine status = httpResponse.getStatusLine();
					if (status == null)
						throw new IOException("Missing status line");
					// Integer division groups codes by class: 204/100 is 2 and passes, while
					// 302/100 is 3 and 404/100 is 4, which fail.
					if (status.getStatusCode() / 100 != 2) {
						// the error body is read to its end, which frees the connection for the next post
						if (httpResponse.getEntity() != null)
							httpResponse.getEntity().consumeContent();
						throw new IOException("HTTP Response CODE: " + status.getStatusCode());
					}

					HttpEntity entity = httpResponse.getEntity();
					if (entity == null)
						throw new IOException("Missing entity");

					is = entity.getContent();
					if (is == null)
						throw new IOException("Missing entity");

					final String streamString = streamToString(is);

					// Nulling after closing keeps the finally block from closing the stream a
					// second time.
					is.close();
					is = null;

					// Only the body string crosses to the UI thread; JSON parsing happens there
					// through MyUtils.getJSONObject.
					ac.runOnUiThread(new Runnable() {
						public void run() {
							lisener.onComplete(MyUtils.getJSONObject(streamString, ac));
						}
					});
				} catch (IOException e) {
					e.printStackTrace();
					onFailure(ac, lisener, e, "");
				} catch (JSONException e) {
					e.printStackTrace();
					onFailure(ac, lisener, e, "");
				} finally {
					// Closes the stream when an exception left it open between getContent and the
					// explicit close.
					if (is != null)
						try {
							is.close();
						} catch (Throwable t) {
							t.printStackTrace();
						}
				}
			}
		});
	}

	/**
	 * Prepares a Looper, publishes its Handler, wakes the waiting constructor and then processes
	 * posted requests; no shown code quits the Looper.
	 */
	private class HttpThread extends Thread {
		@Override
		public void run() {
			Looper.prepare();
			postHandler = new Handler();
			synchronized (this) {
				// Notifies on the HttpThread object itself, the same monitor the constructor waits
				// on.
				this.notify();
			}
			Looper.loop();
			super.run();
		}
	}
}
