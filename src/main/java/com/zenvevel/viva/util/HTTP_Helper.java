package com.zenvevel.viva.util;

import android.util.Log;

import com.zenvevel.viva.CustomWebView;
import com.zenvevel.viva.offline.AbstractStorage;
import com.zenvevel.viva.offline.OSMListener;

import java.io.BufferedInputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Vector;

public class HTTP_Helper {
	
	private static final String TAG = "HTTP_Helper";
	
	/**
	 * The storage is in the shared listener vector only during this download so it gets pause
	 * events. finally removes it on every exit, including the 404 return.
	 */
	public static void SaveURLContent(String sUri, AbstractStorage abStorage, Vector<OSMListener> osmListener){
		//adding a listener that should only be monitored while downloading
		osmListener.add(abStorage);
        HttpURLConnection urlConnection = null;

        try {
        	URL url = new URL(sUri);
        	urlConnection = (HttpURLConnection) url
				.openConnection();
        	
        	//add user-agent to get proper mobile version
        	urlConnection.addRequestProperty("User-Agent", CustomWebView.userAgent);         	

        	// -1 when the length is unknown. Such responses are never saved because of the
        	// bytesNeeded>0 check.
        	long bytesNeeded = urlConnection.getContentLength();
        	String mimeType = urlConnection.getContentType();
        	
        	// if error 404
        	if(urlConnection.getResponseCode()==HttpURLConnection.HTTP_NOT_FOUND){
        		return;
        	}
        	
        	// Replacing null keeps the contains checks from throwing.
        	if(mimeType==null){
        		//this happens sometimes
        		mimeType="";
        	}
        		
        	//only save if there is room left
        	if(bytesNeeded>0&&bytesNeeded<=abStorage.getBytesAvailable()){
        		// anything that is not media, javascript or css
	        		if(!mimeType.contains("image") && !mimeType.contains("IMAGE") && !mimeType.contains("audio") && !mimeType.contains("AUDIO")
	        				&& !mimeType.contains("video") && !mimeType.contains("VIDEO") && !mimeType.contains("application/x-javascript") && !mimeType.contains("APPLICATION/X-JAVASCRIPT")
	        				&& !mimeType.contains("text/css") && !mimeType.contains("TEXT/CSS")){
	        			
	        			//we're saving the html file separately
	        			if(mimeType.contains("text/html") || mimeType.contains("TEXT/HTML")){
	        				// Among non-media types, only text/html is saved. Anything else falls
	        				// through unsaved.
	        				abStorage.saveWebContent(sUri, new BufferedInputStream(urlConnection.getInputStream()), mimeType);
	        			}
	        			
	        		}else{
      				
        				// CSS and JS are overwritten each time. Images, audio and video are
        				// skipped once mediaExists reports them.
        				if(!abStorage.mediaExists(sUri) || mimeType.contains("application/x-javascript") || mimeType.contains("APPLICATION/X-JAVASCRIPT") 
        						|| mimeType.contains("text/css") || mimeType.contains("TEXT/CSS")){
        					//css and js are always saved, other media only when not stored yet

	        				if(mimeType.contains("audio") || mimeType.contains("AUDIO") || mimeType.contains("video") || mimeType.contains("VIDEO")){
	         					//we don't wanna load big vidoes in memory first, that's not a good idea
	        					//we will use a different constructor
	               				abStorage.saveMedia(sUri, urlConnection.getInputStream(), mimeType);
	         				}else{
	        					// The buffer is sized to the full content length, e.g. a
	        					// 20000-byte image gets a 20000-byte buffer.
	        					abStorage.saveMedia(sUri, new BufferedInputStream(urlConnection.getInputStream(), (int)bytesNeeded), mimeType);
	        				}
        				}
	        		}
        	}else{
        		//we're not going to save this because there is no room
        		Log.d(TAG,"Not saving this: "+sUri);
        	}

        } catch (Exception e) {
        	// Failures are only logged, so the caller never learns whether anything was saved.
        	Log.e(TAG,"DownloadThread halted due to an error",e);
        }finally{
        	//stop monitoring 
        	osmListener.remove(abStorage);
        	if(urlConnection != null){
        		urlConnection.disconnect();
        	}
        }
	}

}
