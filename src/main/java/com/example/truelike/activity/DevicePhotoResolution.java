/*
 * Shows the photo-resolution choices, marks the one the caller passed in, and when a row is tapped
 * moves the mark to it and closes the screen from a background thread. onCreate reads the current
 * value from the intent, and initDataList sets the selection flags on the shared list held in
 * Commend. The adapter is then built over that same list, so it draws those flags. A tap updates
 * the flags, refreshes the adapter and starts updateStatus, whose run calls ParseXml, logs the
 * number returned and finishes the activity.
 */
package com.example.truelike.activity;

import android.app.ActionBar;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.os.Bundle;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.ListView;

import com.example.truelike.adapter.GraphicListAdapter;
import com.example.truelike.util.Commend;
import com.example.truelike.vo.GraphicItem;
import com.zxkj.rorocamtm.R;

import java.util.List;

import x1.Studio.Xml.ParseXml;

public class DevicePhotoResolution extends BaseActivity implements AdapterView.OnItemClickListener{
	private Context context;
	private List<GraphicItem> datalist;
	private ListView listView;
	private GraphicListAdapter adapter;
	private String currItemStr;
	
	/**
	 * The intent must carry a "fenbianlv" string extra, because initDataList calls equals on it
	 * and throws if it is missing.
	 */
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		context=this;
		this.getWindow().setSoftInputMode(
				WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);
		
		ActionBar actionBar = this.getActionBar();
		Resources res = this.getResources();
		actionBar.setDisplayShowTitleEnabled(true);
		actionBar.setDisplayHomeAsUpEnabled(true);
		actionBar.setDisplayShowHomeEnabled(false);
		actionBar.setBackgroundDrawable(res.getDrawable(R.drawable.actionBarColor));
		actionBar.setTitle(context.getResources().getString(R.string.paizhao_fenbianlv));
		setContentView(R.layout.graphic_listview);
		Intent intent=getIntent();
		currItemStr=intent.getExtras().getString("fenbianlv");
		// initDataList runs before the adapter is built, so the first drawing already shows the
		// marked row.
		initDataList();
		listView=(ListView)findViewById(R.id.graphiclistview);
		adapter=new GraphicListAdapter(context, datalist);
		listView.setAdapter(adapter);
		listView.setOnItemClickListener(this);
	}
	
	/**
	 * 初始化数据列表
	 */
	public void initDataList(){
		
		// The static list is used by reference, not copied, so the flags set here stay on its
		// items for any later screen that reads the same list.
		datalist=Commend.photoResolutiondataList;
		for(int i=0;i<datalist.size();i++){
			GraphicItem item=datalist.get(i);
			// Every item whose name matches is marked, and every other flag is cleared.
			item.setSelect(currItemStr.equals(item.getName()));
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
			case android.R.id.home:
				this.finish();
				return super.onOptionsItemSelected(item);
			default:
				return super.onOptionsItemSelected(item);
		}
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position,
			long id) {
		// All flags are cleared before the tapped row is set, which leaves exactly one row marked
		// even if several names matched at start.
		for(int i=0;i<datalist.size();i++){
			datalist.get(i).setSelect(false);
		}
		datalist.get(position).setSelect(true);
		adapter.notifyDataSetChanged();
		// updateStatus is passed as the Runnable of a plain Thread, so its run executes once on
		// that worker, off the UI thread.
		Thread thread=new Thread(new updateStatus(position));
		thread.start();
		
		
	}
	
	class updateStatus extends Thread{
		int position;
		public updateStatus(int position){
			this.position=position;
		}
		
		@Override
		public void run() {
			String url = "";
			ParseXml parse = new ParseXml();
			int value = parse.readStringXmlOut(url);
			Log.i("info", "ddd:" + value);
			((Activity) context).finish();
		}
		
	}
	
	@Override
	protected void onDestroy() {
		super.onDestroy();
	}
}
