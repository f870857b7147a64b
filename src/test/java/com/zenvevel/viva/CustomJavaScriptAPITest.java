/*
 * Tests the whoopJS bridge on a launched HybridActivity under Robolectric. Each test calls the
 * bridge or the page's WebViewClient directly and checks the result through shadows: the latest
 * toast or alert, the next started Intent, LocationManager listeners or MediaPlayer states. Dialog
 * buttons are clicked and the main looper is idled, so the work the buttons post runs before the
 * asserts.
 */
package com.zenvevel.viva;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;
import android.location.LocationProvider;
import android.media.MediaPlayer;
import android.os.Looper;
import android.webkit.WebViewClient;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

@RunWith(RobolectricTestRunner.class)
public class CustomJavaScriptAPITest {
	private Context app;
	private HybridActivity activity;
	private CustomJavaScriptAPI api;

	@Before
	public void setUp() {
		app = RuntimeEnvironment.getApplication();
		// Each test gets a fresh activity and takes the bridge from it.
		activity = TestSupport.launchWithNumber();
		api = TestSupport.whoopJS();
	}

	private String latestAlert() {
		// The message of the most recent alert dialog, whichever call showed it.
		return shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString();
	}

	private void click(int button) {
		ShadowAlertDialog.getLatestAlertDialog().getButton(button).performClick();
		// Idling the main looper runs the work the button posted before the test checks its
		// effects.
		shadowOf(Looper.getMainLooper()).idle();
	}

	@Test
	public void notifyAndAlertUseTheirCodes() {
		api.notify("Hello");
		assertEquals("Hello", ShadowToast.getTextOfLatestToast());
		// With a code, notify ignores the text and shows the string for 0 (audio) or 1 (video).
		api.notify(0, "x");
		assertEquals(app.getString(R.string.AudioMsg), ShadowToast.getTextOfLatestToast());
		api.notify(1, "x");
		assertEquals(app.getString(R.string.VideoMsg), ShadowToast.getTextOfLatestToast());

		api.alert(0, "x");
		assertEquals(app.getString(R.string.TimeoutErrorMsg), latestAlert());
		api.alert(1, "x");
		assertEquals(app.getString(R.string.UnexpectedErrorMsg), latestAlert());
		// A code with no message of its own, here 7, shows the given text unchanged.
		api.alert(7, "Plain");
		assertEquals("Plain", latestAlert());
	}

	@Test
	public void launchCalendarAsksThenEditsAnEvent() {
		// A description of "none" leaves out the description extra. The times 18:00 and 20:00 are
		// two hours apart, which is 7,200,000 ms between beginTime and endTime.
		api.launchCalendar("Party", "none", "Hall", "12/24/2026 18:00", "12/24/2026 20:00", "15");
		assertEquals(app.getString(R.string.LaunchCalendar), latestAlert());
		// The edit Intent is started only after the user says yes.
		click(AlertDialog.BUTTON_POSITIVE);

		Intent event = shadowOf(activity).getNextStartedActivity();
		assertEquals(Intent.ACTION_EDIT, event.getAction());
		assertEquals("vnd.android.cursor.item/event", event.getType());
		assertEquals("Party", event.getStringExtra("title"));
		assertFalse(event.hasExtra("description"));
		assertEquals("Hall", event.getStringExtra("eventLocation"));
		assertEquals(7200000L, event.getLongExtra("endTime", 0) - event.getLongExtra("beginTime", 0));
	}

	@Test
	public void launchCalendarWithBadDateSaysInvalidTime() {
		// Dates that do not parse produce the InvalidTime alert after yes, and no activity starts.
		api.launchCalendar("Party", "Cake", "none", "someday", "later", "15");
		click(AlertDialog.BUTTON_POSITIVE);
		assertEquals(app.getString(R.string.InvalidTime), latestAlert());
		assertNull(shadowOf(activity).getNextStartedActivity());
	}

	@Test
	public void checkForUpdateOffersTheMarketOnlyForANewerVersion() {
		// The bridge's version is 1, so a version of 1 is not newer and shows no dialog, while 2
		// offers a market search for this package.
		assertEquals(1, api.getVersion());
		api.checkForUpdate(1);
		assertNull(ShadowAlertDialog.getLatestAlertDialog());

		api.checkForUpdate(2);
		click(AlertDialog.BUTTON_POSITIVE);
		Intent market = shadowOf(activity).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, market.getAction());
		assertEquals("market://search?q=pname:com.zenvevel.viva", market.getDataString());

		// With checkActivities on, startActivity fails when no app can handle the Intent, and a
		// different alert follows the update prompt.
		shadowOf(RuntimeEnvironment.getApplication()).checkActivities(true); // no market app
		api.checkForUpdate(2);
		click(AlertDialog.BUTTON_POSITIVE);
		assertNotEquals(app.getString(R.string.UpdateMessage), latestAlert());
	}

	@Test
	public void cacheContentAndConnectedState() {
		// Right after an online launch, getConnectedState returns false; OfflineCacheTest sees
		// true after the network drops.
		assertTrue(api.cacheContent());
		assertFalse(api.getConnectedState());
	}

	@Test
	public void locationFollowsFixesAndSwitchesProvider() {
		// Before any fix the latitude reads "0.0".
		assertEquals("0.0", api.getLat());
		LocationManager lm = (LocationManager) app.getSystemService(Context.LOCATION_SERVICE);
		Location fix = new Location(LocationManager.GPS_PROVIDER);
		fix.setLatitude(48.5);
		fix.setLongitude(-2.25);
		shadowOf(lm).simulateLocation(fix);
		// The fix is delivered through the main looper, so it must idle before the getters see it.
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals("48.5", api.getLat());
		assertEquals("-2.25", api.getLng());

		// When GPS goes out of service with the network provider on, the listener moves to the
		// network provider.
		shadowOf(lm).setProviderEnabled(LocationManager.NETWORK_PROVIDER, true);
		HybridActivity.myGPS.onStatusChanged(LocationManager.GPS_PROVIDER, LocationProvider.OUT_OF_SERVICE, null);
		assertTrue(shadowOf(lm).getLocationUpdateListeners(LocationManager.NETWORK_PROVIDER).contains(HybridActivity.myGPS));
		assertFalse(shadowOf(lm).getLocationUpdateListeners(LocationManager.GPS_PROVIDER).contains(HybridActivity.myGPS));

		// With GPS off, a network status change keeps the network listener, and the last fix
		// (48.5) is still reported.
		shadowOf(lm).setProviderEnabled(LocationManager.GPS_PROVIDER, false);
		HybridActivity.myGPS.onStatusChanged(LocationManager.NETWORK_PROVIDER, LocationProvider.TEMPORARILY_UNAVAILABLE, null);
		assertTrue(shadowOf(lm).getLocationUpdateListeners(LocationManager.NETWORK_PROVIDER).contains(HybridActivity.myGPS));
		assertEquals("48.5", api.getLat());
	}

	@Test
	public void playAudioThenStopAudio() {
		String url = OfflineCacheTest.BASE + "song.mp3";
		// The MediaInfo gives a 1000 ms clip with no preparation delay; a URL without MediaInfo,
		// like the missing file below, cannot be played.
		ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(url), new ShadowMediaPlayer.MediaInfo(1000, 0));
		MediaPlayer[] player = new MediaPlayer[1];
		// The listener keeps the last player created, which is the one for the known URL.
		ShadowMediaPlayer.setCreateListener((mp, shadow) -> player[0] = mp);

		api.playAudio(OfflineCacheTest.BASE + "missing.mp3");
		api.playAudio(url);
		assertEquals(ShadowMediaPlayer.State.STARTED, shadowOf(player[0]).getState());
		api.stopAudio();
		// stopAudio releases the player, which leaves it in state END.
		assertEquals(ShadowMediaPlayer.State.END, shadowOf(player[0]).getState());
	}

	@Test
	public void pictureVideoAndPunchOutOpenTheirScreens() {
		// The metadata string is passed through unchanged as the MetaData extra; the video Intent
		// has none.
		api.takePicture("http://localhost:18765/upload", "event|7");
		Intent picture = shadowOf(activity).getNextStartedActivity();
		assertEquals(PhotoCaptureActivity.class.getName(), picture.getComponent().getClassName());
		assertEquals("http://localhost:18765/upload", picture.getStringExtra("URL"));
		assertEquals("event|7", picture.getStringExtra("MetaData"));

		api.playVideo("http://localhost:18765/clip.mp4");
		Intent video = shadowOf(activity).getNextStartedActivity();
		assertEquals(VideoPlayerActivity.class.getName(), video.getComponent().getClassName());
		assertEquals("http://localhost:18765/clip.mp4", video.getStringExtra("URL"));
		assertFalse(video.hasExtra("MetaData"));

		api.punchOut("http://localhost:18765/away.html");
		Intent web = shadowOf(activity).getNextStartedActivity();
		assertEquals(ExternalWebActivity.class.getName(), web.getComponent().getClassName());
		assertEquals("http://localhost:18765/away.html", web.getStringExtra("URL"));
	}

	@Test
	public void exitToPhoneEndsTheApp() {
		api.exitToPhone();
		assertTrue(activity.isFinishing());
	}

	@Test
	public void outsideLinksOpenOutsideAndErrorsAreShown() {
		WebViewClient client = shadowOf(HybridActivity.browser1).getWebViewClient();
		// Phone, mail, YouTube and other-host links are opened outside with ACTION_VIEW, and true
		// means the page view does not load them.
		for (String url : new String[] { "tel:5551234", "mailto:a@b.c", "http://www.youtube.com/watch?v=1", "https://example.com/away.html" }) {
			assertTrue(client.shouldOverrideUrlLoading(HybridActivity.browser1, url));
			Intent outside = shadowOf(activity).getNextStartedActivity();
			assertEquals(Intent.ACTION_VIEW, outside.getAction());
			assertEquals(url, outside.getDataString());
		}
		// A page on the same site returns false, so the page view loads it and no Intent starts.
		assertFalse(client.shouldOverrideUrlLoading(HybridActivity.browser1, OfflineCacheTest.BASE + "next.html"));
		assertNull(shadowOf(activity).getNextStartedActivity());

		// When no app can open a link, a toast is shown and the link is still claimed.
		shadowOf(RuntimeEnvironment.getApplication()).checkActivities(true); // no app opens these
		assertTrue(client.shouldOverrideUrlLoading(HybridActivity.browser1, "tel:5551234"));
		assertNotNull(ShadowToast.getLatestToast());

		// The error's description text becomes the alert message.
		client.onReceivedError(HybridActivity.browser1, -2, "Host not found", OfflineCacheTest.BASE);
		assertEquals("Host not found", latestAlert());
	}
}
