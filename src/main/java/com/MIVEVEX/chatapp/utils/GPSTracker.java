package com.MIVEVEX.chatapp.utils;

import android.content.Context;
import android.location.Location;
import android.location.LocationManager;
import android.util.Log;

/**
 * The device's last known position, from GPS or else the network. Made on worker threads, so it
 * reads the last fix rather than listening for new ones.
 */
public class GPSTracker {
	private static final String TAG = "GPSTracker";

	public boolean canGetLocation;
	private Location location;

	public GPSTracker(Context context) {
		LocationManager locationManager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
		try {
			for (String provider : new String[] {LocationManager.GPS_PROVIDER, LocationManager.NETWORK_PROVIDER}) {
				if (location == null && locationManager.isProviderEnabled(provider)) {
					location = locationManager.getLastKnownLocation(provider);
				}
			}
		} catch (SecurityException e) {
			Log.e(TAG, "no location permission", e);
		}
		canGetLocation = location != null;
	}

	public double getLatitude() {
		return location != null ? location.getLatitude() : 0;
	}

	public double getLongitude() {
		return location != null ? location.getLongitude() : 0;
	}
}
