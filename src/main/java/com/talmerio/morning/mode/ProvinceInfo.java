/*
 * Bean pairing a province name with its list of CityInfo entries; both fields only have setters.
 */
package com.talmerio.morning.mode;

import java.util.List;

/**
 * 省份及其城市
 */
public class ProvinceInfo {
	private String provinceName;
	private List<CityInfo> cityInfos;

	public void setProvinceName(String provinceName) {
		this.provinceName = provinceName;
	}

	public void setCityInfos(List<CityInfo> cityInfos) {
		this.cityInfos = cityInfos;
	}
}
