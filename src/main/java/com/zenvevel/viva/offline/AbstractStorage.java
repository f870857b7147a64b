/*
 * Base for offline storage back ends: subclasses supply byte-level storage, and this class keeps
 * web pages and finds media rows through the content resolver. Rows are matched on "web_url"
 * ignoring case. Pages are saved by insert or update keyed on that URL. Loads can first replace a
 * URL-encoded content URI inside the key with the URL stored for it. While paused, the
 * stream-reading save waits in five-second steps.
 */
package com.zenvevel.viva.offline;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.util.Log;

import com.zenvevel.viva.HybridActivity;
import com.zenvevel.viva.provider.Media;
import com.zenvevel.viva.provider.Web;

import java.io.BufferedReader;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.net.URLEncoder;

public abstract class AbstractStorage implements OSMListener {

	private static final String TAG = "AbstractStorage";

	/**
	 * Checked before each line is read in saveWebContent; set by handlePauseEvent.
	 */
	protected boolean paused = false;
	protected Context context;
	protected ContentResolver cr;

	public abstract void saveMedia(String key, InputStream is, String contentType);
	public abstract byte[] readFromStorage(String key);
	public abstract FileOutputStream writeToStorage(String key);
	public abstract void deleteFromStorage(String key);
	public abstract void deleteAllFromStorage();
	public abstract String getStorageUsed();
	public abstract String getStorageAvailable();
	public abstract long getBytesAvailable();
	public abstract boolean isStorageAvailable();
	public abstract void clearCache();
	public abstract boolean isCacheEmpty();
	
	protected AbstractStorage(Context context) {
		this.context = context;
		cr = this.context.getContentResolver();
	}
	
	public String trimUriKey(String key) {
		return key.substring(key.indexOf("://")+3);
	}

	/**
	 * Only SUSPEND pauses; any other value resumes.
	 */
	public void handlePauseEvent(int event) {
		paused = (event == SUSPEND);
	}
	
	public boolean mediaExists(String key) {
		String[] columns = {"_id"}; 
		// True when any media row's web_url equals the key, ignoring case.
		Cursor cur = cr.query(Media.Medias.CONTENT_URI, columns, "web_url = ? COLLATE NOCASE", new String[] {key}, null);
		Boolean b = cur.moveToFirst();
		if (cur != null && !cur.isClosed()) { cur.close(); }
		return b;
	}
	
    public void saveWebContent(String key, InputStream is, String contentType) {
    	
    	// The home page URL is stored under the home page key, so lookups by that key find it.
    	if(key.equals(HybridActivity.homepageurl))
    		key = HybridActivity.homepagekey;
    	
        ContentValues values = new ContentValues();
        values.put("web_url", key);
        values.put("mime_type", contentType);
        
        String web_content = "";
        
        try {
			BufferedReader br = new BufferedReader(new InputStreamReader(is));
			StringBuilder total = new StringBuilder();
			String line;
			while (true) {
				// Hold off reading while storage is paused
				if (paused) {
					synchronized(this) {
						// Wakes after five seconds or on notify, then checks paused again without
						// reading.
						this.wait(5000);
					}
					continue;
				}
				line = br.readLine();
				if (line == null)
					break;
				// readLine strips line terminators, so each line gets its newline back.
				total.append(line).append('\n');
			}
			
			web_content = total.toString();
		} catch (Exception e) {
			// If reading fails, nothing is stored, so a page cached before stays as it was.
			Log.e(TAG, e.getMessage(), e);
			return;
		}
        
        values.put("web_content", web_content);

        // If this key is already stored, update instead of insert
        if (webContentExists(key)) {
        	// Only updates stamp the modified time.
        	values.put("modified", System.currentTimeMillis());
        	int i = cr.update(Web.Webs.CONTENT_URI, values, "web_url = ? COLLATE NOCASE", new String[]{key});
        	Log.d(TAG, "updateWebContent ROWS: " + i);
        } else {
			Uri uri = cr.insert(Web.Webs.CONTENT_URI, values);
			Log.d(TAG, "saveWebContent URI: " + uri.toString());
        }
    }
    
    /**
     * Same insert-or-update as the stream version, but with no mime type, no home page key mapping
     * and no pause handling.
     */
    public void saveWebContent(String key, String content) {
        ContentValues values = new ContentValues();
        values.put("web_url", key);
        values.put("web_content", content);

        // If this key is already stored, update instead of insert
        if (webContentExists(key)) {
        	values.put("modified", System.currentTimeMillis());
        	int i = cr.update(Web.Webs.CONTENT_URI, values, "web_url = ? COLLATE NOCASE", new String[]{key});
        	Log.d(TAG, "updateWebContent ROWS: " + i);
        } else {
			Uri uri = cr.insert(Web.Webs.CONTENT_URI, values);
			Log.d(TAG, "saveWebContent URI: " + uri.toString());
        }
    }

    public boolean webContentExists(String key) {
		String[] columns = {"_id"}; 
		Cursor cur = cr.query(Web.Webs.CONTENT_URI, columns, "web_url = ? COLLATE NOCASE", new String[] {key}, null);
		Boolean b = cur.moveToFirst();
		if (cur != null && !cur.isClosed()) { cur.close(); }
		return b;
    }
    
    public String getOfflineKey(String key) {
		String[] columns = {"_id"}; 
		Uri baseUri = Media.Medias.CONTENT_URI; 
		
        Cursor cur = cr.query(baseUri, columns, "web_url = ? COLLATE NOCASE", new String[] {key}, null);
		// Appends the row id to the media base URI, e.g. id 17 gives base/17; returns an empty
		// string when no row matches.
		String s = cur.moveToFirst() ? Uri.withAppendedPath(baseUri, cur.getString(0)).toString() : "";
		if (cur != null && !cur.isClosed()) { cur.close(); }
		return s;
    }
    
    /**
     * Each entry is {web_url, content URI of the row}; the size comes from getCount, so an empty
     * table gives a zero-length array.
     */
    public String[][] getOfflineKeys() {
		String[] columns = {"_id", "web_url"}; 
		Uri baseUri = Media.Medias.CONTENT_URI; 
		
		Cursor cursor = cr.query(baseUri, columns, null, null, null);
		int size = cursor.getCount();
		String[][] list = new String[size][2];
		for (int i = 0; i < size; i++) {
			cursor.moveToNext();
			list[i][1] = Uri.withAppendedPath(baseUri, cursor.getString(0)).toString();
			list[i][0] = cursor.getString(1);
		}
		if (cursor != null && !cursor.isClosed()) { cursor.close(); }
		return list;
    }

	public String loadContent(String key) {
		if (key.contains("content%3A%2F%2F"))
			key = invertKey(key);
		
		String[] columns = {"web_content"}; 
		Cursor cur = cr.query(Web.Webs.CONTENT_URI, columns, "web_url = ? COLLATE NOCASE", new String[] {key}, null);
		String s = cur.moveToFirst() ? cur.getString(0) : "";
		if (cur != null && !cur.isClosed()) { cur.close(); }
		return s;
	}

	public String loadContentLike(String key) {
		if (key.contains("content%3A%2F%2F"))
			key = invertKey(key);
		
		String[] columns = {"web_content"}; 
		// Prefix match: the key followed by "%" finds the first row whose URL starts with the key.
		// A "%" or "_" inside the key also acts as a LIKE wildcard.
		Cursor cur = cr.query(Web.Webs.CONTENT_URI, columns, "web_url LIKE ? COLLATE NOCASE", new String[] {key+"%"}, null);
		String s = cur.moveToFirst() ? cur.getString(0) : "";
		if (cur != null && !cur.isClosed()) { cur.close(); }
		return s;
	}
	
	private String invertKey(String key) {
		String tmp = key;
		String str = "";
		
		int i = tmp.indexOf("content%3A%2F%2F");
		int end = tmp.indexOf("&", i);
		tmp = tmp.substring(i, end < 0 ? tmp.length() : end);
		
		String tmpdecoded = URLDecoder.decode(tmp);
		Uri uri = Uri.parse(tmpdecoded);
		
		Cursor cur = cr.query(uri, new String[]{"web_url"}, null, null, null);
		if (cur.moveToFirst())
			str = cur.getString(0);
		
		if (cur != null && !cur.isClosed()) { cur.close(); }
		
		try {
			str = URLEncoder.encode(str, "utf-8");
		} catch (UnsupportedEncodingException e) {
			Log.e(TAG, e.getMessage(), e);
		}
		
		return key.replaceAll(tmp, str);
	}
}
