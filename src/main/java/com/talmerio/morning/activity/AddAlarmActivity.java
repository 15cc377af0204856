/*
 * Builds a new alarm from a form and, on confirm, stores it as an AlarmClockTable row and
 * schedules a wake-up broadcast for it. Listeners on the weekday boxes, the on/off switch, the
 * vibrate box and the unlock radio group copy each choice into fields as the user edits. Sure
 * reads those fields, the ring chosen in ChoiceRingActivity and the "time" extra from the
 * launching intent. It then works out the next firing instant, inserts the row and, when the alarm
 * is switched on, hands it to addAlarm for AlarmManager.
 */
package com.talmerio.morning.activity;

import android.app.Activity;
import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.view.Window;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TextView;

import com.j256.ormlite.dao.Dao;
import com.umeng.analytics.MobclickAgent;
import com.talmerio.morning.R;
import com.talmerio.morning.dbhelper.DBHelper;
import com.talmerio.morning.mode.AlarmClockTable;
import com.talmerio.morning.receiver.AlarmReceiver;
import com.talmerio.morning.utils.AppConfig;
import com.talmerio.morning.utils.CommonUtil;
import com.talmerio.morning.utils.RingUtil;
import com.talmerio.morning.widget.WiperSwitch;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Calendar;

public class AddAlarmActivity extends Activity {
	
	private TextView alarm_time;//时间
	
	private TextView ringname;//铃声名字
	
	private EditText alarmname;//闹钟名字
	
	private WiperSwitch alarm_switch;//闹钟开关
	
	private CheckBox shakebt;//是否震动

	private RadioButton no_lock,line_lock,count_lock,funny_lock;

	private RadioGroup unlockGroup;
	
	private LinearLayout addalarm_lay;
	
	/**
	 * Parallel to checkboxid: box i stands for weekday i, matched in Sure against DAY_OF_WEEK
	 * minus one, so index 0 is Sunday.
	 */
	private CheckBox[] checkBoxs=new CheckBox[7];

    private int[] checkboxid= new int[]{R.id.addalarm_checkbox1,R.id.addalarm_checkbox2,R.id.addalarm_checkbox3,R.id.addalarm_checkbox4,R.id.addalarm_checkbox5,R.id.addalarm_checkbox6,R.id.addalarm_checkbox7};
	
	private String time;//设置闹钟的时间
	
	private boolean isenable=true;//闹钟的开关，麻默认打开
	
	/**
	 * Weekday indices "0".."6" as strings, in the order they were ticked; Sure stores its toString
	 * without spaces, so ticks 1 then 3 give "[1,3]".
	 */
	private ArrayList<String> week_choice;//闹钟的重复周期
	
	private boolean isshake=false;//闹钟者否振动
	
	/**
	 * Set from the radio group to 0..3; saved as the unlock mode and sent with the broadcast as
	 * "unLockModel".
	 */
	private int lock_index = 0;

	private AlarmClockTable alarmClockTable;
	
	private Dao<AlarmClockTable, Integer> mAlarmClockTable;

	private DBHelper dbHelper;
	
	private String ringpathStr,ringnameStr;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setTheme(AppConfig.getAppConfig(this).getIntValue(
				"theme", R.style.Bule));
		setContentView(R.layout.activity_addalarm);

		initwight();
	}


	
	private void initwight() {
		try {
			dbHelper= DBHelper.getInstance(this);
			mAlarmClockTable = dbHelper.getAlarmClockDao();
		} catch (SQLException e) {
			e.printStackTrace();
		}
		
		week_choice=new ArrayList<String>();

		ringname = (TextView) findViewById(R.id.addalarm_ring_name);
		alarmname=(EditText) findViewById(R.id.addalarm_name);
		alarm_time = (TextView) findViewById(R.id.addalarm_time);
		alarm_switch = (WiperSwitch) findViewById(R.id.addalarm_wiperswitch);
		addalarm_lay=(LinearLayout) findViewById(R.id.addalarm_lay);

        for (int i=0;i<7;i++){
            checkBoxs[i]=(CheckBox) findViewById(checkboxid[i]);
            // A String, not an int, so week_choice.remove(index) removes the matching element
            // rather than the element at position i.
            final String index = i+"";
            checkBoxs[i].setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {

                @Override
                public void onCheckedChanged(CompoundButton checkBox, boolean ischeck) {
                    // Ticking a box adds its index if it is absent; every other change removes it.
                    if (ischeck&&!week_choice.contains(index))
                        week_choice.add(index);
                    else
                        week_choice.remove(index);
                }
            });
        }
		
		shakebt=(CheckBox) findViewById(R.id.addalarm_shake);

		unlockGroup = (RadioGroup) findViewById(R.id.addalarm_radiogroup);

		no_lock = (RadioButton) findViewById(R.id.addalarm_radio1);
		line_lock = (RadioButton) findViewById(R.id.addalarm_radio2);
		count_lock = (RadioButton) findViewById(R.id.addalarm_radio3);
		funny_lock = (RadioButton) findViewById(R.id.addalarm_radio4);
		
		initData();
	}

	private void initData() {
		// Shown as is, and later joined in Sure to today's date and ":00" to form the alarm
		// instant.
		time=getIntent().getStringExtra("time");
		alarm_time.setText(time);
		alarm_time.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				// Started without a request code, and onActivityResult has no branch for it, so
				// the time shown here is not changed by that screen.
				startActivity(new Intent(AddAlarmActivity.this,AlarmUpdataTimeActivitry.class));
			}
		});
		
		alarm_switch.setChecked(true);
		alarm_switch.setOnChangedListener(new WiperSwitch.OnChangedListener() {
			
			@Override
			public void OnChanged(WiperSwitch wiperSwitch, boolean checkState) {
				isenable=checkState;
				// Dims the options panel to 30% opacity while the alarm is off; isenable decides
				// in Sure whether it gets scheduled.
				if(checkState)
					addalarm_lay.setAlpha(1);
				else
					addalarm_lay.setAlpha((float) 0.3);
			}
		});
		
		shakebt.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
			
			@Override
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
				isshake=isChecked;
			}
		});
		
		// Matches the initial lock_index of 0, because the group listener only updates the index
		// on a change.
		no_lock.setChecked(true);
		unlockGroup.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
			
			@Override
			public void onCheckedChanged(RadioGroup group, int checkedId) {
				if (checkedId == no_lock.getId()) {
					lock_index = 0;// 初级锁
				}else if (checkedId == line_lock.getId()) {
					lock_index = 1;// 划线解锁
				}else if (checkedId == count_lock.getId()) {
					lock_index = 2;// 算术解锁
				}else if (checkedId == funny_lock.getId()) {
					lock_index = 3;// 趣味解锁
				}
			}
		});
	}


    /**
     * Leaves without saving, reporting RESULT_OK, the same as onBackPressed.
     */
    public void Return(View v){
		// Sure returns 1 after saving instead.
		setResult(RESULT_OK);
		finish();			
	}
    
	@Override
	public void onBackPressed() {
		setResult(RESULT_OK);
		super.onBackPressed();
	}

	public void Sure(View v){
		
		alarmClockTable = new AlarmClockTable();

		alarmClockTable.setName(alarmname.getText().toString());
		alarmClockTable.setEnable(isenable);
		alarmClockTable.setRepeat(week_choice.toString().replace(" ", ""));
        Log.e("tag", "week_choice.toString()="+alarmClockTable.getRepeat());
		alarmClockTable.setRingname(ringname.getText().toString());
		alarmClockTable.setRingpath(ringpathStr);
		alarmClockTable.setShake(isshake);
		alarmClockTable.setCreattime(System.currentTimeMillis());
		// Today's date plus the chosen time with seconds appended, for example a time of 07:30
		// yields a string ending in " 07:30:00".
		String currTimeStr=CommonUtil.getInstance().timeMillisToString(System.currentTimeMillis());
		currTimeStr=currTimeStr+" "+time+":00";
		// With no weekdays ticked the alarm is one-shot: today if the time is still ahead,
		// otherwise 86,400,000 ms later, so 07:00 set at 08:00 fires tomorrow at 07:00.
		if (week_choice.toString().equals("")||week_choice.toString().equals("[]")) {
			if (CommonUtil.getInstance().StringToTimeMillis(currTimeStr)>System.currentTimeMillis()) {
				alarmClockTable.setTime(CommonUtil.getInstance().StringToTimeMillis(currTimeStr));
			}else{
				alarmClockTable.setTime(CommonUtil.getInstance().StringToTimeMillis(currTimeStr)+24*60*60*1000);
			}
		}else{
			// Drops the brackets from the stored "[1,3]" and splits it into "1" and "3"; spaces
			// were removed at save, so the parts compare directly with todayOfWeek+"".
			String repeatDays[]=alarmClockTable.getRepeat().substring(1, alarmClockTable.getRepeat().length()-1).split(",");
			boolean isExist=false;
			// Calendar gives SUNDAY=1 to SATURDAY=7, so the range becomes 0..6.
			int todayOfWeek=Calendar.getInstance().get(Calendar.DAY_OF_WEEK)-1;//减一使星期天为0，星期一为1
			if (CommonUtil.getInstance().StringToTimeMillis(currTimeStr)>System.currentTimeMillis()) {//如果当前时间在设置时间之前
				for (int i = 0; i < repeatDays.length; i++) {
					if(repeatDays[i].equals(todayOfWeek+"")){
						isExist=true;
					}
				}
				// Today fires only if it is a ticked day and the time has not yet passed.
				if (isExist) {
					alarmClockTable.setTime(CommonUtil.getInstance().StringToTimeMillis(currTimeStr));
				}else{
					// Wraps Saturday (6) to Sunday (0). The RingUtil state is reset before the
					// lookup, then its offset from tomorrow over the ticked days is added to
					// today's time.
					int tommorwOfWeek = todayOfWeek + 1 > 6 ? 0 : todayOfWeek + 1;//计算出明天是一周中的第几天
					RingUtil.getInstance().setPlusDay(0);
					alarmClockTable.setTime(CommonUtil.getInstance().StringToTimeMillis(currTimeStr)+RingUtil.getInstance().getLastDayOfWeek(repeatDays, tommorwOfWeek));
				}
			}else{
				// Once today's time has passed, the search starts from tomorrow even when today is
				// a ticked day.
				todayOfWeek = todayOfWeek + 1 > 6 ? 0 : todayOfWeek + 1;//计算出明天是一周中的第几天
				RingUtil.getInstance().setPlusDay(0);
				alarmClockTable.setTime(CommonUtil.getInstance().StringToTimeMillis(currTimeStr)+RingUtil.getInstance().getLastDayOfWeek(repeatDays, todayOfWeek));
			}
		}

		Log.e("tag", "\ufffd\ufffd\ufffd\u00f5\u013d\ufffd\ufffd\ufffd\u0123\u02bd\ufffd\ufffd"+lock_index);
		alarmClockTable.setUnlock(lock_index);
		try {
			mAlarmClockTable.create(alarmClockTable);
		} catch (SQLException e) {
			e.printStackTrace();
		}
		// Scheduling runs after the insert, so the id it reads is whatever the insert left on
		// alarmClockTable. A failed insert is only logged, and the alarm is still scheduled; an
		// alarm saved switched off is not.
		if (isenable)
			addAlarm(alarmClockTable);
		setResult(1);
		finish();
	}
	public void AlarmRing(View v){
		Intent intent = new Intent(this,ChoiceRingActivity.class);
		startActivityForResult(intent, 100);
	}
	
	/**
	 * Registers a single one-shot RTC_WAKEUP alarm at getTime() that broadcasts to AlarmReceiver.
	 */
	private void addAlarm(AlarmClockTable alarmClockTable) {
		Intent intent= new Intent(this.getApplicationContext(), AlarmReceiver.class);
		intent.setAction("great");
		intent.putExtra("alarmId", alarmClockTable.getId());
		intent.putExtra("unLockModel", alarmClockTable.getUnlock()); 
		// The alarm id is the request code, so each stored alarm gets its own PendingIntent, and
		// an id reused with the same action and target refers to the same one.
		PendingIntent pendingIntent = PendingIntent.getBroadcast(this, alarmClockTable.getId(), intent, 0);
		AlarmManager am = (AlarmManager) getSystemService(Context.ALARM_SERVICE);
		am.set(AlarmManager.RTC_WAKEUP, alarmClockTable.getTime(), pendingIntent);
		Log.d("tag", "alarmClockTable.getRepeat():"
				+ alarmClockTable.getRepeat() + ",alarmId:"
				+ alarmClockTable.getId());
	}
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Only result code 2 for request 100 updates the ring. Until then ringpathStr stays null,
		// and Sure saves whatever name the TextView shows.
		if (requestCode == 100&&resultCode == 2) {
			ringnameStr = data.getExtras().getString("ringname");
			ringpathStr = data.getExtras().getString("ringpath");
			ringname.setText(ringnameStr);
		}
	}
	
	@Override
	public void onResume() {
		super.onResume();
		MobclickAgent.onResume(this);
	}

	
	@Override
	public void onPause() {
		super.onPause();
		MobclickAgent.onPause(this);
	}
}
