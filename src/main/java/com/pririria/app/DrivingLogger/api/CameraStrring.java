/*
 * Parallel lookup tables for video settings. Each name in VIDEO_SIZE_NAME matches the width and
 * height pair at the same index in VIDEO_SIZE, and each VIDEO_ENCODER_NAME entry matches the
 * MediaRecorder constant at the same index in VIDEO_ENCODER.
 */
package com.pririria.app.DrivingLogger.api;

import android.media.MediaRecorder;

public class CameraStrring {
	public static final String[] VIDEO_SIZE_NAME=new String[]{
		"QVGA",
		"HVGA",
		"VGA",
		"WVGA",
		"HD 720p",
	};
	
	public static String[] VIDEO_ENCODER_NAME=new String[]{
		"H.263",
		"H.264",
		"MPEG4",
	};

	public static final double[] CAPACITY=new double[]{
		0.25d,0.5d,0.75d,1d
	};
	
	public static int[] VIDEO_ENCODER=new int[]{
		MediaRecorder.VideoEncoder.H263,
		MediaRecorder.VideoEncoder.H264,
		MediaRecorder.VideoEncoder.MPEG_4_SP
	};
	
	public static final int[][] VIDEO_SIZE=new int[][]{
		{320,240},
		{480,320},
		{640,480},
		{800,480},
		{1280,720}
	};
}
