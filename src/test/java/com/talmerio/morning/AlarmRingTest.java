/*
 * Robolectric tests that store alarms through the ORMLite DAOs, let AlarmReceiver set them as at
 * boot, fire the next set alarm and open the unlock screen it starts, then solve or snooze it.
 * Most tests go store, fire, act on the screen, then assertQuietOnceClosed. That last step
 * destroys the controller that fire kept in shown, so fire must come first. Each MediaPlayer is
 * collected in players as it is created, and a bundled ring is named by its first 256 bytes so
 * that assertRinging can compare it with asset(). Other helpers read the shadow alarm manager's
 * saved intents to check next times, unlock modes and snoozes.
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
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.media.MediaPlayer;
import android.os.Environment;
import android.os.SystemClock;
import android.os.Vibrator;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageButton;
import android.widget.TextView;

import com.j256.ormlite.dao.Dao;
import com.talmerio.morning.activity.CommonAlarmEndActivity;
import com.talmerio.morning.activity.CountAlarmEndActivity;
import com.talmerio.morning.activity.FunnyAlarmEndActivity;
import com.talmerio.morning.activity.LineAlarmEndActivity;
import com.talmerio.morning.dbhelper.DBHelper;
import com.talmerio.morning.mode.AlarmClockTable;
import com.talmerio.morning.mode.RemindMode;
import com.talmerio.morning.mode.SettingTable;
import com.talmerio.morning.receiver.AlarmReceiver;
import com.talmerio.morning.receiver.KeepRunningService;
import com.talmerio.morning.utils.AppConfig;
import com.talmerio.morning.widget.LockPatternView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.SensorEventBuilder;
import org.robolectric.shadows.ShadowAlarmManager.ScheduledAlarm;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;
import org.robolectric.util.ReflectionHelpers;

import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.List;

/** A stored alarm rings through its unlock screen, is solved or snoozed; boot sets alarms again. */
@RunWith(RobolectricTestRunner.class)
public class AlarmRingTest {
	private static final long DAY = 24 * 3600 * 1000L;
	/**
	 * The gap assertSnoozed expects between a snooze and the alarm's next trigger.
	 */
	private static final long SNOOZE = 5 * 60 * 1000L;
	/**
	 * Every MediaPlayer created in a test, in creation order; lastPlayer returns the newest.
	 */
	private final List<MediaPlayer> players = new ArrayList<>();
	private Dao<AlarmClockTable, Integer> alarms;
	private Dao<SettingTable, Integer> settings;
	private int today;
	/**
	 * Controller of the screen fire opened last; assertQuietOnceClosed destroys it.
	 */
	private ActivityController<? extends Activity> shown;

	@Before
	public void setUp() throws Exception {
		Device.boot();
		ShadowMediaPlayer.setCreateListener((player, shadow) -> players.add(player));
		// An asset plays through a file descriptor into the packed assets: name it by its first bytes.
		DataSource.setFileDescriptorTransform((fd, offset) -> {
			// asset() builds the same "starts ..." string from a file's first 256 bytes, so both
			// sides must use this length.
			ByteBuffer head = ByteBuffer.allocate(256);
			try {
				new FileInputStream(fd).getChannel().read(head, offset);
			} catch (IOException e) {
				throw new RuntimeException(e);
			}
			return "starts " + Arrays.toString(head.array());
		});
		alarms = DBHelper.getInstance(Device.app()).getAlarmClockDao();
		settings = DBHelper.getInstance(Device.app()).getSettingDao();
		// The settings row as the home screen seeds it on first run.
		SettingTable setting = new SettingTable();
		setting.setNowtime("中国时间");
		setting.setBellnumber("5次");
		setting.setBelltime("5分钟");
		setting.setSpacetime("5分钟");
		settings.create(setting);
		// Calendar gives Sunday as 1, so this yields 0 for Sunday through 6 for Saturday, the
		// numbers the repeat lists below are built from.
		today = Calendar.getInstance().get(Calendar.DAY_OF_WEEK) - 1;
	}

	@Test
	public void commonAlarmRingsAndSwipeUpMovesItToItsDayNextWeek() throws Exception {
		// Unlock mode 0, repeating on today only, with a bundled ring and shake on.
		AlarmClockTable act = store(0, "[" + today + "]", "ring/bell.ogg", true);
		CommonAlarmEndActivity screen = fire(CommonAlarmEndActivity.class);
		assertRinging(asset("ring/bell.ogg"));
		assertTrue(vibrator().isVibrating());

		View up = screen.findViewById(R.id.alarmend_common_up);
		// A 100-pixel swipe up over the up area ends the common screen.
		up.dispatchTouchEvent(touch(MotionEvent.ACTION_DOWN, 10, 300));
		up.dispatchTouchEvent(touch(MotionEvent.ACTION_MOVE, 10, 200));
		Device.idleFor(100);

		assertTrue(screen.isFinishing());
		assertTrue(shadowOf(sensors()).getListeners().isEmpty()); // solved: shakes snooze no more
		assertQuietOnceClosed();
		// Its only day is today: the search runs past the week's end back to today, 7 days on.
		assertWokeUp(act, act.getTime() + 7 * DAY, 0);
	}

	@Test
	public void lineAlarmWantsTheShownPattern() throws Exception {
		String path = Environment.getExternalStorageDirectory() + "/Morning/DownLoad/dawn.wav";
		// Unlock mode 1, one-time, ringing a file on storage, with shake off; the assert below
		// expects no vibration.
		AlarmClockTable act = store(1, "[]", path, false);
		LineAlarmEndActivity screen = fire(LineAlarmEndActivity.class);
		assertRinging(DataSource.toDataSource(path));
		assertFalse(vibrator().isVibrating());
		LockPatternView lock = screen.findViewById(R.id.alarmend_line_lock);
		assertTrue(lock.getWidth() > 0);
		// The pattern the screen stored to show; draw takes it as a string of cell digits.
		String shown = Device.app().getSharedPreferences("lock_pattern", Context.MODE_PRIVATE).getString("pattern", null);

		// Drawn backwards it is wrong: a toast, Wrong display mode, and Animate again a second
		// later while the ring goes on.
		draw(lock, new StringBuilder(shown).reverse().toString());
		assertEquals("连线错误", ShadowToast.getTextOfLatestToast());
		assertEquals(LockPatternView.DisplayMode.Wrong, ReflectionHelpers.getField(lock, "mDisplayMode"));
		Device.idleFor(1000);
		assertEquals(LockPatternView.DisplayMode.Animate, ReflectionHelpers.getField(lock, "mDisplayMode"));
		assertFalse(screen.isFinishing());
		assertTrue(lastPlayer().isPlaying());

		draw(lock, shown);
		Device.idleFor(100);
		assertTrue(screen.isFinishing());
		for (int i = 0; i < 4; i++) { // shakes after solving snooze nothing
			shake();
		}
		Device.idleFor(100);
		assertQuietOnceClosed();
		// A one-time alarm is switched off and not set again.
		assertFalse(alarms.queryForId(act.getId()).isEnable());
		assertNull(scheduled("great", act.getId()));
	}

	@Test
	public void countAlarmWantsTheRightSum() throws Exception {
		// Repeats two and four days on, wrapped into 0..6 by % 7; today=6 gives [1,3]. The nearest
		// is two days on, which assertWokeUp checks at the end.
		AlarmClockTable act = store(2, "[" + (today + 2) % 7 + "," + (today + 4) % 7 + "]", null, true);
		CountAlarmEndActivity screen = fire(CountAlarmEndActivity.class);
		// With ringpath null the default bundled ring plays.
		assertRinging(asset("ring/dd_attend_class.m4a"));
		String sum = sum(screen);
		TextView right = null, wrong = null;
		// The option equal to the sum is right; wrong holds the last of the others.
		for (int id : COUNT_OPTIONS) {
			TextView option = screen.findViewById(id);
			if (option.getText().toString().equals(sum)) {
				right = option;
			} else {
				wrong = option;
			}
		}

		wrong.performClick();
		Device.idleFor(100);
		// A wrong pick only swaps that option's background; the screen stays, rings and the alarm
		// stays enabled.
		assertEquals(R.drawable.icon_count_erro, shadowOf(wrong.getBackground()).getCreatedFromResId());
		assertFalse(screen.isFinishing());
		assertTrue(lastPlayer().isPlaying());
		assertTrue(alarms.queryForId(act.getId()).isEnable());

		right.performClick();
		Device.idleFor(100);
		assertTrue(screen.isFinishing());
		assertTrue(shadowOf(sensors()).getListeners().isEmpty()); // solved: shakes snooze no more
		assertQuietOnceClosed();
		assertWokeUp(act, act.getTime() + 2 * DAY, 2);
	}

	@Test
	public void funnyAlarmEndsOnALitImage() throws Exception {
		AlarmClockTable act = store(3, "[]", "ring/chime.wav", true);
		FunnyAlarmEndActivity screen = fire(FunnyAlarmEndActivity.class);
		assertRinging(asset("ring/chime.wav"));
		// Every 2 s its own thread clears the lit images and lights three: a cleared one does nothing.
		View root = screen.getWindow().getDecorView();
		// Up to 3 s for the first images to light, then up to 5 s for a relight that drops one of
		// them.
		assertTrue(Device.idleUntil(() -> !litImages(root).isEmpty(), 3000));
		List<View> wasLit = litImages(root);
		assertTrue(Device.idleUntil(() -> !litImages(root).containsAll(wasLit), 5000));
		// A member of the earlier lit set that is no longer lit, which the tap below must ignore.
		View cleared = wasLit.stream().filter(image -> !isLit(image)).findFirst().get();
		cleared.performClick();
		Device.idleFor(100);
		assertFalse(screen.isFinishing());
		assertTrue(lastPlayer().isPlaying());

		tapLitImageUntilClosed(screen);
		Device.idleFor(100);
		assertTrue(shadowOf(sensors()).getListeners().isEmpty()); // solved: shakes snooze no more
		assertQuietOnceClosed();
		assertFalse(alarms.queryForId(act.getId()).isEnable());
		assertNull(scheduled("great", act.getId()));
		// Closed, it lights no more images: its thread ends.
		for (Thread thread : Thread.getAllStackTraces().keySet()) {
			// Matching by class-name prefix also catches Thread subclasses nested in the screen's
			// class.
			if (thread.getClass().getName().startsWith(FunnyAlarmEndActivity.class.getName())) {
				thread.join(3000);
				assertFalse(thread.isAlive());
			}
		}
	}

	/** Deleted on the curve while it rings: the right answer still ends the ring. */
	@Test
	public void countAndFunnyEndOnceTheirAlarmIsDeleted() throws Exception {
		AlarmClockTable act = store(2, "[]", null, true);
		CountAlarmEndActivity count = fire(CountAlarmEndActivity.class);
		// Deleted after it fires, so the screen's solve finds no row to update.
		alarms.deleteById(act.getId());
		String sum = sum(count);
		for (int id : COUNT_OPTIONS) {
			TextView option = count.findViewById(id);
			if (option.getText().toString().equals(sum)) {
				option.performClick();
				break;
			}
		}
		Device.idleFor(100);
		assertTrue(count.isFinishing());
		assertQuietOnceClosed();

		act = store(3, "[]", null, true);
		FunnyAlarmEndActivity funny = fire(FunnyAlarmEndActivity.class);
		alarms.deleteById(act.getId());
		tapLitImageUntilClosed(funny);
		assertQuietOnceClosed();
	}

	@Test
	public void shakesAndBellTimeSnoozeWithTheSameMode() throws Exception {
		AlarmClockTable act = store(2, "[]", "ring/dawn.mp3", true);
		CountAlarmEndActivity screen = fire(CountAlarmEndActivity.class);
		// Three shakes do not snooze; the fourth below does.
		for (int i = 0; i < 3; i++) {
			shake();
		}
		assertFalse(screen.isFinishing());
		// Taken before the snoozing shake, it is the lower bound for the new trigger time.
		long before = System.currentTimeMillis();
		shake();
		Device.idleFor(100);
		assertTrue(screen.isFinishing());
		assertSnoozed(act, before, 2);

		// The bell time (here 0 minutes) runs out on the snoozed ring of the same alarm: snoozed again, still a count alarm.
		SettingTable setting = settings.queryForAll().get(0);
		setting.setBelltime("0分钟");
		settings.update(setting);
		before = System.currentTimeMillis();
		// The snoozed alarm is already set, so fire skips the boot and fires it.
		CountAlarmEndActivity again = fire(CountAlarmEndActivity.class);
		assertRinging(asset("ring/dawn.mp3"));
		// With a zero bell time the screen closes by itself.
		assertTrue(Device.idleUntil(again::isFinishing, 3000));
		Device.idleFor(100);
		assertSnoozed(act, before, 2);
	}

	@Test
	public void aSecondAlarmStopsTheFirstsRingAndAGoneRingFileRingsTheDefault() throws Exception {
		String gone = Environment.getExternalStorageDirectory() + "/Morning/DownLoad/gone.wav";
		ShadowMediaPlayer.addException(DataSource.toDataSource(gone), new FileNotFoundException(gone)); // as a phone finds no file
		store(0, "[]", "ring/bell.ogg", false);
		AlarmClockTable second = store(0, "[]", gone, false);
		// One second later than the first, so the first alarm fires first.
		second.setTime(second.getTime() + 1000);
		alarms.update(second);
		fire(CommonAlarmEndActivity.class);
		MediaPlayer first = lastPlayer();
		assertTrue(first.isPlaying());
		// The second ring stops the first player. Its missing file makes the default ring play.
		fire(CommonAlarmEndActivity.class);
		assertFalse(first.isPlaying());
		assertRinging(asset("ring/dd_attend_class.m4a"));
	}

	@Test
	public void bootSetsEnabledAlarmsAndComingRemindersAndStartsKeepRunning() throws Exception {
		AlarmClockTable on = store(1, "[]", null, true);
		AlarmClockTable off = new AlarmClockTable();
		off.setRepeat("[]");
		off.setTime(System.currentTimeMillis() + DAY);
		alarms.create(off);
		long now = System.currentTimeMillis();
		// Reminder 1001 is weekly and past, 1002 one-time and due, 1003 one-time and past; boot
		// sets the first two only.
		remind(1001, "1", now - DAY);
		remind(1002, "0", now + DAY);
		remind(1003, "0", now - DAY);

		// Boot comes with no alarm set, so every enabled alarm and due reminder is set from the
		// tables.
		new AlarmReceiver().onReceive(Device.app(), new Intent(Intent.ACTION_BOOT_COMPLETED));
		assertTrue(Device.runStartedServices().get(0) instanceof KeepRunningService);
		assertTrue(AppConfig.isRunning);
		ScheduledAlarm alarm = scheduled("great", on.getId());
		assertEquals(on.getTime(), alarm.triggerAtTime);
		// The saved intent carries the alarm's unlock mode so the right screen opens when it
		// fires.
		assertEquals(1, shadowOf(alarm.operation).getSavedIntent().getIntExtra("unLockModel", -1));
		assertNull(scheduled("great", off.getId()));
		assertEquals(now - DAY, scheduled("remind", 1001).triggerAtTime);
		assertEquals(now + DAY, scheduled("remind", 1002).triggerAtTime);
		assertNull(scheduled("remind", 1003));

		// cancelAlarm for one alarm removes only that alarm; the reminder stays set.
		Device.app().sendBroadcast(new Intent(Device.app(), AlarmReceiver.class).setAction("cancelAlarm")
				.putExtra("alarmId", on.getId()));
		Device.idleFor(100);
		assertNull(scheduled("great", on.getId()));
		assertNotNull(scheduled("remind", 1002));
	}

	@Test
	public void keepRunningRestartsItselfUntilTheStopCommand() throws Exception {
		Robolectric.buildService(KeepRunningService.class).create().destroy(); // killed: it starts itself again
		KeepRunningService service = (KeepRunningService) Device.runStartedServices().get(0);
		assertTrue(AppConfig.isRunning);

		// cmd -1 makes the service stop itself; its later onDestroy must then start nothing.
		Device.app().sendBroadcast(new Intent(AppConfig.KEEP_RUNNING_SERVICE_NAME).putExtra("cmd", -1));
		Device.idleFor(100);
		assertTrue(shadowOf(service).isStoppedBySelf());
		service.onDestroy(); // as the system does for a service that stopped itself
		assertNull(shadowOf(Device.app()).getNextStartedService());
		assertFalse(AppConfig.isRunning);
	}

	/**
	 * The six answer views of the count screen.
	 */
	private static final int[] COUNT_OPTIONS = { R.id.alarmend_count_num1, R.id.alarmend_count_num2,
			R.id.alarmend_count_num3, R.id.alarmend_count_num4, R.id.alarmend_count_num5, R.id.alarmend_count_num6 };

	/** The sum of the count screen's equation, as its options show it. */
	private static String sum(CountAlarmEndActivity screen) {
		// The equation reads "a+b=?": dropping "=?" and splitting on the escaped + gives the
		// terms, so "12+7=?" yields "19".
		String[] terms = ((TextView) screen.findViewById(R.id.alarmend_count_equation)).getText().toString()
				.replace("=?", "").split("\\+");
		return String.valueOf(Integer.parseInt(terms[0]) + Integer.parseInt(terms[1]));
	}

	/** Taps a lit image of the funny screen as soon as one shows, until the screen closes. */
	private static void tapLitImageUntilClosed(FunnyAlarmEndActivity screen) {
		View root = screen.getWindow().getDecorView();
		// Each poll taps the first lit image, if any, and ends once the screen finishes; the
		// assert fails after 5 s.
		assertTrue(Device.idleUntil(() -> {
			List<View> lit = litImages(root);
			if (!lit.isEmpty()) {
				lit.get(0).performClick();
			}
			return screen.isFinishing();
		}, 5000));
	}

	/** Stores an enabled alarm due now, as the curve saves one. */
	private AlarmClockTable store(int unlock, String repeat, String ringpath, boolean shake) throws Exception {
		AlarmClockTable act = new AlarmClockTable();
		act.setName("Morning");
		act.setEnable(true);
		act.setRepeat(repeat);
		act.setUnlock(unlock);
		act.setRingpath(ringpath);
		act.setShake(shake);
		act.setCreattime(System.currentTimeMillis());
		// Due now, so the next fire triggers it at once.
		act.setTime(System.currentTimeMillis());
		alarms.create(act);
		return act;
	}

	private void remind(int alarmId, String weekly, long ringTime) throws Exception {
		RemindMode remind = new RemindMode();
		remind.setAlarmId(alarmId);
		remind.setIsweekcycle(weekly);
		remind.setRingTime(ringTime);
		DBHelper.getInstance(Device.app()).getAddRemindDao().create(remind);
	}

	/** Sets the stored alarms as the device's start does when none is set yet, fires the next, opens its screen. */
	private <T extends Activity> T fire(Class<T> screen) throws Exception {
		// Only the first fire of a test boots; later ones fire what is already set, such as a
		// snooze.
		if (Device.alarms().getScheduledAlarms().isEmpty()) {
			new AlarmReceiver().onReceive(Device.app(), new Intent(Intent.ACTION_BOOT_COMPLETED));
		}
		assertTrue(Device.fireNextAlarm());
		Intent started = shadowOf(Device.app()).getNextStartedActivity();
		assertEquals(screen.getName(), started.getComponent().getClassName());
		// setup runs create, start and resume; the controller is kept for the later destroy.
		ActivityController<T> opened = Robolectric.buildActivity(screen, started).setup();
		shown = opened;
		Device.idleFor(100);
		return opened.get();
	}

	/** The system closes the finished screen: ring and vibration stop, the shake sensor is let go. */
	private void assertQuietOnceClosed() {
		shown.destroy();
		assertFalse(lastPlayer().isPlaying());
		assertFalse(vibrator().isVibrating());
		assertTrue(shadowOf(sensors()).getListeners().isEmpty());
	}

	private static SensorManager sensors() {
		return (SensorManager) Device.app().getSystemService(Context.SENSOR_SERVICE);
	}

	/**
	 * Finds the set alarm whose saved intent has this action and alarmId extra; null when there is
	 * none.
	 */
	private ScheduledAlarm scheduled(String action, int alarmId) {
		for (ScheduledAlarm alarm : Device.alarms().getScheduledAlarms()) {
			Intent intent = shadowOf(alarm.operation).getSavedIntent();
			if (action.equals(intent.getAction()) && intent.getIntExtra("alarmId", -1) == alarmId) {
				return alarm;
			}
		}
		return null;
	}

	/** Solved: stored at its next time and set again at it with its unlock mode. */
	private void assertWokeUp(AlarmClockTable act, long next, int unlock) throws Exception {
		assertEquals(next, alarms.queryForId(act.getId()).getTime());
		ScheduledAlarm alarm = scheduled("great", act.getId());
		assertEquals(next, alarm.triggerAtTime);
		assertEquals(unlock, shadowOf(alarm.operation).getSavedIntent().getIntExtra("unLockModel", -1));
	}

	/** Snoozed: "delay" went out for this alarm with its unlock mode, and it is set again a snooze interval on. */
	private void assertSnoozed(AlarmClockTable act, long before, int unlock) {
		List<Intent> sent = shadowOf(Device.app()).getBroadcastIntents();
		// The newest broadcast must be the delay request.
		Intent delay = sent.get(sent.size() - 1);
		assertEquals("delay", delay.getAction());
		assertEquals(act.getId(), delay.getIntExtra("alarmId", -1));
		assertEquals(unlock, delay.getIntExtra("unLockModel", -1));
		ScheduledAlarm alarm = scheduled("great", act.getId());
		// The exact snooze moment falls between before and now, so the trigger must lie between
		// before+SNOOZE and now+SNOOZE.
		assertTrue(alarm.triggerAtTime >= before + SNOOZE && alarm.triggerAtTime <= System.currentTimeMillis() + SNOOZE);
	}

	/** The image buttons showing the lit image. */
	private static List<View> litImages(View root) {
		List<View> lit = new ArrayList<>();
		for (View image : root.getTouchables()) {
			if (image instanceof ImageButton && isLit(image)) {
				lit.add(image);
			}
		}
		return lit;
	}

	private static boolean isLit(View image) {
		// Lit means the background was made from icon_funny; an image with no background is unlit.
		return image.getBackground() != null
				&& shadowOf(image.getBackground()).getCreatedFromResId() == R.drawable.icon_funny;
	}

	private MediaPlayer lastPlayer() {
		return players.get(players.size() - 1);
	}

	private void assertRinging(DataSource source) throws IOException {
		assertTrue(lastPlayer().isPlaying());
		assertEquals(source, shadowOf(lastPlayer()).getDataSource());
	}

	private static DataSource asset(String path) throws IOException {
		// copyOf pads files shorter than 256 bytes with zeros to reach the length setUp reads.
		byte[] head = Arrays.copyOf(Files.readAllBytes(Paths.get("src/main/assets", path)), 256);
		return DataSource.toDataSource("starts " + Arrays.toString(head));
	}

	private static org.robolectric.shadows.ShadowVibrator vibrator() {
		return shadowOf((Vibrator) Device.app().getSystemService(Context.VIBRATOR_SERVICE));
	}

	private static MotionEvent touch(int action, float x, float y) {
		long t = SystemClock.uptimeMillis();
		return MotionEvent.obtain(t, t, action, x, y, 0);
	}

	/** Draws cells ("row*3+column" digits) over the view's 3×3 grid, centred in its square. */
	private static void draw(LockPatternView lock, String cells) {
		// Cell side is a third of the smaller side. For 600×900 it is 200, and cell 5 (row 1,
		// column 2) lands at x=0+2.5×200=500, y=150+1.5×200=450.
		float size = Math.min(lock.getWidth(), lock.getHeight()) / 3f;
		float x = 0, y = 0;
		for (int i = 0; i < cells.length(); i++) {
			int cell = cells.charAt(i) - '0';
			x = (lock.getWidth() - 3 * size) / 2 + (cell % 3 + 0.5f) * size;
			y = (lock.getHeight() - 3 * size) / 2 + (cell / 3 + 0.5f) * size;
			lock.dispatchTouchEvent(touch(i == 0 ? MotionEvent.ACTION_DOWN : MotionEvent.ACTION_MOVE, x, y));
		}
		// The finger lifts at the last cell drawn.
		lock.dispatchTouchEvent(touch(MotionEvent.ACTION_UP, x, y));
	}

	/** One hard shake on the accelerometer, after the half second (wall clock) CensorManager waits between shakes. */
	private static void shake() throws Exception {
		Thread.sleep(510);
		Sensor accelerometer = sensors().getDefaultSensor(Sensor.TYPE_ACCELEROMETER);
		// One large x-axis reading stands for the shake; the timestamp lets the listener measure
		// the gap since the last one.
		shadowOf(sensors()).sendSensorEventToListeners(SensorEventBuilder.newBuilder().setSensor(accelerometer)
				.setValues(new float[] { 30, 0, 0 }).setTimestamp(SystemClock.elapsedRealtimeNanos()).build());
	}
}
