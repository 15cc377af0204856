/*
 * Holds one city name; there is only a setter, so nothing here reads the value back.
 */
package com.talmerio.morning.mode;

/**
 * 城市
 */
public class CityInfo {
	private String cityName;

	public void setCityName(String cityName) {
		this.cityName = cityName;
	}
}
