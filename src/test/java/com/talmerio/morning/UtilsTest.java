/*
 * Checks the app's own utility classes under Robolectric: date formatting and parsing through the
 * shared CommonUtil, day-name lookup, saving and checking a lock pattern, counting shakes from
 * accelerometer events fed to the sensor manager, solving a quadratic Bézier curve for t, and
 * blurring a bitmap. Each test stands alone and shares only what setUp prepares. The shake test is
 * the only one that depends on real elapsed time, so it sleeps between events.
 */
package com.talmerio.morning;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Point;
import android.hardware.Sensor;
import android.hardware.SensorManager;

import com.talmerio.morning.utils.BezierUtil;
import com.talmerio.morning.utils.CensorManager;
import com.talmerio.morning.utils.CommonUtil;
import com.talmerio.morning.utils.FastBlur;
import com.talmerio.morning.utils.LockPatternUtils;
import com.talmerio.morning.widget.LockPatternView.Cell;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.SensorEventBuilder;
import org.robolectric.shadows.ShadowSensor;

import java.util.Arrays;
import java.util.Calendar;
import java.util.List;

/** The rules of the app's own utilities: date strings, day names, the pattern check, shakes, the curve, the blur. */
@RunWith(RobolectricTestRunner.class)
public class UtilsTest {
	/**
	 * Both directions of every date conversion go through this one instance, so its formatting and
	 * its parsing must work in the same default time zone that Calendar.getInstance() uses.
	 */
	private final CommonUtil util = CommonUtil.getInstance();

	@Before
	public void setUp() throws Exception {
		Device.boot();
	}

	@Test
	public void dateStringsGoBothWays() {
		// Milliseconds are zeroed further down because the full string carries only whole seconds,
		// so parsing it can only give back t exactly when t has no milliseconds.
		Calendar c = Calendar.getInstance();
		c.set(Calendar.HOUR_OF_DAY, 19);
		c.set(Calendar.MINUTE, 5);
		c.set(Calendar.SECOND, 9);
		c.set(Calendar.MILLISECOND, 0);
		long t = c.getTimeInMillis();
		// MONTH is zero-based, which is why 1 is added: a January date formats its month as 01.
		String date = String.format("%04d-%02d-%02d", c.get(Calendar.YEAR), c.get(Calendar.MONTH) + 1,
				c.get(Calendar.DAY_OF_MONTH));
		assertEquals(date, util.timeMillisToString(t));
		assertEquals(date + " 19:05:09", util.timeMillisToStringAll(t));
		assertEquals("19:05", util.timeMillisToStringJustTime(t));
		// Formatting the full string and parsing it back must return the same instant.
		assertEquals(t, util.StringToTimeMillis(util.timeMillisToStringAll(t)));
		// as the alarm screens build a time: today's date, the shown "HH:mm" and ":00"
		c.set(Calendar.SECOND, 0);
		// Seconds are reset so the expected value matches a string ending in ":00", so 19:05:09
		// becomes 19:05:00.
		assertEquals(c.getTimeInMillis(), util.StringToTimeMillis(date + " " + "19:05" + ":00"));
		// The time-only parse is checked only through a round trip, because the test does not fix
		// which date it attaches.
		assertEquals("19:05", util.timeMillisToStringJustTime(util.StringTotimeMillisJustTime("19:05")));
	}

	@Test
	public void dayNamesFollowCalendarNumbering() {
		// The keys are Calendar's day numbers as strings (SUNDAY is 1, SATURDAY is 7), so getWeek
		// has to number the week from Sunday.
		assertEquals("周日", util.getWeek("" + Calendar.SUNDAY));
		assertEquals("周一", util.getWeek("" + Calendar.MONDAY));
		assertEquals("周六", util.getWeek("" + Calendar.SATURDAY));
	}

	@Test
	public void patternMatchesOnlyTheSavedOneInOrder() {
		LockPatternUtils utils = new LockPatternUtils(Device.app());
		List<Cell> saved = Arrays.asList(Cell.of(0, 2), Cell.of(1, 1), Cell.of(2, 0));
		utils.saveLockPattern(saved);
		// A fresh LockPatternUtils still finds the pattern, so saveLockPattern must persist it
		// beyond the instance; 1 is the value that means a match.
		assertEquals(1, new LockPatternUtils(Device.app()).checkPattern(Arrays.asList(Cell.of(0, 2), Cell.of(1, 1), Cell.of(2, 0))));
		// The same cells in reverse order, a prefix of the pattern and the pattern plus one extra
		// cell must all fail to match.
		assertNotEquals(1, utils.checkPattern(Arrays.asList(Cell.of(2, 0), Cell.of(1, 1), Cell.of(0, 2))));
		assertNotEquals(1, utils.checkPattern(saved.subList(0, 2)));
		assertNotEquals(1, utils.checkPattern(Arrays.asList(Cell.of(0, 2), Cell.of(1, 1), Cell.of(2, 0), Cell.of(2, 1))));
	}

	@Test
	public void strongMovesCountOneShakeEachUntilStopped() throws Exception {
		SensorManager sm = (SensorManager) Device.app().getSystemService(Context.SENSOR_SERVICE);
		// An accelerometer is registered with the shadow manager so that CensorManager has a
		// sensor to listen to.
		Sensor acc = ShadowSensor.newInstance(Sensor.TYPE_ACCELEROMETER);
		shadowOf(sm).addSensor(acc);
		CensorManager censor = new CensorManager(Device.app());
		// A one-element array lets the lambda increment the count, which it could not do with a
		// local int.
		int[] shakes = { 0 };
		censor.setonShakedListener(() -> shakes[0]++);
		move(sm, acc, 5, 0, 9.8f); // a phone picked up, not shaken
		assertEquals(0, shakes[0]);
		move(sm, acc, 25, 0, 9.8f);
		move(sm, acc, -25, 0, 9.8f); // the same swing back, within the debounce
		assertEquals(1, shakes[0]);
		Thread.sleep(CensorManager.SHAKE_INTERVAL); // it times shakes by the wall clock
		move(sm, acc, 25, 0, 9.8f);
		assertEquals(2, shakes[0]);
		// After stop(), even a strong move made past the interval is not counted, and the listener
		// must be unregistered.
		censor.stop();
		Thread.sleep(CensorManager.SHAKE_INTERVAL);
		move(sm, acc, 25, 0, 9.8f);
		assertEquals(2, shakes[0]);
		assertFalse(shadowOf(sm).hasListener(censor));
	}

	/**
	 * Delivers one reading with gravity along z directly to the listeners registered with the
	 * shadow manager, so the assertion that follows already sees its effect.
	 */
	private static void move(SensorManager sm, Sensor acc, float x, float y, float z) {
		shadowOf(sm).sendSensorEventToListeners(
				SensorEventBuilder.newBuilder().setSensor(acc).setValues(new float[] { x, y, z }).build());
	}

	@Test
	public void quadraticCurveGivesTheTAtWhichItReachesAHeight() {
		// y(t) = 20(1-t)² + 2t(1-t)·120 + 60t² reaches 80 at t = 0.5 (and again at 0.75)
		float t = BezierUtil.getInstance().caculateQuadraticBezierTByAllPoint(new Point(0, 20), new Point(100, 60),
				new Point(50, 120), 80);
		// Of the two roots, the earlier one is expected; the tolerance absorbs float rounding.
		assertEquals(0.5f, t, 1e-4f);
	}

	@Test
	public void blurSpreadsABrightPixelAndKeepsTheImageOpaque() {
		// A 9×9 black image with one white pixel in the middle, so a radius of 1 reaches only the
		// pixel's immediate neighbours.
		Bitmap bitmap = Bitmap.createBitmap(9, 9, Bitmap.Config.ARGB_8888);
		bitmap.eraseColor(Color.BLACK);
		bitmap.setPixel(4, 4, Color.WHITE);
		Bitmap blurred = FastBlur.doBlur(bitmap, 1, true);
		int centre = Color.red(blurred.getPixel(4, 4));
		int near = Color.red(blurred.getPixel(5, 4));
		// The centre loses brightness, and its right neighbour gains some but never more than the
		// centre.
		assertTrue(centre < 255 && near > 0 && near <= centre);
		// Corner (0,0) is four pixels from the centre on each axis, beyond radius 1, so it stays
		// black, and its alpha stays fully opaque.
		assertEquals(0, Color.red(blurred.getPixel(0, 0)));
		assertEquals(255, Color.alpha(blurred.getPixel(0, 0)));
	}
}
