/*
 * Lists the files on a connected device in four tabbed pages (video, image, locked, preview) and
 * lets the user select everything on the shown page. onCreate starts a background thread. That
 * thread posts message 2 to show a spinner, fetches four JSON listings over HTTP, parses them with
 * formatFileJsonStr and then posts message 1. The handler for message 1 builds the pager adapter,
 * whose getItem creates each fragment once over its list. The checked flag and currPageIndex are
 * shared by the menu and the page listener. The screen closes on a changed Wi-Fi SSID, on socket
 * results 3 or 6, when a launcher comes to the front, or when the screen goes off.
 */
package com.example.truelike.activity;

import android.app.ActionBar;
import android.app.ActivityManager;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.content.res.Resources;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.os.PowerManager;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.view.ViewPager;
import android.util.DisplayMetrics;
import android.util.Log;
import android.util.TypedValue;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.Window;
import android.view.WindowManager;

import com.example.truelike.fragment.DownLoadImageFrag;
import com.example.truelike.fragment.DownLoadLockedFrag;
import com.example.truelike.fragment.DownLoadPreviewFrag;
import com.example.truelike.fragment.DownLoadVideoFrag;
import com.example.truelike.service.SocketService;
import com.example.truelike.util.DownloadManager1;
import com.example.truelike.util.DownloadManager2;
import com.example.truelike.util.DownloadManager3;
import com.example.truelike.util.DownloadManager4;
import com.example.truelike.util.HttpUtils;
import com.example.truelike.util.Utils;
import com.example.truelike.util.WiFiUtil;
import com.example.truelike.view.PagerSlidingTabStrip;
import com.example.truelike.vo.SDCardFileEntity;
import com.zxkj.rorocamtm.R;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import x1.Studio.Xml.ParseXml;

public class DownLoadFileActivity extends FragmentActivity {

	private DisplayMetrics dm;
	private ViewPager pager;
	private PagerSlidingTabStrip tabs;

	/**
	 * The four lists start empty and are replaced by initfileList before message 1 is sent, so
	 * fragments built by getItem receive the fetched lists.
	 */
	private ArrayList<SDCardFileEntity> imageList = new ArrayList<SDCardFileEntity>();
	private ArrayList<SDCardFileEntity> videoList = new ArrayList<SDCardFileEntity>();
	private ArrayList<SDCardFileEntity> lockedList = new ArrayList<SDCardFileEntity>();
	private ArrayList<SDCardFileEntity> eventList = new ArrayList<SDCardFileEntity>();

	/**
	 * Filled lazily by getItem and kept so the menu and page listener can call selectAll and
	 * selectCancer on the same instances the pager shows; each stays null until the pager asks for
	 * its position.
	 */
	private DownLoadVideoFrag videoFragment;
	private DownLoadImageFrag imageFragment;
	private DownLoadLockedFrag lockedFragment;
	private DownLoadPreviewFrag previewFragment;

	private Context context;
	
	/**
	 * Index of the shown page, 0 video to 3 preview, matching the getItem positions; it picks
	 * which fragment the select-all item acts on.
	 */
	public int currPageIndex = 0;

	/**
	 * True while the shown page has everything selected; it picks the select-all icon and is reset
	 * to false when another page is selected.
	 */
	public boolean checked = false;

	/**
	 * Created by message 2 and dismissed by message 1 and by onDestroy.
	 */
	public ProgressDialog dialog;
	private boolean isRecord;
	private String currssid;
	/**
	 * Created on the main thread in onCreate, so messages posted from worker threads are handled
	 * there, where views can be touched.
	 */
	public downLoadHandler handler;
	private SocketReceiver receiver;

	/**
	 * Broadcast action the SocketReceiver listens for; its extras carry "action" and, for
	 * "RcvStr", also "content".
	 */
	private static final String SOCKER_RCV = "com.jia.Socket.ReceiveStr";

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		// The pages are built by getItem from the lists fetched below, so the fragment manager must
		// not restore old pages after a recreation: they would lack their lists and the fields.
		super.onCreate(null);
		context = this;
		getWindow().setSoftInputMode(
				WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);
		ActionBar actionBar = getActionBar();
		Resources res = this.getResources();

		actionBar.setDisplayShowTitleEnabled(true);
		actionBar.setDisplayHomeAsUpEnabled(true);
		actionBar.setDisplayShowHomeEnabled(false);
		actionBar
				.setBackgroundDrawable(res.getDrawable(R.drawable.actionBarColor));

		actionBar.setTitle(context.getResources().getString(
				R.string.file_download));

		setContentView(R.layout.download_activity);
		// The handler must exist before the fetch thread starts, since that thread posts to it at
		// once.
		handler = new downLoadHandler();
		dm = getResources().getDisplayMetrics();
		pager = (ViewPager) findViewById(R.id.pager);
		// With four pages, a limit of 3 keeps every page alive around the current one, so all four
		// fragments get built and none is torn down on swipe.
		pager.setOffscreenPageLimit(3);
		tabs = (PagerSlidingTabStrip) findViewById(R.id.tabs);
		tabs.setOnPageChangeListener(new pageChangeListener());
		// initfileList is used only as a Runnable here. Its run posts message 2 and then message
		// 1, and the handler processes them in that order, so the dialog exists when message 1
		// dismisses it.
		new Thread(new initfileList()).start();
		Intent intent = getIntent();
		// isRecord decides whether leaving starts recording; currssid is compared with the live
		// SSID in onResume.
		isRecord = intent.getBooleanExtra("isRecord", false);
		currssid = intent.getStringExtra("currSSIDddd");
		
		IntentFilter intentFilter = new IntentFilter();
		intentFilter.addAction(SOCKER_RCV);
		receiver = new SocketReceiver();
		// Unregistered in onDestroy.
		this.registerReceiver(receiver, intentFilter);
	}

	/**
	 * The dp and sp values are converted to pixels with the screen metrics; this is called after
	 * setViewPager in message 1.
	 */
	private void setTabsValue() {
		// 设置Tab是自动填充满屏幕的
		tabs.setShouldExpand(true);
		// 设置Tab的分割线是透明的
		tabs.setDividerColor(Color.TRANSPARENT);
		// 设置Tab底部线的高度
		tabs.setUnderlineHeight((int) TypedValue.applyDimension(
				TypedValue.COMPLEX_UNIT_DIP, 1, dm));
		// 设置Tab Indicator的高度
		tabs.setIndicatorHeight((int) TypedValue.applyDimension(
				TypedValue.COMPLEX_UNIT_DIP, 4, dm));
		// 设置Tab标题文字的大小
		tabs.setTextSize((int) TypedValue.applyDimension(
				TypedValue.COMPLEX_UNIT_SP, 16, dm));
		// 设置Tab Indicator的颜色
		tabs.setIndicatorColor(Color.parseColor("#45c01a"));
		// 设置选中Tab文字的颜色
		tabs.setSelectedTextColor(Color.parseColor("#45c01a"));
		// 取消点击Tab时的背景色
		tabs.setTabBackground(0);
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// Inflate the menu; this adds items to the action bar if it is present.
		getMenuInflater().inflate(R.menu.menu_selectall, menu);
		// The icon shows the checked state; updateMenu invalidates the panel, which runs this
		// method again and swaps the icon.
		MenuItem download_selectall = menu.findItem(R.id.download_selectall);
		if (checked) {
			download_selectall
					.setIcon(R.drawable.comm_img_actionbar_checkall_nor);
		} else {
			download_selectall
					.setIcon(R.drawable.comm_img_actionbar_checkall_not_nor);
		}
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// Handle item selection
		int id = item.getItemId();
		switch (id) {
		case android.R.id.home:
			// When isRecord is set, leaving sends the record-start request on a thread, but only
			// if none of the four download managers reports downloading; the screen finishes
			// either way.
			if (isRecord) {
				if (!DownloadManager1.isDownloading
						&& !DownloadManager2.isDownloading
						&& !DownloadManager3.isDownloading
						&& !DownloadManager4.isDownloading) {
					new Thread(new openRecordThread()).start();
				}
			}
			finish();
			break;
		case R.id.download_selectall:
			// Toggles the selection of the fragment at currPageIndex only: if the page is all
			// selected it cancels, otherwise it selects all, then it refreshes the icon.
			if (checked) {
				if (currPageIndex == 0) {
					videoFragment.selectCancer();
				} else if(currPageIndex==1){
					imageFragment.selectCancer();
				} else if(currPageIndex==2){
					lockedFragment.selectCancer();
				} else if(currPageIndex==3){
					previewFragment.selectCancer();
				}
				checked = false;
			} else {
				if (currPageIndex == 0) {
					videoFragment.selectAll();
				} else if(currPageIndex==1){
					imageFragment.selectAll();
				} else if(currPageIndex==2){
					lockedFragment.selectAll();
				} else if(currPageIndex==3){
					previewFragment.selectAll();
				}
				checked = true;
			}
			updateMenu();
			break;
		default:
			return super.onOptionsItemSelected(item);
		}
		// Both handled cases fall through to the superclass result after their own work.
		return super.onOptionsItemSelected(item);
	}

	public void updateMenu() {
		getWindow().invalidatePanelMenu(Window.FEATURE_OPTIONS_PANEL);
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Home and back are reported as handled; other keys get the default handling.
		boolean supRetVal = true;
		switch (keyCode) {
		case KeyEvent.KEYCODE_HOME:
			Utils.reConnectBack(this);
			break;
		case KeyEvent.KEYCODE_BACK:
			// Same rule as the Up button: the record start is sent only when no download manager
			// is busy, then the screen finishes.
			if (isRecord) {
				if (!DownloadManager1.isDownloading
						&& !DownloadManager2.isDownloading
						&& !DownloadManager3.isDownloading
						&& !DownloadManager4.isDownloading) {
					new Thread(new openRecordThread()).start();
				}
			}
			this.finish();
			break;
		default:
			return super.onKeyDown(keyCode, event);
		}
		return supRetVal;
	}

	/**
	 * Builds the four pages from the activity's lists. The titles and the getItem positions share
	 * the order video, image, locked, preview, and getCount comes from the title array, so both
	 * stay at four.
	 */
	public class MyPagerAdapter extends FragmentPagerAdapter {

		private final String[] titles = { context.getResources().getString(
				R.string.video_file), context.getResources().getString(
				R.string.image_file), context.getResources().getString(
				R.string.lock_file), context.getResources().getString(
				R.string.preview) };

		public MyPagerAdapter(FragmentManager fm) {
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
			Fragment fragment = null;
			switch (position) {
			case 0:
				if (videoFragment == null) {
					videoFragment = new DownLoadVideoFrag(videoList);
				}
				fragment = videoFragment;
				break;
			case 1:
				if (imageFragment == null) {
					imageFragment = new DownLoadImageFrag(imageList);
				}
				fragment = imageFragment;
				break;
			case 2:
				if (lockedFragment == null) {
					lockedFragment = new DownLoadLockedFrag(lockedList);
				}
				fragment = lockedFragment;
				break;
			case 3:
				if (previewFragment == null) {
					previewFragment = new DownLoadPreviewFrag(
							eventList);
				}
				fragment = previewFragment;
				break;
			}
			return fragment;
		}

	}

	/**
	 * Turns one listing response into entities. Only a status of 0 yields entries; any other
	 * status gives an empty list. For type "2", entries whose name doesn't end in ".mp4" are
	 * skipped, so the names "a.mp4" and "b.jpg" give one entity. A missing key or malformed JSON
	 * stops the loop and returns the entities parsed so far.
	 */
	public ArrayList<SDCardFileEntity> formatFileJsonStr(String data, String type) {
		ArrayList<SDCardFileEntity> entitylist = new ArrayList<SDCardFileEntity>();
		try {
			JSONObject obj = new JSONObject(data);
			if (obj != null) {
				if (obj.getInt("status") == 0) {
					JSONArray array = obj.getJSONArray("list");
					for (int i = 0; i < array.length(); i++) {
						JSONObject jobj = array.getJSONObject(i);
						if (!"2".equals(type)) {

						} else {
							// video lists only keep .mp4 files
							if (!jobj.getString("name").endsWith(".mp4")) {
								continue;
							}
						}
						SDCardFileEntity entity = new SDCardFileEntity();
						entity.setName(jobj.getString("name"));
						entity.setPath(jobj.getString("path"));
						// The size is read as a long and kept as its decimal string, e.g. 1048576
						// becomes "1048576".
						entity.setSize(String.valueOf(jobj.getLong("size")));
						entity.setType(type);
						entity.setTimecode(jobj.getString("timecode"));
						entity.setTime(jobj.getString("time"));
						entitylist.add(entity);
					}
				}
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}
		return entitylist;

	}

	public void initDialog() {
		dialog = new ProgressDialog(context);
		dialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
		// Back can cancel the spinner, but a touch outside it can't.
		dialog.setCancelable(true);
		dialog.setCanceledOnTouchOutside(false);
	}

	class initfileList extends Thread {

		@Override
		public void run() {
			// Message 2 shows the spinner before the four blocking requests start.
			handler.sendEmptyMessage(2);
			// Each request appends a digit to the listing URL. The responses go to the image,
			// video, locked and preview lists in that order. The image list is parsed as type "1"
			// and the rest as type "2", so only the image list keeps files that aren't .mp4.
			String imageFileStr = HttpUtils.submitGetData(HttpUtils.getSDFiles
					+ "3");
			String videoFileStr = HttpUtils.submitGetData(HttpUtils.getSDFiles
					+ "0");
			String lockFileStr = HttpUtils.submitGetData(HttpUtils.getSDFiles
					+ "2");
			String eventFileStr = HttpUtils.submitGetData(HttpUtils.getSDFiles
					+ "1");
			Log.i("DownLoadFile", "imageFileStr:" + imageFileStr);
			Log.i("DownLoadFile", "videoFileStr:" + videoFileStr);
			Log.i("DownLoadFile", "lockFileStr:" + lockFileStr);
			Log.i("DownLoadFile", "eventFileStr:" + eventFileStr);
			imageList = formatFileJsonStr(imageFileStr, "1");
			videoList = formatFileJsonStr(videoFileStr, "2");
			lockedList = formatFileJsonStr(lockFileStr, "2");
			eventList = formatFileJsonStr(eventFileStr, "2");
			Log.i("DownLoadFile", "imageList:" + imageList.size());
			Log.i("DownLoadFile", "videoList:" + videoList.size());
			Log.i("DownLoadFile", "localList:" + lockedList.size());
			Log.i("DownLoadFile", "videoViewList:" + eventList.size());
			// Message 1 is sent only after all four lists are assigned, so the adapter built by
			// the handler sees the fetched lists.
			Message me = new Message();
			me.what = 1;
			handler.sendMessage(me);
		}

	}

	/**
	 * Sends the record-start request off the main thread, since the HTTP call blocks; its reply is
	 * ignored.
	 */
	class openRecordThread extends Thread {

		@Override
		public void run() {
			HttpUtils.submitGetData(HttpUtils.RecordStart);
		}

	}

	class downLoadHandler extends Handler {
		public downLoadHandler() {
			super();
		}

		public downLoadHandler(Looper loop) {
			super(loop);
		}

		@Override
		public void handleMessage(Message msg) {
			Log.d("downLoadHandler", "handleMessage......:" + msg.what);
			super.handleMessage(msg);
			int what = msg.what;
			switch (what) {
			case 1:
				// Setting the adapter here, not in onCreate, keeps getItem from running before the
				// lists are fetched.
				pager.setAdapter(new MyPagerAdapter(getSupportFragmentManager()));
				tabs.setViewPager(pager);
				// After a recreation the pager goes back to the last shown page without telling the
				// listener.
				currPageIndex = pager.getCurrentItem();
				setTabsValue();
				dialog.dismiss();
				break;
			case 2:
				initDialog();
				dialog.setMessage(context.getResources().getString(
						R.string.getfileinformation));
				dialog.show();
				break;
			}
		}
	}

	class pageChangeListener implements ViewPager.OnPageChangeListener {

		@Override
		public void onPageScrollStateChanged(int state) {
			
		}

		@Override
		public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
			
		}

		@Override
		public void onPageSelected(int position) {
			// Selecting a page clears a select-all made on any other page, so checked describes
			// the shown page; the menu icon is then refreshed.
			currPageIndex = position;
			switch (position) {
			case 0:
				if(checked){
					imageFragment.selectCancer();
					lockedFragment.selectCancer();
					if(previewFragment!=null){
						previewFragment.selectCancer();
					}
					checked = false;
				}
				updateMenu();
				break;
			case 1:
				if(checked){
					videoFragment.selectCancer();
					lockedFragment.selectCancer();
					if(previewFragment!=null){
						previewFragment.selectCancer();
					}
					checked = false;
				}
				updateMenu();
				break;
			case 2:
				if(checked){
					imageFragment.selectCancer();
					videoFragment.selectCancer();
					if(previewFragment!=null){
						previewFragment.selectCancer();
					}
					checked = false;
				}
				updateMenu();
				break;
			case 3:
				if(checked){
					if(imageFragment!=null){
						imageFragment.selectCancer();
					}
					lockedFragment.selectCancer();
					videoFragment.selectCancer();
					checked = false;
				}
				updateMenu();
				break;
			}
			
		}
		
	}

	@Override
	protected void onResume() {
		super.onResume();
		Log.i("info", "DownloadFileActivity onResume");
		String curr = WiFiUtil.getConnectedSSID(this);
		// Finishes if the phone has joined a different network than the one passed in the
		// "currSSIDddd" extra.
		if(!currssid.equals(curr)){
			finish();
		}
	}

	@Override
	protected void onDestroy() {
		Log.i("info", "DownloadFileActivity onDestroy");
		try {
			// Exceptions from unregistering are ignored.
			this.unregisterReceiver(receiver);
		} catch (Exception e1) {
		}
		// Dismissing here keeps the spinner window from outliving the activity.
		if (dialog != null) {
			dialog.dismiss();
		}
		super.onDestroy();
	}
	
	// results 3 and 6 (6: device disconnected) close this screen
	public void doAction(int result) {
		// Result code 11, with "result" set to "AA", is what the caller receives when this screen
		// closes this way.
		if (result == 3 || result == 6) {
			Intent intent = new Intent();
			intent.putExtra("result", "AA");
			setResult(11, intent);
			finish();
		}
	}

	// 判断本APP是否在后台
	@Override
	protected void onStop() {
		super.onStop();
		// When the top task belongs to a launcher, the app has gone to the background: the screen
		// finishes, and unless Utils.connectId is -99999999 it calls WiFiUtil.enadbleNetWork with
		// that id, ignoring any failure.
		if (isHome()) {
			finish();
			if (Utils.connectId != -99999999) {
				try {
					WiFiUtil.enadbleNetWork(this, Utils.connectId);
				} catch (Exception e2) {
				}
			}
		}

		PowerManager pm = (PowerManager) getSystemService(Context.POWER_SERVICE);
		boolean isScreenOn = pm.isScreenOn();
		// Separately, a screen that has turned off sets SocketService.isHidden and also finishes
		// this screen.
		if (!isScreenOn) {
			SocketService.isHidden = true;
			finish();
		}
	}

	/**
	 * Collects the package names of every activity that answers a MAIN intent in the HOME
	 * category, that is, the installed launchers.
	 */
	private List<String> getHomes() {
		List<String> names = new ArrayList<String>();
		PackageManager packageManager = this.getPackageManager();
		Intent intent = new Intent(Intent.ACTION_MAIN);
		intent.addCategory(Intent.CATEGORY_HOME);
		List<ResolveInfo> resolveInfo = packageManager
				.queryIntentActivities(intent,
						PackageManager.MATCH_DEFAULT_ONLY);
		for (ResolveInfo ri : resolveInfo) {
			names.add(ri.activityInfo.packageName);
		}
		return names;
	}

	// 判断当前界面是否是桌面
	public boolean isHome() {
		// getRunningTasks(1) returns the top task. The result is true only when that task's top
		// activity package is one of the launchers, and false when no launchers are found.
		ActivityManager mActivityManager = (ActivityManager) getSystemService(Context.ACTIVITY_SERVICE);
		List<ActivityManager.RunningTaskInfo> rti = mActivityManager.getRunningTasks(1);
		List<String> homes = getHomes();
		if (homes != null && homes.size() > 0) {
			return homes.contains(rti.get(0).topActivity.getPackageName());
		} else {
			return false;
		}
	}

	public class SocketReceiver extends BroadcastReceiver {

		@Override
		public void onReceive(Context context, Intent intent) {
			// Only "RcvStr" and "HeartBeat" are acted on. A received string is parsed by ParseXml
			// into a result code that is passed to doAction. A heartbeat broadcast is treated as a
			// disconnect and passes 6, which closes the screen.
			if (intent.getAction().equals(SOCKER_RCV)) {
				String action = intent.getExtras().getString("action");
				if (action.equals("RcvStr")) {
					String content = intent.getExtras().getString("content");
					Log.i("DownLoadFile", "SocketReceiver:" + content);
					ParseXml parser = new ParseXml();
					int result = parser.readStringXmlOut(content);
					doAction(result);
				} else if (action.equals("HeartBeat")) {
					Log.i("DownLoadFile", "Device disConnect......");
					doAction(6);
				}
			}
		}

	}
}
