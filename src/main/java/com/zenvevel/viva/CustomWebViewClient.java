/*
 * Steers navigation in the app's main web view. Links to YouTube watch pages, Google Maps, mailto,
 * geo, smsto, tel or market addresses, and any http address not starting with
 * HybridActivity.baseURL, go to other apps through ACTION_VIEW; everything else loads in place.
 * Each loaded resource is queued with the shared OfflineStorageManager, but only while offline
 * mode is enabled in resources and the app is in connected mode. Load errors appear as a dialog
 * showing the description.
 */
package com.zenvevel.viva;

import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Toast;

import com.zenvevel.viva.offline.OfflineContentSettings;
import com.zenvevel.viva.offline.OfflineStorageManager;

public class CustomWebViewClient extends WebViewClient{
	private Context context;
	private OfflineStorageManager osm;
	public CustomWebViewClient(Context context){
		this.context = context;
		
		osm = OfflineStorageManager.getInstance();
	}
	
	public boolean shouldOverrideUrlLoading(WebView  view, String  url){
		return ProcessURLsForOutsideActivities(url);
	}
	
	public void onLoadResource(WebView view, String url){
		if(!context.getResources().getString(R.string.isOfflineModeEnabled).equalsIgnoreCase("true") || !OfflineContentSettings.getConnectedMode()) return;
		
		// Data URIs and URLs ending in a slash are skipped instead of being queued.
		if(url.startsWith("data") || url.endsWith("/")) return;
		
		osm.enQueueMain(url);
	}
	
	public void onPageFinished(WebView view, String url){
	}
	
	public void onReceivedError(WebView view, int errorCode, String description, String failingUrl){
		new AlertDialog.Builder(view.getContext()).setMessage(description).setNeutralButton("OK", new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dlg, int which) {
				return;
			}
		}).show();
	}
	
	/**
	 * Pages of other sites open outside too, so only the app's own site reaches the whoopJS bridge.
	 */
	private boolean ProcessURLsForOutsideActivities(String url){
		// Because the baseURL check comes last, baseURL pages still stay in the view, while any
		// other http or https address is sent out.
		if(url.contains("youtube.com/watch") || url.startsWith("http://maps.google.com/maps") || url.startsWith("mailto:") || 
				url.startsWith("geo:") || url.startsWith("smsto:") || url.startsWith("tel:") || url.startsWith("market:")
				|| (url.startsWith("http") && !url.startsWith(HybridActivity.baseURL))){
			
			Intent outsideURLintent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
			try {
				((HybridActivity)this.context).startActivityForResult(outsideURLintent, Constants.OUTSIDE_ACTIVITY);
			} catch (ActivityNotFoundException e) {
				Toast.makeText(this.context, e.getLocalizedMessage(), Toast.LENGTH_LONG).show();
			}
			
			// Returning true tells the WebView the URL was handled, so it won't load it even when
			// no activity could open it.
			return true;
		}else{
			return false;
		}
	}
}
