/*
 * Robolectric tests of the ring picker: the bundled list, the online list paged from the server,
 * downloads through DownLoadRingService, and the ring a pick puts into an alarm that then fires.
 * Tests open ChoiceRingActivity on its own or from the screen that asks for a ring. They tap rows
 * and buttons found by their shown text and hand the result back through receiveResult. Players
 * are collected as created so assertPlaying checks the newest. Asset descriptors become
 * "package@offset", so asset() and the player's source compare equal. List loads and downloads
 * finish later, so helpers poll with Device.idleUntil.
 */
package com.talmerio.morning;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.NotificationManager;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.res.AssetFileDescriptor;
import android.media.MediaPlayer;
import android.os.Environment;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.HeaderViewListAdapter;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.alibaba.fastjson.JSON;
import com.sun.net.httpserver.HttpServer;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.ImageLoaderConfiguration;
import com.talmerio.morning.activity.AddAlarmActivity;
import com.talmerio.morning.activity.ChoiceRingActivity;
import com.talmerio.morning.activity.CommonAlarmEndActivity;
import com.talmerio.morning.activity.TimeCurveActivity;
import com.talmerio.morning.dbhelper.DBHelper;
import com.talmerio.morning.mode.AlarmClockTable;
import com.talmerio.morning.mode.OnlineRingMode;
import com.talmerio.morning.receiver.DownLoadRingService;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

import java.io.File;
import java.io.InputStream;
import java.net.URL;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.List;

/** Choosing a ring (ChoiceRingActivity), bundled or downloaded through DownLoadRingService. */
@RunWith(RobolectricTestRunner.class)
public class ChoiceRingTest {
	private final List<MediaPlayer> players = new ArrayList<>();

	@Before
	public void setUp() throws Exception {
		Device.boot();
		// MainActivity sets up the image loader on the way to every ring list.
		ImageLoader.getInstance().init(ImageLoaderConfiguration.createDefault(Device.app()));
		ShadowMediaPlayer.setCreateListener((player, shadow) -> players.add(player));
		// An asset's descriptor points into the package: its offset tells which asset plays.
		DataSource.setFileDescriptorTransform((fd, offset) -> "package@" + offset);
	}

	@Test
	public void bundledRingPickedInAddAlarmRingsTheAlarm() throws Exception {
		// The add screen opened as for a 07:30 alarm.
		AddAlarmActivity add = Robolectric.buildActivity(AddAlarmActivity.class,
				new Intent(Device.app(), AddAlarmActivity.class).putExtra("time", "07:30")).setup().get();
		((View) add.findViewById(R.id.addalarm_ring_name).getParent()).performClick();
		// Tapping the ring row starts the picker for a result; its intent then opens
		// ChoiceRingActivity.
		ShadowActivity.IntentForResult pick = shadowOf(add).getNextStartedActivityForResult();
		ChoiceRingActivity choice = Robolectric.buildActivity(ChoiceRingActivity.class, pick.intent).setup().get();
		Device.idleFor(100);
		ListView bundled = choice.findViewById(R.id.native_ring_listview);
		assertEquals(3, bundled.getChildCount()); // all of raw/native_ring
		View bell = bundled.getChildAt(1);
		assertEquals("铃声", text(bell, R.id.item_nativering_title));
		// Tapping a row plays its ring as a preview.
		bell.performClick();
		assertPlaying(asset("ring/bell.ogg"));
		bell.findViewById(R.id.item_nativering_choice).performClick();
		// As a scroll on a small screen does: the bell's view shows another ring, then the bell again.
		View reused = bundled.getAdapter().getView(2, bell, bundled);
		assertFalse(((CheckBox) reused.findViewById(R.id.item_nativering_choice)).isChecked());
		reused = bundled.getAdapter().getView(1, reused, bundled);
		assertTrue(((CheckBox) reused.findViewById(R.id.item_nativering_choice)).isChecked());
		tap(choice, "确定");
		Intent result = shadowOf(choice).getResultIntent();
		// Code 2 is what the picker returns on confirm; a bundled ring's name comes back with a
		// tab-separated prefix.
		assertEquals(2, shadowOf(choice).getResultCode());
		assertEquals("Morning\t\t铃声", result.getStringExtra("ringname"));
		assertEquals("ring/bell.ogg", result.getStringExtra("ringpath"));

		shadowOf(add).receiveResult(pick.intent, 2, result);
		assertEquals("Morning\t\t铃声", text(add.getWindow().getDecorView(), R.id.addalarm_ring_name));
		tap(add, "保存");
		shadowOf(Device.app()).clearNextStartedActivities(); // the ring picker, already opened
		assertTrue(Device.fireNextAlarm());
		Device.idleFor(100);
		assertTrue(Device.nextActivity(Device.app()) instanceof CommonAlarmEndActivity);
		assertPlaying(asset("ring/bell.ogg"));
	}

	@Test
	public void onlineTabPagesTheServersRings() throws Exception {
		ChoiceRingActivity choice = Robolectric.buildActivity(ChoiceRingActivity.class).setup().get();
		ListView online = openOnlineTab(choice);
		assertEquals(6, rings(online));
		choice.findViewById(R.id.online_ring_bt).performClick(); // again while it shows: page 1 once
		// Once the loading dialog closes the count is still 6, so the second tap did not append
		// page 1 again.
		assertTrue(Device.idleUntil(() -> !ShadowDialog.getLatestDialog().isShowing(), 20000));
		Device.idleFor(100);
		assertEquals(6, rings(online));
		assertEquals("Sunrise", text(row(online, 0), R.id.item_onlinering_title));
		assertEquals("Morning Studio", text(row(online, 0), R.id.item_onlinering_name));

		online.setSelection(online.getCount() - 2); // the last ring
		Device.idleFor(100);
		// A pull up from the end asks for the next page.
		pullUp(choice.findViewById(R.id.online_ring_listview));
		assertTrue(Device.idleUntil(() -> rings(online) == 7, 20000)); // page 2 of 2 appended

		// Back on the bundled tab and again on the online one: page 1 again.
		choice.findViewById(R.id.native_ring_bt).performClick();
		choice.findViewById(R.id.online_ring_bt).performClick();
		assertTrue(Device.idleUntil(() -> rings(online) == 6, 20000));
		// getItemAtPosition counts header rows, so the first ring sits right after them.
		assertEquals("Sunrise", ((OnlineRingMode) online.getItemAtPosition(online.getHeaderViewsCount())).getRingname());
	}

	@Test
	public void ringDownloadedFromAlarmCardRingsTheAlarm() throws Exception {
		AlarmClockTable alarm = new AlarmClockTable();
		alarm.setName("Work");
		alarm.setEnable(true);
		alarm.setRepeat("[]");
		// A one-time alarm an hour on, shown as the curve's only card.
		alarm.setTime(System.currentTimeMillis() + 3600000);
		alarm.setCreattime(System.currentTimeMillis());
		DBHelper.getInstance(Device.app()).getAlarmClockDao().create(alarm);
		TimeCurveActivity curve = Robolectric.buildActivity(TimeCurveActivity.class).setup().get();
		Device.idleFor(1000);
		View card = ((ViewGroup) curve.findViewById(R.id.rl_container)).getChildAt(0);
		ShadowActivity.IntentForResult pick = null;
		for (int i = 0; i < 5 && pick == null; i++) { // the ring row grows the card, then opens the rings
			card.findViewById(R.id.addalarm_ring_lay).performClick();
			Device.idleFor(2000);
			pick = shadowOf(curve).getNextStartedActivityForResult();
		}
		ChoiceRingActivity choice = Robolectric.buildActivity(ChoiceRingActivity.class, pick.intent).setup().get();
		ListView online = openOnlineTab(choice);
		View sunrise = row(online, 0);
		sunrise.findViewById(R.id.item_onlinering_down).performClick();
		// Runs the download service that the tap started.
		Service service = Device.runStartedServices().get(0);
		CheckBox check = sunrise.findViewById(R.id.item_onlinering_choice);
		// The checkbox shows once the download is done.
		assertTrue(Device.idleUntil(() -> check.getVisibility() == View.VISIBLE, 20000));
		File file = new File(Environment.getExternalStorageDirectory(), "Morning/DownLoad/Sunrise.wav");
		// The saved file must match the server's copy byte for byte.
		assertArrayEquals(Files.readAllBytes(Paths.get("stubs/server/files/sunrise.wav")), Files.readAllBytes(file.toPath()));
		assertTrue(Device.idleUntil(() -> openHandles(file) == 0, 2000)); // the service lets the file go
		assertEquals(100, ((ProgressBar) sunrise.findViewById(R.id.item_onlinering_progressBar)).getProgress());
		assertEquals(View.GONE, sunrise.findViewById(R.id.item_onlinering_down).getVisibility());
		NotificationManager notifications = (NotificationManager) Device.app().getSystemService(Context.NOTIFICATION_SERVICE);
		assertEquals(0, shadowOf(notifications).size()); // the only download is done
		// The stop button makes the download service stop itself.
		tap(choice, "停止下载");
		Device.idleFor(100);
		assertTrue(shadowOf(service).isStoppedBySelf());

		check.performClick();
		tap(choice, "确定");
		Intent result = shadowOf(choice).getResultIntent();
		assertEquals(2, shadowOf(choice).getResultCode());
		assertEquals("Sunrise", result.getStringExtra("ringname"));
		assertEquals(file.getPath(), result.getStringExtra("ringpath"));
		shadowOf(curve).receiveResult(pick.intent, 2, result);
		assertEquals("Sunrise", text(card, R.id.addalarm_ring_name));
		card.findViewById(R.id.alarm_sure).performClick();
		Device.idleFor(2000);
		// Confirming the card stores the downloaded path on the alarm.
		assertEquals(file.getPath(), DBHelper.getInstance(Device.app()).getAlarmClockDao().queryForAll().get(0).getRingpath());
		shadowOf(Device.app()).clearNextStartedActivities(); // the ring picker, already opened
		assertTrue(Device.fireNextAlarm());
		Device.idleFor(100);
		assertTrue(Device.nextActivity(Device.app()) instanceof CommonAlarmEndActivity);
		assertPlaying(DataSource.toDataSource(file.getPath()));
		// The server's count changes later, so this polls for it and then wants exactly one.
		assertTrue(Device.idleUntil(() -> downloads(0) > 0, 20000));
		assertEquals(1, downloads(0)); // the server counted it once
	}

	@Test
	public void ringsOnStorageShowAsDownloadedAndOnlyOneIsChecked() throws Exception {
		File dir = new File(Environment.getExternalStorageDirectory(), "Morning/DownLoad");
		dir.mkdirs();
		// Files named after the first two rings mark them downloaded; one byte each is enough.
		Files.write(new File(dir, "Sunrise.wav").toPath(), new byte[] {1});
		Files.write(new File(dir, "Birdsong.wav").toPath(), new byte[] {1});
		ChoiceRingActivity choice = Robolectric.buildActivity(ChoiceRingActivity.class).setup().get();
		ListView online = openOnlineTab(choice);
		CheckBox sunrise = row(online, 0).findViewById(R.id.item_onlinering_choice);
		CheckBox birdsong = row(online, 1).findViewById(R.id.item_onlinering_choice);
		assertEquals(View.VISIBLE, sunrise.getVisibility());
		assertEquals(View.GONE, row(online, 0).findViewById(R.id.item_onlinering_down).getVisibility());
		assertEquals(View.GONE, row(online, 2).findViewById(R.id.item_onlinering_choice).getVisibility());
		assertEquals(View.VISIBLE, row(online, 2).findViewById(R.id.item_onlinering_down).getVisibility());

		// Checking Birdsong unchecks Sunrise, so only one box holds.
		sunrise.performClick();
		birdsong.performClick();
		assertFalse(sunrise.isChecked());
		assertTrue(birdsong.isChecked());
		scroll(online, 1); // Birdsong goes out of sight and the views of the first rows are reused for the last
		// Birdsong sits at headers+1, so the first visible row is past it.
		assertTrue(online.getFirstVisiblePosition() > online.getHeaderViewsCount() + 1);
		for (int i = 0; i < online.getChildCount(); i++) {
			View box = online.getChildAt(i).findViewById(R.id.item_onlinering_choice);
			// No reused view carries Birdsong's check to another ring.
			assertFalse(box != null && ((CheckBox) box).isChecked());
		}
		scroll(online, -1);
		// Back in sight, Birdsong's row shows the check again.
		assertTrue(((CheckBox) row(online, 1).findViewById(R.id.item_onlinering_choice)).isChecked());
		tap(choice, "确定");
		assertEquals("Birdsong", shadowOf(choice).getResultIntent().getStringExtra("ringname"));
		assertEquals(new File(dir, "Birdsong.wav").getPath(), shadowOf(choice).getResultIntent().getStringExtra("ringpath"));
	}

	/** A ring whose file the server lacks: the user is told, and no empty file shows it as downloaded. */
	@Test
	public void failedDownloadSaysSoAndLeavesNoFile() throws Exception {
		// The broadcast below, cmd 2 with the ring in data, is the download request this service
		// takes.
		Robolectric.buildService(DownLoadRingService.class).create();
		OnlineRingMode gone = new OnlineRingMode();
		gone.setRingname("Gone");
		gone.setRingpath("http://api.alarm-server.example:8088/morning/files/gone.wav");
		Device.app().sendBroadcast(new Intent("BBBBB").putExtra("cmd", 2).putExtra("data", gone));
		assertTrue(Device.idleUntil(() -> "铃声下载失败".equals(ShadowToast.getTextOfLatestToast()), 20000));
		// The failed download removes its file, so the list cannot show the ring as downloaded.
		assertFalse(new File(Environment.getExternalStorageDirectory(), "Morning/DownLoad/Gone.wav").exists());
	}

	@Test
	public void downloadsFromReusedRowsGoToTheirOwnRings() throws Exception {
		ChoiceRingActivity choice = Robolectric.buildActivity(ChoiceRingActivity.class).setup().get();
		ListView online = openOnlineTab(choice);
		scroll(online, 1); // the views of the first rows are reused for the last
		// Rooster is the sixth ring, in a row view reused from an earlier position.
		View rooster = row(online, 5);
		rooster.findViewById(R.id.item_onlinering_down).performClick();
		assertEquals(View.VISIBLE, rooster.findViewById(R.id.item_onlinering_progressBar).getVisibility());
		// As a later scroll may: the view Marimba had shows Rooster, still downloading, and its button is tapped.
		rooster = ((HeaderViewListAdapter) online.getAdapter()).getWrappedAdapter().getView(5, row(online, 4), online);
		rooster.findViewById(R.id.item_onlinering_down).performClick();
		Device.runStartedServices();
		CheckBox check = rooster.findViewById(R.id.item_onlinering_choice);
		assertTrue(Device.idleUntil(() -> check.getVisibility() == View.VISIBLE, 20000));
		assertEquals(View.GONE, rooster.findViewById(R.id.item_onlinering_down).getVisibility());
		Device.idleFor(1000);
		// Only Rooster's file exists: both taps went to Rooster and none to the ring that view
		// showed before.
		assertArrayEquals(new String[] { "Rooster.wav" }, new File(Environment.getExternalStorageDirectory(), "Morning/DownLoad").list());
	}

	/** A refused list (status other than "0") shows the server's message and lists nothing. */
	@Test
	public void refusedListShowsTheServersMessage() throws Exception {
		HttpServer refuser = Device.answering("{\"status\":\"2\",\"msg\":\"rings closed\"}");
		try {
			ChoiceRingActivity choice = Robolectric.buildActivity(ChoiceRingActivity.class).setup().get();
			choice.findViewById(R.id.online_ring_bt).performClick();
			assertTrue(Device.idleUntil(() -> "rings closed".equals(ShadowToast.getTextOfLatestToast()), 20000));
			assertEquals(0, rings(choice.findViewById(android.R.id.list)));
			tap(choice, "确定"); // no online ring to pick: none returned
			assertEquals(2, shadowOf(choice).getResultCode());
			assertNull(shadowOf(choice).getResultIntent().getStringExtra("ringname"));
		} finally {
			// The finally undoes the routing and stops the server, so later tests reach the usual
			// list.
			Device.routeThrough(null);
			refuser.stop(0);
		}
	}

	private static ListView openOnlineTab(ChoiceRingActivity choice) {
		choice.findViewById(R.id.online_ring_bt).performClick();
		ListView online = choice.findViewById(android.R.id.list);
		// Waits until more than two rows beyond the headers show.
		assertTrue(Device.idleUntil(() -> online.getChildCount() > online.getHeaderViewsCount() + 2, 20000));
		return online;
	}

	private static int rings(ListView online) {
		// Counts rings in the wrapped adapter, leaving out header rows; 0 until an adapter is set.
		return online.getAdapter() == null ? 0 : ((HeaderViewListAdapter) online.getAdapter()).getWrappedAdapter().getCount();
	}

	private static View row(ListView online, int position) {
		// Child index is headers + position − first visible: with 1 header, position 2 and first
		// visible 1, child 2.
		return online.getChildAt(online.getHeaderViewsCount() + position - online.getFirstVisiblePosition());
	}

	private static String text(View root, int id) {
		return ((TextView) root.findViewById(id)).getText().toString();
	}

	private static void tap(Activity activity, String text) {
		ArrayList<View> views = new ArrayList<>();
		// Taps the first view whose text contains this string.
		activity.getWindow().getDecorView().findViewsWithText(views, text, View.FIND_VIEWS_WITH_TEXT);
		views.get(0).performClick();
	}

	/** Scrolls the list to its end (1) or its top (-1) as a finger does, reusing the views of rows that go. */
	private static void scroll(ListView list, int direction) {
		// On until the end holds after the frames that follow: a late layout may move the rows again.
		for (int i = 0; i < 10 || list.canScrollList(direction) && i < 50; i++) {
			// Each step moves a quarter of the list's height.
			list.scrollListBy(direction * list.getHeight() / 4);
			Device.idleFor(50);
		}
	}

	/** A pull up from the list's end, released. */
	private static void pullUp(View list) {
		long t = SystemClock.uptimeMillis();
		// Starts 10 px above the bottom and goes up 30 px every 10 ms, 300 px in all.
		float x = list.getWidth() / 2f, y = list.getHeight() - 10;
		list.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, y, 0));
		for (int i = 1; i <= 10; i++) {
			list.dispatchTouchEvent(MotionEvent.obtain(t, t + i * 10, MotionEvent.ACTION_MOVE, x, y - i * 30, 0));
		}
		list.dispatchTouchEvent(MotionEvent.obtain(t, t + 110, MotionEvent.ACTION_UP, x, y - 300, 0));
	}

	private static DataSource asset(String path) throws Exception {
		AssetFileDescriptor fd = Device.app().getAssets().openFd(path);
		// Offset and length pick this asset's slice of the package file.
		return DataSource.toDataSource(fd.getFileDescriptor(), fd.getStartOffset(), fd.getLength());
	}

	private void assertPlaying(DataSource source) {
		MediaPlayer player = players.get(players.size() - 1);
		assertEquals(source, shadowOf(player).getDataSource());
		// The newest player must have been started, not only prepared.
		assertEquals(ShadowMediaPlayer.State.STARTED, shadowOf(player).getState());
	}

	/** How many of this process's open file descriptors point at file. */
	private static long openHandles(File file) {
		// Each entry of /proc/self/fd links to what that descriptor has open; this works only on
		// Linux.
		try (java.util.stream.Stream<java.nio.file.Path> fds = Files.list(Paths.get("/proc/self/fd"))) {
			// The canonical path matches the resolved targets of the links.
			String path = file.getCanonicalPath();
			return fds.filter(fd -> {
				try {
					return Files.readSymbolicLink(fd).toString().equals(path);
				} catch (Exception e) {
					return false;
				}
			}).count();
		} catch (Exception e) {
			throw new RuntimeException(e);
		}
	}

	/** The server's download count of the ring at a position of its first page. */
	private static int downloads(int position) {
		// Reads page 1 of the ring list as the server serves it now.
		try (InputStream in = new URL("http://api.alarm-server.example:8088/morning/list/1").openStream()) {
			return JSON.parseObject(new String(in.readAllBytes(), "UTF-8")).getJSONObject("data")
					.getJSONArray("list").getJSONObject(position).getIntValue("downloads");
		} catch (Exception e) {
			throw new RuntimeException(e);
		}
	}
}
