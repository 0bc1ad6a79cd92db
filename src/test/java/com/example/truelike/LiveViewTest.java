/*
 * Tests the live view end to end. A host H.264 decoder is registered in ShadowMediaCodec that
 * counts every frame and every frame starting with an SPS, then passes the data through unchanged.
 * Each test opens PlayerActivityHD from the device row's live button and hands its TextureView a
 * SurfaceTexture through the listener, because Robolectric does not render. The tests then check
 * that frames arrive and stop on back, that a failing stream leaves the screen usable, and that
 * the record, capture, TV, sound, resolution, settings and playback controls reach the camera.
 * After each test both activities are destroyed and the test waits for decoding to fall quiet, so
 * one test's stream cannot run into the next.
 */
package com.example.truelike;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.Color;
import android.graphics.SurfaceTexture;
import android.view.KeyEvent;
import android.view.TextureView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.example.truelike.activity.DeviceSettingActivity;
import com.example.truelike.activity.DownLoadFileActivity;
import com.example.truelike.activity.MainActivity;
import com.example.truelike.activity.PlayerActivityHD;
import com.example.truelike.util.Commend;
import com.example.truelike.util.WiFiUtil;
import com.zxkj.rorocamtm.R;

import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Date;
import java.util.concurrent.atomic.AtomicInteger;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowMediaCodec;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

/** The live view: stream → liveRtsp → TQPlayView → HDeCoderH264, and its controls against the camera. */
public class LiveViewTest extends AppTestBase {
	/** Frames the host decoder got, and those that start with an SPS (liveRtsp joins SPS+PPS+IDR). */
	private final AtomicInteger decoded = new AtomicInteger(), keyFrames = new AtomicInteger();
	private ActivityController<MainActivity> main;
	private ActivityController<PlayerActivityHD> player;

	@Before
	public void hostDecoder() {
		// The two sizes are the codec's input and output buffer capacities, and the lambda stands
		// in for decoding each queued buffer.
		ShadowMediaCodec.addDecoder("video/avc", new ShadowMediaCodec.CodecConfig(65536, 65536, (in, out) -> {
			decoded.incrementAndGet();
			// Byte 4 is the first NAL header after the four-byte start code 00 00 00 01, and its
			// low five bits give the NAL type; for example 0x67 & 0x1F = 7, an SPS.
			if ((in.get(in.position() + 4) & 0x1F) == 7) {
				keyFrames.incrementAndGet();
			}
			// Copies the input to the output unchanged, so the player gets a buffer back for every
			// frame it queues.
			out.put(in);
		}));
	}

	@After
	public void closeScreens() {
		if (player != null) {
			player.pause().stop().destroy();
		}
		// Every test here calls open, so main is always set by this point.
		main.pause().stop().destroy();
		// Decoding counts as ended once the frame count stays the same over 300 ms.
		waitFor("stream ended", () -> {
			int n = decoded.get();
			sleep(300);
			return decoded.get() == n;
		});
	}

	/** Opens the live view from the device row's button, and gives its view a surface as Android's renderer would. */
	private PlayerActivityHD open() {
		saveDevice(camera.ssid());
		main = Robolectric.buildActivity(MainActivity.class).setup();
		MainActivity m = main.get();
		waitFor("device list", () -> m.fragment1.adapter != null);
		m.fragment1.adapter.getView(0, null, m.fragment1.listview).findViewById(R.id.device_item_live).performClick();
		Intent[] started = new Intent[1];
		waitFor("live view started", () -> (started[0] = nextStarted()) != null);
		player = Robolectric.buildActivity(PlayerActivityHD.class, started[0]).setup();
		PlayerActivityHD a = player.get();
		TextureView view = a.findViewById(R.id.player_surface);
		// Calls the listener directly with texture name 0 and an 848x480 size, which is how the
		// player gets a surface to decode into.
		view.getSurfaceTextureListener().onSurfaceTextureAvailable(new SurfaceTexture(0), 848, 480);
		return a;
	}

	@Test
	public void streamReachesDecoderUntilBack() {
		PlayerActivityHD a = open();
		// More than 30 frames and at least one key frame show the stream passed through liveRtsp
		// and reached the decoder.
		waitFor("frames decoded", () -> decoded.get() > 30 && keyFrames.get() > 0);
		a.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		assertTrue(a.isFinishing());
		// Frames must stop within a 500 ms window after back.
		waitFor("frames stop", () -> {
			int n = decoded.get();
			sleep(500);
			return decoded.get() == n;
		});
		// leaving while the camera does not record runs the one-key download: let it end here
		waitFor("one-key download", () -> !ShadowLog.getLogsForTag("OneKeyDownload").isEmpty());
	}

	@Test
	public void failingStreamLeavesScreenUsable() {
		// With RTSP stopped before opening, the player logs RespPlayFail and no frame is ever
		// decoded.
		camera.stopRtsp();
		PlayerActivityHD a = open();
		waitFor("RespPlayFail", () -> ShadowLog.getLogsForTag(PlayerActivityHD.TAG).stream()
				.anyMatch(l -> l.msg.contains("RespPlayFail")));
		assertEquals(0, decoded.get());
		assertFalse(a.isFinishing());
		// The screen's own back button still works after the failure.
		a.findViewById(R.id.player_back).performClick();
		assertTrue(a.isFinishing());
	}

	@Test
	public void controlsReachCamera() {
		camera.pressRecordButton(); // recording before the live view opens
		SimpleDateFormat hhmm = new SimpleDateFormat("HH:mm");
		String opened = hhmm.format(new Date());
		PlayerActivityHD a = open();
		TextView clock = a.findViewById(R.id.player_time);
		waitFor("clock", () -> clock.length() > 0);
		// Accepts either the minute at opening or the minute now, so crossing a minute boundary
		// during the wait does not fail the test.
		assertTrue(clock.getText().toString(), Arrays.asList(opened, hhmm.format(new Date())).contains(clock.getText().toString()));
		ImageView rec = a.findViewById(R.id.player_luxiang);
		TextView timer = a.findViewById(R.id.player_luxiang_time);
		// The recording icon is read on entry, so it shows pressed because the camera was already
		// recording.
		waitFor("record state read on entry", () -> icon(rec) == R.drawable.luxiang_press);
		int photos = camera.files(3).size();
		// Capturing while recording is refused with the needstop toast.
		act(a, () -> a.capture(null));
		assertEquals(a.getString(R.string.tip_setting_needstop), lastToast());

		act(a, rec::performClick);
		assertFalse(camera.isRecording());
		assertEquals(R.drawable.luxiang_none, icon(rec));
		act(a, rec::performClick);
		assertTrue(camera.isRecording());
		assertEquals(R.drawable.luxiang_press, icon(rec));
		// The pattern allows 1 to 9 seconds, enough for the first tick without racing a slow run;
		// stopping resets the timer to 00:00:00.
		waitFor("timer counts", () -> timer.getText().toString().matches("00:00:0[1-9]"));
		act(a, rec::performClick);
		assertFalse(camera.isRecording());
		assertEquals("00:00:00", timer.getText().toString());

		// Once stopped, a capture succeeds and adds exactly one photo to the camera's list.
		act(a, () -> a.capture(null));
		assertEquals(a.getString(R.string.tip_setting_success), lastToast());
		assertEquals(photos + 1, camera.files(3).size());

		// tv OFF and sound ON as read on entry: each toggle sends the other value
		waitFor("settings read", () -> Commend.recordResolutiondatalist.get(0).isSelect());
		act(a, a.findViewById(R.id.menu_TV)::performClick);
		assertEquals("ON", camera.setting("tv"));
		assertEquals(Color.parseColor("#58ACF3"), ((TextView) a.findViewById(R.id.menu_TV_text)).getCurrentTextColor());
		act(a, a.findViewById(R.id.menu_luyin)::performClick);
		assertEquals("OFF", camera.setting("sound_indicator"));

		a.findViewById(R.id.menu_fenbian).performClick();
		ListView list = a.findViewById(R.id.fenbianlv_list);
		// Row 2's view is passed along with its position, and picking it sends WVGA.
		list.performItemClick(list.getAdapter().getView(2, null, list), 2, 2);
		waitFor("resolution sent", () -> "WVGA".equals(camera.setting("video_resolution")));

		a.findViewById(R.id.menu_setting).performClick();
		// The settings button starts DeviceSettingActivity with the SSID in divicename.
		Intent settings = nextStarted();
		assertEquals(DeviceSettingActivity.class.getName(), settings.getComponent().getClassName());
		assertEquals(camera.ssid(), settings.getStringExtra("divicename"));
		// Playback starts DownLoadFileActivity with the connected SSID in currSSIDddd.
		a.liveplayback(null);
		Intent files = nextStarted();
		assertEquals(DownLoadFileActivity.class.getName(), files.getComponent().getClassName());
		assertEquals(WiFiUtil.getConnectedSSID(app), files.getStringExtra("currSSIDddd"));
	}

	@Test
	public void emptyRepliesEndInFailureToast() {
		PlayerActivityHD a = open();
		// Waits for the entry reads first, so going silent cannot cut them off.
		waitFor("settings read", () -> Commend.recordResolutiondatalist.get(0).isSelect());
		camera.setSilent(true);
		act(a, a.findViewById(R.id.player_luxiang)::performClick);
		assertEquals(a.getString(R.string.tip_setting_fail), lastToast());
		act(a, () -> a.capture(null));
		assertEquals(a.getString(R.string.tip_setting_fail), lastToast());
	}

	/** Runs a control and waits until its answer shows (every one ends in a toast) and a record request is free again. */
	private static void act(PlayerActivityHD a, Runnable control) {
		int toasts = ShadowToast.shownToastCount();
		control.run();
		// A new toast alone is not enough: isLock must also be false again, read by reflection,
		// before the next control runs.
		waitFor("answer", () -> ShadowToast.shownToastCount() > toasts
				&& !(Boolean) ReflectionHelpers.getField(a, "isLock"));
	}

	private static int icon(ImageView v) {
		// Gives the drawable resource the icon was created from, so state can be compared by
		// resource id.
		return shadowOf(v.getDrawable()).getCreatedFromResId();
	}

	private static void sleep(long ms) {
		try {
			Thread.sleep(ms);
		} catch (InterruptedException e) {
			throw new RuntimeException(e);
		}
	}
}
