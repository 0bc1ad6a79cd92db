/*
 * Drives the camera settings page in Robolectric against a simulated camera. Each test opens
 * MainActivity, taps the single device row's settings button and builds DeviceSettingActivity from
 * the intent that tap started. It then waits for the page's loading dialog to close before acting.
 * Sub-screens such as SettingOptionsActiviey are built the same way, and their result is handed
 * back to the page by hand with receiveResult. Checks compare what the page shows with the
 * camera's stored settings, SSID, files and recording state, and with the toasts. Work on
 * background threads is awaited by polling, either on a visible condition or on idle's scan of
 * thread stacks.
 */
package com.example.truelike;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.view.KeyEvent;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.example.truelike.activity.DeviceHighSetting;
import com.example.truelike.activity.DeviceLanguage;
import com.example.truelike.activity.DevicePhotoResolution;
import com.example.truelike.activity.DeviceRecordCycle;
import com.example.truelike.activity.DeviceRecordResolution;
import com.example.truelike.activity.DeviceSettingActivity;
import com.example.truelike.activity.DeviceSettingNameActivity;
import com.example.truelike.activity.DeviceSettingPwdActivity;
import com.example.truelike.activity.MainActivity;
import com.example.truelike.activity.SettingOptionsActiviey;
import com.example.truelike.util.Commend;
import com.example.truelike.util.DownloadManager1;
import com.example.truelike.util.FileUtil;
import com.example.truelike.util.TableDeviceInfoUtil;
import com.example.truelike.vo.GraphicItem;
import com.zxkj.rorocamtm.R;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/** The camera settings page and the screens it opens. */
public class DeviceSettingTest extends AppTestBase {

	/**
	 * Saving one device under the camera's SSID is what lets open() expect exactly one row in the
	 * device list.
	 */
	@Before
	public void savedCamera() {
		saveDevice(camera.ssid());
	}

	/** The page as the device list's settings button opens it, loaded. */
	private DeviceSettingActivity open() {
		MainActivity m = Robolectric.buildActivity(MainActivity.class).setup().get();
		// The adapter is created asynchronously, so the wait checks for null before counting its
		// rows.
		waitFor("device list", () -> m.fragment1.adapter != null && m.fragment1.adapter.getCount() == 1);
		// Lets any thread running a saveDeviceThread class finish before the tap, so its work
		// cannot overlap the settings page as it loads.
		idle("saveDeviceThread");
		m.fragment1.adapter.getView(0, null, m.fragment1.listview).findViewById(R.id.device_item_settings).performClick();
		// Under Robolectric the click only records the intent, so the page is built from that
		// intent here.
		DeviceSettingActivity p = build(DeviceSettingActivity.class, started(DeviceSettingActivity.class));
		// Loading counts as done once the page's own wait dialog is hidden, whether or not the
		// camera answered.
		waitFor("settings loaded", () -> !p.dialog.isShowing());
		return p;
	}

	private static <T extends Activity> T build(Class<T> c, Intent i) {
		return Robolectric.buildActivity(c, i).setup().get();
	}

	private Intent started(Class<?> c) {
		Intent[] i = new Intent[1];
		// A one-element array carries the intent out of the lambda. The first started intent of
		// any kind ends the wait, and an intent for another class then fails the assertion instead
		// of being skipped.
		waitFor(c.getSimpleName() + " started", () -> (i[0] = nextStarted()) != null);
		assertEquals(c.getName(), i[0].getComponent().getClassName());
		return i[0];
	}

	/** Waits until no thread runs code of a class whose name ends in cls (nor is a plain new thread yet to run). */
	private static void idle(String cls) {
		// A thread with no stack frames counts as busy only if its name starts with "Thread-", the
		// default name of an unnamed new Thread that has not begun to run. Any other thread is
		// busy while any frame's class name ends in cls, which also matches nested names such as
		// Outer$saveDeviceThread.
		waitFor(cls + " ended", () -> Thread.getAllStackTraces().entrySet().stream().noneMatch(e -> e.getValue().length == 0
				? e.getKey().getName().startsWith("Thread-")
				: Arrays.stream(e.getValue()).anyMatch(f -> f.getClassName().endsWith(cls))));
		// The condition is true at once, so this is one more waitFor pass after the threads have
		// ended, giving results they posted a turn before the caller checks.
		waitFor("main looper", () -> true);
	}

	private static String text(Activity a, int id) {
		return ((TextView) a.findViewById(id)).getText().toString();
	}

	/**
	 * With selectedOnly it returns the names of the rows whose isSelect is true, so a list of one
	 * name proves exactly one row is marked.
	 */
	private static List<String> items(Activity a, boolean selectedOnly) {
		ListView l = a.findViewById(R.id.graphiclistview);
		List<String> names = new ArrayList<>();
		for (int i = 0; i < l.getAdapter().getCount(); i++) {
			GraphicItem g = (GraphicItem) l.getAdapter().getItem(i);
			if (!selectedOnly || g.isSelect()) {
				names.add(g.getName());
			}
		}
		return names;
	}

	/** Opens the options screen from started (marked: the rows it marks), taps value, hands its result back. */
	private SettingOptionsActiviey choose(Activity from, Intent i, List<String> marked, String value) {
		SettingOptionsActiviey o = build(SettingOptionsActiviey.class, i);
		// An exact list comparison, so a second marked row fails as well as a wrong one.
		assertEquals(marked, items(o, true));
		((ListView) o.findViewById(R.id.graphiclistview)).performItemClick(null, items(o, false).indexOf(value), 0);
		waitFor("options closed", o::isFinishing);
		// Robolectric matches the original intent to the recorded start-for-result to find the
		// request code, so i must be the intent the page itself started.
		shadowOf(from).receiveResult(i, shadowOf(o).getResultCode(), shadowOf(o).getResultIntent());
		return o;
	}

	private static void confirm() {
		// The negative button is the one that carries the action out here: the tests that call
		// this go on to expect the format or reset to have run.
		ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
	}

	@Test
	public void loadsEverySettingAndTheVersion() {
		DeviceSettingActivity p = open();
		// The name row shows the SSID the device was saved under in savedCamera.
		assertEquals(camera.ssid(), text(p, R.id.device_name_text));
		int[] ids = { R.id.paizhao_fenbianlv_text, R.id.luxiang_fenbianlv_text, R.id.xunhuanluying_text,
				R.id.whiteBalence_text, R.id.Gsensor_text, R.id.stopcar_text };
		String[] names = { "picture_resolution", "video_resolution", "looping_video", "white_balance",
				"gsensor_sensitivity", "gsensor_parkmonitor" };
		// ids[k] and names[k] pair each text view with the camera setting it must show, so the two
		// arrays must stay in the same order.
		for (int k = 0; k < ids.length; k++) {
			assertEquals(camera.setting(names[k]), text(p, ids[k]));
		}
		assertTrue(((CheckBox) p.findViewById(R.id.shuiying_CheckSwith)).isChecked());
		assertFalse(((CheckBox) p.findViewById(R.id.tv_CheckSwith)).isChecked());
		assertEquals("CARDV-STANDIN-1.0", text(p, R.id.versionid_des_text));
		// A camera that does not answer still lets the wait dialog close.
		camera.setSilent(true);
		// Reusing p's intent gives the new page the same device extras without going back through
		// the device list.
		DeviceSettingActivity q = build(DeviceSettingActivity.class, p.getIntent());
		waitFor("wait dialog closed without an answer", () -> !q.dialog.isShowing());
		assertEquals("", text(q, R.id.versionid_des_text));
	}

	@Test
	public void eachOptionRowMarksCurrentSendsTapAndShowsIt() {
		DeviceSettingActivity p = open();
		// Each row holds the layout to tap, the text view that shows the value, the settingType
		// key the options screen receives, and the value to pick.
		Object[][] rows = { { R.id.paizhao_fenbianlv_layout, R.id.paizhao_fenbianlv_text, "picture_resolution", "5M" },
				{ R.id.luxiang_fenbianlv_layout, R.id.luxiang_fenbianlv_text, "video_resolution", "720P" },
				{ R.id.xunhuanluying_layout, R.id.xunhuanluying_text, "looping_video", "1MIN" },
				{ R.id.whiteBalence_layout, R.id.whiteBalence_text, "white_balance", "CLOUDY" },
				{ R.id.Gsensor_layout, R.id.Gsensor_text, "gsensor_sensitivity", "HIGH" },
				{ R.id.stopcar_layout, R.id.stopcar_text, "gsensor_parkmonitor", "LOW" } };
		for (Object[] r : rows) {
			// Read before the tap, since the options screen must mark exactly the camera's current
			// value.
			String before = camera.setting((String) r[2]);
			p.findViewById((Integer) r[0]).performClick();
			Intent i = started(SettingOptionsActiviey.class);
			assertEquals(r[2], i.getStringExtra("settingType"));
			choose(p, i, List.of(before), (String) r[3]);
			// Both the camera and the row's text must now hold the picked value.
			assertEquals(r[3], camera.setting((String) r[2]));
			assertEquals(r[3], text(p, (Integer) r[1]));
		}
	}

	@Test
	public void refusedValueLeavesRowAsItWas() {
		DeviceSettingActivity p = open();
		p.findViewById(R.id.paizhao_fenbianlv_layout).performClick();
		Intent i = started(SettingOptionsActiviey.class);
		// Replaces the options screen's list with a two-entry JSON array, so 9M can be tapped
		// while the camera holds 12M.
		i.putExtra("optionsStr", "[\"12M\",\"9M\"]");
		SettingOptionsActiviey o = choose(p, i, List.of("12M"), "9M");
		// The refused choice comes back as result code 333 with no settingValue, and neither the
		// camera nor the row changes.
		assertEquals(333, shadowOf(o).getResultCode());
		assertNull(shadowOf(o).getResultIntent().getStringExtra("settingValue"));
		assertEquals("12M", camera.setting("picture_resolution"));
		assertEquals("12M", text(p, R.id.paizhao_fenbianlv_text));
	}

	@Test
	public void gsensorRowsShowLocalWordsAndSendEnglish() {
		// With Simplified Chinese resources the two G-sensor rows show translated words, while the
		// camera keeps its English values.
		RuntimeEnvironment.setQualifiers("zh-rCN");
		DeviceSettingActivity p = open();
		assertEquals("中", text(p, R.id.Gsensor_text));
		assertEquals("关闭", text(p, R.id.stopcar_text));
		p.findViewById(R.id.Gsensor_layout).performClick();
		Intent i = started(SettingOptionsActiviey.class);
		// The options screen lists the translated words, and tapping 高 must store HIGH on the
		// camera.
		assertEquals(List.of("关闭", "低", "中", "高"), items(choose(p, i, List.of("中"), "高"), false));
		assertEquals("HIGH", camera.setting("gsensor_sensitivity"));
		assertEquals("高", text(p, R.id.Gsensor_text));

		// Switching to Traditional Chinese and reopening shows the HIGH stored above as 高 marked,
		// and picking 關閉 stores CLOSE.
		RuntimeEnvironment.setQualifiers("zh-rTW");
		p = open();
		assertEquals("關閉", text(p, R.id.stopcar_text));
		p.findViewById(R.id.Gsensor_layout).performClick();
		i = started(SettingOptionsActiviey.class);
		choose(p, i, List.of("高"), "關閉");
		assertEquals("CLOSE", camera.setting("gsensor_sensitivity"));
		assertEquals("關閉", text(p, R.id.Gsensor_text));
	}

	@Test
	public void switchesSendOnOffButNotWhenLoaded() {
		DeviceSettingActivity p = open();
		// Counted after loading, so only toasts caused by the two taps are compared below.
		int toasts = ShadowToast.shownToastCount();
		p.findViewById(R.id.shuiying_CheckSwith).performClick();
		p.findViewById(R.id.tv_CheckSwith).performClick();
		waitFor("osd off, tv on", () -> "OFF".equals(camera.setting("osd_on")) && "ON".equals(camera.setting("tv")));
		// Lets any setStatusThread work end, so a send that loading the switch state might have
		// caused would already have raised a toast.
		idle("setStatusThread");
		// Loading set the watermark switch on: that must not have sent anything.
		assertEquals(toasts + 2, ShadowToast.shownToastCount());
	}

	@Test
	public void formatEmptiesCardResetRestoresDefaultsAndReloads() {
		DeviceSettingActivity p = open();
		((TextView) p.findViewById(R.id.tf_card_total_text)).setText("30528M");
		p.findViewById(R.id.geshihua_layout).performClick();
		confirm();
		waitFor("free = total", () -> "30528M".equals(text(p, R.id.tf_card_free_text)));
		// Camera file lists 0 to 3 must all be empty after the format.
		for (int t = 0; t < 4; t++) {
			assertEquals(List.of(), camera.files(t));
		}
		CheckBox tv = p.findViewById(R.id.tv_CheckSwith);
		// Turns TV on first, so the reset has a non-default value to undo; the defaults checked
		// below are tv OFF and the switch unchecked.
		tv.performClick();
		waitFor("tv on", () -> "ON".equals(camera.setting("tv")));
		p.findViewById(R.id.resumeSetting_layout).performClick();
		confirm();
		waitFor("defaults reloaded", () -> "OFF".equals(camera.setting("tv")) && !tv.isChecked());
	}

	@Test
	public void silentCameraFailsSettingFormatResetAndRename() {
		DeviceSettingActivity p = open();
		int toasts = ShadowToast.shownToastCount();
		// Silent from here on, so the setting, the format and the reset each end in the same
		// failure toast.
		camera.setSilent(true);
		p.findViewById(R.id.tv_CheckSwith).performClick();
		p.findViewById(R.id.geshihua_layout).performClick();
		confirm();
		p.findViewById(R.id.resumeSetting_layout).performClick();
		confirm();
		// Exactly three new toasts, one for each of the three actions.
		waitFor("three failures", () -> ShadowToast.shownToastCount() == toasts + 3);
		assertEquals(app.getString(R.string.tip_setting_fail), lastToast());
		p.findViewById(R.id.setting_name_layout).performClick();
		DeviceSettingNameActivity n = build(DeviceSettingNameActivity.class, started(DeviceSettingNameActivity.class));
		fill(n, "NEWCAM", "abcdefgh", "abcdefgh");
		// Taken right after the save tap, so this is the dialog shown while the rename is sent.
		Dialog d = ShadowDialog.getLatestDialog();
		waitFor("rename failed", () -> !d.isShowing() && app.getString(R.string.updatefaild).equals(lastToast()));
		// On failure the name screen stays open so the user can try again.
		assertFalse(n.isFinishing());
	}

	@Test
	public void emptyOrMismatchedFieldsAreRefused() {
		DeviceSettingActivity p = open();
		p.findViewById(R.id.setting_password_layout).performClick();
		// The password screen is built as DeviceSettingPwdActivity but held as
		// DeviceSettingNameActivity, which it extends, so fill works on it with the same field
		// ids.
		DeviceSettingNameActivity n = build(DeviceSettingPwdActivity.class, started(DeviceSettingPwdActivity.class));
		// An empty name or an empty confirmation gives emptyParams, and differing passwords give
		// update_password_error1.
		fill(n, "", "abcdefgh", "abcdefgh");
		assertEquals(app.getString(R.string.emptyParams), lastToast());
		fill(n, "NEWCAM", "abcdefgh", "");
		assertEquals(app.getString(R.string.emptyParams), lastToast());
		fill(n, "NEWCAM", "abcdefgh", "abcdefgX");
		assertEquals(app.getString(R.string.update_password_error1), lastToast());
		assertFalse(n.isFinishing());
		// None of the refused attempts changed the camera's SSID.
		assertEquals("CARDV-1234", camera.ssid());
	}

	/**
	 * Fills the name and both password fields, then taps save; each call overwrites all three
	 * fields.
	 */
	private static void fill(Activity n, String name, String pwd, String pwd2) {
		((EditText) n.findViewById(R.id.edit_name)).setText(name);
		((EditText) n.findViewById(R.id.edit_new_password)).setText(pwd);
		((EditText) n.findViewById(R.id.edit_confire_password)).setText(pwd2);
		n.findViewById(R.id.saveDeviceName).performClick();
	}

	@Test
	public void renameSetsSsidRenamesSavedDeviceAndReturnsToMain() {
		DeviceSettingActivity p = open();
		p.findViewById(R.id.setting_name_layout).performClick();
		Intent i = started(DeviceSettingNameActivity.class);
		DeviceSettingNameActivity n = build(DeviceSettingNameActivity.class, i);
		// The name field opens filled with the current SSID.
		assertEquals(camera.ssid(), text(n, R.id.edit_name));
		fill(n, "NEWCAM", "abcdefgh", "abcdefgh");
		waitFor("name screen closed", n::isFinishing);
		assertEquals("NEWCAM", camera.ssid());
		assertEquals("abcdefgh", camera.password());
		// The saved device is renamed in place: there is still one row, and it now holds the new
		// name.
		assertEquals("NEWCAM", new TableDeviceInfoUtil(app).query().get(0).getDeviceName());
		assertEquals(1, new TableDeviceInfoUtil(app).query().size());
		// Handing the name screen's result to the settings page makes it start MainActivity, toast
		// disconnect and finish.
		shadowOf(p).receiveResult(i, shadowOf(n).getResultCode(), shadowOf(n).getResultIntent());
		started(MainActivity.class);
		assertEquals(app.getString(R.string.disconnect), lastToast());
		assertTrue(p.isFinishing());
	}

	@Test
	public void languageTapChangesCamera() {
		DeviceSettingActivity p = open();
		p.findViewById(R.id.yuyan_layout).performClick();
		DeviceLanguage d = build(DeviceLanguage.class, started(DeviceLanguage.class));
		((ListView) d.findViewById(R.id.graphiclistview)).performItemClick(null, 0, 0);
		waitFor("language SC", () -> "SC".equals(camera.setting("language")) && d.isFinishing());
	}

	@Test
	@SuppressWarnings("unchecked")
	public void reopenedListMarksOnlyTheNewValue() {
		// No page is opened here, so Commend.init is called directly to set up the shared data
		// these screens read.
		Commend.init();
		Object[][] screens = { { DevicePhotoResolution.class, "12M", "8M" }, { DeviceRecordResolution.class, "1080P", "720P" },
				{ DeviceRecordCycle.class, "1 minute", "3 minutes" } };
		for (Object[] s : screens) {
			// Each screen is built twice, with two different values, to show the second build
			// marks only its own value and nothing left from the first.
			for (int k = 1; k < 3; k++) {
				Intent i = new Intent(app, (Class<?>) s[0]).putExtra("fenbianlv", (String) s[k]);
				assertEquals(List.of(s[k]), items(Robolectric.buildActivity((Class<? extends Activity>) s[0], i).setup().get(), true));
			}
		}
	}

	@Test
	@SuppressWarnings("unchecked")
	public void advancedListsEverySettingAndShowsNewValue() {
		DeviceSettingActivity p = open();
		p.findViewById(R.id.setting_advanced_layout).performClick();
		DeviceHighSetting h = build(DeviceHighSetting.class, started(DeviceHighSetting.class));
		ListView l = h.findViewById(R.id.graphiclistview);
		// The advanced list fills asynchronously, and the wait ends only when all ten settings are
		// listed.
		waitFor("settings listed", () -> l.getAdapter().getCount() == 10);
		int wb = -1;
		for (int k = 0; k < 10; k++) {
			Map<String, String> row = (Map<String, String>) l.getAdapter().getItem(k);
			assertEquals(camera.setting(row.get("name")), row.get("current"));
			// Keeps the index of the white_balance row, whatever its position, for the tap below.
			wb = "white_balance".equals(row.get("name")) ? k : wb;
		}
		l.performItemClick(null, wb, wb);
		Intent i = started(SettingOptionsActiviey.class);
		assertEquals("white_balance", i.getStringExtra("settingType"));
		// Choosing CLOUDY over AUTO must update both the camera and the same adapter row's current
		// value.
		choose(h, i, List.of("AUTO"), "CLOUDY");
		assertEquals("CLOUDY", camera.setting("white_balance"));
		assertEquals("CLOUDY", ((Map<String, String>) l.getAdapter().getItem(wb)).get("current"));
	}

	@Test
	public void backRestartsRecordingOnlyWhenNoDownloadRuns() {
		// The camera records before the page opens, and opening the settings page stops it.
		camera.pressRecordButton();
		DeviceSettingActivity p = open();
		assertFalse(camera.isRecording());
		// begin and end bracket the back press, so the page sees a download running when it
		// leaves.
		DownloadManager1.begin();
		p.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		DownloadManager1.end();
		assertTrue(p.isFinishing());
		// Waits for any openRecordThread to end, then checks recording was not restarted.
		idle("openRecordThread");
		assertFalse(camera.isRecording());

		camera.pressRecordButton();
		DeviceSettingActivity q = open();
		q.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		// Without a download, back restarts recording.
		waitFor("recording again", camera::isRecording);
	}

	@Test
	public void noticesDownloadRecordAndClose() {
		// The socket service is started so the page can receive the camera's notices.
		startSocketService();
		DeviceSettingActivity p = open();
		// After notice -34, the newest entry in the camera's photo list must appear in the image
		// folder.
		camera.notice(-34);
		List<String> photos = camera.files(3);
		File newest = new File(FileUtil.IMAGE_FILE_PATH, photos.get(photos.size() - 1));
		waitFor("newest photo", newest::exists);
		camera.notice(-33);
		// After notice -33, every file in camera list 1 must be in the locked folder and the
		// camera must be recording again.
		waitFor("event files, recording", () -> camera.isRecording() && camera.files(1).stream()
				.allMatch(f -> new File(FileUtil.LOCKED_FILE_PATH, f).exists()));
		camera.notice(3);
		waitFor("page closed", p::isFinishing);
		// Notice 3 closes the page with result code 22.
		assertEquals(22, shadowOf(p).getResultCode());
	}
}
