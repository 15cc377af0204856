/*
 * Holds app-wide constants (a boot intent action, service class names, command codes and download
 * status codes) and gives typed read and write access to one private SharedPreferences file named
 * by USER_INFO. getAppConfig builds a single shared instance on first use and keeps the Context
 * from that call. Every saveValue and get*Value method then uses that Context to open the same
 * file. Each save commits before returning. Each getter without a default argument falls back to a
 * fixed value chosen per type.
 */
package com.talmerio.morning.utils;

import android.content.Context;
import android.content.SharedPreferences;

public class AppConfig {
	public static final String ACTION_BOOT_COMPLETED = "android.intent.action.BOOT_COMPLETED";
	public static final String USER_INFO = "userInfo";
	public static final String KEEP_RUNNING_SERVICE_NAME = "com.talmerio.morning.receiver.KeepRunningService";
	public static final String DOWNLOAD_SERVICE_NAME = "com.talmerio.morning.receiver.DownLoadRingService";
	/** The manifest's signature permission that the services' command broadcasts need. */
	public static final String COMMAND_PERMISSION = "com.talmerio.morning.permission.COMMAND";
	/**
	 * CMD_STOP_SERVICE_RUNNING and CMD_STOP_DOWNLOAD share the value -1, so the number alone does
	 * not tell the two commands apart.
	 */
	public static final int CMD_SET_ISRUNNING_TRUE = 1;
	public static final int CMD_STOP_SERVICE_RUNNING = -1;
	public static final int CMD_STOP_DOWNLOAD = -1;
	public static final int CMD_DOWNLOAD_ADD = 2;
	public static final int DOWNLOAD_FINISH = 0;
	public static final int DOWNLOAD_UPDATE = 1;
	/**
	 * These are process-wide mutable flags, not stored preferences, so they start as false again
	 * whenever the process restarts.
	 */
	public static boolean isAddSuccess = false;
	public static boolean isRunning = false;
	private static AppConfig appConfig;
	private Context mContext;

	/**
	 * Creates the instance lazily without locking. Only the Context from the first call is stored;
	 * later arguments are ignored.
	 */
	public static AppConfig getAppConfig(Context context) {
		if (appConfig == null) {
			appConfig = new AppConfig();
			appConfig.mContext = context;
		}
		return appConfig;
	}

	/**
	 * All overloads write into one key space, so reading a key back through another type's getter
	 * throws ClassCastException. commit writes to disk before returning, so a getter called right
	 * after sees the new value.
	 */
	public void saveValue(String key, int value) {
		SharedPreferences.Editor editor = mContext.getSharedPreferences(
				USER_INFO, Context.MODE_PRIVATE).edit();
		editor.putInt(key, value);
		editor.commit();
	}

	public void saveValue(String key, boolean value) {
		SharedPreferences.Editor editor = mContext.getSharedPreferences(
				USER_INFO, Context.MODE_PRIVATE).edit();
		editor.putBoolean(key, value);
		editor.commit();
	}

	public void saveValue(String key, String value) {
		SharedPreferences.Editor editor = mContext.getSharedPreferences(
				USER_INFO, Context.MODE_PRIVATE).edit();
		editor.putString(key, value);
		editor.commit();
	}

	public void saveValue(String key, long value) {
		SharedPreferences.Editor editor = mContext.getSharedPreferences(
				USER_INFO, Context.MODE_PRIVATE).edit();
		editor.putLong(key, value);
		editor.commit();
	}

	/**
	 * Unlike the other one-argument getters, a missing key yields true here.
	 */
	public boolean getBooleanValue(String key) {
		SharedPreferences sp = mContext.getSharedPreferences(USER_INFO,
				Context.MODE_PRIVATE);
		return sp.getBoolean(key, true);
	}

	public boolean getBooleanValue(String key, boolean defaultValue) {
		SharedPreferences sp = mContext.getSharedPreferences(USER_INFO,
				Context.MODE_PRIVATE);
		return sp.getBoolean(key, defaultValue);
	}

	public int getIntValue(String key) {
		SharedPreferences sp = mContext.getSharedPreferences(USER_INFO,
				Context.MODE_PRIVATE);
		return sp.getInt(key, 0);
	}

	public int getIntValue(String key, int defaultValue) {
		SharedPreferences sp = mContext.getSharedPreferences(USER_INFO,
				Context.MODE_PRIVATE);
		return sp.getInt(key, defaultValue);
	}

	public String getStringValue(String key) {
		return mContext.getSharedPreferences(USER_INFO, Context.MODE_PRIVATE)
				.getString(key, "");
	}

	public String getStringValue(String key, String defaultValue) {
		SharedPreferences sp = mContext.getSharedPreferences(USER_INFO,
				Context.MODE_PRIVATE);
		return sp.getString(key, defaultValue);
	}

	public long getLongValue(String key, long defvalue) {
		SharedPreferences sp = mContext.getSharedPreferences(USER_INFO,
				Context.MODE_PRIVATE);
		return sp.getLong(key, defvalue);
	}

	/**
	 * A missing key yields -1, so -1 can only mean "not stored" if it is never saved as a real
	 * value.
	 */
	public long getLongValue(String key) {
		return mContext.getSharedPreferences(USER_INFO, Context.MODE_PRIVATE)
				.getLong(key, -1);
	}
}
