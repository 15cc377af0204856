/*
 * Walks the home, settings, time zone and theme screens as a user would, then checks the stored
 * settings row, the text shown, the ring volume and the theme config. pickZone completes a
 * started-for-result request by hand and hands the result back. pick and volume drag a dialog's
 * picker or seek bar by computed distances before tapping a button. Device.nextActivity follows
 * each newly started screen, and row() reads the first SettingTable row, so every test relies on
 * that row existing.
 */
package com.talmerio.morning;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.media.AudioManager;
import android.os.SystemClock;
import android.util.TypedValue;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ListView;
import android.widget.SeekBar;
import android.widget.TextView;

import com.talmerio.morning.activity.MainActivity;
import com.talmerio.morning.activity.SettingActivity;
import com.talmerio.morning.activity.ThemeChangeActivity;
import com.talmerio.morning.activity.TimeZoneActivity;
import com.talmerio.morning.dbhelper.DBHelper;
import com.talmerio.morning.mode.SettingTable;
import com.talmerio.morning.utils.AppConfig;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;

/** Time zone, settings and theme, reached from the home screen. */
@RunWith(RobolectricTestRunner.class)
public class ZoneSettingsThemeTest {

	@Before
	public void setUp() throws Exception {
		Device.boot();
	}

	@Test
	public void zonePickedFromHomeAndFromSettingsIsStoredAndShown() throws Exception {
		MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
		// The click must start the time zone screen for result; pickZone then finishes that
		// request.
		main.findViewById(R.id.main_time_zone).performClick();
		pickZone(main, "东京时间");
		// The zone is written to the row as soon as the result comes back.
		assertEquals("东京时间", row().getNowtime());
		MainActivity home = Device.nextActivity(main); // home rebuilds itself from the row
		assertEquals("东京时间", text(home, R.id.main_time_zone));

		// byText finds the view whose text is the given string.
		LaunchHomeTest.byText(home, "设置").performClick();
		SettingActivity settings = Device.nextActivity(home);
		assertEquals("东京时间", text(settings, R.id.setting_nowtime_text));
		// The second route through settings must both show the new zone and store it.
		settings.findViewById(R.id.setting_nowtime_lay).performClick();
		pickZone(settings, "伦敦时间");
		assertEquals("伦敦时间", text(settings, R.id.setting_nowtime_text));
		assertEquals("伦敦时间", row().getNowtime());
	}

	@Test
	public void settingsPickedAreSavedAtOnceAndSurviveRestart() throws Exception {
		Robolectric.buildActivity(MainActivity.class).setup(); // seeds 5分钟, 5次, 5分钟
		SettingActivity settings = Robolectric.buildActivity(SettingActivity.class).setup().get();
		pick(settings, R.id.setting_belltime_lay, 1); // 2..5分钟: one back from 5分钟
		pick(settings, R.id.setting_bellnumber_lay, 2); // 不限, 1..5次: two back from 5次
		pick(settings, R.id.setting_spacetime_lay, -1); // 3, 5, 10, 15分钟: one on from 5分钟
		// Picks a level different from the stored one, 3 if the stored level is 2 and 2 otherwise,
		// so that a change can be seen.
		int volume = row().getVolume() == 2 ? 3 : 2;
		volume(settings, row().getVolume(), volume, R.id.dialog_seekbar_sure);

		assertEquals("4分钟", text(settings, R.id.setting_belltime_text));
		SettingTable row = row();
		assertEquals("4分钟", row.getBelltime());
		assertEquals("3次", row.getBellnumber());
		assertEquals("10分钟", row.getSpacetime());
		assertEquals(volume, row.getVolume());
		AudioManager audio = (AudioManager) Device.app().getSystemService(Context.AUDIO_SERVICE);
		// Sure sets the system ring stream as well as the row.
		assertEquals(volume, audio.getStreamVolume(AudioManager.STREAM_RING));

		// A new SettingActivity reads the row again, so these texts show persistence, not state
		// held in memory.
		SettingActivity again = Robolectric.buildActivity(SettingActivity.class).setup().get();
		assertEquals("4分钟", text(again, R.id.setting_belltime_text));
		assertEquals("3次", text(again, R.id.setting_bellnumber_text));
		assertEquals("10分钟", text(again, R.id.setting_spacetime_text));
		volume(again, volume, volume, R.id.dialog_seekbar_cancel); // opens at the stored level
		// Dragging to 1 and then cancelling must leave both the row and the ring volume at the
		// stored level.
		volume(again, volume, 1, R.id.dialog_seekbar_cancel);
		assertEquals(volume, row().getVolume());
		assertEquals(volume, audio.getStreamVolume(AudioManager.STREAM_RING));
	}

	@Test
	public void greenIsStoredReportedAndTakenSureWithoutChangeReportsNothing() throws Exception {
		SettingActivity settings = Robolectric.buildActivity(SettingActivity.class).setup().get();
		settings.findViewById(R.id.setting_theme_lay).performClick();
		ThemeChangeActivity theme = Device.nextActivity(settings);
		LaunchHomeTest.byText(theme, "确定").performClick(); // blue shown, blue kept

		// After Sure, the theme screen starts the settings screen again.
		settings = Device.nextActivity(theme);
		settings.findViewById(R.id.setting_theme_lay).performClick();
		theme = Device.nextActivity(settings);
		theme.findViewById(R.id.theme_green_lay).performClick();
		LaunchHomeTest.byText(theme, "确定").performClick();
		// The chosen style's resource id is stored as an int under "theme".
		assertEquals(R.style.Green, AppConfig.getAppConfig(theme).getIntValue("theme"));
		// The report arrives asynchronously, so the test polls for up to 20 s for the "绿色" count
		// to reach 1.
		assertTrue(Device.idleUntil(() -> themes().optInt("绿色") == 1, 20000));
		// A single key in themes shows that the first Sure, with blue unchanged, sent no count.
		assertEquals(1, themes().length()); // the unchanged Sure counted nothing

		SettingActivity after = Device.nextActivity(theme);
		TypedValue colour = new TypedValue();
		// The attribute is resolved in the rebuilt activity's theme, so it reflects the stored
		// style.
		after.getTheme().resolveAttribute(R.attr.colorValue, colour, true);
		assertEquals(after.getResources().getColor(R.color.green_bg), colour.data);
	}

	/** Picks zone in the TimeZoneActivity from started for result, and hands the result back to it. */
	private static void pickZone(Activity from, String zone) throws Exception {
		// The click must have started an activity for result with request code 100.
		ShadowActivity.IntentForResult request = shadowOf(from).getNextStartedActivityForResult();
		assertEquals(100, request.requestCode);
		// The zone screen is built from the request's own intent, so it sees the same extras.
		TimeZoneActivity zones = Robolectric.buildActivity(TimeZoneActivity.class, request.intent).setup().get();
		// Idling lets the list fill before its items are read.
		Device.idleFor(100);
		ListView list = zones.findViewById(R.id.country_lvcountry);
		// Every position is scanned with no early exit, so each item equal to zone is clicked.
		for (int i = 0; i < list.getCount(); i++) {
			if (zone.equals(list.getItemAtPosition(i))) {
				list.performItemClick(list.getChildAt(i), i, list.getItemIdAtPosition(i));
			}
		}
		// Picking an item must finish the screen; its result code and intent are then passed back
		// to the caller.
		assertTrue(zones.isFinishing());
		shadowOf(from).receiveResult(request.intent, shadowOf(zones).getResultCode(), shadowOf(zones).getResultIntent());
	}

	/** Opens a row's PickerDialog, drags its picker by items rows (down is positive) and taps sure. */
	private static void pick(SettingActivity settings, int row, int items) {
		settings.findViewById(row).performClick();
		Dialog dialog = ShadowDialog.getLatestDialog();
		Device.idleFor(100);
		View picker = dialog.findViewById(R.id.dialog_picker_pickerview);
		// The drag starts at the picker's middle, and one step is a fifth of its height, which is
		// one row when five rows show.
		float y = picker.getHeight() / 2f, step = picker.getHeight() / 5f;
		long t = SystemClock.uptimeMillis();
		picker.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 50, y, 0));
		// One move per row, in the direction given by the sign of items, so the picker sees each
		// row crossed.
		for (int i = 1; i <= Math.abs(items); i++) {
			picker.dispatchTouchEvent(MotionEvent.obtain(t, t + i * 50, MotionEvent.ACTION_MOVE, 50,
					y + Math.signum(items) * i * step, 0));
		}
		// The finger lifts at the full distance, 500 ms after touching down.
		picker.dispatchTouchEvent(MotionEvent.obtain(t, t + 500, MotionEvent.ACTION_UP, 50, y + items * step, 0));
		dialog.findViewById(R.id.dialog_picker_sure).performClick();
		assertFalse(dialog.isShowing());
	}

	/** Opens the volume dialog, drags its bar from the stored level to level and taps button. */
	private static void volume(SettingActivity settings, int stored, int level, int button) {
		settings.findViewById(R.id.setting_volume_lay).performClick();
		Dialog dialog = ShadowDialog.getLatestDialog();
		Device.idleFor(100);
		SeekBar bar = dialog.findViewById(R.id.dialog_seekbar);
		TextView label = dialog.findViewById(R.id.dialog_seekbar_progress);
		// The track is the bar's width minus its side padding, the span over which progress 0 to
		// max is laid out.
		int max = bar.getMax(), track = bar.getWidth() - bar.getPaddingLeft() - bar.getPaddingRight();
		assertEquals(stored, bar.getProgress());
		// The label shows an integer percentage: a stored level of 3 with max 7 gives 3*100/7 =
		// 42, shown as "42%".
		assertEquals(stored * 100 / max + "%", label.getText().toString());
		// The x position of a level is the left padding plus its share of the track; with a track
		// of 210 and max 7, level 3 sits 90 px in from the padding.
		float y = bar.getHeight() / 2f, from = bar.getPaddingLeft() + track * stored / (float) max;
		long t = SystemClock.uptimeMillis();
		bar.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, from, y, 0));
		float to = bar.getPaddingLeft() + track * level / (float) max;
		bar.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_MOVE, to, y, 0));
		bar.dispatchTouchEvent(MotionEvent.obtain(t, t + 100, MotionEvent.ACTION_UP, to, y, 0));
		// The drag must land exactly on the requested level, and the label must follow it.
		assertEquals(level, bar.getProgress());
		assertEquals(level * 100 / max + "%", label.getText().toString());
		dialog.findViewById(button).performClick();
		assertFalse(dialog.isShowing());
	}

	private static SettingTable row() throws Exception {
		// The first row of the settings table; get(0) throws when the table is empty.
		return DBHelper.getInstance(Device.app()).getSettingDao().queryForAll().get(0);
	}

	private static String text(Activity activity, int id) {
		return ((TextView) activity.findViewById(id)).getText().toString();
	}

	private static JSONObject themes() {
		// When the server has recorded no "themes", an empty object is returned, so optInt gives 0
		// and length() gives 0.
		JSONObject themes = LaunchHomeTest.server().optJSONObject("themes");
		return themes == null ? new JSONObject() : themes;
	}
}
