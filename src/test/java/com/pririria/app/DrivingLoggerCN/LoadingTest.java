/*
 * Tests the start-up activity that the package's launch intent names. It shows an agreement
 * dialog, then checks in turn for an SD card, a network, GPS and the server's version, and any
 * failed check ends in an alert. When every check passes, it opens DrivingLogger if a pid is
 * stored and Sign if not. A pause and resume must neither get past the agreement nor start the
 * checks again.
 */
package com.pririria.app.DrivingLoggerCN;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.location.LocationManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Environment;
import android.provider.Settings;
import android.widget.CheckBox;

import com.pririria.app.DrivingLogger.api.MyPreference;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.util.ReflectionHelpers;

import server.StubServer;

public class LoadingTest extends AppTest {
	private Activity launch() throws Exception {
		// The activity class comes from the launch intent rather than being named, so the test
		// follows whatever the manifest launches.
		Intent intent = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
		return Robolectric.buildActivity(
				Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class), intent).setup().get();
	}

	/** Ticks the agreement's box and answers OK. */
	private static void agree() {
		AlertDialog agreement = ShadowAlertDialog.getLatestAlertDialog();
		((CheckBox) agreement.findViewById(R.id.CheckBox_Agree)).setChecked(true);
		agreement.findViewById(R.id.Button_Ok).performClick();
	}

	@Test
	public void agreementThenStoredPidOpensMainScreen() throws Exception {
		signUp();
		final Activity loading = launch();
		agree();
		// Loading finishes itself after starting the next screen.
		waitFor(() -> loading.isFinishing());
		assertEquals(DrivingLogger.class.getName(),
				shadowOf(loading).getNextStartedActivity().getComponent().getClassName());
		assertTrue(MyPreference.getIsAgree(app));
		System.out.println("Start-up reached: DrivingLogger");
	}

	@Test
	public void pauseAndResumeNeitherPassTheAgreementNorRestartTheChecks() throws Exception {
		signUp();
		ActivityController<Loading> controller = Robolectric.buildActivity(Loading.class).setup();
		final Loading loading = controller.get();
		controller.pause().resume();
		Thread check = ReflectionHelpers.getField(loading, "checkVersionThread");
		// While the agreement is still open, pausing and resuming must leave the check thread
		// unstarted.
		assertEquals(Thread.State.NEW, check.getState());
		agree();
		// A further pause and resume after agreeing must still lead to DrivingLogger.
		controller.pause().resume();
		waitFor(() -> loading.isFinishing());
		assertEquals(DrivingLogger.class.getName(),
				shadowOf(loading).getNextStartedActivity().getComponent().getClassName());
	}

	/** Launches with the agreement accepted and answers Yes or OK to the alert it stops at. */
	private Activity stopsAt(int message) throws Exception {
		final Activity loading = launch();
		waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != null);
		AlertDialog alert = ShadowAlertDialog.getLatestAlertDialog();
		// Resetting makes the next stopsAt wait for a new alert instead of finding this one.
		ShadowAlertDialog.reset();
		assertEquals(loading.getString(message), shadowOf(alert).getMessage());
		alert.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		idle();
		return loading;
	}

	@Test
	public void eachFailedStepAlertsAndFinishes() throws Exception {
		// The agreement is stored as accepted, so each launch goes straight to the checks.
		MyPreference.saveIsAgree(app, true);
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_REMOVED);
		assertTrue(stopsAt(R.string.no_sd_card).isFinishing());
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);

		ConnectivityManager connectivity = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo network = connectivity.getActiveNetworkInfo();
		// With no active network info, the network check fails.
		shadowOf(connectivity).setActiveNetworkInfo(null);
		assertTrue(stopsAt(R.string.no_network).isFinishing());
		shadowOf(connectivity).setActiveNetworkInfo(network);

		LocationManager location = (LocationManager) app.getSystemService(Context.LOCATION_SERVICE);
		shadowOf(location).setProviderEnabled(LocationManager.GPS_PROVIDER, false);
		assertEquals(Settings.ACTION_LOCATION_SOURCE_SETTINGS,
				shadowOf(stopsAt(R.string.gps_enable)).getNextStartedActivity().getAction());
		shadowOf(location).setProviderEnabled(LocationManager.GPS_PROVIDER, true);

		// A version on the server that differs from the app's version_name must stop start-up; the
		// finally block restores the matching value for later tests.
		StubServer.versions.setProperty("drivingrecorder_pro", "0.9");
		try {
			assertTrue(stopsAt(R.string.version_wrong).isFinishing());
		} finally {
			StubServer.versions.setProperty("drivingrecorder_pro", app.getString(R.string.version_name));
		}

		// All checks now pass, but this test stored no pid, so Loading must open Sign.
		final Activity loading = launch();
		waitFor(() -> loading.isFinishing());
		assertEquals(Sign.class.getName(), shadowOf(loading).getNextStartedActivity().getComponent().getClassName());
	}
}
