package com.amap.api.location;

import android.location.LocationListener;

/**
 * Stand-in for AMap's location listener (com.amap.api.location.AMapLocationListener): Android's
 * LocationListener plus the callback that receives an AMapLocation.
 */
public interface AMapLocationListener extends LocationListener {
	void onLocationChanged(AMapLocation location);
}
