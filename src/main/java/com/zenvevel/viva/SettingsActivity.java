/*
 * Shows the offline-storage settings screen, built from an XML preference resource plus a
 * clear-cache yes/no preference added in code, with summaries for the app version and storage
 * figures. Storage values are read on background threads into the fields cacheSize, intStorageFree
 * and extStorageFree. mHandler then posts updateResultsInUi so the preference views are touched
 * only on the UI thread. InitializePreferences must run before InitializeButtons, because the
 * latter looks up the "clearCache" preference that the former adds.
 */
package com.zenvevel.viva;

import android.content.pm.PackageManager;
import android.os.Bundle;
import android.os.Handler;
import android.preference.Preference;
import android.preference.PreferenceActivity;
import android.text.format.Formatter;
import android.view.KeyEvent;
import android.view.WindowManager;

import com.zenvevel.viva.offline.OfflineStorageManager;
import com.zenvevel.viva.util.YesNoPreference;

public class SettingsActivity extends PreferenceActivity {
	/**
	 * Created while the activity is constructed on the main thread, so runnables posted here run
	 * on the UI thread.
	 */
	final Handler mHandler = new Handler();
	/**
	 * Posted by the worker threads only after they have written the string fields it reads.
	 */
	final Runnable mUpdateResults = new Runnable() {
		public void run() {
			updateResultsInUi();
		}
	};
	private OfflineStorageManager osm;
	/**
	 * Written by worker threads and read by updateResultsInUi; null until the first background
	 * read finishes.
	 */
	private String cacheSize;
	private String intStorageFree;
	private String extStorageFree;
	
	public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
        addPreferencesFromResource(R.xml.offline_preference);
        
        osm = OfflineStorageManager.getInstance();
        
        InitializePreferences();
    	InitializeButtons();
    }
	
	private void InitializeButtons() {
		YesNoPreference ynp = (YesNoPreference)findPreference("clearCache");
		// Returning true lets the preference keep the answer whether it was yes or no.
		ynp.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
		     public boolean onPreferenceChange(Preference preference, Object newValue) {
		    	 Boolean answer = (Boolean)newValue;
		 
		    	 // Only a "yes" clears, and it does so off the UI thread. The screen is refreshed
		    	 // only when there was something to clear, so an already empty cache leaves it
		    	 // unchanged.
		    	 if (answer)
		    	 {
		    		 new Thread() {
		        		 public void run() {
		        			 if (!osm.isCacheEmpty()) {
		        				 osm.clearCache();
		        				 cacheSize = osm.getCacheSize();
		        				 mHandler.post(mUpdateResults);
		        			 }
		        		 }
		        	 }.start();
		    	 }
		    	 
		         return true;
		     }
		 });
	}

	private void InitializePreferences() {
		YesNoPreference ynp = new YesNoPreference(this);
		ynp.setKey("clearCache");
		ynp.setTitle(getResources().getString(R.string.ClearCacheLabel));
		ynp.setDialogTitle(getResources().getString(R.string.ClearDialogTitle));
		ynp.setDialogMessage(getResources().getString(R.string.ClearDialogMessage));
		this.getPreferenceScreen().addPreference(ynp);
		
		// If the package lookup fails, the version summary is set to this empty string.
		String appVersion = "";
		try {
		    appVersion = getPackageManager().getPackageInfo(getPackageName(), 0).versionName;
		} catch (PackageManager.NameNotFoundException e) { }
		
		this.findPreference("version").setSummary(appVersion);
        
        // Reads all three storage figures off the UI thread, then one post refreshes every summary
        // together.
        new Thread() {
   		 	public void run() {
   		 		cacheSize = osm.getCacheSize();
   		 		intStorageFree = osm.getIntStorage();
   		 		extStorageFree = osm.getExtStorage();
   		 		mHandler.post(mUpdateResults);
   		 	}
   	 	}.start();
	}
	
	private void updateResultsInUi() {
	    this.findPreference("offlineCache").setSummary(cacheSize);
	    this.findPreference("internalMemFree").setSummary(intStorageFree);
	    this.findPreference("externalMemFree").setSummary(extStorageFree);
	    
	    // Clearing is enabled only when a size is known, it is not the text of 0 bytes (compared
	    // ignoring case), and the isOfflineModeEnabled resource reads "true".
	    if (cacheSize != null && !cacheSize.equalsIgnoreCase(Formatter.formatFileSize(this, 0)) && getResources().getString(R.string.isOfflineModeEnabled).equalsIgnoreCase("true"))
	    	findPreference("clearCache").setEnabled(true);
	    else
	    	findPreference("clearCache").setEnabled(false);
	}
	
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Back closes the screen at once and reports the key as handled; other keys get default
        // handling.
        if (keyCode == KeyEvent.KEYCODE_BACK) {
        	finish();
            return true;
        }
    	
    	return super.onKeyDown(keyCode, event);
    }
}
