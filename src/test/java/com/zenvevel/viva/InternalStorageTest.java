/*
 * Checks that when external storage is unmounted before launch, a media file saved through
 * saveToAssets is written under an "/offline/media/" path with the same bytes as the site's copy.
 */
package com.zenvevel.viva;

import static org.junit.Assert.assertTrue;

import android.content.Context;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** Its own JVM (surefire reuses none): the storage manager picks internal storage once, here. */
@RunWith(RobolectricTestRunner.class)
public class InternalStorageTest {

	@Test
	public void withoutExternalStorageMediaIsCachedInternally() throws Exception {
		Context app = RuntimeEnvironment.getApplication();
		// Storage is unmounted before launch, when the storage manager picks its location.
		TestSupport.mountStorage(false);
		TestSupport.serveSite();
		TestSupport.launch();

		TestSupport.whoopJS().saveToAssets(OfflineCacheTest.BASE + "logo.png");
		// The row can appear before its file has any bytes, so a second wait checks the length.
		TestSupport.waitFor(() -> OfflineCacheTest.mediaFile(app, OfflineCacheTest.BASE + "logo.png") != null);
		TestSupport.waitFor(() -> OfflineCacheTest.mediaFile(app, OfflineCacheTest.BASE + "logo.png").length() > 0);

		assertTrue(OfflineCacheTest.mediaFile(app, OfflineCacheTest.BASE + "logo.png").getPath().contains("/offline/media/"));
		OfflineCacheTest.assertCached(app, "logo.png");
	}
}
