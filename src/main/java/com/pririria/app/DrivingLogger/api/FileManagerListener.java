/*
 * Callback that FileManager.filing fires when it cannot free enough space for a new video.
 */
package com.pririria.app.DrivingLogger.api;

public interface FileManagerListener {
	public void onFilingError();
}
