package com.example.truelike;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.DialogInterface;
import android.content.Intent;
import android.database.sqlite.SQLiteDatabase;
import android.os.Handler;
import android.os.Looper;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.KeyEvent;
import android.view.View;
import android.widget.TextView;

import com.example.truelike.activity.DownLoadFileActivity;
import com.example.truelike.activity.ImagePager2Activity;
import com.example.truelike.activity.MainActivity;
import com.example.truelike.fragment.DownLoadVideoFrag;
import com.example.truelike.util.DatabaseHelper;
import com.example.truelike.util.DownloadManager1;
import com.example.truelike.util.FileUtil;
import com.example.truelike.util.HttpUtils;
import com.example.truelike.util.TableDownloadFileInfoUtil;
import com.example.truelike.vo.SDCardFileEntity;
import com.zxkj.rorocamtm.R;

import java.io.File;
import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowDialog;

/** The camera's files, opened from the device list's "files" action. */
public class CameraFilesTest extends AppTestBase {
	private Intent filesIntent;
	private ActivityController<DownLoadFileActivity> shown;

	/** Fragment1's "files" action (message 2, arg1 3) and the page it starts. */
	private DownLoadFileActivity open() {
		MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
		waitFor("device list", () -> main.fragment1.handler != null);
		((Handler) main.fragment1.handler).obtainMessage(2, 3, 0).sendToTarget();
		waitFor("files page started", () -> (filesIntent = nextStarted()) != null);
		assertEquals(DownLoadFileActivity.class.getName(), filesIntent.getComponent().getClassName());
		return reopen();
	}

	private DownLoadFileActivity reopen() {
		shown = Robolectric.buildActivity(DownLoadFileActivity.class, filesIntent).setup();
		return loaded();
	}

	private DownLoadFileActivity loaded() {
		DownLoadFileActivity a = shown.get();
		waitFor("file lists", () -> pager(a).getAdapter() != null && !a.dialog.isShowing());
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
		return a;
	}

	private static ViewPager pager(DownLoadFileActivity a) {
		return (ViewPager) a.findViewById(R.id.pager);
	}

	/** Tabs 0 video, 1 image, 2 locked, 3 event. */
	private static DownLoadVideoFrag tab(DownLoadFileActivity a, int i) {
		return (DownLoadVideoFrag) ((FragmentPagerAdapter) pager(a).getAdapter()).getItem(i);
	}

	private static View row(DownLoadVideoFrag f, int i) {
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
		return f.listview.getChildAt(i);
	}

	private static void check(DownLoadVideoFrag f, int i) {
		row(f, i).findViewById(R.id.down_item_check).performClick();
		shadowOf(Looper.getMainLooper()).idle();
	}

	private static void confirm() {
		ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
	}

	private static List<String> names(List<SDCardFileEntity> list) {
		List<String> names = new ArrayList<>();
		for (SDCardFileEntity e : list) {
			names.add(e.getName());
		}
		return names;
	}

	/** The action bar's select-all button. */
	private static TextView selectAll(DownLoadFileActivity a) {
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
		return (TextView) a.getWindow().getDecorView().findViewById(R.id.download_selectall);
	}

	private static int icon(DownLoadFileActivity a) {
		return shadowOf(selectAll(a).getCompoundDrawables()[0]).getCreatedFromResId();
	}

	private String text(int id) {
		return app.getString(id);
	}

	@Test
	public void opensWithTheCameraFilesInFourTabs() {
		DownLoadFileActivity a = open();
		assertTrue(ShadowDialog.getShownDialogs().contains(a.dialog));
		int[] types = { 0, 3, 2, 1 };
		for (int i = 0; i < 4; i++) {
			DownLoadVideoFrag f = tab(a, i);
			assertEquals(camera.files(types[i]), names(f.adapter.listViewdatas));
			assertEquals(f.fileList.size(), f.listview.getChildCount());
			assertEquals(View.GONE, f.view.findViewById(R.id.nofileview).getVisibility());
		}
		HttpUtils.submitGetData(HttpUtils.Format);
		DownLoadFileActivity empty = reopen();
		for (int i = 0; i < 4; i++) {
			assertEquals(0, tab(empty, i).adapter.getCount());
			assertEquals(View.VISIBLE, tab(empty, i).view.findViewById(R.id.nofileview).getVisibility());
		}
	}

	@Test
	public void selectsRowsAllAndNoneAndTabChangeCancels() {
		DownLoadFileActivity a = open();
		DownLoadVideoFrag video = tab(a, 0);
		check(video, 1);
		assertTrue(video.fileList.get(1).isSelect());
		assertEquals(View.VISIBLE, video.downlayout.getVisibility());
		assertEquals(text(R.string.already_selected) + 1, video.downloadselectnumber.getText().toString());
		selectAll(a).performClick();
		assertEquals(text(R.string.already_selected) + 2, video.downloadselectnumber.getText().toString());
		assertTrue(video.fileList.get(0).isSelect() && a.checked);
		assertEquals(R.drawable.comm_img_actionbar_checkall_nor, icon(a));
		selectAll(a).performClick();
		assertTrue(video.selectItem.isEmpty() && !video.fileList.get(1).isSelect());
		assertEquals(View.GONE, video.downlayout.getVisibility());
		selectAll(a).performClick();
		pager(a).setCurrentItem(1);
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(R.drawable.comm_img_actionbar_checkall_not_nor, icon(a));
		assertTrue(video.selectItem.isEmpty() && !video.fileList.get(0).isSelect());
	}

	/** A rotation: the pages come again with the camera's files; select-all acts on the shown tab. */
	@Test
	public void recreatedScreenListsTheFilesAndSelectsOnTheShownTab() {
		pager(open()).setCurrentItem(2);
		shown.recreate();
		DownLoadFileActivity a = loaded();
		DownLoadVideoFrag locked = tab(a, 2);
		assertEquals(camera.files(2), names(locked.fileList));
		selectAll(a).performClick();
		assertTrue(locked.fileList.get(0).isSelect());
		pager(a).setCurrentItem(0);
		shadowOf(Looper.getMainLooper()).idle();
		assertTrue(locked.selectItem.isEmpty() && !a.checked);
	}

	@Test
	public void deletesOnTheCameraAndShowsARefusal() {
		DownLoadFileActivity a = open();
		DownLoadVideoFrag video = tab(a, 0);
		String kept = video.fileList.get(1).getName();
		check(video, 0);
		video.deleteBtn.performClick();
		confirm();
		waitFor("deleted", () -> video.adapter.getCount() == 1);
		assertEquals(Arrays.asList(kept), camera.files(0));
		assertEquals(Arrays.asList(kept), names(video.adapter.listViewdatas));
		assertEquals(text(R.string.delete_success), lastToast());
		// the camera lost the file meanwhile: it refuses the delete
		HttpUtils.submitGetData(HttpUtils.deleteOneFile.replace("FileNameXXX", video.fileList.get(0).getPath()));
		check(video, 0);
		video.deleteBtn.performClick();
		confirm();
		waitFor("refusal", () -> text(R.string.delete_fail).equals(lastToast()));
		assertEquals(1, video.adapter.getCount());
		camera.setSilent(true); // no answer is a refusal too
		int toasts = ShadowToast.shownToastCount();
		video.deleteBtn.performClick();
		confirm();
		waitFor("no answer", () -> ShadowToast.shownToastCount() > toasts);
		assertEquals(text(R.string.delete_fail), lastToast());
	}

	@Test
	public void downloadsAnImageMarksItAndOpensItInTheViewer() throws Exception {
		DownLoadFileActivity a = open();
		pager(a).setCurrentItem(1);
		DownLoadVideoFrag images = tab(a, 1);
		SDCardFileEntity first = images.fileList.get(0);
		check(images, 0);
		images.downloadBtn.performClick();
		confirm();
		waitFor("download", () -> first.getDownloadStatus() == 3 && !DownloadManager1.isDownloading);
		shadowOf(Looper.getMainLooper()).idle();
		assertArrayEquals(Files.readAllBytes(new File("stubs/camera/sd/Photo", first.getName()).toPath()),
				Files.readAllBytes(new File(FileUtil.IMAGE_FILE_PATH, first.getName()).toPath()));
		assertEquals(100, first.getDownProgress());
		assertEquals(first.getName(), new TableDownloadFileInfoUtil(app).queryLocalName(first.getName(), first.getTime()));

		DownLoadVideoFrag again = tab(reopen(), 1);
		assertEquals(3, again.fileList.get(0).getDownloadStatus());
		assertEquals(View.VISIBLE, row(again, 0).findViewById(R.id.down_item_downloaded).getVisibility());
		assertEquals(View.GONE, row(again, 1).findViewById(R.id.down_item_downloaded).getVisibility());
		again.listview.performItemClick(row(again, 1), 1, 1);
		Intent viewer = nextStarted();
		assertEquals(ImagePager2Activity.class.getName(), viewer.getComponent().getClassName());
		assertEquals(Arrays.asList("file://" + FileUtil.IMAGE_FILE_PATH + first.getName(), "NOIMAGE"),
				Arrays.asList(viewer.getStringArrayExtra("dataArray")));
		assertEquals(1, viewer.getIntExtra("dataPosition", -1));
	}

	@Test
	public void shutDownAllStopsARunningDownload() {
		DownLoadFileActivity a = open();
		DownLoadVideoFrag video = tab(a, 0);
		selectAll(a).performClick();
		// Holding the database keeps the download between its two files (the first one's row waits).
		SQLiteDatabase db = DatabaseHelper.getInstance(app).getWritableDatabase();
		db.beginTransaction();
		video.downloadBtn.performClick();
		confirm();
		waitFor("download running", () -> DownloadManager1.isDownloading);
		DownloadManager1.shutDownAll = true; // as the live view does when recording starts
		db.endTransaction();
		waitFor("download ended", () -> !DownloadManager1.isDownloading);
		shadowOf(Looper.getMainLooper()).idle();
		SDCardFileEntity second = video.fileList.get(1);
		assertFalse(new File(FileUtil.VIDEO_FILE_PATH, second.getName()).exists());
		assertEquals(0, second.getDownloadStatus());
		assertFalse(new TableDownloadFileInfoUtil(app).query().contains(second.getName() + second.getTime()));
	}

	@Test
	public void backRestartsTheRecordingItStopped() {
		camera.pressRecordButton();
		DownLoadFileActivity a = open();
		assertFalse(camera.isRecording());
		assertTrue(filesIntent.getBooleanExtra("isRecord", false));
		a.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		assertTrue(a.isFinishing());
		waitFor("recording again", camera::isRecording);
	}

	@Test
	public void fileListKeepsOnlyMp4ForVideoKindsAndNeedsStatusZero() {
		DownLoadFileActivity a = Robolectric.buildActivity(DownLoadFileActivity.class).get();
		String f = "{\"name\":\"N\",\"path\":\"/SD/Movie/N\",\"size\":1,\"timecode\":\"1\",\"time\":\"t\"}";
		String json = "{\"status\":0,\"list\":[" + f.replace("N", "a.mp4") + "," + f.replace("N", "b.jpg") + "]}";
		assertEquals(Arrays.asList("a.mp4"), names(a.formatFileJsonStr(json, "2")));
		assertEquals(Arrays.asList("a.mp4", "b.jpg"), names(a.formatFileJsonStr(json, "1")));
		assertTrue(a.formatFileJsonStr(json.replace(":0", ":-2"), "1").isEmpty());
	}
}
