package com.talmerio.morning;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.ActivityManager;
import android.app.AlarmManager;
import android.app.Application;
import android.app.Service;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.media.AudioManager;
import android.os.Environment;
import android.os.Looper;
import android.telephony.TelephonyManager;

import com.loopj.android.http.AsyncHttpClient;
import com.sun.net.httpserver.HttpServer;
import com.talmerio.morning.dbhelper.DBHelper;
import com.talmerio.morning.http.HttpServiceYQS;
import com.talmerio.morning.utils.AppConfig;

import org.apache.http.conn.params.ConnRoutePNames;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowChoreographer;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowSensor;

import java.io.File;
import java.lang.reflect.Field;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

import server.MorningServer;

/**
 * Does under Robolectric what a device does by itself: grants the manifest's permissions, mounts
 * external storage, runs the main looper while answers arrive on other threads, creates the services
 * the app starts and reports them as running, fires the alarms AlarmManager holds, and gives
 * MediaPlayer media info.
 */
public final class Device {
	private static final List<ActivityManager.RunningServiceInfo> running = new ArrayList<>();

	public static Application app() {
		return RuntimeEnvironment.getApplication();
	}

	/** A fresh device for each test: the app's singletons lose the last test's context, the server its state. */
	public static void boot() throws Exception {
		setStatic(AppConfig.class, "appConfig", null);
		setStatic(DBHelper.class, "mDbHelper", null);
		AppConfig.isRunning = false;
		AppConfig.isAddSuccess = false;
		running.clear();
		MorningServer.start(new File("target/server-data"));
		MorningServer.reset();
		String[] permissions = app().getPackageManager().getPackageInfo(app().getPackageName(),
				PackageManager.GET_PERMISSIONS).requestedPermissions;
		shadowOf(app()).grantPermissions(permissions);
		TelephonyManager phone = (TelephonyManager) app().getSystemService(Context.TELEPHONY_SERVICE);
		shadowOf(phone).setDeviceId("864690020000001");
		ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(1000, 0));
		// A phone has mounted storage, an accelerometer and its alarm volume up.
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		SensorManager sensors = (SensorManager) app().getSystemService(Context.SENSOR_SERVICE);
		shadowOf(sensors).addSensor(ShadowSensor.newInstance(Sensor.TYPE_ACCELEROMETER));
		AudioManager audio = (AudioManager) app().getSystemService(Context.AUDIO_SERVICE);
		audio.setStreamVolume(AudioManager.STREAM_ALARM, audio.getStreamMaxVolume(AudioManager.STREAM_ALARM), 0);
		// Frames come as the clock moves, not all at once: an animation that restarts itself ends only in time.
		ShadowChoreographer.setPaused(true);
	}

	private static void setStatic(Class<?> type, String name, Object value) throws Exception {
		Field field = type.getDeclaredField(name);
		field.setAccessible(true);
		field.set(null, value);
	}

	/** Runs the main looper until done says so, letting HTTP answers arrive; false when time ran out. */
	public static boolean idleUntil(BooleanSupplier done, long timeoutMillis) {
		long end = System.currentTimeMillis() + timeoutMillis;
		while (true) {
			idleFor(50);
			if (done.getAsBoolean()) {
				return true;
			}
			if (System.currentTimeMillis() > end) {
				return false;
			}
			try {
				Thread.sleep(50);
			} catch (InterruptedException e) {
				return false;
			}
		}
	}

	/** Lets the main looper's clock run on, firing what was posted for later. */
	public static void idleFor(long millis) {
		shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(millis));
	}

	/** Opens the activity the app started last from context, as the system would; null if none. */
	@SuppressWarnings("unchecked")
	public static <T extends Activity> T nextActivity(Context context) throws Exception {
		Intent intent = shadowOf(app()).getNextStartedActivity();
		if (intent == null && context instanceof Activity) {
			intent = shadowOf((Activity) context).getNextStartedActivity();
		}
		if (intent == null) {
			return null;
		}
		Class<T> type = (Class<T>) Class.forName(intent.getComponent().getClassName());
		return Robolectric.buildActivity(type, intent).setup().get();
	}

	/** Creates and starts the services the app asked for, and reports them as running. */
	@SuppressWarnings("unchecked")
	public static List<Service> runStartedServices() throws Exception {
		List<Service> services = new ArrayList<>();
		Intent intent;
		while ((intent = shadowOf(app()).getNextStartedService()) != null) {
			Class<Service> type = (Class<Service>) Class.forName(intent.getComponent().getClassName());
			services.add(Robolectric.buildService(type, intent).create().startCommand(0, 1).get());
			ActivityManager.RunningServiceInfo info = new ActivityManager.RunningServiceInfo();
			info.service = new ComponentName(app(), type);
			info.started = true;
			running.add(info);
		}
		ActivityManager am = (ActivityManager) app().getSystemService(Context.ACTIVITY_SERVICE);
		shadowOf(am).setServices(new ArrayList<>(running));
		return services;
	}

	public static ShadowAlarmManager alarms() {
		return shadowOf((AlarmManager) app().getSystemService(Context.ALARM_SERVICE));
	}

	/** Fires the next alarm AlarmManager holds, as its time comes; false when none is set. */
	public static boolean fireNextAlarm() throws Exception {
		ShadowAlarmManager.ScheduledAlarm alarm = alarms().getNextScheduledAlarm();
		if (alarm == null) {
			return false;
		}
		alarm.operation.send();
		shadowOf(Looper.getMainLooper()).idle();
		return true;
	}

	/** A server of the test's own that answers every request with json, the app's HTTP client routed through it. */
	public static HttpServer answering(String json) throws Exception {
		HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		server.createContext("/", exchange -> {
			byte[] body = json.getBytes(StandardCharsets.UTF_8);
			exchange.sendResponseHeaders(200, body.length);
			exchange.getResponseBody().write(body);
			exchange.close();
		});
		server.start();
		routeThrough(server);
		return server;
	}

	/** Routes the app's HTTP client through the test's own server, as a network in between would; null: direct again. */
	public static void routeThrough(HttpServer server) throws Exception {
		Field field = HttpServiceYQS.class.getDeclaredField("client");
		field.setAccessible(true);
		AsyncHttpClient client = (AsyncHttpClient) field.get(HttpServiceYQS.getInstance());
		if (server == null) {
			client.getHttpClient().getParams().removeParameter(ConnRoutePNames.DEFAULT_PROXY);
		} else {
			client.setProxy("127.0.0.1", server.getAddress().getPort());
		}
	}
}
