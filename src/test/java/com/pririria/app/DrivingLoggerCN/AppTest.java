package com.pririria.app.DrivingLoggerCN;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.app.Dialog;
import android.content.Context;
import android.location.Location;
import android.location.LocationManager;
import android.os.Environment;
import android.os.Looper;
import android.os.SystemClock;

import com.pririria.app.DrivingLogger.api.FileManager;
import com.pririria.app.DrivingLogger.api.MyPreference;
import com.pririria.app.DrivingLogger.api.request.Request;

import java.time.Duration;
import java.util.concurrent.Callable;

import org.junit.After;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowStatFs;

import server.StubServer;

/** A phone as the app expects it: permissions granted, SD card in, GPS on, and the stand-in server up. */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTest {
	protected Application app;

	@BeforeClass
	public static void startServer() throws Exception {
		StubServer.start();
	}

	@Before
	public void setUpPhone() {
		app = RuntimeEnvironment.getApplication();
		shadowOf(app).grantPermissions(Manifest.permission.CAMERA, Manifest.permission.RECORD_AUDIO,
				Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.READ_PHONE_STATE);
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		// an 8 GB card with 4 GB free, in 4 KB blocks
		ShadowStatFs.registerStats(Environment.getExternalStorageDirectory(), 2097152, 1048576, 1048576);
		FileManager.file_path = Environment.getExternalStorageDirectory() + "/DrivingLogger/";
		FileManager.initRootDirectory();
		shadowOf((LocationManager) app.getSystemService(Context.LOCATION_SERVICE))
				.setProviderEnabled(LocationManager.GPS_PROVIDER, true);
	}

	/** Dialogs left open would be dismissed in a later test, by their own timers. */
	@After
	public void dismissDialogs() {
		for (Dialog dialog : ShadowDialog.getShownDialogs())
			dialog.dismiss();
		idle();
	}

	/** Registers this device with the server and logs it in, as Sign does. */
	protected String signUp() {
		String pid = Request.sendRegister("356938035643809", "1", "0", "0", "en_US");
		MyPreference.savePid(app, pid);
		Request.getAppLogin(pid);
		return pid;
	}

	protected void fix(double latitude, double longitude, float bearing, float speed) {
		Location location = new Location(LocationManager.GPS_PROVIDER);
		location.setLatitude(latitude);
		location.setLongitude(longitude);
		location.setBearing(bearing);
		location.setSpeed(speed);
		// a second passes between fixes, as the app asks of the GPS provider
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
		location.setTime(System.currentTimeMillis());
		location.setElapsedRealtimeNanos(SystemClock.elapsedRealtimeNanos());
		shadowOf((LocationManager) app.getSystemService(Context.LOCATION_SERVICE)).simulateLocation(location);
		idle();
	}

	/** Runs what is due on the main looper, drawing frames included. */
	protected static void idle() {
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
	}

	/** Runs the main looper until the condition holds, for up to 20 s. */
	protected static void waitFor(Callable<Boolean> condition) throws Exception {
		for (int i = 0; i < 400; i++) {
			idle();
			if (condition.call())
				return;
			Thread.sleep(50);
		}
		fail("timed out");
	}
}
