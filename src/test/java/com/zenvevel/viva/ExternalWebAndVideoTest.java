/*
 * Tests the two screens that a URL extra opens: the external web screen and the video screen.
 * open() starts either one as an Intent would. The web tests check the user agent, where each kind
 * of link opens, and back handling; the video tests check that playback starts and that completion
 * or back ends the screen.
 */
package com.zenvevel.viva;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.KeyEvent;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.VideoView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowVideoView;

@RunWith(RobolectricTestRunner.class)
public class ExternalWebAndVideoTest {

	/**
	 * setup() moves the activity through create, start and resume, so it has already acted on the
	 * URL extra.
	 */
	private static <T extends Activity> T open(Class<T> screen, String url) {
		Intent intent = new Intent(RuntimeEnvironment.getApplication(), screen).putExtra("URL", url);
		return Robolectric.buildActivity(screen, intent).setup().get();
	}

	/**
	 * Both the down and the up event are sent, as a real back press does.
	 */
	private static void back(Activity activity) {
		activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
	}

	@Test
	public void externalScreenLoadsYoutubeWithTheOldMobileAgent() {
		ExternalWebActivity activity = open(ExternalWebActivity.class, "http://www.youtube.com/results?q=viva");
		WebView web = (WebView) activity.findViewById(R.id.external_webview);
		assertEquals("http://www.youtube.com/results?q=viva", shadowOf(web).getLastLoadedUrl());
		// YouTube pages get a user agent containing this old handset string.
		assertTrue(web.getSettings().getUserAgentString().contains("Android 1.0; en-us; dream"));
	}

	@Test
	public void externalScreenOpensOutsideLinksOutsideAndOthersInside() {
		ExternalWebActivity activity = open(ExternalWebActivity.class, OfflineCacheTest.BASE + "away.html");
		WebView web = (WebView) activity.findViewById(R.id.external_webview);
		WebViewClient client = shadowOf(web).getWebViewClient();
		// Here market links open outside too, along with tel and mailto.
		for (String url : new String[] { "tel:5551234", "market://details?id=x", "mailto:a@b.c" }) {
			assertTrue(client.shouldOverrideUrlLoading(web, url));
			Intent outside = shadowOf(activity).getNextStartedActivity();
			assertEquals(Intent.ACTION_VIEW, outside.getAction());
			assertEquals(url, outside.getDataString());
		}
		shadowOf(RuntimeEnvironment.getApplication()).checkActivities(true); // no app opens these
		assertTrue(client.shouldOverrideUrlLoading(web, "tel:5551234"));
		assertNotNull(ShadowToast.getLatestToast());

		// Unlike the main page's client, this one returns true for a same-site link but still
		// loads it in its own view, and starts no Intent.
		assertTrue(client.shouldOverrideUrlLoading(web, OfflineCacheTest.BASE + "next.html"));
		assertNull(shadowOf(activity).getNextStartedActivity());
		assertEquals(OfflineCacheTest.BASE + "next.html", shadowOf(web).getLastLoadedUrl());
	}

	@Test
	public void externalScreenBackGoesBackThenLeaves() {
		ExternalWebActivity activity = open(ExternalWebActivity.class, OfflineCacheTest.BASE + "away.html");
		WebView web = (WebView) activity.findViewById(R.id.external_webview);
		// While the view has history, back calls goBack once and the screen stays; without
		// history, back finishes it.
		shadowOf(web).setCanGoBack(true);
		back(activity);
		assertEquals(1, shadowOf(web).getGoBackInvocations());
		assertTrue(!activity.isFinishing());
		shadowOf(web).setCanGoBack(false);
		back(activity);
		assertTrue(activity.isFinishing());
	}

	@Test
	public void externalScreenCloseFinishes() {
		ExternalWebActivity activity = open(ExternalWebActivity.class, OfflineCacheTest.BASE + "away.html");
		// The close button finishes the screen.
		activity.findViewById(R.id.button).performClick();
		assertTrue(activity.isFinishing());
	}

	@Test
	public void videoScreenPlaysAndClosesOnCompletion() {
		VideoPlayerActivity activity = open(VideoPlayerActivity.class, OfflineCacheTest.BASE + "clip.mp4");
		VideoView video = (VideoView) activity.findViewById(R.id.SurfaceView01);
		// The URL extra becomes the video's URI and playback starts at once.
		assertEquals(OfflineCacheTest.BASE + "clip.mp4", shadowOf(video).getVideoURIString());
		assertEquals(ShadowVideoView.START, shadowOf(video).getCurrentVideoState());
		// Completion is simulated by calling the listener the screen registered.
		shadowOf(video).getOnCompletionListener().onCompletion(null);
		assertTrue(activity.isFinishing());
	}

	@Test
	public void videoScreenClosesOnBack() {
		VideoPlayerActivity activity = open(VideoPlayerActivity.class, OfflineCacheTest.BASE + "clip.mp4");
		back(activity);
		assertTrue(activity.isFinishing());
	}
}
