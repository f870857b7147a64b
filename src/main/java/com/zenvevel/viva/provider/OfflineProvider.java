/*
 * Stores the offline cache in one SQLite database with a medias table and a webs table. The
 * UriMatcher maps each authority's list and row URIs to codes; table() turns a code into a table
 * name and rejects any other URI. For a row URI, where() and whereArgs() add an _id test to the
 * caller's selection, so query, update and delete work on single rows through the same code as on
 * whole tables. insert stamps the time fields and returns the row's URI, and openFile reads a
 * row's _data path before it opens the file.
 */
package com.zenvevel.viva.provider;

import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.UriMatcher;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.net.Uri;
import android.os.ParcelFileDescriptor;
import android.text.TextUtils;

import java.io.File;
import java.io.FileNotFoundException;

/**
 * Serves the offline cache of both authorities, Media (medias) and Web (webs), from one SQLite
 * database. A media row's bytes live in the file its _data column names.
 */
public class OfflineProvider extends ContentProvider {

	private static final String DATABASE_NAME = "offline.db";
	/**
	 * Passed to the helper; its onCreate builds the tables the first time the database file is
	 * opened.
	 */
	private static final int DATABASE_VERSION = 1;

	/**
	 * Match codes: each table has a code for the whole table and one for a single row.
	 */
	private static final int MEDIAS = 1;
	private static final int MEDIA_ID = 2;
	private static final int WEBS = 3;
	private static final int WEB_ID = 4;

	/**
	 * The root matches nothing, so any URI not added below makes table() and getType throw.
	 */
	private static final UriMatcher uriMatcher = new UriMatcher(UriMatcher.NO_MATCH);
	static {
		uriMatcher.addURI(Media.AUTHORITY, "medias", MEDIAS);
		// "#" matches digits only, so a path such as "medias/abc" is rejected as unknown.
		uriMatcher.addURI(Media.AUTHORITY, "medias/#", MEDIA_ID);
		uriMatcher.addURI(Web.AUTHORITY, "webs", WEBS);
		uriMatcher.addURI(Web.AUTHORITY, "webs/#", WEB_ID);
	}

	/**
	 * Built in onCreate; the database itself opens on the first getReadableDatabase or
	 * getWritableDatabase call.
	 */
	private SQLiteOpenHelper dbHelper;

	@Override
	public boolean onCreate() {
		dbHelper = new SQLiteOpenHelper(getContext(), DATABASE_NAME, null, DATABASE_VERSION) {
			@Override
			public void onCreate(SQLiteDatabase db) {
				// Media rows keep only a file path in _data, while web rows keep the page text
				// inline in web_content.
				db.execSQL("CREATE TABLE medias (_id INTEGER PRIMARY KEY, web_url TEXT, mime_type TEXT, created INTEGER, modified INTEGER, _data TEXT)");
				db.execSQL("CREATE TABLE webs (_id INTEGER PRIMARY KEY, web_url TEXT, mime_type TEXT, web_content TEXT, created INTEGER, modified INTEGER)");
			}

			@Override
			public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
			}
		};
		return true;
	}

	/**
	 * A list URI and a row URI of the same authority name the same table.
	 */
	private static String table(Uri uri) {
		switch (uriMatcher.match(uri)) {
		case MEDIAS:
		case MEDIA_ID:
			return "medias";
		case WEBS:
		case WEB_ID:
			return "webs";
		}
		throw new IllegalArgumentException("Unknown URI " + uri);
	}

	private static boolean isRow(Uri uri) {
		int match = uriMatcher.match(uri);
		return match == MEDIA_ID || match == WEB_ID;
	}

	/** On a row URI the selection is narrowed to that row's _id, given as a parameter. */
	private static String where(Uri uri, String selection) {
		if (!isRow(uri)) {
			return selection;
		}
		// For example, ".../webs/5" with selection "web_url = ?" gives "_id = ? AND (web_url =
		// ?)". The parentheses keep an OR in the caller's selection from bypassing the _id test.
		return "_id = ?" + (TextUtils.isEmpty(selection) ? "" : " AND (" + selection + ")");
	}

	private static String[] whereArgs(Uri uri, String[] selectionArgs) {
		if (!isRow(uri)) {
			return selectionArgs;
		}
		// For example, ".../webs/5" with args {"x"} gives {"5", "x"}, and with null args it gives
		// {"5"}.
		int count = selectionArgs == null ? 0 : selectionArgs.length;
		String[] args = new String[count + 1];
		// The id goes first because where() puts the "_id = ?" placeholder first.
		args[0] = uri.getLastPathSegment();
		if (count > 0) {
			System.arraycopy(selectionArgs, 0, args, 1, count);
		}
		return args;
	}

	@Override
	public String getType(Uri uri) {
		switch (uriMatcher.match(uri)) {
		case MEDIAS:
			return Media.Medias.CONTENT_TYPE;
		case MEDIA_ID:
			return Media.Medias.CONTENT_ITEM_TYPE;
		case WEBS:
			return Web.Webs.CONTENT_TYPE;
		case WEB_ID:
			return Web.Webs.CONTENT_ITEM_TYPE;
		}
		throw new IllegalArgumentException("Unknown URI " + uri);
	}

	@Override
	public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
		String table = table(uri);
		// With no order given, each table's contract class supplies its default.
		if (TextUtils.isEmpty(sortOrder)) {
			sortOrder = table.equals("medias") ? Media.Medias.DEFAULT_SORT_ORDER : Web.Webs.DEFAULT_SORT_ORDER;
		}
		return dbHelper.getReadableDatabase().query(table, projection, where(uri, selection), whereArgs(uri, selectionArgs), null, null, sortOrder);
	}

	@Override
	public Uri insert(Uri uri, ContentValues initialValues) {
		String table = table(uri);
		// Copied so the time fields added below do not change the caller's values.
		ContentValues values = new ContentValues(initialValues);
		// One timestamp serves both fields, so a new row has created equal to modified unless the
		// caller gave either one.
		Long now = Long.valueOf(System.currentTimeMillis());
		if (!values.containsKey("created")) {
			values.put("created", now);
		}
		if (!values.containsKey("modified")) {
			values.put("modified", now);
		}
		long rowId = dbHelper.getWritableDatabase().insert(table, null, values);
		// SQLiteDatabase.insert returns -1 on failure, and that is passed on to the caller as
		// null.
		if (rowId < 0) {
			return null;
		}
		// The id is appended to the URI passed in; for example, a list URI for webs and row 7 give
		// ".../webs/7".
		return ContentUris.withAppendedId(uri, rowId);
	}

	@Override
	public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
		// Returns the number of rows changed, so on a row URI it is 0 or 1.
		return dbHelper.getWritableDatabase().update(table(uri), values, where(uri, selection), whereArgs(uri, selectionArgs));
	}

	@Override
	public int delete(Uri uri, String selection, String[] selectionArgs) {
		return dbHelper.getWritableDatabase().delete(table(uri), where(uri, selection), whereArgs(uri, selectionArgs));
	}

	/**
	 * Opens the file of a media row; writing makes its folder first.
	 */
	@Override
	public ParcelFileDescriptor openFile(Uri uri, String mode) throws FileNotFoundException {
		// Only the first row's path is read, so on a list URI the first row in default sort order
		// is opened.
		Cursor c = query(uri, new String[] { Media.Medias.DATA }, null, null, null);
		String path = c.moveToFirst() ? c.getString(0) : null;
		c.close();
		if (path == null) {
			throw new FileNotFoundException(uri.toString());
		}
		File file = new File(path);
		// Any mode other than exactly "r", such as "w" or "rw", creates the parent folders first
		// so the open can create the file.
		if (!mode.equals("r")) {
			file.getParentFile().mkdirs();
		}
		// parseMode turns the mode string into the flags that open() takes.
		return ParcelFileDescriptor.open(file, ParcelFileDescriptor.parseMode(mode));
	}
}
