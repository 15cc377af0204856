package com.amap.api.location;

import android.content.Context;
import android.location.Location;
import android.location.LocationManager;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;

/**
 * Stand-in for AMap's location manager (com.amap.api.location.LocationManagerProxy). It hands on
 * to Android's LocationManager: a request takes the network provider's last known location and
 * reports it once to the listener on the main thread, as an AMapLocation with error code 0, or
 * with a non-zero error code when there is no location.
 */
public class LocationManagerProxy {
	private final LocationManager manager;
	private final Handler handler = new Handler(Looper.getMainLooper());

	private LocationManagerProxy(Context context) {
		manager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
	}

	public static LocationManagerProxy getInstance(Context context) {
		return new LocationManagerProxy(context);
	}

	/** The provider, interval and distance are taken as given: the fix always comes from the network provider. */
	public void requestLocationData(String provider, long minTime, float minDistance,
			final AMapLocationListener listener) {
		AMapLocation result;
		try {
			Location last = manager.getLastKnownLocation(LocationManager.NETWORK_PROVIDER);
			result = last != null ? new AMapLocation(last)
					: new AMapLocation(provider, AMapLocException.ERROR_NO_LOCATION, "no location");
		} catch (SecurityException e) {
			result = new AMapLocation(provider, AMapLocException.ERROR_NO_PERMISSION, e.getMessage());
		}
		final AMapLocation location = result;
		// The listener is the token, so removeUpdates(listener) drops a report not yet delivered.
		handler.postAtTime(new Runnable() {
			@Override
			public void run() {
				listener.onLocationChanged(location);
			}
		}, listener, SystemClock.uptimeMillis());
	}

	/** Only the network provider is used here, so GPS stays off either way. */
	public void setGpsEnable(boolean enable) {
	}

	public void removeUpdates(AMapLocationListener listener) {
		handler.removeCallbacksAndMessages(listener);
	}

	public void destory() {
		handler.removeCallbacksAndMessages(null);
	}
}
