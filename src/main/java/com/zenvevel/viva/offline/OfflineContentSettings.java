/*
 * Keeps the app-wide connected flag and, on each change, informs the page script and the offline
 * indicator.
 */
package com.zenvevel.viva.offline;

import android.view.View;

import com.zenvevel.viva.CustomWebView;
import com.zenvevel.viva.HybridActivity;

public final class OfflineContentSettings {

	
    private static boolean CONNECTED = false;
        
   
    public static void setConnectedMode(Boolean newMode){
    	if(newMode != CONNECTED) {
	        // The script gets the inverse: going online calls toggleOfflineMode(false). A null
	        // argument throws on unboxing.
	        String offlineFun = String.format("javascript:toggleOfflineMode(%s)", !newMode );  
	        if(HybridActivity.browser1!= null){
		        HybridActivity.browser1.loadUrl(offlineFun);	        	
	        }
	        CONNECTED = newMode;
	        
	        if(CONNECTED){
	        	CustomWebView.ShowOfflineMode(View.INVISIBLE);
	        } else {
	        	CustomWebView.ShowOfflineMode(View.VISIBLE);
	        }
    	}
    }
    
    public static boolean getConnectedMode(){
    	return CONNECTED;
    }	
}
