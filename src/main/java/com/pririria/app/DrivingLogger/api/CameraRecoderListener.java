/*
 * Callback that CameraRecoder.stopRecord fires after it marks a finished video as locked.
 */
package com.pririria.app.DrivingLogger.api;

public interface CameraRecoderListener {
	public void onLockedFile();
}
