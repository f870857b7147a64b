/*
 * Tests HybridActivity's launch and its menu under Robolectric. Launches run online or, through
 * offline(), with no active network, and the tests check the address or cached content browser1
 * loads and which header shows. Phone-number tests cover a saved number and the entry dialog,
 * where a valid number is saved and loaded and an invalid one brings up a hint first.
 */
package com.zenvevel.viva;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.os.Looper;
import android.view.View;
import android.widget.EditText;
import android.widget.ViewFlipper;

import com.zenvevel.viva.provider.Web;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class HybridActivityTest {
	private Context app;

	@Before
	public void setUp() {
		app = RuntimeEnvironment.getApplication();
		// Every test begins with mountStorage(true), before any launch.
		TestSupport.mountStorage(true);
	}

	private void offline() {
		// A null active network makes onCreate choose offline mode.
		shadowOf((ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
	}

	@Test
	public void launchOnlineLoadsHomePageWithThePhoneNumber() {
		HybridActivity activity = TestSupport.launchWithNumber();

		// The number is appended as the query. The splash stays on top and the header stays
		// invisible while online.
		assertEquals("http://localhost:18765/home.html?5551234", shadowOf(HybridActivity.browser1).getLastLoadedUrl());
		assertEquals(R.id.SplashPage, ((ViewFlipper) activity.findViewById(R.id.ViewStack)).getCurrentView().getId());
		assertTrue(HybridActivity.browser1.getSettings().getUserAgentString().startsWith("Mozilla/5.0 (Linux; U; Android; "));
		assertNotNull(TestSupport.whoopJS());
		assertEquals(View.INVISIBLE, activity.findViewById(R.id.Header).getVisibility());
		assertNotNull(HybridActivity.myGPS);
	}

	@Test
	public void launchOfflineLoadsTheCachedHomePage() {
		offline();
		ContentValues values = new ContentValues();
		// The row is stored under the home key without a query, which is the key offline loading
		// reads.
		values.put("web_url", "http://localhost:18765/home.html");
		values.put("web_content", "<html>saved home</html>");
		app.getContentResolver().insert(Web.Webs.CONTENT_URI, values);

		HybridActivity activity = TestSupport.launch();

		assertEquals("<html>saved home</html>", shadowOf(HybridActivity.browser1).getLastLoadDataWithBaseURL().data);
		// The site root is the base, so the cached page's relative links resolve.
		assertEquals("http://localhost:18765/", shadowOf(HybridActivity.browser1).getLastLoadDataWithBaseURL().baseUrl);
		assertEquals(View.VISIBLE, activity.findViewById(R.id.Header).getVisibility());
		// In this launch the home address ends with the number 000000000.
		assertTrue(HybridActivity.homepageurl.endsWith("?000000000"));
	}

	@Test
	public void launchOfflineWithNothingCachedSaysSo() {
		offline();
		TestSupport.launch();
		// With nothing cached offline, a toast is shown.
		assertEquals(app.getString(R.string.NoOfflineContent), ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void savedPhoneNumberIsUsedWithoutSimNumber() {
		// A number saved under "UserNumber" in "MyPrefsFile" is used when the SIM has none.
		app.getSharedPreferences("MyPrefsFile", 0).edit().putString("UserNumber", "4443322").commit();
		TestSupport.launch();
		assertEquals("http://localhost:18765/home.html?4443322", HybridActivity.homepageurl);
	}

	/**
	 * Types the number into the latest dialog's field and presses SUBMIT.
	 */
	private AlertDialog submit(String number) {
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		((EditText) dialog.findViewById(R.id.EditText01)).setText(number);
		dialog.findViewById(R.id.SUBMIT).performClick();
		return dialog;
	}

	@Test
	public void phoneDialogSavesValidNumberAndHintsOnInvalid() {
		TestSupport.launch();
		// "+1 555" is rejected: the entry dialog closes and a hint alert appears.
		AlertDialog first = submit("+1 555");
		assertTrue(!first.isShowing());
		AlertDialog hint = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals(app.getString(R.string.PhoneHint), shadowOf(hint).getMessage());
		// After the hint's button is pressed and the looper idles, the latest dialog is the entry
		// dialog again.
		hint.getButton(AlertDialog.BUTTON_NEUTRAL).performClick();
		shadowOf(Looper.getMainLooper()).idle();

		submit("5550001");
		assertEquals("http://localhost:18765/home.html?5550001", shadowOf(HybridActivity.browser1).getLastLoadedUrl());
		// A valid number is loaded as the query and also saved for later launches.
		assertEquals("5550001", app.getSharedPreferences("MyPrefsFile", 0).getString("UserNumber", ""));
	}

	@Test
	public void phoneDialogQuitEndsTheApp() {
		HybridActivity activity = TestSupport.launch();
		ShadowAlertDialog.getLatestAlertDialog().findViewById(R.id.QUIT).performClick();
		assertTrue(activity.isFinishing());
	}

	@Test
	public void flipShowsThePage() throws Exception {
		HybridActivity activity = TestSupport.launchWithNumber();
		TestSupport.whoopJS().Flip();
		// waitFor polls until the flipper shows browser1, since the flip may arrive after Flip
		// returns.
		TestSupport.waitFor(() -> ((ViewFlipper) activity.findViewById(R.id.ViewStack)).getCurrentView() == HybridActivity.browser1);
	}

	@Test
	public void menuLoadsHomeOpensSettingsAndQuits() {
		HybridActivity activity = TestSupport.launchWithNumber();
		// Another page is loaded first, so the MENU_HOME check proves the home page was reloaded.
		HybridActivity.browser1.loadUrl("http://localhost:18765/other.html");

		shadowOf(activity).clickMenuItem(Constants.MENU_HOME);
		assertEquals(HybridActivity.homepageurl, shadowOf(HybridActivity.browser1).getLastLoadedUrl());

		shadowOf(activity).clickMenuItem(Constants.MENU_SETTINGS);
		Intent started = shadowOf(activity).getNextStartedActivity();
		assertEquals(SettingsActivity.class.getName(), started.getComponent().getClassName());

		shadowOf(activity).clickMenuItem(Constants.MENU_QUIT);
		assertTrue(activity.isFinishing());
	}
}
