package com.amap.api.location;

import android.location.Location;
import android.os.Bundle;

/**
 * Stand-in for AMap's location fix (com.amap.api.location.AMapLocation): an Android Location whose
 * place names are read from the location's extras (keys "province", "city", "district",
 * "citycode"), as a run puts them there, plus the fix's error.
 */
public class AMapLocation extends Location {
	private final AMapLocException exception;

	/** A successful fix copied from an Android location. */
	public AMapLocation(Location location) {
		super(location);
		exception = new AMapLocException(0, "success");
	}

	/** A failed fix of the given provider. */
	public AMapLocation(String provider, int errorCode, String message) {
		super(provider);
		exception = new AMapLocException(errorCode, message);
	}

	public AMapLocException getAMapException() {
		return exception;
	}

	public String getProvince() {
		return extra("province");
	}

	public String getCity() {
		return extra("city");
	}

	public String getDistrict() {
		return extra("district");
	}

	public String getCityCode() {
		return extra("citycode");
	}

	private String extra(String key) {
		Bundle extras = getExtras();
		return extras == null ? null : extras.getString(key);
	}
}
