/*
 * ORMLite entity for the RemindMode table, one schedule reminder per row, with accessors only. It
 * carries two identifiers: callid is the database-generated primary key, while the id column is a
 * separate string set by the caller. Most scheduling data (week days, date, second, cycle, called
 * flag) is kept as strings, while creattime and ringTime are longs and alarmId is an int.
 */
package com.talmerio.morning.mode;

import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

/**
 * 本文件是创建日程闹铃的dao数据库类文件
 */
@DatabaseTable(tableName = "RemindMode")
public class RemindMode {
	/**
	 * Generated on insert, so a new object has callid 0 until it is created; primary-key lookups
	 * use this field, not id.
	 */
	@DatabaseField(generatedId = true)
	private int callid;
	/**
	 * Not the primary key, and the annotation adds no unique constraint, so uniqueness rests on
	 * the callers.
	 */
	@DatabaseField(columnName = "id")
	private String id;// 唯一
	@DatabaseField(columnName = "title")
	private String title;// 日程名称
	@DatabaseField(columnName = "note")
	private String note;// 日程备注
	@DatabaseField(columnName = "fromname")
	private String fromname;// 来源
	/**
	 * Boxed Integer, so a missing count is stored and read back as null rather than 0.
	 */
	@DatabaseField(columnName = "callcount")
	private Integer callcount;// 重复次数
	@DatabaseField(columnName = "callweek")
	private String callweek;// 唤醒星期
	@DatabaseField(columnName = "calltime")
	private String calltime;// 唤醒年月日
	@DatabaseField(columnName = "imgpath")
	private String imgpath;
	/**
	 * iscalled and isweekcycle are strings, not booleans, so every caller must use the same text
	 * for each state.
	 */
	@DatabaseField(columnName = "iscalled")
	private String iscalled;
	@DatabaseField(columnName = "userid")
	private String userid;// 登陆用户id
	@DatabaseField(columnName = "isweekcycle")
	private String isweekcycle;
	@DatabaseField(columnName = "callsecond")
	private String callsecond;
	/**
	 * creattime, alarmId and ringTime are primitives, so an unset value is stored as 0, never
	 * null.
	 */
	@DatabaseField(columnName = "creattime")
	private long creattime;
	@DatabaseField(columnName = "alarmId")
	private int alarmId;
	@DatabaseField(columnName = "ringTime")
	private long ringTime;
	@DatabaseField(columnName = "repeatTime")
	private String repeatTime;// 循环周期
	public String getRepeatTime() {
		return repeatTime;
	}

	public void setRepeatTime(String repeatTime) {
		this.repeatTime = repeatTime;
	}

	public int getAlarmId() {
		return alarmId;
	}

	public void setAlarmId(int alarmId) {
		this.alarmId = alarmId;
	}

	public long getRingTime() {
		return ringTime;
	}

	public void setRingTime(long ringTime) {
		this.ringTime = ringTime;
	}

	public String getId() {
		return id;
	}

	public void setId(String id) {
		this.id = id;
	}

	public String getTitle() {
		return title;
	}

	public void setTitle(String title) {
		this.title = title;
	}

	public String getNote() {
		return note;
	}

	public void setNote(String note) {
		this.note = note;
	}

	public String getFromname() {
		return fromname;
	}

	public void setFromname(String fromname) {
		this.fromname = fromname;
	}

	public Integer getCallcount() {
		return callcount;
	}

	public void setCallcount(Integer callcount) {
		this.callcount = callcount;
	}

	public String getCallweek() {
		return callweek;
	}

	public void setCallweek(String callweek) {
		this.callweek = callweek;
	}

	public String getCalltime() {
		return calltime;
	}

	public void setCalltime(String calltime) {
		this.calltime = calltime;
	}

	public String getImgpath() {
		return imgpath;
	}

	public void setImgpath(String imgpath) {
		this.imgpath = imgpath;
	}

	public String getIscalled() {
		return iscalled;
	}

	public void setIscalled(String iscalled) {
		this.iscalled = iscalled;
	}

	public String getUserid() {
		return userid;
	}

	public void setUserid(String userid) {
		this.userid = userid;
	}

	public int getCallid() {
		return callid;
	}

	public void setCallid(int callid) {
		this.callid = callid;
	}

	public String getIsweekcycle() {
		return isweekcycle;
	}

	public void setIsweekcycle(String isweekcycle) {
		this.isweekcycle = isweekcycle;
	}

	public String getCallsecond() {
		return callsecond;
	}

	public void setCallsecond(String callsecond) {
		this.callsecond = callsecond;
	}

	public long getCreattime() {
		return creattime;
	}

	public void setCreattime(long creattime) {
		this.creattime = creattime;
	}
}
