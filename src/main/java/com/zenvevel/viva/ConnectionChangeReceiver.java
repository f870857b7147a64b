package com.zenvevel.viva;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.util.Log;

import com.zenvevel.viva.offline.OfflineContentSettings;

public class ConnectionChangeReceiver extends BroadcastReceiver {
	
	@Override
	public void onReceive(Context context, Intent intent) {
		ConnectivityManager conn = (ConnectivityManager)context.getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo networkInfo = conn.getActiveNetworkInfo();
		if(networkInfo != null){
			if(networkInfo.isAvailable()){ //connected	
				
				try {
					Thread.sleep(3000);
				} catch (InterruptedException e) {
					Log.e("ConnectionChangeReceiver", e.getMessage(), e);
				}
				OfflineContentSettings.setConnectedMode(true);
			}else{
				OfflineContentSettings.setConnectedMode(false);
			}
		}else{
			OfflineContentSettings.setConnectedMode(false);
		}
	}

}
