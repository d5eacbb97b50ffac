/*
 * Drives the main DrivingLogger activity through Robolectric. It covers the preview, recording
 * with roll-over and stop, pause and resume, a full card, locking, photos, track upload, jam and
 * police reports, and refetching nearby reports. Private fields such as the recorder, its
 * MediaRecorder and camera, and the isSettingRecord flag are read by reflection. open() builds the
 * activity and waits until it has settled, and close() takes it down after each test, so no
 * activity carries over into the next test.
 */
package com.pririria.app.DrivingLoggerCN;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.hardware.Camera;
import android.media.MediaRecorder;
import android.media.SoundPool;
import android.view.View;

import com.pririria.app.DrivingLogger.api.CameraRecoder;
import com.pririria.app.DrivingLogger.api.FileManager;
import com.pririria.app.DrivingLogger.api.MyPreference;
import com.pririria.app.DrivingLogger.api.request.Request;
import com.pririria.app.DrivingLogger.api.request.TrafficRequest;

import java.io.File;

import org.junit.After;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowPowerManager;
import org.robolectric.util.ReflectionHelpers;

public class DrivingLoggerTest extends AppTest {
	private ActivityController<DrivingLogger> controller;
	private DrivingLogger activity;

	private void open() throws Exception {
		controller = Robolectric.buildActivity(DrivingLogger.class).setup();
		activity = controller.get();
		settled();
	}

	/** Waits for the preview resume that each onResume starts. */
	private void settled() throws Exception {
		// waitFor idles the main looper until isSettingRecord turns false again.
		waitFor(() -> !(Boolean) ReflectionHelpers.getField(activity, "isSettingRecord"));
	}

	@After
	public void close() {
		// controller is still null when a test fails before open().
		if (controller != null)
			controller.pause().stop().destroy();
	}

	private CameraRecoder preview() {
		return ReflectionHelpers.getField(activity, "mPreview");
	}

	private MediaRecorder recorder() {
		return ReflectionHelpers.getField(preview(), "mRecorder");
	}

	private void click(int id) {
		activity.findViewById(id).performClick();
		idle();
	}

	private int background(int id) {
		// getCreatedFromResId gives the drawable resource that the background was built from, so
		// tests can compare it with R.drawable constants.
		return shadowOf(activity.findViewById(id).getBackground()).getCreatedFromResId();
	}

	private String[] files(String type) {
		return FileManager.getFileList(type);
	}

	@Test
	public void previewShowsOnTheSurface() throws Exception {
		open();
		Camera camera = ReflectionHelpers.getField(preview(), "mCamera");
		assertTrue(shadowOf(camera).isPreviewing());
		assertEquals(2, preview().getState());
	}

	@Test
	public void videoButtonAsksWithoutGpsThenRecordsRollsOverAndStops() throws Exception {
		open();
		// The wake lock must be held as soon as the main screen is open.
		assertTrue(ShadowPowerManager.getLatestWakeLock().isHeld());
		click(R.id.ImageButton_Video);
		AlertDialog question = ShadowAlertDialog.getLatestAlertDialog();
		// With no fix yet, the video button first asks whether to record without GPS.
		assertEquals(activity.getString(R.string.no_gps_record), shadowOf(question).getMessage());
		question.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		idle();
		assertTrue(preview().isRecoding());
		assertEquals(View.VISIBLE, activity.findViewById(R.id.ImageButton_Lock).getVisibility());
		MediaRecorder first = recorder();
		// Each clip is capped at 90000 ms, after which the recorder must roll over to a new clip.
		assertEquals(90000, shadowOf(first).getMaxDuration());
		// Video names are timestamps to the second, so waiting a second makes sure the next clip
		// gets a different output path.
		Thread.sleep(1000);
		// Firing the max-duration info by hand stands for a roll-over; recording must go on, with
		// a new MediaRecorder writing to a different path.
		shadowOf(first).getInfoListener().onInfo(first, MediaRecorder.MEDIA_RECORDER_INFO_MAX_DURATION_REACHED, 0);
		assertTrue(preview().isRecoding());
		assertFalse(shadowOf(first).getOutputPath().equals(shadowOf(recorder()).getOutputPath()));
		click(R.id.ImageButton_Video);
		assertFalse(preview().isRecoding());
		assertEquals(View.INVISIBLE, activity.findViewById(R.id.ImageButton_Lock).getVisibility());
	}

	@Test
	public void recordingGoesOnAfterPauseAndResume() throws Exception {
		open();
		// A fix before the click avoids the no-GPS question.
		fix(25.0, 121.5, 0, 10);
		click(R.id.ImageButton_Video);
		assertTrue(preview().isRecoding());
		controller.pause();
		// Pausing stops recording at once, but resuming restarts it only later, so the test polls
		// for it.
		assertFalse(preview().isRecoding());
		controller.resume();
		waitFor(() -> preview().isRecoding());

		// left again within the second that resuming takes
		controller.pause().resume().pause();
		// State 0 is what the recorder reports right after this quick pause.
		assertEquals(0, preview().getState());
		controller.resume();
		waitFor(() -> preview().isRecoding());

		// the surface goes while away, and recording with it
		controller.pause();
		// With the surface destroyed, resuming brings the preview back to state 2 but does not
		// resume recording. The file and settings buttons show again, the lock button hides, and
		// the GPS recorder's thread field is null.
		preview().surfaceDestroyed(null);
		controller.resume();
		settled();
		// The extra idle lets posted view updates run before their visibility is checked.
		idle();
		assertEquals(2, preview().getState());
		assertEquals(View.VISIBLE, activity.findViewById(R.id.ImageButton_File).getVisibility());
		assertEquals(View.VISIBLE, activity.findViewById(R.id.ImageButton_Setting).getVisibility());
		assertEquals(View.INVISIBLE, activity.findViewById(R.id.ImageButton_Lock).getVisibility());
		assertNull(ReflectionHelpers.getField(ReflectionHelpers.getField(activity, "mGpsRecoder"), "mThread"));
	}

	@Test
	public void fullCardWithOnlyLockedVideosAlerts() throws Exception {
		MyPreference.saveSettings(app, 0, 0, 10, false, 0);
		// The only video is locked, so filing has nothing it may delete. Recording must be refused
		// with the no_free_space alert, and the file must stay.
		new File(FileManager.file_path + "video/l2020-01-01 10_00_00.3gp").createNewFile();
		open();
		fix(25.0, 121.5, 0, 10);
		click(R.id.ImageButton_Video);
		assertFalse(preview().isRecoding());
		assertEquals(activity.getString(R.string.no_free_space),
				shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage());
		assertEquals(1, files(FileManager.TYPE_VIDEO).length);
	}

	@Test
	public void lockKeepsTheRecordingFromDeletion() throws Exception {
		open();
		fix(25.0, 121.5, 0, 10);
		click(R.id.ImageButton_Video);
		// the recorder writes its output file
		new File(shadowOf(recorder()).getOutputPath()).createNewFile();
		click(R.id.ImageButton_Lock);
		assertEquals(R.drawable.main_btn_lock_click, background(R.id.ImageButton_Lock));
		click(R.id.ImageButton_Video);
		// Stopping a locked recording leaves its file with the "l" prefix, and the lock button
		// goes back to its unlocked drawable.
		assertTrue(files(FileManager.TYPE_VIDEO)[0].startsWith("l"));
		assertEquals(R.drawable.main_btn_lock, background(R.id.ImageButton_Lock));
	}

	@Test
	public void photoButtonSavesIntoThePhotoFolder() throws Exception {
		open();
		click(R.id.ImageButton_Photo);
		waitFor(() -> files(FileManager.TYPE_PHOTO).length == 1);
		assertTrue(files(FileManager.TYPE_PHOTO)[0].endsWith(".jpeg"));
	}

	@Test
	public void trackIsSavedAndUploadedWhenRecordingStops() throws Exception {
		String pid = signUp();
		Request.sendUserReg(pid, "driver" + pid, "secret1");
		MyPreference.saveUser(app, "driver" + pid, "secret1");
		MyPreference.saveSettings(app, 0, 0, Integer.MAX_VALUE, true, 0);
		open();
		fix(25.0, 121.5, 0, 10);
		click(R.id.ImageButton_Video);
		Thread.sleep(300);
		click(R.id.ImageButton_Video);
		// Once the upload succeeds, the track file's name gains a leading "u".
		waitFor(() -> files(FileManager.TYPE_PATH).length == 1 && files(FileManager.TYPE_PATH)[0].startsWith("u"));
		String track = FileManager.readFile(app, FileManager.getFile(FileManager.TYPE_PATH, files(FileManager.TYPE_PATH)[0]));
		// The fix's latitude, 25, must appear in the saved track under "x".
		assertTrue(track, track.contains("\"x\":[25]"));
	}

	/**
	 * Without a fix, the button shows the getter alert; after a fix at 24.5, 120.5, the same
	 * button must end in the success alert, which waitFor polls for.
	 */
	private void report(int button, int success, int getter) throws Exception {
		signUp();
		open();
		click(button);
		assertEquals(activity.getString(getter), shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage());
		fix(24.5, 120.5, 0, 10);
		click(button);
		waitFor(() -> activity.getString(success).equals(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage()));
	}

	@Test
	public void jamIsReportedAtTheCurrentFix() throws Exception {
		report(R.id.ImageButton_Trafficjams, R.string.traffic_report_success, R.string.cannot_report_traffic);
		// The server must then list exactly one jam within a radius of 10 of the reported point.
		assertEquals(1, TrafficRequest.requestTrafficJam(24.5, 120.5, 10).length);
	}

	@Test
	public void policeIsReportedAtTheCurrentFix() throws Exception {
		report(R.id.ImageButton_Police, R.string.police_report_success, R.string.cannot_report_police);
		assertEquals(1, TrafficRequest.requestPolice(24.5, 120.5, 10).length);
	}

	@Test
	public void nearbyPoliceSoundsOnceAndShowsOnTheMapButton() throws Exception {
		signUp();
		// The report is sent before the activity opens. The fix is 0.001 degrees north of it,
		// about 111 m away.
		TrafficRequest.sendPoliceReport("23.5", "119.5");
		open();
		fix(23.501, 119.5, 0, 10);
		waitFor(() -> background(R.id.ImageButton_Map) == R.drawable.main_btn_police);
		// The extra 1.5 s gives time for a second police sound to play; exactly one must have
		// played, and the traffic sound none.
		Thread.sleep(1500);
		SoundPool pool = ReflectionHelpers.getField(ReflectionHelpers.getField(activity, "mSoundManager"), "mSoundPool");
		assertEquals(1, shadowOf(pool).getResourcePlaybacks(R.raw.police).size());
		assertFalse(shadowOf(pool).wasResourcePlayed(R.raw.traffic));
		// Clicking the map button must leave the police drawable in place.
		click(R.id.ImageButton_Map);
		assertEquals(R.drawable.main_btn_police, background(R.id.ImageButton_Map));
	}

	@Test
	public void nearbyReportsAreFetchedAgainOnlyAfterMovingOver750m() throws Exception {
		signUp();
		// a jam 2000 m north of the start, beyond the 1500 m asked for there
		TrafficRequest.sendReport(String.valueOf(22.5 + 2000 / 111195.0), "120.0");
		open();
		fix(22.5, 120.0, 0, 10);
		// mLastGetResultLocation is set once the first fetch at the start point has been made.
		waitFor(() -> ReflectionHelpers.getField(activity, "mLastGetResultLocation") != null);
		// After 700 m, which is under 750, there must be no new fetch, so the button keeps its map
		// drawable.
		fix(22.5 + 700 / 111195.0, 120.0, 0, 10);
		Thread.sleep(1500);
		idle();
		assertEquals(R.drawable.main_btn_map, background(R.id.ImageButton_Map));
		// After 800 m a new fetch is made; the jam, now 1200 m away, falls within the 1500 m asked
		// for, and the button turns to the car drawable.
		fix(22.5 + 800 / 111195.0, 120.0, 0, 10);
		waitFor(() -> background(R.id.ImageButton_Map) == R.drawable.main_btn_car);
	}
}
