/*
 * Fetches every camera setting on a background thread and shows one row per setting. onCreate
 * shows a spinner and starts getSettingThread, whose single message reaches UIHandler on the UI
 * thread, closes the spinner and refills datalist. A tap hands the row's shown value, options and
 * name to SettingOptionsActiviey, and onActivityResult writes the value it returns into the row
 * with that name.
 */
package com.example.truelike.activity;

import android.annotation.SuppressLint;
import android.app.ActionBar;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.SimpleAdapter;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.alibaba.fastjson.parser.Feature;
import com.example.truelike.util.HttpUtils;
import com.example.truelike.util.Utils;
import com.zxkj.rorocamtm.R;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Lists every setting the camera reports with its current value. A tap opens
 * SettingOptionsActiviey for that setting, and the value it sets is shown in the row.
 */
@SuppressLint("HandlerLeak")
public class DeviceHighSetting extends BaseActivity implements AdapterView.OnItemClickListener {
	final int REQUEST_CODE = 1;
	private Context context;
	private ListView listView;
	private SimpleAdapter adapter;
	/**
	 * The SimpleAdapter reads this list object, so it is only cleared and refilled, never
	 * replaced.
	 */
	private List<Map<String, String>> datalist = new ArrayList<Map<String, String>>();
	private ProgressDialog dialog;
	private UIHandler handler;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		context = this;
		getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);
		ActionBar actionBar = getActionBar();
		Resources res = getResources();
		actionBar.setDisplayShowTitleEnabled(true);
		actionBar.setDisplayHomeAsUpEnabled(true);
		actionBar.setDisplayShowHomeEnabled(false);
		actionBar.setBackgroundDrawable(res.getDrawable(R.drawable.actionBarColor));
		actionBar.setTitle(res.getString(R.string.set_title_advanced));
		setContentView(R.layout.graphic_listview);
		listView = (ListView) findViewById(R.id.graphiclistview);
		adapter = new SimpleAdapter(context, datalist, android.R.layout.simple_list_item_2,
				new String[] { "name", "current" }, new int[] { android.R.id.text1, android.R.id.text2 });
		listView.setAdapter(adapter);
		listView.setOnItemClickListener(this);
		// Made on the UI thread and before the thread starts, since getSettingThread sends its
		// message to it.
		handler = new UIHandler();
		dialog = new ProgressDialog(context);
		dialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
		dialog.setCanceledOnTouchOutside(false);
		dialog.setMessage(res.getString(R.string.please_wait));
		dialog.show();
		// The spinner stays until UIHandler runs, which happens on success and failure alike, as
		// the thread always sends its message.
		new Thread(new getSettingThread()).start();
	}

	/** Gsensor values are shown in the locale's language, as the settings page shows them. */
	private String showValue(String name, String value) {
		// Only these two settings are translated, and only for CN or TW; every other value is
		// shown as the camera sent it.
		if ("gsensor_sensitivity".equals(name) || "gsensor_parkmonitor".equals(name)) {
			String country = getResources().getConfiguration().locale.getCountry();
			if (country.equals("CN")) {
				return Utils.getCHProperty(value);
			} else if (country.equals("TW")) {
				return Utils.getTWProperty(value);
			}
		}
		return value;
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
		Map<String, String> row = datalist.get(position);
		Intent intent = new Intent(context, SettingOptionsActiviey.class);
		Bundle bundle = new Bundle();
		// This is the shown text, so for a gsensor setting on a CN or TW phone it is the
		// translated value, not the camera's.
		bundle.putString("fenbianlv", row.get("current"));
		bundle.putString("optionsStr", row.get("options"));
		bundle.putString("settingType", row.get("name"));
		intent.putExtras(bundle);
		startActivityForResult(intent, REQUEST_CODE);
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Only result 333 with data carries a new value; back or any other result leaves the rows
		// unchanged.
		if (requestCode != REQUEST_CODE || resultCode != 333 || data == null) {
			return;
		}
		String settingType = data.getStringExtra("settingType");
		String settingValue = data.getStringExtra("settingValue");
		if (settingValue == null || "".equals(settingValue)) {
			return;
		}
		for (Map<String, String> row : datalist) {
			// Names are the reply's keys, so at most one row matches; the value goes in as
			// returned, without showValue.
			if (row.get("name").equals(settingType)) {
				row.put("current", settingValue);
			}
		}
		adapter.notifyDataSetChanged();
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		if (item.getItemId() == android.R.id.home) {
			finish();
		}
		return super.onOptionsItemSelected(item);
	}

	class UIHandler extends Handler {
		@Override
		public void handleMessage(Message msg) {
			dialog.dismiss();
			JSONObject settings = (JSONObject) msg.obj;
			// A failed request or a non-zero status leaves msg.obj null, and the list keeps what
			// it showed.
			if (settings == null) {
				return;
			}
			datalist.clear();
			for (String name : settings.keySet()) {
				// Each setting must be an object with a current value and an options array; a
				// setting without an options array throws at toJSONString.
				JSONObject setting = settings.getJSONObject(name);
				Map<String, String> row = new HashMap<String, String>();
				row.put("name", name);
				row.put("current", showValue(name, setting.getString("current")));
				row.put("options", setting.getJSONArray("options").toJSONString());
				datalist.add(row);
			}
			adapter.notifyDataSetChanged();
		}
	}

	class getSettingThread extends Thread {
		@Override
		public void run() {
			String settingReply = HttpUtils.submitGetData(HttpUtils.GetAllSetting);
			// The message is taken before parsing so it is sent even when the reply is not JSON,
			// with obj left null.
			Message msg = handler.obtainMessage(1);
			try {
				// Ordered, so the rows keep the camera's order.
				JSONObject obj = JSON.parseObject(settingReply, Feature.OrderedField);
				if (obj != null && obj.getIntValue("status") == 0) {
					msg.obj = obj.getJSONObject("settings");
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
			handler.sendMessage(msg);
		}
	}
}
