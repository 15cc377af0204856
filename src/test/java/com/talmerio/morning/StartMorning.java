/*
 * Starts the app the way a device would and reports what the first real screen shows. A
 * one-element array holds the current activity so the polling lambda can replace it. Each poll
 * runs any services that were started and follows any activity the current one launched. Polling
 * stops once a MainActivity is current or the time limit runs out. The result is printed either
 * way, followed by the view texts, any dialog still showing, and a picture drawn in native
 * graphics mode.
 */
package com.talmerio.morning;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.talmerio.morning.activity.MainActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;

import java.io.FileOutputStream;
import java.io.OutputStream;

/**
 * The start command (see README): launches the manifest's launcher activity, does the device's part
 * until the home screen shows, prints the texts it shows and writes target/home.png.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class StartMorning {

	@Test
	public void start() throws Exception {
		Device.boot();
		Intent launch = Device.app().getPackageManager().getLaunchIntentForPackage(Device.app().getPackageName());
		@SuppressWarnings("unchecked")
		Class<Activity> launcher = (Class<Activity>) Class.forName(launch.getComponent().getClassName());
		// Locals captured by a lambda must be effectively final, so the lambda swaps the element
		// rather than the variable.
		Activity[] screen = { Robolectric.buildActivity(launcher, launch).setup().get() };
		boolean home = Device.idleUntil(() -> {
			try {
				Device.runStartedServices();
				Activity next = Device.nextActivity(screen[0]);
				if (next != null) {
					screen[0] = next;
				}
			} catch (Exception e) {
				// The condition cannot throw checked exceptions, so anything Device throws is
				// wrapped and ends the run.
				throw new RuntimeException(e);
			}
			return screen[0] instanceof MainActivity;
		}, 60000);
		// The extra half second of idling lets work posted while the home screen opened run before
		// the screen is read and drawn.
		Device.idleFor(500);
		System.out.println(home ? "Home screen:" : "No home screen; showing " + screen[0].getClass().getSimpleName() + ":");
		View root = screen[0].getWindow().getDecorView();
		printTexts(root);
		// The most recent dialog may already have been dismissed, so it is printed only while it
		// is still showing.
		Dialog dialog = ShadowDialog.getLatestDialog();
		if (dialog != null && dialog.isShowing()) {
			System.out.println("Dialog:");
			printTexts(dialog.getWindow().getDecorView());
		}
		// The qualifiers in @Config give 360 by 640 dp at xhdpi's density of 2, so a full-screen
		// decor view draws into a 720 by 1280 bitmap.
		Bitmap picture = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
		root.draw(new Canvas(picture));
		// The path is relative to the working directory, and FileOutputStream throws if the target
		// directory does not exist.
		try (OutputStream out = new FileOutputStream("target/home.png")) {
			picture.compress(Bitmap.CompressFormat.PNG, 100, out);
		}
		System.out.println("Picture: target/home.png");
	}

	/**
	 * Walks the tree depth first and prints each non-empty TextView, including subclasses such as
	 * buttons and edit fields. An INVISIBLE or GONE view is skipped along with its whole subtree.
	 */
	private static void printTexts(View view) {
		if (view.getVisibility() != View.VISIBLE) {
			return;
		}
		if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
			System.out.println("  " + ((TextView) view).getText());
		}
		if (view instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
				printTexts(((ViewGroup) view).getChildAt(i));
			}
		}
	}
}
