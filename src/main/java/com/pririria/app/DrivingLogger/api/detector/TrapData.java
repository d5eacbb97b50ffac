/*
 * A fetched radar record whose HxRadar fields are copied in by setHxRadar, plus a weight clamped
 * to 0..3 that Detector uses to confirm a trap over several polls. A trap is identified by its
 * coordinates, both as a map key and in equals.
 */
package com.pririria.app.DrivingLogger.api.detector;

import com.pririria.app.DrivingLogger.api.request.HxRadar;
import com.pririria.location.IntLocation;

public class TrapData extends HxRadar {
	public static final int MAX_WEIGHT = 3;
	public static final int MIN_WEIGHT = 0;
	private float mWeight = 0f;

	public IntLocation getLocation() {
		// Builds a new location from the coordinates on each call, with the remaining arguments
		// zero.
		return new IntLocation(latitude, longitude, 0, 0, 0);
	}

	public void addWeight(int weight) {
		mWeight = mWeight + weight;
		// Clamps the weight so repeated hits never push it past 3.
		if (mWeight > MAX_WEIGHT)
			mWeight = MAX_WEIGHT;
	}

	public void subWieght(int weight) {
		mWeight = mWeight - weight;
		// Clamps the weight so decay stops at 0, which Detector checks for with an exact equality
		// test.
		if (mWeight < MIN_WEIGHT)
			mWeight = MIN_WEIGHT;
	}

	public void setWeight(int weight) {
	}

	public float getWeight() {
		return mWeight;
	}

	// 將傳回資料設入
	public void setHxRadar(HxRadar temp) {
		distance = temp.distance;
		latitude = temp.latitude;
		longitude = temp.longitude;
		direction = temp.direction;
		speedlimit = temp.speedlimit;
	}

	// 核對雷達是否存在方式
	public String getKey() {
		// The coordinate strings are concatenated, so 25.0 and 121.5 give "25.0121.5".
		return (Double.toString(latitude) + Double.toString(longitude));
	}

	@Override
	public boolean equals(Object obj) {
		boolean result = false;
		if (obj instanceof TrapData) {
			TrapData s = (TrapData) obj;
			// Coordinates must match exactly.
			result = (s.latitude == this.latitude && s.longitude == this.longitude);
		} else {
			// Any other object falls back to HxRadar's equality.
			result = super.equals(obj);
		}
		return result;
	}

}
