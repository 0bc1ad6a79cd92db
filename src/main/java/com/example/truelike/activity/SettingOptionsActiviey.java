/*
 * Lists the choices for one device setting and sends the one the user picks. The Intent supplies
 * the current value, the choices as a JSON array, and the setting type, which also picks the
 * action bar title. For the two gsensor types, names are shown translated for CN or TW locales and
 * turned back into English before sending. A tap updates the checked row, then a worker thread
 * makes the HTTP GET, returns result code 333 with the type and, when the reply's status is 0, the
 * chosen name, and finishes.
 */
package com.example.truelike.activity;

import android.app.ActionBar;
import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.ListView;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.example.truelike.adapter.GraphicListAdapter;
import com.example.truelike.util.HttpUtils;
import com.example.truelike.util.Utils;
import com.example.truelike.vo.GraphicItem;
import com.zxkj.rorocamtm.R;

import java.util.ArrayList;
import java.util.List;

public class SettingOptionsActiviey extends BaseActivity implements AdapterView.OnItemClickListener {

	private Context context;
	private ListView listView;
	private GraphicListAdapter adapter;
	/**
	 * One row per option, its id being the index; rows are flagged selected in place.
	 */
	private List<GraphicItem> datalist;
	private String currItemStr;
	private String optionsStr;
	private String settingType;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		context = this;
		getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);  
		ActionBar ab = getActionBar();  
		Resources resource = getResources();  
		ab.setDisplayShowTitleEnabled(true);  
		ab.setDisplayHomeAsUpEnabled(true);  
		ab.setDisplayShowHomeEnabled(false);  
		ab.setBackgroundDrawable(resource.getDrawable(R.drawable.actionBarColor));
		// The default title is the photo resolution one; the settingType chain below replaces it
		// for four known types.
		ab.setTitle(context.getResources().getString(R.string.paizhao_fenbianlv));
		setContentView(R.layout.graphic_listview);
		Intent intent = getIntent();
		Bundle bundle = intent.getExtras();
		currItemStr = bundle.getString("fenbianlv");
		optionsStr = bundle.getString("optionsStr");
		settingType = bundle.getString("settingType");
		if("video_resolution".equals(settingType)){
			ab.setTitle(context.getResources().getString(R.string.luxiang_fenbianlv));
		}else if("looping_video".equals(settingType)){
			ab.setTitle(context.getResources().getString(R.string.xunhuanluying));
		}else if("gsensor_sensitivity".equals(settingType)){
			ab.setTitle(context.getResources().getString(R.string.setting_gsensor));
		}else if("gsensor_parkmonitor".equals(settingType)){
			ab.setTitle(context.getResources().getString(R.string.setting_stopcar));
		}
		initDataList();
		listView = (ListView) findViewById(R.id.graphiclistview);
		adapter = new GraphicListAdapter(context, datalist);
		listView.setAdapter(adapter);
		listView.setOnItemClickListener(this);
	}
	
	public void initDataList(){
		datalist = new ArrayList<GraphicItem>();
		// Each element is cast to String, so optionsStr must be a JSON array of strings.
		Object[] optionArray = JSONArray.parseArray(optionsStr).toArray();
		for(int i=0;i<optionArray.length;i++){
			String option = (String) optionArray[i];
			if("gsensor_sensitivity".equals(settingType) || 
					"gsensor_parkmonitor".equals(settingType)){//Gsensor灵敏度设置根据语言转换
				if(getResources().getConfiguration().locale.getCountry().equals("CN")){
					option = Utils.getCHProperty(option);
					}else if(getResources().getConfiguration().locale.getCountry().equals("TW")){
						option = Utils.getTWProperty(option);
					}
			}
			GraphicItem gi = new GraphicItem(String.valueOf(i), option, false);
			datalist.add(gi);
		}
		// The current value is compared with the displayed, possibly translated, name: for options
		// ["A","B"] and current "B", row "1" is checked. Every equal name is checked.
		for(int i=0;i<datalist.size();i++){
			GraphicItem gi = datalist.get(i);
			if(currItemStr.equals(gi.getName())){
				gi.setSelect(true);
			}
		}
		
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		int id = item.getItemId();
		switch (id) {
		// The up arrow closes the screen without setting a result.
		case android.R.id.home:
			finish();
			return super.onOptionsItemSelected(item);
		}
		return super.onOptionsItemSelected(item);
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position,
			long id) {
		// Clears every row first so only the tapped one ends up checked, and redraws before the
		// request starts.
		for(int i=0;i<datalist.size();i++){
			datalist.get(i).setSelect(false);
		}
		datalist.get(position).setSelect(true);
		adapter.notifyDataSetChanged();
		// updateStatus extends Thread, but only its run is used, wrapped in a new Thread, so the
		// network call stays off the UI thread.
		new Thread(new updateStatus(position)).start();
	}

	class updateStatus extends Thread{
		int position;
		public updateStatus(int position){
			this.position = position;
		}
		@Override
		public void run() {
			String settingValue;
			settingValue = datalist.get(position).getName();
			if("gsensor_sensitivity".equals(settingType) || "gsensor_parkmonitor".equals(settingType)){//Gsensor灵敏度设置设置为英文
				settingValue = Utils.getENProperty(settingValue);
			}
			// The URL template has its **Params** and **Value** placeholders replaced with the
			// type and value.
			String url = HttpUtils.Setsetting.replace("**Params**", settingType).replace("**Value**", settingValue);
			String reply = HttpUtils.submitGetData(url);
			Intent intent = new Intent();
			intent.putExtra("settingType", settingType);
			// A reply that is not JSON, or a non-zero status, leaves out settingValue; the caller
			// still gets code 333 with settingType.
			try {
				JSONObject parse = JSONObject.parseObject(reply);
				int status = parse.getIntValue("status");
				if (status == 0) {
					// The displayed name, not the English one sent, goes back to the caller.
					intent.putExtra("settingValue", datalist.get(position).getName());
				}
			} catch (Exception e) {
			}
			setResult(333, intent);
			finish();
		}
	}
	

	@Override
	protected void onDestroy() {
		super.onDestroy();
	}
}
