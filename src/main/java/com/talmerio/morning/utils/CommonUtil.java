/*
 * Gathers app-wide helpers, reached through getInstance() or as static methods: date strings via
 * SimpleDateFormat, dp/sp/px conversion, dialogs and toasts, system queries, and bitmap loading
 * and circular cropping. The only shared state is progressDialog on the single instance.
 * createProgressDialog and dismissProgressDialog therefore work together through that instance
 * and, as dialogs require, on the UI thread. The time helpers use the device's default time zone
 * and locale.
 */
package com.talmerio.morning.utils;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.KeyguardManager;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.os.Environment;
import android.os.Handler;
import android.os.Looper;
import android.os.PowerManager;
import android.util.Log;
import android.view.View;
import android.widget.ImageView;
import android.widget.Toast;

import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.listener.SimpleImageLoadingListener;
import com.talmerio.morning.mode.AlarmClockTable;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;

/**
 * 公共工具类：时间字符串、单位换算、对话框、图片等
 */
public class CommonUtil {
	private static CommonUtil commonUtil;
	private ProgressDialog progressDialog;

	/**
	 * Created lazily on the first call; every caller then shares the same instance and so the same
	 * progressDialog.
	 */
	public static CommonUtil getInstance() {
		if (commonUtil == null) {
			commonUtil = new CommonUtil();
		}
		return commonUtil;
	}

	// ---------- 时间 ----------
	private static String format(long time, String pattern) {
		// A new formatter on each call, using the default locale and time zone.
		return new SimpleDateFormat(pattern).format(new Date(time));
	}

	/**
	 * Shared by both string-to-millis methods; a ParseException is logged and returned as 0.
	 */
	private static long parse(String str, String pattern) {
		try {
			return new SimpleDateFormat(pattern).parse(str).getTime();
		} catch (ParseException e) {
			e.printStackTrace();
			return 0;
		}
	}

	/** yyyy-MM-dd */
	public String timeMillisToString(long time) {
		return format(time, "yyyy-MM-dd");
	}

	/** yyyy-MM-dd HH:mm:ss */
	public String timeMillisToStringAll(long time) {
		return format(time, "yyyy-MM-dd HH:mm:ss");
	}

	/** HH:mm */
	public String timeMillisToStringJustTime(long time) {
		return format(time, "HH:mm");
	}

	/** "yyyy-MM-dd HH:mm:ss" 转毫秒，格式不对时为0 */
	public long StringToTimeMillis(String str) {
		return parse(str, "yyyy-MM-dd HH:mm:ss");
	}

	/** "HH:mm" 转毫秒（1970-01-01 当天的时刻） */
	public long StringTotimeMillisJustTime(String str) {
		// The clock time is parsed in the default time zone on 1970-01-01. Example: in UTC+8,
		// "08:00" gives 0 and "00:00" gives -28800000.
		return parse(str, "HH:mm");
	}

	/** Calendar 的星期编号（1=周日 … 7=周六）转名称，其他值为空串 */
	public String getWeek(String week) {
		String[] names = { "周日", "周一", "周二", "周三", "周四", "周五", "周六" };
		try {
			// Example: " 7 " trims to 7 and gives names[6], 周六; "0", "8" or non-numeric text give
			// "".
			int i = Integer.parseInt(week.trim());
			return i >= 1 && i <= 7 ? names[i - 1] : "";
		} catch (NumberFormatException e) {
			return "";
		}
	}

	// ---------- 尺寸 ----------
	public int dp2px(Context context, float dpValue) {
		// Adding 0.5 before the int cast rounds positive results to the nearest pixel. Example: 10
		// dp at density 2.75 is 27.5, plus 0.5 gives 28.
		return (int) (dpValue * context.getResources().getDisplayMetrics().density + 0.5f);
	}

	public int px2dp(Context context, float pxValue) {
		return (int) (pxValue / context.getResources().getDisplayMetrics().density + 0.5f);
	}

	public int sp2px(Context context, float spValue) {
		return (int) (spValue * context.getResources().getDisplayMetrics().scaledDensity + 0.5f);
	}

	public int px2sp(Context context, float pxValue) {
		return (int) (pxValue / context.getResources().getDisplayMetrics().scaledDensity + 0.5f);
	}

	public int getScreenWidth(Context context) {
		return context.getResources().getDisplayMetrics().widthPixels;
	}

	public int getScreenHeight(Context context) {
		return context.getResources().getDisplayMetrics().heightPixels;
	}

	// ---------- 界面 ----------
	/** 重新启动当前Activity */
	public void reload(Activity activity) {
		// Reusing the launching intent gives the new instance the same action and extras.
		Intent intent = activity.getIntent();
		intent.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
		// Calling overridePendingTransition(0, 0) both around finish and before startActivity,
		// together with NO_ANIMATION, suppresses both the exit and enter animations.
		activity.overridePendingTransition(0, 0);
		activity.finish();
		activity.overridePendingTransition(0, 0);
		activity.startActivity(intent);
	}

	public void createProgressDialog(Context context) {
		// Dismisses any earlier dialog first, so the field tracks at most one shown dialog.
		dismissProgressDialog();
		progressDialog = new ProgressDialog(context);
		progressDialog.setMessage("加载中...");
		progressDialog.setCanceledOnTouchOutside(false);
		progressDialog.show();
	}

	public void dismissProgressDialog() {
		if (progressDialog != null && progressDialog.isShowing()) {
			progressDialog.dismiss();
		}
		// The field is cleared even when the dialog was not showing, so a later create always
		// starts fresh.
		progressDialog = null;
	}

	/** 提示用户允许本应用在该手机上自启动、后台常驻 */
	public void createTipDialog(Context context, String phoneName) {
		new AlertDialog.Builder(context)
				.setTitle("提示")
				.setMessage("为保证闹钟准时响铃，请在" + phoneName
						+ "的设置中允许Morning自启动并保持后台运行。")
				.setPositiveButton("知道了", null)
				.show();
	}

	public String getPhoneName() {
		return android.os.Build.MANUFACTURER + " " + android.os.Build.MODEL;
	}

	public static void showToast(final Context context, final String msg) {
		// Toasts need a Looper thread; off the main thread the call is posted to the main looper
		// and appears once that runs.
		if (Looper.myLooper() == Looper.getMainLooper()) {
			Toast.makeText(context, msg, Toast.LENGTH_SHORT).show();
		} else {
			new Handler(Looper.getMainLooper()).post(new Runnable() {
				@Override
				public void run() {
					Toast.makeText(context, msg, Toast.LENGTH_SHORT).show();
				}
			});
		}
	}

	// ---------- 系统 ----------
	/** 是否允许开机自启动（开机广播权限已授予） */
	public boolean isMyAppAutoRunEnable(Context context) {
		// RECEIVE_BOOT_COMPLETED is an install-time permission, granted whenever the manifest
		// declares it, so the result follows the manifest.
		return context.getPackageManager().checkPermission(
				"android.permission.RECEIVE_BOOT_COMPLETED",
				context.getPackageName()) == PackageManager.PERMISSION_GRANTED;
	}

	public String getVersionName(Context context) {
		try {
			return context.getPackageManager().getPackageInfo(
					context.getPackageName(), 0).versionName;
		} catch (PackageManager.NameNotFoundException e) {
			e.printStackTrace();
			// An empty string stands for a failed package lookup.
			return "";
		}
	}

	/** 点亮屏幕并解除锁屏 */
	@SuppressWarnings("deprecation")
	public void wakeUpAndUnlock(Context context) {
		KeyguardManager km = (KeyguardManager) context
				.getSystemService(Context.KEYGUARD_SERVICE);
		// The KeyguardLock is not stored, so nothing here re-enables the keyguard later.
		km.newKeyguardLock("unLock").disableKeyguard();
		PowerManager pm = (PowerManager) context
				.getSystemService(Context.POWER_SERVICE);
		PowerManager.WakeLock wl = pm.newWakeLock(PowerManager.ACQUIRE_CAUSES_WAKEUP
				| PowerManager.SCREEN_BRIGHT_WAKE_LOCK, "morning:bright");
		// ACQUIRE_CAUSES_WAKEUP turns the screen on at acquire; releasing at once means the lock
		// only triggers the wake-up and does not hold the screen on.
		wl.acquire();
		wl.release();
	}

	/** 闹钟记录转成字符串并打印 */
	public String ACT2String(AlarmClockTable act) {
		// Each field goes into one line, with time formatted as yyyy-MM-dd HH:mm:ss; the line is
		// logged at debug level under "tag" and also returned.
		String s = "AlarmClockTable{id=" + act.getId() + ", name=" + act.getName()
				+ ", time=" + timeMillisToStringAll(act.getTime()) + ", repeat="
				+ act.getRepeat() + ", enable=" + act.isEnable() + ", shake="
				+ act.isShake() + ", unlock=" + act.getUnlock() + ", ringname="
				+ act.getRingname() + ", ringpath=" + act.getRingpath() + "}";
		Log.d("tag", s);
		return s;
	}

	// ---------- 文件 ----------
	public static boolean existFile(String path) {
		return new File(path).exists();
	}

	public static boolean sdCardIsAvailable() {
		return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
	}

	// ---------- 图片 ----------
	public static Bitmap getImageFromAssetsFile(Context context, String fileName) {
		try {
			// Returns null if the asset cannot be opened, and decodeStream also yields null for
			// data it cannot decode.
			InputStream is = context.getResources().getAssets().open(fileName);
			Bitmap bitmap = BitmapFactory.decodeStream(is);
			is.close();
			return bitmap;
		} catch (IOException e) {
			e.printStackTrace();
			return null;
		}
	}

	/** 裁成居中的圆形图片 */
	public static Bitmap getCircleBitmap(Bitmap bitmap) {
		// The output is a square with the shorter side's length, so the circle fits exactly.
		int size = Math.min(bitmap.getWidth(), bitmap.getHeight());
		Bitmap output = Bitmap.createBitmap(size, size, Bitmap.Config.ARGB_8888);
		Canvas canvas = new Canvas(output);
		Paint paint = new Paint();
		paint.setAntiAlias(true);
		// The circle has to be drawn before SRC_IN is set, because SRC_IN keeps source pixels only
		// where the circle already is. Example: a 200×100 bitmap gives size 100 and is drawn at
		// (-50, 0), so its centre sits on the circle's centre.
		canvas.drawCircle(size / 2f, size / 2f, size / 2f, paint);
		paint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.SRC_IN));
		canvas.drawBitmap(bitmap, (size - bitmap.getWidth()) / 2f,
				(size - bitmap.getHeight()) / 2f, paint);
		return output;
	}

	/** 通过ImageLoader加载网络图片并显示为圆形 */
	public static void getCircleImage(String url, ImageView imageView) {
		ImageLoader.getInstance().displayImage(url, imageView,
				new SimpleImageLoadingListener() {
					@Override
					public void onLoadingComplete(String imageUri, View view,
							Bitmap loadedImage) {
						// Replaces the bitmap shown by the loader with its circular crop; when the
						// result is null the view keeps whatever the loader set.
						if (loadedImage != null) {
							((ImageView) view).setImageBitmap(getCircleBitmap(loadedImage));
						}
					}
				});
	}
}
