/*
 * Detects phone shakes from the accelerometer and calls one listener per shake. The constructor
 * registers this object at game rate straight away, onSensorChanged filters each reading by
 * magnitude and by time gap, and stop() unregisters it. On a device with no accelerometer nothing
 * is registered and shake() never fires.
 */
package com.talmerio.morning.utils;

import android.content.Context;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;

/**
 * 摇晃检测：加速度传感器的合加速度（去掉重力）超过阈值算一次摇晃，
 * 两次摇晃至少间隔 SHAKE_INTERVAL 毫秒。创建即开始监听，stop() 停止。
 */
public class CensorManager implements SensorEventListener {
	/** 超过重力的加速度阈值，m/s² */
	public static final float SHAKE_THRESHOLD = 8f;
	public static final long SHAKE_INTERVAL = 500;

	private SensorManager sensorManager;
	private OnShakedListener onShakedListener;
	private long lastShakeTime;

	public interface OnShakedListener {
		void shake();
	}

	public CensorManager(Context context) {
		sensorManager = (SensorManager) context.getSystemService(Context.SENSOR_SERVICE);
		Sensor sensor = sensorManager.getDefaultSensor(Sensor.TYPE_ACCELEROMETER);
		if (sensor != null) {
			sensorManager.registerListener(this, sensor, SensorManager.SENSOR_DELAY_GAME);
		}
	}

	public void setonShakedListener(OnShakedListener listener) {
		this.onShakedListener = listener;
	}

	public void stop() {
		sensorManager.unregisterListener(this);
	}

	@Override
	public void onSensorChanged(SensorEvent event) {
		float x = event.values[0], y = event.values[1], z = event.values[2];
		// Example: a phone at rest reads about 9.81 in total, so a is near 0; a jolt with a total
		// of 20 gives about 10.2, which is above the threshold of 8.
		double a = Math.sqrt(x * x + y * y + z * z) - SensorManager.GRAVITY_EARTH;
		long now = System.currentTimeMillis();
		// Math.abs lets a sudden drop toward free fall count too. lastShakeTime starts at 0, so
		// the first strong reading always passes the interval check.
		if (Math.abs(a) > SHAKE_THRESHOLD && now - lastShakeTime >= SHAKE_INTERVAL) {
			// The time is recorded even when no listener is set, so a shake before
			// setonShakedListener still starts the gap.
			lastShakeTime = now;
			if (onShakedListener != null) {
				onShakedListener.shake();
			}
		}
	}

	@Override
	public void onAccuracyChanged(Sensor sensor, int accuracy) {
	}
}
