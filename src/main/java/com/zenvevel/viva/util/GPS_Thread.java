/*
 * Keeps the latest latitude and longitude from Android location updates. The constructor asks for
 * fine accuracy at low power, with cost allowed, and registers with the best enabled provider.
 * Updates come at most every 60 seconds or 800 meters. Status changes unregister the listener and
 * swap between GPS and network providers. When no provider can be used, the coordinates are reset
 * to 0.0, so callers of GetLat and GetLng see 0.0 both before the first fix and after a reset.
 */
package com.zenvevel.viva.util;

import android.content.Context;
import android.location.Criteria;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.location.LocationProvider;
import android.os.Bundle;

import com.zenvevel.viva.HybridActivity;

import java.util.List;

public class GPS_Thread implements LocationListener{
	
	private LocationManager myLocationManager;
	private static List<String> providerlist;
	private Criteria criteria;
	
	private double lat;
	private double lng;
	
	public GPS_Thread(HybridActivity hA){
		myLocationManager = (LocationManager) hA.getSystemService(Context.LOCATION_SERVICE);

		//now we want to get the BEST provider
		criteria = new Criteria();
		criteria.setAccuracy(Criteria.ACCURACY_FINE);
		criteria.setAltitudeRequired(false);
		criteria.setBearingRequired(false);
		criteria.setCostAllowed(true);
		criteria.setPowerRequirement(Criteria.POWER_LOW);
		criteria.setSpeedRequired(false);

		StartLocationManagement();
	}
	
	@Override
	public void onLocationChanged(Location location) {
		// A null location is ignored, so the previous coordinates stay.
		if(location!=null){
			lat = location.getLatitude();
			lng = location.getLongitude();
		}
	}

	@Override
	public void onProviderDisabled(String provider) {}

	@Override
	public void onProviderEnabled(String provider) {}

	@Override
	public void onStatusChanged(String provider, int status, Bundle extras) {
		// Both cases swap between GPS and network. Any other provider, or no enabled alternative,
		// gives null: out of service, that resets lat/lng to 0.0 and requests no updates;
		// temporarily unavailable keeps the current provider.
		switch (status) {
		case LocationProvider.OUT_OF_SERVICE:
		    myLocationManager.removeUpdates(this);
		    StartLocationManagement(determineProvider(provider));
		  break;
		  case LocationProvider.TEMPORARILY_UNAVAILABLE:
		    myLocationManager.removeUpdates(this);
		    String newProvider = determineProvider(provider);
		    StartLocationManagement(newProvider != null ? newProvider : provider);
		  break;
		}
	}
	
	/**
	 * SuspendGPS only unregisters the listener, so the last coordinates remain readable.
	 */
	public void SuspendGPS(){
		myLocationManager.removeUpdates(this);
	}
	
	public void ResumeGPS(){
		// Picks the best enabled provider again rather than reusing the provider that was active
		// before the suspend.
		StartLocationManagement();
	}
	
	public double GetLat(){
		return lat;
	}
	
	public double GetLng(){
		return lng;
	}
		
	private void StartLocationManagement(){
		// Only enabled providers are considered, so a null result means none fits and the
		// coordinates drop to 0.0.
		String provider = myLocationManager.getBestProvider(criteria, true);
		StartLocationManagement(provider);
	}
	
	private void StartLocationManagement(String theProvider)	{
		if (theProvider != null) {	
			//updates at most every 60 seconds or 800 meters
			myLocationManager.requestLocationUpdates(theProvider, 60000, 800, this);
		}else{
			lat = 0.0;
			lng = 0.0;
		}
	}
	
	private String determineProvider(String currentProvider){
		String newProvider = null;
		providerlist = myLocationManager.getProviders(true);

		// For example, current "gps" with network enabled gives "network", and current "network"
		// with gps enabled gives "gps"; any other case gives null.
		if(currentProvider.equalsIgnoreCase(LocationManager.GPS_PROVIDER) && providerlist.contains(LocationManager.NETWORK_PROVIDER)){
			newProvider = LocationManager.NETWORK_PROVIDER;
		}

		if(currentProvider.equalsIgnoreCase(LocationManager.NETWORK_PROVIDER) && providerlist.contains(LocationManager.GPS_PROVIDER)){
			newProvider = LocationManager.GPS_PROVIDER;
		}
		
		return newProvider;
	}

}
