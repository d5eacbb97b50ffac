/*
 * Tests the camera recorder under Robolectric in two ways. The first test hands a small JPEG to
 * the picture callback at two positions and reads the GPS Exif back from the new photo file. The
 * second installs a MediaRecorder shadow that throws on start and stop, and checks that a failed
 * stop and a failed roll-over restart each leave recording off. The shadow's switch is a static
 * field shared by every test in the JVM, so that test clears it in a finally block.
 */
package com.pririria.app.DrivingLogger.api;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.hardware.Camera;
import android.media.ExifInterface;
import android.media.MediaRecorder;
import android.view.SurfaceView;

import com.pririria.app.DrivingLoggerCN.AppTest;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.util.Arrays;
import java.util.List;

import javax.imageio.ImageIO;

import org.junit.Test;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowMediaRecorder;
import org.robolectric.util.ReflectionHelpers;

public class CameraRecoderTest extends AppTest {
	/** A recorder whose camera is taken by another app once failing is set: nothing starts or stops. */
	@Implements(MediaRecorder.class)
	public static class TakenCameraRecorder extends ShadowMediaRecorder {
		/**
		 * The shadow instance is created by Robolectric, so the test can only reach it through
		 * this static field; it is volatile because the roll-over below runs on a second thread.
		 */
		static volatile boolean failing;

		@Implementation
		protected void start() {
			// Throwing before super.start() keeps the shadow from ever entering its started state.
			if (failing)
				throw new IllegalStateException("camera in use");
			super.start();
		}

		@Implementation
		protected void stop() {
			if (failing)
				throw new IllegalStateException("no frame written");
			super.stop();
		}
	}

	@Test
	public void pictureWithAPositionCarriesGpsExif() throws Exception {
		CameraRecoder recoder = new CameraRecoder(new SurfaceView(app).getHolder());
		// Robolectric's camera hands over no image; a phone's camera delivers a JPEG
		ByteArrayOutputStream jpeg = new ByteArrayOutputStream();
		// Encoding an 8 by 8 image gives ExifInterface a real JPEG to add tags to and read back.
		ImageIO.write(new BufferedImage(8, 8, BufferedImage.TYPE_INT_RGB), "jpg", jpeg);
		// One position is north-east and one is south-west, so negative latitude and longitude are
		// checked as well as positive ones.
		for (final double[] position : new double[][] { { 25.5, 121.25 }, { -33.5, -70.25 } }) {
			// Names that existed before the shot are skipped, so only the new photo's Exif is
			// read.
			final List<String> before = Arrays.asList(FileManager.getFileList(FileManager.TYPE_PHOTO));
			recoder.takePicture(position[0], position[1]);
			Camera camera = ReflectionHelpers.getField(recoder, "mCamera");
			recoder.photoCallback.onPictureTaken(jpeg.toByteArray(), camera);
			final float[] latLong = new float[2];
			// waitFor idles the main looper and retries every 50 ms, so the check passes as soon
			// as a new file with readable coordinates appears, whichever thread writes it.
			waitFor(() -> {
				for (String name : FileManager.getFileList(FileManager.TYPE_PHOTO)) {
					File file = FileManager.getFile(FileManager.TYPE_PHOTO, name);
					if (!before.contains(name) && new ExifInterface(file.getPath()).getLatLong(latLong))
						return true;
				}
				return false;
			});
			// A tolerance of 1e-4 degrees allows for Exif storing coordinates as degree, minute
			// and second rationals, and for getLatLong returning floats.
			assertEquals(position[0], latLong[0], 1e-4);
			assertEquals(position[1], latLong[1], 1e-4);
			// photo names change by the second
			Thread.sleep(1000);
		}
	}

	@Test
	@Config(shadows = TakenCameraRecorder.class)
	public void recorderThatFailsToStopOrRestartLeavesRecordingOff() throws Exception {
		final CameraRecoder recoder = new CameraRecoder(new SurfaceView(app).getHolder());
		try {
			assertTrue(recoder.startRecord());
			TakenCameraRecorder.failing = true;
			recoder.stopRecord();
			assertFalse(recoder.isRecoding());

			TakenCameraRecorder.failing = false;
			assertTrue(recoder.startRecord());
			TakenCameraRecorder.failing = true;
			final MediaRecorder recorder = ReflectionHelpers.getField(recoder, "mRecorder");
			// Runs the max-duration callback on a daemon thread so that a hang cannot keep the JVM
			// alive; after join(5000), the isAlive check shows the handler returned even though
			// its restart threw.
			Thread rollOver = new Thread(() -> shadowOf(recorder).getInfoListener()
					.onInfo(recorder, MediaRecorder.MEDIA_RECORDER_INFO_MAX_DURATION_REACHED, 0));
			rollOver.setDaemon(true);
			rollOver.start();
			rollOver.join(5000);
			assertFalse(rollOver.isAlive());
			assertFalse(recoder.isRecoding());
		} finally {
			// Clearing the flag here means a failed assertion cannot leave later tests with a
			// camera that refuses to start.
			TakenCameraRecorder.failing = false;
		}
	}
}
