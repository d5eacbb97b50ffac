package com.pririria.location;

import android.location.Location;
import android.location.LocationManager;

/**
 * A fix as the app keeps it: android.location.Location plus the time of the fix as getTimeSpan.
 */
public class IntLocation extends Location {
	public IntLocation(Location location) {
		super(location);
	}

	public IntLocation(double latitude, double longitude, double altitude, float speed, long time) {
		super(LocationManager.GPS_PROVIDER);
		setLatitude(latitude);
		setLongitude(longitude);
		setAltitude(altitude);
		setSpeed(speed);
		setTime(time);
	}

	/**
	 * Milliseconds since 1970 at which the fix was taken.
	 */
	public long getTimeSpan() {
		return getTime();
	}
}
