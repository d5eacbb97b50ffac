/*
 * Reads and writes the app's settings and saved login in one private SharedPreferences file,
 * reopening it from the given Context in every static method, so the class itself keeps no state.
 * Each getter returns a fixed default when its key is absent. Each save method writes each key
 * with its own edit and synchronous commit, so values land one key at a time.
 */
package com.pririria.app.DrivingLogger.api;

import android.content.Context;
import android.content.SharedPreferences;

public class MyPreference {
	/**
	 * Every method opens the file by this name, so renaming it makes all getters fall back to
	 * their defaults for existing installs.
	 */
	public static final String NAME = "DLSetting";
	
	public static final String USER_NAME = "UserName";
	public static final String USER_PASS = "UserPass";
	public static final String PID = "Pid";
	public static final String ISAGREE = "Agree";
	
	public static final String SETTING_QUALITY = "Quality";
	public static final String SETTING_CAPACITY = "Capacity";
	public static final String SETTING_CAPACITY_SIZE = "CapacitySize";
	public static final String SETTING_AUTOUPLOAD = "AutoUpload";
	public static final String SETTING_ENCODER = "Encoder";
	
	public static final String SETTING_MODE = "Mode";
	public static final String SETTING_TIMES = "Times";
	
	public static final String SETTING_OVERSPEED = "OverSpeed";
	
	/**
	 * Stays false until saveIsAgree stores true.
	 */
	public static boolean getIsAgree(Context context) {
		SharedPreferences settings = context.getSharedPreferences (NAME, Context.MODE_PRIVATE);
		
		return settings.getBoolean(ISAGREE, false);
	}
	
	public static String getUserName(Context context) {
		SharedPreferences settings = context.getSharedPreferences (NAME, Context.MODE_PRIVATE);
		
		// Gives null when no user has been saved; hasUser checks this together with the password.
		return settings.getString(USER_NAME, null);
	}
	
	public static String getUserPass(Context context) {
		SharedPreferences settings = context.getSharedPreferences (NAME, Context.MODE_PRIVATE);
		
		return settings.getString(USER_PASS, null);
	}

	public static int getQuality(Context context) {
		SharedPreferences settings = context.getSharedPreferences (NAME, Context.MODE_PRIVATE);
		
		return settings.getInt(SETTING_QUALITY, 0);
	}
	
	public static int getEncoder(Context context) {
		SharedPreferences settings = context.getSharedPreferences (NAME, Context.MODE_PRIVATE);
		
		return settings.getInt(SETTING_ENCODER, 0);
	}
	
	public static int getCapacity(Context context) {
		SharedPreferences settings = context.getSharedPreferences (NAME, Context.MODE_PRIVATE);
		
		return settings.getInt(SETTING_CAPACITY, 0);
	}
	
	public static int getCapacitySize(Context context) {
		SharedPreferences settings = context.getSharedPreferences (NAME, Context.MODE_PRIVATE);
		
		// Unlike the other int settings, which default to 0, this one defaults to
		// Integer.MAX_VALUE when nothing is saved.
		return settings.getInt(SETTING_CAPACITY_SIZE, Integer.MAX_VALUE);
	}
	
	public static boolean getAutoUpload(Context context) {
		SharedPreferences settings = context.getSharedPreferences (NAME, Context.MODE_PRIVATE);
		
		return settings.getBoolean(SETTING_AUTOUPLOAD, false);
	}
	
	/**
	 * The name is committed before the password, so hasUser turns true only after the second
	 * commit. Passing null for either one removes that key, because Editor.putString treats a null
	 * value as a remove.
	 */
	public static void saveUser(Context context, String userName, String userPass) {
		SharedPreferences settings = context.getSharedPreferences (NAME, Context.MODE_PRIVATE);
		
		settings.edit().putString(USER_NAME, userName).commit();
		settings.edit().putString(USER_PASS, userPass).commit();
	}
	
	public static boolean getMode(Context context) {
		SharedPreferences settings = context.getSharedPreferences (NAME, Context.MODE_PRIVATE);
		
		// Mode, Times and OverSpeed all default to true until saveCameraSettings writes them.
		return settings.getBoolean(SETTING_MODE, true);
	}
	
	public static boolean getTimes(Context context) {
		SharedPreferences settings = context.getSharedPreferences (NAME, Context.MODE_PRIVATE);
		
		return settings.getBoolean(SETTING_TIMES, true);
	}
	
	public static boolean getOverSpeed(Context context) {
		SharedPreferences settings = context.getSharedPreferences (NAME, Context.MODE_PRIVATE);
		
		return settings.getBoolean(SETTING_OVERSPEED, true);
	}
	
	/**
	 * The parameter names differ from the keys: carChecked is stored under Mode, photoChecked
	 * under Times and videoChecked under OverSpeed. Read them back with getMode, getTimes and
	 * getOverSpeed.
	 */
	public static void saveCameraSettings(Context context, boolean carChecked, boolean photoChecked, boolean videoChecked) {
		SharedPreferences settings = context.getSharedPreferences (NAME, Context.MODE_PRIVATE);
		
		settings.edit().putBoolean(SETTING_MODE, carChecked).commit();
		settings.edit().putBoolean(SETTING_TIMES, photoChecked).commit();
		settings.edit().putBoolean(SETTING_OVERSPEED, videoChecked).commit();
	}
	
	/**
	 * autoDeleteFile is stored under Capacity, fileSize under CapacitySize and isAuto under
	 * AutoUpload. These are five separate commits, so a failure part way leaves the earlier values
	 * written.
	 */
	public static void saveSettings(Context context, int recordQuality, int autoDeleteFile, int fileSize, boolean isAuto, int recordEncoder) {
		SharedPreferences settings = context.getSharedPreferences (NAME, Context.MODE_PRIVATE);
		
		settings.edit().putInt(SETTING_QUALITY, recordQuality).commit();
		settings.edit().putInt(SETTING_CAPACITY, autoDeleteFile).commit();
		settings.edit().putInt(SETTING_CAPACITY_SIZE, fileSize).commit();
		settings.edit().putInt(SETTING_ENCODER, recordEncoder).commit();
		settings.edit().putBoolean(SETTING_AUTOUPLOAD, isAuto).commit();
	}
	
	public static String getPid(Context context) {
		SharedPreferences settings = context.getSharedPreferences (NAME, Context.MODE_PRIVATE);
		
		return settings.getString(PID, null);
	}

	public static void savePid(Context context, String string) {
		SharedPreferences settings = context.getSharedPreferences (NAME, Context.MODE_PRIVATE);
		
		// A null string removes the Pid key, after which getPid returns null again.
		settings.edit().putString(PID, string).commit();
	}
	
	public static void saveIsAgree(Context context, boolean isAgree) {
		SharedPreferences settings = context.getSharedPreferences (NAME, Context.MODE_PRIVATE);
		
		settings.edit().putBoolean(ISAGREE, isAgree).commit();
	}
	
	public static boolean hasUser(Context context) {
		SharedPreferences settings = context.getSharedPreferences (NAME, Context.MODE_PRIVATE);
		
		// True only when both keys hold non-null strings. Clearing either one through saveUser
		// with null makes this false.
		return settings.getString(USER_NAME, null) != null && settings.getString(USER_PASS, null) != null;
	}
}
