/*
 * Application subclass holding state shared by every activity for the life of the process: login
 * flag, auth token, profile, current offer and variant, selected category, history, filter and
 * sort settings, location and one progress timer. The static helpers cast an activity's
 * application context to this class, so they rely on the manifest naming it as the application.
 * restart sends the user to LoginActivity unless newLogin has run in the current process.
 * attachBaseContext installs MultiDex, and onCreate initialises the global Universal Image Loader
 * singleton before activities use it.
 */
package cz.renrotix.tools;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.support.multidex.MultiDex;

import com.nostra13.universalimageloader.cache.memory.impl.WeakMemoryCache;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.ImageLoaderConfiguration;
import com.nostra13.universalimageloader.core.assist.QueueProcessingType;
import com.nostra13.universalimageloader.core.decode.BaseImageDecoder;
import com.nostra13.universalimageloader.core.download.BaseImageDownloader;
import com.nostra13.universalimageloader.utils.StorageUtils;

import cz.renrotix.android.FilterActivity;
import cz.renrotix.android.LoginActivity;
import cz.renrotix.classes.PepaCategories;
import cz.renrotix.classes.PepaHistorii;
import cz.renrotix.classes.PepaOffer;
import cz.renrotix.classes.PepaProfile;
import cz.renrotix.classes.PepaVariant;

import java.util.Timer;

/**
 * Hlavní aplikace
 */
public class MyApplication extends Application {

	private static final String GTM_CONTAINER_ID = "GTM-XXXXXX";

	/**
	 * Only this method writes the flag, and only to true, so a login lasts until the process ends.
	 */
	public static synchronized void newLogin(Activity ac) {
		((MyApplication) ac.getApplicationContext()).logged = true;
	}

	/**
	 * Returns true after redirecting, so callers should abandon their own setup in that case. When
	 * the process was started afresh and newLogin has not run, it opens LoginActivity in a new
	 * task and finishes ac.
	 */
	public static synchronized boolean restart(Activity ac) {
		if (!((MyApplication) ac.getApplicationContext()).logged) {
			Intent intent = new Intent(ac, LoginActivity.class);
			// NEW_TASK with CLEAR_TASK removes every activity of the current task, so Back cannot
			// return to a screen opened without a login.
			intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP
					| Intent.FLAG_ACTIVITY_CLEAR_TASK);
			ac.startActivity(intent);
			ac.finish();
			return true;
		}
		return false;
	}

	private boolean logged = false;

	/**
	 * Default filter distance: unlimited, so no distance applies until the filter sets one.
	 */
	private Integer filterDistance = FilterActivity.INFINITE;
	/**
	 * Starts at 1; setSortBy stores any Integer, null included.
	 */
	private Integer sortBy = 1;

	/**
	 * Coordinates start as NaN rather than null, so the getters return a number before any fix and
	 * callers can test Double.isNaN, until a setter stores something else.
	 */
	public MyApplication() {
		Latitude = Double.NaN;
		Longitude = Double.NaN;
	}

	private Timer progressTimer;

	private PepaProfile profile;

	private PepaOffer actualPepaOffer;

	private ImageLoader loader;

	private PepaVariant actualVariant;

	private String authToken;

	private Boolean canShowMessage;

	@Override
	protected void attachBaseContext(Context base) {
		super.attachBaseContext(base);
		// MultiDex must be installed here, before onCreate or any other code loads classes from
		// the secondary dex files.
		MultiDex.install(this);
	}

	public String getAuthToken() {
		return authToken;
	}

	public void setAuthToken(String authToken) {
		this.authToken = authToken;
	}

	/**
	 * An unset value (null) reads as false, so callers always get a non-null Boolean.
	 */
	public Boolean getCanShowMessage() {
		if (canShowMessage == null)
			return false;
		return canShowMessage;
	}

	public void setCanShowMessage(Boolean canShowMessage) {
		this.canShowMessage = canShowMessage;
	}

	public Timer getProgressTimer() {
		return progressTimer;
	}

	/**
	 * Cancels the previous timer before replacing it, so at most one stored timer keeps running;
	 * passing null just cancels the old one.
	 */
	public void setProgressTimer(Timer progressTimer) {
		if (this.progressTimer != null) {
			try {
				this.progressTimer.cancel();
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
		this.progressTimer = progressTimer;
	}

	public PepaProfile getProfile() {
		return profile;
	}

	public void setProfile(PepaProfile profile) {
		this.profile = profile;
	}

	public PepaOffer getActualPepaOffer() {
		return actualPepaOffer;
	}

	public void setActualPepaOffer(PepaOffer actualPepaOffer) {
		this.actualPepaOffer = actualPepaOffer;
	}

	public ImageLoader getLoader() {
		return loader;
	}

	public void setLoader(ImageLoader loader) {
		this.loader = loader;
	}

	public Integer getFilterDistance() {
		return filterDistance;
	}

	public void setFilterDistance(Integer filterDistance) {
		this.filterDistance = filterDistance;
	}

	public Integer getSortBy() {
		return sortBy;
	}

	public void setSortBy(Integer sortBy) {
		this.sortBy = sortBy;
	}

	public PepaVariant getActualVariant() {
		return actualVariant;
	}

	public void setActualVariant(PepaVariant actualVariant) {
		this.actualVariant = actualVariant;
	}

	private Double Latitude, Longitude;

	public Double getLatitude() {
		return Latitude;
	}

	public void setLatitude(Double latitude) {
		Latitude = latitude;
	}

	public Double getLongitude() {
		return Longitude;
	}

	public void setLongitude(Double longitude) {
		Longitude = longitude;
	}

	private PepaCategories selectedCategory;

	public PepaCategories getSelectedCategory() {
		return selectedCategory;
	}

	public void setSelectedCategory(PepaCategories selectedCategory) {
		this.selectedCategory = selectedCategory;
	}

	private PepaHistorii historii;

	public PepaHistorii getHistorii() {
		return historii;
	}

	public void setHistorii(PepaHistorii historii) {
		this.historii = historii;
	}

	@Override
	public void onCreate() {
		super.onCreate();

		StorageUtils.getCacheDirectory(this);
		// Memory-cached bitmaps are limited to 480x800 and one size per image and are held by weak
		// references. Three download threads at below-normal priority serve requests first-in,
		// first-out, and the decoder is created with logging on.
		ImageLoaderConfiguration config = new ImageLoaderConfiguration.Builder(
				this)
				.memoryCacheExtraOptions(480, 800)
				.threadPriority(Thread.NORM_PRIORITY - 1)
				.tasksProcessingOrder(QueueProcessingType.FIFO).denyCacheImageMultipleSizesInMemory()
				.memoryCache(new WeakMemoryCache())
				.memoryCacheSize(2 * 1024 * 1024).memoryCacheSizePercentage(13).threadPoolSize(3)
				.imageDownloader(new BaseImageDownloader(this)).imageDecoder(new BaseImageDecoder(true))
				.defaultDisplayImageOptions(DisplayImageOptions.createSimple()).build();
		// The library singleton is initialised here; the loader field is not set by this method
		// and stays null until setLoader is called.
		ImageLoader.getInstance().init(config);
	}

	public static String getGtmContainerId() {
		return GTM_CONTAINER_ID;
	}

}
