/*
 * Offers the same offline storage operations as the external variant, kept in the app's private
 * internal storage. Plain files go through openFileInput and openFileOutput in the app's files
 * directory, while media paths and the size, emptiness and delete-all walks work on the offline/
 * folder under it. Media are recorded in the Media content provider and their bytes streamed into
 * the row's content URI. Free space is measured on the system data partition, with a 100 MiB
 * threshold for availability and a 10 MiB reserve in getBytesAvailable.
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

public class InternalStorage extends AbstractStorage {
	 /**
	  * Ends with a slash; base for media file paths and for the size, emptiness and delete-all
	  * walks.
	  */
	 private String path;
	 private static final String TAG = "InternalStorage";
	
	 protected InternalStorage(Context context) {
		 super(context);
		 this.path = context.getFilesDir().getAbsolutePath() + "/offline/";
	 }
	
	 @Override
	 public void deleteFromStorage(String filename){
	        // Resolves the name in the files directory, the same place writeToStorage and
	        // readFromStorage use.
	        File file =  this.context.getFileStreamPath(filename);
	       if (file != null) {
	           file.delete();
	       }
	 }
	
	 @Override
	 public boolean isStorageAvailable() {
		 File path = Environment.getDataDirectory();
		 StatFs stat = new StatFs(path.getPath());
		 // Measured on the data partition, with block counts widened to long before multiplying.
		 long bytesAvailable = (long)stat.getBlockSize() *(long)stat.getAvailableBlocks();
		 Log.d(TAG, "space left: " + bytesAvailable);
		 // Needs more than 100 MiB (104,857,600 bytes) free, ten times the external threshold.
		 return bytesAvailable > 1024 * 1024 * 100 ;
	 }

	 @Override
	 public byte[] readFromStorage(String filename) {
		 byte[] buffer = new byte[1024];
		
		 // Reads the private file by name in 1 KB chunks; a missing file or read error gives null,
		 // an empty file a zero-length array.
		 try (FileInputStream fis = context.openFileInput(filename)) {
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
		 FileOutputStream fos = null;
		 if(isStorageAvailable()) {
			try {		            	
				// MODE_PRIVATE truncates an existing file, and a name with a path separator
				// throws, so null is returned.
				fos = context.openFileOutput(filename, Context.MODE_PRIVATE);	
			 } catch (Exception e) {
				 Log.e(TAG, e.getMessage(), e);
			 }
		 }	
		return fos;
	}

	@Override
	public String getStorageAvailable() {
		File path = Environment.getDataDirectory();
		StatFs stat = new StatFs(path.getPath());
		long bytesAvailable = (long)stat.getBlockSize() *(long)stat.getAvailableBlocks();
		// Always returns a string here, since no mount state is checked.
		return Formatter.formatFileSize(context, bytesAvailable);
	}
	
	@Override
	public void deleteAllFromStorage() {		
		DeleteAllHelper(this.path);
	}
	 
	/**
	 * Children are deleted before their folder, since File.delete fails on a non-empty folder; the
	 * offline/ folder itself is removed too.
	 */
	private void DeleteAllHelper(String path) {
		 File file = new File(path);
		 if (file != null) {
			 if (file.isFile()) {
				file.delete();
			} else {
				File[] files = file.listFiles();
				if (files != null) {
					for(int i = 0; i < files.length; i++)
					{
						DeleteAllHelper(files[i].getAbsolutePath());
					}
				}
				file.delete();
			}
		}    	
	}

	@Override
	public String getStorageUsed() {
		long bytesAvailable = GetSizeAll(this.path);
		Log.d(TAG, "cache used: " + bytesAvailable);
		return Formatter.formatFileSize(context, bytesAvailable);
	}
	
	/**
	 * Recursive total of file lengths; a missing folder gives 0.
	 */
	private long GetSizeAll(String path) {
		long size = 0;
		File fl = new File(path);
		File[] files = fl.listFiles();
		if(files != null) {
			for(int i = 0; i < files.length; i++) {
				if(files[i].isDirectory()) 
		        	size += GetSizeAll(files[i].getAbsolutePath());
		    	else 
		        	size += files[i].length();
		    }
		}
	    return size;
	}
	
	@Override
	public boolean isCacheEmpty(){
		boolean cacheEmpty = false; 		       
		File cacheFolder = new File(this.path);
		File[] cacheFiles = cacheFolder.listFiles(); 
		// A missing folder or one with no entries counts as empty; an empty subfolder still counts
		// as content.
		cacheEmpty = (cacheFiles == null || cacheFiles.length == 0);
		return cacheEmpty;
	}	
	
	@Override
	public void clearCache(){
		
		// Wipes every row of both provider tables before deleting the offline/ folder.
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
		// Same "&" to "&amp;" escaping as the lookup, so stored keys always hold the escaped form.
		key = key.replace("&", "&amp;");
		Uri queryUri = null;
        
        // An existing entry only has modified updated, and its stored file is overwritten through
        // the row's URI; a new entry gets a UUID-named file under offline/media/.
        if (mediaExists(key)) {
			values.put("modified", System.currentTimeMillis());
			int rows = this.cr.update(Media.Medias.CONTENT_URI, values, "web_url = ? COLLATE NOCASE", new String[] { key } );
	        Cursor cursor = this.cr.query(Media.Medias.CONTENT_URI, new String[] { "_id" }, "web_url = ?", new String[] { key }, null);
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
			
	        // E.g. "image/png" maps to "png"; an unknown type takes the text after the key's last
	        // dot.
	        String ext = MimeTypeMap.getSingleton().getExtensionFromMimeType(contentType);
	        if(ext == null){
	        	//no file type was defined, used what was defined by the url
	        	ext = key.substring(key.lastIndexOf('.') + 1);
	        }
	        
	        //generate filename
	        String mypath = this.path + "media/" +UUID.randomUUID()+ "." + ext; 	    	

	        //place filename in db
			values.put("_data", mypath);			
			queryUri = this.cr.insert(Media.Medias.CONTENT_URI, values);
			
			Log.d(TAG, "saveMedia URI: " + queryUri.toString());
		}

		OutputStream os = null;
		// Copies in 100 KB chunks until read returns -1; the input stream stays open for the
		// caller.
		byte[] bytes = new byte[100 * 1024];
		int count;

        
        try {
            try {
                os = this.cr.openOutputStream(queryUri);
        		while (true) {
        			// While paused, waits up to 5 s on this object's monitor and re-checks, so a
        			// notify on this instance or the timeout resumes the copy.
        			if (!paused) {
        				if((count = is.read(bytes)) != -1) {
                        	os.write(bytes, 0, count);
                        } else {
                            break;
                        }
        			} else {
        				synchronized (this){
        					wait(5 * 1000);
        				}
        			}	        			
        		}        		     

                os.flush();               
            } finally {
            	if(os != null) os.close();   
            }
        } catch (Exception e) {
            // Errors are logged and swallowed, so a partial file and its provider row can remain.
            Log.e(TAG, e.getMessage(), e);            
        } 		

	}	
	@Override
	public long getBytesAvailable() {
		File path = Environment.getDataDirectory();
		StatFs stat = new StatFs(path.getPath());
		// Subtracts a 10 MiB reserve, so less than 10 MiB free gives a negative number.
		return (long)stat.getBlockSize() *(long)stat.getAvailableBlocks() - 10 * 1024 * 1024;
	}
}
