/*
 * Shows the ringing screen for one alarm: it loads the alarm row named by the "alarmId" extra,
 * plays its ring path and vibrates when that row asks for it, then waits for one of three ways
 * out. An upward drag on the up view dismisses it. With no ringTime it disables or reschedules the
 * row and broadcasts "wakeup"; with a ringTime it books the same reminder a week later. More than
 * three shakes, or the timer thread's bell-time timeout, broadcasts a snooze using the spacing
 * from the first settings row. Each way out stops the shake listener and finishes, and onDestroy
 * stops sound, vibration and the timer.
 */
package com.talmerio.morning.activity;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.MotionEvent;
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
import com.talmerio.morning.mode.RemindMode;
import com.talmerio.morning.mode.SettingTable;
import com.talmerio.morning.receiver.AlarmReceiver;
import com.talmerio.morning.utils.AppConfig;
import com.talmerio.morning.utils.CensorManager;
import com.talmerio.morning.utils.CommonUtil;
import com.talmerio.morning.utils.RingUtil;

import java.sql.SQLException;
import java.util.Calendar;
import java.util.List;
import java.util.Random;

public class CommonAlarmEndActivity extends Activity  {

	private TextView up;
	private CensorManager censorManager;
	/**
	 * Random tag that only appears in the shake log line, to tell instances apart.
	 */
	private int randon;
	/**
	 * Stays -1 when the extra is missing, so queryForId finds no row.
	 */
	private int alarmId=-1;
	/**
	 * Zero means the screen was not opened for a reminder, which picks the dismissal branch in the
	 * drag handler.
	 */
	private long ringTime;
	private int shakeCount=0;
	private Random random=new Random();    
	private float startY, endY;//手指开始滑动Y坐标，结束滑动Y坐标
	/**
	 * Set on the first qualifying drag so later move events cannot dismiss a second time.
	 */
	private boolean isSeted=false;
	private Dao<SettingTable, Integer> settingtable;
	private DBHelper dbhelper;
	/**
	 * Loaded once in init; only element 0 is ever read, by the timer and the shake handler.
	 */
	private List<SettingTable> setting;
	private SettingTable mSettingtable;
	/**
	 * Auto-snooze timer, interrupted in onDestroy so an early dismissal does not also snooze.
	 */
	private Thread thread=null;
	@SuppressWarnings("deprecation")
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// 设置窗口属性,保持屏幕常亮
		Window mWindow=this.getWindow();
		mWindow.setFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON,  
				WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
		shakeCount=0;
		// 唤醒屏幕并解锁
		CommonUtil.getInstance().wakeUpAndUnlock(this);
		//获取闹钟id
		alarmId=getIntent().getIntExtra("alarmId",-1);
		//获取响铃时间
		ringTime=getIntent().getLongExtra("ringTime",0);
		Log.e("tag", "1:alarmId="+alarmId);
		long[] pattern = {1000,2000};
		//根据闹钟id获取铃声路径
		AlarmClockTable act;
		try {
			Dao<AlarmClockTable, Integer> dao= DBHelper.getInstance(this).getAlarmClockDao();
			// ORMLite returns null for an unknown id; then an empty path is played and there is no
			// vibration.
			act=dao.queryForId(alarmId);
			//铃声
			
			if(null!=act && act.getRingpath()!=null){
				//播放
				Log.e("tag", "hhhhhhhhhh");
				RingUtil.getInstance().playSound(this,act==null?null:act.getRingpath());
				Log.d("tag", "act.getRingpath()111"+act.getRingpath());
			}else{
				//播放
				Log.e("tag", "");
				RingUtil.getInstance().playSound(this,"");
			}
			//振动
			
			if(null!=act && act.isShake()){
				//开启震动
				RingUtil.getInstance().Vibrate(this, pattern, true);
			}else{
				Log.e("tag",act==null?"act is null,can't read isShake or not!":(
						act.isShake()?"error:act isShake == true,plz check code!":"act isShake is == false!"));
			}
			
		} catch (SQLException e1) {
			e1.printStackTrace();
			Log.e("tag", "act.getRingpath() \ufffd\ufffd\u046f\ufffd\ufffd\ufffd\ufffd!");
		}
		// Must run before setContentView; it runs after the ring starts, so a database failure
		// still shows the screen.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		// Theme comes from app config with R.style.Bule as default and is applied before the
		// layout is inflated.
		setTheme(AppConfig.getAppConfig(this).getIntValue("theme", R.style.Bule));
		
		setContentView(R.layout.activity_alarmend_common);
		TextView tv=(TextView) this.findViewById(R.id.alarmend_common_time);
		// Shows the current clock time, not the stored ring time.
		tv.setText(CommonUtil.getInstance().timeMillisToStringJustTime(System.currentTimeMillis()));
		// initwight runs before init because the timer thread and the shake handler both call
		// censorManager, which initwight creates.
		initwight();
		init();
	}

	private void init(){
		dbhelper=DBHelper.getInstance(this);
		try {
			settingtable=dbhelper.getSettingDao();
			setting=settingtable.queryForAll();
		} catch (SQLException e) {
			e.printStackTrace();
		}
		thread =new Thread(new Runnable() {

			@Override
			public void run() {
				int sleepTime;
				try {
					// An empty bell time means no auto-snooze: the alarm rings until a drag or
					// shakes.
					if(setting.get(0).getBelltime().equals("")){
						Log.d("tag", "");
						return ;
					}
						// Drops the last two characters and reads the rest as minutes, e.g. a
						// leading "5" gives 5*60*1000 = 300000 ms.
						sleepTime=Integer.parseInt(setting.get(0).getBelltime().substring(0,
								setting.get(0).getBelltime().length()-2))*60*1000;
						Log.d("tag", "sleepTime:"+sleepTime);
					// An interrupt during this sleep throws, and the catch returns without
					// snoozing.
					Thread.sleep(sleepTime);
				} catch (NumberFormatException | InterruptedException e) {
					e.printStackTrace();
					return ;
				}
				if(getIntent().getBooleanExtra("isRepeat", false)){
					Intent intent1 = new Intent(CommonAlarmEndActivity.this, AlarmReceiver.class);
					intent1.setAction("delayRemind");
					intent1.putExtra("alarmId", alarmId);
					intent1.putExtra("delayMills",
							Integer.parseInt(setting.get(0).getSpacetime().substring(0,setting.get(0).getSpacetime().length()-2))*60*1000L );
					intent1.putExtra("ringTime", ringTime);
					intent1.putExtra("isRepeat", getIntent().getBooleanExtra("isRepeat", false));
					sendBroadcast(intent1);
				}else{
					Intent intent1 = new Intent(CommonAlarmEndActivity.this, AlarmReceiver.class);
					intent1.setAction("delay");
					intent1.putExtra("delayMills",
							Integer.parseInt(setting.get(0).getSpacetime().substring(0,setting.get(0).getSpacetime().length()-2))*60*1000L );
					intent1.putExtra("unLockModel", 0);
					intent1.putExtra("alarmId", alarmId);
					sendBroadcast(intent1);
					Log.e("tag", ""+Integer.parseInt(setting.get(0).getSpacetime().substring(0,setting.get(0).getSpacetime().length()-2))*60+"\ufffd\ufffd");
				}
				//停止摇晃监听
				censorManager.stop();
				CommonAlarmEndActivity.this.finish();
			}
		});
		thread.start();
	}
	private void initwight() {

		up=(TextView) this.findViewById(R.id.alarmend_common_up);
		// Returning true consumes the down event, so move events keep arriving at this listener.
		up.setOnTouchListener(new View.OnTouchListener() {
			@Override
			@SuppressLint("ClickableViewAccessibility")
			public boolean onTouch(View v, MotionEvent event) {
				switch(event.getAction()){
				case MotionEvent.ACTION_DOWN:
					startY = event.getY();
					break;
				case MotionEvent.ACTION_UP:

					break;
				case MotionEvent.ACTION_MOVE:
					endY = event.getY();
					//上滑
					if(startY-endY>10 && !isSeted){
						//停止摇晃监听
						censorManager.stop();
						//如果不是重复提醒
						if(ringTime==0){
							Log.d("tag",  "");
							isSeted=true;
							Intent intent=new Intent(CommonAlarmEndActivity.this,AlarmReceiver.class);
							intent.setAction("wakeup");
							Log.e("tag", "2:alarmId="+alarmId);
							intent.putExtra("alarmId", alarmId);
							intent.putExtra("unLockModel", 0);
							AlarmClockTable act=null;

							DBHelper dbhelper=DBHelper.getInstance(CommonAlarmEndActivity.this);
							Dao<AlarmClockTable, Integer> alarmDao;
							try {
								alarmDao = dbhelper.getAlarmClockDao();
								act=alarmDao.queryForId(alarmId);
								// A null, empty or "[]" repeat string counts as a one-shot alarm.
								if(act==null||act.getRepeat()==null||act.getRepeat().equals("")||act.getRepeat().equals("[]")){
									//没有重复设置,仅仅一次性
									if(null==act){
										// No row to update, so it broadcasts and finishes at once;
										// the break leaves the switch.
										sendBroadcast(intent);
										CommonAlarmEndActivity.this.finish();
										break;
									}else{//修改值为不启用
										act.setEnable(false);
									}
								}else{
									//设置了重复提醒，根据重复的星期设置新的闹钟时间
									String[] repeatx=act.getRepeat().substring(1, act.getRepeat().length()-1).split(",");
									// DAY_OF_WEEK minus 1 gives 0 for Sunday through 6 for
									// Saturday; repeat is the next day, wrapping 6 to 0.
									int today=Calendar.getInstance().get(Calendar.DAY_OF_WEEK)-1;
									int repeat=today+1;
									if(repeat>6){
										repeat=0;
									}
									// Resets RingUtil's day counter before getLastDayOfWeek, whose
									// result is added to the stored time.
									RingUtil.getInstance().setPlusDay(0);
									act.setTime(act.getTime()+RingUtil.getInstance().getLastDayOfWeek(repeatx,repeat));
								}
								Log.e("tag", ""+CommonUtil.getInstance().timeMillisToStringAll(act.getTime()));
								// Saves both the disabled one-shot row and the moved repeating
								// row.
								alarmDao.update(act);
								CommonUtil.getInstance().ACT2String(act);
							} catch (SQLException e) {
								e.printStackTrace();
								Toast.makeText(CommonAlarmEndActivity.this, "保存本地到失败！", Toast.LENGTH_SHORT).show();
							}


							// Broadcast and finish happen even when the save failed.
							sendBroadcast(intent);
							CommonAlarmEndActivity.this.finish();
						}else{
							Log.d("tag", "\ufffd\ufffd\ufffd\ufffd\ufffd\u0463\ufffdringTime="+ringTime);
							isSeted=true;
							Intent intent1=new Intent(CommonAlarmEndActivity.this,AlarmReceiver.class);
							intent1.setAction("remind");
							intent1.putExtra("alarmId", alarmId);
							// A week is 1000*60*60*24*7 = 604800000 ms, computed as a long.
							intent1.putExtra("ringTime", ringTime+1000L*60*60*24*7);
							intent1.putExtra("isRepeat", getIntent().getBooleanExtra("isRepeat", false));
							//如果是重复提醒，再添加，否则不添加
							if(getIntent().getBooleanExtra("isRepeat", false)){
								// Set as an alarm a week on (a broadcast would ring it at once), and kept in its row.
								((AlarmManager) getSystemService(ALARM_SERVICE)).set(AlarmManager.RTC_WAKEUP, ringTime+1000L*60*60*24*7,
										PendingIntent.getBroadcast(CommonAlarmEndActivity.this, alarmId, intent1, PendingIntent.FLAG_UPDATE_CURRENT));
								// Moves every stored reminder row for this alarm to the new ring
								// time, so the rows match the alarm just set.
								try {
									Dao<RemindMode, Integer> remindDao=DBHelper.getInstance(CommonAlarmEndActivity.this).getAddRemindDao();
									for (RemindMode remind : remindDao.queryForEq("alarmId", alarmId)) {
										remind.setRingTime(ringTime+1000L*60*60*24*7);
										remindDao.update(remind);
									}
								} catch (SQLException e) {
									e.printStackTrace();
								}
							}

							CommonAlarmEndActivity.this.finish();
						}
					}

					break;
				default:break;
				}

				return true;
			}
		});
		//摇晃监听器
		censorManager=new CensorManager(this);
		randon=random.nextInt(10000);
		censorManager.setonShakedListener(onShakedListener);  


	}
	CensorManager.OnShakedListener onShakedListener = new CensorManager.OnShakedListener() {

		@Override
		public void shake() {
			shakeCount++; 
			// The fourth shake callback is the first to snooze.
			if(shakeCount>3){
				if(getIntent().getBooleanExtra("isRepeat", false)){
					Intent intent1 = new Intent(CommonAlarmEndActivity.this, AlarmReceiver.class);
					intent1.setAction("delayRemind");
					intent1.putExtra("alarmId", alarmId);
					intent1.putExtra("delayMills",
							Integer.parseInt(setting.get(0).getSpacetime().substring(0,setting.get(0).getSpacetime().length()-2))*60*1000L );
					intent1.putExtra("ringTime", ringTime);
					intent1.putExtra("isRepeat", getIntent().getBooleanExtra("isRepeat", false));
					sendBroadcast(intent1);
				}else{
					Intent intent1 = new Intent(CommonAlarmEndActivity.this, AlarmReceiver.class);
					intent1.setAction("delay");
					intent1.putExtra("delayMills",
							Integer.parseInt(setting.get(0).getSpacetime().substring(0,setting.get(0).getSpacetime().length()-2))*60*1000L );
					intent1.putExtra("unLockModel", 0);
					intent1.putExtra("alarmId", alarmId);
					sendBroadcast(intent1);
				}
				//停止摇晃监听
				censorManager.stop();
				CommonAlarmEndActivity.this.finish();
			}
			// Logs every shake, including the ones that do not snooze yet.
			Log.d("tag", "randon="+randon+"->"+"shakeCount="+shakeCount);
		}
	};

	@Override
	protected void onDestroy() {
		super.onDestroy();
		censorManager.stop();
		// Wakes the sleeping timer so it returns instead of snoozing after the screen is gone.
		thread.interrupt();
		//关闭震动
		RingUtil.getInstance().stopVibrate(this);
		//关闭铃声播放
		RingUtil.getInstance().stopPlay();
	}
	/**
	 * Empty so the back key cannot dismiss a ringing alarm.
	 */
	@Override
    public void onBackPressed(){}
	@Override
	public void onResume() {
		super.onResume();
		// Analytics session start, paired with MobclickAgent.onPause in onPause.
		MobclickAgent.onResume(this);
	}

	@Override
	public void onPause() {
		super.onPause();
		MobclickAgent.onPause(this);
	}
}
