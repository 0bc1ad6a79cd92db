package com.example.truelike;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.database.sqlite.SQLiteDatabase;
import android.net.wifi.ScanResult;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Looper;

import camera.Camera;
import com.example.truelike.service.SocketService;
import com.example.truelike.util.Commend;
import com.example.truelike.util.DatabaseHelper;
import com.example.truelike.util.DownloadManager1;
import com.example.truelike.util.FileUtil;
import com.example.truelike.util.TableDeviceInfoUtil;
import com.example.truelike.vo.DeviceListViewEntity;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowWifiInfo;

/**
 * Every test runs against the camera stand-in (reset before each test), with empty tables and
 * empty local folders, the phone connected to the camera's Wi-Fi.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTestBase {
	protected Camera camera;
	protected Application app;
	private ServiceController<SocketService> socketService;

	@Before
	public void setUpCamera() {
		camera = Camera.get();
		camera.reset();
		app = RuntimeEnvironment.getApplication();
		SQLiteDatabase db = DatabaseHelper.getInstance(app).getWritableDatabase();
		for (String table : new String[] { "deviceinfo", "downloadfileinfo", "onekeyfileinfo" }) {
			db.delete(table, null, null);
		}
		for (String folder : new String[] { FileUtil.VIDEO_FILE_PATH, FileUtil.IMAGE_FILE_PATH, FileUtil.LOCKED_FILE_PATH }) {
			File[] files = new File(folder).listFiles();
			for (int i = 0; files != null && i < files.length; i++) {
				files[i].delete();
			}
		}
		Commend.deleteFileList.clear();
		DownloadManager1.shutDownAll = false;
		connectedTo(camera.ssid());
	}

	@After
	public void stopSocketService() {
		if (socketService != null) {
			socketService.destroy();
		}
	}

	/** Runs SocketService as MainActivity starts it, and waits until the camera sees it. */
	protected void startSocketService() {
		int before = camera.noticeClients();
		socketService = Robolectric.buildService(SocketService.class).create().startCommand(0, 1);
		waitFor("notice connection", () -> camera.noticeClients() > before);
	}

	protected void connectedTo(String ssid) {
		WifiInfo info = ShadowWifiInfo.newInstance();
		shadowOf(info).setSSID(ssid);
		shadowOf(wifi()).setConnectionInfo(info);
	}

	protected void scanSees(String... ssids) {
		List<ScanResult> results = new ArrayList<>();
		for (String ssid : ssids) {
			ScanResult r = new ScanResult();
			r.SSID = ssid;
			results.add(r);
		}
		shadowOf(wifi()).setScanResults(results);
	}

	private WifiManager wifi() {
		return app.getSystemService(WifiManager.class);
	}

	protected void saveDevice(String name) {
		DeviceListViewEntity de = new DeviceListViewEntity();
		de.setDeviceName(name);
		de.setSSID(name);
		de.setPassWord("");
		new TableDeviceInfoUtil(app).insert(de);
	}

	/** Runs the main looper until cond holds; background threads work meanwhile. */
	protected static void waitFor(String what, BooleanSupplier cond) {
		long end = System.currentTimeMillis() + 15000;
		while (true) {
			shadowOf(Looper.getMainLooper()).idle();
			if (cond.getAsBoolean()) {
				return;
			}
			if (System.currentTimeMillis() > end) {
				fail("timed out waiting for " + what);
			}
			try {
				Thread.sleep(20);
			} catch (InterruptedException e) {
				throw new RuntimeException(e);
			}
		}
	}

	protected Intent nextStarted() {
		return shadowOf(app).getNextStartedActivity();
	}

	protected static String lastToast() {
		return ShadowToast.getTextOfLatestToast();
	}
}
