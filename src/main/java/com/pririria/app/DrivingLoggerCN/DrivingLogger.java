/*
 * Runs the main screen of a driving recorder: camera preview and video recording through
 * CameraRecoder, a GPS track through GpsRecoder, and traffic jam and police reports and alerts
 * through TrafficRequest. onCreate starts location updates and the camera preview, then a worker
 * whose process posts mMapUpdateRunnable, which hands the current GPS fix to sendRequest.
 * sendRequest queries nearby jams and police on its own thread, plays a sound when a list becomes
 * non-empty and swaps the map button image on the main thread. The volatile isSettingRecord flag
 * is shared by clickVideo, the onResume thread and onPause, which spins until it clears before
 * pausing the preview.
 */
package com.pririria.app.DrivingLoggerCN;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.PowerManager;
import android.view.SurfaceView;
import android.view.View;
import android.view.Window;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.ImageButton;
import android.widget.Toast;

import com.pririria.app.DrivingLogger.api.CameraRecoder;
import com.pririria.app.DrivingLogger.api.CameraRecoderListener;
import com.pririria.app.DrivingLogger.api.CameraStrring;
import com.pririria.app.DrivingLogger.api.FileManager;
import com.pririria.app.DrivingLogger.api.FileManagerListener;
import com.pririria.app.DrivingLogger.api.GpsRecoder;
import com.pririria.app.DrivingLogger.api.MyPreference;
import com.pririria.app.DrivingLogger.api.MyViews;
import com.pririria.app.DrivingLogger.api.detector.SoundManager;
import com.pririria.app.DrivingLogger.api.request.Traffic;
import com.pririria.app.DrivingLogger.api.request.TrafficRequest;
import com.pririria.location.HxLocationManager;
import com.pririria.location.IntLocation;
import com.pririria.util.worker.Worker;

public class DrivingLogger extends Activity implements View.OnClickListener {
	/**
	 * Sound ids registered with SoundManager in setSoundManager and passed to playSound in
	 * sendRequest.
	 */
	public static final int TRAFFIC_JAM = 5;
	public static final int POLICE = 6;

	private SurfaceView mSurface = null;

	private ImageButton mButtonVideo;
	private ImageButton mButtonPhoto;
	private ImageButton mButtonTrafficJams;
	private ImageButton mButtonPolice;
	private ImageButton mButtonFile;
	private ImageButton mButtonSetting;
	private ImageButton mButtonMap;
	private ImageButton mButtonLock;

	/**
	 * Set by startRecord and cleared by the stop branch of clickVideo on the main thread, and also
	 * cleared by the background thread started in onResume, hence volatile.
	 */
	private volatile boolean isRecording = false;

	private PowerManager mPowerManager;
	private PowerManager.WakeLock mWakeLock;
	
	private HxLocationManager mLocationManager = null;
	private Worker mMapWorker = null;
	private GpsRecoder mGpsRecoder;
	/**
	 * True while mWakeLock is held; onResume acquires only when it is false and onPause releases
	 * only when it is true, so each acquire is matched by one release.
	 */
	private volatile boolean isLocked = false;
	private boolean isStart = false;
	/**
	 * Checked only for distance-checked requests: set before the query thread starts and cleared
	 * by it after both queries, so periodic updates do not start a second query while one is
	 * running.
	 */
	private volatile boolean isSend = false;
	/**
	 * Whether the current jam or police list is non-empty; together they pick the map button
	 * drawable, and a sound plays only when one of them goes from false to true.
	 */
	private boolean isSoundJam = false;
	private boolean isSoundPolice = false;
	private volatile boolean isSettingRecord = false;
	private SoundManager mSoundManager;
	/**
	 * Location of the last completed query, used as the baseline for the 750 distance check in
	 * sendRequest.
	 */
	private IntLocation mLastGetResultLocation = null;
	/**
	 * Time of the last alert sound, used to space out the jam and police sounds by at least 5000
	 * ms.
	 */
	private long mLastSoundTime = 0;
	/**
	 * Last arrays read from TrafficRequest, compared by reference so a result is processed only
	 * when TrafficRequest returns a different array object.
	 */
	private Traffic[] mTraffics = null;
	private Traffic[] mPolice = null;
	private CameraRecoder mPreview;

	/**
	 * Created while the activity is constructed on the main thread, so every Runnable posted
	 * through it runs there and may touch views.
	 */
	private Handler mHandler = new Handler();

	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.main);
		initView();

		mLocationManager = new HxLocationManager(this);
		setSoundManager();
		setListener();

		if (!isStart) {
			isStart = true;

			mLocationManager.setID("4");
			mLocationManager.startAll();

			mPreview = new CameraRecoder(mSurface.getHolder());
			mPreview.setListener(new CameraRecoderListener() {
				@Override
				public void onLockedFile() {
					mButtonLock.setBackgroundResource(R.drawable.main_btn_lock);
				}
			});
			
			// Runs after onCreate returns, ahead of any messages already queued on the main
			// thread.
			mHandler.postAtFrontOfQueue(new Runnable() {
				@Override
				public void run() {
					mPreview.startCameraPreview();
				}
			});
			// Shares the location manager started above, so the track it records uses the same
			// fixes.
			mGpsRecoder = new GpsRecoder(mLocationManager);
		}

		setWorkers();
		
		// Static listener, cleared again in onDestroy; on a filing error it shows the
		// no-free-space alert and puts the camera back into preview.
		FileManager.setListener(new FileManagerListener() {
			@Override
			public void onFilingError() {
				MyViews.alertOKMessage(DrivingLogger.this,
						getString(R.string.no_free_space), null);
				mPreview.startCameraPreview();
			}
		});
	}

	private void setWorkers() {
		// process only posts the map update onto the main thread, so the GPS read and the start of
		// the query happen there; the worker is stopped in onDestroy.
		mMapWorker = new Worker() {
			@Override
			public void process() {
				mHandler.post(mMapUpdateRunnable);
			}
		};
		mMapWorker.setInterval(1000);
		mMapWorker.start();
	}

	Runnable mMapUpdateRunnable = new Runnable() {
		public void run() {
			// No fix means no query; with checkDistance true the query runs only after moving far
			// enough and when none is in flight.
			IntLocation gpsLoc = mLocationManager.getGpsLocation();
			if (gpsLoc != null) {
				sendRequest(gpsLoc, true);
			}
		}
	};

	private void setSoundManager() {
		mSoundManager = new SoundManager();
		mSoundManager.initSounds(getBaseContext());
		mSoundManager.addSound(TRAFFIC_JAM, R.raw.traffic);
		mSoundManager.addSound(POLICE, R.raw.police);
	}

	/**
	 * Five buttons get a touch listener that switches between a normal and a pressed drawable; all
	 * eight buttons route clicks to onClick.
	 */
	private void setListener() {
		MyViews.setViewTouchListener(mButtonPhoto, R.drawable.btn_photo,
				R.drawable.btn_photo_click);

		MyViews.setViewTouchListener(mButtonTrafficJams,
				R.drawable.btn_trafficjams, R.drawable.btn_trafficjams_click);

		MyViews.setViewTouchListener(mButtonPolice, R.drawable.btn_police,
				R.drawable.btn_police_click);

		MyViews.setViewTouchListener(mButtonFile, R.drawable.btn_file,
				R.drawable.btn_file_click);

		MyViews.setViewTouchListener(mButtonSetting, R.drawable.btn_setting,
				R.drawable.btn_setting_click);

		mButtonLock.setOnClickListener(this);
		mButtonMap.setOnClickListener(this);
		mButtonVideo.setOnClickListener(this);
		mButtonPhoto.setOnClickListener(this);
		mButtonPolice.setOnClickListener(this);
		mButtonTrafficJams.setOnClickListener(this);
		mButtonFile.setOnClickListener(this);
		mButtonSetting.setOnClickListener(this);
	}

	private void initView() {
		mSurface = (SurfaceView) findViewById(R.id.SurfaceView);
		mButtonVideo = (ImageButton) findViewById(R.id.ImageButton_Video);
		mButtonPhoto = (ImageButton) findViewById(R.id.ImageButton_Photo);
		mButtonTrafficJams = (ImageButton) findViewById(R.id.ImageButton_Trafficjams);
		mButtonPolice = (ImageButton) findViewById(R.id.ImageButton_Police);
		mButtonFile = (ImageButton) findViewById(R.id.ImageButton_File);
		mButtonSetting = (ImageButton) findViewById(R.id.ImageButton_Setting);
		mButtonMap = (ImageButton) findViewById(R.id.ImageButton_Map);
		mButtonLock = (ImageButton) findViewById(R.id.ImageButton_Lock);
	}

	protected void onDestroy() {
		// Stops GPS tracking, location updates, the camera, the map worker and the static file
		// listener that onCreate started, then clears TrafficRequest's stored results.
		mGpsRecoder.stop();
		mLocationManager.stopAll();

		mPreview.stop();

		mMapWorker.stop();
		FileManager.setListener(null);

		TrafficRequest.clear();
		super.onDestroy();
	}

	protected void onPause() {
		if (isLocked) {
			isLocked = false;
			// Releases the screen wake lock taken in onResume.
			mWakeLock.release();
		}

		// wait until a pending record state change has finished, so it cannot undo the pause
		while (isSettingRecord);

		mPreview.pause();

		super.onPause();
	}

	protected void onResume() {
		super.onResume();

		// Set before reading settings so that, until the thread below finishes, a video click only
		// shows the try-again toast and onPause waits.
		isSettingRecord = true;
		getSetting();

		// keep the screen on while the logger is in the foreground
		if (!isLocked) {
			mPowerManager = (PowerManager) getSystemService(Context.POWER_SERVICE);
			mWakeLock = mPowerManager.newWakeLock(
					PowerManager.FULL_WAKE_LOCK, "BackLight");
			isLocked = true;
			mWakeLock.acquire();
		}

		// Waits 1000 ms before resuming the preview; an interrupt is ignored and only shortens the
		// wait.
		Thread t = new Thread() {
			public void run() {
				try {
					Thread.sleep(1000);
				} catch (InterruptedException e) {

				}
				mPreview.resume();
				// Any state other than 1 is treated as not recording. The flag, preview, GPS track and
				// buttons are reset as a stop does, and the view changes are posted to the main thread.
				if (mPreview.getState() != 1) {
					isRecording = false;
					mPreview.startCameraPreview();
					mGpsRecoder.stop();

					// This thread is not the main thread, so the view changes that mirror a stop
					// are posted.
					mHandler.post(new Runnable() {
						@Override
						public void run() {
							mButtonFile.setVisibility(View.VISIBLE);
							mButtonSetting.setVisibility(View.VISIBLE);
							mButtonLock.setVisibility(View.INVISIBLE);
							mButtonVideo
									.setBackgroundResource(R.drawable.btn_video);
							Animation animation = AnimationUtils.loadAnimation(
									DrivingLogger.this, R.anim.anim_stop);
							mButtonVideo.startAnimation(animation);
						}
					});
				}
				// Cleared whatever the state was, so record clicks and onPause proceed again.
				isSettingRecord = false;
			};
		};
		t.start();
	}

	private void getSetting() {
		// The quality preference indexes a row of CameraStrring.VIDEO_SIZE; for quality 1 the
		// video size is videoSize[1][0] by videoSize[1][1].
		int quality = MyPreference.getQuality(this);

		int[][] videoSize = CameraStrring.VIDEO_SIZE;
		mPreview.setVideoSize(videoSize[quality][0], videoSize[quality][1]);

		// Passes this activity when the auto-upload preference is on, otherwise null.
		mGpsRecoder.enableAutoUpload((MyPreference.getAutoUpload(this)) ? this
				: null);
		mPreview.setMaxDirectorySize(MyPreference.getCapacitySize(this));
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.ImageButton_Map:
			clickMap();
			break;
		case R.id.ImageButton_Lock:
			clickLock();
			break;
		case R.id.ImageButton_Video:
			clickVideo(v);
			break;
		case R.id.ImageButton_Photo:
			// Photos are taken directly, with no GPS check or record-state flag.
			mPreview.takePicture();
			break;
		case R.id.ImageButton_Police:
			reportPolice();
			break;
		case R.id.ImageButton_Trafficjams:
			reportTrafficJam();
			break;
		case R.id.ImageButton_File:
			startActivity(new Intent(this, FileManagement.class));
			break;
		case R.id.ImageButton_Setting:
			startActivity(new Intent(this, Setting.class));
			break;
		}
	}

	private void clickLock() {
		// Toggles the lock on the current recording file and its button image; the CameraRecoder
		// listener set in onCreate resets the image to unlocked when it reports a locked file.
		if (mPreview.getIsLockLastRecordingFile()) {
			mButtonLock.setBackgroundResource(R.drawable.main_btn_lock);
			mPreview.setLockRecordingFile(false);
		} else {
			mButtonLock.setBackgroundResource(R.drawable.main_btn_lock_click);
			mPreview.setLockRecordingFile(true);
		}
	}

	private void reportPolice() {
		// Without a GPS fix only an alert is shown; otherwise the report is sent on a worker
		// thread behind a progress dialog, with latitude and longitude passed as strings.
		final IntLocation gpsLoc = mLocationManager.getGpsLocation();
		if (gpsLoc != null) {
			final ProgressDialog progressDialog = ProgressDialog.show(this,
					getString(R.string.reporting_police),
					getString(R.string.reporting_police));

			Thread t = new Thread(new Runnable() {
				@Override
				public void run() {
					final boolean isSuccess = TrafficRequest.sendPoliceReport(
							String.valueOf(gpsLoc.getLatitude()),
							String.valueOf(gpsLoc.getLongitude()));

					progressDialog.dismiss();

					// The result alert needs the main thread, so it is posted through mHandler.
					mHandler.post(new Runnable() {
						@Override
						public void run() {
							if (isSuccess) {
								MyViews.alertMessage(
										DrivingLogger.this,
										getString(R.string.police_report_success));

							} else {
								MyViews.alertMessage(
										DrivingLogger.this,
										getString(R.string.police_report_failed));
							}
						}
					});
					if (isSuccess) {
						// After a successful report the nearby lists are queried at once,
						// bypassing the distance and in-flight checks so the alerts reflect the
						// reported point.
						sendRequest(gpsLoc, false);
					}
				}
			});
			t.start();

		} else {
			MyViews.alertMessage(this,
					getString(R.string.cannot_report_police));
		}
	}

	private void clickMap() {
		mHandler.post(new Runnable() {
			@Override
			public void run() {
				mButtonMap.setBackgroundResource(R.drawable.main_btn_map);
				if (isSoundJam) {
					if (isSoundPolice) {
						mButtonMap
								.setBackgroundResource(R.drawable.main_btn_car_police);
					} else {
						mButtonMap.setBackgroundResource(R.drawable.main_btn_car);
					}
				} else {
					if (isSoundPolice) {
						mButtonMap
								.setBackgroundResource(R.drawable.main_btn_police);
					} else {
						mButtonMap.setBackgroundResource(R.drawable.main_btn_map);
					}
				}
			}
		});
	}

	private void reportTrafficJam() {
		// Same flow as reportPolice, using sendReport and the traffic strings.
		final IntLocation gpsLoc = mLocationManager.getGpsLocation();
		if (gpsLoc != null) {
			final ProgressDialog progressDialog = ProgressDialog.show(this,
					getString(R.string.reporting_traffic),
					getString(R.string.reporting_traffic));
			Thread t = new Thread(new Runnable() {
				@Override
				public void run() {
					final boolean isSuccess = TrafficRequest.sendReport(
							String.valueOf(gpsLoc.getLatitude()),
							String.valueOf(gpsLoc.getLongitude()));
					progressDialog.dismiss();
					mHandler.post(new Runnable() {
						@Override
						public void run() {
							if (isSuccess) {
								MyViews.alertMessage(DrivingLogger.this,
										getString(R.string.traffic_report_success));
							} else {
								MyViews.alertMessage(DrivingLogger.this,
										getString(R.string.traffic_report_failed));
							}
						}
					});
					if (isSuccess) {
						sendRequest(gpsLoc, false);
					}
				}
			});
			t.start();
		} else {
			MyViews.alertMessage(this, getString(R.string.cannot_report_traffic));
		}
	}

	long timeVideoClick = 0;

	private void clickVideo(final View v) {
		Animation animation = null;

		// Record changes are refused while a change or the onResume check is in progress; the user
		// gets a try-again toast instead.
		if (!isSettingRecord) {
			isSettingRecord = true;

			// Three cases: stop when recording, ask before recording without a GPS fix, otherwise
			// start at once.
			if (isRecording) {
				isRecording = false;

				mButtonFile.setVisibility(View.VISIBLE);
				mButtonSetting.setVisibility(View.VISIBLE);

				// The stop path calls startCameraPreview rather than a separate stop method on
				// mPreview.
				mPreview.startCameraPreview();

				v.setBackgroundResource(R.drawable.btn_video);

				animation = AnimationUtils.loadAnimation(this, R.anim.anim_stop);
				v.startAnimation(animation);

				mButtonLock.setVisibility(View.INVISIBLE);
				mGpsRecoder.stop();

			} else if (mLocationManager.getGpsLocation() == null) {
				// Recording starts only if the user answers yes; the flag below is cleared as soon
				// as the dialog is shown.
				MyViews.alertYesNoMessage(this,
						getString(R.string.no_gps_record),
						new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog,
									int which) {
								startRecord(v);
							}
						}, null);

			} else {
				startRecord(v);
			}

			isSettingRecord = false;

		} else {
			Toast.makeText(this, getString(R.string.try_again_later),
					Toast.LENGTH_SHORT).show();
		}
	}

	private void startRecord(View v) {
		// Mirror of the stop branch in clickVideo: hides the file and setting buttons, starts
		// recording, shows the lock button and starts the GPS track.
		isRecording = true;

		mButtonFile.setVisibility(View.INVISIBLE);
		mButtonSetting.setVisibility(View.INVISIBLE);

		mPreview.startRecord();

		v.setBackgroundResource(R.drawable.btn_video_click02);
		final Animation animation = AnimationUtils.loadAnimation(this,
				R.anim.anim_video);
		// REVERSE makes alternate repeats of the anim_video animation play backwards.
		animation.setRepeatMode(Animation.REVERSE);
		v.startAnimation(animation);

		mButtonLock.setVisibility(View.VISIBLE);
		mGpsRecoder.start();
	}

	// queries nearby traffic jams and police; with checkDistance only after moving far enough
	private void sendRequest(final IntLocation loc, boolean checkDistance) {
		// && binds tighter than ||, so the query runs when checkDistance is false, or when none is
		// in flight and there is no earlier result or the distance from it exceeds 750; from 500
		// away it is skipped, from 800 it runs.
		if (!checkDistance
				|| !isSend
				&& (mLastGetResultLocation == null || (mLastGetResultLocation != null && mLastGetResultLocation
						.distanceTo(loc) > 750))) {
			isSend = true;
			new Thread(new Runnable() {

				@Override
				public void run() {
					// Jams are requested within 1500 and police within 3000 of the location; the
					// results are then read back through the getters.
					TrafficRequest.requestTrafficJam(loc.getLatitude(),
							loc.getLongitude(), 1500);

					TrafficRequest.requestPolice(loc.getLatitude(),
							loc.getLongitude(), 3000);

					// The distance baseline and the in-flight flag are updated before the results
					// are processed.
					mLastGetResultLocation = loc;

					isSend = false;

					if (mTraffics != TrafficRequest.getTrafficJam()) {
						mTraffics = TrafficRequest.getTrafficJam();
						if (mTraffics == null || mTraffics.length == 0) {
							isSoundJam = false;
							mHandler.post(new Runnable() {
								@Override
								public void run() {
									mButtonMap
											.setBackgroundResource(R.drawable.main_btn_map);
								}
							});

						} else {
							if (!isSoundJam) {
								// If a sound played less than 5000 ms ago, the thread sleeps a
								// full 5000 ms first; a police sound at t=0 and a jam at t=2000
								// delay the jam sound to about t=7000.
								if (System.currentTimeMillis()
										- mLastSoundTime < 5000) {
									try {
										Thread.sleep(5000);
									} catch (InterruptedException e) {
									}
								}
								isSoundJam = true;
								mLastSoundTime = System.currentTimeMillis();
								mSoundManager.playSound(TRAFFIC_JAM);
							}
							// The jam image keeps the police marker if a police alert is active.
							mHandler.post(new Runnable() {
								@Override
								public void run() {
									mButtonMap
											.setBackgroundResource(isSoundPolice ? R.drawable.main_btn_car_police : R.drawable.main_btn_car);
								}
							});
						}
					}

					// Police results are handled after jams, so when both appear in one response
					// the police sound waits 5000 ms after the jam sound.
					if (mPolice != TrafficRequest.getPolice()) {
						mPolice = TrafficRequest.getPolice();
						if (mPolice == null || mPolice.length == 0) {
							isSoundPolice = false;
							mHandler.post(new Runnable() {
								@Override
								public void run() {
									// Falls back to the jam image if jams are still active,
									// otherwise to the plain map image.
									mButtonMap
											.setBackgroundResource(isSoundJam ? R.drawable.main_btn_car : R.drawable.main_btn_map);
								}
							});

						} else {
							if (!isSoundPolice) {
								if (System.currentTimeMillis()
										- mLastSoundTime < 5000) {
									try {
										Thread.sleep(5000);
									} catch (InterruptedException e) {
									}
								}
								isSoundPolice = true;
								mSoundManager.playSound(POLICE);
								mLastSoundTime = System.currentTimeMillis();
							}

							mHandler.post(new Runnable() {
								@Override
								public void run() {
									if (isSoundJam) {
										mButtonMap
												.setBackgroundResource(R.drawable.main_btn_car_police);
									} else {
										mButtonMap
												.setBackgroundResource(R.drawable.main_btn_police);
									}
								}
							});
						}
					}

				}
			}).start();
		}
	}
}
