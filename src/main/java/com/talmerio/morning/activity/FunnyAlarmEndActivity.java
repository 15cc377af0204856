/*
 * Shows a full-screen alarm-dismiss screen where the user must tap one of 20 grid cells while it
 * shows an image, and the images jump to new random cells every two seconds. onCreate starts sound
 * and optional vibration for the alarm named by the alarmId extra. initwight then loads settings,
 * wires the buttons and starts two threads: one moving the images through two main-thread
 * Handlers, the other waiting out the bell time. gridPack holds each cell's shown flag, written by
 * the image thread and read by onClick. A hit moves or disables the alarm and broadcasts wakeup,
 * while four shakes or the timer broadcast a delay instead.
 */
package com.talmerio.morning.activity;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ImageButton;
import android.widget.TextView;
import android.widget.Toast;

import com.j256.ormlite.dao.Dao;
import com.umeng.analytics.MobclickAgent;
import com.talmerio.morning.R;
import com.talmerio.morning.dbhelper.DBHelper;
import com.talmerio.morning.mode.AlarmClockTable;
import com.talmerio.morning.mode.GridPack;
import com.talmerio.morning.mode.SettingTable;
import com.talmerio.morning.receiver.AlarmReceiver;
import com.talmerio.morning.utils.AppConfig;
import com.talmerio.morning.utils.CensorManager;
import com.talmerio.morning.utils.CommonUtil;
import com.talmerio.morning.utils.RingUtil;

import java.sql.SQLException;
import java.util.Calendar;
import java.util.List;

@SuppressLint("HandlerLeak")
public class FunnyAlarmEndActivity extends Activity implements View.OnClickListener {

	private Dao<SettingTable, Integer> settingtable;
	private List<SettingTable> setting;
	private SettingTable mSettingtable;
	private DBHelper dbhelper;
	private Thread thread;
	private Thread imgThread;

	/**
	 * imageBtn[i], imgBtnId[i] and gridPack[i] describe the same cell, indexed 0..19.
	 */
	private ImageButton[] imageBtn = new ImageButton[20];
	private int[] imgBtnId = { R.id.imageButton0, R.id.imageButton1,
			R.id.imageButton2, R.id.imageButton3, R.id.imageButton4,
			R.id.imageButton5, R.id.imageButton6, R.id.imageButton7,
			R.id.imageButton8, R.id.imageButton9, R.id.imageButton10,
			R.id.imageButton11, R.id.imageButton12, R.id.imageButton13,
			R.id.imageButton14, R.id.imageButton15, R.id.imageButton16,
			R.id.imageButton17, R.id.imageButton18, R.id.imageButton19, };

	/**
	 * Per-cell flag: getIsImg() is 1 while the cell shows the image, 0 otherwise.
	 */
	private GridPack[] gridPack = new GridPack[20];

	private int alarmId = -1;
	/**
	 * Counted by onShakedListener; the fourth shake snoozes.
	 */
	private int shakeCount = 0;
	private CensorManager censorManager;
	/**
	 * From the ringTime extra, 0 when absent; forwarded on delay broadcasts.
	 */
	private long ringTime;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		ringTime = this.getIntent().getLongExtra("ringTime", 0);
		getWindow().setFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON,
				WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
		shakeCount = 0; // 普通闹钟摇晃的次数

		CommonUtil.getInstance().wakeUpAndUnlock(FunnyAlarmEndActivity.this);
		alarmId = getIntent().getIntExtra("alarmId", -1);
		long[] ps = new long[] {
				// 根据数组中分别表示的结束、开始、结束、开始停的时间来振动
				1000, 2000 };
		try {
			Dao<AlarmClockTable, Integer> alarmDao;
			alarmDao = DBHelper.getInstance(FunnyAlarmEndActivity.this)
					.getAlarmClockDao();
			// A missing row leaves act null: the sound gets a null path and vibration is skipped.
			AlarmClockTable act = alarmDao.queryForId(alarmId);
			RingUtil.getInstance().playSound(FunnyAlarmEndActivity.this,
					act == null ? null : act.getRingpath()); // 播放本地音频资源
			if (act != null && act.isShake())// 判断是否震动
			{
				RingUtil.getInstance().Vibrate(FunnyAlarmEndActivity.this, ps,
						true);// 设置震动频率
			} else {
				Log.e("tag",
						act == null ? "act is null,can't read isShake or not!"
								: (act.isShake() ? "error:act isShake == true,plz check code!"
										: "act isShake is == false!"));
			}
		} catch (SQLException e) {
			e.printStackTrace();
			Log.e("tag", "act.getRingpath() \ufffd\ufffd\u046f\ufffd\ufffd\ufffd\ufffd!");
		}

		// The title feature and theme must be set before setContentView inflates the layout.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		FunnyAlarmEndActivity.this
				.setTheme(AppConfig.getAppConfig(FunnyAlarmEndActivity.this)
						.getIntValue("theme", R.style.Bule));
		setContentView(R.layout.activity_alarmend_funny);
		TextView tv = (TextView) findViewById(R.id.alarmend_funny_time);
		tv.setText(CommonUtil.getInstance().timeMillisToStringJustTime(
				System.currentTimeMillis()));

		initwight();
	}

	@SuppressLint("NewApi")
	private void initwight() {
		dbhelper = DBHelper.getInstance(this);
		try {
			settingtable = dbhelper.getSettingDao();
			// On failure the error is only printed and setting is left unset.
			setting = settingtable.queryForAll(); // 拿到setting参数
		} catch (SQLException e) {
			e.printStackTrace();
		}
		// Every cell gets a GridPack before imgThread starts, so upimg never reads an empty slot.
		for (int i = 0; i <= 19; i++) {
			imageBtn[i] = (ImageButton) findViewById(imgBtnId[i]);
			imageBtn[i].setOnClickListener(this);
			gridPack[i] = new GridPack();
		}

		// Every two seconds hides the current images and shows new ones. An interrupt from
		// onDestroy makes sleep throw, which ends the loop; one arriving during upimg stays
		// pending and the next sleep throws at once.
		imgThread = new Thread() {
			public void run() {
				while (true) {
					try {
						upimg();
						sleep(2 * 1000);
					} catch (InterruptedException e) {
						e.printStackTrace();
						return;
					}
				}
			};
		};
		imgThread.start();

		// Created before the timer thread starts, because that thread calls censorManager.stop()
		// when its wait ends.
		censorManager = new CensorManager(this);
		censorManager.setonShakedListener(onShakedListener);

		/**
		 * 铃音响过设置的时间后，在间隔时间后再铃音
		 */
		thread = new Thread(new Runnable() {
			@Override
			public void run() {
				try {
					// An empty bell time means no timeout: the thread ends and the screen stays
					// until a hit or four shakes.
					if (setting.get(0).getBelltime().equals("")) {
						return;
					} else {
						Log.e("tag", ""
								+ Integer.parseInt(setting
										.get(0)
										.getBelltime()
										.substring(
												0,
												setting.get(0).getBelltime()
														.length() - 2))
								* 60 * 1000);
						// Same parse as the log above: the last two characters are dropped and the
						// rest read as minutes, so 3 gives 180000 ms. A parse failure or an
						// interrupt ends the thread with no broadcast.
						Thread.sleep(Integer.parseInt(setting
								.get(0)
								.getBelltime()
								.substring(
										0,
										setting.get(0).getBelltime().length() - 2))
								* 60 * 1000);// 提醒显示的时间
					}
				} catch (NumberFormatException | InterruptedException e) {
					e.printStackTrace();
					return;
				}

				// Repeating alarms get delayRemind with ringTime and the repeat flag; others get
				// delay with alarmId and unLockModel 3. Both carry the interval setting parsed the
				// same way but as a long, so 10 gives 600000 ms.
				if (getIntent().getBooleanExtra("isRepeat", false)) {
					Intent intentDelay = new Intent(
							FunnyAlarmEndActivity.this, AlarmReceiver.class);
					intentDelay.setAction("delayRemind");
					intentDelay
							.putExtra(
									"delayMills",
									Integer.parseInt(setting
											.get(0)
											.getSpacetime()
											.substring(
													0,
													setting.get(0)
															.getSpacetime()
															.length()-2))
											* 60 * 1000L);
					intentDelay.putExtra("ringTime", ringTime);
					intentDelay.putExtra("isRepeat", getIntent().getBooleanExtra("isRepeat", false));
					sendBroadcast(intentDelay);
				} else {
					Intent intentDelay = new Intent(
							FunnyAlarmEndActivity.this, AlarmReceiver.class);
					intentDelay.setAction("delay");
					intentDelay
							.putExtra(
									"delayMills",
									Integer.parseInt(setting
											.get(0)
											.getSpacetime()
											.substring(
													0,
													setting.get(0)
															.getSpacetime()
															.length() - 2))
											* 60 * 1000L);
					intentDelay.putExtra("unLockModel", 3);
					intentDelay.putExtra("alarmId", alarmId);
					sendBroadcast(intentDelay);
				}

				// Runs on the timer thread, so timing out closes the screen without any tap.
				censorManager.stop();
				FunnyAlarmEndActivity.this.finish();
			}
		});
		thread.start();
	}

	/**
	 * Built as field initializers on the main thread, so these handlers apply the image thread's
	 * changes on the UI thread; msg.what is the cell index.
	 */
	private Handler showHandler = new Handler() {
		@Override
		public void handleMessage(android.os.Message msg) {
			imageBtn[msg.what].setBackgroundResource(R.drawable.icon_funny);
		}
	};

	private Handler hideHandler = new Handler() {
		@Override
		public void handleMessage(android.os.Message msg) {
			imageBtn[msg.what].setBackgroundResource(R.drawable.transparent);
		}
	};

	/**
	 * Hides each cell flagged as shown and clears its flag, then shows three random cells. Picks
	 * can repeat, so one to three cells end up visible.
	 */
	private void upimg() {
		for (int i = 0; i <= 19; i++) {
			if (gridPack[i].getIsImg() == 1) {
				Message msg = new Message();
				msg.what = i;
				hideHandler.sendMessage(msg);
				gridPack[i].setIsImg(0);
			}
		}
		for (int i = 0; i < 3; i++) {
			crateI();
		}
	}

	private void crateI() {
		// Index in [0,19]; picking a cell already shown this round just shows it again.
		int num = (int) (Math.random() * 20);
		Message msg = new Message();
		msg.what = num;
		showHandler.sendMessage(msg);
		gridPack[num].setIsImg(1);
	}

	/**
	 * Each shake increments shakeCount; past 3 it sends a delay (delayRemind if isRepeat, else
	 * delay) with the interval setting, alarmId, unLockModel 3, ringTime and the repeat flag, then
	 * closes the screen.
	 */
	CensorManager.OnShakedListener onShakedListener = new CensorManager.OnShakedListener() {
		@Override
		public void shake() {
			FunnyAlarmEndActivity.this.shakeCount++;
			if (shakeCount > 3) {
				Intent intentDelay = new Intent(FunnyAlarmEndActivity.this,
						AlarmReceiver.class);
				intentDelay.setAction(getIntent().getBooleanExtra("isRepeat", false) ? "delayRemind" : "delay");
				intentDelay
						.putExtra(
								"delayMills",
								Integer.parseInt(setting
										.get(0)
										.getSpacetime()
										.substring(
												0,
												setting.get(0).getSpacetime()
														.length() - 2))
										* 60 * 1000L);
				intentDelay.putExtra("unLockModel", 3);
				intentDelay.putExtra("alarmId", alarmId);
				intentDelay.putExtra("ringTime", ringTime);
				intentDelay.putExtra("isRepeat", getIntent().getBooleanExtra("isRepeat", false));
				sendBroadcast(intentDelay);
				censorManager.stop();
				FunnyAlarmEndActivity.this.finish();
			}
		}
	};

	@Override
	public void onClick(View v) {
		for (int i = 0; i <= 19; i++) {
			// A tap counts only on a cell whose flag says it shows the image; taps on empty cells
			// do nothing.
			if ((v.getId() == imgBtnId[i]) && (gridPack[i].getIsImg() == 1)) {
				Intent intent = new Intent(FunnyAlarmEndActivity.this,
						AlarmReceiver.class);
				intent.setAction("wakeup");
				Log.e("tag", "2:alarmId=" + alarmId);
				intent.putExtra("alarmId", alarmId);
				intent.putExtra("unLockModel", 3);
				DBHelper dbhelper = DBHelper.getInstance(FunnyAlarmEndActivity.this);
				try {
					Dao<AlarmClockTable, Integer> alarmDao;
					alarmDao = dbhelper.getAlarmClockDao();
					AlarmClockTable act = alarmDao.queryForId(alarmId);
					// A one-shot alarm (repeat null, empty or "[]") is disabled; a repeating one
					// has its time moved forward.
					if (act == null || act.getRepeat() == null
							|| act.getRepeat().equals("")
							|| act.getRepeat().equals("[]")) {
						if (act != null) {
							act.setEnable(false);
						}
					}else {
						// Repeat text like [2,4] loses its brackets and splits on commas into day
						// entries.
						String[] s = act.getRepeat()
								.substring(
										1,
										act.getRepeat().length() - 1)
								.split(",");
						// DAY_OF_WEEK - 1 gives 0..6 from Sunday; the next line takes the
						// following day, wrapping Saturday's 6 to 0.
						int time = Calendar.getInstance()
								.get(Calendar.DAY_OF_WEEK) - 1;
						time = time + 1 > 6 ? 0 : time + 1;
						// Sets RingUtil's plus-day value to 0 before getLastDayOfWeek, whose
						// result is added to the stored time.
						RingUtil.getInstance().setPlusDay(0);
						act.setTime(act.getTime()
								+ RingUtil.getInstance()
										.getLastDayOfWeek(s, time));
					}
					Log.e("tag",""
									+ (act == null ? null : CommonUtil.getInstance()
											.timeMillisToStringAll(
													act.getTime())));
					// The update runs in both branches; a SQLException only shows a toast, and the
					// wakeup and finish still follow.
					alarmDao.update(act);
				} catch (SQLException e1) {
					e1.printStackTrace();
					Toast.makeText(FunnyAlarmEndActivity.this, "保存到本地失败！",
							Toast.LENGTH_SHORT).show();
				}
				sendBroadcast(intent);
				censorManager.stop();
				FunnyAlarmEndActivity.this.finish();
				// Stops scanning once one cell has matched and the screen is closing.
				break;
			}
		}
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		// Called after each finish(), so sound, vibration and both threads are stopped here.
		censorManager.stop();
		thread.interrupt();
		imgThread.interrupt();
		RingUtil.getInstance().stopVibrate(FunnyAlarmEndActivity.this);
		RingUtil.getInstance().stopPlay();
	}

	// 屏蔽返回键
	public void onBackPressed() {
	}

	@Override
	public void onResume() {
		super.onResume();
		// Reports resume and pause to the Umeng analytics agent.
		MobclickAgent.onResume(this);
	}

	@Override
	public void onPause() {
		super.onPause();
		MobclickAgent.onPause(this);
	}

}
