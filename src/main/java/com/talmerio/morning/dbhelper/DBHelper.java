/*
 * Opens the SQLite database "morning" at version 1 through ORMLite, with four tables mapped from
 * SettingTable, AlarmClockTable, RingTable and RemindMode. getInstance hands out one shared
 * helper. Each DAO getter builds its DAO on first call and caches it until close clears the cache.
 * onCreate builds the tables when the database is first opened, and onUpgrade drops all four
 * tables and then runs onCreate.
 */
package com.talmerio.morning.dbhelper;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.util.Log;

import com.j256.ormlite.android.apptools.OrmLiteSqliteOpenHelper;
import com.j256.ormlite.dao.Dao;
import com.j256.ormlite.support.ConnectionSource;
import com.j256.ormlite.table.TableUtils;
import com.talmerio.morning.mode.AlarmClockTable;
import com.talmerio.morning.mode.RemindMode;
import com.talmerio.morning.mode.RingTable;
import com.talmerio.morning.mode.SettingTable;

import java.sql.SQLException;

public class DBHelper extends OrmLiteSqliteOpenHelper {
	/**
	 * Raising this number makes onUpgrade run on the next open, which drops every table, so the
	 * stored rows are lost.
	 */
	private static final int DATABASE_VERSION = 1;
	private static final String DB_NAME = "morning";

	private static DBHelper mDbHelper;
	private Dao<SettingTable, Integer> mSettingTable;//设置的表
	private Dao<AlarmClockTable, Integer> mAlarmClockTable;//闹钟的表
	private Dao<RingTable, Integer> mRingTable;//铃声的表
	private Dao<RemindMode, Integer> mAddRemindTable;//备忘录的表

	private DBHelper(Context context) {
		super(context, DB_NAME, null, DATABASE_VERSION);
	}

	/**
	 * 单例获取该Helper
	 */
	public static DBHelper getInstance(Context context) {
		// The helper keeps the context from the first call; contexts passed on later calls are
		// ignored.
		if (mDbHelper == null) {
			mDbHelper = new DBHelper(context);
		}
		return mDbHelper;
	}

	@Override
	public void onCreate(SQLiteDatabase database,
			ConnectionSource connectionSource) {
		try {
			// All four creates share one try block, so if one throws, the tables after it are not
			// created and the error is only printed.
			TableUtils.createTable(connectionSource, SettingTable.class);
			TableUtils.createTable(connectionSource, AlarmClockTable.class);
			TableUtils.createTable(connectionSource, RingTable.class);
			TableUtils.createTable(connectionSource, RemindMode.class);
		} catch (SQLException e) {
			e.printStackTrace();
		}
	}

	@Override
	public void onUpgrade(SQLiteDatabase db, ConnectionSource connectionSource,
			int oldVersion, int newVersion) {
		try {
			// The true flag ignores errors, so a missing table does not stop the remaining drops
			// or the recreate.
			TableUtils.dropTable(connectionSource, SettingTable.class, true);
			TableUtils.dropTable(connectionSource, AlarmClockTable.class, true);
			TableUtils.dropTable(connectionSource, RingTable.class, true);
			TableUtils.dropTable(connectionSource, RemindMode.class, true);
			onCreate(db, connectionSource);
		} catch (SQLException e) {
			Log.e(DBHelper.class.getName(), "\ufffd\ufffd\ufffd\ufffd\ufffd\ufffd\ufffd\u077f\ufffd\u02a7\ufffd\ufffd", e);
			e.printStackTrace();
		}
	}

	public Dao<SettingTable, Integer> getSettingDao() throws SQLException {
		// getDao is called only while the field is null; later calls return the cached DAO.
		if (mSettingTable == null) {
			mSettingTable = getDao(SettingTable.class);
		}
		return mSettingTable;
	}
	
	public Dao<AlarmClockTable, Integer> getAlarmClockDao() throws SQLException {
		if (mAlarmClockTable == null) {
			mAlarmClockTable = getDao(AlarmClockTable.class);
		}
		return mAlarmClockTable;
	}
	
	public Dao<RingTable, Integer> getRingDao() throws SQLException {
		if (mRingTable == null) {
			mRingTable = getDao(RingTable.class);
		}
		return mRingTable;
	}
	
	public Dao<RemindMode, Integer> getAddRemindDao() throws SQLException {
		if (mAddRemindTable == null) {
			mAddRemindTable = getDao(RemindMode.class);
		}
		return mAddRemindTable;
	}
	

	@Override
	public void close() {
		super.close();
		// Clearing the cached DAOs makes each getter fetch a new DAO after the helper is opened
		// again.
		mSettingTable = null;
		mAlarmClockTable = null;
		mRingTable = null;
		mAddRemindTable = null;
	}
}
