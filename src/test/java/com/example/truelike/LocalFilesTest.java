/*
 * Tests MainActivity's second page, local files, and the image viewer it opens. Each test writes
 * real 4x4 PNG files into the video, image and locked folders, each with a downloadfileinfo row
 * and a modification time, then opens MainActivity on that page. The three tab lists in
 * fragment2's inner ViewPager are found through the fragment tags "android:switcher:<pager
 * id>:<position>": tab 0 video, tab 1 images, tab 2 locked. The checks cover opening a video with
 * ACTION_VIEW, paging and sharing in the viewer, and select, select-all, cancel and delete from
 * the action bar against the files, the table and Commend.deleteFileList. Leaving a tab in select
 * mode must cancel it.
 */
package com.example.truelike;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.support.v4.view.ViewPager;
import android.view.Menu;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.example.truelike.activity.ImagePager2Activity;
import com.example.truelike.activity.MainActivity;
import com.example.truelike.util.Commend;
import com.example.truelike.util.FileUtil;
import com.example.truelike.util.TableDownloadFileInfoUtil;
import com.zxkj.rorocamtm.R;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.Arrays;
import java.util.HashSet;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.fakes.RoboMenu;

/** Local files (MainActivity's second tab) and the image viewer. */
public class LocalFilesTest extends AppTestBase {
	private static final String VIDEO = FileUtil.VIDEO_FILE_PATH, IMAGE = FileUtil.IMAGE_FILE_PATH, LOCKED = FileUtil.LOCKED_FILE_PATH;
	private MainActivity a;

	/** A downloaded file (a real PNG) with its downloadfileinfo row; newer files have a larger time. */
	private File file(String folder, String name, long time) throws IOException {
		File f = new File(folder, name);
		f.getParentFile().mkdirs();
		try (FileOutputStream out = new FileOutputStream(f)) {
			Bitmap.createBitmap(4, 4, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, out);
		}
		// time is in seconds and setLastModified takes milliseconds, so 3 becomes 3000; a larger
		// time puts a file earlier in the lists.
		f.setLastModified(time * 1000);
		new TableDownloadFileInfoUtil(app).insert(name, "", "1", name);
		return f;
	}

	private void start() {
		a = Robolectric.buildActivity(MainActivity.class).setup().get();
		// Waits until tab 2's list exists, so all three tab fragments have views before the main
		// pager moves to local files.
		waitFor("local tabs", () -> a.fragment2.getView() != null && list(2) != null);
		((ViewPager) a.findViewById(R.id.main_pager)).setCurrentItem(1);
	}

	private ListView list(int tab) {
		android.support.v4.app.Fragment f = a.getSupportFragmentManager().findFragmentByTag("android:switcher:" + R.id.pagersssss + ":" + tab);
		// Null while the fragment or its view does not exist yet, which start's wait relies on.
		return f == null || f.getView() == null ? null : (ListView) f.getView().findViewById(R.id.local_file_list);
	}

	private ViewPager tabs() {
		return (ViewPager) a.fragment2.getView().findViewById(R.id.pagersssss);
	}

	private void menu(int id) {
		assertTrue(shadowOf(a).clickMenuItem(id));
	}

	private boolean shows(int id) {
		// A fresh menu each call, rebuilt through onCreateOptionsMenu, shows which items are
		// visible in the current mode.
		Menu m = new RoboMenu(a);
		a.onCreateOptionsMenu(m);
		return m.findItem(id).isVisible();
	}

	private Intent started() {
		Intent[] i = new Intent[1];
		waitFor("a started page", () -> (i[0] = nextStarted()) != null);
		return i[0];
	}

	@Test
	public void tabsListTheirFoldersVideoOpensWithActionView() throws IOException {
		File v = file(VIDEO, "v1.mp4", 1);
		file(LOCKED, "l1.mp4", 1);
		file(LOCKED, "l2.mp4", 2);
		file(IMAGE, "i1.jpg", 1);
		file(IMAGE, "i2.jpg", 2);
		file(IMAGE, "i3.jpg", 3);
		start();
		// The counts 1, 3 and 2 match the video, image and locked folders, which shows the tab
		// order.
		assertEquals(1, list(0).getAdapter().getCount());
		assertEquals(3, list(1).getAdapter().getCount());
		assertEquals(2, list(2).getAdapter().getCount());
		list(0).performItemClick(null, 0, 0);
		Intent i = started();
		assertEquals(Intent.ACTION_VIEW, i.getAction());
		assertEquals(Uri.fromFile(v), i.getData());
	}

	@Test
	public void imageOpensViewerOnItsPageWhichPagesLoadsAndShares() throws IOException {
		File i3 = file(IMAGE, "i3.jpg", 3), i2 = file(IMAGE, "i2.jpg", 2), i1 = file(IMAGE, "i1.jpg", 1);
		start();
		tabs().setCurrentItem(1);
		// Images are listed newest first (i3, i2, i1), so row 1 is i2: position 1 and page 2/3.
		list(1).performItemClick(null, 1, 1);
		Intent i = started();
		assertEquals(ImagePager2Activity.class.getName(), i.getComponent().getClassName());
		assertArrayEquals(new String[] { "file://" + i3.getAbsolutePath(), "file://" + i2.getAbsolutePath(), "file://" + i1.getAbsolutePath() },
				i.getStringArrayExtra("dataArray"));
		assertEquals(1, i.getIntExtra("dataPosition", -1));

		ImagePager2Activity v = Robolectric.buildActivity(ImagePager2Activity.class, i).setup().get();
		TextView page = (TextView) v.findViewById(R.id.page_text);
		assertEquals("2/3", page.getText().toString());
		ViewGroup pager = (ViewGroup) v.findViewById(R.id.ppager);
		// Waits until every page the pager has created shows a drawable, that is, each image was
		// decoded from its file.
		waitFor("images shown", () -> {
			for (int c = 0; c < pager.getChildCount(); c++) {
				if (((ImageView) pager.getChildAt(c).findViewById(R.id.zoom_image_view)).getDrawable() == null) {
					return false;
				}
			}
			return true;
		});
		assertNull("no loading failure toast", lastToast());
		// Two taps forward from 2/3 reach 3/3 and then stay there; three taps back from 3/3 stop
		// at 1/3.
		for (int n = 0; n < 2; n++) {
			v.findViewById(R.id.image_lat).performClick();
		}
		assertEquals("3/3", page.getText().toString());
		for (int n = 0; n < 3; n++) {
			v.findViewById(R.id.image_pre).performClick();
		}
		assertEquals("1/3", page.getText().toString());
		v.findViewById(R.id.image_share).performClick();
		// The share intent is wrapped in a chooser, and the inner intent in EXTRA_INTENT sends i3,
		// the image on page 1/3.
		Intent share = started().getParcelableExtra(Intent.EXTRA_INTENT);
		assertEquals(Intent.ACTION_SEND, share.getAction());
		assertEquals(Uri.fromFile(i3), share.getParcelableExtra(Intent.EXTRA_STREAM));

		// With only a NOIMAGE entry, share shows filenotdownload and starts nothing.
		Intent none = new Intent(app, ImagePager2Activity.class).putExtra("dataArray", new String[] { "NOIMAGE" });
		v = Robolectric.buildActivity(ImagePager2Activity.class, none).setup().get();
		v.findViewById(R.id.image_share).performClick();
		assertEquals(app.getString(R.string.filenotdownload), lastToast());
		assertNull(nextStarted());
	}

	@Test
	public void selectTapSelectAllCancelAndDeleteFromTheActionBar() throws IOException {
		// a.jpg is the newest image, so it is row 0 and the row tapped below.
		File a1 = file(IMAGE, "a.jpg", 3), b = file(IMAGE, "b.jpg", 2), c = file(IMAGE, "c.jpg", 1), v = file(VIDEO, "v.mp4", 1);
		start();
		tabs().setCurrentItem(1);
		assertTrue(shows(R.id.main_select) && !shows(R.id.main_delete));
		menu(R.id.main_select);
		assertTrue(shows(R.id.main_delete) && !shows(R.id.main_select));
		list(1).performItemClick(null, 0, 0);
		menu(R.id.main_delete);
		assertFalse(a1.exists());
		assertTrue(b.exists() && c.exists());
		// Deleting removes the file's table row as well as the file, leaving the other images and
		// the video.
		assertEquals(new HashSet<>(Arrays.asList("b.jpg", "c.jpg", "v.mp4")), new HashSet<>(new TableDownloadFileInfoUtil(app).query()));
		assertEquals(2, list(1).getAdapter().getCount());
		assertTrue(shows(R.id.main_select));

		menu(R.id.main_select);
		// Select-all fills Commend.deleteFileList with the two remaining images, and cancel
		// empties it again.
		menu(R.id.main_selectall);
		assertEquals(2, Commend.deleteFileList.size());
		menu(R.id.main_cancel);
		assertTrue(Commend.deleteFileList.isEmpty());
		menu(R.id.main_select);
		menu(R.id.main_selectall);
		menu(R.id.main_delete);
		// Deleting all in the image tab removes only images; the video and its row remain.
		assertFalse(b.exists() || c.exists());
		assertTrue(v.exists());
		assertEquals(Arrays.asList("v.mp4"), new TableDownloadFileInfoUtil(app).query());
		assertEquals(0, list(1).getAdapter().getCount());
		assertEquals(1, list(0).getAdapter().getCount());
	}

	@Test
	public void leavingATabInSelectModeCancelsIt() throws IOException {
		file(VIDEO, "v.mp4", 1);
		start();
		menu(R.id.main_select);
		menu(R.id.main_selectall);
		assertEquals(1, Commend.deleteFileList.size());
		tabs().setCurrentItem(1);
		// Moving to another inner tab leaves select mode, which the menu shows by offering select
		// again.
		waitFor("menu out of select mode", () -> shows(R.id.main_select) && !shows(R.id.main_delete));
		assertTrue(Commend.deleteFileList.isEmpty());

		// Leaving local files for the devices tab cancels as well, and the menu goes.
		tabs().setCurrentItem(0);
		menu(R.id.main_select);
		menu(R.id.main_selectall);
		((ViewPager) a.findViewById(R.id.main_pager)).setCurrentItem(0);
		assertTrue(Commend.deleteFileList.isEmpty());
		assertFalse(shows(R.id.main_select) || shows(R.id.main_delete));
	}
}
