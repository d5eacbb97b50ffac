/*
 * Callbacks that Detector.process invokes: trap speed limit, the two warnings, over-speed,
 * distance (-1 when none), speed in km/h and GPS changes.
 */
package com.pririria.app.DrivingLogger.api.detector;

public interface DetectorListener {
	public void onDetectTrip(int speedLimit);

	public void onHypervelocity(boolean isWarn);

	public void onFirstWarning();

	public void onSecondWarning();

	public void onDestanceUpdated(int distance);

	public void onSpeedChenge(int speed);

	public void onGpsStateChange(boolean isConnect);
}
