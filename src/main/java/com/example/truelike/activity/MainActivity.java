package com.example.truelike.activity;

import android.app.ActionBar;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.view.ViewPager;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;

import com.alibaba.fastjson.JSONObject;
import com.example.truelike.fragment.Fragment1;
import com.example.truelike.fragment.Fragment2;
import com.example.truelike.service.SocketService;
import com.example.truelike.util.Commend;
import com.example.truelike.util.HttpUtils;
import com.example.truelike.util.TableDeviceInfoUtil;
import com.example.truelike.util.TableDownloadFileInfoUtil;
import com.example.truelike.util.WiFiUtil;
import com.example.truelike.view.PagerSlidingTabStrip;
import com.example.truelike.vo.DeviceListViewEntity;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.ImageLoaderConfiguration;
import com.zxkj.rorocamtm.R;

import java.io.File;
import java.util.ArrayList;

/**
 * The start: a devices tab (Fragment1) and a local files tab (Fragment2). The action bar menu
 * drives the local files' select mode and deletes the files chosen in Commend.deleteFileList.
 * Messages from the fragments: 1 select mode ended on a local tab, 3 a device action; 2 is this
 * activity's own, the connected camera was saved.
 */
public class MainActivity extends FragmentActivity {

	private static final String TAG = "MainActivity";
	public Fragment1 fragment1;
	public Fragment2 fragment2;
	private ViewPager pager;
	private PagerSlidingTabStrip tabs;
	private MainHandler handler;
	/** The shown tab: 0 devices, 1 local files. The menu shows only on local files. */
	private int currPageIndex = 0;
	/** Select mode of the local files: the menu shows select all, cancel and delete. */
	private boolean isSelect = false;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		// The pages are the fragments made below with the handler and the device list, so the
		// fragment manager must not restore old ones after a recreation: they would lack both.
		super.onCreate(null);
		ActionBar actionBar = getActionBar();
		if (actionBar != null) {
			actionBar.setBackgroundDrawable(getResources().getDrawable(R.drawable.actionBarColor));
		}
		setContentView(R.layout.activity_main);

		if (!ImageLoader.getInstance().isInited()) {
			ImageLoader.getInstance().init(ImageLoaderConfiguration.createDefault(getApplicationContext()));
		}
		Commend.init();

		// The handler is made on the UI thread, so the fragments' and the save thread's messages
		// run there.
		handler = new MainHandler();
		fragment1 = new Fragment1(handler);
		fragment2 = new Fragment2(handler);
		fragment1.dataList.addAll(new TableDeviceInfoUtil(this).query());

		pager = (ViewPager) findViewById(R.id.main_pager);
		tabs = (PagerSlidingTabStrip) findViewById(R.id.main_tabs);
		tabs.setOnPageChangeListener(new MainPageChangeListener());
		// Fragment2 holds a pager of fragments of its own. This ViewPager measures a page added
		// during layout at once, which would run Fragment2's page transaction inside this pager's
		// ("Recursive entry to executePendingTransactions"). So the pages are added once the pager
		// is attached, outside layout.
		pager.post(new Runnable() {
			@Override
			public void run() {
				if (isFinishing()) {
					return;
				}
				pager.setAdapter(new MainPagerAdapter(getSupportFragmentManager()));
				tabs.setViewPager(pager);
				tabs.setShouldExpand(true);
				tabs.setIndicatorColor(Color.parseColor("#45c01a"));
				tabs.setSelectedTextColor(Color.parseColor("#45c01a"));
			}
		});

		startService(new Intent(this, SocketService.class));
		new saveDeviceThread().start();
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		getMenuInflater().inflate(R.menu.menu_main, menu);
		boolean local = currPageIndex == 1;
		menu.findItem(R.id.main_select).setVisible(local && !isSelect);
		menu.findItem(R.id.main_selectall).setVisible(local && isSelect);
		menu.findItem(R.id.main_cancel).setVisible(local && isSelect);
		menu.findItem(R.id.main_delete).setVisible(local && isSelect);
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
		case R.id.main_select:
			fragment2.setSelect();
			setSelectMode(true);
			return true;
		case R.id.main_selectall:
			fragment2.selectAll();
			return true;
		case R.id.main_cancel:
			fragment2.setCancer();
			setSelectMode(false);
			return true;
		case R.id.main_delete:
			deleteSelectedFiles();
			fragment2.deleteAfterNotify();
			setSelectMode(false);
			return true;
		default:
			return super.onOptionsItemSelected(item);
		}
	}

	private void setSelectMode(boolean select) {
		isSelect = select;
		invalidateOptionsMenu();
	}

	/** Deletes the chosen local files and their downloadfileinfo rows (keyed by bare file name). */
	private void deleteSelectedFiles() {
		TableDownloadFileInfoUtil tableDownloadUtil = new TableDownloadFileInfoUtil(this);
		for (int i = 0; i < Commend.deleteFileList.size(); i++) {
			File f = new File(Commend.deleteFileList.get(i));
			boolean deleted = f.delete();
			Log.i(TAG, "delete " + f.getPath() + ":" + deleted);
			tableDownloadUtil.delete("localname", f.getName());
		}
	}

	private class MainPagerAdapter extends FragmentPagerAdapter {

		private final String[] titles = { getResources().getString(R.string.tab_devices),
				getResources().getString(R.string.tab_local_files) };

		public MainPagerAdapter(FragmentManager fm) {
			super(fm);
		}

		@Override
		public CharSequence getPageTitle(int position) {
			return titles[position];
		}

		@Override
		public int getCount() {
			return titles.length;
		}

		@Override
		public Fragment getItem(int position) {
			return position == 0 ? fragment1 : fragment2;
		}
	}

	/** Leaving a tab ends the local files' select mode. */
	class MainPageChangeListener implements ViewPager.OnPageChangeListener {

		@Override
		public void onPageScrollStateChanged(int state) {
		}

		@Override
		public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
		}

		@Override
		public void onPageSelected(int position) {
			currPageIndex = position;
			fragment2.initSelct();
			setSelectMode(false);
		}
	}

	/**
	 * Saves the camera the phone is connected to when its SSID is not saved yet and the camera
	 * answers GetDeviceInfo with status 0; then message 2 shows it in the device list.
	 */
	class saveDeviceThread extends Thread {

		@Override
		public void run() {
			String ssid = WiFiUtil.getConnectedSSID(MainActivity.this);
			if (ssid == null) {
				return;
			}
			if (ssid.length() > 1 && ssid.startsWith("\"") && ssid.endsWith("\"")) {
				ssid = ssid.substring(1, ssid.length() - 1);
			}
			// Without a Wi-Fi connection the system reports "<unknown ssid>".
			if ("".equals(ssid) || "<unknown ssid>".equals(ssid)) {
				return;
			}
			TableDeviceInfoUtil tableDeviceUtil = new TableDeviceInfoUtil(MainActivity.this);
			ArrayList<DeviceListViewEntity> saved = tableDeviceUtil.query();
			for (int i = 0; i < saved.size(); i++) {
				if (ssid.equals(saved.get(i).getSSID())) {
					return;
				}
			}
			String reply = HttpUtils.submitGetData(HttpUtils.GetDeviceInfo);
			JSONObject json = null;
			try {
				json = JSONObject.parseObject(reply);
			} catch (Exception e) {
				Log.i(TAG, "GetDeviceInfo answer is not JSON: " + reply);
			}
			if (json == null || !json.containsKey("status") || json.getIntValue("status") != 0) {
				return;
			}
			DeviceListViewEntity de = new DeviceListViewEntity();
			de.setDeviceName(ssid);
			de.setSSID(ssid);
			de.setPassWord("");
			tableDeviceUtil.insert(de);
			handler.sendEmptyMessage(2);
		}
	}

	class MainHandler extends Handler {

		@Override
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			switch (msg.what) {
			case 1:
				setSelectMode(false);
				break;
			case 2:
				// The list is refilled in place: the device adapter holds this same list.
				fragment1.dataList.clear();
				fragment1.dataList.addAll(new TableDeviceInfoUtil(MainActivity.this).query());
				if (fragment1.adapter != null) {
					fragment1.nofityData();
				}
				break;
			case 3:
				Log.i(TAG, "device action from the device list");
				break;
			default:
				break;
			}
		}
	}
}
