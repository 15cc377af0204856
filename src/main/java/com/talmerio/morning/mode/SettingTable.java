/*
 * ORMLite entity for the SettingTable table; RingContrlThread reads only its first row as the
 * active settings and inserts a default row when the table is empty. Four of the five settings are
 * stored as strings, and volume is an int.
 */
package com.talmerio.morning.mode;

import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

/**
 * 本文件是设置控制的数据库表文件
 */
@DatabaseTable(tableName = "SettingTable")
public class SettingTable {

	/**
	 * Generated on insert, so a new object has id 0 until the DAO creates it.
	 */
	@DatabaseField(generatedId = true)
	private int id;

	@DatabaseField(columnName = "nowtime")
	private String nowtime;

	@DatabaseField(columnName = "belltime")
	private String belltime;

	@DatabaseField(columnName = "bellnumber")
	private String bellnumber;

	@DatabaseField(columnName = "spacetime")
	private String spacetime;

	/**
	 * RingContrlThread fills this with the raw system-stream volume read from AudioManager,
	 * unscaled, so its range follows that stream's maximum on the device.
	 */
	@DatabaseField(columnName = "volume")
	private int volume;

	public int getId() {
		return id;
	}

	public void setId(int id) {
		this.id = id;
	}

	public String getNowtime() {
		return nowtime;
	}

	public void setNowtime(String nowtime) {
		this.nowtime = nowtime;
	}

	public String getBelltime() {
		return belltime;
	}

	public void setBelltime(String belltime) {
		this.belltime = belltime;
	}

	public String getBellnumber() {
		return bellnumber;
	}

	public void setBellnumber(String bellnumber) {
		this.bellnumber = bellnumber;
	}
	
	public String getSpacetime() {
		return spacetime;
	}

	public void setSpacetime(String spacetime) {
		this.spacetime = spacetime;
	}

	public int getVolume() {
		return volume;
	}

	public void setVolume(int volume) {
		this.volume = volume;
	}

}
