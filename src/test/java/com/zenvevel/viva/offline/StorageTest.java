/*
 * Checks the offline cache's two stores: ExternalStorage and InternalStorage each read back what
 * writeToStorage wrote and give null for a key never written, and saveWebContent keeps an earlier
 * page when the new content's stream fails.
 */
package com.zenvevel.viva.offline;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import android.content.Context;

import com.zenvevel.viva.TestSupport;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

@RunWith(RobolectricTestRunner.class)
public class StorageTest {
	private Context app;

	@Before
	public void setUp() {
		app = RuntimeEnvironment.getApplication();
		TestSupport.mountStorage(true);
	}

	private static void write(AbstractStorage storage, String key, String text) throws IOException {
		OutputStream out = storage.writeToStorage(key);
		out.write(text.getBytes());
		out.close();
	}

	@Test
	public void filesAreWrittenAndReadBackAndMissingOnesReadAsNull() throws Exception {
		ExternalStorage external = new ExternalStorage(app);
		write(external, "http://localhost/notes/a.txt", "external");
		assertEquals("external", new String(external.readFromStorage("localhost/notes/a.txt")));
		assertNull(external.readFromStorage("localhost/notes/b.txt"));

		InternalStorage internal = new InternalStorage(app);
		write(internal, "a.txt", "internal");
		assertEquals("internal", new String(internal.readFromStorage("a.txt")));
		assertNull(internal.readFromStorage("b.txt"));
	}

	@Test
	public void aFailedReadKeepsTheCachedPage() {
		ExternalStorage storage = new ExternalStorage(app);
		storage.saveWebContent("http://localhost/a.html", "<p>good</p>");
		// This stream throws on its first read, as a dropped connection would, and the earlier
		// page must survive it.
		storage.saveWebContent("http://localhost/a.html", new InputStream() {
			public int read() throws IOException {
				throw new IOException("connection reset");
			}
		}, "text/html");
		assertEquals("<p>good</p>", storage.loadContent("http://localhost/a.html"));
	}
}
