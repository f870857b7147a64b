/*
 * Tests SettingsActivity's preference summaries and its Clear cache dialog. setUp mounts external
 * storage with 100000 free blocks on both volumes, serves the site and launches the main activity,
 * whose web view carries the whoopJS interface that cacheLogo uses to put the site's logo in the
 * offline cache. open waits until the external free-space summary has been set, and clearCache
 * finds the Clear cache row by identity, taps it and answers the dialog.
 */
package com.zenvevel.viva;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Context;
import android.os.Environment;
import android.os.Looper;
import android.preference.Preference;
import android.text.format.Formatter;
import android.view.KeyEvent;
import android.widget.ListView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

import java.io.File;

@RunWith(RobolectricTestRunner.class)
public class SettingsActivityTest {
	private static final String LOGO = OfflineCacheTest.BASE + "logo.png";
	private Context app;

	@Before
	public void setUp() throws Exception {
		app = RuntimeEnvironment.getApplication();
		TestSupport.mountStorage(true);
		TestSupport.serveSite();
		// launchWithNumber rather than launch, so the home page loads without the phone dialog and
		// HybridActivity.browser1 is there for whoopJS.
		TestSupport.launchWithNumber();
	}

	private SettingsActivity open() throws Exception {
		SettingsActivity settings = Robolectric.buildActivity(SettingsActivity.class).setup().get();
		TestSupport.waitFor(() -> settings.findPreference("externalMemFree").getSummary() != null);
		return settings;
	}

	private File cacheLogo() throws Exception {
		TestSupport.whoopJS().saveToAssets(LOGO);
		// mediaFile gives null until the logo is recorded, and the file must also be non-empty
		// before it counts as cached.
		TestSupport.waitFor(() -> OfflineCacheTest.mediaFile(app, LOGO) != null && OfflineCacheTest.mediaFile(app, LOGO).length() > 0);
		return OfflineCacheTest.mediaFile(app, LOGO);
	}

	/** Taps Clear cache and answers the Yes/No dialog. */
	private void clearCache(SettingsActivity settings, int button) {
		ListView list = settings.getListView();
		for (int i = 0; i < list.getAdapter().getCount(); i++) {
			// Preferences are compared by identity, and performItemClick at that row's position is
			// how a tap reaches the Clear cache preference.
			if (list.getAdapter().getItem(i) == settings.findPreference("clearCache")) list.performItemClick(null, i, i);
		}
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals(app.getString(R.string.ClearDialogMessage), shadowOf(dialog).getMessage());
		dialog.getButton(button).performClick();
		// Runs what the button's click posted to the main thread.
		shadowOf(Looper.getMainLooper()).idle();
	}

	@Test
	public void showsVersionCacheSizeAndFreeSpace() throws Exception {
		cacheLogo();
		SettingsActivity settings = open();
		assertEquals("1.0", settings.findPreference("version").getSummary());
		// 112 bytes is what the cached logo takes, the only entry in the cache.
		assertEquals(Formatter.formatFileSize(app, 112), settings.findPreference("offlineCache").getSummary());
		// 100000 available blocks registered by mountStorage times 4096 bytes a block.
		assertEquals(Formatter.formatFileSize(app, 100000L * 4096), settings.findPreference("internalMemFree").getSummary());
		assertEquals(Formatter.formatFileSize(app, 100000L * 4096), settings.findPreference("externalMemFree").getSummary());
		assertTrue(settings.findPreference("clearCache").isEnabled());
	}

	@Test
	public void clearCacheIsOfferedOnlyWhenSomethingIsCached() throws Exception {
		assertFalse(open().findPreference("clearCache").isEnabled());
	}

	@Test
	public void yesClearsTablesAndFiles() throws Exception {
		File file = cacheLogo();
		SettingsActivity settings = open();
		clearCache(settings, AlertDialog.BUTTON_POSITIVE);

		Preference size = settings.findPreference("offlineCache");
		// Clearing finishes after the dialog closes, so the test waits for the size summary to
		// read zero bytes.
		TestSupport.waitFor(() -> Formatter.formatFileSize(app, 0).equals(size.getSummary()));
		assertNull(OfflineCacheTest.mediaFile(app, LOGO));
		assertFalse(file.exists());
		assertFalse(settings.findPreference("clearCache").isEnabled());
	}

	@Test
	public void noKeepsTheCache() throws Exception {
		File file = cacheLogo();
		clearCache(open(), AlertDialog.BUTTON_NEGATIVE);
		// No starts nothing the test could wait for, so a short pause gives any clearing that did
		// start time to show before the checks.
		Thread.sleep(300);
		assertNotNull(OfflineCacheTest.mediaFile(app, LOGO));
		assertTrue(file.exists());
	}

	@Test
	public void backClosesTheScreen() throws Exception {
		SettingsActivity settings = open();
		assertTrue(settings.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK)));
		assertTrue(settings.isFinishing());
	}
}
