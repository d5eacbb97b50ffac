/*
 * Polls the GPS through Worker on a fixed interval, fetches nearby speed traps on a background
 * thread, picks the trap ahead and reports it to a DetectorListener. Each process() call reads the
 * latest fix and may start sendRequest. It then updates candidate weights through calcTraps,
 * calcTrap and setTrapWeight, derives a state in getStatus, and lets setEvent fire the callbacks.
 * The traps map is shared: the fetch thread adds entries while the polling thread reads and prunes
 * them. A trap becomes the reported one only after its weight reaches MAX_WEIGHT, and it is
 * dropped when its weight decays to MIN_WEIGHT.
 */
package com.pririria.app.DrivingLogger.api.detector;

import android.os.Handler;
import android.util.Log;

import com.pririria.app.DrivingLogger.api.request.HxRadar;
import com.pririria.app.DrivingLogger.api.request.TrafficRequest;
import com.pririria.location.HxLocationManager;
import com.pririria.location.IntLocation;
import com.pririria.util.worker.Worker;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Iterator;
import java.util.concurrent.ConcurrentHashMap;

public class Detector extends Worker {
	/**
	 * Lateral offset in metres that calcTrap turns into the angular cone in which a trap counts as
	 * ahead.
	 */
	private static final float ROAD_WIDTH = 30f;
	/** 單位是度 */
	private static final int MIN_BEARING = 35;
	/** 移除距離多少公尺 */
	private static final int REMOVE_DISTANCE = 5000;
	/** 建構式 */
	public Detector(long waittime, HxLocationManager locationManager) {
		mLocationManager = locationManager;
		// The wait time becomes the Worker polling period.
		setInterval(waittime);
	}

	@Override
	public void process() {
		IntLocation loc = mLocationManager.getGpsLocation();
		// This is an identity check: if the manager hands back the same location object, nothing
		// is recomputed or reported.
		if (mLastLocation == loc)
			return;
		mLastLocation = loc;
		// If the try block throws, the state stays -1; setEvent then raises no warning but still
		// marks GPS as on.
		int _state = -1;
		if (loc != null) {
			try {
				sendRequest(loc);
				// Trap matching needs a heading, so without a bearing the weights are left
				// unchanged.
				if (loc.hasBearing()) {
					// Keep the current candidate while it still passes calcTrap; otherwise search
					// every trap for the nearest match.
					if (mThisTempTrap == null || traps.isEmpty()
							|| !calcTrap(loc, traps.get(mThisTempTrap))) {
						setTrapWeight(calcTraps(loc));
					} else {
						setTrapWeight(traps.get(mThisTempTrap));
					}
				}
				// Converts m/s to km/h, so 10 m/s gives 36.
				mSpeed = (int) (loc.getSpeed() * 3.6);
				_state = getStatus();
			} catch (Exception e) {
				Log.d("Exception11", e.toString());
			}

		} else {
			mSpeed = 0;
			_state = Constant.NO_GPS;
		}
		if (mListener != null)
			setEvent(_state);
	}

	/**
	 * With the defaults 1000 and 300, a trap at 250 m gives SECOND_WARNING, 600 m gives
	 * FIRST_WARNING and 1200 m gives NORMAL. With no trap, clearing mLastTrap lets setEvent warn
	 * again later.
	 */
	private int getStatus() {
		TrapData td = getTrap();
		int state = Constant.NORMAL;
		if (td != null) {
			if (td.distance < mSecondDistance) {
				state = Constant.SECOND_WARNING;
			} else if (td.distance < mFirstDistance) {
				state = Constant.FIRST_WARNING;
			}
		} else {
			mLastTrap = "";
		}
		return state;
	}

	/**
	 * Runs at most one fetch at a time, and only before any fetch has finished or after moving
	 * more than mFirstDistance from the last fetch point. The loop makes up to four attempts, then
	 * records the location and clears isSend whether or not any attempt succeeded.
	 */
	private void sendRequest(final IntLocation loc) {
		if (!isSend
				&& (mLastGetResultLocation == null || (mLastGetResultLocation != null && mLastGetResultLocation
						.distanceTo(loc) > mFirstDistance))) {
			isSend = true;
			new Thread(new Runnable() {
				@Override
				public void run() {
					int count = 0;
					while (!requestData(loc) && count < 3) {
						count++;
					}
					mLastGetResultLocation = loc;
					isSend = false;
				}
			}).start();
		}
	}

	/**
	 * Adds each returned radar whose key is new and whose distance is under three times
	 * mFirstDistance. Existing entries are not replaced, so their weights persist. It returns
	 * false only on a null response, which drives the retry loop.
	 */
	private boolean requestData(IntLocation location) {
		// 3km, 1500m
		HxRadar[] temp = TrafficRequest.requestAll(location.getLatitude(),
				location.getLongitude(), 3000, 1500, mFirstDistance * 3);
		if (temp != null) {
			for (int i = 0; i < temp.length; i++) {
				TrapData trapData = new TrapData();
				trapData.setHxRadar(temp[i]);
				if (!traps.containsKey(trapData.getKey())
						&& trapData.distance < mFirstDistance * 3) {
					traps.put(trapData.getKey(), trapData);
				}
			}
			return true;
		} else {
			return false;
		}
	}

	private void setEvent(int state) {
		int tempDistance = -1;
		// Because && binds tighter than ||, warnings fire when the state changes, or when a
		// different trap is current and more than 5 s have passed since the last warning.
		if (getTrap() != null
				&& (mState != state || !mLastTrap.equals(getTrap().getKey())
						&& (System.currentTimeMillis() - mWarnTrapTime) > 5000)) {
			mState = state;
			if (state > Constant.NORMAL) {
				mLastTrap = getTrap().getKey();
				mListener.onDetectTrip(getTrap().speedlimit);
				mWarnTrapTime = System.currentTimeMillis();
				switch (state) {
				case Constant.FIRST_WARNING:
					mListener.onFirstWarning();
					break;
				case Constant.SECOND_WARNING:
					mListener.onSecondWarning();
					break;
				}
			}
		}
		// The distance is reported as -1 whenever no warning is active.
		if (state > Constant.NORMAL) {
			tempDistance = (int) getTrap().distance;
		}
		// GPS callbacks fire only on transitions, not on every poll.
		if (state == Constant.NO_GPS) {
			if (mIsGpsOn) {
				mIsGpsOn = false;
				mListener.onGpsStateChange(mIsGpsOn);
			}
		} else {
			if (!mIsGpsOn) {
				mIsGpsOn = true;
				mListener.onGpsStateChange(mIsGpsOn);
			}
		}
		// The distance callback fires only on change, while speed is reported on every call.
		if (tempDistance != mDistance) {
			mDistance = tempDistance;
			mListener.onDestanceUpdated(mDistance);
		}
		mListener.onSpeedChenge(mSpeed);

		// Speeding means more than 5 km/h over the limit during a warning; with a limit of 60, 66
		// counts. The first three consecutive calls only count. From the fourth call on, true
		// fires at most once per 7 s and resets the count. Any other call resets the count and
		// sends false.
		if (state > Constant.NORMAL && mSpeed > getTrap().speedlimit + 5) {
			if (mWarnOverSpeedTimes > 2) {
				if (System.currentTimeMillis() - mWarnOverSpeedTime > 7000) {
					mWarnOverSpeedTime = System.currentTimeMillis();
					mListener.onHypervelocity(true);
					mWarnOverSpeedTimes = 0;
				}
			} else {
				mWarnOverSpeedTimes++;
			}
		} else {
			mWarnOverSpeedTimes = 0;
			mListener.onHypervelocity(false);
		}
	}

	/**
	 * Returns the nearest trap within 1500 m that passes calcTrap. Traps beyond REMOVE_DISTANCE
	 * are removed only after iterating, so the map is not modified mid-loop.
	 */
	private TrapData calcTraps(IntLocation loc) {
		if (!traps.isEmpty()) {
			Collection<TrapData> collection = traps.values();
			Iterator<TrapData> iterator = collection.iterator();
			TrapData tempTrap = null;
			// Starting at 1500 means traps at 1500 m or more are never chosen, even if they pass
			// calcTrap.
			double minDistance = 1500;
			ArrayList<String> removeList = new ArrayList<String>();
			while (iterator.hasNext()) {
				TrapData temp = iterator.next();
				if (calcTrap(loc, temp)) {
					if (temp.distance < minDistance) {
						minDistance = temp.distance;
						tempTrap = temp;
					}
				}
				// calcTrap has just refreshed temp.distance, so pruning uses the current distance.
				if (temp.distance > REMOVE_DISTANCE) {
					removeList.add(temp.getKey());
				}
			}
			for (int i = 0; i < removeList.size(); i++) {
				traps.remove(removeList.get(i));
			}
			return tempTrap;
		}
		return null;
	}

	/**
	 * Stores the current distance on the trap, then requires that it has no direction (-1) or
	 * faces within MIN_BEARING of the heading at 150 to 2000 m by default. The trap must also lie
	 * in the cone ahead.
	 */
	private boolean calcTrap(IntLocation loc, TrapData temp) {
		boolean isKeep = true;
		int distance = (int) loc.distanceTo(temp.getLocation());
		temp.distance = distance;
		if (temp.direction == -1
				|| (calcAngle(temp.direction, loc.getBearing()) <= MIN_BEARING && distance <= mFirstDistance * 2 && distance >= mSecondDistance / 2)) {
			// Adding 360 and taking the remainder maps a negative bearing into 0..360.
			float locTrapAzimuth = (loc.bearingTo(temp.getLocation()) + 360) % 360;
			float locTrapAngle = calcAngle(loc.getBearing(), locTrapAzimuth);
			// The cone is asin(ROAD_WIDTH/distance) converted to degrees and doubled; at 300 m,
			// asin(0.1) is about 0.1002 rad, which gives about 11.5 degrees. Below 30 m the asin
			// gives NaN, so the trap is rejected.
			if (!(locTrapAngle < 85 && locTrapAngle < Math
					.asin(ROAD_WIDTH / distance) / (Math.PI) * 360)) {
				isKeep = false;
			}
		} else {
			isKeep = false;
		}
		return isKeep;
	}

	/**
	 * The found trap gains 1 and a different previous candidate loses 1; that candidate also loses
	 * 1 when nothing is found. For example, trap A found three times goes to weights 1, 2, 3 and
	 * becomes mThisTrap; missed three times, it goes 2, 1, 0 and is cleared.
	 */
	private void setTrapWeight(TrapData tempTrap) {
		if (!traps.isEmpty()) {
			if (tempTrap != null) {
				tempTrap.addWeight(1);
				if (mThisTempTrap == null) {
					mThisTempTrap = tempTrap.getKey();
				}
				if (!mThisTempTrap.equals(tempTrap.getKey())) {
					traps.get(mThisTempTrap).subWieght(1);
				}
			} else {
				if (mThisTempTrap != null) {
					traps.get(mThisTempTrap).subWieght(1);
				}
			}
			if (tempTrap != null && tempTrap.getWeight() == TrapData.MAX_WEIGHT) {
				mThisTempTrap = tempTrap.getKey();
				mThisTrap = mThisTempTrap;
			}
			if (mThisTempTrap != null
					&& traps.get(mThisTempTrap).getWeight() == TrapData.MIN_WEIGHT) {
				mThisTempTrap = null;
				mThisTrap = null;
			}
		}
	}

	/**
	 * Gives the smallest difference between headings, so 350 and 10 give 20.
	 */
	private float calcAngle(float angle1, float angle2) {
		float t = Math.abs(angle1 - angle2);
		return Math.min(360 - t, t);
	}

	public void setListener(DetectorListener listener) {
		mListener = listener;
	}

	/**
	 * The trap is looked up by key on each call, so this returns null once the trap has been
	 * pruned.
	 */
	public TrapData getTrap() {
		if (mThisTrap != null && !traps.isEmpty())
			return traps.get(mThisTrap);
		return null;
	}

	/**
	 * Last state that passed setEvent's warning check.
	 */
	private int mState = 0;
	private boolean mIsGpsOn = false;
	private volatile int mSpeed;
	private long mWarnTrapTime = 0;
	private long mWarnOverSpeedTime = 0;
	/**
	 * Counts consecutive speeding calls toward the over-speed alarm.
	 */
	private int mWarnOverSpeedTimes = 0;
	private DetectorListener mListener;
	private HxLocationManager mLocationManager = null;
	/**
	 * Where the last fetch finished; sendRequest measures movement from here.
	 */
	private IntLocation mLastGetResultLocation = null;
	/**
	 * Key of the reported trap, set only when its weight reaches MAX_WEIGHT.
	 */
	private String mThisTrap = null;
	/**
	 * Key of the candidate whose weight is being built up or decayed.
	 */
	private String mThisTempTrap = null;
	private volatile int mDistance = -1;
	/**
	 * Key of the last trap warned about.
	 */
	private String mLastTrap;
	private IntLocation mLastLocation = null;

	final Handler mHandler = new Handler();

	// The fetch thread adds traps while the polling thread reads and removes them.
	private ConcurrentHashMap<String, TrapData> traps = new ConcurrentHashMap<String, TrapData>();
	/**
	 * Warning thresholds in metres, also used to size the fetch and the acceptance range.
	 */
	public int mFirstDistance = 1000;
	public int mSecondDistance = 300;
	/**
	 * Set by the polling thread and cleared by the fetch thread.
	 */
	private volatile boolean isSend = false;
}
