package com.umeng.analytics;

import android.content.Context;
import android.os.SystemClock;
import android.util.Log;

/**
 * Stand-in for Umeng's analytics SDK (com.umeng.analytics.MobclickAgent), which no registry serves.
 * It only records each screen's session locally: which screen was resumed and how long it stayed,
 * written to the log instead of being sent anywhere.
 */
public class MobclickAgent {
	private static final String TAG = "MobclickAgent";
	private static long resumedAt;

	public static void onResume(Context context) {
		resumedAt = SystemClock.elapsedRealtime();
		Log.d(TAG, "session start: " + context.getClass().getSimpleName());
	}

	public static void onPause(Context context) {
		Log.d(TAG, "session end: " + context.getClass().getSimpleName() + " after "
				+ (SystemClock.elapsedRealtime() - resumedAt) + " ms");
	}
}
