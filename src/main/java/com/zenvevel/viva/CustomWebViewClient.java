package com.zenvevel.viva;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.webkit.WebView;
import android.webkit.WebViewClient;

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
	
	private boolean ProcessURLsForOutsideActivities(String url){
		if(url.contains("youtube.com/watch") || url.startsWith("http://maps.google.com/maps") || url.startsWith("mailto:") || 
				url.startsWith("geo:") || url.startsWith("smsto:") || url.startsWith("tel:") || url.startsWith("market:")){
			
			Intent outsideURLintent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
			((HybridActivity)this.context).startActivityForResult(outsideURLintent, Constants.OUTSIDE_ACTIVITY);
			
			return true;
		}else{
			return false;
		}
	}
}
