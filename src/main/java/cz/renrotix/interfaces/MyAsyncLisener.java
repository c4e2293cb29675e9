/*
 * Callback that receives a JSONObject; MyHttpClient calls it on the UI thread.
 */
package cz.renrotix.interfaces;

import org.json.JSONObject;

public interface MyAsyncLisener {
	void onComplete(JSONObject result);
}
