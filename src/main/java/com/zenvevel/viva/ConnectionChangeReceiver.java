package com.zenvevel.viva;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Handler;

import com.zenvevel.viva.offline.OfflineContentSettings;

public class ConnectionChangeReceiver extends BroadcastReceiver {
	
	@Override
	public void onReceive(Context context, Intent intent) {
		final ConnectivityManager conn = (ConnectivityManager)context.getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo networkInfo = conn.getActiveNetworkInfo();
		if(networkInfo != null){
			if(networkInfo.isAvailable()){ //connected	
				
				// The new network gets 3 s without holding up the main thread; then the app goes
				// online if it is still there.
				new Handler().postDelayed(new Runnable() {
					public void run() {
						NetworkInfo current = conn.getActiveNetworkInfo();
						OfflineContentSettings.setConnectedMode(current != null && current.isAvailable());
					}
				}, 3000);
			}else{
				OfflineContentSettings.setConnectedMode(false);
			}
		}else{
			OfflineContentSettings.setConnectedMode(false);
		}
	}

}
