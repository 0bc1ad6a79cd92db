/*
 * Shows the language list for the phone's country with the current language flagged, and on a tap
 * moves the flag, sends the tapped item's id to the camera on a background thread and closes.
 * initDataList must run before the adapter is made, since it chooses the list object the adapter
 * shows.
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

import com.example.truelike.adapter.GraphicListAdapter;
import com.example.truelike.util.Commend;
import com.example.truelike.util.HttpUtils;
import com.example.truelike.vo.GraphicItem;
import com.zxkj.rorocamtm.R;

import java.util.List;

/**
 * Lets the user pick the camera's language. The current choice comes in the "fenbianlv" extra as
 * the shown name; a tap sends the item's id as the "language" setting and closes the screen.
 */
public class DeviceLanguage extends BaseActivity implements AdapterView.OnItemClickListener {
	private Context context;
	/**
	 * Points at one of Commend's own lists, not a copy, so setSelect marks that list.
	 */
	private List<GraphicItem> datalist;
	private ListView listView;
	private GraphicListAdapter adapter;
	private String currItemStr;

	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		context = this;
		this.getWindow().setSoftInputMode(
				WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);

		ActionBar actionBar = this.getActionBar();
		Resources res = this.getResources();
		actionBar.setDisplayShowTitleEnabled(true);
		actionBar.setDisplayHomeAsUpEnabled(true);
		actionBar.setDisplayShowHomeEnabled(false);
		actionBar.setBackgroundDrawable(res.getDrawable(R.drawable.actionBarColor));
		actionBar.setTitle(context.getResources().getString(R.string.set_title_language));
		setContentView(R.layout.graphic_listview);
		Intent intent = getIntent();
		// The screen must be started with extras; getExtras returns null without them and this
		// line would throw.
		currItemStr = intent.getExtras().getString("fenbianlv");
		initDataList();
		listView = (ListView) findViewById(R.id.graphiclistview);
		adapter = new GraphicListAdapter(context, datalist);
		listView.setAdapter(adapter);
		listView.setOnItemClickListener(this);
	}

	public void initDataList() {
		// Fresh lists, so no flag from an earlier visit stays set.
		Commend.init();
		String country = getResources().getConfiguration().locale.getCountry();
		if (country.equals("CN"))
			datalist = Commend.Language_cn;
		else if (country.equals("TW"))
			datalist = Commend.Language_tw;
		else
			datalist = Commend.Language;
		for (int i = 0; i < datalist.size(); i++) {
			GraphicItem item = datalist.get(i);
			// Matched by shown name, so the extra must be in the same language as the chosen list;
			// with no match nothing is flagged.
			if (item.getName().equals(currItemStr)) {
				item.setSelect(true);
			}
		}
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
		case android.R.id.home:
			this.finish();
			return super.onOptionsItemSelected(item);
		default:
			return super.onOptionsItemSelected(item);
		}
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
		// Clears every flag first, so only the tapped item stays flagged.
		for (int i = 0; i < datalist.size(); i++) {
			datalist.get(i).setSelect(false);
		}
		datalist.get(position).setSelect(true);
		adapter.notifyDataSetChanged();
		// The camera gets the item's id, not its shown name.
		new Thread(new updateStatus(datalist.get(position).getId())).start();
	}

	class updateStatus extends Thread {
		String value;

		public updateStatus(String value) {
			this.value = value;
		}

		@Override
		public void run() {
			// Both placeholders in the Setsetting template are replaced; the screen closes once
			// the request returns, whatever the reply.
			HttpUtils.submitGetData(HttpUtils.Setsetting.replace("**Params**", "language").replace("**Value**", value));
			finish();
		}
	}
}
