/*
 * Checks, under Robolectric, the live view's record mark and timer, the SD-full stop, notices that
 * get no camera answer, a disconnect notice closing the files page and then the live view, and a
 * dropped notice connection. Screens are opened the way the device list opens them. fromDeviceList
 * posts a row-action message to MainActivity's first tab and returns the started intent.
 * openLiveView builds PlayerActivityHD from that intent and waits for the stream. Progress inside
 * the live view is read by counting its log lines with logs(). The last test changes a setting
 * through the settings and options pages and reads it back from the camera.
 */
package com.example.truelike;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Message;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.example.truelike.activity.DeviceSettingActivity;
import com.example.truelike.activity.DownLoadFileActivity;
import com.example.truelike.activity.MainActivity;
import com.example.truelike.activity.PlayerActivityHD;
import com.example.truelike.activity.SettingOptionsActiviey;
import com.zxkj.rorocamtm.R;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowMediaCodec;

/** The camera's notices (SocketService) reaching the screens, and a setting changed from the app. */
public class NoticeTest extends AppTestBase {

	@Test
	public void liveViewFollowsCameraRecordButtonAndStopsWhenSdCardFull() {
		camera.pressRecordButton(); // already recording when the live view opens
		startSocketService();
		ActivityController<PlayerActivityHD> live = openLiveView();
		View flag = live.get().findViewById(R.id.record_flag_2);
		TextView time = live.get().findViewById(R.id.player_luxiang_time);
		// The press came before startSocketService, so its notice reached nobody; the mark can
		// only come from the state the live view reads as it opens.
		waitFor("live view knows the camera records", () -> flag.getVisibility() == View.VISIBLE);

		camera.pressRecordButton(); // StatusChange, recordValue 1
		waitFor("record mark hidden", () -> flag.getVisibility() == View.GONE);
		// Starting again must both show the mark and move the timer past 00:00:00.
		camera.pressRecordButton(); // StatusChange, recordValue 0
		waitFor("record mark and time", () -> flag.getVisibility() == View.VISIBLE
				&& !"00:00:00".equals(time.getText().toString()));

		// Notice -11 must make the app stop the camera's recording, toast sdcardfull and hide the
		// mark; the wait needs all three at once.
		camera.notice(-11);
		waitFor("SD card full stops recording on the camera", () -> !camera.isRecording()
				&& app.getString(R.string.sdcardfull).equals(lastToast()) && flag.getVisibility() == View.GONE);
		live.pause();
	}

	@Test
	public void recordTimerCountsAfterNotice9WhileCameraRecords() {
		// Opened before the camera records, so the timer starts at 00:00:00.
		ActivityController<PlayerActivityHD> live = openLiveView();
		TextView time = live.get().findViewById(R.id.player_luxiang_time);
		camera.pressRecordButton(); // no notice connection yet: the live view still shows not recording
		startSocketService();
		// With the notice connection up, notice -9 is what lets the live view learn of the
		// recording and start the timer.
		camera.notice(-9);
		waitFor("record timer counts", () -> !"00:00:00".equals(time.getText().toString()));
		live.pause();
	}

	@Test
	public void recordNoticeWhileRecordingKeepsTimerSpeed() {
		camera.pressRecordButton(); // already recording when the live view opens
		startSocketService();
		ActivityController<PlayerActivityHD> live = openLiveView();
		TextView time = live.get().findViewById(R.id.player_luxiang_time);
		// Lets the timer reach 3 s, so a drop to 2 s or less below can only come from a restart.
		waitFor("timer counts", () -> seconds(time) >= 3);
		camera.sendNotice("<Function><Cmd>2001</Cmd><Value>0</Value></Function>"); // recording, again
		waitFor("timer restarts", () -> seconds(time) <= 2);
		int from = seconds(time);
		long start = System.currentTimeMillis();
		// Used as a plain sleep of just over four seconds.
		waitFor("4 s", () -> System.currentTimeMillis() - start > 4000);
		// A second timer running beside the first would roughly double the rate: from 1, four
		// seconds would give about 9, while one timer gives about 5, within from + 5 = 6.
		assertTrue(time.getText().toString(), seconds(time) <= from + 5);
		live.pause();
	}

	@Test
	public void noticesWithoutCameraAnswerOrEarlierDialog() {
		startSocketService();
		ActivityController<PlayerActivityHD> live = openLiveView();
		View flag = live.get().findViewById(R.id.record_flag_2);
		camera.setSilent(true);
		// Counted before the notice so the wait needs a new play success, not the one logged at
		// opening.
		int plays = logs("RespPlaySuccess");
		camera.notice(-9); // stream stopped until the record state is read
		waitFor("stream again", () -> logs("RespPlaySuccess") > plays);
		camera.notice(-31); // shows recording, then reads the record state
		// The mark must first appear, then vanish once the state read gets no usable answer.
		waitFor("recording shown", () -> flag.getVisibility() == View.VISIBLE);
		waitFor("not recording after the empty reply", () -> flag.getVisibility() == View.GONE);
		int starts = logs("startVideo");
		camera.notice(-32); // one-key end without its start
		waitFor("stream restarted", () -> logs("startVideo") > starts);
		// The unmatched end must restart the stream without closing the page.
		assertFalse(live.get().isFinishing());
		live.pause();
	}

	/**
	 * Turns the timer's "HH:mm:ss" text into seconds, e.g. "00:01:05" gives 0*3600 + 1*60 + 5 =
	 * 65; text with fewer than three parts throws.
	 */
	private static int seconds(TextView t) {
		String[] hms = t.getText().toString().split(":");
		return Integer.parseInt(hms[0]) * 3600 + Integer.parseInt(hms[1]) * 60 + Integer.parseInt(hms[2]);
	}

	/**
	 * Counts the lines logged so far under the live view's tag that contain the text, so callers
	 * compare with a count taken before the step they wait on.
	 */
	private static int logs(String text) {
		return (int) ShadowLog.getLogsForTag(PlayerActivityHD.TAG).stream().filter(l -> l.msg.contains(text)).count();
	}

	@Test
	public void disconnectNoticeClosesCameraFilesThenLiveView() {
		startSocketService();
		PlayerActivityHD live = openLiveView().get();
		// liveplayback opens the camera files page; Robolectric only records the started intent,
		// so the page is built from it by hand.
		live.liveplayback(null);
		Intent files = nextStarted();
		DownLoadFileActivity page = Robolectric.buildActivity(DownLoadFileActivity.class, files).setup().get();
		ViewPager pager = page.findViewById(R.id.pager);
		waitFor("file lists", () -> pager.getAdapter() != null);

		// Notice 6 must finish the files page with result code 11.
		camera.notice(6);
		waitFor("camera files page closes", page::isFinishing);
		assertEquals(11, shadowOf(page).getResultCode());
		// Robolectric delivers no activity result by itself, so the files page's result is handed
		// to the live view, which must then finish too.
		shadowOf(live).receiveResult(files, 11, shadowOf(page).getResultIntent());
		assertTrue(live.isFinishing());
	}

	@Test
	public void lostConnectionClosesLiveViewAndServiceReconnects() {
		startSocketService();
		PlayerActivityHD live = openLiveView().get();
		camera.dropNoticeConnections(); // HeartBeat
		// Losing the notice connection must close the live view with the disconnect toast, and the
		// service must then connect anew, leaving exactly one notice client.
		waitFor("live view closes", live::isFinishing);
		assertEquals(app.getString(R.string.disconnect), lastToast());
		waitFor("notice connection again", () -> camera.noticeClients() == 1);
	}

	@Test
	public void chosenOptionIsSetOnCameraAndShown() {
		// The wait for 1080P shows that the camera's values have been loaded into the page.
		Intent settingsIntent = fromDeviceList(2);
		DeviceSettingActivity settings = Robolectric.buildActivity(DeviceSettingActivity.class, settingsIntent).setup().get();
		TextView video = settings.findViewById(R.id.luxiang_fenbianlv_text);
		waitFor("settings loaded", () -> "1080P".equals(video.getText().toString()));

		// The resolution row opens the options page, which is built by hand from its intent.
		settings.findViewById(R.id.luxiang_fenbianlv_layout).performClick();
		Intent optionsIntent = nextStarted();
		SettingOptionsActiviey options = Robolectric.buildActivity(SettingOptionsActiviey.class, optionsIntent).setup().get();
		ListView list = options.findViewById(R.id.graphiclistview);
		// Position 1, the second option, is 720P; the options page sends it to the camera and then
		// finishes.
		list.performItemClick(null, 1, 1); // options 1080P, 720P, WVGA
		waitFor("option sent", options::isFinishing);
		assertEquals("720P", camera.setting("video_resolution"));

		// The options page's result is passed back by hand, as Robolectric delivers none.
		shadowOf(settings).receiveResult(optionsIntent, shadowOf(options).getResultCode(), shadowOf(options).getResultIntent());
		assertEquals("720P", video.getText().toString());
		// A new settings page built from the same intent must read 720P from the camera, not from
		// the first page.
		DeviceSettingActivity again = Robolectric.buildActivity(DeviceSettingActivity.class, settingsIntent).setup().get();
		TextView shown = again.findViewById(R.id.luxiang_fenbianlv_text);
		waitFor("reopened page shows the camera's value", () -> "720P".equals(shown.getText().toString()));
	}

	/** The screen a device-list row action (1 live view, 2 settings, 3 files) opens for the camera. */
	private Intent fromDeviceList(int action) {
		saveDevice(camera.ssid());
		MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
		waitFor("device list", () -> main.fragment1.adapter != null);
		// Message 2 carries the row action in arg1; the camera saved just above is the device it
		// acts on.
		Message.obtain(main.fragment1.handler, 2, action, 0).sendToTarget();
		// The one-element array carries the started intent out of the lambda.
		Intent[] next = new Intent[1];
		waitFor("next screen", () -> (next[0] = nextStarted()) != null);
		return next[0];
	}

	/** Opens the live view and waits for its stream, so leaving it stops a running stream. */
	private ActivityController<PlayerActivityHD> openLiveView() {
		// Registers an H.264 decoder with Robolectric's MediaCodec shadow, with 65536-byte
		// buffers, that copies each input straight to output, so the live view can create its
		// decoder and keep playing.
		ShadowMediaCodec.addDecoder("video/avc", new ShadowMediaCodec.CodecConfig(65536, 65536, (in, out) -> out.put(in)));
		ActivityController<PlayerActivityHD> c = Robolectric.buildActivity(PlayerActivityHD.class, fromDeviceList(1)).setup();
		// The live view logs RespPlaySuccess once its stream plays; waiting for it lets tests act
		// on a running stream.
		waitFor("stream playing", () -> ShadowLog.getLogsForTag(PlayerActivityHD.TAG).stream()
				.anyMatch(l -> l.msg.contains("RespPlaySuccess")));
		return c;
	}
}
