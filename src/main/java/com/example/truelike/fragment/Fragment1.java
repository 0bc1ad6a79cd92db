/*
 * Lists the known camera devices held in dataList in a pull-to-refresh list and runs the steps
 * before opening a device's player, settings or file pages. Steps that wait or talk to the camera
 * run on background threads, which report back by sending numbered messages to Frag1Handler. That
 * handler was made on the main thread in onCreateView, so its switch does all dialog and activity
 * work there. A settings or file request first asks the camera for its record status (message 5),
 * stops recording when the status is 0 (message 6), and only then starts the page.
 */
package com.example.truelike.fragment;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.wifi.ScanResult;
import android.net.wifi.WifiManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.support.v4.app.Fragment;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.alibaba.fastjson.JSONObject;
import com.example.truelike.activity.DeviceSettingActivity;
import com.example.truelike.activity.DownLoadFileActivity;
import com.example.truelike.activity.PlayerActivityHD;
import com.example.truelike.adapter.DeviceListAdapter;
import com.example.truelike.util.HttpUtils;
import com.example.truelike.util.WiFiUtil;
import com.example.truelike.view.AutoListView;
import com.example.truelike.view.xToast;
import com.example.truelike.vo.DeviceListViewEntity;
import com.zxkj.rorocamtm.R;

import java.util.ArrayList;
import java.util.List;

public class Fragment1 extends Fragment implements  AutoListView.OnRefreshListener{

	public ArrayList<DeviceListViewEntity> dataList = new ArrayList<DeviceListViewEntity>();
	public AutoListView listview;
	/**
	 * Runs on the thread that creates it, the main thread in onCreateView; every background thread
	 * below posts to it, so it is null until the view exists.
	 */
	public Frag1Handler handler;
	public View view;
	/**
	 * Replaced by each initDialog call; messages 4, 5, 6, 8 and 10 dismiss whichever dialog was
	 * made last, so an earlier initDialog call must have created one.
	 */
	public ProgressDialog connect_Dialog;
	public Context context;
	/**
	 * Set only by the one-argument constructor; message 3 posts to it, so that message needs the
	 * fragment to have been built with a handler.
	 */
	private Handler mainActivityHandler;
	public DeviceListAdapter adapter;
	private RelativeLayout emptyLayout;
	public static String ingConnectSSID;
	
	final int REQUEST_CODE = 1; // 发起的请求的标识
	final int RESULT_CODE = 10439581; // 返回的结果的标识

	public Fragment1() {
	}
	
	public Fragment1(Handler handler) {
		super();
		mainActivityHandler = handler;
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

		view = inflater.inflate(R.layout.device_listview, container, false);
		listview = (AutoListView) view.findViewById(R.id.devicelistview);
		emptyLayout=(RelativeLayout)view.findViewById(R.id.emptyLayout);
		context = view.getContext();
		// Created before the adapter because the adapter is given this handler.
		handler = new Frag1Handler();
		adapter = new DeviceListAdapter(this, dataList,handler);
		listview.setAdapter(adapter);
		// Loading more at the list's end is off, so pull-to-refresh is the only list gesture
		// handled here.
		listview.setLoadEnable(false);
		listview.setOnRefreshListener(this);
		return view;
	}
	
	@Override
	 public void onResume() {
	     super.onResume();
	     // Same switch as nofityData: a non-empty dataList shows the list, and an empty one shows
	     // emptyLayout in its place.
	     if(dataList.size()>0){
	    	 listview.setVisibility(View.VISIBLE);
		     emptyLayout.setVisibility(View.GONE);
	     }else{
	    	 emptyLayout.setVisibility(View.VISIBLE); 
	    	 listview.setVisibility(View.GONE);
	     }
	}
	

	// 通知数据变化并切换列表与空布局
	public void nofityData() {

		// Redraws the rows and repeats the list/empty switch, so call it on the main thread after
		// changing dataList.
		adapter.notifyDataSetChanged();
		
		if(dataList.size()>0){
			listview.setVisibility(View.VISIBLE);
			emptyLayout.setVisibility(View.GONE);
		}else{
			emptyLayout.setVisibility(View.VISIBLE); 
			listview.setVisibility(View.GONE);
		}

	}

	// 刷新设备列表
	public void refreshDeivceList() {
		// Marks a device online exactly when its SSID is among the scan results. startScan only
		// requests a new scan, so getScanResults returns whatever results the system already
		// holds. Example: results A and B, devices A and C, gives A online and C offline.
		WifiManager wifi = (WifiManager) context.getSystemService(Context.WIFI_SERVICE);
		ArrayList<String> ssidlist = new ArrayList<String>();
		wifi.startScan();
		List<ScanResult> listScan = wifi.getScanResults();
		for (int i = 0; i < listScan.size(); i++) {
			String ssid = listScan.get(i).SSID;
			ssidlist.add(ssid);
		}
		
		for (int i = 0; i < dataList.size(); i++) {
			DeviceListViewEntity dve = dataList.get(i);
			String ssid = dve.getSSID();
			if (ssidlist.contains(ssid)) {
				dve.setOnline(true);
			} else {
				dve.setOnline(false);
			}
		}
		// Only the online flags change here, so the list/empty switch is not rerun.
		adapter.notifyDataSetChanged();

	}

	/**
	 * Closes the spinner one second after start by posting message 8; an interrupted sleep is
	 * printed and the message is still sent.
	 */
	class watingThread extends Thread {

		public void run() {
			try {
				sleep(1000);
			} catch (InterruptedException e) {
				e.printStackTrace();
			}
			Fragment1.this.handler.sendEmptyMessage(8);
		}
	}

	/**
	 * Builds a fresh spinner and stores it in connect_Dialog; callers set its text and decide
	 * whether to show it. Back presses and outside touches cannot cancel it, so only the negative
	 * button or a later message closes it.
	 */
	public void initDialog() {
		connect_Dialog = new ProgressDialog(context);
		connect_Dialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
		connect_Dialog.setCancelable(false);
		connect_Dialog.setCanceledOnTouchOutside(false);
		connect_Dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
			public void onDismiss(DialogInterface dialog) {

			}
		});
		connect_Dialog.setOnCancelListener(new DialogInterface.OnCancelListener() {

			@Override
			public void onCancel(DialogInterface dialog) {

			}
		});

		connect_Dialog.setButton(DialogInterface.BUTTON_NEGATIVE, context.getResources().getString(R.string.cancer),
				new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						dialog.dismiss();
					}
				});

	}
	

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		Log.i("dddd", "onActivityResult  requestCode=" + requestCode + ",resultCode=" + resultCode);

	}

	@Override
	public void onRefresh() {
		// Every device is shown offline at once; loadData then waits and message 9 rescans and
		// sets the real states.
		for(int i=0;i<dataList.size();i++){
			DeviceListViewEntity dve = dataList.get(i);
			dve.setOnline(false);
		}
		
		adapter.notifyDataSetChanged();
		
		loadData(9);
	}

	/**
	 * Posts the given code to handler after a 1600 ms pause on a new thread, so the handler runs
	 * it on the main thread; an interrupt only cuts the pause short.
	 */
	private void loadData(final int what) {
		new Thread(new Runnable() {
			@Override
			public void run() {
				try {
					Thread.sleep(1600);
				} catch (InterruptedException e) {
					e.printStackTrace();
				}
				Message msg = handler.obtainMessage();
				msg.what = what;
				handler.sendMessage(msg);
			}
		}).start();
	}

	/**
	 * Sends the stop-recording request, ignores its reply, and reports message 6 with the
	 * operation type in arg1 and the list index in arg2.
	 */
	class closeRecordThread extends Thread {
		private int type;
		private int index;

		public closeRecordThread(int type, int index) {
			this.type = type;
			this.index = index;
		}

		public void run() {

			HttpUtils.submitGetData(HttpUtils.RecordStop);
			Message me = new Message();
			me.what = 6;
			me.arg1 = type;
			me.arg2 = index;
			Fragment1.this.handler.sendMessage(me);

		}
	}

	/**
	 * Asks the camera for its record status and reports message 5 with that status in arg1.
	 */
	class getRecodStatuThread extends Thread {

		private int type;
		private int index;

		public getRecodStatuThread(int type, int index) {
			this.type = type;
			this.index = index;
		}

		public void run() {

			String reply = HttpUtils.submitGetData(HttpUtils.GetRecordStatus);
			JSONObject json =JSONObject.parseObject(reply);
			// An empty reply (no answer from the camera) gives -1.
			int v = json == null ? -1 : json.getIntValue("value");
			Message msg = new Message();
			msg.what = 5;
			msg.arg1 = v;
			// type and index travel in the Bundle because arg1 already holds the status.
			Bundle bd = new Bundle();
			bd.putInt("type", type);
			bd.putInt("index", index);
			msg.setData(bd);
			Fragment1.this.handler.sendMessage(msg);

		}

	}

	class Frag1Handler extends Handler {
		public Frag1Handler() {
			super();
		}

		public Frag1Handler(Looper looper) {
			super(looper);
		}

		@Override
		public void handleMessage(Message msg) {
			Log.d("Device", "handleMessage......:" + msg.what);

			super.handleMessage(msg);

			switch (msg.what) {
			// Message 1 only shows the network spinner.
			case 1:
				initDialog();
				connect_Dialog.setMessage(context.getResources().getString(R.string.init_network_ing));
				connect_Dialog.show();
				break;

			case 2:
				// Type 1 opens the player with no status check. Types 2 (settings for the row in
				// arg2) and 3 (files) show the spinner and ask for the record status first.
				int type = msg.arg1;
				if (type == 1) {

					validataWifi();

				} else if (type == 2) {

					initDialog();
					connect_Dialog.setMessage(context.getResources().getString(R.string.init_network_ing));
					connect_Dialog.show();
					int index = msg.arg2;
					new Thread(new getRecodStatuThread(2, index)).start();

				} else if (type == 3) {

					initDialog();
					connect_Dialog.setMessage(context.getResources().getString(R.string.init_network_ing));
					connect_Dialog.show();
					new Thread(new getRecodStatuThread(3, 0)).start();
				}

				break;
			case 3:
				// Same actions as message 2, but without showing a dialog, and after telling the
				// main activity with message 3. Type 1 does nothing more. The dialog is made, not
				// shown, as messages 5 and 6 dismiss it.
				int type_ = msg.arg1;
				initDialog();
				mainActivityHandler.sendEmptyMessage(3);
				if (type_ == 1) {

				} else if (type_ == 2) {
					int ind = msg.arg2;
					new Thread(new getRecodStatuThread(2, ind)).start();

				} else if (type_ == 3) {

					new Thread(new getRecodStatuThread(3, 0)).start();
				}
				break;
			case 4:
				// Failure path: closes the spinner, shows a toast and offers the Wi-Fi settings
				// dialog.
				connect_Dialog.dismiss();
				xToast.makeText(context, context.getResources().getString(R.string.wifi_init_fail)).show();
				showSettingWiFiDialog();

				break;
			case 5:
				// A status of 0 sends RecordStop first and reaches the page through message 6. For
				// type 3 a negative status (or no answer) opens nothing and closes the dialog.
				int recordStatus = msg.arg1;
				Bundle bd = msg.getData();
				int operationType = bd.getInt("type");
				int Itemindex = bd.getInt("index");
				// Example: type 2 with status 0 stops recording and ends in message 6. Any other
				// status, including -1, opens settings at once for dataList row Itemindex, which
				// must still be in range.
				if (operationType == 3) {
					if (recordStatus == 0) {
						new Thread(new closeRecordThread(3, 0)).start();
					} else if (recordStatus > 0) {
						connect_Dialog.dismiss();
						Intent intent = new Intent(context, DownLoadFileActivity.class);
						String ssid = WiFiUtil.getConnectedSSID(context);
						intent.putExtra("currSSIDddd", ssid);
						context.startActivity(intent);

					} else {
						connect_Dialog.dismiss();
					}

				} else if (operationType == 2) {
					if (recordStatus == 0) {
						new Thread(new closeRecordThread(2, Itemindex)).start();
					} else {
						connect_Dialog.dismiss();
						DeviceListViewEntity en = dataList.get(Itemindex);
						Intent intent = new Intent(context, DeviceSettingActivity.class);
						Bundle bundle = new Bundle();
						bundle.putString("divicename", en.getDeviceName());
						intent.putExtras(bundle);
						context.startActivity(intent);
					}

				}

				break;
			case 6:
				// 停止录像后进入对应页面

				int optype = msg.arg1;
				int index = msg.arg2;

				// Both paths reach here only after the stop request, so the target page gets
				// isRecord as true; the spinner closes before either page starts.
				connect_Dialog.dismiss();

				if (optype == 3) {

					Intent intent = new Intent(context, DownLoadFileActivity.class);
					intent.putExtra("isRecord", true);
					String ssid = WiFiUtil.getConnectedSSID(context);
					intent.putExtra("currSSIDddd", ssid);
					context.startActivity(intent);

				} else if (optype == 2) {
					// The index came from the original request, so it must still name a dataList
					// row.
					DeviceListViewEntity en = dataList.get(index);
					Intent intent = new Intent(context, DeviceSettingActivity.class);
					Bundle bundle = new Bundle();
					bundle.putString("divicename", en.getDeviceName());
					intent.putExtras(bundle);
					intent.putExtra("isRecord", true);
					context.startActivity(intent);
				}
				break;

			case 7:
				initDialog();
				connect_Dialog.setMessage(context.getResources().getString(R.string.refresh_ing));
				connect_Dialog.show();
				break;
			case 8:
				// Posted by watingThread; it dismisses the dialog from the last initDialog call.
				connect_Dialog.dismiss();
				break;

			case 9:
				// Second half of onRefresh: sets the real online states, ends the pull animation
				// and shows a toast.
				refreshDeivceList();
                listview.onRefreshComplete();
				xToast.makeText(context, context.getResources().getString(R.string.Refreshed)).show();
                
				break;
			case 10:
				connect_Dialog.setMessage(context.getResources().getString(R.string.connect_success));
				connect_Dialog.dismiss();
				// Uses the fragment's own startActivity, where the other cases start through
				// context.
				Intent intent = new Intent(view.getContext(), PlayerActivityHD.class);
				startActivity(intent);
				break;
			case 11:
				Intent playerIntent = new Intent(view.getContext(), PlayerActivityHD.class);
				startActivity(playerIntent);
				break;
			case 12:
				xToast.makeText(context, context.getResources().getString(R.string.please_settingWiFi)).show();
				break;

			default:
				break;
			}

		}

	}

	/**
	 * Runs no check: it posts message 11 from a new thread, so the player opens on a later pass of
	 * the handler.
	 */
	private void validataWifi() {

		new Thread(new Runnable() {
			@Override
			public void run() {
				handler.sendEmptyMessage(11);
			}
		}).start();

	}

	public void showSettingWiFiDialog() {
		View view = LayoutInflater.from(Fragment1.this.context).inflate(R.layout.notice_dialog, null);
		TextView t1 = (TextView) view.findViewById(R.id.dialog_title1);
		t1.setText(context.getResources().getString(R.string.wificonnectToSetting));

		// The positive button carries the cancel label and only closes the dialog; the negative
		// one carries the confirm label and opens the system Wi-Fi settings screen by its action
		// string.
		new AlertDialog.Builder(Fragment1.this.context).setTitle(null).setView(view)
				.setPositiveButton(context.getResources().getString(R.string.cancer), new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int whichButton) {

					}
				}).setNegativeButton(context.getResources().getString(R.string.confirm), new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int whichButton) {
						Intent wifiSettingsIntent = new Intent("android.settings.WIFI_SETTINGS");
						Fragment1.this.context.startActivity(wifiSettingsIntent);
					}
				}).show();

	}
}
