/*
 * Stores offline files and downloaded media on shared external storage, under the app's folder in
 * Android/data/<package>/files/. Plain files are written through streams from writeToStorage and
 * read back whole by readFromStorage. Media downloads go through saveMedia, which records each URL
 * in the Media content provider and streams the bytes into that row's content URI. Space checks
 * use StatFs on the external root, need the volume mounted, and keep a 10 MiB reserve. clearCache
 * empties the Media and Web provider tables and then removes the whole files folder, which
 * writeToStorage recreates on demand.
 */
package com.zenvevel.viva.offline;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.os.Environment;
import android.os.StatFs;
import android.text.format.Formatter;
import android.util.Log;
import android.webkit.MimeTypeMap;

import com.zenvevel.viva.HybridActivity;
import com.zenvevel.viva.provider.Media;
import com.zenvevel.viva.provider.Web;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.UUID;

public class ExternalStorage extends AbstractStorage{
	 /**
	  * Absolute folder, ending in a slash, that holds every file this class writes;
	  * deleteAllFromStorage removes it entirely.
	  */
	 private String path;
	 /**
	  * External storage root, queried by StatFs for free space.
	  */
	 private String basepath;
	 private static final String TAG = "ExternalStorage";
	 
	 	
	 protected ExternalStorage(Context context) {
		    super(context);
		    
	        String packName = context.getPackageName();        
	        this.basepath = Environment.getExternalStorageDirectory().getAbsolutePath();
	        // For package p this gives <root>/Android/data/p/files/, the base for every relative
	        // name below.
	        this.path = this.basepath + "/Android/data/" + packName + "/files/";
	 }
		
	 @Override
	 public void deleteFromStorage(String filename) {
	       // Names resolve relative to path; a name with folders, as writeToStorage creates,
	       // deletes only that file and leaves its folders.
	       File file = new File(path,filename);
	       if (file != null) {
	           file.delete();
	       }
	 }
	
	 @Override
	 public void deleteAllFromStorage() {
		 // Removes everything under path and path itself.
		 DeleteAllHelper(this.path);
	 }
	 
	 /**
	  * Recursive depth-first delete: children go first because File.delete fails on a folder that
	  * still has entries. A missing path lists as null and its delete returns false, so nothing is
	  * thrown.
	  */
	 private void DeleteAllHelper(String path) {
		  File file = new File(path);
	      if (file != null) {
		    	if (file.isFile()) {
		    		file.delete();
		    	} else {
		    		File[] files = file.listFiles();
		    		if (files != null) {
		    			for(int i = 0; i<files.length; i++)
		    			{
		    			   DeleteAllHelper(files[i].getAbsolutePath());
		    			}
		    		}
		    		file.delete();
		    	}
	      }    	
	 }
	  
	 @Override
	 public boolean isStorageAvailable() {
		 boolean availability = false;
		 String state = Environment.getExternalStorageState();
		 if (Environment.MEDIA_MOUNTED.equals(state)) {
		        // We can read and write the media
			 StatFs stat = new StatFs(this.basepath );
			 // Free bytes are block size times available blocks, widened to long before
			 // multiplying so large volumes don't overflow int.
			 long bytesAvailable = (long)stat.getBlockSize() *(long)stat.getAvailableBlocks();
		
			 // Needs more than 10 MiB (10,485,760 bytes) free; exactly 10 MiB counts as
			 // unavailable.
			 if(bytesAvailable > 10 * 1024 * 1024) {
				 availability  = true;
			 }
		 } 
	
		 boolean writable = true;
		 // A volume mounted read-only reports MEDIA_MOUNTED_READ_ONLY, which also makes the result
		 // false.
		 if(isExternalStorageReadOnly()) {
			 availability  = false;
			 writable = false;
		 }
		 return availability  && writable;
	 }
	 
	 /* Checks if external storage is mounted read-only */
	 private  boolean isExternalStorageReadOnly() {
	    boolean rv = false;
	    String extStorageState = Environment.getExternalStorageState();
	    if (Environment.MEDIA_MOUNTED_READ_ONLY.equals(extStorageState)) {
	    	rv = true;
	    }
	    return rv;
	 }

	 @Override
	 public byte[] readFromStorage(String filename) {
		 // Reads in 1 KB chunks into a growing buffer, then reuses the variable for the whole
		 // content; an empty file gives a zero-length array, a missing or unreadable one gives
		 // null.
		 byte[] buffer = new byte[1024];
		
		 try (FileInputStream fis = new FileInputStream(new File(path, filename))) {
			 int length ;
			 ByteArrayOutputStream baos = new ByteArrayOutputStream();
		     while((length = fis.read(buffer, 0, buffer.length)) != -1) 
		         baos.write(buffer, 0, length);
		     buffer =baos.toByteArray();
		 } catch (FileNotFoundException e) {
			 e.printStackTrace();
			 return null;
		 } catch (IOException e) {
			 e.printStackTrace();
			 return null;
		 }
			       
		 return buffer;
	}
	 
	@Override
	public FileOutputStream writeToStorage(String filename) {
		 filename = filename.substring(filename.indexOf("://") + 3); //strip off the protocol
		 FileOutputStream fos = null;
		 // Returns null when storage is unavailable or the file can't be opened; the caller owns
		 // and must close the returned stream.
		 if(isStorageAvailable()) {
		 	 try {
				 File file = new File(path, filename);
				 // The key keeps its host and folders, so the file's own folder is made.
				 File fileDir = file.getParentFile();
				 fileDir.mkdirs();
				 fos = new FileOutputStream(file);	
			 } catch (Exception e) {
				 Log.e(TAG, e.getMessage(), e);
			 }
		 }			 
		 return fos;
	}

	@Override
	public String getStorageAvailable() {
		 // Null when the volume isn't mounted; otherwise the free bytes as a localized size
		 // string.
		 String storageSpaceStringAsMB = null; 
		 String state = Environment.getExternalStorageState();
		 if (Environment.MEDIA_MOUNTED.equals(state)) {
		        // We can read and write the media
			 StatFs stat = new StatFs(basepath);
			
			 long bytesAvailable = (long)stat.getBlockSize() *(long)stat.getAvailableBlocks();
			 storageSpaceStringAsMB = Formatter.formatFileSize(context, bytesAvailable);
		 } 
	         
		 return storageSpaceStringAsMB;
	}


	@Override
	public String getStorageUsed() {
		 String cacheSpaceStringAsKB = null; 
		 String state = Environment.getExternalStorageState();
		 
		 if (Environment.MEDIA_MOUNTED.equals(state)) {
		        // We can read and write the media
			 long bytesAvailable = GetSizeAll(this.path );
			 cacheSpaceStringAsKB = Formatter.formatFileSize(context, bytesAvailable);
		 } 
	         
		 return cacheSpaceStringAsKB;
	}
	
	/**
	 * Sums file lengths under path recursively; folder entries add nothing themselves, and a
	 * missing path gives 0.
	 */
	private long GetSizeAll(String path)
	{
		File fl = new File(path);
		File[] files = fl.listFiles();
		long size = 0;

		if(files!=null)
		{
		for(int i=0;i<files.length;i++)
		{
		    if(files[i].isDirectory())
		        size+=GetSizeAll(files[i].getAbsolutePath());
		    else
		        size+=files[i].length();
		}
		}
	    return size;
	}
	
	@Override
	public boolean isCacheEmpty(){
		 // Reported as empty when the volume isn't mounted.
		 boolean cacheEmpty = true; 
		 String state = Environment.getExternalStorageState();
		 if (Environment.MEDIA_MOUNTED.equals(state)) {		       
		        File cacheFolder = new File(this.path);
		        File[] cacheFiles = cacheFolder.listFiles(); 
		        // Any entry counts, so a folder holding only an empty subfolder is not empty.
		        cacheEmpty = (cacheFiles == null || cacheFiles.length == 0);
		 } 
	         
		 return cacheEmpty;
	}
	@Override
	public void clearCache(){
		
		// Rows go before files; both provider tables are deleted with no selection, so every row
		// is removed.
		Uri mediaUri;
		
		mediaUri = Media.Medias.CONTENT_URI;
		HybridActivity.getContext().getContentResolver().delete(mediaUri, null, null);
		
		mediaUri = Web.Webs.CONTENT_URI;
		HybridActivity.getContext().getContentResolver().delete(mediaUri, null, null);
		
		this.deleteAllFromStorage();
	}
	
	@Override
	public void saveMedia(String key, InputStream is, String contentType){
	
		ContentValues values = new ContentValues();
		// The key is stored and looked up with "&" escaped, so "a?x=1&y=2" becomes
		// "a?x=1&amp;y=2". Callers must pass the raw URL, or it gets escaped twice.
		key = key.replace("&", "&amp;");
		Uri queryUri = null;
        
        // An existing entry keeps its stored file: only its modified time is bumped, and its _id
        // is read back to form the content URI whose stream is overwritten below.
        if (mediaExists(key)) {
			values.put("modified", System.currentTimeMillis());
			int rows = cr.update(Media.Medias.CONTENT_URI, values, "web_url = ? COLLATE NOCASE", new String[] { key } );
	        Cursor cursor = cr.query(Media.Medias.CONTENT_URI, new String[] { "_id" }, "web_url = ?", new String[] { key }, null);
	        if(cursor.moveToFirst()) {
	        	queryUri = Uri.withAppendedPath(Media.Medias.CONTENT_URI, String.valueOf(cursor.getInt(0)));
				Log.d(TAG, "updateMedia ROWS: " + rows);			
	 			Log.d(TAG, "updateMedia URI: " + queryUri.toString());
	        }
	        if (cursor != null && !cursor.isClosed()) {
	        	cursor.close();
	        }
		} else {
			values.put("web_url", key);
			values.put("mime_type", contentType);			
			
	        // E.g. "video/mp4" maps to "mp4"; an unknown type falls back to the text after the
	        // key's last dot, so ".../clip.webm" gives "webm".
	        String ext = MimeTypeMap.getSingleton().getExtensionFromMimeType(contentType);
	        if(ext == null){
	        	//no file type was defined, used what was defined by the url
	        	ext = key.substring(key.lastIndexOf('.') + 1);
	        }
	        
	        //generate filename
	        String mypath = this.path + "media/" + UUID.randomUUID()+ "." + ext; 	    	

	        //place filename in db
			values.put("_data", mypath);			
			// The provider receives the UUID-named file path in _data, and the returned row URI is
			// where the download is written.
			queryUri = cr.insert(Media.Medias.CONTENT_URI, values);
			
 			Log.d(TAG, "saveMedia URI: " + queryUri.toString());			
		}

		OutputStream os = null;
		// Copies in 100 KB chunks until read returns -1; the input stream is left open for the
		// caller to close.
		byte[] bytes = new byte[100 * 1024];
		int count;
		Log.i(TAG, key + " is downloading...");	        		
        try {
            try {
                os = cr.openOutputStream(queryUri);
        		while (true) {
        			// While paused, waits on this object's monitor for up to 5 s and re-checks, so
        			// a notify on this instance or the timeout lets the copy resume.
        			if (!paused) {
        				if((count = is.read(bytes)) != -1) {
                        	os.write(bytes, 0, count);
                        } else {
                            break;
                        }
        			} else {
        				synchronized (this){
        					Log.i(TAG, key + " got paused...");	        							
        					wait(5 * 1000);
        				}
        			}	        			
        		}        		     

                os.flush();               
            } finally {
            	if(os != null) os.close();   
            }
        } catch (Exception e) {
            // Failures are logged and swallowed, so a partly written file and its provider row can
            // remain.
            Log.e(TAG, e.getMessage(), e);            
        } 		

	}
	@Override
	public long getBytesAvailable() {
		long bytesAvailable = 0; 
		String state = Environment.getExternalStorageState();
		if (Environment.MEDIA_MOUNTED.equals(state)) {
	 	        // We can read and write the media
			StatFs stat = new StatFs(this.basepath);
			bytesAvailable = (long)stat.getBlockSize() *(long)stat.getAvailableBlocks();
			// Keeps 10 MiB in reserve: with 4 MiB free the result is -6,291,456, and it is 0 when
			// the volume isn't mounted.
			bytesAvailable -= 10 * 1024 * 1024;
		}
		return bytesAvailable;
	}
	
}
