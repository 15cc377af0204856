/*
 * Routes broadcasts by action string to arm, fire, snooze and cancel alarm clocks and reminders
 * through AlarmManager. On boot it starts KeepRunningService and re-arms enabled alarm clocks and
 * reminders read through DBHelper. When a "great" alarm fires, it opens an end-screen activity
 * chosen by unLockModel. "cancelAlarm", "delay" and "wakeup" cancel, snooze or re-arm that alarm,
 * and "remind", "delayRemind" and "cancelRemind" do the same for reminders. Each pending broadcast
 * is keyed by its action plus alarmId as the request code, so a later set or cancel with the same
 * pair acts on the earlier one.
 */
package com.talmerio.morning.receiver;

import android.annotation.SuppressLint;
import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.util.Log;
import android.widget.Toast;

import com.j256.ormlite.dao.Dao;
import com.talmerio.morning.activity.CommonAlarmEndActivity;
import com.talmerio.morning.activity.CountAlarmEndActivity;
import com.talmerio.morning.activity.FunnyAlarmEndActivity;
import com.talmerio.morning.activity.LineAlarmEndActivity;
import com.talmerio.morning.dbhelper.DBHelper;
import com.talmerio.morning.mode.AlarmClockTable;
import com.talmerio.morning.mode.RemindMode;
import com.talmerio.morning.utils.CommonUtil;

import java.sql.SQLException;
import java.util.List;

public class AlarmReceiver extends BroadcastReceiver {
	/**
	 * Shared scratch fields: each branch of onReceive and each helper overwrites them before use,
	 * so they carry nothing between broadcasts.
	 */
	private PendingIntent pi;
	private AlarmManager mgr;
	private int alarmId = 0;
	private int unLockModel = 0;

	@Override
	public void onReceive(Context context, Intent intent) {
		// The action checks are separate ifs rather than else-ifs, but each broadcast carries one
		// action, so at most one branch runs.
		if (intent.getAction().equals("android.intent.action.BOOT_COMPLETED")) {
			Intent service = new Intent(context, KeepRunningService.class);
			context.startService(service);
			
			// 开机，恢复闹钟
			DBHelper dbhelper = DBHelper.getInstance(context);
			List<AlarmClockTable> list = null;
			try {
				list = dbhelper.getAlarmClockDao().queryForAll();
				for (int i = 0; i < list.size(); i++) {
					// Only enabled rows are re-armed here, and addAlarm checks isEnable again
					// before arming.
					if (list.get(i).isEnable()) {
						addAlarm(list.get(i), context);
					}
				}
			} catch (SQLException e) {
				e.printStackTrace();
			}

			// 开机，恢复提醒事
			List<RemindMode> listRemindModels = null;
			try {
				listRemindModels = dbhelper.getAddRemindDao().queryForAll();
				for (int i = 0; i < listRemindModels.size(); i++) {
					// Every stored reminder is passed on, and addAlarm decides whether it is still
					// due.
					addAlarm(listRemindModels.get(i), context);
				}
			} catch (SQLException e) {
				e.printStackTrace();
			}
		}

		if (intent.getAction().equals("great")) {
			// 闹钟触发后至铃声结束页面
			Intent i = null;
			alarmId = intent.getIntExtra("alarmId", 0);
			unLockModel = intent.getIntExtra("unLockModel", 0);
			String random = intent.getStringExtra("random");
			Log.e("tag", "great->unLockModel:" + unLockModel + ",random:"
					+ random);

			// unLockModel picks the end screen: 0 Common, 1 Line, 2 Count, 3 Funny. Each screen
			// gets the alarmId so it can look the alarm up.
			switch (unLockModel) {
			case 0:
				i = new Intent(context.getApplicationContext(),
						CommonAlarmEndActivity.class);
				i.putExtra("alarmId", alarmId);
				break;
			case 1:
				i = new Intent(context.getApplicationContext(),
						LineAlarmEndActivity.class);
				i.putExtra("alarmId", alarmId);
				break;
			case 2:
				i = new Intent(context.getApplicationContext(),
						CountAlarmEndActivity.class);
				i.putExtra("alarmId", alarmId);
				break;
			case 3:
				i = new Intent(context.getApplicationContext(),
						FunnyAlarmEndActivity.class);
				i.putExtra("alarmId", alarmId);
				break;
			}
			// FLAG_ACTIVITY_NEW_TASK is needed because the activity is started from a receiver
			// context rather than from an activity.
			i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK
					| Intent.FLAG_ACTIVITY_EXCLUDE_FROM_RECENTS);
			context.startActivity(i);
		}

		// 闹钟取消
		if (intent.getAction().equals("cancelAlarm")) {
			alarmId = intent.getIntExtra("alarmId", 0);
			cancelAlarm(context, alarmId);
		}

		// 接收稍后醒来
		if (intent.getAction().equals("delay")) {
			// delayMills is relative to now, so a snooze extra of 300000 fires "great" again five
			// minutes after this broadcast.
			long delayMills = intent.getLongExtra("delayMills", 0);
			unLockModel = intent.getIntExtra("unLockModel", 0);
			alarmId = intent.getIntExtra("alarmId", 0);
			scheduleAlarms(context, delayMills, unLockModel, alarmId);
		}

		// 接收起床
		if (intent.getAction().equals("wakeup")) {
			alarmId = intent.getIntExtra("alarmId", 0);
			unLockModel = intent.getIntExtra("unLockModel", 0);
			Log.e("tag", "3:alarmId=" + alarmId + ",unLockModel=" + unLockModel);
			// Unlike the snooze overload, this one takes the fire time from the stored
			// AlarmClockTable row rather than from the intent.
			scheduleAlarms(context, alarmId, unLockModel);
		}

		// 提醒
		if (intent.getAction().equals("remind")) {
			alarmId = intent.getIntExtra("alarmId", 0);
			long ringTime = intent.getLongExtra("ringTime", 0);
			Log.e("tag", "AlarmReceiver getIntent的ringTime:" + ringTime);

			boolean isRepeat = intent.getBooleanExtra("isRepeat", false);
			// Both branches open the same screen with the same extras. Only the isRepeat value
			// passed on differs.
			if (isRepeat) {
				Intent i = new Intent(context.getApplicationContext(),
						CommonAlarmEndActivity.class);
				i.putExtra("alarmId", alarmId);
				i.putExtra("ringTime", ringTime);
				i.putExtra("isRepeat", true);
				i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK
						| Intent.FLAG_ACTIVITY_EXCLUDE_FROM_RECENTS);
				context.startActivity(i);
			} else {
				// 到提醒的点
				Intent i = new Intent(context.getApplicationContext(),
						CommonAlarmEndActivity.class);
				i.putExtra("alarmId", alarmId);
				i.putExtra("ringTime", ringTime);
				i.putExtra("isRepeat", false);
				i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK
						| Intent.FLAG_ACTIVITY_EXCLUDE_FROM_RECENTS);
				context.startActivity(i);
			}
		}

		// 稍后醒来
		if (intent.getAction().equals("delayRemind")) {
			alarmId = intent.getIntExtra("alarmId", 0);
			long ringTime = intent.getLongExtra("ringTime", 0);
			// The "remind" broadcast is re-armed with alarmId as the request code, so it replaces
			// any pending remind for the same id.
			mgr = (AlarmManager) context
					.getSystemService(Context.ALARM_SERVICE);
			Intent intent1 = new Intent(context.getApplicationContext(),
					AlarmReceiver.class);
			intent1.setAction("remind");
			intent1.putExtra("alarmId", alarmId);
			intent1.putExtra("ringTime", ringTime);
			intent1.putExtra("isRepeat",
					intent.getBooleanExtra("isRepeat", false));
			// isRepeat is copied from the incoming intent so the delayed remind keeps the
			// reminder's repeat mode.
			pi = PendingIntent.getBroadcast(context.getApplicationContext(),
					alarmId, intent1, 0);
			mgr.set(AlarmManager.RTC_WAKEUP, System.currentTimeMillis()
					+ intent.getLongExtra("delayMills", 0), pi);
		}

		// 取消提醒响铃页
		if (intent.getAction().equals("cancelRemind")) {
			alarmId = intent.getIntExtra("alarmId", 0);
			// The reminder's pending "remind" alarm, as set for alarmId.
			Intent intent2 = new Intent(context.getApplicationContext(),
					AlarmReceiver.class);
			intent2.setAction("remind");
			mgr = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
			// PendingIntent matching ignores extras, so this bare "remind" intent with request
			// code alarmId matches the one armed with extras and cancels it.
			mgr.cancel(PendingIntent.getBroadcast(context, alarmId, intent2, 0));
		}
	}

	/**
	 * 创建定时闹铃
	 * 
	 * @param context
	 */
	@SuppressLint("ShowToast")
	private void scheduleAlarms(Context context, int alarmId, int unLockModel) {
		mgr = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
		Intent intent = new Intent(context.getApplicationContext(),
				AlarmReceiver.class);
		intent.setAction("great");
		intent.putExtra("unLockModel", unLockModel);
		intent.putExtra("alarmId", alarmId);
		Log.e("tag", "4:alarmId=" + alarmId + "unLockModel=" + unLockModel);
		DBHelper dbhelper = DBHelper.getInstance(context);
		try {
			Dao<AlarmClockTable, Integer> alarmDao = dbhelper
					.getAlarmClockDao();
			AlarmClockTable act = alarmDao.queryForId(alarmId);
			// A repeat string that is non-null and not "" or "[]" counts as a repeating alarm. It
			// is re-armed at the time stored in the row. A missing row (act == null) does nothing.
			if (act != null && act.getRepeat() != null
					&& !act.getRepeat().equals("") && !act.getRepeat().equals("[]")) {
				pi = PendingIntent.getBroadcast(context, alarmId, intent, 0);
				Log.e("tag", "" + CommonUtil.getInstance().timeMillisToStringAll(act.getTime()));
				mgr.set(AlarmManager.RTC_WAKEUP, act.getTime(), pi);
			} else if (act != null) {
				// 非重复闹钟，设置完改为不可用
				act.setEnable(false);
				alarmDao.update(act);
				Log.e("tag", "");
			}
		} catch (SQLException e) {
			e.printStackTrace();
		}
	}

	/**
	 * 小睡定时闹钟
	 * 
	 * @param context
	 */
	private void scheduleAlarms(Context context, long delayMills,
			int unLockModel, int alarmId) {
		mgr = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
		Intent intent = new Intent(context.getApplicationContext(),
				AlarmReceiver.class);
		intent.setAction("great");
		intent.putExtra("unLockModel", unLockModel);
		intent.putExtra("alarmId", alarmId);
		// Request code alarmId with action "great" matches the regular alarm for this id, so the
		// snooze replaces it rather than adding a second one.
		pi = PendingIntent.getBroadcast(context, alarmId, intent, 0);
		// Example: a delayMills of 600000 fires ten minutes from now.
		mgr.set(AlarmManager.RTC_WAKEUP, System.currentTimeMillis()
				+ delayMills, pi);
	}

	/**
	 * 取消闹钟
	 * 
	 * @param context
	 * @param alarmId
	 */
	private void cancelAlarm(Context context, int alarmId) {
		mgr = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
		Intent intent = new Intent(context.getApplicationContext(),
				AlarmReceiver.class);
		intent.setAction("great");
		// No extras are set, yet this still matches the armed "great" alarm, because matching uses
		// action, component and request code.
		pi = PendingIntent.getBroadcast(context, alarmId, intent, 0);
		mgr.cancel(pi);
		Toast.makeText(context, "", Toast.LENGTH_SHORT).show();
	}

	/**
	 * 设置按时闹铃
	 * 
	 * @param alarmClockTable
	 */
	private void addAlarm(AlarmClockTable alarmClockTable, Context context) {
		CommonUtil.getInstance().ACT2String(alarmClockTable);
		if (alarmClockTable.isEnable()) {
			Intent intent = new Intent(context.getApplicationContext(),
					AlarmReceiver.class);
			intent.setAction("great");
			intent.putExtra("alarmId", alarmClockTable.getId());
			intent.putExtra("unLockModel", alarmClockTable.getUnlock());

			PendingIntent pendingIntent = PendingIntent.getBroadcast(context,
					alarmClockTable.getId(), intent, 0);

			AlarmManager am = (AlarmManager) context
					.getSystemService(Context.ALARM_SERVICE);
			// Cancelling first clears any pending "great" alarm for this id before the new time is
			// set.
			am.cancel(pendingIntent);
			am.set(AlarmManager.RTC_WAKEUP, alarmClockTable.getTime(),
					pendingIntent);

				Log.e("error:",
						"AlarmReceiver->\ufffd\ufffd\ufffd\u00f5\ufffd\ufffd\ufffd\ufffd\ufffd\u02b1\ufffd\ufffd\u03aa\ufffd\ufffd"
								+ CommonUtil
										.getInstance()
										.timeMillisToStringAll(
												alarmClockTable.getTime()));

		} else {
			
			
			//删除闹钟的时候，一定要取消
			Intent intent = new Intent(context.getApplicationContext(),
					AlarmReceiver.class);
			intent.setAction("great");
			intent.putExtra("alarmId", alarmClockTable.getId());
			intent.putExtra("unLockModel", alarmClockTable.getUnlock());

			PendingIntent pendingIntent = PendingIntent.getBroadcast(context,
					alarmClockTable.getId(), intent, 0);

			AlarmManager am = (AlarmManager) context
					.getSystemService(Context.ALARM_SERVICE);
			am.cancel(pendingIntent);
		}
	}

	/**
	 * 提醒
	 * 
	 * @param remindMode
	 * @param context
	 */
	private void addAlarm(RemindMode remindMode, Context context) {
		// An isweekcycle value of "1" marks a repeating reminder. It is armed at its stored
		// ringTime even if that time has passed, and AlarmManager then delivers it right away.
		if (remindMode.getIsweekcycle().equals("1")) {
			Intent intent = new Intent(context.getApplicationContext(),
					AlarmReceiver.class);
			intent.setAction("remind");
			intent.putExtra("alarmId", remindMode.getAlarmId());
			intent.putExtra("ringTime", remindMode.getRingTime());
			intent.putExtra("isRepeat", true);
			PendingIntent pendingIntent = PendingIntent.getBroadcast(context,
					remindMode.getAlarmId(), intent, 0);
			AlarmManager am = (AlarmManager) context
					.getSystemService(Context.ALARM_SERVICE);

			Log.e("tag", ""
					+ CommonUtil.getInstance().timeMillisToStringAll(
							remindMode.getRingTime()));

			am.set(AlarmManager.RTC_WAKEUP, remindMode.getRingTime(),
					pendingIntent);
		} else {
			//已经响铃的不在开机后在启动
			if (System.currentTimeMillis() > remindMode.getRingTime()) {
				
			} else {
				Intent intent = new Intent(context.getApplicationContext(),
						AlarmReceiver.class);
				intent.setAction("remind");
				intent.putExtra("alarmId", remindMode.getAlarmId());
				intent.putExtra("ringTime", remindMode.getRingTime());
				intent.putExtra("isRepeat", false);
				PendingIntent pendingIntent = PendingIntent.getBroadcast(
						context, remindMode.getAlarmId(), intent, 0);
				AlarmManager am = (AlarmManager) context
						.getSystemService(Context.ALARM_SERVICE);

				am.set(AlarmManager.RTC_WAKEUP, remindMode.getRingTime(),
						pendingIntent);

			}
		}

	}

}
