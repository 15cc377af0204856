/*
 * ORMLite entity mapped to the AlarmClockTable table, one row per alarm, with plain getters and
 * setters and no logic of its own. The id is generated by the database on insert, so a new object
 * keeps id 0 until the DAO creates it. Times are stored as long values and the repeat pattern as
 * free text, and a newly constructed object starts with isShake true and isEnable false.
 */
package com.talmerio.morning.mode;

import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

/**
 * 本文件是用来创建闹铃数据库的
 */
@DatabaseTable(tableName = "AlarmClockTable")
public class AlarmClockTable {

	@DatabaseField(generatedId = true)
	private int id;
	@DatabaseField(columnName = "time")
	private long time;
	@DatabaseField(columnName = "repeat")
	private String repeat;
	@DatabaseField(columnName = "name")
	private String name;
	@DatabaseField(columnName = "ringname")
	private String ringname;
	@DatabaseField(columnName = "ringpath")
	private String ringpath;
	@DatabaseField(columnName = "creattime")
	private long creattime;
	@DatabaseField(columnName = "isEnable")
	private boolean isEnable;
	/**
	 * The true default applies only to objects built in code; rows read from the database take the
	 * stored column value.
	 */
	@DatabaseField(columnName = "isShake")
	private boolean isShake = true;
	/**
	 * Stored as a plain int with 0 for new objects; this class gives its values no meaning.
	 */
	@DatabaseField(columnName = "unlock")
	private int unlock;

	public boolean isEnable() {
		return isEnable;
	}

	public void setEnable(boolean isEnable) {
		this.isEnable = isEnable;
	}

	public long getTime() {
		return time;
	}

	public void setTime(long time) {
		this.time = time;
	}

	public String getRepeat() {
		return repeat;
	}

	public void setRepeat(String repeat) {
		this.repeat = repeat;
	}

	public int getId() {
		return id;
	}

	public void setId(int id) {
		this.id = id;
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public boolean isShake() {
		return isShake;
	}

	public void setShake(boolean isShake) {
		this.isShake = isShake;
	}

	public String getRingname() {
		return ringname;
	}

	public void setRingname(String ringname) {
		this.ringname = ringname;
	}

	public String getRingpath() {
		return ringpath;
	}

	public void setRingpath(String ringpath) {
		this.ringpath = ringpath;
	}

	public int getUnlock() {
		return unlock;
	}

	public void setUnlock(int unlock) {
		this.unlock = unlock;
	}

	public long getCreattime() {
		return creattime;
	}

	public void setCreattime(long creattime) {
		this.creattime = creattime;
	}

}
