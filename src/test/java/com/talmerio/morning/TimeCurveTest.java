/*
 * Tests the alarm curve screen and the screens it opens, using real database rows and the shadowed
 * AlarmManager. Each test seeds alarm and reminder rows straight through the ORMLite DAOs,
 * reaching the curve from MainActivity and preparing it with showCurve. The test then drives the
 * cards with synthetic touches and clicks and advances the clock with play so animations finish.
 * Finally it checks the stored rows and the system alarms that were set. Every curve shown is kept
 * in curves so the teardown can stop its wobble thread.
 */
package com.talmerio.morning;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.RadioButton;
import android.widget.TextView;

import com.j256.ormlite.dao.Dao;
import com.lukedeighton.wheelview.WheelView;
import com.talmerio.morning.activity.AddAlarmActivity;
import com.talmerio.morning.activity.AlarmUpdataTimeActivitry;
import com.talmerio.morning.activity.ChoiceRingActivity;
import com.talmerio.morning.activity.MainActivity;
import com.talmerio.morning.activity.TimeCurveActivity;
import com.talmerio.morning.dbhelper.DBHelper;
import com.talmerio.morning.mode.AlarmClockTable;
import com.talmerio.morning.mode.RemindMode;
import com.talmerio.morning.receiver.AlarmReceiver;
import com.talmerio.morning.utils.AppConfig;
import com.talmerio.morning.utils.MyPopupWindow;
import com.talmerio.morning.widget.CurveView;
import com.talmerio.morning.widget.WiperSwitch;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowActivity.IntentForResult;
import org.robolectric.shadows.ShadowAlarmManager;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

/** The alarm curve as the home screen opens it, adding an alarm, changing its time. */
@RunWith(RobolectricTestRunner.class)
public class TimeCurveTest {
	/**
	 * Filled only by showCurve, so a curve built any other way would keep wobbling after its test.
	 */
	private final List<TimeCurveActivity> curves = new ArrayList<>();

	@Before
	public void setUp() throws Exception {
		Device.boot();
	}

	@After
	public void stopCurves() {
		// The wobble thread of every curve opened would run on into the next test.
		for (TimeCurveActivity curve : curves) {
			((CurveView) curve.findViewById(R.id.curveView)).pauseWobble();
		}
	}

	@Test
	public void curveShowsAlarmsAndRemindersInCreationOrder() throws Exception {
		// Insertion order is late, early, meeting, but the creattime values 30, 10 and 20 should
		// put the cards in the order early, meeting, late. Alarms and reminders share a single
		// creation-order sequence.
		alarm("late", 30, 0);
		alarm("early", 10, 0);
		remind("meeting", 20);
		TimeCurveActivity curve = openCurve();
		ViewGroup cards = curve.findViewById(R.id.rl_container);
		assertEquals("early", text(cards.getChildAt(0), R.id.addalarm_name));
		assertEquals("meeting", text(cards.getChildAt(1), R.id.item_remind_title));
		assertEquals("late", text(cards.getChildAt(2), R.id.addalarm_name));
		for (int i = 0; i < 3; i++) {
			assertEquals(View.VISIBLE, cards.getChildAt(i).getVisibility());
		}
		assertTrue(cards.getChildAt(0).getY() < cards.getChildAt(1).getY());
		assertTrue(cards.getChildAt(1).getY() < cards.getChildAt(2).getY());
	}

	@Test
	public void tappedCardGrowsToEditAndSureStoresAndSchedulesIt() throws Exception {
		AlarmClockTable alarm = alarm("wake", 10, today(6, 30));
		TimeCurveActivity curve = openCurve();
		View card = ((ViewGroup) curve.findViewById(R.id.rl_container)).getChildAt(0);
		tap(card);
		// The leading digit of the tag tracks the card's state. Each tap raises it by one (1, then
		// 2, then 3, the editor), and Sure brings it back to 1, as checked at the end.
		assertTrue(card.getTag().toString().startsWith("2"));
		tap(card);
		assertTrue(card.getTag().toString().startsWith("3"));

		((EditText) card.findViewById(R.id.addalarm_name)).setText("work");
		// Weekdays run from Sunday 0 to Saturday 6, so Saturday's 6 wraps to Sunday's 0. DAYS maps
		// each of these numbers to its checkbox.
		int tomorrow = (weekday() + 1) % 7;
		((CheckBox) card.findViewById(DAYS[tomorrow])).setChecked(true);
		((CheckBox) card.findViewById(R.id.addalarm_shake)).setChecked(true);
		((RadioButton) card.findViewById(R.id.addalarm_radio3)).setChecked(true);
		// The ring row starts ChoiceRingActivity for a result. The test answers with result code 2
		// and echoes back the index extra it was sent, or -1 if there was none.
		card.findViewById(R.id.addalarm_ring_lay).performClick();
		Intent ring = shadowOf(curve).getNextStartedActivityForResult().intent;
		assertEquals(ChoiceRingActivity.class.getName(), ring.getComponent().getClassName());
		shadowOf(curve).receiveResult(ring, 2, new Intent().putExtra("index", ring.getIntExtra("index", -1))
				.putExtra("ringname", "bell").putExtra("ringpath", "ring/bell.mp3"));
		assertEquals("bell", text(card, R.id.addalarm_ring_name));
		card.findViewById(R.id.alarm_sure).performClick();
		// Playing the clock lets the card's closing animation run to its end before its tag is
		// read.
		play(1500);

		AlarmClockTable stored = dao().queryForId(alarm.getId());
		assertEquals("work", stored.getName());
		// Repeat days are stored as a bracketed list of weekday numbers; with tomorrow being
		// Tuesday (2), the value is "[2]".
		assertEquals("[" + tomorrow + "]", stored.getRepeat());
		assertTrue(stored.isShake());
		// In these tests addalarm_radio3 stores unlock 2 and addalarm_radio4 stores unlock 3.
		assertEquals(2, stored.getUnlock());
		assertEquals("bell", stored.getRingname());
		assertEquals("ring/bell.mp3", stored.getRingpath());
		// Only tomorrow is allowed, so the alarm is due at 06:30 tomorrow. On a Monday, for
		// example, today's 06:30 is ruled out because Monday is not in the set, even before 06:30.
		assertEquals(nextDue(6, 30, tomorrow), stored.getTime());
		assertScheduled(stored);
		assertTrue(card.getTag().toString().startsWith("1"));
	}

	@Test
	public void sureSetsTheNextDueTime() throws Exception {
		int today = weekday();
		// Five cases, one per column. Case 0 has no days at 23:59: today, unless that minute has
		// passed. Case 1 has no days at 00:00: tomorrow. Case 2 is today only at 00:00: the same
		// weekday next week, seven days on. Case 3 is two later days at 23:59: the earlier one, in
		// two days. Case 4 is today and tomorrow at 23:59: usually today.
		int[][] days = { {}, {}, { today }, { (today + 2) % 7, (today + 5) % 7 }, { today, (today + 1) % 7 } };
		int[][] times = { { 23, 59 }, { 0, 0 }, { 0, 0 }, { 23, 59 }, { 23, 59 } };
		for (int i = 0; i < days.length; i++) {
			// A creattime of i puts card i and stored row i both at case i, because the curve and
			// the query both order by creation time.
			alarm("a" + i, i, today(times[i][0], times[i][1]));
		}
		TimeCurveActivity curve = openCurve();
		ViewGroup cards = curve.findViewById(R.id.rl_container);
		for (int i = 0; i < days.length; i++) {
			View card = cards.getChildAt(i);
			// Two taps open the card's editor, as in the test above.
			tap(card);
			tap(card);
			for (int day : days[i]) {
				((CheckBox) card.findViewById(DAYS[day])).setChecked(true);
			}
			card.findViewById(R.id.alarm_sure).performClick();
			play(1500);
		}
		// Ascending creattime lines the stored rows up with the cases by index.
		List<AlarmClockTable> stored = dao().queryBuilder().orderBy("creattime", true).query();
		for (int i = 0; i < days.length; i++) {
			assertEquals("case " + i, nextDue(times[i][0], times[i][1], days[i]), stored.get(i).getTime());
			assertScheduled(stored.get(i));
		}
	}

	@Test
	public void middleSwitchTurnsTheAlarmOffAndOnAndDragToTheEdgeDeletesIt() throws Exception {
		// The time is already past, so turning the alarm back on has to move it forward.
		AlarmClockTable alarm = alarm("gym", 10, System.currentTimeMillis() - 3600000); // an hour ago
		TimeCurveActivity curve = openCurve();
		View card = ((ViewGroup) curve.findViewById(R.id.rl_container)).getChildAt(0);
		tap(card);
		WiperSwitch sw = card.findViewById(R.id.addalarm_wiperswitch);
		// A down-and-up at (5, 5) toggles the switch once. The first toggle turns it off, which
		// clears the enabled flag and removes the "great" system alarm for this id.
		touch(sw, MotionEvent.ACTION_DOWN, 5, 5);
		touch(sw, MotionEvent.ACTION_UP, 5, 5);
		assertFalse(dao().queryForId(alarm.getId()).isEnable());
		assertNull(scheduled("great", alarm.getId()));
		touch(sw, MotionEvent.ACTION_DOWN, 5, 5);
		touch(sw, MotionEvent.ACTION_UP, 5, 5);
		assertTrue(dao().queryForId(alarm.getId()).isEnable());
		// Adding 86400000 ms (24 hours) to a time one hour ago gives a time 23 hours ahead.
		assertEquals(alarm.getTime() + 86400000L, dao().queryForId(alarm.getId()).getTime()); // on again: that time tomorrow
		assertScheduled(dao().queryForId(alarm.getId()));

		// Dragging from x 1 to 1 minus the screen width moves the card a full screen to the left.
		// This should delete the row and its system alarm and close the curve.
		int width = curve.getResources().getDisplayMetrics().widthPixels;
		touch(card, MotionEvent.ACTION_DOWN, 1, 1);
		touch(card, MotionEvent.ACTION_MOVE, 1 - width, 1);
		touch(card, MotionEvent.ACTION_UP, 1 - width, 1);
		assertNull(dao().queryForId(alarm.getId()));
		assertNull(scheduled("great", alarm.getId()));
		assertTrue(curve.isFinishing());
	}

	@Test
	public void reminderRemoveButtonDeletesItWithItsSystemAlarm() throws Exception {
		remind("meeting", 10);
		// The boot broadcast makes AlarmReceiver set system alarms for stored rows; the seeded
		// reminder carries alarmId 77, which is the id looked for here.
		new AlarmReceiver().onReceive(Device.app(), new Intent(Intent.ACTION_BOOT_COMPLETED));
		assertNotNull(scheduled("remind", 77));
		TimeCurveActivity curve = openCurve();
		View card = ((ViewGroup) curve.findViewById(R.id.rl_container)).getChildAt(0);
		tap(card);
		// A single tap on a reminder card should show its operation bar, which holds the remove
		// button.
		assertEquals(View.VISIBLE, card.findViewById(R.id.top_operate).getVisibility());
		card.findViewById(R.id.remind_lay_remove).performClick();
		assertEquals(0, DBHelper.getInstance(curve).getAddRemindDao().countOf());
		assertNull(scheduled("remind", 77));
		assertTrue(curve.isFinishing());
	}

	@Test
	public void pullDownAtTheTopGoesHome() throws Exception {
		alarm("wake", 10, 0);
		TimeCurveActivity curve = openCurve();
		View list = curve.findViewById(R.id.my_scrollview);
		for (int y = 100; y <= 200; y += 100) { // two short pulls, the second lower down: neither goes home
			touch(list, MotionEvent.ACTION_DOWN, 100, y);
			touch(list, MotionEvent.ACTION_MOVE, 100, y + 20);
			touch(list, MotionEvent.ACTION_MOVE, 100, y + 25);
			touch(list, MotionEvent.ACTION_UP, 100, y + 30);
		}
		// The pulls above move only 30 pixels each, and none of them may start an activity.
		assertNull(shadowOf(curve).getNextStartedActivity());
		// A 100-pixel pull starting at the same height as the first short pull is long enough to
		// return to MainActivity.
		touch(list, MotionEvent.ACTION_DOWN, 100, 100);
		touch(list, MotionEvent.ACTION_MOVE, 100, 110);
		touch(list, MotionEvent.ACTION_MOVE, 100, 200);
		touch(list, MotionEvent.ACTION_UP, 100, 200);
		assertEquals(MainActivity.class.getName(), shadowOf(curve).getNextStartedActivity().getComponent().getClassName());
	}

	@Test
	public void plusAlarmPicksATimeAndTheNewAlarmOpensForEditing() throws Exception {
		alarm("wake", 10, 0);
		TimeCurveActivity curve = openCurve();
		View root = curve.findViewById(R.id.rl_root);
		// The popup should swap the root background while it shows and put the same Drawable
		// instance back once it closes, so the two checks compare identity.
		Drawable background = root.getBackground();
		curve.findViewById(R.id.rl_plus).performClick();
		MyPopupWindow popup = MyPopupWindow.getInstance();
		assertTrue(popup.isShowing());
		assertTrue(root.getBackground() != background);
		popup.getAlarmChoiceView().findViewById(R.id.rl_alarm).performClick();
		// The popup's closing takes time, so the clock is played before its state is checked.
		play(600);
		assertFalse(popup.isShowing());
		assertTrue(root.getBackground() == background);

		// The picker is built from the exact intent the curve sent, and its result code 5 and
		// result intent are passed back to the curve unchanged.
		IntentForResult started = shadowOf(curve).getNextStartedActivityForResult();
		assertTrue(started.intent.getBooleanExtra("isAdd", false));
		AlarmUpdataTimeActivitry picker = Robolectric.buildActivity(AlarmUpdataTimeActivitry.class, started.intent).setup().get();
		pick(picker, 7, 5);
		assertEquals(5, shadowOf(picker).getResultCode());
		shadowOf(curve).receiveResult(started.intent, 5, shadowOf(picker).getResultIntent());

		List<AlarmClockTable> alarms = dao().queryBuilder().orderBy("creattime", true).query();
		assertEquals(2, alarms.size());
		assertTrue(alarms.get(1).isEnable());
		// The new alarm is stored at today's 07:05 even if that time has passed, unlike the Sure
		// path, which moves to the next due time.
		assertEquals(today(7, 5), alarms.get(1).getTime());
		// Receiving the picker's result makes the curve start a fresh curve, and showCurve
		// prepares that one as well.
		TimeCurveActivity reloaded = showCurve(Device.nextActivity(curve));
		ViewGroup cards = reloaded.findViewById(R.id.rl_container);
		assertEquals(2, cards.getChildCount());
		View added = cards.getChildAt(1);
		// The new alarm's card should open itself into the editor, with tag 3, without a tap.
		assertTrue(Device.idleUntil(() -> added.getTag().toString().startsWith("3"), 5000));
		assertEquals("07:05", text(added, R.id.addalarm_time));
	}

	@Test
	public void timeOfAnEditedCardIsPickedAndSaved() throws Exception {
		AlarmClockTable alarm = alarm("wake", 10, today(6, 30));
		TimeCurveActivity curve = openCurve();
		View card = ((ViewGroup) curve.findViewById(R.id.rl_container)).getChildAt(0);
		tap(card);
		tap(card);
		card.findViewById(R.id.addalarm_time).performClick();
		IntentForResult started = shadowOf(curve).getNextStartedActivityForResult();
		// Editing the time sends isupdata instead of isAdd, and the picker answers with result
		// code 1.
		assertTrue(started.intent.getBooleanExtra("isupdata", false));
		AlarmUpdataTimeActivitry picker = Robolectric.buildActivity(AlarmUpdataTimeActivitry.class, started.intent).setup().get();
		pick(picker, 8, 45);
		assertEquals(1, shadowOf(picker).getResultCode());
		shadowOf(curve).receiveResult(started.intent, 1, shadowOf(picker).getResultIntent());
		assertEquals("08:45", text(card, R.id.addalarm_time));
		card.findViewById(R.id.alarm_sure).performClick();
		assertEquals(nextDue(8, 45), dao().queryForId(alarm.getId()).getTime());
		// No ring was picked this time: the alarm keeps the one it had.
		assertEquals("ring/old.mp3", dao().queryForId(alarm.getId()).getRingpath());
		assertScheduled(dao().queryForId(alarm.getId()));
	}

	@Test
	public void addAlarmScreenStoresAndSchedulesTheAlarm() throws Exception {
		// With no extras the picker acts as the start of adding: after 确定 it starts
		// AddAlarmActivity for a result, carrying the time that was picked.
		AlarmUpdataTimeActivitry picker = Robolectric.buildActivity(AlarmUpdataTimeActivitry.class).setup().get();
		pick(picker, 21, 30);
		IntentForResult started = shadowOf(picker).getNextStartedActivityForResult();
		assertEquals(AddAlarmActivity.class.getName(), started.intent.getComponent().getClassName());
		AddAlarmActivity add = Robolectric.buildActivity(AddAlarmActivity.class, started.intent).setup().get();
		assertEquals("21:30", text(add.getWindow().getDecorView(), R.id.addalarm_time));
		((EditText) add.findViewById(R.id.addalarm_name)).setText("run");
		int day = (weekday() + 3) % 7;
		((CheckBox) add.findViewById(DAYS[day])).setChecked(true);
		((CheckBox) add.findViewById(R.id.addalarm_shake)).setChecked(true);
		((RadioButton) add.findViewById(R.id.addalarm_radio4)).setChecked(true);
		// The save button is found by its label text, not by an id.
		clickText(add.getWindow().getDecorView(), "保存");

		AlarmClockTable stored = dao().queryForAll().get(0);
		assertEquals("run", stored.getName());
		assertEquals("[" + day + "]", stored.getRepeat());
		assertTrue(stored.isEnable());
		assertTrue(stored.isShake());
		assertEquals(3, stored.getUnlock());
		assertEquals(nextDue(21, 30, day), stored.getTime());
		assertScheduled(stored);
		// AddAlarmActivity ends with result code 1, and handing that to the picker should make the
		// picker finish as well.
		assertEquals(1, shadowOf(add).getResultCode());
		shadowOf(picker).receiveResult(started.intent, 1, null);
		assertTrue(picker.isFinishing());
	}

	@Test
	public void alarmAddedSwitchedOffIsStoredButNotScheduled() throws Exception {
		AddAlarmActivity add = Robolectric.buildActivity(AddAlarmActivity.class,
				new Intent(Device.app(), AddAlarmActivity.class).putExtra("time", "21:30")).setup().get();
		WiperSwitch sw = add.findViewById(R.id.addalarm_wiperswitch);
		// Toggling the switch once before saving stores the alarm disabled, so no "great" system
		// alarm is set for it.
		touch(sw, MotionEvent.ACTION_DOWN, 5, 5);
		touch(sw, MotionEvent.ACTION_UP, 5, 5);
		clickText(add.getWindow().getDecorView(), "保存");
		AlarmClockTable stored = dao().queryForAll().get(0);
		assertFalse(stored.isEnable());
		assertNull(scheduled("great", stored.getId()));
	}

	@Test
	@GraphicsMode(GraphicsMode.Mode.NATIVE)
	public void pickerWheelsShowTheirNumbersAndTurnWithTheLabel() throws Exception {
		// The Green style is stored under "theme" before the picker is built.
		AppConfig.getAppConfig(Device.app()).saveValue("theme", R.style.Green);
		AlarmUpdataTimeActivitry picker = Robolectric.buildActivity(AlarmUpdataTimeActivitry.class).setup().get();
		WheelView hours = picker.findViewById(R.id.alarm_hour_wheelview);
		hours.setPosition(5);
		Device.idleFor(100);
		View screen = picker.getWindow().getDecorView();
		Bitmap shot = Bitmap.createBitmap(screen.getWidth(), screen.getHeight(), Bitmap.Config.ARGB_8888);
		screen.draw(new Canvas(shot));
		for (int id : new int[] { R.id.alarm_hour_wheelview, R.id.alarm_minute_wheelview }) {
			View wheel = picker.findViewById(id);
			int[] at = new int[2];
			wheel.getLocationInWindow(at);
			// The wheel's top-left pixel serves as the background level. The pixels are compared
			// with it, so the check works whether the theme is light or dark.
			int background = luminance(shot.getPixel(at[0], at[1]));
			int bright = 0, faintBelow = 0;
			for (int x = at[0]; x < at[0] + wheel.getWidth(); x++) {
				for (int y = at[1]; y < at[1] + wheel.getHeight(); y++) {
					// A lift over 100 counts as the selected number and must lie in the top third.
					// A lift between 26 and 100 in the bottom half counts as a fainter number.
					// Each wheel needs more than 50 of both.
					int lift = luminance(shot.getPixel(x, y)) - background;
					// The selected number, drawn full and large, sits at the top; the others are fainter.
					if (lift > 100) {
						bright++;
						assertTrue(y < at[1] + wheel.getHeight() / 3);
					} else if (lift > 25 && y > at[1] + wheel.getHeight() / 2) {
						faintBelow++;
					}
				}
			}
			assertTrue(bright > 50 && faintBelow > 50);
		}

		// The finger starts r, a quarter of the height, above the centre at 12 o'clock. Because y
		// grows downward, degrees minus 90 traces a clockwise arc in 5-degree steps to 45 degrees.
		// The finger lifts at 3 o'clock, which turns the wheel from 5 to 02.
		float cx = hours.getWidth() / 2f, cy = hours.getHeight() / 2f, r = cy / 2;
		touch(hours, MotionEvent.ACTION_DOWN, cx, cy - r);
		for (int degrees = 5; degrees <= 45; degrees += 5) { // clockwise: earlier hours come to the top
			double a = Math.toRadians(degrees - 90);
			touch(hours, MotionEvent.ACTION_MOVE, cx + r * (float) Math.cos(a), cy + r * (float) Math.sin(a));
		}
		touch(hours, MotionEvent.ACTION_UP, cx + r, cy);
		assertEquals("02", text(picker.getWindow().getDecorView(), R.id.alarm_hour));
	}

	private static int luminance(int color) {
		// Integer luma weighted 3:6:1 over red, green and blue, giving 0 to 255. White gives 255,
		// pure green gives 153 and pure blue gives 25.
		return (Color.red(color) * 3 + Color.green(color) * 6 + Color.blue(color)) / 10;
	}

	// ---- helpers ----

	private static final int[] DAYS = { R.id.addalarm_checkbox1, R.id.addalarm_checkbox2, R.id.addalarm_checkbox3,
			R.id.addalarm_checkbox4, R.id.addalarm_checkbox5, R.id.addalarm_checkbox6, R.id.addalarm_checkbox7 };

	private static Dao<AlarmClockTable, Integer> dao() throws Exception {
		// Every call goes through the helper instance for the application context, so the tests
		// and the screens work on the same tables.
		return DBHelper.getInstance(Device.app()).getAlarmClockDao();
	}

	/** Today's weekday as the app numbers it: Sunday 0 .. Saturday 6. */
	private static int weekday() {
		// Calendar counts Sunday as 1 through Saturday as 7, so subtracting one gives the app's
		// numbering.
		return Calendar.getInstance().get(Calendar.DAY_OF_WEEK) - 1;
	}

	private static long today(int hour, int minute) {
		// Keeps today's date and sets the clock fields. Seconds and milliseconds are zeroed so the
		// value matches minute-precision alarm times exactly. The result may already be in the
		// past.
		Calendar c = Calendar.getInstance();
		c.set(Calendar.HOUR_OF_DAY, hour);
		c.set(Calendar.MINUTE, minute);
		c.set(Calendar.SECOND, 0);
		c.set(Calendar.MILLISECOND, 0);
		return c.getTimeInMillis();
	}

	/** When an alarm at hour:minute on the given weekdays (none: any day) rings next. */
	private static long nextDue(int hour, int minute, int... days) {
		Calendar c = Calendar.getInstance();
		c.setTimeInMillis(today(hour, minute));
		// A time equal to now counts as passed. For example, nextDue(0, 0, 3) on a Wednesday at
		// 10:00 moves from today's midnight to Thursday. The loop then steps to the next
		// Wednesday, seven days after today's midnight.
		if (c.getTimeInMillis() <= System.currentTimeMillis()) {
			c.add(Calendar.DAY_OF_MONTH, 1);
		}
		// With any day from 0 to 6 in the set, the loop ends within seven steps. With an empty set
		// it does not run at all.
		while (days.length > 0 && !contains(days, c.get(Calendar.DAY_OF_WEEK) - 1)) {
			c.add(Calendar.DAY_OF_MONTH, 1);
		}
		return c.getTimeInMillis();
	}

	private static boolean contains(int[] days, int day) {
		for (int d : days) {
			if (d == day) {
				return true;
			}
		}
		return false;
	}

	private static ShadowAlarmManager.ScheduledAlarm scheduled(String action, int alarmId) {
		// Returns the first system alarm whose saved intent has both the given action and this
		// alarmId extra. The default of -1 keeps an intent without the extra from matching a real
		// id.
		for (ShadowAlarmManager.ScheduledAlarm alarm : Device.alarms().getScheduledAlarms()) {
			Intent intent = shadowOf(alarm.operation).getSavedIntent();
			if (action.equals(intent.getAction()) && intent.getIntExtra("alarmId", -1) == alarmId) {
				return alarm;
			}
		}
		return null;
	}

	private static void assertScheduled(AlarmClockTable alarm) {
		// Besides existing, the "great" alarm must trigger at exactly the stored time, so a stale
		// time or a rounding difference fails here.
		ShadowAlarmManager.ScheduledAlarm set = scheduled("great", alarm.getId());
		assertNotNull("no system alarm for " + alarm.getName(), set);
		assertEquals(alarm.getTime(), set.triggerAtTime);
	}

	/** Turns the two wheels to hour:minute and presses Sure. */
	private static void pick(AlarmUpdataTimeActivitry picker, int hour, int minute) {
		((WheelView) picker.findViewById(R.id.alarm_hour_wheelview)).setPosition(hour);
		((WheelView) picker.findViewById(R.id.alarm_minute_wheelview)).setPosition(minute);
		// The picker's confirm button is also found by its label.
		clickText(picker.getWindow().getDecorView(), "确定");
	}

	private static boolean clickText(View view, String label) {
		// Searches depth first. The search stops at the first matching TextView whose click
		// reports it was handled; if the click is not handled, the search goes on. Returns false
		// if no view carries the label.
		if (view instanceof TextView && label.equals(((TextView) view).getText().toString())) {
			return view.performClick();
		}
		if (view instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
				if (clickText(((ViewGroup) view).getChildAt(i), label)) {
					return true;
				}
			}
		}
		return false;
	}

	private static AlarmClockTable alarm(String name, long creattime, long time) throws Exception {
		// Seeds an enabled alarm with no repeat days and the ring path that the edit test expects
		// to survive. creattime alone decides where its card sits.
		AlarmClockTable alarm = new AlarmClockTable();
		alarm.setName(name);
		alarm.setCreattime(creattime);
		alarm.setTime(time);
		alarm.setEnable(true);
		alarm.setRepeat("");
		alarm.setRingname("默认铃声");
		alarm.setRingpath("ring/old.mp3");
		dao().create(alarm);
		return alarm;
	}

	private static RemindMode remind(String title, long creattime) throws Exception {
		// Seeds a weekly reminder with one ring due a day from now. Its alarmId of 77 is what the
		// scheduled lookups match on.
		RemindMode remind = new RemindMode();
		remind.setTitle(title);
		remind.setCreattime(creattime);
		remind.setIsweekcycle("1");
		remind.setCallweek("2,4");
		remind.setCallsecond("08:00");
		remind.setCallcount(1);
		remind.setAlarmId(77);
		remind.setRingTime(System.currentTimeMillis() + 86400000L);
		DBHelper.getInstance(Device.app()).getAddRemindDao().create(remind);
		return remind;
	}

	/** Home screen, tap on the clock, and the curve once its wobble has placed the cards. */
	private TimeCurveActivity openCurve() throws Exception {
		// The home screen's clock button starts the curve, which Device.nextActivity hands back
		// for showCurve to prepare.
		MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
		main.findViewById(R.id.main_alarm_clock).performClick();
		return showCurve(Device.nextActivity(main));
	}

	private TimeCurveActivity showCurve(TimeCurveActivity curve) {
		curves.add(curve);
		Device.idleFor(100);
		// Robolectric lays out but never draws; CurveView builds its control points on its first draw.
		View root = curve.getWindow().getDecorView();
		root.draw(new Canvas(Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888)));
		ViewGroup cards = curve.findViewById(R.id.rl_container);
		// With no rows there is no card to place, so the wait is skipped. Otherwise the first card
		// must become visible within 5000 ms.
		if (cards.getChildCount() > 0) {
			assertTrue(Device.idleUntil(() -> cards.getChildAt(0).getVisibility() == View.VISIBLE, 5000));
			play(100); // a frame lays the placed cards out
		}
		return curve;
	}

	private static String text(View parent, int id) {
		return ((TextView) parent.findViewById(id)).getText().toString();
	}

	private static void touch(View view, int action, float x, float y) {
		long now = SystemClock.uptimeMillis();
		// Each event has equal down and event times at the current uptime and no meta state.
		// Callers supply the gesture order themselves, and each event is recycled once it is
		// dispatched.
		MotionEvent event = MotionEvent.obtain(now, now, action, x, y, 0);
		view.dispatchTouchEvent(event);
		event.recycle();
	}

	/** A finger put down and lifted on the card's padding, where no child takes it. */
	private static void tap(View card) {
		touch(card, MotionEvent.ACTION_DOWN, 1, 1);
		touch(card, MotionEvent.ACTION_UP, 1, 1);
		// 700 ms of frames lets the card's grow or shrink animation finish before the caller reads
		// its tag.
		play(700);
	}

	/** Lets the clock run frame by frame, so animations go on to their end. */
	private static void play(long millis) {
		// Runs in 50 ms steps and rounds up: play(120) runs three steps, 150 ms in all, while
		// play(0) runs none.
		for (long t = 0; t < millis; t += 50) {
			Device.idleFor(50);
		}
	}
}
