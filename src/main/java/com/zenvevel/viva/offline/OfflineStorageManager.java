/*
 * Chooses one storage backend, external or internal, when the class loads, and routes every
 * caching call to it. The static initializer builds the single instance. That instance creates the
 * listener list, reads the app context, picks the storage and starts a DownloadThread. Queued
 * downloads become DownloadTask objects, which register as OSMListeners so that pause() and
 * resume() can reach them. Each storage method builds fresh ExternalStorage and InternalStorage
 * wrappers and acts only through the preferred one. Most of these methods also need that storage
 * to report itself available, and otherwise do nothing or return a fallback value.
 */
package com.zenvevel.viva.offline;

import android.content.Context;
import android.util.Log;

import com.zenvevel.viva.TheApp;
import com.zenvevel.viva.util.DownloadTask;
import com.zenvevel.viva.util.DownloadThread;
import com.zenvevel.viva.util.DownloadThreadListener;
import com.zenvevel.viva.util.HTTP_Helper;

import java.util.Vector;

/** OfflineStorageManager handles the decision
 * to store data in either internal or external storage (if available),
 * and caches data for the application.
 * 
 * To add an OSMListener, call OfflineStorageManager.getInstance().addOSMListener(s);
 */

public class OfflineStorageManager {
	private static final int internalStoragePreferred = 1;
	private static final int externalStoragePreferred = 2;
	private int storagePreferred;
	private Context context;
	private static OfflineStorageManager osm;
	/**
	 * Static and shared with HTTP_Helper.SaveURLContent, which adds the storage being written for
	 * the length of one download and removes it in its finally block, so pause events also reach
	 * that storage.
	 */
	private static Vector<OSMListener> osmListener;
	private static final String TAG = "OfflineStorageManager";
	private DownloadThread downloadThread;
	
	private OfflineStorageManager(){
		osmListener = new Vector<OSMListener>();
		context = TheApp.getContext();
		// Must run after context is set, because chooseStorage builds its storage wrappers from
		// it.
		storagePreferred = chooseStorage();
		Log.d(TAG,"storage preferred: "+storagePreferred);
		downloadThread = new DownloadThread();
		// The thread starts as soon as the class is first touched, before anything has been
		// queued.
		downloadThread.start();
	}
	
	static{
		// Runs once on class load, so getInstance only hands back this object; TheApp.getContext()
		// must already be usable at that moment.
		osm = new OfflineStorageManager();
	}
	
	//decide when to use EXT or use internal
	private int chooseStorage(){
		// External wins unless it is unavailable while internal is available; when both are
		// unavailable the result is still external, and isOfflineImpossible then reports true.
		ExternalStorage extStorage = new ExternalStorage(context);
		InternalStorage intStorage = new InternalStorage(context);
		if(!extStorage.isStorageAvailable() && intStorage.isStorageAvailable()){
			//if ext not available and int available 
			return internalStoragePreferred;
		}
		return externalStoragePreferred;
	}
	
	/**
	 * Listeners receive SUSPEND. DownloadTask treats any other value as resume.
	 */
	public void pause(){
		// Listeners are told first, then the download thread hides its downloading state.
		for(int i=0; i<osmListener.size(); i++){
			//send message that is is paused
			osmListener.get(i).handlePauseEvent(OSMListener.SUSPEND);
		}
		// hide the downloading state while paused
		downloadThread.hideDownloading(true);
	}
	
	/**
	 * Listeners receive RESUME.
	 */
	public void resume(){
		for(int i=0; i<osmListener.size(); i++){
			//send message that is is resumed
			osmListener.get(i).handlePauseEvent(OSMListener.RESUME);
		}
		// stop hiding the downloading state
		downloadThread.hideDownloading(false);
	}
	
	//If no EXT Storage good, if no INT Storage good either, you've had it
	public boolean isOfflineImpossible(){
		ExternalStorage extStorage = new ExternalStorage(context);
		// True only when external was chosen and is unavailable right now; with internal chosen
		// this always returns false, whatever internal storage reports.
		if(storagePreferred==externalStoragePreferred && !extStorage.isStorageAvailable()){
			return true;
		}
		return false;
	}
	
	/**
	 * Queues a task that later calls saveData on this URL from the download thread.
	 */
	public void enQueueMain(String url){
		downloadThread.enqueueDownload(new DownloadTask(url));
	}
	
	/**
	 * Queues a task that later stores the given value directly under the key through saveContent,
	 * with no network fetch.
	 */
	public void enQueueMain(String key, String value){
		downloadThread.enqueueDownload(new DownloadTask(key, value));
	}
	
	public void addDownloadListener(DownloadThreadListener dtl){
		downloadThread.AddDownloadThreadListener(dtl);
	}
	
	public void addOSMListener(OSMListener s){
		osmListener.add(s);
	}
	
	public void removeOSMListener(OSMListener s){
		osmListener.remove(s);
	}
	
	public static synchronized OfflineStorageManager getInstance(){
		return osm;
	}
	
	/**
	 * All storage methods lock this instance, so a saveData that is running holds the lock for its
	 * whole HTTP fetch, and loads wait until it finishes.
	 */
	public synchronized void saveContent(String key, String value){
		ExternalStorage extStorage = new ExternalStorage(context);
		InternalStorage intStorage = new InternalStorage(context);
		
		if(storagePreferred == externalStoragePreferred && extStorage.isStorageAvailable())
		{
			extStorage.saveWebContent(key, value);
		}else if(storagePreferred == internalStoragePreferred && intStorage.isStorageAvailable())
		{
			intStorage.saveWebContent(key, value);
		}
	}
	
	public synchronized void saveData(String sUri){
		ExternalStorage extStorage = new ExternalStorage(context);
		InternalStorage intStorage = new InternalStorage(context);
		
		if(storagePreferred == externalStoragePreferred && extStorage.isStorageAvailable())
		{
			HTTP_Helper.SaveURLContent(sUri, extStorage, OfflineStorageManager.osmListener);
		}else if(storagePreferred == internalStoragePreferred && intStorage.isStorageAvailable())
		{
			HTTP_Helper.SaveURLContent(sUri, intStorage, OfflineStorageManager.osmListener);
		}
	}
	
	/**
	 * ParseHtml tries uri plus parameter, then the bare uri, then a loose match, and rewrites
	 * offline keys; null means that no usable storage was found.
	 */
	public synchronized String loadContent(String uri, String parameter){
		ExternalStorage extStorage = new ExternalStorage(context);
		InternalStorage intStorage = new InternalStorage(context);
		
		if(storagePreferred == externalStoragePreferred && extStorage.isStorageAvailable())
		{	
			return OfflineStorageParser.ParseHtml(extStorage, uri, parameter);
		}else if(storagePreferred == internalStoragePreferred && intStorage.isStorageAvailable())
		{
			return OfflineStorageParser.ParseHtml(intStorage, uri, parameter);
		}
		//no usable storage
		return null;
	}
	
	public synchronized String getOfflineKey(String uri){
		ExternalStorage extStorage = new ExternalStorage(context);
		InternalStorage intStorage = new InternalStorage(context);
		
		if(storagePreferred == externalStoragePreferred && extStorage.isStorageAvailable())
		{
			return extStorage.getOfflineKey(uri);
		}else if(storagePreferred == internalStoragePreferred && intStorage.isStorageAvailable())
		{
			return intStorage.getOfflineKey(uri);
		}
		return null;
	}
	
	public synchronized void clearCache(){
		ExternalStorage extStorage = new ExternalStorage(context);
		InternalStorage intStorage = new InternalStorage(context);
		
		if(storagePreferred == externalStoragePreferred && extStorage.isStorageAvailable()){	
			extStorage.clearCache();
		}else if(storagePreferred == internalStoragePreferred && intStorage.isStorageAvailable()){
			intStorage.clearCache();
		}
	}
	
	/**
	 * When internal is preferred its usage is returned without an availability check; null comes
	 * back only when external is preferred and unavailable.
	 */
	public synchronized String getCacheSize(){
		ExternalStorage extStorage = new ExternalStorage(context);
		InternalStorage intStorage = new InternalStorage(context);
		
		if(storagePreferred == externalStoragePreferred && extStorage.isStorageAvailable()){	
			return extStorage.getStorageUsed();
		}else if(storagePreferred == internalStoragePreferred){
			return intStorage.getStorageUsed();
		}
		//no usable storage
		return null;
	}
	
	/**
	 * Reports an empty cache when no usable storage exists.
	 */
	public synchronized boolean isCacheEmpty(){
		ExternalStorage extStorage = new ExternalStorage(context);
		InternalStorage intStorage = new InternalStorage(context);
		
		if(storagePreferred == externalStoragePreferred && extStorage.isStorageAvailable())
		{	
			return extStorage.isCacheEmpty();
		}else if(storagePreferred == internalStoragePreferred && intStorage.isStorageAvailable())
		{
			return intStorage.isCacheEmpty();
		}
		//no usable storage
		return true;
	}
	
	/**
	 * Asks external storage directly, ignoring the storage preference; getIntStorage does the same
	 * for internal storage.
	 */
	public synchronized String getExtStorage(){
		ExternalStorage extStorage = new ExternalStorage(context);
		return extStorage.getStorageAvailable();
	}

	public synchronized String getIntStorage(){
		InternalStorage intStorage = new InternalStorage(context);
		return intStorage.getStorageAvailable();
	}
}
