/*
 * A settings screen for a camera device that it talks to through HttpUtils GET requests, with each
 * request run on a worker thread and the results posted back to UIHandler on the main thread.
 * onCreate shows a progress dialog and starts getstatusThread, which stores the settings and
 * device-info replies in settingObj and deviceObj and then posts message 7, which fills the labels
 * and the per-setting option lists. Tapping a row opens SettingOptionsActiviey with the current
 * value, its option list and a setting type, and result code 333 writes the chosen value back into
 * the matching label. Switch changes and the format or reset dialogs go through setStatusThread,
 * which reports through messages 2, 3 or 6, and initChecked stops the switch listener from sending
 * requests while the handler sets switches from device state.
 */
package com.example.truelike.activity;

import android.annotation.SuppressLint;
import android.app.ActionBar;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Resources;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.util.Log;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.WindowManager;
import android.widget.CompoundButton;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.alibaba.fastjson.JSONException;
import com.alibaba.fastjson.JSONObject;
import com.example.truelike.util.Commend;
import com.example.truelike.util.DownloadManager1;
import com.example.truelike.util.DownloadManager2;
import com.example.truelike.util.DownloadManager3;
import com.example.truelike.util.DownloadManager4;
import com.example.truelike.util.HttpUtils;
import com.example.truelike.util.OneKeyDownloadThread;
import com.example.truelike.util.Utils;
import com.example.truelike.view.CheckSwitchButton;
import com.example.truelike.view.xToast;
import com.zxkj.rorocamtm.R;

import x1.Studio.Xml.ParseXml;

@SuppressLint("HandlerLeak")
public class DeviceSettingActivity extends BaseActivity implements View.OnClickListener, CompoundButton.OnCheckedChangeListener {
	/**
	 * Every startActivityForResult call here uses this one request code, so onActivityResult tells
	 * results apart by result code alone.
	 */
	final int REQUEST_CODE = 1;
	/**
	 * RESULT_CODE and RESULT_CODE_2 get identical handling: a disconnect toast, then a jump back
	 * to MainActivity.
	 */
	final int RESULT_CODE = 10439581;
	final int RESULT_CODE_2 = 10439582;
	
	private RelativeLayout settingnamelayout, settingpwdlayout;
	private RelativeLayout paizhao_fenbianlv_layout, luxiang_fenbianlv_layout, yuyan_layout, Gsensor_layout,stopcar_layout, xunhuanluying_layout;
	private RelativeLayout setting_advanced_layout;
	
	private TextView versionid_des_text;
	private TextView paizhao_fenbianlv_text,luxiang_fenbianlv_text,xunhuanluying_text,yuyan_text,whiteBalence_text,Gsensor_text,stopcar_text;


	private TextView geshihua_layout, resumeSetting_layout;
	private CheckSwitchButton yidongzence_CheckSwith, yinping_CheckSwith,shuiying_CheckSwith,flip_CheckSwith,tv_CheckSwith;
	private RelativeLayout whiteBalence_layout;

	private Context context;

	private String devicename;
	private boolean isRecord;
	private UIHandler handler;

	/**
	 * These hold the JSON text of each setting's "options" array as filled by message 7. They stay
	 * null until that message runs, so a row tapped earlier passes a null optionsStr.
	 */
	private String pzOphtions;
	private String lxOptions;
	private String xhlyOptions;
	private String bphOptions;
	private String gsOptions;
	private String scOptions;
	
	private TextView tf_card_total_text,tf_card_free_text;
	
	/**
	 * Shown in onCreate before the fetch starts and dismissed by message 7.
	 */
	public ProgressDialog dialog;
	
	/**
	 * Written by getstatusThread on a worker thread and read by UIHandler only after message 7 is
	 * posted. It stays null when the request fails, returns an empty reply or reports a non-zero
	 * status.
	 */
	private JSONObject settingObj = null;
	/**
	 * Holds the whole device-info reply rather than a sub-object, so message 7 reads "version"
	 * from its top level.
	 */
	private JSONObject deviceObj = null;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		context = this;
		
		getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);
		
		ActionBar actionBar = this.getActionBar();
		Resources res =this.getResources(); 
		actionBar.setDisplayShowTitleEnabled(true);
		actionBar.setDisplayHomeAsUpEnabled(true);
		actionBar.setDisplayShowHomeEnabled(false);
		actionBar.setBackgroundDrawable(res.getDrawable(R.drawable.actionBarColor));
		actionBar.setTitle(context.getResources().getString(R.string.Camera_Settings));
		setContentView(R.layout.device_setting);
		Intent intent = this.getIntent();
		// When true, leaving the screen by back or home may restart recording on the device.
		isRecord = intent.getBooleanExtra("isRecord", false);
		// Read under the key "divicename", while the child screens are given the same value under
		// "devicename".
		devicename = intent.getExtras().getString("divicename");
		// Must follow setContentView, because initViews looks its views up in the inflated layout.
		initViews();

		TextView nametext = (TextView) findViewById(R.id.device_name_text);
		nametext.setText(devicename);

		// Created on the main thread, so handleMessage runs there. It has to exist before the
		// worker thread below starts, because that thread posts message 7 to it.
		handler = new UIHandler();
		Commend.init();
		
		this.initDialog();
		// The dialog stays up until message 7 arrives from getstatusThread.
		dialog.setMessage(getResources().getString(R.string.please_wait));
		dialog.show();
		
		new Thread(new getstatusThread()).start();
	}

	
	/**
	 * Looks up the rows, labels and switches and registers this activity as their click or
	 * checked-change listener. It must run before any handler message, because UIHandler writes
	 * into these fields.
	 */
	public void initViews() {
		settingnamelayout = (RelativeLayout) this.findViewById(R.id.setting_name_layout);
		settingnamelayout.setOnClickListener(this);

		settingpwdlayout = (RelativeLayout) this
				.findViewById(R.id.setting_password_layout);
		settingpwdlayout.setOnClickListener(this);
		paizhao_fenbianlv_layout = (RelativeLayout) this.findViewById(R.id.paizhao_fenbianlv_layout);
		paizhao_fenbianlv_layout.setOnClickListener(this);
		paizhao_fenbianlv_text = (TextView) findViewById(R.id.paizhao_fenbianlv_text);
		luxiang_fenbianlv_layout = (RelativeLayout) this
				.findViewById(R.id.luxiang_fenbianlv_layout);
		luxiang_fenbianlv_layout.setOnClickListener(this);
		luxiang_fenbianlv_text = (TextView) findViewById(R.id.luxiang_fenbianlv_text);
		xunhuanluying_layout = (RelativeLayout) this.findViewById(R.id.xunhuanluying_layout);
		xunhuanluying_layout.setOnClickListener(this);
		xunhuanluying_text = (TextView) findViewById(R.id.xunhuanluying_text);
		yidongzence_CheckSwith = (CheckSwitchButton) this
				.findViewById(R.id.yidongzence_CheckSwith);
		yidongzence_CheckSwith.setOnCheckedChangeListener(this);
		yinping_CheckSwith = (CheckSwitchButton) this
				.findViewById(R.id.yinping_CheckSwith);
		yinping_CheckSwith.setOnCheckedChangeListener(this);
		shuiying_CheckSwith = (CheckSwitchButton) this.findViewById(R.id.shuiying_CheckSwith);
		shuiying_CheckSwith.setOnCheckedChangeListener(this);
		yuyan_layout = (RelativeLayout) this.findViewById(R.id.yuyan_layout);
		yuyan_layout.setOnClickListener(this);

		yuyan_text = (TextView) this.findViewById(R.id.yuyan_text);
		
		versionid_des_text = (TextView) this.findViewById(R.id.versionid_des_text);
		geshihua_layout = (TextView) this.findViewById(R.id.geshihua_layout);
		geshihua_layout.setOnClickListener(this);
		resumeSetting_layout = (TextView) this.findViewById(R.id.resumeSetting_layout);
		resumeSetting_layout.setOnClickListener(this);
		setting_advanced_layout = (RelativeLayout)this.findViewById(R.id.setting_advanced_layout);
		setting_advanced_layout.setOnClickListener(this);
		tf_card_total_text = (TextView)this.findViewById(R.id.tf_card_total_text);
		tf_card_free_text = (TextView)this.findViewById(R.id.tf_card_free_text);
		whiteBalence_text = (TextView)this.findViewById(R.id.whiteBalence_text);
		Gsensor_text = (TextView)this.findViewById(R.id.Gsensor_text);
		flip_CheckSwith = (CheckSwitchButton) this.findViewById(R.id.flip_CheckSwith);
		tv_CheckSwith = (CheckSwitchButton) this.findViewById(R.id.tv_CheckSwith);
		tv_CheckSwith.setOnCheckedChangeListener(this);
		whiteBalence_layout = (RelativeLayout)this.findViewById(R.id.whiteBalence_layout);
		whiteBalence_layout.setOnClickListener(this);
		Gsensor_layout = (RelativeLayout)this.findViewById(R.id.Gsensor_layout);
		Gsensor_layout.setOnClickListener(this);
		stopcar_layout = (RelativeLayout)this.findViewById(R.id.stopcar_layout);
		stopcar_layout.setOnClickListener(this);
		stopcar_text = (TextView)this.findViewById(R.id.stopcar_text);
		
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		return true;
	}
	
	public void initDialog()
	{
		dialog = new ProgressDialog(context);
		dialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);// 设置风格为圆形进度条
		dialog.setCancelable(true);// 设置进度条是否可以按退回键取消
		dialog.setCanceledOnTouchOutside(false);
	}
	
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// The home button behaves like back: it may restart recording and then finishes the
		// screen.
		int id = item.getItemId();
		switch (id) {
		case android.R.id.home:
			// Recording restarts only when the caller said it was recording and none of the four
			// download managers is busy. The request runs on its own thread, so finish() does not
			// wait for it.
			if(isRecord && !DownloadManager1.isDownloading && !DownloadManager2.isDownloading && !DownloadManager3.isDownloading && !DownloadManager4.isDownloading)
			{
				new Thread(new openRecordThread()).start();
			}
			finish();
			return super.onOptionsItemSelected(item);
		}
		return super.onOptionsItemSelected(item);
	}


	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		boolean supRetVal = true;
		switch (keyCode) {
		case KeyEvent.KEYCODE_BACK:
			// Same condition as the home button, so both exits treat recording alike.
			if(isRecord && !DownloadManager1.isDownloading && !DownloadManager2.isDownloading && !DownloadManager3.isDownloading && !DownloadManager4.isDownloading)
			{
				new Thread(new openRecordThread()).start();
			}
			finish();
			break;
		}
		return supRetVal;
	}


	@Override
	protected void onResume() {
		super.onResume();
	}
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {

		// Only requests made with REQUEST_CODE are handled; for those, the result code picks the
		// action.
		Log.i("dddd", "onActivityResult  requestCode=" + requestCode
				+ ",resultCode=" + resultCode);
		if (requestCode == REQUEST_CODE) {
			if (resultCode == RESULT_CODE) {
				xToast.makeText(context, context.getResources().getString(R.string.disconnect)).show();
				Intent mainIntent = new Intent(this,MainActivity.class);  
		    	startActivity(mainIntent);  
		    	finish();
			}else if(resultCode == RESULT_CODE_2){
				xToast.makeText(context, context.getResources().getString(R.string.disconnect)).show();
				Intent mainIntent = new Intent(this,MainActivity.class);  
		    	startActivity(mainIntent);  
		    	finish();
			}else if(resultCode ==333){
				String settingType = data.getStringExtra("settingType");
				String settingValue = data.getStringExtra("settingValue");
				// A missing or empty value leaves the label as it was.
				if(settingValue == null || "".equals(settingValue)){
					return;
				}
				if("picture_resolution".equals(settingType)){
					paizhao_fenbianlv_text.setText(settingValue);
				}else if("video_resolution".equals(settingType)){
					luxiang_fenbianlv_text.setText(settingValue);
				}else if("looping_video".equals(settingType)){
					xunhuanluying_text.setText(settingValue);
				}else if("white_balance".equals(settingType)){
					whiteBalence_text.setText(settingValue);
				}else if("gsensor_sensitivity".equals(settingType)){
					Gsensor_text.setText(settingValue);
				}else if("gsensor_parkmonitor".equals(settingType)){
					stopcar_text.setText(settingValue);
				}
			}
		}
	}

	@Override
	public void onClick(View view) {
		Log.i("info", "SettingOnlcikc:" + view.getId());
		switch (view.getId()) {
		case R.id.setting_name_layout:
			Intent intent = new Intent(context, DeviceSettingNameActivity.class);
			Bundle d = new Bundle();
			d.putString("devicename", devicename);
			intent.putExtras(d);
			((Activity) context).startActivityForResult(intent, REQUEST_CODE);
			break;
			
		case R.id.setting_password_layout:
			Intent intent2 = new Intent(context,DeviceSettingPwdActivity.class);
			Bundle d2 = new Bundle();
			d2.putString("devicename", devicename);
			intent2.putExtras(d2);
			((Activity) context).startActivityForResult(intent2, REQUEST_CODE);
			break;
			
		case R.id.paizhao_fenbianlv_layout:
			Bundle d3 = new Bundle();
			// Every option row reuses the key "fenbianlv" to pass its label's current text, along
			// with the options JSON and a settingType that comes back with the result.
			d3.putString("fenbianlv", paizhao_fenbianlv_text.getText().toString());
			d3.putString("optionsStr", pzOphtions);
			d3.putString("settingType", "picture_resolution");
			toSetingOptions(d3);
			break;

		case R.id.luxiang_fenbianlv_layout:
			Bundle d4 = new Bundle();
			d4.putString("fenbianlv", luxiang_fenbianlv_text.getText().toString());
			d4.putString("optionsStr", lxOptions);
			d4.putString("settingType", "video_resolution");
			toSetingOptions(d4);
			
			break;

		case R.id.xunhuanluying_layout:
			Bundle d5 = new Bundle();
			d5.putString("fenbianlv", xunhuanluying_text.getText().toString());
			d5.putString("optionsStr", xhlyOptions);
			d5.putString("settingType", "looping_video");
			toSetingOptions(d5);
			
			break;
			
		case R.id.whiteBalence_layout:
			Bundle d8 = new Bundle();
			d8.putString("fenbianlv", whiteBalence_text.getText().toString());
			d8.putString("optionsStr", bphOptions);
			d8.putString("settingType", "white_balance");
			toSetingOptions(d8);
			break;
			
		case R.id.Gsensor_layout:
			Bundle d9 = new Bundle();
			d9.putString("fenbianlv", Gsensor_text.getText().toString());
			d9.putString("optionsStr", gsOptions);
			d9.putString("settingType", "gsensor_sensitivity");
			toSetingOptions(d9);
			break;
			
		case R.id.stopcar_layout:
			Bundle d10 = new Bundle();
			d10.putString("fenbianlv", stopcar_text.getText().toString());
			d10.putString("optionsStr", scOptions);
			d10.putString("settingType", "gsensor_parkmonitor");
			toSetingOptions(d10);
			break;
		case R.id.yuyan_layout:
			Intent intent6 = new Intent(context, DeviceLanguage.class);
			Bundle d6 = new Bundle();
			d6.putString("fenbianlv", yuyan_text.getText().toString());
			intent6.putExtras(d6);
			context.startActivity(intent6);
			break;
			
		case R.id.setting_advanced_layout:
			Intent intent7 = new Intent(context, DeviceHighSetting.class);
			context.startActivity(intent7);
			break;
		case R.id.geshihua_layout:
			// The positive button, labelled with R.string.cancer, does nothing. Only the negative
			// button, labelled with R.string.confirm, starts the format request.
			new AlertDialog.Builder(context)
			.setMessage(context.getResources().getString(R.string.cofrim_format))
			.setPositiveButton(context.getResources().getString(R.string.cancer)
					, new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int which) {
						}
					})
			.setNegativeButton(context.getResources().getString(R.string.confirm)
					, new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int which) {
							// A successful format reports through message 6 rather than 2, which
							// also updates the free-space label.
							new Thread(new setStatusThread(HttpUtils.Format)).start();
						}
					})
			.show();
			break;
		case R.id.resumeSetting_layout:
			// Same button layout as the format dialog: the negative button confirms.
			new AlertDialog.Builder(context)
			.setMessage(context.getResources().getString(R.string.confirm_reset))
			.setPositiveButton(context.getResources().getString(R.string.cancer)
					, new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int which) {
						}
					})
			.setNegativeButton(context.getResources().getString(R.string.confirm)
					, new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int which) {
							// After a reset, setStatusThread also starts getstatusThread, so the
							// labels are reloaded from the device.
							new Thread(new setStatusThread(HttpUtils.SetReset)).start();
						}
					})
			.show();
			
			break;
		}
	}
	
	/**
	 * Uses this activity's own startActivityForResult with REQUEST_CODE, so the chosen value comes
	 * back to onActivityResult with result code 333.
	 */
	public void toSetingOptions(Bundle bundle)
	{
		Intent intent = new Intent(context, SettingOptionsActiviey.class);
		intent.putExtras(bundle);
		startActivityForResult(intent, REQUEST_CODE);
	}

	/**
	 * True while UIHandler sets switches from device state. Because CompoundButton.setChecked
	 * calls the listener at once, this flag keeps those calls from being sent back to the device
	 * as user changes.
	 */
	private boolean initChecked = false;
	@Override
	public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
		Log.i("info", "onCheckedChanged:"+initChecked);
		// Changes made while the handler is loading state return here, before any request is
		// built.
		if(initChecked) return;
		initChecked = false;
		switch (buttonView.getId()) {
		// The motion-detection and audio switches only log; they send nothing to the device.
		case R.id.yidongzence_CheckSwith:
			Log.i("info", "onCheckedChanged yidongzence_CheckSwith");
			break;
		case R.id.yinping_CheckSwith:
			Log.i("info", "onCheckedChanged yinping_CheckSwith");
			
			break;
		case R.id.shuiying_CheckSwith:
			Log.i("info", "onCheckedChanged shuiying_CheckSwith");
			
			if (isChecked){
				// The request URL comes from the Setsetting template by replacing **Params** with
				// the setting name and **Value** with ON or OFF, e.g. osd_on and ON.
				new Thread(new setStatusThread(HttpUtils.Setsetting.replace("**Params**", "osd_on").replace("**Value**", "ON"))).start();
			}else{
				new Thread(new setStatusThread(HttpUtils.Setsetting.replace("**Params**", "osd_on").replace("**Value**", "OFF"))).start();
			}
			
			break;
			
		case R.id.tv_CheckSwith:
			// The tv switch uses the same template with the parameter "tv".
			if (isChecked){
				new Thread(new setStatusThread(HttpUtils.Setsetting.replace("**Params**", "tv").replace("**Value**", "ON"))).start();
			}else{
				new Thread(new setStatusThread(HttpUtils.Setsetting.replace("**Params**", "tv").replace("**Value**", "OFF"))).start();
			}
			break;
		}
	}

	@Override
	public void doAction(int result) {
		switch (result) {
		case 3:
		case 6:
			// The toast appears only while the app is in the foreground; the screen finishes
			// either way.
			if(Utils.isAppOnForeground(this))
			{
				xToast.makeText(this, getResources().getString(R.string.disconnect)).show();
			}
			Intent intent = new Intent();
			intent.putExtra("result", "AA");
			// Hands result code 22 with "result" set to "AA" back to the activity that started
			// this one.
			this.setResult(22, intent);
			this.finish();
			break;
		case -32:
		case -33:
			if(isShow)
			{
				// Both codes start OneKeyDownloadThread. Code -33 also sends RecordStart, on a
				// separate thread that ignores failures beyond printing them.
				new Thread(new OneKeyDownloadThread(this, false)).start();

				if(result == -33)
				{
					new Thread(){
						public void run() {
							try {
								HttpUtils.submitGetData(HttpUtils.RecordStart);
							} catch (Exception e) {
								e.printStackTrace();
							}
						}
					}.start();
				}
			}
			break;
		case -34:
			if(isShow)
			{
				// Code -34 starts onkeyPictureThread instead, and only while isShow is set.
				new Thread(new onkeyPictureThread()).start();
			}
			break;
		}
	} 
	
	@Override
	protected void onDestroy() {
		super.onDestroy();
	}

	/**
	 * Each message's what selects one UI update: 0 loads state from integer bundle keys, 1 sets
	 * the version, 2 and 3 show success or failure, 4 and 5 show card sizes, 6 follows a format,
	 * and 7 loads the JSON settings.
	 */
	class UIHandler extends Handler {
		public UIHandler() { }
		public UIHandler(Looper L) { super(L); }

		@SuppressLint("ResourceAsColor")
		@SuppressWarnings("unused")
		@Override
		public void handleMessage(Message msg) {
			Log.d("UIHandler", "handleMessage......"+msg.what);
			super.handleMessage(msg);
			switch (msg.what) {
			case 0:
				 Bundle db = msg.getData();
				 // The bundle keys are numeric strings, and each value is used as an index into a
				 // Commend list, so an out-of-range value would throw inside the handler.
				 int  photoRe = db.getInt("1002");
				 int  recordR = db.getInt("2002");   
				 int  cycleR = db.getInt("2003");
				 int  yinping = db.getInt("2007");
				 int  shuiying = db.getInt("2008");
				 int  motionDeStatus = db.getInt("2006");
				 int  language = db.getInt("3008");
				 Log.i("info","photoRe:"+photoRe + ",recordR:"+recordR+",cycleR:"+cycleR+",yinping:"+yinping+",shuiying:"+shuiying);
				 paizhao_fenbianlv_text.setText(Commend.photoResolutiondataList.get(photoRe).getName());
				 luxiang_fenbianlv_text.setText(Commend.recordResolutiondatalist.get(recordR).getName());
				 // Maps the device's language value to a list index: 6 gives 0, 7 gives 1, and
				 // every other value, 0 included, gives 2. For example, a language of 7 shows
				 // entry 1 of the chosen language list.
				 if (language==6) {
					 language=0;
				 }else if (language==7) {
					 language=1;
				 }else if (language==0) {
					 language=2;
				 }
				 else
					 language=2;
				 // The device locale's country code picks the list: CN and TW get their own lists,
				 // and every other country gets the default one.
				 if (context.getResources().getConfiguration().locale.getCountry().equals("CN")) {
					 xunhuanluying_text.setText(Commend.cycleRecord_cn.get(cycleR).getName());
					 yuyan_text.setText(Commend.Language_cn.get(language).getName());
				 } else if(context.getResources().getConfiguration().locale.getCountry().equals("TW"))
				 {
					 xunhuanluying_text.setText(Commend.cycleRecord_tw.get(cycleR).getName());
					 yuyan_text.setText(Commend.Language_tw.get(language).getName());
				 }else {
					 xunhuanluying_text.setText(Commend.cycleRecord.get(cycleR).getName()); 
					 yuyan_text.setText(Commend.Language.get(language).getName());
				 }
				 // Raised so that the three setChecked calls below do not trigger requests through
				 // onCheckedChanged.
				 initChecked = true;
				
				 // Any non-zero motion or audio value turns the switch on, while the watermark
				 // switch turns on only for exactly 1.
				 if (motionDeStatus==0) {
					 yidongzence_CheckSwith.setChecked(false);
				 }
				 else {
					 yidongzence_CheckSwith.setChecked(true);
				 }
				 if (yinping==0) {
					 yinping_CheckSwith.setChecked(false);
				 }else {
					 yinping_CheckSwith.setChecked(true);
				 }
				 if (shuiying==1) {
					 shuiying_CheckSwith.setChecked(true);
				 } else {
					 shuiying_CheckSwith.setChecked(false);
				 }
				 initChecked = false;
				break;
			case 1:
				Bundle bd = msg.getData();
				String version = bd.getString("version");
				versionid_des_text.setText(version);
				break;
			case 2:
				xToast.makeText(context, context.getResources().getString(R.string.tip_setting_success)).show();
				break;
			case 3:
				xToast.makeText(context, context.getResources().getString(R.string.tip_setting_fail)).show();
				break;
				
			case 4:
				// arg1 is already in megabytes, converted by the sending thread, so the label
				// shows e.g. "8192M".
				int value = msg.arg1;
				tf_card_total_text.setText(String.valueOf(value)+"M");
				break;
			case 5:
				int value2 = msg.arg1;
				tf_card_free_text.setText(String.valueOf(value2)+"M");
				break;
			case 6:
	              // After a format, the free-space label is set to the total-size label's text and
	              // a success toast is shown.
	              String free_t = tf_card_total_text.getText()
						.toString();
	              tf_card_free_text.setText(free_t);
	              xToast.makeText(
						context,
						context.getResources().getString(
								R.string.tip_setting_success)).show();
			  break;
			case 7:
				 // The dialog is dismissed before the null checks, so it closes even when both
				 // requests failed.
				 dialog.dismiss();
				 if(settingObj != null){
					 JSONObject picResoObj = settingObj.getJSONObject("picture_resolution");
					 paizhao_fenbianlv_text.setText(picResoObj.getString("current"));
					 // Each options array is kept as JSON text and passed unchanged to
					 // SettingOptionsActiviey when its row is tapped.
					 pzOphtions = picResoObj.getJSONArray("options").toJSONString();
					 JSONObject videoResoObj = settingObj.getJSONObject("video_resolution");
					 luxiang_fenbianlv_text.setText(videoResoObj.getString("current"));
					 lxOptions = videoResoObj.getJSONArray("options").toJSONString();
					 JSONObject loopVideoObj = settingObj.getJSONObject("looping_video");
					 xunhuanluying_text.setText(loopVideoObj.getString("current"));
					 xhlyOptions = loopVideoObj.getJSONArray("options").toJSONString();
					 JSONObject whiteBalance = settingObj.getJSONObject("white_balance");
					 whiteBalence_text.setText(whiteBalance.getString("current"));
					 bphOptions = whiteBalance.getJSONArray("options").toJSONString();
					 JSONObject gsenso = settingObj.getJSONObject("gsensor_sensitivity");
					 // The raw value is shown first and then replaced by a localized string for CN
					 // or TW, so other locales keep the device's own text.
					 Gsensor_text.setText(gsenso.getString("current"));
					 if (context.getResources().getConfiguration().locale.getCountry().equals("CN")) {
						 Gsensor_text.setText(Utils.getCHProperty(gsenso.getString("current")));
					 }else if(context.getResources().getConfiguration().locale.getCountry().equals("TW")){
						 Gsensor_text.setText(Utils.getTWProperty(gsenso.getString("current")));
					 }
					 gsOptions = gsenso.getJSONArray("options").toJSONString();
					 JSONObject stopcar = settingObj.getJSONObject("gsensor_parkmonitor");
					 stopcar_text.setText(stopcar.getString("current"));
					 if (context.getResources().getConfiguration().locale.getCountry().equals("CN")) {
						 stopcar_text.setText(Utils.getCHProperty(stopcar.getString("current")));
					 }else if(context.getResources().getConfiguration().locale.getCountry().equals("TW")){
						 stopcar_text.setText(Utils.getTWProperty(stopcar.getString("current")));
					 }
					 scOptions = stopcar.getJSONArray("options").toJSONString();
					 
					 // Guards the osd_on and tv switch updates below in the same way as in message
					 // 0.
					 initChecked = true;
					 JSONObject osdObj = settingObj.getJSONObject("osd_on");
					 String osdSwitch = osdObj.getString("current");
					// Any value other than exactly "ON", including null, turns the switch off.
					if("ON".equals(osdSwitch)){
						shuiying_CheckSwith.setChecked(true);
					}else{
						shuiying_CheckSwith.setChecked(false);
					}
					 JSONObject tvObj = settingObj.getJSONObject("tv");
					String tvSwitch = tvObj.getString("current");
					if("ON".equals(tvSwitch)){
						tv_CheckSwith.setChecked(true);
					}else{
						tv_CheckSwith.setChecked(false);
					}
					 initChecked = false;
				 }
				 if(deviceObj != null){
					 versionid_des_text.setText(deviceObj.getString("version"));
				 }
				 break;
			default:	
			}  
		}
	}
	

	class setScreenOpenThread extends Thread {
		String url;
		public setScreenOpenThread(String urld) {
			url = urld;
		}
		@Override
		public void run() {
		}
	}
	
	/**
	 * Sends one GET to the given URL on its own thread and reports the outcome to UIHandler. The
	 * URL is also compared against Format and SetReset to choose what follows.
	 */
	class setStatusThread extends Thread {
		String url;
		public setStatusThread(String urld) {
			url = urld;
		}
		@Override
		public void run() {
			String reply = HttpUtils.submitGetData(url);
			// The reset refresh starts before the reply is checked, so it runs whatever the status
			// was.
			if(url.equals(HttpUtils.SetReset)){//恢复出厂设置
				new Thread(new getstatusThread()).start();
			}
			try {
				// Status 0 means success. Format reports through message 6, which also updates the
				// free space. An empty reply is a failure. A non-JSON reply is only logged, with no
				// toast.
				int result = "".equals(reply) ? -1 : JSONObject.parseObject(reply).getIntValue("status");
				if(result == 0)
				{
					if(url.equals(HttpUtils.Format)){
						handler.sendEmptyMessage(6);
					}else{
						handler.sendEmptyMessage(2);
					}
				}else{
					handler.sendEmptyMessage(3);
				}
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}
	}
	
	/**
	 * Sends RecordStart and ignores the reply.
	 */
	class openRecordThread extends Thread {
		@Override
		public void run() {
			HttpUtils.submitGetData(HttpUtils.RecordStart);
		}
	}

	class getstatusThread extends Thread {
		@Override
		public void run() {
			// The settings request runs first, then the device info request. Each runs on this
			// thread and blocks it. A non-JSON reply is only logged and skips what follows it.
			try {
				String settingReply = HttpUtils.submitGetData(HttpUtils.GetAllSetting);
				Log.i("info",settingReply);
				if(!"".equals(settingReply)){
					JSONObject obj = JSONObject.parseObject(settingReply);
					if(obj.getIntValue("status") == 0){
						// Only the "settings" sub-object is kept. Message 7 then reads the entries
						// such as "picture_resolution" and "osd_on" directly from it.
						settingObj = obj.getJSONObject("settings");
					}
				}
				
				String deviceReply = HttpUtils.submitGetData(HttpUtils.GetDeviceInfo);
				if(!"".equals(deviceReply)){
					JSONObject obj = JSONObject.parseObject(deviceReply);
					if(obj.getIntValue("status") == 0){
						deviceObj = obj;
					}
				}
			} catch (JSONException e) {
				e.printStackTrace();
			}
			
			// Posted after the try block, so it is sent also when a reply was empty, non-JSON or
			// reported a non-zero status. That lets message 7 dismiss the dialog in those cases.
			handler.sendEmptyMessage(7);
		}	
	}
	
	/**
	 * Parses an XML string into a version string and posts it as message 1 under the key
	 * "version".
	 */
	class getCurrVersion extends Thread{
		@Override
		public void run() {
			String xml = "";
			ParseXml parse = new ParseXml();
			String result = parse.readStringXmlOutString(xml);
			Message me = new Message();
			me.what = 1;
			Bundle bd = new Bundle();
			bd.putString("version", result);
			me.setData(bd);
			handler.sendMessage(me);
		}
	}
	
	/**
	 * Parses a long from XML and divides it by 1024 twice before posting message 4. For example,
	 * 8,589,934,592 becomes 8192, which the handler shows as "8192M".
	 */
	class getTotalCapitailThread extends Thread{
		@Override
		public void run() {
			String xml = "";
			Log.i("info", "xml:"+xml);
			ParseXml p = new ParseXml();
			long result = p.readStringXmlOutLong(xml);
			Message mess = new Message();
			mess.what = 4;
			// The int cast comes after the divisions, so the megabyte count is truncated toward
			// zero.
			mess.arg1 = (int) (result/1024/1024);
			handler.sendMessage(mess);
		}	
	}
	
	
	/**
	 * Same conversion as the total-size thread, but posted as message 5, which fills the
	 * free-space label.
	 */
	class getFreeCapitailThread extends Thread{
	
		@Override
		public void run() {
			String xml = "";
			Log.i("info", "xml:"+xml);
			ParseXml p = new ParseXml();
			long result = p.readStringXmlOutLong(xml);
			Message mess = new Message();
			mess.what = 5;
			mess.arg1 = (int) (result/1024/1024);
			handler.sendMessage(mess);
		}
		
	}
	
}
