/*
 * STAND-IN for the device's media store (authority "media"), which Robolectric lacks. It keeps
 * images and their mini thumbnails in an in-memory SQLite database and their bytes in files, with
 * only what PhotoCaptureActivity and MediaStore.Images.Media.insertImage call: insert, openFile,
 * update and query. As on a device, an image's title comes from its _display_name, and its mini
 * thumbnail is made once the image is no longer pending. Tests register it with
 * Robolectric.setupContentProvider(MediaStoreProvider.class, "media").
 */
package com.zenvevel.viva.stubs;

import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.ParcelFileDescriptor;
import android.provider.MediaStore.Images;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;

public class MediaStoreProvider extends ContentProvider {

	private SQLiteDatabase db;
	private File folder;

	@Override
	public boolean onCreate() {
		folder = new File(getContext().getFilesDir(), "media");
		folder.mkdirs();
		db = SQLiteDatabase.create(null);
		db.execSQL("CREATE TABLE images (_id INTEGER PRIMARY KEY, _display_name TEXT, title TEXT, mime_type TEXT, date_added INTEGER, date_modified INTEGER, is_pending INTEGER, bucket_display_name TEXT, _data TEXT)");
		db.execSQL("CREATE TABLE thumbnails (_id INTEGER PRIMARY KEY, image_id INTEGER, kind INTEGER, _data TEXT)");
		return true;
	}

	/** content://media/external/images/media[/id] or content://media/external/images/thumbnails[/id] */
	private static String table(Uri uri) {
		return uri.getPathSegments().get(2).equals("thumbnails") ? "thumbnails" : "images";
	}

	private static String[] row(Uri uri) {
		return new String[] { uri.getLastPathSegment() };
	}

	@Override
	public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
		// This stub ignores an id at the end of the URI and filters only by the selection, where
		// the media store returns just that item.
		return db.query(table(uri), projection, selection, selectionArgs, null, null, sortOrder);
	}

	@Override
	public Uri insert(Uri uri, ContentValues values) {
		values.put("title", values.getAsString("_display_name"));
		long id = db.insert("images", null, values);
		ContentValues data = new ContentValues();
		data.put("_data", imageFile(String.valueOf(id)).getPath());
		db.update("images", data, "_id = ?", new String[] { String.valueOf(id) });
		return ContentUris.withAppendedId(Images.Media.EXTERNAL_CONTENT_URI, id);
	}

	@Override
	public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
		int count = db.update(table(uri), values, "_id = ?", row(uri));
		if (count > 0 && Integer.valueOf(0).equals(values.getAsInteger("is_pending"))) {
			makeMiniThumbnail(uri.getLastPathSegment());
		}
		return count;
	}

	private File imageFile(String imageId) {
		return new File(folder, imageId + ".jpg");
	}

	private void makeMiniThumbnail(String imageId) {
		Bitmap image = BitmapFactory.decodeFile(imageFile(imageId).getPath());
		Bitmap thumbnail = Bitmap.createScaledBitmap(image, 512, 384, true);
		File file = new File(folder, imageId + "_mini.jpg");
		try (FileOutputStream out = new FileOutputStream(file)) {
			thumbnail.compress(Bitmap.CompressFormat.JPEG, 90, out);
		} catch (IOException e) {
			return;
		}
		ContentValues values = new ContentValues();
		values.put("image_id", Long.valueOf(imageId));
		values.put("kind", Images.Thumbnails.MINI_KIND);
		values.put("_data", file.getPath());
		db.insert("thumbnails", null, values);
	}

	@Override
	public ParcelFileDescriptor openFile(Uri uri, String mode) throws FileNotFoundException {
		Cursor c = db.query(table(uri), new String[] { "_data" }, "_id = ?", row(uri), null, null, null);
		String path = c.moveToFirst() ? c.getString(0) : null;
		c.close();
		if (path == null) {
			throw new FileNotFoundException(uri.toString());
		}
		return ParcelFileDescriptor.open(new File(path), ParcelFileDescriptor.parseMode(mode));
	}

	@Override
	public int delete(Uri uri, String selection, String[] selectionArgs) {
		// This stub deletes only by the URI's last segment and ignores selection, where the media
		// store applies the selection.
		return db.delete(table(uri), "_id = ?", row(uri));
	}

	@Override
	public String getType(Uri uri) {
		// This stub returns null for every URI, where the media store returns the item's or the
		// collection's MIME type.
		return null;
	}
}
