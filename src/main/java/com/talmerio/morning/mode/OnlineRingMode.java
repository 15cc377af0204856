/*
 * Serializable value object for one online ringtone entry, holding text fields, an id and a list
 * index, with plain accessors only. It has no ORMLite annotations, so the DAOs do not persist it,
 * and its times are kept as strings rather than parsed.
 */
package com.talmerio.morning.mode;

import java.io.Serializable;

/**
 * 本文件是构建在线铃声Mode类的
 */
public class OnlineRingMode implements Serializable {
	/**
	 * Declared explicitly so the serialized form's version does not depend on the default computed
	 * from the class structure.
	 */
	private static final long serialVersionUID = 1L;
	/**
	 * Boxed Integer, so an entry can have no id at all (null), unlike the primitive index, which
	 * defaults to 0.
	 */
	private Integer id; // 唯一ID标识
	private String ringname; // 铃声名称
	private String fromname; // 来源姓名
	private String imgpath;
	private String ringpath;
	private String createtime; // 创建时间
	private String updatetime;// 更新时间
	private int index;
	public Integer getId() {
		return id;
	}
	public void setId(Integer id) {
		this.id = id;
	}
	public String getRingname() {
		return ringname;
	}
	public void setRingname(String ringname) {
		this.ringname = ringname;
	}
	public String getFromname() {
		return fromname;
	}
	public void setFromname(String fromname) {
		this.fromname = fromname;
	}
	public String getImgpath() {
		return imgpath;
	}
	public void setImgpath(String imgpath) {
		this.imgpath = imgpath;
	}
	public String getRingpath() {
		return ringpath;
	}
	public void setRingpath(String ringpath) {
		this.ringpath = ringpath;
	}
	public String getCreatetime() {
		return createtime;
	}
	public void setCreatetime(String createtime) {
		this.createtime = createtime;
	}
	public String getUpdatetime() {
		return updatetime;
	}
	public void setUpdatetime(String updatetime) {
		this.updatetime = updatetime;
	}
	public int getIndex() {
		return index;
	}
	public void setIndex(int index) {
		this.index = index;
	}

}
