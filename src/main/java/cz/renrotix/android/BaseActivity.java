/*
 * Activity base that calls MyUtils.tagManagerPushEventOpenScreen on each start and
 * MyUtils.dissmisAllProgressBars on each resume, printing and swallowing any Throwable from the
 * latter.
 */
package cz.renrotix.android;

import android.app.Activity;

import cz.renrotix.tools.MyUtils;

public class BaseActivity extends Activity{
	@Override
	protected void onStart() {
		super.onStart();
		MyUtils.tagManagerPushEventOpenScreen(this);
		}
	@Override
	protected void onResume() {
		super.onResume();
		try {
			MyUtils.dissmisAllProgressBars(this);
		} catch (Throwable t) {
			t.printStackTrace();
		}
		}
}
