/*
 * Runs the alarm-dismiss screen. On create it wakes the device, plays the alarm's ring and, if the
 * alarm is set to shake, vibrates. It then draws one of several preset line patterns for the user
 * to trace. A matching trace sends a "wakeup" broadcast to AlarmReceiver, moves a repeating alarm
 * forward or disables a one-shot alarm, and closes the screen. A background thread waits out the
 * configured bell time and then snoozes through a "delay" or "delayRemind" broadcast, and four
 * shakes snooze the same way. Every exit path stops the shake sensor, and onDestroy also stops the
 * sound and vibration.
 */
package com.talmerio.morning.activity;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.Window;
import android.view.WindowManager;
import android.widget.TextView;
import android.widget.Toast;

import com.j256.ormlite.dao.Dao;
import com.umeng.analytics.MobclickAgent;
import com.talmerio.morning.R;
import com.talmerio.morning.dbhelper.DBHelper;
import com.talmerio.morning.mode.AlarmClockTable;
import com.talmerio.morning.mode.SettingTable;
import com.talmerio.morning.receiver.AlarmReceiver;
import com.talmerio.morning.utils.AppConfig;
import com.talmerio.morning.utils.CensorManager;
import com.talmerio.morning.utils.CommonUtil;
import com.talmerio.morning.utils.LockPatternUtils;
import com.talmerio.morning.utils.RingUtil;
import com.talmerio.morning.widget.LockPatternView;
import com.talmerio.morning.widget.LockPatternView.Cell;
import com.talmerio.morning.widget.LockPatternView.DisplayMode;
import com.talmerio.morning.widget.LockPatternView.OnPatternListener;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

public class LineAlarmEndActivity extends Activity {

	private long ringTime;// 闹钟响起时的系统时间

	/**
	 * Shake-sensor wrapper. It is stopped on the unlock, timeout and shake paths and again in
	 * onDestroy.
	 */
	private CensorManager censorManager;

	private DBHelper dbhelper;
	private Dao<SettingTable, Integer> settingtable;
	private SettingTable mSettingtable;
	/**
	 * All rows of the settings table are loaded, but only element 0 is read, for the bell time and
	 * the snooze interval.
	 */
	private List<SettingTable> setting;

	private LockPatternUtils lockPatternUtils;
	private LockPatternView lockPatternView;
	// 设置默认连线
	private final List<LockPatternView.Cell> mAnimatePattern = new ArrayList<LockPatternView.Cell>();
	/**
	 * Stays -1 when the launching intent has no "alarmId" extra, and that value is passed on in
	 * every broadcast.
	 */
	private int alarmId = -1;

	/**
	 * Timeout thread started in initwigh. onDestroy interrupts it so a dismissed screen does not
	 * snooze later.
	 */
	private Thread thread;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// 取出闹钟响起的时间
		ringTime = getIntent().getLongExtra("ringTime", 0);
		// 保持屏幕常亮
		getWindow().setFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON,
				WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
		shakeCount = 0;
		CommonUtil.getInstance().wakeUpAndUnlock(this);
		// 取出活动标识
		alarmId = getIntent().getIntExtra("alarmId", -1);
		// 震动模式
		long[] pattern = { 1000, 2000 }; // OFF/ON/OFF/ON...
		// A missing alarm row still rings: playSound gets a null path and vibration is skipped.
		try {
			Dao<AlarmClockTable, Integer> alarmDao = null;
			alarmDao = DBHelper.getInstance(this).getAlarmClockDao();
			AlarmClockTable act = alarmDao.queryForId(alarmId);
			RingUtil.getInstance().playSound(
					this,
					act == null ? null : act.getRingpath());
			if (act != null && act.isShake()) {
				RingUtil.getInstance().Vibrate(this, pattern, true);
			}else
				if (act == null) {
				Log.e("tag", "act is null,can't read isShake or not!");
				} else {
					Log.e("tag", act.isShake() ? "error:act isShake == true,plz check code!"
									: "act isShake is == false!");
				}
		} catch (SQLException e) {
			e.printStackTrace();
			Log.e("tag", "act.getRingpath() \ufffd\ufffd\u046f\ufffd\ufffd\ufffd\ufffd!");
		}
		// The window feature and theme must be set before setContentView inflates the layout.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setTheme(AppConfig.getAppConfig(LineAlarmEndActivity.this)
				.getIntValue("theme", R.style.Bule));
		setContentView(R.layout.activity_alarmend_line);
		TextView tv = (TextView) findViewById(R.id.alarmend_line_time);
		tv.setText(CommonUtil.getInstance().timeMillisToStringJustTime(
				System.currentTimeMillis()));
		initwigh();
	}

	/**
	 * Loads the settings rows, then picks and saves the pattern. It wires the trace listener and
	 * the shake listener, and starts the timeout thread. The settings read must come first because
	 * both the thread and the shake listener index setting.get(0).
	 */
	private void initwigh() {
		dbhelper = DBHelper.getInstance(this);
		try {
			settingtable = dbhelper.getSettingDao();
			setting = settingtable.queryForAll();
		} catch (SQLException e) {
			e.printStackTrace();
		}
		lockPatternView = (LockPatternView) findViewById(R.id.alarmend_line_lock);
		lockPatternUtils = new LockPatternUtils(this);
		creatPassWord();
		// The pattern is saved before the listener is attached, so checkPattern compares traces
		// against this same list.
		lockPatternUtils.saveLockPattern(mAnimatePattern);
		// 显示连线
		lockPatternView.setPattern(DisplayMode.Animate, mAnimatePattern);
		lockPatternView.setOnPatternListener(new OnPatternListener() {

			@Override
			public void onPatternStart() {
			}

			@Override
			public void onPatternDetected(List<Cell> pattern) {
				// A checkPattern result of 1 is treated as a match, and any other value counts as
				// a wrong trace.
				if (lockPatternUtils.checkPattern(pattern) == 1) {
					lockPatternView.clearPattern();
					Intent intent = new Intent(LineAlarmEndActivity.this,
							AlarmReceiver.class);
					intent.setAction("wakeup");
					Log.e("tag", "2:" + "alarmId=" + alarmId);
					intent.putExtra("alarmId", alarmId);
					intent.putExtra("unLockModel", 1);
					DBHelper dbhelper = DBHelper
							.getInstance(LineAlarmEndActivity.this);
					Dao<AlarmClockTable, Integer> alarmDao;
					try {
						alarmDao = dbhelper.getAlarmClockDao();
						// 跳过一次重复的闹钟时间
						AlarmClockTable act = null;
						act = alarmDao.queryForId(alarmId);
						// A repeat value that is null, empty or "[]" counts as a one-shot alarm.
						if (act != null && act.getRepeat() != null
								&& !act.getRepeat().equals("")
								&& !act.getRepeat().equals("[]")) {
							String repeat = act.getRepeat();
							// Strips the brackets and splits on commas, for example "[1,3,5]"
							// becomes {"1","3","5"}.
							String[] days = repeat.substring(1,
									repeat.length() - 1).split(",");
							int today = Calendar.getInstance().get(
									Calendar.DAY_OF_WEEK);
							today = today - 1;
							today += 1;
							// Today keeps Calendar's DAY_OF_WEEK value (Sunday = 1) except
							// Saturday: 7 becomes 0. For example, Tuesday stays 3.
							if (today > 6)
								today = 0;
							// Resets the helper's plus-day counter before asking it for the offset
							// to the next listed day, which is added to the stored alarm time.
							RingUtil.getInstance().setPlusDay(0);
							act.setTime(act.getTime()
									+ RingUtil.getInstance()
											.getLastDayOfWeek(days, today));
						} else if (act != null) {
							act.setEnable(false);
						}
						alarmDao.update(act);
					} catch (SQLException e2) {
						e2.printStackTrace();
						Toast.makeText(LineAlarmEndActivity.this, "保存到本地失败！",
								Toast.LENGTH_SHORT).show();
					}
					// The broadcast is sent even if the database update failed; only a toast
					// reports that failure.
					sendBroadcast(intent);
					censorManager.stop();
					finish();
				} else {
					lockPatternView.setDisplayMode(DisplayMode.Wrong);
					Toast.makeText(LineAlarmEndActivity.this, "连线错误",
							Toast.LENGTH_SHORT).show();
					// After one second the preset pattern is replayed so the user can see it
					// again.
					new Handler().postDelayed(new Runnable() {
						@Override
						public void run() {
							lockPatternView.setPattern(DisplayMode.Animate,
									mAnimatePattern);
						}
					}, 1000);
				}
			}

			@Override
			public void onPatternCleared() {
			}

			@Override
			public void onPatternCellAdded(List<Cell> pattern) {
			}
		});
		// 创建震动监听
		censorManager = new CensorManager(this);
		censorManager.setonShakedListener(onShakedListener);
		// 开启延时线程，如果到规定的间隔没有解码则自动延迟下
		thread = new Thread(new Runnable() {
			@Override
			public void run() {
				// A bell time of "不限" leaves the thread idle, so the alarm rings until it is
				// traced or shaken off.
				try {
					if(setting.get(0).getBelltime().equals("不限"))
						//setting表中为不限时则只能由用户决定关闭了
						return;
					else {
						// Drops the last two characters of the bell time and reads the rest as
						// minutes. For example, "5" followed by a two-character unit gives 5 × 60
						// × 1000 = 300000 ms. An interrupt or unparsable value returns here
						// without snoozing.
						Thread.sleep(Integer.parseInt(setting.get(0)
								.getBelltime().substring(0,setting.get(0).getBelltime().length()-2)) 
								* 60 * 1000);
						}
				} catch (NumberFormatException | InterruptedException e1) {
					e1.printStackTrace();
					return;
				}
				// 时间到了还未解码，则延迟
				if (getIntent().getBooleanExtra("isRepeat", false)) {
					// 重复模式的延迟
					Intent it = new Intent(LineAlarmEndActivity.this,
							AlarmReceiver.class);
					// Repeat-mode snooze carries the original ring time and the repeat flag
					// instead of the alarm id.
					it.setAction("delayRemind");
					it.putExtra("delayMills",
							Integer.parseInt(setting.get(0).getSpacetime()
									.substring(0,setting.get(0).getSpacetime().length()-2)) 
								* 60 * 1000L);
					it.putExtra("ringTime", ringTime);
					it.putExtra("isRepeat", getIntent().getBooleanExtra(
							"isRepeat", false));
					sendBroadcast(it);
				} else {
					// 开启广播在一定时间后再启动该活动
					Intent it = new Intent(LineAlarmEndActivity.this,
							AlarmReceiver.class);
					// One-shot snooze asks the receiver to relaunch this screen for the same alarm
					// after the interval.
					it.setAction("delay");
					// 设置规定的时间间隔
					it.putExtra("delayMills",
							Integer.parseInt(setting.get(0).getSpacetime()
									.substring(0,setting.get(0).getSpacetime().length()-2)) 
								* 60 * 1000L);
					it.putExtra("unLockModel", 1);
					it.putExtra("alarmId", alarmId);
					sendBroadcast(it);
				}
				censorManager.stop();
				LineAlarmEndActivity.this.finish();
			}
		});
		thread.start();
	}

	private void creatPassWord() {
		// The random factor is below 1, so the index falls in 0 to 3 and picks one of the listed
		// patterns.
		int init_index = (int) (Math.random() * 4);
		switch (init_index) {
		case 0:
			mAnimatePattern.add(LockPatternView.Cell.of(0, 0));
			mAnimatePattern.add(LockPatternView.Cell.of(0, 1));
			mAnimatePattern.add(LockPatternView.Cell.of(1, 1));
			mAnimatePattern.add(LockPatternView.Cell.of(2, 1));
			mAnimatePattern.add(LockPatternView.Cell.of(2, 2));
			break;

		case 1:
			mAnimatePattern.add(LockPatternView.Cell.of(0, 2));
			mAnimatePattern.add(LockPatternView.Cell.of(1, 1));
			mAnimatePattern.add(LockPatternView.Cell.of(2, 0));
			mAnimatePattern.add(LockPatternView.Cell.of(2, 1));
			mAnimatePattern.add(LockPatternView.Cell.of(2, 2));
			break;

		case 2:
			mAnimatePattern.add(LockPatternView.Cell.of(0, 2));
			mAnimatePattern.add(LockPatternView.Cell.of(1, 2));
			mAnimatePattern.add(LockPatternView.Cell.of(2, 2));
			mAnimatePattern.add(LockPatternView.Cell.of(2, 1));
			mAnimatePattern.add(LockPatternView.Cell.of(2, 0));
			break;

		case 3:
			mAnimatePattern.add(LockPatternView.Cell.of(1, 0));
			mAnimatePattern.add(LockPatternView.Cell.of(1, 1));
			mAnimatePattern.add(LockPatternView.Cell.of(1, 2));
			mAnimatePattern.add(LockPatternView.Cell.of(2, 0));
			mAnimatePattern.add(LockPatternView.Cell.of(2, 1));
			mAnimatePattern.add(LockPatternView.Cell.of(2, 2));
			break;

		case 4:
			mAnimatePattern.add(LockPatternView.Cell.of(0, 0));
			mAnimatePattern.add(LockPatternView.Cell.of(1, 0));
			mAnimatePattern.add(LockPatternView.Cell.of(2, 0));
			mAnimatePattern.add(LockPatternView.Cell.of(2, 1));
			mAnimatePattern.add(LockPatternView.Cell.of(2, 2));
			break;
		}
	}

	/**
	 * Interrupting the thread ends its sleep, and its catch then returns before any snooze
	 * broadcast is sent.
	 */
	@Override
	protected void onDestroy() {
		super.onDestroy();
		censorManager.stop();
		thread.interrupt();
		RingUtil.getInstance().stopVibrate(this);
		RingUtil.getInstance().stopPlay();
	}

	/**
	 * Reset in onCreate and counted by the shake listener. It is never reset after a snooze
	 * because the screen finishes.
	 */
	private int shakeCount = 0;
	CensorManager.OnShakedListener onShakedListener = new CensorManager.OnShakedListener() {

		@Override
		public void shake() {
			shakeCount++;
			// The fourth shake snoozes the alarm, or the repeat reminder, with the configured
			// interval, the same way the timeout does.
			if (shakeCount > 3) {
				Intent it = new Intent(LineAlarmEndActivity.this,
						AlarmReceiver.class);
				it.setAction(getIntent().getBooleanExtra("isRepeat", false) ? "delayRemind" : "delay");
				it.putExtra("delayMills",
						Integer.parseInt(setting.get(0).getSpacetime().substring(0,setting.get(0).getSpacetime().length()-2)) 
						* 60 * 1000L);
				it.putExtra("unLockModel", 1);
				it.putExtra("alarmId", alarmId);
				it.putExtra("ringTime", ringTime);
				it.putExtra("isRepeat", getIntent().getBooleanExtra("isRepeat", false));
				sendBroadcast(it);
				censorManager.stop();
				finish();
			}
		}
	};

	/**
	 * Left empty so the back key cannot dismiss the alarm without tracing or snoozing.
	 */
	@Override
	public void onBackPressed() {

	}

	@Override
	public void onResume() {
		super.onResume();
		// The analytics session calls are paired across onResume and onPause.
		MobclickAgent.onResume(this);
	}

	@Override
	public void onPause() {
		super.onPause();
		MobclickAgent.onPause(this);
	}
}
