/*
 * Registers SocketReceiver for one broadcast action when a screen is created and drops it when the
 * screen is destroyed, so notices reach doAction for the screen's whole life, in front or not;
 * subclasses override doAction and can check isShow to tell. onkeyPictureThread, run off the UI
 * thread, picks one photo from the camera's list and fetches it between DownloadManager1.begin and
 * end.
 */
package com.example.truelike.activity;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.util.Log;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.example.truelike.util.DownloadManager1;
import com.example.truelike.util.FileUtil;
import com.example.truelike.util.OneKeyDownloadThread;
import com.example.truelike.util.TableDownloadFileInfoUtil;

import java.io.File;
import java.util.ArrayList;

import x1.Studio.Xml.ParseXml;

/**
 * Screens that act on the camera's notices: each notice is parsed to its result code and handed
 * to doAction, a lost connection (HeartBeat) as 6. isShow is true while the screen is in front.
 */
public class BaseActivity extends Activity {

	private static final String SOCKER_RCV = "com.jia.Socket.ReceiveStr";

	public boolean isShow = false;
	private SocketReceiver receiver;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		IntentFilter intentFilter = new IntentFilter();
		intentFilter.addAction(SOCKER_RCV);
		receiver = new SocketReceiver();
		this.registerReceiver(receiver, intentFilter);
	}

	@Override
	protected void onResume() {
		super.onResume();
		isShow = true;
	}

	@Override
	protected void onPause() {
		isShow = false;
		super.onPause();
	}

	@Override
	protected void onDestroy() {
		try {
			// unregisterReceiver throws when the receiver was never registered, for example when
			// onCreate stopped before registering; the catch lets onDestroy still reach super.
			this.unregisterReceiver(receiver);
		} catch (Exception e) {
		}
		super.onDestroy();
	}

	/**
	 * Does nothing here; it receives every parsed code, whether or not the screen is shown.
	 */
	public void doAction(int result) {
	}

	public class SocketReceiver extends BroadcastReceiver {

		@Override
		public void onReceive(Context context, Intent intent) {
			if (intent.getAction().equals(SOCKER_RCV)) {
				String action = intent.getExtras().getString("action");
				if ("RcvStr".equals(action)) {
					String content = intent.getExtras().getString("content");
					Log.i("BaseActivity", "SocketReceiver:" + content);
					int result = new ParseXml().readStringXmlOut(content);
					doAction(result);
				} else if ("HeartBeat".equals(action)) {
					doAction(6);
				}
			}
		}
	}

	/**
	 * Downloads the camera's newest photo (by time) that is not downloaded yet into
	 * FileUtil.IMAGE_FILE_PATH and records it.
	 */
	public class onkeyPictureThread extends Thread {

		@Override
		public void run() {
			TableDownloadFileInfoUtil util = new TableDownloadFileInfoUtil(BaseActivity.this);
			ArrayList<String> done = util.query();
			JSONArray list = OneKeyDownloadThread.cameraFiles("3");
			JSONObject newest = null;
			for (int i = 0; i < list.size(); i++) {
				JSONObject file = list.getJSONObject(i);
				String time = file.getString("time");
				// A photo counts as done only when its name and time together are in the table, so
				// a file of the same name with a new time is taken again.
				if (done.contains(file.getString("name") + time)) {
					continue;
				}
				// Times compare as strings, so the newest is found only when every time uses one
				// fixed-width format with the largest unit first.
				if (newest == null || time.compareTo(newest.getString("time")) > 0) {
					newest = file;
				}
			}
			if (newest == null) {
				return;
			}
			String name = newest.getString("name");
			DownloadManager1.begin();
			try {
				if (DownloadManager1.fetch(newest.getString("path"), new File(FileUtil.IMAGE_FILE_PATH, name), null)) {
					util.insert(name, newest.getString("time"), newest.getString("size"), name);
				}
			} finally {
				// end runs even when fetch throws, so every begin is paired with an end.
				DownloadManager1.end();
			}
		}
	}
}
