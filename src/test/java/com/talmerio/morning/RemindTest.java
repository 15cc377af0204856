/*
 * Tests reminders and their ringing under Robolectric. AddRemindActivity loads pages of reminders
 * from the local test server into a pull-to-refresh list. Checking a row stores it in the reminder
 * table and sets a "remind" alarm whose request code is 1000 plus the reminder id, and unchecking
 * a row removes both. The confirm button sends the checked ids, and the server records them in
 * state.json under "called" and this user. setUp boots the device, stores the user id and opens
 * home once. Helpers find rows by id, tap their check boxes, pull the list, read the alarms held
 * by the shadow AlarmManager, and compute expected ring times from the device clock with next().
 */
package com.talmerio.morning;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.HeaderViewListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.handmark.pulltorefresh.library.PullToRefreshBase;
import com.handmark.pulltorefresh.library.PullToRefreshListView;
import com.j256.ormlite.dao.Dao;
import com.sun.net.httpserver.HttpServer;
import com.talmerio.morning.activity.AddRemindActivity;
import com.talmerio.morning.activity.CommonAlarmEndActivity;
import com.talmerio.morning.activity.MainActivity;
import com.talmerio.morning.activity.TimeCurveActivity;
import com.talmerio.morning.adapter.AddRemindAdapter;
import com.talmerio.morning.dbhelper.DBHelper;
import com.talmerio.morning.mode.RemindMode;
import com.talmerio.morning.receiver.AlarmReceiver;
import com.talmerio.morning.utils.AppConfig;
import com.talmerio.morning.utils.MyPopupWindow;
import com.talmerio.morning.widget.CurveView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowSensor;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.SensorEventBuilder;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Collections;
import java.util.List;

/** Reminders from the server (AddRemindActivity) and a reminder ringing. */
@RunWith(RobolectricTestRunner.class)
public class RemindTest {
	/**
	 * The device id that boot sets. It is stored as userid and is also the key under which the
	 * server keeps this user's ids.
	 */
	private static final String USER = "864690020000001";
	/**
	 * 604,800,000 ms: how far a weekly reminder moves on after it rings.
	 */
	private static final long WEEK = 7 * 24 * 60 * 60 * 1000L;
	/**
	 * Fetched in setUp after boot, because boot clears the DBHelper singleton.
	 */
	private Dao<RemindMode, Integer> table;

	@Before
	public void setUp() throws Exception {
		Device.boot();
		AppConfig.getAppConfig(Device.app()).saveValue("userid", USER); // as SplashActivity stores it
		Robolectric.buildActivity(MainActivity.class).setup(); // seeds the settings, sets up the image loader
		table = DBHelper.getInstance(Device.app()).getAddRemindDao();
	}

	@Test
	public void remindersFromTheCurvePageByPageAndSure() throws Exception {
		TimeCurveActivity curve = Robolectric.buildActivity(TimeCurveActivity.class).setup().get();
		Device.idleFor(500);
		// The plus button opens a popup, and its remind item starts AddRemindActivity for a
		// result, which is built here from that intent.
		curve.findViewById(R.id.rl_plus).performClick();
		MyPopupWindow.getInstance().getAlarmChoiceView().findViewById(R.id.rl_remind).performClick();
		ShadowActivity.IntentForResult started = shadowOf(curve).getNextStartedActivityForResult();
		AddRemindActivity add = Robolectric.buildActivity(AddRemindActivity.class, started.intent).setup().get();
		// Page 1 has 6 rows, and pulling up appends page 2 for 12.
		waitForRows(add, 6);
		pull(add, true);
		waitForRows(add, 12);
		assertEquals(PullToRefreshBase.Mode.PULL_FROM_START, ptr(add).getMode()); // no page past totalpage
		// Pulling down reloads page 1, which drops the list back to 6 rows.
		pull(add, false);
		waitForRows(add, 6);
		pull(add, true); // after a reload the next page comes again
		waitForRows(add, 12);

		tap(add, "105");
		RemindMode stored = stored("105");
		// For reminder 105 the expected time is the next Sunday (day 1) at 19:30 from now, as
		// worked out by next().
		assertEquals(next("1", "19:30"), stored.getRingTime());
		// The alarm's request code is 1000 + 105 = 1105.
		assertEquals(Long.valueOf(stored.getRingTime()), alarmAt(1105));

		sure(add, "105");

		// Result code 3 is the one sure checks. On it the curve finishes and starts itself anew,
		// and nextActivity opens the new instance.
		shadowOf(curve).receiveResult(started.intent, 3, null);
		assertTrue(curve.isFinishing());
		TimeCurveActivity reloaded = Device.nextActivity(curve);
		Device.idleFor(500);
		View screen = reloaded.getWindow().getDecorView();
		screen.draw(new Canvas(Bitmap.createBitmap(screen.getWidth(), screen.getHeight(), Bitmap.Config.ARGB_8888))); // the curve is drawn, then sets the cards out
		// The cards are placed after the draw, so the test polls until the reminder's text is
		// shown.
		assertTrue(Device.idleUntil(() -> shows(screen, "Call parents"), 5000));
		((CurveView) reloaded.findViewById(R.id.curveView)).pauseWobble();
	}

	@Test
	public void refusedPullUpAsksForTheSamePageNextTime() throws Exception {
		AddRemindActivity add = open();
		// Every request is refused with status "1" and msg "busy".
		HttpServer refuser = Device.answering("{\"status\":\"1\",\"msg\":\"busy\"}");
		try {
			pull(add, true);
			assertTrue(Device.idleUntil(() -> "busy".equals(ShadowToast.getTextOfLatestToast()), 20000));
		} finally {
			// Direct again, so the next pull reaches the test server.
			Device.routeThrough(null);
			refuser.stop(0);
		}
		pull(add, true); // page 2, not 3
		waitForRows(add, 12);
	}

	@Test
	public void weeklyReminderRingsAtTheNextOfItsDaysOnBeforeAndAfterToday() throws Exception {
		// Page 1 holds weekly reminders for every weekday (Calendar numbers, 1 = Sunday); whatever today is,
		// some fall on today, some later this week and some earlier (next week), and some have several days.
		AddRemindActivity add = open();
		// Each row holds an id, its days and its times, paired by position. The expected time is
		// the soonest of those pairs.
		String[][] weekly = { { "101", "2,4,6", "06:30,06:30,06:30" }, { "102", "2,3,4,5,6", "10:00,10:00,10:00,10:00,10:00" },
				{ "104", "7", "08:00" }, { "105", "1", "19:30" }, { "106", "3,5", "18:45,19:00" } };
		for (String[] r : weekly) {
			tap(add, r[0]);
			long at = next(r[1], r[2]);
			// The id is the assertion message, so a failure names the reminder.
			assertEquals(r[0], at, stored(r[0]).getRingTime());
			// For example, reminder 101 is looked up under request code 1101.
			assertEquals(r[0], Long.valueOf(at), alarmAt(1000 + Integer.parseInt(r[0])));
		}
	}

	@Test
	public void weeklyReminderOfSeveralDaysIsSetForEachStaysCheckedAndGoesWhole() throws Exception {
		AddRemindActivity add = open();
		tap(add, "106"); // Tuesday 18:45 and Thursday 19:00
		// Two days give two alarms. Both lists are sorted before they are compared.
		List<Long> days = Arrays.asList(next("3", "18:45"), next("5", "19:00"));
		Collections.sort(days);
		assertEquals(days, remindAlarms());
		assertEquals("[2, 4]", stored("106").getRepeatTime()); // its days, one lower, as an alarm keeps them
		pull(add, true); // page 2 comes and the rows are bound anew
		waitForRows(add, 12);
		// Rows bound anew for page 2 still show the stored reminder as checked.
		assertTrue(box(add, "106").isChecked());
		// Unchecking cancels both days' alarms and deletes the row.
		tap(add, "106");
		assertTrue(remindAlarms().isEmpty());
		assertNull(stored("106"));
	}

	/** The same reminder removed from its card on the curve rings on none of its days. */
	@Test
	public void weeklyReminderOfSeveralDaysRemovedOnTheCurveRingsOnNoDay() throws Exception {
		tap(open(), "106");
		// One alarm for each of its two days.
		assertEquals(2, remindAlarms().size());
		TimeCurveActivity curve = Robolectric.buildActivity(TimeCurveActivity.class).setup().get();
		Device.idleFor(100);
		View screen = curve.getWindow().getDecorView();
		screen.draw(new Canvas(Bitmap.createBitmap(screen.getWidth(), screen.getHeight(), Bitmap.Config.ARGB_8888)));
		// The first card in the container. Drawing the screen makes the curve place the cards, and
		// the test then waits for this one to become visible.
		View card = ((ViewGroup) curve.findViewById(R.id.rl_container)).getChildAt(0);
		assertTrue(Device.idleUntil(() -> card.getVisibility() == View.VISIBLE, 5000));
		long t = SystemClock.uptimeMillis();
		// A tap opens the card. Because boot pauses Choreographer, the card grows only as looper
		// time passes, hence the 14 idles of 50 ms.
		card.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 1, 1, 0));
		card.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_UP, 1, 1, 0));
		for (int i = 0; i < 14; i++) {
			Device.idleFor(50); // the card grows frame by frame
		}
		// The card's remove button must cancel the alarms for both days.
		card.findViewById(R.id.remind_lay_remove).performClick();
		assertTrue(remindAlarms().isEmpty());
		((CurveView) curve.findViewById(R.id.curveView)).pauseWobble();
	}

	@Test
	public void oneTimeReminderRingsAtItsDateAndAPastOneIsRefused() throws Exception {
		AddRemindActivity add = open();
		// Reminders 108 and 112 are on page 2.
		pull(add, true);
		waitForRows(add, 12);
		tap(add, "108");
		Calendar at = Calendar.getInstance();
		// clear zeroes every field, including seconds and milliseconds, so only the fields set
		// next count.
		at.clear();
		at.set(2027, Calendar.MARCH, 15, 14, 30);
		assertEquals(at.getTimeInMillis(), stored("108").getRingTime());
		assertEquals(Long.valueOf(at.getTimeInMillis()), alarmAt(1108));

		tap(add, "112"); // 2015-06-01
		// A past date shows a toast, leaves the box unchecked, and stores and schedules nothing.
		assertEquals("该提醒已过期", ShadowToast.getTextOfLatestToast());
		assertFalse(box(add, "112").isChecked());
		assertNull(stored("112"));
		assertNull(alarmAt(1112));
	}

	@Test
	public void sureSendsTheAddedAndRemovedIds() throws Exception {
		AddRemindActivity add = open();
		tap(add, "103");
		tap(add, "104");
		tap(add, "105");
		tap(add, "105"); // unchecked again: its alarm and row go
		assertNull(alarmAt(1105));
		assertNull(stored("105"));
		// After this the server keeps exactly 103 and 104.
		sure(add, "103", "104");

		add = open();
		// A reopened list shows the checks taken from the stored rows.
		assertTrue(box(add, "103").isChecked() && box(add, "104").isChecked() && !box(add, "105").isChecked());
		tap(add, "103");
		assertNull(alarmAt(1103));
		assertNull(stored("103"));
		tap(add, "105");
		// 103 is dropped and 105 is added, so the server keeps 104 and 105.
		sure(add, "104", "105");

		add = open();
		tap(add, "104");
		tap(add, "105");
		sure(add); // the last ones removed: the server hears of it too
	}

	@Test
	public void reminderRingsMovesAWeekOnSnoozesAndCancels() throws Exception {
		SensorManager sensors = (SensorManager) Device.app().getSystemService(Context.SENSOR_SERVICE);
		Sensor accelerometer = ShadowSensor.newInstance(Sensor.TYPE_ACCELEROMETER);
		// A second accelerometer is added so the test holds a sensor to send events from.
		shadowOf(sensors).addSensor(accelerometer);
		tap(open(), "105");
		long ringTime = stored("105").getRingTime();

		// The soonest alarm is 105's, and firing it starts the ring screen.
		assertTrue(Device.fireNextAlarm());
		ActivityController<CommonAlarmEndActivity> ring = ringScreen(ringTime);
		View up = ring.get().findViewById(R.id.alarmend_common_up);
		long t = SystemClock.uptimeMillis();
		// An upward drag of 200 px on the up view stops the ring. The screen finishes, and the
		// reminder and its alarm move one week on.
		up.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 10, 300, 0));
		up.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_MOVE, 10, 100, 0));
		Device.idleFor(100);
		assertTrue(ring.get().isFinishing());
		assertEquals(ringTime + WEEK, stored("105").getRingTime());
		assertEquals(Long.valueOf(ringTime + WEEK), alarmAt(1105));
		assertNull(shadowOf(Device.app()).getNextStartedActivity()); // not rung again now
		ring.destroy();

		assertTrue(Device.fireNextAlarm());
		ring = ringScreen(ringTime + WEEK);
		for (int i = 0; i < 4; i++) { // four shakes snooze it
			// The shakes are 600 ms apart in real time. Each event carries 25 on x and 9.8 on z.
			Thread.sleep(600);
			shadowOf(sensors).sendSensorEventToListeners(SensorEventBuilder.newBuilder().setSensor(accelerometer)
					.setValues(new float[] { 25, 0, 9.8f }).build());
		}
		// The snooze time is checked against the wall clock taken after the shakes, within 2
		// seconds.
		long shaken = System.currentTimeMillis();
		Device.idleFor(100);
		assertTrue(ring.get().isFinishing());
		List<Intent> sent = shadowOf(Device.app()).getBroadcastIntents(); // a device hands it to a fresh AlarmReceiver
		assertEquals(1105, sent.get(sent.size() - 1).getIntExtra("alarmId", 0));
		Long snooze = alarmAt(1105); // the settings' snooze interval, 5 minutes
		assertNotNull(snooze);
		assertTrue(Math.abs(shaken + 5 * 60 * 1000L - snooze) < 2000);
		ring.destroy();

		// The cancel action, sent to AlarmReceiver with the id, removes the alarm.
		Device.app().sendBroadcast(new Intent(Device.app(), AlarmReceiver.class).setAction("cancelRemind").putExtra("alarmId", 1105));
		Device.idleFor(100);
		assertNull(alarmAt(1105));
	}

	/** Opens the ring screen the alarm started and checks it rings for ringTime. */
	private static ActivityController<CommonAlarmEndActivity> ringScreen(long ringTime) {
		// The idle lets the fired alarm's receiver start the ring screen. The intent must name
		// CommonAlarmEndActivity and carry the expected ringTime.
		Device.idleFor(100);
		Intent intent = shadowOf(Device.app()).getNextStartedActivity();
		assertEquals(CommonAlarmEndActivity.class.getName(), intent.getComponent().getClassName());
		assertEquals(ringTime, intent.getLongExtra("ringTime", 0));
		return Robolectric.buildActivity(CommonAlarmEndActivity.class, intent).setup();
	}

	/** The next time of a weekly reminder: its days (1 = Sunday) paired with its HH:mm times. */
	private static long next(String days, String times) {
		// Each day/time pair is set on today's date at that time and moved forward to that
		// weekday. If that moment has already passed, it moves a week further. The soonest pair
		// wins.
		long now = System.currentTimeMillis(), next = Long.MAX_VALUE;
		String[] d = days.split(","), t = times.split(",");
		for (int i = 0; i < d.length; i++) {
			Calendar c = Calendar.getInstance();
			c.set(Calendar.HOUR_OF_DAY, Integer.parseInt(t[i].substring(0, 2)));
			c.set(Calendar.MINUTE, Integer.parseInt(t[i].substring(3)));
			c.set(Calendar.SECOND, 0);
			c.set(Calendar.MILLISECOND, 0);
			// If today is Wednesday (4) and the day is "2", (2 − 4 + 7) % 7 = 5, which gives next
			// Monday. The same weekday gives 0 days, plus 7 if its time has passed.
			c.add(Calendar.DAY_OF_MONTH, (Integer.parseInt(d[i]) - c.get(Calendar.DAY_OF_WEEK) + 7) % 7);
			if (c.getTimeInMillis() < now) {
				c.add(Calendar.DAY_OF_MONTH, 7);
			}
			next = Math.min(next, c.getTimeInMillis());
		}
		return next;
	}

	private AddRemindActivity open() {
		AddRemindActivity add = Robolectric.buildActivity(AddRemindActivity.class).setup().get();
		// open waits for page 1's 6 rows.
		waitForRows(add, 6);
		return add;
	}

	/** Sure, then the server keeps exactly ids as this user's reminders. */
	private static void sure(AddRemindActivity add, String... ids) {
		click(add, "确定");
		// Sure must set result 3 and finish. The server's kept ids are then polled until they
		// equal ids in order; an empty ids list matches a user left with none.
		assertEquals(3, shadowOf(add).getResultCode());
		assertTrue(add.isFinishing());
		assertTrue(Device.idleUntil(() -> Arrays.asList(ids).equals(called()), 10000));
	}

	/** The ids the server keeps as this user's reminders; null while it is writing them. */
	private static List<Object> called() {
		try {
			File state = new File(System.getProperty("morning.server.dataDir"), "state.json");
			// A read or parse failure returns null, so the comparison in sure fails and polling
			// goes on.
			JSONArray ids = JSON.parseObject(new String(Files.readAllBytes(state.toPath()), StandardCharsets.UTF_8))
					.getJSONObject("called").getJSONArray(USER);
			// A user with no entry gets an empty list.
			return ids == null ? new JSONArray() : ids;
		} catch (Exception e) {
			return null;
		}
	}

	private RemindMode stored(String id) throws Exception {
		// Looked up by id, with null when no row exists.
		List<RemindMode> rows = table.queryForEq("id", id);
		return rows.isEmpty() ? null : rows.get(0);
	}

	/** When the "remind" alarm of alarmId is set to go off; null if none. */
	private static Long alarmAt(int alarmId) {
		for (ShadowAlarmManager.ScheduledAlarm alarm : Device.alarms().getScheduledAlarms()) {
			PendingIntent pi = alarm.operation;
			// A match needs both the request code and the "remind" action.
			if (shadowOf(pi).getRequestCode() == alarmId && "remind".equals(shadowOf(pi).getSavedIntent().getAction())) {
				return alarm.triggerAtTime;
			}
		}
		return null;
	}

	/** The times of all "remind" alarms set, soonest first. */
	private static List<Long> remindAlarms() {
		List<Long> times = new ArrayList<>();
		for (ShadowAlarmManager.ScheduledAlarm alarm : Device.alarms().getScheduledAlarms()) {
			if ("remind".equals(shadowOf(alarm.operation).getSavedIntent().getAction())) {
				times.add(alarm.triggerAtTime);
			}
		}
		Collections.sort(times);
		return times;
	}

	private static PullToRefreshListView ptr(AddRemindActivity add) {
		return (PullToRefreshListView) add.findViewById(R.id.addremind_listview);
	}

	private static AddRemindAdapter rows(AddRemindActivity add) {
		// The list's adapter is wrapped because of its header views, and it is null until the
		// first page is bound.
		HeaderViewListAdapter wrapped = (HeaderViewListAdapter) ptr(add).getRefreshableView().getAdapter();
		return wrapped == null ? null : (AddRemindAdapter) wrapped.getWrappedAdapter();
	}

	private static void waitForRows(AddRemindActivity add, int count) {
		// Polls until the row count matches, then idles so the rows get laid out.
		assertTrue(Device.idleUntil(() -> rows(add) != null && rows(add).getCount() == count, 20000));
		Device.idleFor(100);
	}

	/** Drags the list past its end (up) or its top (down) and lets go. */
	private static void pull(AddRemindActivity add, boolean up) {
		PullToRefreshListView view = ptr(add);
		// The list is first scrolled to its end, or its top, in ten half-height steps, so that the
		// drag below starts a pull from that edge.
		for (int i = 0; i < 10; i++) {
			view.getRefreshableView().scrollListBy(up ? view.getHeight() / 2 : -view.getHeight() / 2);
			Device.idleFor(50);
		}
		// A drag of a full view height in ten moves, released at the end.
		float x = view.getWidth() / 2f, y = view.getHeight() / 2f, dy = up ? -view.getHeight() : view.getHeight();
		long t = SystemClock.uptimeMillis();
		view.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, y, 0));
		for (int i = 1; i <= 10; i++) {
			view.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_MOVE, x, y + dy * i / 10, 0));
		}
		view.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_UP, x, y + dy, 0));
	}

	/** The check box of the row showing reminder id, scrolled into view. */
	private static CheckBox box(AddRemindActivity add, String id) {
		ListView list = ptr(add).getRefreshableView();
		for (int i = 0; i < rows(add).getCount(); i++) {
			if (((RemindMode) rows(add).getItem(i)).getId().equals(id)) {
				// Header views shift adapter positions. setSelection scrolls the row into view,
				// and its child index is the position minus the first visible one.
				int position = i + list.getHeaderViewsCount();
				list.setSelection(position);
				Device.idleFor(100);
				return (CheckBox) list.getChildAt(position - list.getFirstVisiblePosition()).findViewById(R.id.item_addremind_add);
			}
		}
		// The row is not among those loaded.
		throw new AssertionError("no row " + id);
	}

	private static void tap(AddRemindActivity add, String id) {
		box(add, id).performClick();
		// The idle lets the click's alarm and database work run before the checks.
		Device.idleFor(100);
	}

	private static void click(AddRemindActivity add, String text) {
		assertTrue(click(add.getWindow().getDecorView(), text));
	}

	private static boolean click(View view, String text) {
		// A depth-first search clicks the first TextView whose text matches and returns whether
		// that click was handled.
		if (view instanceof TextView && text.contentEquals(((TextView) view).getText())) {
			return view.performClick();
		}
		for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
			if (click(((ViewGroup) view).getChildAt(i), text)) {
				return true;
			}
		}
		return false;
	}

	private static boolean shows(View view, String text) {
		// Only shown views count, so a hidden view carrying the text does not match.
		if (view instanceof TextView && view.isShown() && text.contentEquals(((TextView) view).getText())) {
			return true;
		}
		for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
			if (shows(((ViewGroup) view).getChildAt(i), text)) {
				return true;
			}
		}
		return false;
	}
}
