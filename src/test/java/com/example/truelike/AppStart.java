package com.example.truelike;

import static org.junit.Assert.assertNotNull;

import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.example.truelike.activity.MainActivity;

import org.junit.Test;
import org.robolectric.Robolectric;

/**
 * The start command (see README): Robolectric launches MainActivity, the manifest's launcher,
 * against the camera stand-in with one saved camera, and prints the texts the screen shows.
 */
public class AppStart extends AppTestBase {

	@Test
	public void start() {
		saveDevice("CARDV-1234");
		MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
		waitFor("device list", () -> activity.fragment1.adapter != null);
		System.out.println("== " + activity.getTitle());
		print(activity.getWindow().getDecorView(), "");
		assertNotNull(activity.fragment1.listview);
	}

	private static void print(View v, String indent) {
		if (v.getVisibility() != View.VISIBLE) {
			return;
		}
		if (v instanceof TextView && ((TextView) v).getText().length() > 0) {
			System.out.println(indent + ((TextView) v).getText());
		}
		if (v instanceof ViewGroup) {
			ViewGroup g = (ViewGroup) v;
			for (int i = 0; i < g.getChildCount(); i++) {
				print(g.getChildAt(i), indent + "  ");
			}
		}
	}
}
