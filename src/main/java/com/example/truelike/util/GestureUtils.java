/*
 * Reads the pixel width and height of the activity's default display into a small Screen holder,
 * filled fresh on each call.
 */
package com.example.truelike.util;

import android.app.Activity;
import android.util.DisplayMetrics;

public class GestureUtils {

	/** The screen's size in pixels. */
	public static class Screen {
		public int widthPixels;
		public int heightPixels;
	}

	public static Screen getScreenPix(Activity activity) {
		DisplayMetrics dm = new DisplayMetrics();
		activity.getWindowManager().getDefaultDisplay().getMetrics(dm);
		// A new Screen is built on every call, so a caller may keep or change it without affecting
		// other callers.
		Screen screen = new Screen();
		screen.widthPixels = dm.widthPixels;
		screen.heightPixels = dm.heightPixels;
		return screen;
	}
}
