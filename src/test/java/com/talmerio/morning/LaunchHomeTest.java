/*
 * Drives the launch screen and the home screen under Robolectric, each test starting from a fresh
 * Device.boot. The launch tests may give the network provider a last known location, run
 * SplashActivity through its controller, and then poll the main looper with Device.idleUntil until
 * an activity start or a toast shows up. Each test then checks what the local test server wrote to
 * the "reports" array of its state.json. The home tests build MainActivity and check the seeded
 * settings row, the date labels, the day/night toggle, the paths to the curve and the settings
 * screen, and the exit on a second back press. Private helpers build the launch intent, wait for a
 * started activity, find views and read the server's state.
 */
package com.talmerio.morning;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;
import android.os.Build;
import android.os.Bundle;
import android.os.SystemClock;
import android.text.format.DateFormat;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.widget.TextView;

import com.amap.api.location.LocationManagerProxy;
import com.sun.net.httpserver.HttpServer;
import com.talmerio.morning.activity.MainActivity;
import com.talmerio.morning.activity.SettingActivity;
import com.talmerio.morning.activity.SplashActivity;
import com.talmerio.morning.activity.TimeCurveActivity;
import com.talmerio.morning.dbhelper.DBHelper;
import com.talmerio.morning.mode.SettingTable;
import com.talmerio.morning.receiver.AlarmReceiver;
import com.talmerio.morning.utils.AppConfig;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowBuild;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.lang.reflect.Field;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/** Launch (SplashActivity) and home screen (MainActivity). */
@RunWith(RobolectricTestRunner.class)
public class LaunchHomeTest {

	@Before
	public void setUp() throws Exception {
		// Boot clears the app's singletons and the server's state and grants the manifest's
		// permissions. It also sets the device id that later assertions expect as userid.
		Device.boot();
	}

	/** Also the request path: the params' values, URL-encoded, in insertion order. */
	@Test
	public void launchWithFixSavesAreaAndUserReportsThemAndOpensHome() throws Exception {
		// The fix is set as the network provider's last known location, so the launch finds it
		// without waiting for an update. Its extras carry the names the launch matches to an area
		// id.
		Location fix = new Location(LocationManager.NETWORK_PROVIDER);
		Bundle place = new Bundle();
		place.putString("province", "广东省");
		place.putString("city", "深圳市");
		place.putString("district", "南山区");
		fix.setExtras(place);
		LocationManager lm = (LocationManager) Device.app().getSystemService(Context.LOCATION_SERVICE);
		shadowOf(lm).setLastKnownLocation(LocationManager.NETWORK_PROVIDER, fix);
		ShadowBuild.setModel("Mi 4/LTE"); // the report's path segments must be URL-encoded

		// setup runs create through resume and makes the activity visible, so locating and
		// reporting begin here.
		launch().setup();
		// Home is opened only after an HTTP answer comes in on another thread, so the main looper
		// is polled until a start appears or 20 seconds pass.
		Intent next = nextStarted(20000);

		assertEquals(MainActivity.class.getName(), next.getComponent().getClassName());
		AppConfig config = AppConfig.getAppConfig(Device.app());
		assertEquals("440305", config.getStringValue("citycode"));
		assertEquals("864690020000001", config.getStringValue("userid"));
		// The server's reports start empty after boot's reset, so index 0 is this launch's report.
		JSONObject report = reports().getJSONObject(0);
		assertEquals("864690020000001", report.getString("userid"));
		// The model and the release string are joined with no separator.
		assertEquals("Mi 4/LTE" + Build.VERSION.RELEASE, report.getString("phoneversion"));
		assertEquals("0", report.getString("phonetype"));
		assertEquals("440305", report.getString("areaid"));
	}

	/** No fix (nothing known): the report still goes; refused, its msg shows and launch stays; failed, it goes home. */
	@Test
	public void withoutFixReportGoesRefusedShowsMsgFailedGoesHome() throws Exception {
		// The server's handler thread adds to this list while the test thread reads it.
		List<String> paths = new CopyOnWriteArrayList<>();
		HttpServer refuser = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		refuser.createContext("/", exchange -> {
			paths.add(exchange.getRequestURI().getPath());
			byte[] body = "{\"status\":\"1\",\"msg\":\"user blocked\"}".getBytes(StandardCharsets.UTF_8);
			// Only the first request gets 200 with status "1", a refusal carrying its msg. Every
			// later request gets 500, so the second launch sees a failed request.
			exchange.sendResponseHeaders(paths.size() == 1 ? 200 : 500, body.length);
			exchange.getResponseBody().write(body);
			exchange.close();
		});
		refuser.start();
		// The app's HTTP client now goes through this server as a proxy, so each request lands in
		// the handler above.
		Device.routeThrough(refuser);
		try {
			SplashActivity splash = launch().setup().get();
			// A refusal surfaces as a toast of its msg, which is the condition polled for.
			assertTrue(Device.idleUntil(() -> "user blocked".equals(ShadowToast.getTextOfLatestToast()), 20000));
			assertTrue(paths.get(0).endsWith("/0/0")); // phonetype 0, areaid 0
			// After a refusal nothing is started and the launch screen stays open.
			assertNull(shadowOf(Device.app()).getNextStartedActivity());
			assertFalse(splash.isFinishing());

			// The second launch is answered with 500 and still reaches home, and the server has
			// then seen exactly two requests.
			launch().setup();
			assertEquals(MainActivity.class.getName(), nextStarted(20000).getComponent().getClassName());
			assertEquals(2, paths.size());
		} finally {
			// This runs even when an assertion fails, so the client is not left pointing at a
			// stopped server.
			Device.routeThrough(null);
			refuser.stop(0);
		}
	}

	@Test
	public void locationThatNeverAnswersTimesOutToHomeOnce() throws Exception {
		// Only create runs here, so the location request exists but the activity has not started
		// yet.
		ActivityController<SplashActivity> controller = launch().create();
		SplashActivity splash = controller.get();
		// The field is private and is read by reflection.
		Field manager = SplashActivity.class.getDeclaredField("aMapLocManager");
		manager.setAccessible(true);
		((LocationManagerProxy) manager.get(splash)).removeUpdates(splash); // the answer never comes
		// The rest of the lifecycle runs by hand once the listener is gone.
		controller.start().postCreate(null).resume().visible();

		// After 11 seconds of looper time nothing has started. One more second passes the launch's
		// timeout, and by then the report and the start must follow.
		Device.idleFor(11000);
		assertNull(shadowOf(Device.app()).getNextStartedActivity());
		Device.idleFor(1000);
		assertTrue(Device.idleUntil(() -> reports().length() == 1, 20000));
		List<Intent> started = new ArrayList<>();
		// Every start in the next 3 seconds is collected, and the poll stops early on a second
		// one. The assertion below then requires that home was opened exactly once.
		Device.idleUntil(() -> {
			Intent intent = shadowOf(Device.app()).getNextStartedActivity();
			if (intent != null) {
				started.add(intent);
			}
			return started.size() > 1;
		}, 3000);
		assertEquals(1, started.size());
		assertEquals(MainActivity.class.getName(), started.get(0).getComponent().getClassName());
		// With no fix the report's areaid is "0".
		assertEquals("0", reports().getJSONObject(0).getString("areaid"));
	}

	/** Left before the location answered: nothing reported meanwhile; back again, it locates and goes home. */
	@Test
	public void launchLeftBeforeLocationLocatesAgainOnReturn() throws Exception {
		// The launch is shown and then left, paused and stopped, before any location answer
		// arrives.
		ActivityController<SplashActivity> controller = launch().create().start().postCreate(null).resume();
		controller.pause().stop();
		// 13 seconds is longer than the timeout seen in the previous test, yet while stopped the
		// launch neither starts anything nor reports.
		Device.idleFor(13000);
		assertNull(shadowOf(Device.app()).getNextStartedActivity());
		assertEquals(0, reports().length());

		// Brought back to the front, the launch must reach home within the polling timeout.
		controller.restart().start().resume().visible();
		assertEquals(MainActivity.class.getName(), nextStarted(20000).getComponent().getClassName());
	}

	@Test
	public void districtMatchNeedsProvinceAndDistrict() throws Exception {
		// Only create is run. The matches below take the district first and the province second,
		// and give "0" when the district is known only under another province or the province is
		// null.
		SplashActivity splash = launch().create().get();
		assertEquals("440305", splash.nameSlectId("南山区", "广东省"));
		assertEquals("110105", splash.nameSlectId("朝阳区", "北京市"));
		assertEquals("0", splash.nameSlectId("朝阳区", "上海市"));
		assertEquals("0", splash.nameSlectId("南山区", null));
	}

	@Test
	public void homeSeedsSettingsShowsDateZoneTipAndSavesDayNight() throws Exception {
		MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
		// A short idle lets work posted during setup run before the checks.
		Device.idleFor(100);

		// The first home start seeds exactly one settings row into the database.
		List<SettingTable> rows = DBHelper.getInstance(Device.app()).getSettingDao().queryForAll();
		assertEquals(1, rows.size());
		assertEquals("5次", rows.get(0).getBellnumber());
		assertEquals("中国时间", text(main, R.id.main_time_zone));
		// The labels are compared with the same formats applied to the device clock, so the check
		// does not depend on the day it runs.
		Calendar now = Calendar.getInstance();
		assertEquals(DateFormat.format("yyyy-MM-dd", now).toString(), text(main, R.id.main_day));
		assertEquals(DateFormat.format("EEEE", now).toString(), text(main, R.id.main_week));
		assertTrue(ShadowDialog.getLatestDialog().isShowing()); // keep-running service not running

		int hour = now.get(Calendar.HOUR_OF_DAY);
		// Night runs from 18:00 to 05:59, and the star shows only then: at 17:59 nightHour is
		// false, at 18:00 it is true.
		boolean nightHour = hour >= 18 || hour < 6;
		View star = main.findViewById(R.id.main_star);
		assertEquals(nightHour, star.getVisibility() == View.VISIBLE);
		// Tapping the view flips the star and saves the flipped state as isNight.
		byText(main, "日/夜").performClick();
		assertEquals(!nightHour, star.getVisibility() == View.VISIBLE);
		assertEquals(!nightHour, AppConfig.getAppConfig(main).getBooleanValue("isNight", false));

		// Once the keep-running service runs (started at boot), home opens without the tip, in the saved look.
		new AlarmReceiver().onReceive(Device.app(), new Intent(Intent.ACTION_BOOT_COMPLETED));
		// The boot broadcast asks for the service, and runStartedServices builds it and lists it
		// as running, which is what the home screen checks.
		Device.runStartedServices();
		// If the count of shown dialogs is unchanged after a second home start, no tip was shown.
		int dialogs = ShadowDialog.getShownDialogs().size();
		MainActivity again = Robolectric.buildActivity(MainActivity.class).setup().get();
		assertEquals(dialogs, ShadowDialog.getShownDialogs().size());
		assertEquals(View.VISIBLE, again.findViewById(R.id.main_star).getVisibility()); // saved night, or a night hour
	}

	@Test
	public void homeOpensCurveBySwipeOrClockAndSettingsAndExitsOnSecondBack() throws Exception {
		MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
		Device.idleFor(100);

		View touch = main.findViewById(R.id.v_touch);
		long t = SystemClock.uptimeMillis();
		// Moving 100 px upward on the touch view, from y 500 to 400, opens the curve.
		touch.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 200, 500, 0));
		touch.dispatchTouchEvent(MotionEvent.obtain(t, t + 100, MotionEvent.ACTION_MOVE, 200, 450, 0));
		touch.dispatchTouchEvent(MotionEvent.obtain(t, t + 200, MotionEvent.ACTION_UP, 200, 400, 0));
		assertStarted(main, TimeCurveActivity.class);
		// The same distance downward, from 400 to 500.
		touch.dispatchTouchEvent(MotionEvent.obtain(t, t + 300, MotionEvent.ACTION_DOWN, 200, 400, 0));
		touch.dispatchTouchEvent(MotionEvent.obtain(t, t + 400, MotionEvent.ACTION_UP, 200, 500, 0));
		assertNull(shadowOf(main).getNextStartedActivity()); // a downward swipe opens nothing

		main.findViewById(R.id.main_alarm_clock).performClick();
		assertStarted(main, TimeCurveActivity.class);

		byText(main, "设置").performClick();
		assertStarted(main, SettingActivity.class);

		// A fresh home screen, so the back presses do not count any earlier press.
		MainActivity home = Robolectric.buildActivity(MainActivity.class).setup().get();
		// The first back press only shows the toast. The second, sent straight after it, finishes
		// the activity.
		home.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		assertEquals("连续点击两次，退出程序", ShadowToast.getTextOfLatestToast());
		assertFalse(home.isFinishing());
		home.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		assertTrue(home.isFinishing());
	}

	/** The launcher activity, as the start command opens it. */
	private static ActivityController<SplashActivity> launch() {
		// The package manager's launch intent is what the manifest declares. Checking that it
		// names SplashActivity and building with it gives the launch the same intent a real start
		// passes.
		Intent intent = Device.app().getPackageManager().getLaunchIntentForPackage(Device.app().getPackageName());
		assertEquals(SplashActivity.class.getName(), intent.getComponent().getClassName());
		return Robolectric.buildActivity(SplashActivity.class, intent);
	}

	private static Intent nextStarted(long timeoutMillis) {
		// getNextStartedActivity consumes the intent it returns, so the lambda stores it the first
		// time it is non-null, and the one-element array carries it out of the lambda.
		Intent[] next = new Intent[1];
		Device.idleUntil(() -> (next[0] = shadowOf(Device.app()).getNextStartedActivity()) != null, timeoutMillis);
		assertNotNull(next[0]);
		return next[0];
	}

	private static void assertStarted(Activity from, Class<?> type) {
		Intent intent = shadowOf(from).getNextStartedActivity();
		assertNotNull(intent);
		assertEquals(type.getName(), intent.getComponent().getClassName());
	}

	private static String text(Activity activity, int id) {
		return ((TextView) activity.findViewById(id)).getText().toString();
	}

	static View byText(Activity activity, String text) {
		ArrayList<View> found = new ArrayList<>();
		// Exactly one view may carry the text, or the assertion fails.
		activity.getWindow().getDecorView().findViewsWithText(found, text, View.FIND_VIEWS_WITH_TEXT);
		assertEquals(1, found.size());
		return found.get(0);
	}

	/** The server's state (state.json of its data dir); empty while the server is writing it. */
	static JSONObject server() {
		// The data directory comes from the morning.server.dataDir system property. A missing or
		// half-written file fails to parse and gives an empty object, so callers poll instead of
		// failing.
		try {
			return new JSONObject(new String(Files.readAllBytes(Paths.get(
					System.getProperty("morning.server.dataDir"), "state.json")), StandardCharsets.UTF_8));
		} catch (Exception e) {
			return new JSONObject();
		}
	}

	private static JSONArray reports() {
		// Before any report the key is absent, and an empty array makes length() 0.
		JSONArray reports = server().optJSONArray("reports");
		return reports == null ? new JSONArray() : reports;
	}
}
