/*
 * Tests drive PhotoCaptureActivity under Robolectric against the media store stub registered in
 * setUp and the local site that TestSupport.serveSite serves. open starts the activity with an
 * upload URL and metadata, then fires the preview surface's callbacks by hand so the camera path
 * runs. takePicture adds a shutter click, and uploadMessage taps Share and waits for the upload
 * thread's result to replace the dialog's text. The controller field holds the last activity built
 * so that tearDown can destroy it, and private activity state is read by reflection through field.
 */
package com.zenvevel.viva;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.media.SoundPool;
import android.net.Uri;
import android.os.Looper;
import android.os.ParcelFileDescriptor;
import android.view.KeyEvent;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.widget.GridView;
import android.widget.ImageView;

import com.sun.net.httpserver.Headers;
import com.sun.net.httpserver.HttpServer;
import com.zenvevel.viva.media.SoundFXManager;
import com.zenvevel.viva.stubs.MediaStoreProvider;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowSurfaceView;

import java.io.File;
import java.io.FileNotFoundException;
import java.lang.reflect.Field;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.util.List;
import java.util.Vector;

@RunWith(RobolectricTestRunner.class)
public class PhotoCaptureActivityTest {
	private ActivityController<PhotoCaptureActivity> controller;

	@Before
	public void setUp() throws Exception {
		// Copies and serves the site only on the first call in a JVM; later calls return at once.
		TestSupport.serveSite();
		// Registered before each test, so a picture taken in one activity stays in the store for a
		// later activity in the same test.
		Robolectric.setupContentProvider(MediaStoreProvider.class, "media");
	}

	@After
	public void tearDown() {
		// Only the last controller built is torn down, so a test that opens a second activity
		// destroys the first itself before calling open again.
		controller.pause().stop().destroy();
	}

	private PhotoCaptureActivity open(String url) {
		Intent intent = new Intent(RuntimeEnvironment.getApplication(), PhotoCaptureActivity.class);
		intent.putExtra("URL", url);
		// Pairs are name|value joined by commas; failedUploadShowsTheStatusAndRetries sees them
		// arrive as the headers event: 7 and user: ann.
		intent.putExtra("MetaData", "event|7,user|ann");
		controller = Robolectric.buildActivity(PhotoCaptureActivity.class, intent).setup();
		PhotoCaptureActivity activity = controller.get();
		ShadowSurfaceView.FakeSurfaceHolder holder = surface(activity);
		// The fake holder only keeps the activity's callbacks, so they are called here by hand
		// with format 0 and a 640 by 480 size, as a device would once the surface exists.
		for (SurfaceHolder.Callback callback : holder.getCallbacks()) {
			callback.surfaceCreated(holder);
			callback.surfaceChanged(holder, 0, 640, 480);
		}
		return activity;
	}

	private static ShadowSurfaceView.FakeSurfaceHolder surface(PhotoCaptureActivity activity) {
		return shadowOf((SurfaceView) activity.findViewById(R.id.surface_camera)).getFakeSurfaceHolder();
	}

	/** A media store that can't take a picture's bytes, as when storage is full. */
	public static class FullMediaStore extends MediaStoreProvider {
		@Override
		public ParcelFileDescriptor openFile(Uri uri, String mode) throws FileNotFoundException {
			throw new FileNotFoundException("storage full");
		}
	}

	/**
	 * getDeclaredField sees only fields declared on owner's own class, so asking for a field
	 * inherited from a superclass throws NoSuchFieldException.
	 */
	private static Object field(Object owner, String name) throws Exception {
		Field field = owner.getClass().getDeclaredField(name);
		field.setAccessible(true);
		return field.get(owner);
	}

	private PhotoCaptureActivity takePicture(String url) {
		PhotoCaptureActivity activity = open(url);
		// Share must stay disabled until a picture exists; each test that calls takePicture checks
		// this precondition.
		assertFalse(activity.findViewById(R.id.ShareButton).isEnabled());
		activity.findViewById(R.id.ShutterButton).performClick();
		return activity;
	}

	private String uploadMessage(PhotoCaptureActivity activity) throws Exception {
		activity.findViewById(R.id.ShareButton).performClick();
		String uploading = activity.getString(R.string.Uploading);
		// The upload runs on another thread, so this polls for up to ten seconds until the dialog
		// no longer shows the Uploading text.
		TestSupport.waitFor(() -> !uploading.equals(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString()));
		return shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString();
	}

	@Test
	public void shutterStoresAndPreviewsAPicture() throws Exception {
		PhotoCaptureActivity activity = takePicture(OfflineCacheTest.BASE + "upload");

		SoundFXManager effects = (SoundFXManager) field(activity, "mSFXmanager");
		// wasResourcePlayed checks that the shutter played the camera sound through the manager's
		// own SoundPool.
		assertTrue(shadowOf((SoundPool) field(effects, "mSoundPool")).wasResourcePlayed(R.raw.camera));
		effects.addSound(2, R.raw.camera);
		effects.playSound(2);
		assertNotNull(((ImageView) activity.findViewById(R.id.picture_preview)).getDrawable());
		assertTrue(activity.findViewById(R.id.ShareButton).isEnabled());
		assertTrue(activity.findViewById(R.id.ShutterButton).isEnabled());
	}

	@Test
	public void aPictureThatCannotBeStoredLeavesTheShutterReady() {
		// Registering again takes the "media" authority over from the stub setUp registered, so
		// openFile fails for this test only.
		Robolectric.setupContentProvider(FullMediaStore.class, "media");
		PhotoCaptureActivity activity = takePicture(OfflineCacheTest.BASE + "upload");
		assertTrue(activity.findViewById(R.id.ShutterButton).isEnabled());
		assertFalse(activity.findViewById(R.id.ShareButton).isEnabled());
	}

	@Test
	public void galleryPicksAStoredPicture() {
		takePicture(OfflineCacheTest.BASE + "upload");
		// Destroying the first activity leaves its picture in the media store, which outlives it
		// within the test, so the grid lists exactly one picture.
		controller.pause().stop().destroy();
		PhotoCaptureActivity activity = open(OfflineCacheTest.BASE + "upload");

		activity.findViewById(R.id.GalleryButton).performClick();
		// 0 is View.VISIBLE.
		assertEquals(0, activity.findViewById(R.id.GalleryView).getVisibility());
		GridView grid = (GridView) activity.findViewById(R.id.ImageGrid);
		assertEquals(1, grid.getAdapter().getCount());
		// getView builds the grid cell with no view to recycle; clicking it selects that stored
		// picture as the one to share.
		grid.getAdapter().getView(0, null, grid).performClick();
		assertTrue(activity.findViewById(R.id.ShareButton).isEnabled());
		assertNotNull(((ImageView) activity.findViewById(R.id.picture_preview)).getDrawable());

		// hidden, the surface goes and takes the camera with it
		ShadowSurfaceView.FakeSurfaceHolder holder = surface(activity);
		for (SurfaceHolder.Callback callback : holder.getCallbacks()) {
			callback.surfaceDestroyed(holder);
		}
		// Camera must show the preview surface again after the gallery has hidden it.
		activity.findViewById(R.id.CameraButton).performClick();
		assertEquals(View.VISIBLE, activity.findViewById(R.id.surface_camera).getVisibility());
	}

	@Test
	public void shareUploadsThePictureThenOkCloses() throws Exception {
		PhotoCaptureActivity activity = takePicture(OfflineCacheTest.BASE + "upload");

		assertEquals(activity.getString(R.string.UploadSuccess), uploadMessage(activity));
		// The stub backend writes the upload into the served site under the name Viva, the
		// FileName header the activity sends.
		File uploaded = new File(TestSupport.site, "Viva");
		// SelectedFile holds the path of the picture that was shared, so the uploaded bytes must
		// match it byte for byte.
		assertArrayEquals(Files.readAllBytes(new File((String) field(activity, "SelectedFile")).toPath()), Files.readAllBytes(uploaded.toPath()));

		// On success the dialog's neutral button is its OK; idling the main looper runs the work
		// the click posts, after which the activity finishes with RESULT_OK.
		ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_NEUTRAL).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		assertTrue(activity.isFinishing());
		assertEquals(Activity.RESULT_OK, shadowOf(activity).getResultCode());
	}

	@Test
	public void backDuringAnUploadShowsNoResult() throws Exception {
		PhotoCaptureActivity activity = takePicture(OfflineCacheTest.BASE + "upload");
		activity.findViewById(R.id.ShareButton).performClick();
		// Back is pressed while the upload thread runs; joining that thread and then idling the
		// looper lets any result it posted be shown, yet the dialog must still read Uploading.
		activity.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		((Thread) field(activity, "uploadThread")).join();
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(activity.getString(R.string.Uploading), shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
	}

	@Test
	public void failedUploadShowsTheStatusAndRetries() throws Exception {
		// A Vector, because the server's handler thread adds headers while the test thread reads
		// them.
		List<Headers> requests = new Vector<Headers>();
		// Port 0 lets the system pick a free port, which is read back through getAddress; a
		// backlog of 0 takes the system default.
		HttpServer failing = HttpServer.create(new InetSocketAddress("localhost", 0), 0);
		failing.createContext("/", exchange -> {
			requests.add(exchange.getRequestHeaders());
			// Status 500 with a length of -1 sends no response body.
			exchange.sendResponseHeaders(500, -1);
			exchange.close();
		});
		failing.start();
		PhotoCaptureActivity activity = takePicture("http://localhost:" + failing.getAddress().getPort() + "/upload");

		// The message leads with the HTTP status code and then adds the retry prompt.
		assertEquals("HTTP 500 error. " + activity.getString(R.string.RetryUpload), uploadMessage(activity));
		assertEquals("Viva", requests.get(0).getFirst("FileName"));
		assertEquals("1", requests.get(0).getFirst("SessionID"));
		assertEquals("7", requests.get(0).getFirst("event"));
		assertEquals("ann", requests.get(0).getFirst("user"));

		// The positive button is Retry, and the retry must reach the server as a second request.
		ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		TestSupport.waitFor(() -> requests.size() == 2);
		failing.stop(0);
	}

	@Test
	public void homeAndBackReturn() {
		PhotoCaptureActivity activity = open(OfflineCacheTest.BASE + "upload");
		activity.findViewById(R.id.HomeButton).performClick();
		assertTrue(activity.isFinishing());
		assertEquals(Activity.RESULT_OK, shadowOf(activity).getResultCode());
		controller.pause().stop().destroy();

		activity = open(OfflineCacheTest.BASE + "upload");
		// onKeyDown returns true when it handles Back itself.
		assertTrue(activity.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK)));
		assertTrue(activity.isFinishing());
	}
}
