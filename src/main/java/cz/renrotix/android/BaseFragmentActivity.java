/*
 * Gives FragmentActivity subclasses the same hooks as BaseActivity:
 * MyUtils.tagManagerPushEventOpenScreen on start, and MyUtils.dissmisAllProgressBars on resume,
 * with any Throwable printed and swallowed.
 */
package cz.renrotix.android;

import android.support.v4.app.FragmentActivity;

import cz.renrotix.tools.MyUtils;

public class BaseFragmentActivity extends FragmentActivity{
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
