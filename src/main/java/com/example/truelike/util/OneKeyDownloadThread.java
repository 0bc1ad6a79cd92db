package com.example.truelike.util;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.example.truelike.view.xToast;
import com.zxkj.rorocamtm.R;

import java.io.File;
import java.util.ArrayList;

/**
 * One-key download: fetches every event file on the camera that onekeyfileinfo does not hold yet
 * into FileUtil.LOCKED_FILE_PATH and records it (in both tables). Files already there are not
 * fetched again. showResult: when true, a toast tells how many files came when any did.
 */
public class OneKeyDownloadThread implements Runnable {
	private Context context;
	private boolean showResult;

	public OneKeyDownloadThread(Context context, boolean showResult) {
		this.context = context.getApplicationContext();
		this.showResult = showResult;
	}

	@Override
	public void run() {
		int count = 0;
		DownloadManager1.begin();
		try {
			TableDownloadFileInfoUtil util = new TableDownloadFileInfoUtil(context);
			ArrayList<String> done = util.queryOneKey();
			JSONArray list = cameraFiles("1");
			for (int i = 0; i < list.size(); i++) {
				JSONObject file = list.getJSONObject(i);
				String name = file.getString("name");
				String time = file.getString("time");
				if (done.contains(name + time)) {
					continue;
				}
				if (DownloadManager1.fetch(file.getString("path"), new File(FileUtil.LOCKED_FILE_PATH, name), null)) {
					util.insertOnKeyDownloadFile(name, time, file.getString("size"), name);
					count++;
				} else if (DownloadManager1.shutDownAll) {
					break;
				}
			}
		} finally {
			DownloadManager1.end();
		}
		Log.i("OneKeyDownload", "downloaded " + count);
		if (showResult && count > 0) {
			final String text = context.getResources().getString(R.string.down_onekey_done, count);
			new Handler(Looper.getMainLooper()).post(new Runnable() {
				@Override
				public void run() {
					xToast.makeText(context, text).show();
				}
			});
		}
	}

	/**
	 * The camera's file list of a type ("0" video, "1" event, "2" locked, "3" photo); empty when
	 * the camera does not answer with status 0.
	 */
	public static JSONArray cameraFiles(String type) {
		try {
			JSONObject obj = JSONObject.parseObject(HttpUtils.submitGetData(HttpUtils.getSDFiles + type));
			if (obj != null && obj.getIntValue("status") == 0 && obj.getJSONArray("list") != null) {
				return obj.getJSONArray("list");
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		return new JSONArray();
	}
}
