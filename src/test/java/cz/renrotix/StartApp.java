/*
 * Boots the app headless under Robolectric and reports what its first screen shows. First it
 * starts the local shop server and prints its address. It then resolves the launcher activity
 * through the package manager and drives it through its full lifecycle. Next it prints the visible
 * texts of the view tree, depth first. Last, it renders the decor view into a PNG, which needs the
 * native graphics mode to produce real pixels.
 */
package cz.renrotix;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import cz.renrotix.shopserver.ShopServer;

import java.io.File;
import java.io.FileOutputStream;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowLooper;

/**
 * The start command (README): starts the shop server replacement, opens the manifest's launcher
 * activity through the real MyApplication, prints the texts it shows and saves a screenshot.
 * Not a test: Surefire's default includes do not match its name; run it with -Dtest=StartApp.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartApp {

	@Test
	public void start() throws Exception {
		System.out.println("Shop API: " + ShopServer.start());
		android.content.Context context = RuntimeEnvironment.getApplication();
		// The launcher class is loaded by name, so whichever activity the manifest marks as
		// launcher is used; asSubclass throws ClassCastException if that class is not an Activity.
		Intent launch = context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
		Activity activity = Robolectric.buildActivity(
				Class.forName(launch.getComponent().getClassName()).asSubclass(Activity.class), launch).setup().get();
		// Runs the tasks posted to the main looper during setup, so the texts and the laid-out
		// size read below are final.
		ShadowLooper.idleMainLooper();
		View root = activity.getWindow().getDecorView();
		System.out.println("Screen " + activity.getClass().getSimpleName() + " shows:");
		print(root);
		// The size comes from the layout done by setup; a zero width or height would make
		// createBitmap throw IllegalArgumentException.
		Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
		root.draw(new Canvas(bitmap));
		// The relative path resolves against the working directory of the run, so under Maven the
		// file lands in the module's build output folder.
		File file = new File("target/screenshot.png");
		try (FileOutputStream out = new FileOutputStream(file)) {
			// PNG is lossless, so the quality argument of 100 has no effect on the output.
			bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
		}
		System.out.println("Screenshot: " + file.getAbsolutePath());
	}

	/**
	 * Skips INVISIBLE and GONE views together with their whole subtree, so hidden children are
	 * never printed even if they are VISIBLE themselves.
	 */
	private static void print(View view) {
		if (view.getVisibility() != View.VISIBLE)
			return;
		if (view instanceof TextView) {
			TextView text = (TextView) view;
			// An empty text falls back to the hint, so an empty input field prints its hint; if
			// the hint is null as well, nothing is printed for that view.
			CharSequence shown = text.getText().length() > 0 ? text.getText() : text.getHint();
			if (shown != null)
				System.out.println("  " + shown);
		}
		if (view instanceof ViewGroup)
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++)
				print(((ViewGroup) view).getChildAt(i));
	}
}
