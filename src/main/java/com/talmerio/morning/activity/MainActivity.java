/*
 * Runs the home screen. It applies the saved theme and picks a day look (bubbles on a themed
 * background) or a night look (stars on black, with a star image that drifts across the screen),
 * based on the current hour and a saved flag. It also shows today's date and weekday. An upward
 * swipe on the touch layer, or a tap on the clock, opens the time-curve screen. The settings row
 * is created if missing during onCreate and re-read in every onStart to show the saved time zone;
 * a zone returned by the time-zone screen is written back to that row before the activity restarts
 * itself.
 */
package com.talmerio.morning.activity;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.ActivityManager;
import android.content.ComponentName;
import android.content.Intent;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.media.AudioManager;
import android.os.Bundle;
import android.text.format.DateFormat;
import android.util.Log;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.Window;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.animation.AnimationSet;
import android.view.animation.AnimationUtils;
import android.view.animation.TranslateAnimation;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.j256.ormlite.dao.Dao;
import com.nostra13.universalimageloader.cache.disc.naming.Md5FileNameGenerator;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.ImageLoaderConfiguration;
import com.nostra13.universalimageloader.core.assist.QueueProcessingType;
import com.umeng.analytics.MobclickAgent;
import com.talmerio.morning.R;
import com.talmerio.morning.dbhelper.DBHelper;
import com.talmerio.morning.mode.SettingTable;
import com.talmerio.morning.utils.AppConfig;
import com.talmerio.morning.utils.CommonUtil;
import com.talmerio.morning.widget.BubbleView;
import com.talmerio.morning.widget.StarView;

import java.sql.SQLException;
import java.util.Arrays;
import java.util.Calendar;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

public class MainActivity extends Activity {

	private TextView timezone; // 时区

	private AnimationSet animationSet;
	private TranslateAnimation mTranslateAnimation;
	private AlphaAnimation mAlphaAnimation;
	/**
	 * True while the night look is shown; DayTheme toggles it, and the star animation's end
	 * listener reads it to decide whether to loop again.
	 */
	private Boolean isNight = false;

	private BubbleView bubble;
	private StarView star;
	private RelativeLayout mainlay;
	private ImageView star_img, alarmclock;

	/**
	 * Time in milliseconds of the last back press that showed the exit toast; zero means no press
	 * yet.
	 */
	private long exitTime = 0;

	private String mWeek, mDay;
	private TextView day, week;
	/**
	 * Hour of day (0 to 23) captured in iniwidget; getDayTime classifies it as day or night.
	 */
	private int hour;

	// 设置表重要操作
	private DBHelper dbhelper;
	private Dao<SettingTable, Integer> settingtable;
	private List<SettingTable> setting;
	/**
	 * The settings row this screen edits: the first row returned by the query, otherwise a fresh
	 * object; onActivityResult saves changes through settingtable.
	 */
	private SettingTable mSettingtable;

	/**
	 * Touch Y positions at press and release, compared to detect an upward swipe.
	 */
	private float startY, endY;

	/**
	 * Style resource id read from AppConfig (default Bule); iniwidget and DayTheme compare it to
	 * choose the background color.
	 */
	private int theme;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// The window feature must be requested before content is set, and setTheme must come
		// before setContentView so the layout inflates with that theme.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		theme = AppConfig.getAppConfig(MainActivity.this).getIntValue("theme",
				R.style.Bule);
		setTheme(theme);
		setContentView(R.layout.activity_main);
		// iniwidget reads theme to choose the background, so it must run after theme is assigned
		// above.
		iniwidget();
		initImageLoader();
		findViewById(R.id.v_touch).setOnTouchListener(
				new View.OnTouchListener() {

					@SuppressLint("ClickableViewAccessibility")
					@Override
					public boolean onTouch(View v, MotionEvent event) {
						switch (event.getAction()) {
						case MotionEvent.ACTION_DOWN:
							startY = event.getY();

							break;
						case MotionEvent.ACTION_MOVE:

							break;

						case MotionEvent.ACTION_UP:
						case MotionEvent.ACTION_CANCEL:// 释放、取消
							endY = event.getY();
							// Y grows downward, so a positive difference means the finger moved
							// up; e.g. down at 500 and up at 470 gives 30, which opens the screen,
							// while a tap gives 0 and does nothing.
							if (startY - endY > 20) {
								startActivity(new Intent(MainActivity.this,
										TimeCurveActivity.class));
								overridePendingTransition(
										R.anim.activity_open_in,
										R.anim.activity_open_out);
							}

							break;
						}

						// Returning true for every event keeps MOVE and UP events coming to this
						// view after DOWN.
						return true;
					}
				});

		// Runs inside onCreate, so a settings row is inserted here before onStart calls dbdata to
		// read it.
		iniDefaultSetting();
	}

	/**
	 * 初始化默认设置
	 * 
	 */

	private void iniDefaultSetting() {
		dbhelper = DBHelper.getInstance(MainActivity.this);
		AudioManager mAudioManager = (AudioManager) this
				.getSystemService(AUDIO_SERVICE);
		// The maximum volume is only logged; the current system-stream volume becomes the volume
		// of a newly created row.
		int max = mAudioManager
				.getStreamMaxVolume(AudioManager.STREAM_SYSTEM);
		Log.d("tag", "max=" + max);

		int current = mAudioManager.getStreamVolume(AudioManager.STREAM_SYSTEM);

		try {
			settingtable = dbhelper.getSettingDao();
			setting = settingtable.queryForAll();

		} catch (SQLException e) {
			e.printStackTrace();
		}
		mSettingtable = new SettingTable();
		// An existing first row is reused as is; otherwise a new row gets default strings for time
		// zone, ring count, ring length and interval, plus the current volume, and is inserted.
		if (setting.size() > 0) {
			mSettingtable = setting.get(0);

		} else {
			mSettingtable.setNowtime("中国时间");
			mSettingtable.setBellnumber("5次");
			mSettingtable.setBelltime("5分钟");
			mSettingtable.setSpacetime("5分钟");
			// 设置音量
			mSettingtable.setVolume(current);
			try {
				settingtable.create(mSettingtable);
			} catch (SQLException e) {
				e.printStackTrace();
			}
		}
	}

	private void iniwidget() {
		bubble = (BubbleView) findViewById(R.id.main_bubble);
		star = (StarView) findViewById(R.id.main_star);
		mainlay = (RelativeLayout) findViewById(R.id.main_lay);
		star_img = (ImageView) findViewById(R.id.main_star_img);
		// Moves from the start point to 1500 pixels left and 1500 down over 5 seconds; fill-after
		// keeps the image at the end point.
		mTranslateAnimation = new TranslateAnimation(0.0f, -1500.0f, 0.0f,
				1500.0f);
		mTranslateAnimation.setDuration(5000);// 设置动画持续时间
		mTranslateAnimation.setFillAfter(true);
		mAlphaAnimation = new AlphaAnimation(1.0f, 0.5f);
		mAlphaAnimation.setDuration(500);
		mAlphaAnimation.setFillAfter(true);
		mAlphaAnimation.setRepeatMode(Animation.REVERSE);
		// Passing true makes the children share the set's interpolator; both run together, so the
		// set lasts as long as the 5-second translate.
		animationSet = new AnimationSet(true);
		animationSet.setFillAfter(true);
		animationSet.addAnimation(mAlphaAnimation);
		animationSet.addAnimation(mTranslateAnimation);
		Log.v("123", AppConfig.getAppConfig(MainActivity.this)
				.getBooleanValue("isNight", false) + "");
		// The day look is used only when the hour is daytime and the saved flag is false; e.g.
		// hour 20 gives night whatever the flag, and hour 10 with the flag true also gives night.
		if (!getDayTime().equals("夜晚")
				&& !AppConfig.getAppConfig(MainActivity.this)
						.getBooleanValue("isNight", false)) {
			bubble.setVisibility(View.VISIBLE);
			star.setVisibility(View.GONE);
			if (theme == R.style.Bule) {
				mainlay.setBackgroundResource(R.color.bule_bg);
			} else {
				mainlay.setBackgroundResource(R.color.green_bg);
			}

			star_img.clearAnimation();

		} else {
			isNight = true;
			bubble.setVisibility(View.GONE);
			star.setVisibility(View.VISIBLE);
			mainlay.setBackgroundResource(R.color.black);

			// Starts the self-repeating star drift; it keeps looping while isNight stays true.
			StartAnmation();

		}

		alarmclock = (ImageView) findViewById(R.id.main_alarm_clock);
		alarmclock.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View arg0) {

				startActivity(new Intent(MainActivity.this,
						TimeCurveActivity.class));
				overridePendingTransition(R.anim.activity_open_in,
						R.anim.activity_open_out);
			}
		});

		Animation ringLeft = AnimationUtils.loadAnimation(this,
				R.anim.anim_clock_ring_left);
		findViewById(R.id.ring_left).startAnimation(ringLeft);

		Animation ringRight = AnimationUtils.loadAnimation(this,
				R.anim.anim_clock_ring_right);
		findViewById(R.id.ring_right).startAnimation(ringRight);

		timezone = (TextView) findViewById(R.id.main_time_zone);
		timezone.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View arg0) {
				// Request code 100 is the one onActivityResult checks for the chosen zone.
				startActivityForResult(new Intent(MainActivity.this,
						TimeZoneActivity.class), 100);

			}
		});

		Calendar calendar = Calendar.getInstance();
		hour = calendar.get(Calendar.HOUR_OF_DAY);
		// Date shown as year-month-day with zero-padded two-digit month and day.
		mDay = DateFormat.format("yyyy-MM-dd", calendar).toString();
		// DAY_OF_WEEK starts at 1 for Sunday, getWeek expects 0 for Sunday
		mWeek = getWeek(calendar.get(Calendar.DAY_OF_WEEK) - 1);

		day = (TextView) findViewById(R.id.main_day);
		week = (TextView) findViewById(R.id.main_week);
		day.setText(mDay);
		week.setText(mWeek);
	}

	/**
	 * Loader threads run below normal priority, memory holds one size per image, disk cache file
	 * names are MD5 hashes, and the newest queued request loads first.
	 */
	private void initImageLoader() {
		ImageLoaderConfiguration config = new ImageLoaderConfiguration.Builder(
				getApplicationContext()).threadPriority(Thread.NORM_PRIORITY - 2)
				.denyCacheImageMultipleSizesInMemory()
				.discCacheFileNameGenerator(new Md5FileNameGenerator())
				.tasksProcessingOrder(QueueProcessingType.LIFO).build();
		ImageLoader.getInstance().init(config);
	}

	/**
	 * Called from onStart so the time-zone label picks up changes made in other screens; the label
	 * and mSettingtable are replaced only when a row exists.
	 */
	private void dbdata() {
		dbhelper = DBHelper.getInstance(MainActivity.this);

		try {
			settingtable = dbhelper.getSettingDao();
			setting = settingtable.queryForAll();

		} catch (SQLException e) {
			e.printStackTrace();
		}
		mSettingtable = new SettingTable();
		if (setting.size() > 0) {
			timezone.setText(setting.get(0).getNowtime());
			mSettingtable = setting.get(0);

		}

	}

	@Override
	protected void onStart() {
		super.onStart();
		dbdata();
	}

	public void Setting(View view) {
		// This activity finishes here; SettingActivity starts a new MainActivity when the user
		// goes back.
		startActivity(new Intent(MainActivity.this, SettingActivity.class));
		finish();
	}

	/*
	 * 日夜主题切换
	 */
	public void DayTheme(View view) {
		// Switches between the two looks and saves the flag, so the next iniwidget starts in the
		// chosen look; once isNight is false, the drift's end listener stops restarting it.
		if (isNight) {
			isNight = false;
			bubble.setVisibility(View.VISIBLE);
			if (star_img != null) {
				star_img.clearAnimation();
			}
			star.setVisibility(View.GONE);
			star_img.setVisibility(View.GONE);
			if (theme == R.style.Bule) {
				mainlay.setBackgroundResource(R.color.bule_bg);
			} else {
				mainlay.setBackgroundResource(R.color.green_bg);
			}
			star_img.clearAnimation();
			AppConfig.getAppConfig(MainActivity.this).saveValue("isNight",
					false);
		} else {
			isNight = true;
			bubble.setVisibility(View.GONE);
			star.setVisibility(View.VISIBLE);
			star_img.setVisibility(View.VISIBLE);
			mainlay.setBackgroundResource(R.color.black);

			StartAnmation();
			AppConfig.getAppConfig(MainActivity.this).saveValue("isNight", true);
		}

	}

	/**
	 * Every call resets the configuration to defaults before returning, so user settings such as
	 * font scale are replaced by default values for this activity.
	 */
	@Override
	public Resources getResources() {
		Resources res = super.getResources();
		Configuration config = new Configuration();
		config.setToDefaults();
		res.updateConfiguration(config, res.getDisplayMetrics());
		return res;
	}

	public String getDayTime() {
		String daytime;
		// Hours 18 to 23 and 0 to 5 count as night; e.g. 6 and 17 give day, 18 gives night.
		if (hour >= 18 || hour < 6) {
			daytime = "夜晚";
		} else {
			daytime = "白天";
		}
		return daytime;
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// Only result code 1 for request 100 is handled; the zone is saved, then finish and
		// startActivity recreate the screen so every view reloads.
		if (requestCode == 100 && resultCode == 1) {

			String time = data.getExtras().getString("timezone");
			timezone.setText(time);
			mSettingtable.setNowtime(time);
			try {
				settingtable.update(mSettingtable);
			} catch (SQLException e) {
				e.printStackTrace();
			}
			finish();
			startActivity(new Intent(MainActivity.this, MainActivity.class));
		}
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		boolean supRetVal = true;
		if (keyCode == KeyEvent.KEYCODE_BACK
				&& event.getAction() == KeyEvent.ACTION_DOWN) {
			// A press more than 2000 ms after the recorded time shows the toast and records the
			// time; e.g. presses at 10000 and 11500 differ by 1500, so the second press finishes.
			// Back is always consumed; other keys go to the superclass.
			if ((System.currentTimeMillis() - exitTime) > 2000) {
				Toast.makeText(getApplicationContext(), "连续点击两次，退出程序",
						Toast.LENGTH_SHORT).show();
				exitTime = System.currentTimeMillis();
			} else {
				finish();
			}

			return true;
		} else {
			supRetVal = super.onKeyDown(keyCode, event);
		}
		return supRetVal;
	}

	public void StartAnmation() {
		int x = 0, y = 0;
		// Math.random() is below 1, so xrandom is 0 to 4; cases 0 to 3 set a start X, and case 4
		// leaves x at 0, so the Y branch below is taken with 300.
		int xrandom = (int) (Math.random() * 5.0);
		switch (xrandom) {
		case 0:
			x = 300;
			break;
		case 1:
			x = 900;
			break;
		case 2:
			x = 500;
			break;
		case 3:
			x = 700;
			break;
		case 4:
			y = 300;
			break;
		case 5:
			y = 700;
			break;

		}
		if (x != 0) {
			star_img.setX(x);
		} else {
			star_img.setY(y);
		}

		star_img.startAnimation(animationSet);
		// The listener is attached after starting, which works because it fires only at the end;
		// each end picks a new random start while isNight is true.
		animationSet.setAnimationListener(new Animation.AnimationListener() {

			@Override
			public void onAnimationStart(Animation arg0) {

			}

			@Override
			public void onAnimationRepeat(Animation arg0) {

			}

			@Override
			public void onAnimationEnd(Animation arg0) {
				if (isNight) {
					StartAnmation();
				}

			}
		});
	}

	/**
	 * Maps 0 for Sunday through 6 for Saturday; any other value returns an empty string.
	 */
	private String getWeek(int week) {
		String re = "";
		switch (week) {
		case 0:
			re = "Sunday";
			break;
		case 1:
			re = "Monday";
			break;
		case 2:
			re = "Tuesday";
			break;
		case 3:
			re = "Wednesday";
			break;
		case 4:
			re = "Thursday";
			break;
		case 5:
			re = "Friday";
			break;
		case 6:
			re = "Saturday";
			break;

		}
		return re;
	}

	@Override
	protected void onResume() {
		super.onResume();
		// The tip dialog appears only when AppConfig.isRunning is false.
		if (!AppConfig.isRunning) {
			CommonUtil.getInstance().createTipDialog(
					MainActivity.this,
					CommonUtil.getInstance().getPhoneName());
		}

		// Paired with MobclickAgent.onPause in onPause so the analytics session spans the visible
		// period.
		MobclickAgent.onResume(this);

	}

	/**
	 * Logs the top task's package and class every 2 seconds in an endless loop; an interrupt is
	 * only printed, and the loop continues.
	 */
	class PrintThread extends Thread {
		@Override
		public void run() {
			super.run();
			while (true) {
				ActivityManager manager = (ActivityManager) getSystemService(ACTIVITY_SERVICE);
				ComponentName componentName = manager.getRunningTasks(1).get(0).topActivity;
				String packageName = componentName.getPackageName();
				String className = componentName.getClassName();
				Log.e("tag", "package = " + packageName + ", class = "
						+ className);
				try {
					Thread.sleep(2000);
				} catch (InterruptedException e) {
					e.printStackTrace();
				}
			}
		}

	}

	/**
	 * Returns a one-element array holding the package of the top activity in the most recent
	 * running task.
	 */
	String[] getActivePackagesCompat() {
		final ActivityManager mActivityManager = (ActivityManager) getSystemService(ACTIVITY_SERVICE);
		final List<ActivityManager.RunningTaskInfo> taskInfo = mActivityManager
				.getRunningTasks(1);
		final ComponentName componentName = taskInfo.get(0).topActivity;
		final String[] activePackages = new String[1];
		activePackages[0] = componentName.getPackageName();
		return activePackages;
	}

	/**
	 * Collects the packages of every process with foreground importance into a set, so a package
	 * shared by several processes appears once; the array is empty when none are foreground.
	 */
	@SuppressLint("InlinedApi")
	String[] getActivePackages() {
		final ActivityManager mActivityManager = (ActivityManager) getSystemService(ACTIVITY_SERVICE);
		final Set<String> activePackages = new HashSet<String>();
		final List<ActivityManager.RunningAppProcessInfo> processInfos = mActivityManager
				.getRunningAppProcesses();
		for (ActivityManager.RunningAppProcessInfo processInfo : processInfos) {
			Log.e("tag", "progressName:" + processInfo.processName);
			if (processInfo.importance == ActivityManager.RunningAppProcessInfo.IMPORTANCE_FOREGROUND) {
				activePackages.addAll(Arrays.asList(processInfo.pkgList));
			}
		}
		return activePackages
				.toArray(new String[activePackages.size()]);
	}

	@Override
	public void onPause() {
		super.onPause();
		MobclickAgent.onPause(this);
	}

}
