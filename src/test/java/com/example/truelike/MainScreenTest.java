/*
 * Checks, under Robolectric, how MainActivity's first tab lists saved cameras, saves the connected
 * one, refreshes online marks, opens the live, settings and files pages from a row, survives a
 * recreate and deletes a device on a long press. Each test seeds the device table and the camera,
 * then calls start(), which builds a new MainActivity and returns its Fragment1 only once the
 * adapter exists and the device-saving thread has ended. Row actions are driven by clicking views
 * from row() or by posting messages to Fragment1's handler. Their results are read back through
 * started(), saved() and listShown().
 */
package com.example.truelike;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.support.v4.view.ViewPager;
import android.view.Menu;
import android.view.MotionEvent;
import android.view.View;
import android.widget.TextView;

import com.example.truelike.activity.DeviceSettingActivity;
import com.example.truelike.activity.DownLoadFileActivity;
import com.example.truelike.activity.MainActivity;
import com.example.truelike.activity.PlayerActivityHD;
import com.example.truelike.fragment.Fragment1;
import com.example.truelike.util.Commend;
import com.example.truelike.util.FileUtil;
import com.example.truelike.util.TableDeviceInfoUtil;
import com.example.truelike.vo.DeviceListViewEntity;
import com.zxkj.rorocamtm.R;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboMenu;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

/** The device list of MainActivity's first tab. */
public class MainScreenTest extends AppTestBase {

	/**
	 * Each call builds a fresh activity, so a second call in one test makes the list be read again
	 * from the table. Callers may touch f.adapter only after this returns, as it is null until the
	 * list is loaded.
	 */
	private Fragment1 start() {
		MainActivity a = Robolectric.buildActivity(MainActivity.class).setup().get();
		waitFor("device list", () -> a.fragment1.adapter != null);
		// The connected camera is saved (or not) by a thread of its own: wait until it ended.
		waitFor("save thread", () -> Thread.getAllStackTraces().keySet().stream()
				.noneMatch(t -> t.getClass().getName().endsWith("saveDeviceThread")));
		return a.fragment1;
	}

	/**
	 * Reads the device table anew on every call and returns the SSIDs in the order query() gives
	 * them, so duplicates and stray quotes show up in the comparisons.
	 */
	private List<String> saved() {
		List<String> l = new ArrayList<>();
		for (DeviceListViewEntity d : new TableDeviceInfoUtil(app).query()) {
			l.add(d.getSSID());
		}
		return l;
	}

	/**
	 * Besides returning whether the list is visible, asserts that the empty layout is shown
	 * exactly when the list is not, so no caller can pass with both views shown or both hidden.
	 */
	private static boolean listShown(Fragment1 f) {
		boolean list = f.listview.getVisibility() == View.VISIBLE;
		assertEquals(list, f.view.findViewById(R.id.emptyLayout).getVisibility() != View.VISIBLE);
		return list;
	}

	/**
	 * The one-element array carries the intent out of the lambda, which cannot assign a local; the
	 * wait ends with the first non-null value from nextStarted().
	 */
	private Intent started() {
		Intent[] i = new Intent[1];
		waitFor("a started page", () -> (i[0] = nextStarted()) != null);
		return i[0];
	}

	/**
	 * A null convertView makes the adapter build a new row from its current data, so a row taken
	 * after a refresh shows the refreshed state.
	 */
	private static View row(Fragment1 f, int position) {
		return f.adapter.getView(position, null, f.listview);
	}

	@Test
	public void savedDevicesListedNoneGivesEmptyLayout() {
		// "<unknown ssid>" is what Android's Wi-Fi info reports when not connected, so no camera
		// is saved and, with an empty table, the empty layout shows.
		connectedTo("<unknown ssid>");
		assertFalse(listShown(start()));
		assertEquals(0, saved().size());
		saveDevice("CAM-A");
		saveDevice("CAM-B");
		// Rows follow the order of saving: row 1 is the second saved device, CAM-B.
		Fragment1 f = start();
		assertTrue(listShown(f));
		assertEquals(2, f.adapter.getCount());
		assertEquals("CAM-B", ((TextView) row(f, 1).findViewById(R.id.device_item_name)).getText().toString());
	}

	@Test
	public void connectedCameraSavedOnceWithoutQuotes() {
		// While the camera gives no answers, starting the screen must save nothing.
		camera.setSilent(true);
		start();
		assertEquals(0, saved().size());
		camera.setSilent(false);
		Fragment1 f = start();
		// The saved name must equal the camera's plain SSID, so a name kept with quotes around it
		// fails here.
		assertEquals(List.of(camera.ssid()), saved());
		waitFor("camera listed", () -> f.adapter.getCount() == 1 && listShown(f));
		// A third start with the same camera connected must not add a second row.
		start();
		assertEquals(List.of(camera.ssid()), saved());
	}

	@Test
	public void pullToRefreshMarksOfflineThenOnlineWhenScanned() {
		saveDevice("CAM-A");
		saveDevice(camera.ssid());
		// OTHER is seen but never saved, CAM-A is saved but not seen, and the camera is both, so
		// only row 1 should come back online.
		scanSees("OTHER", camera.ssid());
		Fragment1 f = start();
		// All rows start online so that the refresh's reset to offline shows in the first
		// assertion after the release.
		for (DeviceListViewEntity d : f.dataList) {
			d.setOnline(true);
		}
		// A drag down from the top, past the header, releases into a refresh.
		long t = SystemClock.uptimeMillis();
		// All events share the time t; the down lands at y 5, then twenty moves in 50-pixel steps
		// carry the touch from y 50 to y 1000 before the up.
		f.listview.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 50, 5, 0));
		for (int y = 50; y <= 1000; y += 50) {
			f.listview.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_MOVE, 50, y, 0));
		}
		f.listview.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_UP, 50, 1000, 0));
		// The offline reset is checked right after the release, with no wait, so it must happen
		// before the scan result arrives.
		assertFalse(f.dataList.get(0).isOnline() || f.dataList.get(1).isOnline());
		// The Refreshed toast marks the end of the refresh; only then are the online marks
		// compared with the scan.
		waitFor("Refreshed", () -> app.getString(R.string.Refreshed).equals(lastToast()));
		// CAM-A, which the scan missed, stays offline, while the camera's row both holds and shows
		// device_online.
		assertFalse(f.dataList.get(0).isOnline());
		assertTrue(f.dataList.get(1).isOnline());
		assertEquals(app.getString(R.string.device_online),
				((TextView) row(f, 1).findViewById(R.id.device_item_online)).getText().toString());
	}

	@Test
	public void rowActionsCheckRecordingBeforeSettingsAndFiles() {
		// Row 0 is the camera and row 1 a saved name, CAM-B.
		saveDevice(camera.ssid());
		saveDevice("CAM-B");
		Fragment1 f = start();
		row(f, 0).findViewById(R.id.device_item_live).performClick();
		assertEquals(PlayerActivityHD.class.getName(), started().getComponent().getClassName());
		// Each row action runs once with the camera idle and once while it records;
		// pressRecordButton toggles, so the second press in a pass starts recording again before
		// the files action.
		for (boolean recording : new boolean[] { false, true }) {
			if (recording) {
				camera.pressRecordButton();
			}
			row(f, 1).findViewById(R.id.device_item_settings).performClick();
			Intent s = started();
			assertEquals(DeviceSettingActivity.class.getName(), s.getComponent().getClassName());
			assertEquals("CAM-B", s.getStringExtra("divicename"));
			assertEquals(recording, s.getBooleanExtra("isRecord", false));
			// Opening settings while recording must both report isRecord true and leave the camera
			// stopped.
			assertFalse(camera.isRecording());
			if (recording) {
				camera.pressRecordButton();
			}
			row(f, 1).findViewById(R.id.device_item_files).performClick();
			Intent d = started();
			assertEquals(DownLoadFileActivity.class.getName(), d.getComponent().getClassName());
			// The files page gets the connected camera's SSID in currSSIDddd even though the row
			// clicked is CAM-B; only containment is checked.
			assertTrue(d.getStringExtra("currSSIDddd").contains(camera.ssid()));
			assertEquals(recording, d.getBooleanExtra("isRecord", false));
			assertFalse(camera.isRecording());
		}
	}

	/** No answer to the record check: settings still open, files do not, and the wait ends. */
	@Test
	public void rowActionsWithoutCameraAnswer() {
		saveDevice("CAM-B");
		Fragment1 f = start();
		camera.setSilent(true);
		row(f, 0).findViewById(R.id.device_item_settings).performClick();
		assertEquals(DeviceSettingActivity.class.getName(), started().getComponent().getClassName());
		// Kept so that the wait below can tell the files action's dialog from the one the settings
		// action left.
		Dialog settingsWait = ShadowDialog.getLatestDialog();
		row(f, 0).findViewById(R.id.device_item_files).performClick();
		// The condition needs a newer dialog that is no longer showing, so it cannot pass on the
		// settings dialog; the files page must then not have been started.
		waitFor("wait closed", () -> ShadowDialog.getLatestDialog() != settingsWait && !ShadowDialog.getLatestDialog().isShowing());
		assertNull(nextStarted());
	}

	/** Message 3: the settings and files actions without the wait dialog. */
	@Test
	public void quietActionsOpenTheirPages() {
		saveDevice("CAM-B");
		// Handler message 3 with arg1 3 opens the files page and with arg1 2 the settings page,
		// for the only saved device, CAM-B, without clicking any row.
		Fragment1 f = start();
		((Handler) f.handler).obtainMessage(3, 3, 0).sendToTarget();
		assertEquals(DownLoadFileActivity.class.getName(), started().getComponent().getClassName());
		((Handler) f.handler).obtainMessage(3, 2, 0).sendToTarget();
		assertEquals("CAM-B", started().getStringExtra("divicename"));
	}

	/** A rotation: the shown pages are the activity's own, with the devices, the handler and the local tabs. */
	@Test
	public void recreatedScreenKeepsItsPagesWorking() throws Exception {
		saveDevice(camera.ssid());
		// One local video gives the second tab a file for select-all to pick.
		File v = new File(FileUtil.VIDEO_FILE_PATH, "v.mp4");
		v.getParentFile().mkdirs();
		v.createNewFile();
		ActivityController<MainActivity> c = Robolectric.buildActivity(MainActivity.class).setup();
		waitFor("device list", () -> c.get().fragment1.adapter != null);
		// recreate() destroys and rebuilds the activity as on a rotation; the fragments found
		// afterwards must belong to the new activity.
		c.recreate();
		MainActivity a = c.get();
		waitFor("local tabs", () -> a.fragment2.getView() != null);
		// "android:switcher:<pager id>:<position>" is the tag FragmentPagerAdapter gives its
		// pages, so this finds the restored first page rather than a new one.
		Fragment1 f = (Fragment1) a.getSupportFragmentManager().findFragmentByTag("android:switcher:" + R.id.main_pager + ":0");
		assertEquals(1, f.adapter.getCount());
		((Handler) f.handler).obtainMessage(3, 1, 0).sendToTarget();
		((ViewPager) a.findViewById(R.id.main_pager)).setCurrentItem(1);
		// Select, then select all, on the new activity with its second page shown, puts the
		// video's path into Commend.deleteFileList.
		shadowOf(a).clickMenuItem(R.id.main_select);
		shadowOf(a).clickMenuItem(R.id.main_selectall);
		assertEquals(List.of(v.getAbsolutePath()), Commend.deleteFileList);
		((ViewPager) a.fragment2.getView().findViewById(R.id.pagersssss)).setCurrentItem(1);
		// Moving the local tabs' inner pager to its second page and running the main looper must
		// clear the selection.
		shadowOf(Looper.getMainLooper()).idle();
		assertTrue(Commend.deleteFileList.isEmpty());
		// A fresh menu built through onCreateOptionsMenu must again offer main_select once the
		// selection is dropped.
		Menu m = new RoboMenu(a);
		a.onCreateOptionsMenu(m);
		assertTrue(m.findItem(R.id.main_select).isVisible());
	}

	@Test
	public void longPressConfirmDeletesDevice() {
		saveDevice(camera.ssid());
		Fragment1 f = start();
		// The long press asks for confirmation; in this dialog the negative button is the one that
		// deletes.
		row(f, 0).performLongClick();
		ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
		// The deletion is awaited, then checked in the adapter, in the table and through the empty
		// layout.
		waitFor("device gone", () -> f.adapter.getCount() == 0);
		assertEquals(0, saved().size());
		assertFalse(listShown(f));
	}
}
