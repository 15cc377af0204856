/*
 * Plain bean for one district entry with its id, name and owning province, each set and read
 * through setters and getters with no checks.
 */
package com.talmerio.morning.mode;

/**
 * raw/citys 里的一个区县：id 是区域编号，city 是它所属的省（最外层的键）
 */
public class Citys {
	private String id;
	private String name;
	private String city;

	public String getId() {
		return id;
	}

	public void setId(String id) {
		this.id = id;
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public String getCity() {
		return city;
	}

	public void setCity(String city) {
		this.city = city;
	}
}
