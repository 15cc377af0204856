/*
 * Thread subclass that does its work in the constructor rather than in run: it loads the first
 * SettingTable row through DBHelper's ORMLite DAO, creating and storing a default row when the
 * table is empty. The default takes the current system-stream volume from AudioManager. run only
 * defers to Thread.run, which does nothing without a Runnable, so starting the thread adds no
 * work; the loaded row stays in mSettingtable.
 */
package com.talmerio.morning.impl;

import android.content.Context;
import android.media.AudioManager;
import android.util.Log;

import com.j256.ormlite.dao.Dao;
import com.talmerio.morning.dbhelper.DBHelper;
import com.talmerio.morning.mode.SettingTable;

import java.sql.SQLException;
import java.util.List;

/**
 * 本文件是用来获取铃声设置参数的线程
 */
public class RingContrlThread extends Thread {
	private Context context;
	private int alarmId;
	private DBHelper dbhelper;
	private Dao<SettingTable, Integer> settingtable;
	private List<SettingTable> setting;

	private SettingTable mSettingtable;

	public RingContrlThread(Context context, int alarmId) {
		super();
		this.context = context;
		this.alarmId = alarmId;
		// Runs on the constructing thread, so the query and any insert finish before start is ever
		// called.
		getSettings();
	}

	private void getSettings() {
		AudioManager mAudioManager = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
		// max is only logged; current is the value stored as the default volume.
		int max = mAudioManager.getStreamMaxVolume(AudioManager.STREAM_SYSTEM);
		int current = mAudioManager.getStreamVolume(AudioManager.STREAM_SYSTEM);
		Log.d("SYSTEM", "max : " + max + " current : " + current);
		this.dbhelper = DBHelper.getInstance(context);
		try {
			settingtable = dbhelper.getSettingDao();

			setting = settingtable.queryForAll();
		} catch (SQLException e) {
			e.printStackTrace();
		}
		// When several rows exist, only the first one returned is used and the rest are ignored.
		if (setting.size() > 0) {
			Log.d("tag", setting.get(0).getNowtime());
			Log.d("tag", setting.get(0).getBellnumber());
			Log.d("tag", setting.get(0).getBelltime());
			Log.d("tag", setting.get(0).getSpacetime());
			mSettingtable = setting.get(0);
		} else {
			// 没有设置记录时写入默认值
			mSettingtable = new SettingTable();
			mSettingtable.setNowtime("\ufffd\ufffd\ufffd\ufffd\u02b1\ufffd\ufffd");
			mSettingtable.setBellnumber("5\ufffd\ufffd\ufffd\ufffd");
			mSettingtable.setBelltime("\ufffd\ufffd\ufffd\ufffd");
			mSettingtable.setSpacetime("5\ufffd\ufffd\ufffd\ufffd");
			mSettingtable.setVolume(current);
			try {
				// Storing the default means later constructions find a row and take the first
				// branch; if the insert fails it is only printed, and the in-memory default is
				// still used.
				settingtable.create(mSettingtable);
			} catch (SQLException e) {
				e.printStackTrace();
			}
		}

	}

	@Override
	public void run() {
		super.run();
	}

}
