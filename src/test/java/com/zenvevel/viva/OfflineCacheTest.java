/*
 * Tests the offline cache against a site that TestSupport serves at BASE. setUp mounts storage,
 * launches online with a number and records each true or false that the download thread reports in
 * updates; waitForDownloads waits for a start followed by an end. Tests queue work through the
 * page client or the bridge, often while holding the storage manager's lock so every task is
 * queued before any finishes, and then read the provider's rows and files to check what was
 * cached, rewritten or skipped. Other tests drive the provider directly, pause downloads with
 * displayLoading, and change connectivity by broadcast.
 */
package com.zenvevel.viva;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Looper;
import android.view.View;
import android.webkit.WebViewClient;

import com.zenvevel.viva.offline.OfflineContentSettings;
import com.zenvevel.viva.offline.OfflineStorageManager;
import com.zenvevel.viva.provider.Media;
import com.zenvevel.viva.provider.Web;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.net.URLEncoder;
import java.nio.file.Files;
import java.time.Duration;
import java.util.List;
import java.util.Vector;

@RunWith(RobolectricTestRunner.class)
public class OfflineCacheTest {
	/**
	 * The local site's root; all cached keys in these tests start with it.
	 */
	static final String BASE = "http://localhost:18765/";
	private Context app;
	private HybridActivity activity;
	/**
	 * A Vector, because the download thread appends while the test thread reads.
	 */
	private final List<Boolean> updates = new Vector<Boolean>();

	@Before
	public void setUp() throws Exception {
		app = RuntimeEnvironment.getApplication();
		TestSupport.mountStorage(true);
		TestSupport.serveSite();
		activity = TestSupport.launchWithNumber();
		OfflineStorageManager.getInstance().addDownloadListener(updates::add);
	}

	/** The file that the medias row of url names, or null. */
	static File mediaFile(Context context, String url) {
		// Only the first matching row is read; there is no such row before its download ends.
		Cursor c = context.getContentResolver().query(Media.Medias.CONTENT_URI, new String[] { "_data" }, "web_url = ?", new String[] { url }, null);
		File file = c.moveToFirst() ? new File(c.getString(0)) : null;
		c.close();
		return file;
	}

	static String webContent(Context context, String url) {
		Cursor c = context.getContentResolver().query(Web.Webs.CONTENT_URI, new String[] { "web_content" }, "web_url = ?", new String[] { url }, null);
		String content = c.moveToFirst() ? c.getString(0) : null;
		c.close();
		return content;
	}

	private void waitForDownloads() throws Exception {
		// At least two reports, the last of them false, mean the queue has started and then
		// drained.
		TestSupport.waitFor(() -> updates.size() >= 2 && !updates.get(updates.size() - 1));
	}

	static void assertCached(Context context, String name) throws Exception {
		// The cached file must match the served file byte for byte.
		assertArrayEquals(Files.readAllBytes(new File(TestSupport.site, name).toPath()), Files.readAllBytes(mediaFile(context, BASE + name).toPath()));
	}

	@Test
	public void resourcesThePageLoadsAreCached() throws Exception {
		WebViewClient client = shadowOf(HybridActivity.browser1).getWebViewClient();
		// Holding the manager's lock keeps the first task from finishing until all four are
		// queued, so the whole batch yields one true and then one false.
		synchronized (OfflineStorageManager.getInstance()) { // queued before the first one runs
			client.onLoadResource(HybridActivity.browser1, HybridActivity.homepageurl);
			client.onLoadResource(HybridActivity.browser1, BASE + "logo.png");
			client.onLoadResource(HybridActivity.browser1, BASE + "photo.jpg");
			client.onLoadResource(HybridActivity.browser1, BASE + "style.css");
		}
		waitForDownloads();

		// The home page is stored under homepagekey, without the number query, though the loaded
		// address had one.
		assertEquals(new String(Files.readAllBytes(new File(TestSupport.site, "home.html").toPath())), webContent(app, HybridActivity.homepagekey));
		assertCached(app, "logo.png");
		assertCached(app, "photo.jpg");
		assertCached(app, "style.css");
		// Once the queue drains, the progress bar is hidden again.
		assertEquals(View.GONE, activity.findViewById(R.id.CacheProgressBar).getVisibility());
	}

	@Test
	public void onlyLoadedFilesAreCachedWhileConnected() throws Exception {
		WebViewClient client = shadowOf(HybridActivity.browser1).getWebViewClient();
		// The site root and a data: URI are not cached, and after the mode goes offline a real
		// file is not cached either, so no report arrives within 500 ms.
		client.onLoadResource(HybridActivity.browser1, BASE);
		client.onLoadResource(HybridActivity.browser1, "data:image/png;base64,AAAA");
		OfflineContentSettings.setConnectedMode(false);
		client.onLoadResource(HybridActivity.browser1, BASE + "logo.png");
		Thread.sleep(500);
		assertTrue(updates.isEmpty());
	}

	@Test
	public void saveToCacheStoresUnderKeyAndQuery() throws Exception {
		CustomJavaScriptAPI api = TestSupport.whoopJS();
		synchronized (OfflineStorageManager.getInstance()) {
			// "?a=1" is appended to the key, while "none" means no query. The second save to
			// "page.html?a=1" replaces the first, so two rows remain.
			api.saveToCache(BASE + "page.html", "?a=1", "<p>one</p>");
			api.saveToCache(BASE + "plain.html", "none", "<p>plain</p>");
			api.saveToCache(BASE + "page.html", "?a=1", "<p>two</p>");
		}
		waitForDownloads();

		assertEquals("<p>two</p>", webContent(app, BASE + "page.html?a=1"));
		assertEquals("<p>plain</p>", webContent(app, BASE + "plain.html"));
		assertEquals(2, app.getContentResolver().query(Web.Webs.CONTENT_URI, null, null, null, null).getCount());
		assertEquals("<p>two</p>", api.loadFromCache(BASE + "page.html", "?a=1"));
	}

	@Test
	public void loadFromCachePointsPagesAtCachedMedia() throws Exception {
		CustomJavaScriptAPI api = TestSupport.whoopJS();
		synchronized (OfflineStorageManager.getInstance()) {
			api.saveToAssets(BASE + "logo.png");
			// One image uses the cached file's absolute URL and the other a root-relative path.
			api.saveToCache(BASE + "page.html", "none", "<img src=\"" + BASE + "logo.png\"><img src=\"/Images/a.png\">");
		}
		waitForDownloads();

		String page = api.loadFromCache(BASE + "page.html", "");
		Cursor c = app.getContentResolver().query(Media.Medias.CONTENT_URI, new String[] { "_id" }, null, null, null);
		c.moveToFirst();
		// The absolute URL becomes the medias row's content URI, and "/Images/a.png" becomes BASE
		// + "Images/a.png", with the doubled slash avoided.
		assertEquals("<img src=\"content://com.zenvevel.viva.provider.Media/medias/" + c.getLong(0) + "\"><img src=\"" + BASE + "Images/a.png\">", page);
		c.close();
		// A cache load also posts the offline notice toast.
		TestSupport.waitFor(() -> app.getString(R.string.OfflineNotice).equals(ShadowToast.getTextOfLatestToast()));

		// "page" is not a stored key but still finds "page.html", with the NotExactMatch toast.
		assertTrue(api.loadFromCache(BASE + "page", "").startsWith("<img"));
		TestSupport.waitFor(() -> app.getString(R.string.NotExactMatch).equals(ShadowToast.getTextOfLatestToast()));

		// With no match at all, the result is null.
		assertNull(api.loadFromCache(BASE + "missing.html", ""));
	}

	@Test
	public void loadFromCacheFindsPagesKeyedByTheirMediaUrl() throws Exception {
		ContentValues media = new ContentValues();
		media.put("web_url", BASE + "logo.png");
		// A media row with only a web_url; its URI is used below in place of that URL.
		Uri row = app.getContentResolver().insert(Media.Medias.CONTENT_URI, media);
		ContentValues web = new ContentValues();
		web.put("web_url", BASE + "view?img=" + URLEncoder.encode(BASE + "logo.png", "utf-8") + "&x=1");
		web.put("web_content", "<p>logo</p>");
		app.getContentResolver().insert(Web.Webs.CONTENT_URI, web);

		// A lookup whose query holds the encoded content URI finds the page stored with the
		// encoded web URL of that media row.
		assertEquals("<p>logo</p>", TestSupport.whoopJS().loadFromCache(BASE + "view?img=" + URLEncoder.encode(row.toString(), "utf-8") + "&x=1", ""));
		web.put("web_url", BASE + "view?img=" + URLEncoder.encode(BASE + "logo.png", "utf-8"));
		web.put("web_content", "<p>last</p>");
		app.getContentResolver().insert(Web.Webs.CONTENT_URI, web);
		assertEquals("<p>last</p>", TestSupport.whoopJS().loadFromCache(BASE + "view?img=" + URLEncoder.encode(row.toString(), "utf-8"), ""));
		// Cursors the activity manages stay open, so they can be requeried.
		for (Cursor cursor : shadowOf(activity).getManagedCursors()) {
			assertFalse(cursor.isClosed()); // the activity requeries these when it restarts
		}
	}

	@Test
	public void providerServesTablesAndRows() {
		ContentResolver cr = app.getContentResolver();
		ContentValues values = new ContentValues();
		values.put("web_url", BASE + "a.html");
		Uri a = cr.insert(Web.Webs.CONTENT_URI, values);
		values.put("web_url", BASE + "b.html");
		Uri b = cr.insert(Web.Webs.CONTENT_URI, values);
		assertEquals(Web.Webs.CONTENT_TYPE, cr.getType(Web.Webs.CONTENT_URI));
		// Any numeric row URI gets the item type, whether or not the row exists.
		assertEquals(Media.Medias.CONTENT_ITEM_TYPE, cr.getType(Uri.withAppendedPath(Media.Medias.CONTENT_URI, "3")));

		Cursor c = cr.query(b, new String[] { "web_url", "created", "modified" }, null, null, null);
		assertEquals(1, c.getCount());
		c.moveToFirst();
		assertEquals(BASE + "b.html", c.getString(0));
		// A new row has a positive created time equal to modified.
		assertTrue(c.getLong(1) > 0 && c.getLong(1) == c.getLong(2));
		c.close();

		ContentValues content = new ContentValues();
		content.put("web_content", "changed");
		// A row URI updates only that row, so b's content stays null.
		assertEquals(1, cr.update(a, content, null, null));
		assertEquals("changed", webContent(app, BASE + "a.html"));
		assertNull(webContent(app, BASE + "b.html"));
		// The row id and the selection must both hold: b matches and is deleted, but a with
		// "z.html" deletes nothing.
		assertEquals(1, cr.delete(b, "web_url = ?", new String[] { BASE + "b.html" }));
		assertEquals(0, cr.delete(a, "web_url = ?", new String[] { BASE + "z.html" }));
		assertEquals(1, cr.query(Web.Webs.CONTENT_URI, null, null, null, null).getCount());
	}

	@Test
	public void displayLoadingPausesAndResumesDownloads() throws Exception {
		CustomJavaScriptAPI api = TestSupport.whoopJS();
		View bar = activity.findViewById(R.id.CacheProgressBar);
		OfflineStorageManager osm = OfflineStorageManager.getInstance();
		// While the test holds the lock, the first download started and the bar is showing.
		// displayLoading("true") hides the bar, and after the lock is released the small asset is
		// saved while the big one is held back.
		synchronized (osm) {
			// the download thread starts the first task and waits for the manager
			api.saveToAssets(BASE + "logo.png");
			api.saveToBigAssets(BASE + "style.css");
			TestSupport.waitFor(() -> bar.getVisibility() == View.VISIBLE);

			api.displayLoading("true");
			TestSupport.waitFor(() -> bar.getVisibility() == View.GONE);
		}
		TestSupport.waitFor(() -> mediaFile(app, BASE + "logo.png") != null);
		Thread.sleep(500);
		assertNull(mediaFile(app, BASE + "style.css"));

		// displayLoading("false") lets the held download run, and the bar shows until the queue
		// drains.
		api.displayLoading("false");
		TestSupport.waitFor(() -> bar.getVisibility() == View.VISIBLE);
		waitForDownloads();
		assertCached(app, "style.css");
		TestSupport.waitFor(() -> bar.getVisibility() == View.GONE);
	}

	@Test
	public void connectivityChangeTogglesOfflineMode() throws Exception {
		ConnectivityManager cm = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
		// Losing the network calls the page's toggleOfflineMode(true), shows Header and makes
		// getConnectedState true.
		shadowOf(cm).setActiveNetworkInfo(null);
		app.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
		TestSupport.waitFor(() -> "javascript:toggleOfflineMode(true)".equals(shadowOf(HybridActivity.browser1).getLastLoadedUrl()));
		assertEquals(View.VISIBLE, activity.findViewById(R.id.Header).getVisibility());
		assertTrue(TestSupport.whoopJS().getConnectedState());

		// On reconnect the main thread returns within 3 s. The page is told
		// toggleOfflineMode(false) only after 3 s of looper time, when Header2 is hidden.
		shadowOf(cm).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED, ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED));
		long sent = System.currentTimeMillis();
		app.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
		shadowOf(Looper.getMainLooper()).idle();
		assertTrue(System.currentTimeMillis() - sent < 3000); // the main thread doesn't wait for the network
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
		assertEquals("javascript:toggleOfflineMode(false)", shadowOf(HybridActivity.browser1).getLastLoadedUrl());
		assertEquals(View.INVISIBLE, activity.findViewById(R.id.Header2).getVisibility());
		assertFalse(TestSupport.whoopJS().getConnectedState());
	}
}
