/*
 * Wraps a SoundPool of up to four streams on the music stream and maps caller indexes to loaded
 * sample ids. initSounds must run before addSound. A sound must be added under an index before any
 * play call uses it, or the map lookup returns null and fails when it is unboxed.
 */
package com.pririria.app.DrivingLogger.api.detector;

import android.content.Context;
import android.media.AudioManager;
import android.media.SoundPool;

import java.util.HashMap;

public class SoundManager {
	public void initSounds(Context theContext) {
		mContext = theContext;
		mSoundPool = new SoundPool(4, AudioManager.STREAM_MUSIC, 0);
		mSoundPoolMap = new HashMap<Integer, Integer>();
		mAudioManager = (AudioManager) mContext
				.getSystemService(Context.AUDIO_SERVICE);
	}

	public void addSound(int index, int soundID) {
		// Any earlier sample stored under the same index is replaced in the map.
		mSoundPoolMap.put(index, mSoundPool.load(mContext, soundID, 1));
	}

	public void playSound(int index) {
		int streamVolume = mAudioManager
				.getStreamVolume(AudioManager.STREAM_MUSIC);
		// Plays at priority 1 with no repeat and normal rate.
		mSoundPool.play(mSoundPoolMap.get(index), streamVolume, streamVolume,
				1, 0, 1f);
	}

	/**
	 * 
	 * @param index
	 * @param streamVolumeRate
	 * @param playTimes
	 *            播放重複次數，假如沒有重複播放就是寫1.
	 */
	public void playSound(int index, double streamVolumeRate, int playTimes) {
		// SoundPool takes 0..1, so the stream level is scaled by its maximum first.
		float streamVolume = (float) (mAudioManager
				.getStreamVolume(AudioManager.STREAM_MUSIC) * streamVolumeRate
				/ mAudioManager.getStreamMaxVolume(AudioManager.STREAM_MUSIC));
		// The loop count is playTimes minus 1, so 1 plays once and 3 plays three times. A level of
		// 10 out of 15 at rate 0.6 gives a volume of 0.4.
		mSoundPool.play(mSoundPoolMap.get(index), streamVolume, streamVolume,
				1, playTimes - 1, 1f);
	}

	public void playLoopedSound(int index) {
		int streamVolume = mAudioManager
				.getStreamVolume(AudioManager.STREAM_MUSIC);
		// A loop count of -1 repeats until the stream is stopped.
		mSoundPool.play(mSoundPoolMap.get(index), streamVolume, streamVolume,
				1, -1, 1f);
	}

	private HashMap<Integer, Integer> mSoundPoolMap;
	private AudioManager mAudioManager;
	private Context mContext;
	private SoundPool mSoundPool;
}
