/*
 * Shows a full-screen alarm-dismiss screen that asks a random addition question and keeps the
 * alarm sounding until it is answered correctly, the phone is shaken enough, or the bell time runs
 * out. onCreate starts sound and optional vibration for the alarm row named by the alarmId extra,
 * then builds the question and six answer buttons, then starts a timer thread. A correct tap moves
 * or disables the stored alarm and broadcasts a wakeup to AlarmReceiver. The shake listener and
 * the timer thread instead broadcast a delay whose length comes from the first settings row, and
 * each exit path stops the shake sensor and finishes the activity.
 */
package com.talmerio.morning.activity;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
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
import com.talmerio.morning.utils.RingUtil;

import java.sql.SQLException;
import java.util.Calendar;
import java.util.List;

public class CountAlarmEndActivity extends Activity implements View.OnClickListener {

	private int addend; // 加数
	private int augend; // 被加数
	private int right_result; // 正确的结果
	/**
	 * Six candidates: five random decoys in [0,100) plus right_result, shuffled by randomArray so
	 * that resultText[i] shows results[i].
	 */
	private int[] results; // TextView显示的数字，包括正确结果
	private TextView equation; // 算式
	private TextView[] resultText = new TextView[6]; // 作为按钮显示数字
	/**
	 * Parallel to resultText: onClick finds the tapped button by matching its view id against this
	 * array.
	 */
	private int[] resultTextId = { R.id.alarmend_count_num1,
			R.id.alarmend_count_num2, R.id.alarmend_count_num3,
			R.id.alarmend_count_num4, R.id.alarmend_count_num5,
			R.id.alarmend_count_num6 };

	private Dao<SettingTable, Integer> settingtable;
	/**
	 * Filled by init(); the timer thread and the shake listener read element 0 for the bell and
	 * interval lengths.
	 */
	private List<SettingTable> setting;
	private SettingTable mSettingtable;
	private DBHelper dbhelper;

	private int alarmId = -1;
	/**
	 * Counted by onShakedListener; the fourth shake triggers the snooze.
	 */
	private int shakeCount = 0; // 普通闹钟摇晃的次数
	private CensorManager censorManager;
	/**
	 * Started by init() and interrupted in onDestroy; an interrupt while it sleeps makes it return
	 * without sending any broadcast.
	 */
	private Thread thread = null;
	/**
	 * From the ringTime extra, 0 when absent; forwarded unchanged on delay broadcasts.
	 */
	private long ringTime;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		ringTime = this.getIntent().getLongExtra("ringTime", 0);
		// Keeps the screen lit while the question is showing.
		getWindow().setFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON,
				WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
		shakeCount = 0; // 普通闹钟摇晃的次数
		CommonUtil.getInstance().wakeUpAndUnlock(
				CountAlarmEndActivity.this);
		// -1 when the extra is missing; the null checks below cover a query that finds no row.
		alarmId = getIntent().getIntExtra("alarmId", -1);
		long[] ps = new long[] {
				// 根据数组中分别表示的结束、开始、结束、开始停的时间来振动
				1000, 2000 };
		try {
			Dao<AlarmClockTable, Integer> alarmDao;
			alarmDao = DBHelper.getInstance(
					CountAlarmEndActivity.this)
					.getAlarmClockDao();
			// act may be null; the sound call then gets a null path and vibration is skipped.
			AlarmClockTable act = alarmDao.queryForId(alarmId);
			RingUtil.getInstance().playSound(CountAlarmEndActivity.this,
					act == null ? null : act.getRingpath()); // 播放本地音频资源
			Log.d("tag", "act.getRingpath()" + (act == null ? null : act.getRingpath()));
			if (act != null && act.isShake())// 判断是否震动
			{
				RingUtil.getInstance().Vibrate(CountAlarmEndActivity.this,
						ps, true);// 设置震动频率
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
		CountAlarmEndActivity.this
				.setTheme(AppConfig.getAppConfig(CountAlarmEndActivity.this)
						.getIntValue("theme", R.style.Bule));
		setContentView(R.layout.activity_alarmend_count);

		TextView tv = (TextView) findViewById(R.id.alarmend_count_time);
		tv.setText(CommonUtil.getInstance().timeMillisToStringJustTime(
				System.currentTimeMillis()));

		// initwight must run first: it creates censorManager, which the thread started by init()
		// stops when its wait ends.
		initwight();
		init();
	}

	private void init() {
		dbhelper = DBHelper.getInstance(this);
		try {
			settingtable = dbhelper.getSettingDao();
			// If the query throws, the error is only printed and setting is left unset.
			setting = settingtable.queryForAll(); // 拿到setting参数

		} catch (SQLException e) {
			e.printStackTrace();
		}
		/**
		 * 铃音响过设置的时间后，在间隔时间后再铃音
		 */
		thread = new Thread(new Runnable() {
			@Override
			public void run() {
				try {
					// An empty bell time means no timeout: the thread ends and the alarm sounds
					// until answered or shaken.
					if (setting.get(0).getBelltime().equals("")) {
						return;
					} else {
						Log.d("tag",
								"setting.get(0).getBelltime()="
										+ setting.get(0).getBelltime());
						// Drops the last two characters of the stored value and reads the rest as
						// minutes; for example digits 10 plus a two-character suffix gives 10 * 60
						// * 1000 = 600000 ms. A value that fails to parse, or an interrupt, ends
						// the thread with no broadcast.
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
				// Repeating alarms get delayRemind carrying ringTime and the repeat flag; others
				// get delay carrying alarmId and unLockModel 2. Both carry the interval setting
				// parsed the same way but as a long, so an interval of 5 gives 300000 ms.
				if (getIntent().getBooleanExtra("isRepeat", false)) {
					Intent intentDelay = new Intent(CountAlarmEndActivity.this,
							AlarmReceiver.class);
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
															.length() - 2))
											* 60 * 1000L);//提醒出现的时间在之后再循环
					intentDelay.putExtra("ringTime", ringTime);
					intentDelay.putExtra("isRepeat", getIntent().getBooleanExtra("isRepeat", false));
					sendBroadcast(intentDelay);
					
				} else {
					Intent intentDelay = new Intent(CountAlarmEndActivity.this,
							AlarmReceiver.class);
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
					intentDelay
					.putExtra("unLockModel", 2);
					intentDelay.putExtra("alarmId", alarmId);
					sendBroadcast(intentDelay);
				}
				// Runs on the timer thread, so the screen closes even if nothing was tapped.
				censorManager.stop();
				CountAlarmEndActivity.this.finish();
			}
		});
		thread.start();
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		// Called after each finish() below, so this is where sound and vibration stop and a
		// pending timer is cut short.
		censorManager.stop();
		thread.interrupt();
		RingUtil
				.getInstance()
				.stopVibrate(CountAlarmEndActivity.this);
		RingUtil.getInstance().stopPlay();
	}

	// 屏蔽返回键
	public void onBackPressed() {
	}

	/**
	 * Each shake reported by CensorManager increments shakeCount; past 3 it sends a delay
	 * (delayRemind if isRepeat, else delay) with the interval setting, alarmId, unLockModel 2,
	 * ringTime and the repeat flag, then closes the screen.
	 */
	CensorManager.OnShakedListener onShakedListener = new CensorManager.OnShakedListener() {
		@Override
		public void shake() {
			CountAlarmEndActivity.this.shakeCount++;
			if (shakeCount > 3) {
				Intent intentDelay = new Intent(CountAlarmEndActivity.this,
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
				intentDelay
				.putExtra("unLockModel", 2);
				intentDelay.putExtra("alarmId", alarmId);
				intentDelay.putExtra("ringTime", ringTime);
				intentDelay.putExtra("isRepeat", getIntent().getBooleanExtra("isRepeat", false));
				sendBroadcast(intentDelay);
				censorManager.stop();
				CountAlarmEndActivity.this.finish();
			}
		}
	};

	// 初始化部件
	@SuppressLint("NewApi")
	private void initwight() {

		// Picks the operands first so right_result is ready for the answer array below.
		creatCount();
		equation = (TextView) findViewById(R.id.alarmend_count_equation);
		equation.setText(addend + "+" + augend + "=?");

		// Decoys come from [0,100) and nothing stops one from equalling right_result.
		results = new int[] { getRandom(100), getRandom(100), getRandom(100),
				getRandom(100), getRandom(100), right_result };
		// Shuffles before binding so the correct answer lands on a random button.
		randomArray();
		for (int i = 0; i < 6; i++) {
			resultText[i] = (TextView) findViewById(resultTextId[i]);
			resultText[i].setText(results[i] + "");
			resultText[i].setOnClickListener(this);
		}

		censorManager = new CensorManager(this);
		censorManager.setonShakedListener(onShakedListener);
	}

	/**
	 * 获得一个随机数
	 * 
	 * @param index
	 *            生成index以内的整数
	 */

	public int getRandom(int index) {
		return (int) (Math.random() * index); // 如 index = 6 -> 生成[0,6)内的随机数
	}

	/**
	 * 生成一个随机的算式
	 */
	public void creatCount() {
		addend = getRandom(100);
		augend = getRandom(100);
		right_result = addend + augend; // 生成随机结果
		// Redraws both operands until their sum is at most 100: 60 + 55 = 115 retries, 40 + 35 =
		// 75 is kept. Each operand is in [0,99], so right_result ends in [0,100].
		if (right_result > 100) {
			creatCount();
		}
	}

	/**
	 * 对results数组随机其顺序
	 */
	public void randomArray() {
		// Fisher-Yates shuffle: walking i from 5 down to 0, each slot swaps with a random index in
		// [0, i], so every order of the six values is equally likely.
		for (int i = results.length - 1; i >= 0; i--) {
			exchange(getRandom(i + 1), i); // 随机获取 i 之前的下标，然后与 i 进行交换
		}
	}

	private void exchange(int j, int i) {
		int temp = results[j];
		results[j] = results[i];
		results[i] = temp;
	}

	@Override
	public void onClick(View v) {

		// The answer is judged by the shown text, so any button whose number equals right_result
		// counts as correct; a wrong tap only shows the error icon and the alarm keeps sounding.
		for (int i = 0; i < 6; i++) {
			if (v.getId() == resultTextId[i]) {
				if (!resultText[i].getText().toString()
						.equals(right_result + "")) {
					resultText[i].setBackgroundResource(R.drawable.icon_count_erro);
				} else {
					resultText[i].setBackgroundResource(R.drawable.icon_count_right);
					Intent intent = new Intent(CountAlarmEndActivity.this,
							AlarmReceiver.class);
					intent.setAction("wakeup");
					Log.e("tag", "2:alarmId=" +alarmId);
					intent.putExtra("alarmId", alarmId);
					intent
					.putExtra("unLockModel", 2);

					DBHelper dbhelper = DBHelper
							.getInstance(CountAlarmEndActivity.this);
					try {
						Dao<AlarmClockTable, Integer> alarmDao = dbhelper
								.getAlarmClockDao();
						AlarmClockTable act = alarmDao.queryForId(alarmId);
						// A one-shot alarm (repeat null, empty or "[]") is switched off.
						if (act == null || act.getRepeat() == null
								|| act.getRepeat().equals("")
								|| act.getRepeat().equals("[]")) {
							if (act != null) {
								act.setEnable(false);
							}
						}else {
							// The repeat list is stored as text like [1,3,5]; stripping the
							// brackets and splitting on commas gives the day entries.
							String[] s = act.getRepeat()
									.substring(
											1,
											act.getRepeat().length() - 1)
									.split(",");
							// DAY_OF_WEEK - 1 maps Sunday..Saturday to 0..6; the next line takes
							// the following day with wraparound, so Saturday's 6 becomes 0.
							int time = Calendar.getInstance().get(
									Calendar.DAY_OF_WEEK) - 1;
							time = time + 1 > 6 ? 0 : time + 1;
							// Sets RingUtil's plus-day value to 0 before getLastDayOfWeek, whose
							// result is added to the stored alarm time.
							RingUtil.getInstance().setPlusDay(0);
							act.setTime(act.getTime()
									+ RingUtil.getInstance()
											.getLastDayOfWeek(s, time));
						}
	
						Log.e("tag","" + (act == null ? null : CommonUtil.getInstance()
										.timeMillisToStringAll(act.getTime())));
	
						// The update runs in both branches; on SQLException only a toast appears,
						// and the wakeup broadcast and finish still follow.
						alarmDao.update(act);
					} catch (SQLException e1) {
						e1.printStackTrace();
						Toast.makeText(CountAlarmEndActivity.this, "保存的本地失败！",
								Toast.LENGTH_SHORT).show();
					}
					sendBroadcast(intent);
					censorManager.stop();
					CountAlarmEndActivity.this.finish();
				}
			}
		}
	}
	
	@Override
	public void onResume() {
		super.onResume();
		// Reports the screen's resume and pause to the Umeng analytics agent.
		MobclickAgent.onResume(this);
	}

	@Override
	public void onPause() {
		super.onPause();
		MobclickAgent.onPause(this);
	}

}
