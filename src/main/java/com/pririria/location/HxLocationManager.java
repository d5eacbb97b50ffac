package com.pririria.location;

import android.content.Context;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Bundle;

/**
 * Listens to Android's GPS provider and keeps the latest fix. getGpsLocation returns the same
 * object until a new fix arrives, and null before the first one.
 */
public class HxLocationManager implements LocationListener {
	private final LocationManager mLocationManager;
	private volatile IntLocation mGpsLocation = null;
	private String mID = null;

	public HxLocationManager(Context context) {
		mLocationManager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
	}

	public void setID(String id) {
		mID = id;
	}

	public void startAll() {
		mLocationManager.requestLocationUpdates(LocationManager.GPS_PROVIDER, 1000, 0, this);
	}

	public void stopAll() {
		mLocationManager.removeUpdates(this);
	}

	public IntLocation getGpsLocation() {
		return mGpsLocation;
	}

	@Override
	public void onLocationChanged(Location location) {
		mGpsLocation = new IntLocation(location);
	}

	@Override
	public void onStatusChanged(String provider, int status, Bundle extras) {
	}

	@Override
	public void onProviderEnabled(String provider) {
	}

	@Override
	public void onProviderDisabled(String provider) {
	}
}
