/*
 * Drives the app's custom widgets with synthetic touch sequences and checks what their listeners
 * are told and what the widgets draw. laidOut measures and places each view at a fixed size, so
 * touch coordinates map to known rows or cells. gesture turns a list of points into a single down,
 * move and up sequence. TextCanvas records the text that is drawn, and centreText picks the
 * largest of it as a picker's selected item. The colour test reads resources instead.
 */
package com.talmerio.morning;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.View.MeasureSpec;

import com.talmerio.morning.wheelview.MaterialColor;
import com.talmerio.morning.widget.LockPatternView;
import com.talmerio.morning.widget.LockPatternView.Cell;
import com.talmerio.morning.widget.MyScrollView;
import com.talmerio.morning.widget.PickerView;
import com.talmerio.morning.widget.TextProgressBar;
import com.talmerio.morning.widget.WiperSwitch;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/** The widgets' own rules as a finger works them. */
@RunWith(RobolectricTestRunner.class)
public class WidgetsTest {

	@Before
	public void setUp() throws Exception {
		Device.boot();
	}

	@Test
	public void wiperSwitchTellsTheListenerOfTapsAndSlidesOnly() {
		// At 100 px wide, x=20 is in the left part of the switch and x=90 in the right.
		WiperSwitch sw = laidOut(new WiperSwitch(Device.app()), 100, 60);
		List<Boolean> told = new ArrayList<>();
		sw.setOnChangedListener((s, on) -> told.add(on));
		// A tap that does not move still flips the switch on, and the listener is told.
		gesture(sw, 20, 30, 20, 30); // tap
		assertTrue(sw.isNowStatus());
		gesture(sw, 90, 30, 50, 30, 10, 30); // slide to the off side
		assertFalse(sw.isNowStatus());
		// The switch ends still off, so the listener receives nothing.
		gesture(sw, 45, 30, 20, 30, 5, 30); // slide within the off side: no change
		// setChecked changes the state without telling the listener, which is why the final list
		// holds only two entries.
		sw.setChecked(true);
		assertTrue(sw.isNowStatus());
		assertEquals(Arrays.asList(true, false), told);
	}

	@Test
	public void pickerSettlesOnTheNearestItemAndShowsTheSelection() {
		PickerView picker = laidOut(new PickerView(Device.app()), 300, 500); // 5 rows of 100 px
		List<String> items = new ArrayList<>();
		for (int i = 0; i < 10; i++) {
			// Ten items, "0分钟" to "9分钟"; the first drag ending on "2分钟" shows that the picker
			// starts at item 0.
			items.add(i + "分钟");
		}
		picker.setData(items);
		List<String> told = new ArrayList<>();
		picker.setOnSelectListener(told::add);
		// The drag goes from y=250 to y=20, which is 230 px or 2.3 rows of 100 px; rounding to the
		// nearest row gives item 2.
		gesture(picker, 150, 250, 150, 150, 150, 20); // up by 2.3 rows
		// Settling is animated, so half a second of idling lets it finish before the listener is
		// checked.
		Device.idleFor(500);
		assertEquals(Arrays.asList("2分钟"), told);
		assertEquals("2分钟", centreText(picker));
		// A 390 px drag down, about 3.9 rows from item 2, goes past the top; the expected result
		// is the first item, not a wrapped-around one.
		gesture(picker, 150, 100, 150, 400, 150, 490); // far past the first item
		assertEquals("0分钟", told.get(1));
		// The selection set from code must show as the largest drawn text.
		picker.setSelected("7分钟");
		assertEquals("7分钟", centreText(picker));
	}

	@Test
	public void scrollViewScrollsOnlyWhenAllowed() {
		MyScrollView scroll = new MyScrollView(Device.app(), null);
		View content = new View(Device.app());
		// Content taller than the 500 px viewport leaves room to scroll.
		content.setMinimumHeight(2000);
		scroll.addView(content);
		laidOut(scroll, 300, 500);
		int[] reported = { 0 };
		scroll.setOnScrollListener((l, t, oldl, oldt) -> reported[0] = t);
		scroll.setAllowScroll(false);
		// An upward drag of 300 px, which would scroll if scrolling were allowed.
		gesture(scroll, 150, 400, 150, 300, 150, 200, 150, 100);
		assertEquals(0, scroll.getScrollY());
		assertTrue(scroll.isAtTop());
		scroll.setAllowScroll(true);
		gesture(scroll, 150, 400, 150, 300, 150, 200, 150, 100);
		assertTrue(scroll.getScrollY() > 0);
		// The listener must have been given the new top as its last value.
		assertEquals(scroll.getScrollY(), reported[0]);
		assertFalse(scroll.isAtTop());
	}

	@Test
	public void patternPadReportsDrawnCellsInOrderOnce() {
		LockPatternView pad = laidOut(new LockPatternView(Device.app()), 300, 300); // cells centred at 50, 150, 250
		List<List<Cell>> detected = new ArrayList<>();
		pad.setOnPatternListener(new LockPatternView.OnPatternListener() {
			public void onPatternStart() {
			}

			public void onPatternCleared() {
			}

			public void onPatternCellAdded(List<Cell> pattern) {
			}

			public void onPatternDetected(List<Cell> pattern) {
				detected.add(pattern);
			}
		});
		// (0,0), straight over (0,1) to (0,2), back over (0,1), down to (1,1)
		gesture(pad, 50, 50, 250, 50, 150, 50, 150, 150, 150, 160);
		// (0,1) appears once even though the finger crossed it twice, and it was taken up between
		// (0,0) and (0,2) on the way. The whole list comes as a single detection when the finger
		// lifts.
		assertEquals(Arrays.asList(Arrays.asList(Cell.of(0, 0), Cell.of(0, 1), Cell.of(0, 2), Cell.of(1, 1))), detected);
		gesture(pad, 250, 250, 150, 250); // a new drawing starts afresh
		// The second drawing's detection holds only its own cells.
		assertEquals(Arrays.asList(Cell.of(2, 2), Cell.of(2, 1)), detected.get(1));
	}

	@Test
	public void progressBarShowsItsPercentage() {
		TextProgressBar bar = laidOut(new TextProgressBar(Device.app(), null), 300, 40);
		bar.setProgress(42);
		TextCanvas canvas = new TextCanvas();
		bar.draw(canvas);
		// Only the key is checked: the bar must draw exactly "42%" as a text.
		assertTrue(canvas.sizes.containsKey("42%"));
	}

	@Test
	public void randomMaterialColourMatchesTheName() {
		// The pattern matches names with no digit before a trailing "_500".
		Map.Entry<String, Integer> entry = MaterialColor.random(Device.app(), "\\D*_500$");
		assertTrue(entry.getKey().matches("\\D*_500$"));
		// The chosen name is looked up as a colour resource, and its value must equal the colour
		// that was returned.
		int id = Device.app().getResources().getIdentifier(entry.getKey(), "color", Device.app().getPackageName());
		assertEquals(Device.app().getResources().getColor(id), (int) entry.getValue());
	}

	/**
	 * Exact specs and a layout at the origin make view coordinates equal the pixel numbers the
	 * tests pass in.
	 */
	private static <T extends View> T laidOut(T view, int width, int height) {
		view.measure(MeasureSpec.makeMeasureSpec(width, MeasureSpec.EXACTLY),
				MeasureSpec.makeMeasureSpec(height, MeasureSpec.EXACTLY));
		view.layout(0, 0, width, height);
		return view;
	}

	/** A finger down at the first point, moving through the others, up at the last. */
	private static void gesture(View view, float... xy) {
		// Every event shares the same down time, and each later point comes 20 ms after the one
		// before.
		long down = SystemClock.uptimeMillis();
		// Values are read as x,y pairs, and last is the index of the final point; for a four-value
		// tap, last is 1.
		int last = xy.length / 2 - 1;
		for (int i = 0; i <= last; i++) {
			int action = i == 0 ? MotionEvent.ACTION_DOWN : MotionEvent.ACTION_MOVE;
			// The down is the first point, and every other point, including the last, is sent as a
			// move.
			MotionEvent event = MotionEvent.obtain(down, down + 20 * i, action, xy[2 * i], xy[2 * i + 1], 0);
			view.dispatchTouchEvent(event);
			event.recycle();
		}
		// The up repeats the last point at the last move's time, so lifting adds neither movement
		// nor time.
		MotionEvent up = MotionEvent.obtain(down, down + 20 * last, MotionEvent.ACTION_UP, xy[2 * last], xy[2 * last + 1], 0);
		view.dispatchTouchEvent(up);
		up.recycle();
	}

	/** The text a view draws largest: a picker's selected item. */
	private static String centreText(View view) {
		TextCanvas canvas = new TextCanvas();
		view.draw(canvas);
		String largest = null;
		for (Map.Entry<String, Float> e : canvas.sizes.entrySet()) {
			// When sizes are equal, whichever comes first in the HashMap's unspecified order wins.
			if (largest == null || e.getValue() > canvas.sizes.get(largest)) {
				largest = e.getKey();
			}
		}
		// Null when the view drew no text.
		return largest;
	}

	/** Records each text drawn on it with its size. */
	private static class TextCanvas extends Canvas {
		/**
		 * Drawing the same text again overwrites its recorded size.
		 */
		final Map<String, Float> sizes = new HashMap<>();

		TextCanvas() {
			// A real bitmap backs the canvas so the view's other drawing calls have somewhere to
			// go; only drawText is captured.
			super(Bitmap.createBitmap(300, 500, Bitmap.Config.ARGB_8888));
		}

		@Override
		public void drawText(String text, float x, float y, Paint paint) {
			// super is not called, so no text is actually rendered.
			sizes.put(text, paint.getTextSize());
		}
	}
}
