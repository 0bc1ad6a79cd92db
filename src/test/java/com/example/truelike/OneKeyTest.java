/*
 * Checks the one-key download of the camera's event files (type 1) into FileUtil.LOCKED_FILE_PATH,
 * and the photo key that fetches the newest photo into FileUtil.IMAGE_FILE_PATH, both read back
 * through the download tables. OneKeyDownloadThread and onkeyPictureThread are called with run()
 * on the test thread, so their work is done when the call returns.
 */
package com.example.truelike;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.os.Handler;
import android.view.KeyEvent;

import com.example.truelike.activity.BaseActivity;
import com.example.truelike.activity.MainActivity;
import com.example.truelike.activity.PlayerActivityHD;
import com.example.truelike.util.DatabaseHelper;
import com.example.truelike.util.FileUtil;
import com.example.truelike.util.OneKeyDownloadThread;
import com.example.truelike.util.TableDownloadFileInfoUtil;
import com.zxkj.rorocamtm.R;

import java.io.File;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;
import org.robolectric.Robolectric;

/** One-key downloads of the camera's event files, and the newest photo. */
public class OneKeyTest extends AppTestBase {

	private TableDownloadFileInfoUtil table() {
		return new TableDownloadFileInfoUtil(app);
	}

	private static File event(String name) {
		return new File(FileUtil.LOCKED_FILE_PATH, name);
	}

	@Test
	public void leavingTheLiveViewDownloadsTheEventFiles() throws Exception {
		MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
		// Message 2 with arg1 1 is the live-view row action; the intent it starts is used to build
		// the player by hand.
		waitFor("device list", () -> main.fragment1.handler != null);
		((Handler) main.fragment1.handler).obtainMessage(2, 1, 0).sendToTarget();
		Intent[] live = new Intent[1];
		waitFor("live view started", () -> (live[0] = nextStarted()) != null);
		PlayerActivityHD player = Robolectric.buildActivity(PlayerActivityHD.class, live[0]).setup().get();
		// Back on the live view starts the one-key download; its done toast carries the number of
		// event files.
		player.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		List<String> events = camera.files(1);
		String done = app.getString(R.string.down_onekey_done, events.size());
		waitFor("one-key download", () -> done.equals(lastToast()));
		// Each fetched file must match, byte for byte, its seed file in stubs/camera/sd/EMR, read
		// relative to the working directory.
		for (String name : events) {
			assertArrayEquals(Files.readAllBytes(new File("stubs/camera/sd/EMR", name).toPath()),
					Files.readAllBytes(event(name).toPath()));
		}
		assertEquals(events.size(), table().queryOneKey().size());
		assertEquals(events.size(), table().query().size());
	}

	@Test
	public void aOneKeyFileIsNotFetchedTwice() {
		// The first run fetches every event; removing the local copies and one event's
		// onekeyfileinfo row then shows what the second run skips.
		new OneKeyDownloadThread(app, false).run();
		List<String> events = camera.files(1);
		for (String name : events) {
			assertTrue(event(name).delete());
		}
		DatabaseHelper.getInstance(app).getWritableDatabase().delete("onekeyfileinfo", "sdcardname=?",
				new String[] { events.get(1) });
		new OneKeyDownloadThread(app, false).run();
		// Only the event whose row was deleted is fetched again, and the table is back to two
		// rows, one per event.
		assertFalse(event(events.get(0)).exists());
		assertTrue(event(events.get(1)).exists());
		assertEquals(2, table().queryOneKey().size());
	}

	@Test
	public void photoKeyFetchesTheNewestPhotoNotYetDownloaded() {
		BaseActivity base = Robolectric.buildActivity(BaseActivity.class).create().get();
		List<String> photos = camera.files(3); // named by time: the last is the newest
		// With two photos, index 1 is the newest: the first run fetches only it, the second only
		// index 0, and each adds one download row.
		base.new onkeyPictureThread().run();
		assertEquals(Arrays.asList(photos.get(1)), Arrays.asList(new File(FileUtil.IMAGE_FILE_PATH).list()));
		base.new onkeyPictureThread().run();
		assertTrue(new File(FileUtil.IMAGE_FILE_PATH, photos.get(0)).exists());
		assertEquals(2, table().query().size());
	}
}
