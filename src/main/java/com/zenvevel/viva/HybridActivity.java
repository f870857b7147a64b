/*
 * Starts the hybrid app and decides what browser1 shows first. onCreate reads the site address and
 * the home keyword, picks connected or offline mode from the active network, joins the offline
 * store as a download listener, starts the GPS thread and asks the harvester for the phone number.
 * Nothing loads until handlePhoneNumberUpdate builds homepageurl and calls loadHome. loadHome
 * loads homepageurl when connected, or else the page cached under homepagekey. Other threads reach
 * the screen only by posting Runnables to mHandler, and the static fields let other classes reach
 * this activity's page, GPS and addresses.
 */
package com.zenvevel.viva;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.Toast;
import android.widget.ViewFlipper;

import com.zenvevel.viva.offline.OfflineContentSettings;
import com.zenvevel.viva.offline.OfflineStorageManager;
import com.zenvevel.viva.util.DownloadThreadListener;
import com.zenvevel.viva.util.GPS_Thread;
import com.zenvevel.viva.util.MessageHandler;
import com.zenvevel.viva.util.TelNumberHarvesterListener;
import com.zenvevel.viva.util.TelephoneNumberHarvester;

/**
 * The launcher: shows the splash, then the hybrid page in browser1. The page reaches the app
 * through the whoopJS bridge that CustomWebView registers.
 */
public class HybridActivity extends Activity implements DownloadThreadListener, TelNumberHarvesterListener {

	/**
	 * Static and replaced by each onCreate, so it always points at the page of the most recently
	 * created activity.
	 */
	public static CustomWebView browser1;
	/**
	 * Created in onCreate; it is suspended in onPause and resumed in onResume, so location work
	 * runs only while the activity is in front.
	 */
	public static GPS_Thread myGPS;
	public static String baseURL;
	/** The key the home page is cached under. */
	public static String homepagekey;
	/** The address actually loaded: homepagekey with the phone number as its query. */
	public static String homepageurl;

	/**
	 * Set in onCreate; getContext returns null before any activity has been created.
	 */
	private static HybridActivity instance;

	final MessageHandler mHandler = new MessageHandler();
	private ViewFlipper viewStack;
	private View cacheProgressBar;
	/**
	 * The last state reported by the download thread; mDisplayLoading reads it later on the UI
	 * thread.
	 */
	private boolean downloading = false;

	/**
	 * Swaps the splash for browser1; it is a Runnable so it can be posted to the UI thread.
	 */
	final Runnable mFlip = new Runnable() {
		public void run() {
			viewStack.setDisplayedChild(viewStack.indexOfChild(browser1));
		}
	};

	/**
	 * GONE, not INVISIBLE, so the hidden bar takes no layout space.
	 */
	final Runnable mDisplayLoading = new Runnable() {
		public void run() {
			cacheProgressBar.setVisibility(downloading ? View.VISIBLE : View.GONE);
		}
	};

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Set first so that getContext already returns this activity to code called later in
		// onCreate.
		instance = this;
		baseURL = getResources().getString(R.string.baseURL);
		homepagekey = baseURL + getResources().getString(R.string.keyword);

		// The layout must be set before the findViewById calls below, or they return null.
		setContentView(R.layout.main_layout);
		viewStack = (ViewFlipper) findViewById(R.id.ViewStack);
		browser1 = (CustomWebView) findViewById(R.id.HybridPage);
		cacheProgressBar = findViewById(R.id.CacheProgressBar);

		// Connected as ConnectionChangeReceiver decides it, without its wait for a new network.
		NetworkInfo networkInfo = ((ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE)).getActiveNetworkInfo();
		// A null NetworkInfo, meaning no active network, counts as offline, so loadHome falls back
		// to the cache.
		OfflineContentSettings.setConnectedMode(networkInfo != null && networkInfo.isAvailable());

		// Registration routes the download thread's start and stop reports to
		// handleDownloadThreadUpdate.
		OfflineStorageManager.getInstance().addDownloadListener(this);
		myGPS = new GPS_Thread(this);

		TelephoneNumberHarvester harvester = new TelephoneNumberHarvester(this);
		harvester.setListener(this);
		// The number arrives later through handlePhoneNumberUpdate, and only that call loads the
		// first page.
		harvester.getPhoneNumber();
	}

	@Override
	protected void onPause() {
		super.onPause();
		myGPS.SuspendGPS();
	}

	@Override
	protected void onResume() {
		super.onResume();
		myGPS.ResumeGPS();
	}

	public static Context getContext() {
		return instance;
	}

	public MessageHandler getHandler() {
		return mHandler;
	}

	/**
	 * Returns the toast without showing it; the caller decides on which thread to run it.
	 */
	public Runnable getNoMatchRunnable() {
		return toast(R.string.NotExactMatch);
	}

	/**
	 * Posted rather than run, so it can be called from a non-UI thread.
	 */
	void displayOfflineNotice() {
		mHandler.post(toast(R.string.OfflineNotice));
	}

	private Runnable toast(final int message) {
		return new Runnable() {
			public void run() {
				Toast.makeText(HybridActivity.this, message, Toast.LENGTH_LONG).show();
			}
		};
	}

	public void handlePhoneNumberUpdate(String phoneNumber) {
		homepageurl = homepagekey + "?" + phoneNumber;
		loadHome();
	}

	/**
	 * Downloads report from the download thread, so the progress bar follows on the UI thread.
	 */
	public void handleDownloadThreadUpdate(boolean isDownloading) {
		downloading = isDownloading;
		mHandler.post(mDisplayLoading);
	}

	private void loadHome() {
		// Online, the address with the number is loaded. Offline, the cache is read under
		// homepagekey, which has no query.
		if (OfflineContentSettings.getConnectedMode()) {
			browser1.loadUrl(homepageurl);
			return;
		}
		String content = null;
		// The flag is a string resource compared to "true" without regard to case; any other value
		// leaves content null.
		if (getResources().getString(R.string.isOfflineModeEnabled).equalsIgnoreCase("true")) {
			content = OfflineStorageManager.getInstance().loadContent(homepagekey, "");
		}
		// Null and empty content are treated alike: nothing cached.
		if (content == null || content.equals("")) {
			toast(R.string.NoOfflineContent).run();
		} else {
			// The site root is the base URL, so relative links in the cached page resolve as they
			// would online.
			browser1.loadDataWithBaseURL(baseURL, content, "text/html", "utf-8", null);
		}
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		menu.add(0, Constants.MENU_HOME, 0, R.string.Home);
		menu.add(0, Constants.MENU_SETTINGS, 0, R.string.Settings);
		menu.add(0, Constants.MENU_QUIT, 0, R.string.Quit);
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
		case Constants.MENU_HOME:
			loadHome();
			return true;
		case Constants.MENU_SETTINGS:
			startActivity(new Intent(this, SettingsActivity.class));
			return true;
		case Constants.MENU_QUIT:
			finish();
			return true;
		}
		// Ids not handled here go to the default handling.
		return super.onOptionsItemSelected(item);
	}
}
