/*
 * Feeds simulated GPS fixes that head toward a radar listed by the server and checks the order in
 * which Detector calls its listener. A second test checks the volume at which SoundManager plays a
 * clip. Events go into a CopyOnWriteArrayList because the listener may be called from the
 * detector's thread while the test reads the list.
 */
package com.pririria.app.DrivingLogger.api.detector;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.media.AudioManager;
import android.media.SoundPool;

import com.pririria.app.DrivingLoggerCN.AppTest;
import com.pririria.app.DrivingLoggerCN.R;
import com.pririria.location.HxLocationManager;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.junit.Test;
import org.robolectric.util.ReflectionHelpers;

public class DetectorTest extends AppTest {
	/** The radar of stubs/radars.csv at 25.0330, 121.5654, any direction, 60 km/h. */
	private static final double RADAR_LAT = 25.0330, RADAR_LON = 121.5654;
	private final List<String> events = new CopyOnWriteArrayList<String>();

	/** Drives north towards the radar: one fix every 250 ms at the given distances, at 90 km/h. */
	private void driveTo(int... metres) throws Exception {
		for (int m : metres) {
			// A degree of latitude is taken as 111195 m, so 1400 m south is 25.0330 − 1400 /
			// 111195 ≈ 25.0204; speed 25 m/s is 90 km/h, and bearing 0 points north.
			fix(RADAR_LAT - m / 111195.0, RADAR_LON, 0, 25);
			Thread.sleep(250);
		}
	}

	@Test
	public void warnsOfTheRadarAheadThenOfOverSpeed() throws Exception {
		signUp();
		HxLocationManager locationManager = new HxLocationManager(app);
		locationManager.startAll();
		Detector detector = new Detector(20, locationManager);
		detector.setListener(new DetectorListener() {
			public void onDetectTrip(int speedLimit) { events.add("trap " + speedLimit); }
			public void onHypervelocity(boolean isWarn) { if (isWarn) events.add("over speed"); }
			public void onFirstWarning() { events.add("first"); }
			public void onSecondWarning() { events.add("second"); }
			public void onDestanceUpdated(int distance) { }
			// Speed is reported on every fix, so only the first report of each value is kept.
			public void onSpeedChenge(int speed) { if (!events.contains("speed " + speed)) events.add("speed " + speed); }
			public void onGpsStateChange(boolean isConnect) { events.add("gps " + isConnect); }
		});
		detector.start();
		try {
			driveTo(1400);
			Thread.sleep(1000);
			driveTo(1300, 1250, 1200, 1150);
			// Up to 1150 m away the only events are the GPS coming on and the speed, 25 m/s × 3.6
			// = 90 km/h; no warning has been given yet.
			assertEquals("[gps true, speed 90]", events.toString());
			driveTo(950, 900, 850, 800, 750, 700, 650);
			// Between 950 m and 650 m the trap with limit 60 must be reported before the first
			// warning, and 90 km/h over that limit must raise the over-speed warning.
			assertEquals(60, detector.getTrap().speedlimit);
			assertTrue(events.toString(), events.indexOf("trap 60") < events.indexOf("first"));
			assertTrue(events.toString(), events.contains("over speed"));
			driveTo(280);
			// At 280 m the last event must be the second warning.
			assertEquals("second", events.get(events.size() - 1));
		} finally {
			detector.stop();
			locationManager.stopAll();
		}
	}

	@Test
	public void aClipPlaysAtTheGivenShareOfTheStreamVolume() {
		AudioManager audio = (AudioManager) app.getSystemService(Context.AUDIO_SERVICE);
		audio.setStreamVolume(AudioManager.STREAM_MUSIC, 6, 0);
		SoundManager sounds = new SoundManager();
		sounds.initSounds(app);
		sounds.addSound(1, R.raw.police);
		sounds.playSound(1, 0.5, 1);
		SoundPool pool = ReflectionHelpers.getField(sounds, "mSoundPool");
		// The expected volume is the stream volume's share of the maximum, times 0.5: with a
		// maximum of 15 this gives 6 × 0.5 / 15 = 0.2.
		assertEquals(6 * 0.5f / audio.getStreamMaxVolume(AudioManager.STREAM_MUSIC),
				shadowOf(pool).getResourcePlaybacks(R.raw.police).get(0).leftVolume, 1e-6);
	}
}
