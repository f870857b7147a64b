/*
 * Runs one queued job on the download thread: it either fetches a URL into the cache or stores a
 * key/value pair, both through the storage manager. Each task registers itself as an OSMListener
 * when it is built, so pause events flip its flag even before it runs. run() waits while the task
 * is paused, then saves and unregisters itself.
 */
package com.zenvevel.viva.util;

import android.util.Log;

import com.zenvevel.viva.offline.OSMListener;
import com.zenvevel.viva.offline.OfflineStorageManager;

public class DownloadTask implements Runnable, OSMListener{
	
	private static final int DOWNLOAD=0;
	private static final int PASS_THRU=1;
	
	private int DOWNLOAD_TYPE;
	private String url;
	private String key;
	private String value;
	private boolean paused = false;
	private OfflineStorageManager osm;
	
	public DownloadTask(String url){
		this.url = url;
		osm = OfflineStorageManager.getInstance();
		osm.addOSMListener(this);
		DOWNLOAD_TYPE = DOWNLOAD;	
	}
	
	public DownloadTask(String key, String value){
		this.key = key;
		this.value = value;
		osm = OfflineStorageManager.getInstance();
		osm.addOSMListener(this);
		DOWNLOAD_TYPE = PASS_THRU;
	}
	
	@Override
	public void run() {
		// Rechecks the flag at least every 5 seconds, so a resume takes effect within one timeout.
		while(paused){
			synchronized(this) {
	            try { 
	            	Log.i("DownloadTask", (url!=null?url:key) + "is paused...");
	                this.wait(5000);//pretty long timeout
	            } catch(InterruptedException e) {  
	                Log.e("DownloadTask", e.getMessage(), e);
	                // Cancelled: the flag stays set for the download thread, and nothing is saved.
	                Thread.currentThread().interrupt();
	                osm.removeOSMListener(this);
	                return;
	            }
			}
		}
		
		// The constructor used decides the branch: the URL constructor sets DOWNLOAD and the
		// key/value constructor sets PASS_THRU.
		switch(DOWNLOAD_TYPE){
			case DOWNLOAD:
				osm.saveData(url); break;
			case PASS_THRU:
				osm.saveContent(key, value); break;
		}
		osm.removeOSMListener(this);
	}
	
	@Override
	public void handlePauseEvent(int event) {
		// SUSPEND pauses; any other value resumes.
		paused = (event == SUSPEND);
	}

}
