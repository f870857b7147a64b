package com.zenvevel.viva;

import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.telephony.TelephonyManager;

import com.zenvevel.viva.stubs.StubBackend;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowStatFs;

import java.io.File;
import java.io.IOException;
import java.net.BindException;
import java.nio.file.Files;
import java.util.concurrent.Callable;

public final class TestSupport {
	static File site;
	private static StubBackend backend;

	/** Serves a copy of stubs/site at baseURL's port, once a JVM; the README's start command may serve it already. */
	static void serveSite() throws IOException {
		if (site != null) return;
		site = Files.createTempDirectory("site").toFile();
		for (File f : new File("stubs/site").listFiles()) Files.copy(f.toPath(), new File(site, f.getName()).toPath());
		int port = Uri.parse(RuntimeEnvironment.getApplication().getString(R.string.baseURL)).getPort();
		try {
			backend = new StubBackend(port, site);
		} catch (BindException e) {
			site = new File("stubs/site");
		}
	}

	/** Robolectric's external storage is removed and StatFs reports no room until a test says otherwise. */
	public static void mountStorage(boolean external) {
		if (external) ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		ShadowStatFs.registerStats(Environment.getExternalStorageDirectory(), 100000, 100000, 100000);
		ShadowStatFs.registerStats(Environment.getDataDirectory(), 100000, 100000, 100000);
	}

	static HybridActivity launch() {
		Intent intent = RuntimeEnvironment.getApplication().getPackageManager().getLaunchIntentForPackage("com.zenvevel.viva");
		return Robolectric.buildActivity(HybridActivity.class, intent).setup().get();
	}

	/** Launches with the SIM's number 5551234, so the home page loads without the phone dialog. */
	static HybridActivity launchWithNumber() {
		shadowOf((TelephonyManager) RuntimeEnvironment.getApplication().getSystemService(Context.TELEPHONY_SERVICE)).setLine1Number("5551234");
		return launch();
	}

	static CustomJavaScriptAPI whoopJS() {
		return (CustomJavaScriptAPI) shadowOf(HybridActivity.browser1).getJavascriptInterface("whoopJS");
	}

	/** Runs the main looper until the condition holds, for at most ten seconds. */
	static void waitFor(Callable<Boolean> condition) throws Exception {
		for (int i = 0; i < 200 && !condition.call(); i++) {
			Thread.sleep(50);
			shadowOf(Looper.getMainLooper()).idle();
		}
		if (!condition.call()) throw new AssertionError("timed out");
	}
}
